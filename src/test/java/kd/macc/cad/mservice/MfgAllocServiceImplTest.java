/*
 * Imports manufacturing allocation bills for org 1, cost account 20, period 30 and app aca, and
 * checks the amounts reaching each cost object, the refusals to import again over confirmed bills
 * or bills with vouchers downstream, the preconditions of the basic import and the tip for nothing
 * to import.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.store.Store;

class MfgAllocServiceImplTest {
    private static final String PARAM = "{\"org\":1,\"costaccount\":20,\"period\":30,\"appnum\":\"aca\"}";
    private final MfgAllocServiceImpl service = new MfgAllocServiceImpl();

    @BeforeEach
    void fill() throws Exception {
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
    }

    /**
     * The query gives one row per allocation entry, so the sum covers every entry for that cost
     * object across all bills of the entity.
     */
    private BigDecimal allocated(String entity, long costobject) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(entity, "allocentry.amount as amount",
                new QFilter[]{new QFilter("allocentry.costobject", "=", costobject)})) {
            sum = sum.add(row.getBigDecimal("amount"));
        }
        return sum;
    }

    @Test
    void feesFlowThroughEachBillTypeToCostObjects() {
        // Order matters: the basic import needs the auxiliary bills confirmed first.
        assertEquals("success", service.doImportMfgAlloc(PARAM, "cad_nonprodalloc").get("type"));
        assertEquals("success", service.doImportMfgAlloc(PARAM, "cad_auxprodalloc").get("type"));
        assertEquals("success", service.doImportMfgAlloc(PARAM, "cad_basicalloc").get("type"));

        assertEquals(0, new BigDecimal(1800).compareTo(allocated("cad_basicalloc", 1001)));
        assertEquals(0, new BigDecimal(1200).compareTo(allocated("cad_basicalloc", 1002)));
        assertEquals(0, new BigDecimal(2100).compareTo(allocated("cad_basicalloc", 1003)));
        // At least one basic bill carries allocstatus 2.
        assertTrue(QueryServiceHelper.exists("cad_basicalloc", new QFilter[]{new QFilter("allocstatus", "=", "2")}));
    }

    @Test
    void reimportIsRefusedForConfirmedBillsAndDownstreamVouchers() {
        service.doImportMfgAlloc(PARAM, "cad_nonprodalloc");
        // A second import over the bills just imported fails with a message asking to unconfirm
        // them first (反确认).
        Map<String, String> again = service.doImportMfgAlloc(PARAM, "cad_nonprodalloc");
        assertEquals("error", again.get("type"));
        assertTrue(again.get("msg").contains("反确认"));

        service.doImportMfgAlloc(PARAM, "cad_auxprodalloc");
        DynamicObject aux = Store.find("cad_auxprodalloc").get(0);
        // A voucher number on an auxiliary bill makes the nonproduction import fail with a
        // downstream (下游) message.
        aux.set("vouchernum", "V-1");
        Store.save(aux);
        assertTrue(service.doImportMfgAlloc(PARAM, "cad_nonprodalloc").get("msg").contains("下游"));
    }

    @Test
    void basicImportNeedsConfirmedAuxBillsAndValidStandards() {
        service.doImportMfgAlloc(PARAM, "cad_nonprodalloc");
        // An extra auxiliary bill with status 0 means not all are confirmed, which blocks the
        // basic import.
        Store.save(aux("0"));
        assertTrue(service.doImportMfgAlloc(PARAM, "cad_basicalloc").get("msg").contains("辅助生产分配单未全部确认"));

        Store.clear();
        // A lone cost center with a fee of 5 and no other setup makes the basic import fail with
        // an error naming Machining.
        Store.fill("{\"cad_costcenter\":[{\"id\":903,\"name\":\"Machining\",\"alloctype\":\"cad_basicalloc\"}],"
                + "\"cad_mfgfee\":[{\"org\":1,\"costaccount\":20,\"period\":30,\"costcenter\":903,\"amount\":5}]}");
        Map<String, String> result = service.doImportMfgAlloc(PARAM, "cad_basicalloc");
        assertEquals("error", result.get("type"));
        assertTrue(result.get("msg").contains("Machining"));
    }

    @Test
    void nothingToImportIsATip() {
        Store.clear();
        assertEquals("tip", service.doImportMfgAlloc(PARAM, "cad_mfgfeeallocco").get("type"));
    }

    /**
     * Builds an unsaved auxiliary bill in the test's org, account and period with the given
     * status.
     */
    private static DynamicObject aux(String status) {
        DynamicObject bill = new DynamicObject(Store.type("cad_auxprodalloc"));
        bill.set("org", 1L);
        bill.set("costaccount", 20L);
        bill.set("period", 30L);
        bill.set("allocstatus", status);
        return bill;
    }
}
