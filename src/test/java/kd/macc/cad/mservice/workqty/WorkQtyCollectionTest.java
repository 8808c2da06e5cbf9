/*
 * Runs work-quantity collection on an in-memory store loaded from example/data.json, with the same
 * arguments in every test (accounting org 1, cost centres 903 and 904, manufacturing org 2, app
 * "sca"), and then reads the sca_workqtycollec bills it wrote.
 */
package kd.macc.cad.mservice.workqty;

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
import kd.bos.store.Store;

class WorkQtyCollectionTest {

    private static WorkQtyArgs args() throws Exception {
        // Clearing first makes each test start from the data file alone, without bills or edits
        // left by an earlier test.
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
        WorkQtyArgs args = new WorkQtyArgs();
        args.setAcctOrgId(1L);
        args.setCostCenterIds(List.of(903L, 904L));
        args.setManuOrgs(List.of(2L));
        args.setAppNum("sca");
        return args;
    }

    @Test
    void sameDimensionLinesMergeIntoOneBillAndRecollectingReplacesIt() throws Exception {
        WorkQtyArgs args = args();
        assertEquals("2", new WorkQtyCollection().collect(args).get("successQty"));

        DynamicObject machining = Store.find("sca_workqtycollec", new QFilter("costcenter", "=", 903L)).get(0);
        assertEquals(1601L, machining.getLong("costdriver.id"));
        // compareTo is used so that a difference in decimal scale alone does not fail the check;
        // the header holds 15 while the first entry line holds 13.
        assertEquals(0, new BigDecimal(15).compareTo(machining.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal(13).compareTo(machining.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("entryqty")));

        // The second run reports "4", yet only two bills exist afterwards, so a rerun replaces the
        // earlier bills rather than adding more.
        Map<String, String> again = new WorkQtyCollection().collect(args);
        assertEquals("4", again.get("successQty"));
        assertEquals(2, QueryServiceHelper.query("sca_workqtycollec", "id", null).size());
    }

    @Test
    void anActivityWithoutAnEnabledCostDriverGivesABillWithoutOne() throws Exception {
        WorkQtyArgs args = args();
        DynamicObject driver = Store.find("cad_costdriver", new QFilter("id", "=", 1602L)).get(0);
        driver.set("enable", false);
        // The driver is saved as disabled before collect runs, so collection sees it disabled.
        Store.save(driver);

        assertEquals("2", new WorkQtyCollection().collect(args).get("successQty"));
        // getLong gives 0 for an empty reference, so 0 means the bill for cost centre 904 has no
        // cost driver.
        assertEquals(0L, Store.find("sca_workqtycollec", new QFilter("costcenter", "=", 904L)).get(0).getLong("costdriver.id"));
    }

    @Test
    void rerunsCollectOnlyTheReportsOfTheImportTimeScope() throws Exception {
        WorkQtyArgs args = args();
        // The import start and end for org 1 and app sca narrow collection; after three runs only
        // the bill for cost centre 903 exists.
        Store.fill("{\"cad_sysparam\": [{\"org\": 1, \"appnum\": \"sca\", \"importstart\": \"2026-12-01\", \"importend\": \"2026-12-10\"}]}");
        for (int run = 0; run < 3; run++) {
            new WorkQtyCollection().collect(args);
        }
        List<DynamicObject> bills = QueryServiceHelper.query("sca_workqtycollec", "costcenter", null);
        assertEquals(1, bills.size());
        assertEquals(903L, bills.get(0).getLong("costcenter"));
    }
}
