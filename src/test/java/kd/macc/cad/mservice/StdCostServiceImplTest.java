/*
 * Runs the standard cost calculation and update for sales order calc logs 1301 to 1303 and checks
 * the results by configured code, each log's status, try count and update status, the single-code
 * mode, which logs the scheduled run picks, a locked key, a missing BOM, and the update bills and
 * standard costs written for target and attached cost types.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.store.Store;
import kd.macc.cad.business.update.CostUpdateTask;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.lock.RedisBatchLock;

class StdCostServiceImplTest {
    private static final List<Long> LOGS = List.of(1301L, 1302L, 1303L);
    private final StdCostServiceImpl service = new StdCostServiceImpl();

    @BeforeEach
    void fill() throws Exception {
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
    }

    private static DynamicObject log(long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "sca_salorderstdcalclog");
    }

    private static BigDecimal result(long configuredCode) {
        return QueryServiceHelper.queryOne("cad_trackstdcalcresult", "amount",
                new QFilter[]{new QFilter("configuredcode", "=", configuredCode)}).getBigDecimal("amount");
    }

    @Test
    void calculationRollsUpTheBomsOfLogsThatPassTheTrackingRule() {
        service.doCalcForManu(LOGS, null);

        // assertEquals on BigDecimal compares scale too, so these pin 120.75 with exactly two
        // places.
        assertEquals(new BigDecimal("120.75"), result(0L));
        assertEquals(new BigDecimal("66.15"), result(1101L));
        assertEquals("02", log(1301).getString("status"));
        // 1303 ends in a different status from 1301 and records one try.
        assertEquals("05", log(1303).getString("status"));
        assertEquals(1, log(1303).getInt("trytimes"));
    }

    @Test
    void singleCodeCalculationGivesTheGroupedResults() {
        // Setting saleOrderSingleExe to 1 must give the same results as the grouped run.
        DynamicObject single = BusinessDataServiceHelper.newDynamicObject("cad_bgparam");
        single.set("key", "saleOrderSingleExe");
        single.set("value", "1");
        Store.save(single);

        service.doCalcForManu(LOGS, null);

        assertEquals(new BigDecimal("120.75"), result(0L));
        assertEquals(new BigDecimal("66.15"), result(1101L));
        assertEquals("02", log(1302).getString("status"));
    }

    @Test
    void scheduledCalculationTakesThisMonthsOpenLogsOnly() {
        // Every log is synced now, with 1302 marked 02 and the others 00.
        for (DynamicObject log : BusinessDataServiceHelper.load("sca_salorderstdcalclog", "id", null)) {
            log.set("syncdate", new Date());
            log.set("status", log.getLong("id") == 1302L ? "02" : "00");
            Store.save(log);
        }

        // The run for Set.of(1L) returns 1301 and 1303, skipping 1302; Set.of(2L) finds none.
        assertEquals(List.of(1301L, 1303L), service.doCalc(Set.of(1L), Set.of()));
        assertEquals(List.of(), service.doCalc(Set.of(2L), Set.of()));
    }

    @Test
    void lockedKeysAndMissingBomsLeaveLogsUncalculated() {
        // Locks the key of material 205 and code 1101 as another holder would; unlock sits in
        // finally so a failing run leaves no lock behind.
        String keycol = CalcKeyHelper.getCalcKey(java.util.Map.of("material", 205L, "configuredcode", 1101L), List.of(), true).getKeycol();
        RedisBatchLock other = new RedisBatchLock("stdcalc", 10L, Set.of(keycol), "sca");
        other.lock();
        try {
            service.doCalcForManu(LOGS, null);
        } finally {
            other.unlock(Set.of(keycol));
        }
        assertEquals("02", log(1301).getString("status"));
        // The locked key leaves 1302 at 00 and writes no 1101 result, while 1301 is still
        // calculated.
        assertEquals("00", log(1302).getString("status"));
        assertTrue(Store.find("cad_trackstdcalcresult", new QFilter("configuredcode", "=", 1101L)).isEmpty());

        DynamicObject moved = log(1302);
        // Moving 1302 to manufacturing org 3 leaves its BOM unreturned: status 03 with a message
        // that the configuration interface gave no BOM structure.
        moved.set("manuorg", 3L);
        Store.save(moved);
        service.doCalcForManu(List.of(1302L), null);
        assertEquals("03", log(1302).getString("status"));
        assertEquals("制造产品选配接口未返回BOM结构信息", log(1302).getString("msg"));
    }

    @Test
    void updateWritesTheLatestCalculatedCostToTargetAndAttachedCostTypes() throws Exception {
        service.doCalcForManu(LOGS, null);
        DynamicObject price = Store.find("cad_purprices", new QFilter("billno", "=", "PP-OLD-1")).get(0);
        // Raising this price and calculating again gives a newer result for the update to take.
        price.set("amount", new BigDecimal("12.55"));
        Store.save(price);
        service.doCalcForManu(LOGS, null);
        service.doUpdateForManu(LOGS);
        // Submits an empty task and blocks until it finishes before reading what the update wrote.
        CostUpdateTask.threadPool.submit(() -> { }).get();

        assertEquals(2, Store.find("cad_costupdatenew").size());
        for (long costType : new long[]{11L, 12L}) {
            DynamicObject cost = QueryServiceHelper.queryOne("cad_stdcost", "amount", new QFilter[]{
                    new QFilter("costtype", "=", costType), new QFilter("tracknumber", "=", 7001L)});
            // 125.75 is 5.00 above the first calculation's 120.75, so the update took the latest
            // result.
            assertEquals(new BigDecimal("125.75"), cost.getBigDecimal("amount"));
        }
        assertEquals("C", log(1301).getString("updatestatu"));
        assertEquals("F", log(1303).getString("updatestatu"));
    }

    @Test
    void eachUpdateBillTakesItsOwnLogsOrg() throws Exception {
        Store.fill("{\"sca_salorderstdcalclog\": [{\"id\": 1304, \"org\": 3, \"manuorg\": 2, \"costtype\": 10, \"targetcosttype\": 11,"
                + " \"srcbill\": \"mpdm_configuredcode\", \"salorderaudittime\": \"2026-11-01\", \"material\": 205, \"status\": \"02\"}]}");
        service.doUpdateForManu(List.of(1301L, 1304L));
        CostUpdateTask.threadPool.submit(() -> { }).get();

        for (DynamicObject bill : Store.find("cad_costupdatenew")) {
            long log = bill.getDynamicObjectCollection("entryentity").get(0).getLong("salcalclogid");
            // The first entry row's log id tells which log a bill came from: only 1301's bill gets
            // an attached target cost type.
            assertEquals(log == 1301L ? 1 : 0, bill.getDynamicObjectCollection("attachtargetcosttype").size());
        }
        assertEquals(2, Store.find("cad_costupdatenew").size());
    }
}
