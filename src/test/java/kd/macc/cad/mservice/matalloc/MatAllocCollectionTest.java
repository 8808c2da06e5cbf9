/*
 * Collects material allocation bills (sca_matalloc) for org 1, cost account 20, cost centers 903
 * and 904 and plant 2 from the example data. args() reloads the store for each test, and
 * setAmountOfMi002 changes MI-002's first entry so that a rerun has a line to update.
 * put904OnTheBatchMethod adds rule R6 and a second scheme for cost center 904 on method SO. Tests
 * count added, modified and deleted bills through successQty and the first line of msg.
 */
package kd.macc.cad.mservice.matalloc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.store.Store;

class MatAllocCollectionTest {

    private static MatAllocArgs args() throws Exception {
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
        MatAllocArgs args = new MatAllocArgs();
        args.setAcctOrgId(1L);
        args.setCostAccountId(20L);
        args.setCostCenterIds(List.of(903L, 904L));
        args.setManuOrgs(List.of(2L));
        args.setEntityId("sca_matalloc");
        args.setAppNum("sca");
        return args;
    }

    private static void setAmountOfMi002(int amount) {
        DynamicObject issue = Store.find("sfc_materialissue", new QFilter("billno", "=", "MI-002")).get(0);
        issue.getDynamicObjectCollection("entryentity").get(0).set("amount", new BigDecimal(amount));
        SaveServiceHelper.save(new DynamicObject[]{issue});
    }

    @Test
    void linesAreAllocatedToTheirProductAndAChangedLineUpdatesItsBill() throws Exception {
        MatAllocArgs args = args();
        assertEquals("3", new MatAllocCollection().collect(args).get("successQty"));
        DynamicObject paint = Store.find("sca_matalloc", new QFilter("sourcebillentryid", "=", 2313L)).get(0);
        assertEquals("CA-MI-002-1", paint.getString("billno"));
        assertEquals(1005L, paint.getLong("entryentity.costobejctentry.id"));
        assertEquals(501L, paint.getLong("entryentity.subelemententry.id"));

        setAmountOfMi002(22);
        Map<String, String> again = new MatAllocCollection().collect(args);
        assertEquals("0", again.get("successQty"));
        assertEquals(3, QueryServiceHelper.query("sca_matalloc", "id", null).size());
        assertEquals(0, new BigDecimal(22).compareTo(Store.find("sca_matalloc", new QFilter("sourcebillentryid", "=", 2313L)).get(0)
                .getBigDecimal("entryentity.amount")));
    }

    /** Puts cost center 904 on the batch method, with a scheme of its own. */
    private static void put904OnTheBatchMethod() {
        // Rule R6, for cost center 904 on business type SO, maps the cost object's material from
        // entryentity.product.
        Store.fill("{\"cad_costobjectrule\": [{\"id\": 1799, \"number\": \"R6\", \"org\": 1, \"costcenter\": 904, \"enable\": true, \"biztype\": \"SO\","
                + " \"entryentity\": [{\"objfield\": \"material\", \"srcfield\": \"entryentity.product\"}]}]}");
        // The scheme found by id 1806 is stored as id 1899 with method SO and rule R6, so 904 gets
        // a scheme of its own.
        DynamicObject batchScheme = Store.copy(Store.find("cad_collectconfig", new QFilter("id", "=", 1806L)).get(0));
        batchScheme.set("id", 1899L);
        batchScheme.set("calmethod", "SO");
        batchScheme.set("costobjectrule", "R6");
        SaveServiceHelper.save(new DynamicObject[]{batchScheme});
    }

    @Test
    void linesCollectedBeforeCountAsCollectedInEveryMethodStep() throws Exception {
        MatAllocArgs args = args();
        new MatAllocCollection().collect(args);
        put904OnTheBatchMethod();
        // Cost object 1099, for cost center 904 and material 204, gives the batch-method line a
        // cost object; without it the line is not added, as the next test shows.
        Store.fill("{\"cad_costobject\": [{\"id\": 1099, \"org\": 1, \"costcenter\": 904, \"material\": 204, \"billstatus\": \"C\", \"bizstatus\": \"A\"}]}");
        setAmountOfMi002(22);
        // One bill is added and MI-002's is modified, taking the total from 3 to 4.
        assertEquals("引入成功。新增【1】条。修改【1】条。", new MatAllocCollection().collect(args).get("msg").split("\n")[0]);
        assertEquals(4, QueryServiceHelper.query("sca_matalloc", "id", null).size());
        // A third run with nothing changed reports everything in range as collected and leaves
        // four bills.
        assertEquals("归集配置范围内所有单据已正常归集。", new MatAllocCollection().collect(args).get("msg").split("\n")[0]);
        assertEquals(4, QueryServiceHelper.query("sca_matalloc", "id", null).size());
    }

    @Test
    void aBatchLineWithoutACostObjectIsNotCountedAsAdded() throws Exception {
        MatAllocArgs args = args();
        put904OnTheBatchMethod();
        // With no cost object for 904 and material 204 the batch line is not counted, so a first
        // run still adds exactly three bills.
        assertEquals("引入成功。新增【3】条。", new MatAllocCollection().collect(args).get("msg").split("\n")[0]);
        assertEquals(3, QueryServiceHelper.query("sca_matalloc", "id", null).size());
    }

    @Test
    void billsWhoseLineIsNoLongerReadInTheImportTimeScopeAreDeleted() throws Exception {
        MatAllocArgs args = args();
        new MatAllocCollection().collect(args);
        Store.fill("{\"cad_sysparam\": [{\"org\": 1, \"appnum\": \"sca\", \"importstart\": \"2026-12-08\", \"importend\": \"2026-12-31\"}]}");
        DynamicObject issue = Store.find("sfc_materialissue", new QFilter("billno", "=", "MI-002")).get(0);
        issue.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{issue});
        assertEquals("引入成功。删除【1】条。", new MatAllocCollection().collect(args).get("msg").split("\n")[0]);
        List<DynamicObject> left = QueryServiceHelper.query("sca_matalloc", "sourcebillentryid", null);
        assertEquals(List.of(2311L, 2312L), left.stream().map(bill -> bill.getLong("sourcebillentryid")).sorted().toList());
    }
}
