/*
 * Collects planned output bills (cad_plannedoutputbill) from manufacturing orders for org 1 and
 * plant 2, with one cost center per test. One test runs on the example schemes, and the
 * withoutSchemes helper sets scheme collection off with an import range and a single cost center
 * source. The batch test adds rule R6 and an SO scheme for cost center 904. Between runs tests
 * change order lines through SaveServiceHelper and check that the existing bill is updated rather
 * than a new one added.
 */
package kd.macc.cad.mservice.plannedoutput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.store.Store;

class PlannedOutputCollectionTest {

    @Test
    void orderLinesGetCostObjectsAndPlannedBillsAndAChangedLineUpdatesItsBill() throws Exception {
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
        PlannedArgs args = args(905L);
        Map<String, String> first = new PlannedOutputCollection().collect(args);
        assertEquals("2", first.get("successQty"));
        DynamicObject housing = Store.find("cad_plannedoutputbill", new QFilter("sourcebillentry", "=", 2512L)).get(0);
        assertEquals("MO-001-2", housing.getString("billno"));
        assertEquals("CC905-MO-001-2", housing.getString("costobject.billno"));
        assertEquals(2512L, housing.getLong("costobject.probill"));
        assertTrue(Store.find("cad_plannedoutputbill", new QFilter("sourcebillentry", "=", 2513L)).isEmpty());

        DynamicObject order = Store.find("pom_mftorder", new QFilter("billno", "=", "MO-001")).get(0);
        order.getDynamicObjectCollection("treeentryentity").get(1).set("qty", new BigDecimal(5));
        SaveServiceHelper.save(new DynamicObject[]{order});
        assertTrue(new PlannedOutputCollection().collect(args).get("msg").contains("修改【1】条"));
        assertEquals(2, QueryServiceHelper.query("cad_plannedoutputbill", "id", null).size());
        assertEquals(0, new BigDecimal(5).compareTo(Store.find("cad_plannedoutputbill", new QFilter("sourcebillentry", "=", 2512L)).get(0).getBigDecimal("qty")));
    }

    @Test
    void withoutSchemesTheOrdersOfTheRangeGetPlannedBillsOnTheirOrderCostObjects() throws Exception {
        withoutSchemes("SCGD", 905L, "bos_org", 2L);
        // An existing cost object for cost center 905, material 205 and probill 2511 of MO-001;
        // afterwards exactly one planned bill exists, with qty 10, against two when the schemes
        // are on.
        save("cad_costobject", Map.of("org", 1L, "costcenter", 905L, "material", 205L, "srcbillnumber", "MO-001", "probill", 2511L, "billstatus", "C"));
        PlannedArgs args = args(905L);
        assertEquals("1", new PlannedOutputCollection().collect(args).get("successQty"));
        List<DynamicObject> plans = Store.find("cad_plannedoutputbill");
        assertEquals(1, plans.size());
        assertEquals(0, new BigDecimal(10).compareTo(plans.get(0).getBigDecimal("qty")));
    }

    @Test
    void withoutSchemesOrderLinesKeepTheirOrderKindAndFindTheirCostCenterByProducingDepartment() throws Exception {
        // Both order kinds are in range, and cost center 903's source is department 3001 of type
        // bos_adminorg, which the lines below name as their producedept.
        withoutSchemes("SCGD,WWGD", 903L, "bos_adminorg", 3001L);
        // Order OO-001 of om_mftorder has one line, 2611, produced by department 3001.
        Store.fill("{\"om_mftorder\": [{\"id\": 2601, \"billno\": \"OO-001\", \"billstatus\": \"C\", \"org\": 2, \"treeentryentity\": [{\"id\": 2611,"
                + " \"material\": 204, \"qty\": 3, \"bizstatus\": \"B\", \"taskstatus\": \"B\", \"transmittime\": \"2026-12-05\", \"producedept\": 3001}]}]}");
        DynamicObject order = Store.find("pom_mftorder", new QFilter("billno", "=", "MO-001")).get(0);
        order.getDynamicObjectCollection("treeentryentity").get(1).set("producedept", 3001L);
        SaveServiceHelper.save(new DynamicObject[]{order});
        PlannedArgs args = args(903L);
        new PlannedOutputCollection().collect(args);
        DynamicObject production = Store.find("cad_plannedoutputbill", new QFilter("sourcebillentry", "=", 2512L)).get(0);
        // Each bill keeps its order's entity as srcbilltype, with source 3 for pom_mftorder and 4
        // for om_mftorder, and both land on 903.
        assertEquals(List.of("3", "pom_mftorder", 903L), List.of(production.getString("source"), production.getString("srcbilltype"), production.getLong("costcenter.id")));
        DynamicObject outsourcing = Store.find("cad_plannedoutputbill", new QFilter("sourcebillentry", "=", 2611L)).get(0);
        assertEquals(List.of("4", "om_mftorder", 903L), List.of(outsourcing.getString("source"), outsourcing.getString("srcbilltype"), outsourcing.getLong("costcenter.id")));
    }

    @Test
    void batchMethodBillsGetTheirWipQuantity() throws Exception {
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
        Store.fill("{\"cad_costobjectrule\": [{\"id\": 1799, \"number\": \"R6\", \"org\": 1, \"costcenter\": 904, \"enable\": true, \"biztype\": \"SO\","
                + " \"entryentity\": [{\"objfield\": \"material\", \"srcfield\": \"treeentryentity.material\"}]}], \"pom_mftorder\": [{\"id\": 2509,"
                + " \"billno\": \"MO-009\", \"billstatus\": \"C\", \"org\": 2, \"costcenter\": 904, \"treeentryentity\": [{\"id\": 2519, \"material\": 205,"
                + " \"qty\": 7, \"totalinqty\": 2, \"bizstatus\": \"B\", \"taskstatus\": \"B\", \"transmittime\": \"2026-12-05\"}]}]}");
        DynamicObject batchScheme = Store.copy(Store.find("cad_collectconfig", new QFilter("id", "=", 1808L)).get(0));
        batchScheme.set("id", 1899L);
        batchScheme.set("calmethod", "SO");
        batchScheme.set("costobjectrule", "R6");
        // Adds a mapping from the line's treeentryentity.totalinqty to the bill's totalinqty.
        DynamicObject receivedMapping = batchScheme.getDynamicObjectCollection("mapentry").addNew();
        receivedMapping.set("targetfield", "totalinqty");
        receivedMapping.set("srcfield", "treeentryentity.totalinqty");
        SaveServiceHelper.save(new DynamicObject[]{batchScheme});
        PlannedArgs args = args(904L);
        new PlannedOutputCollection().collect(args);
        DynamicObject plan = Store.find("cad_plannedoutputbill", new QFilter("sourcebillentry", "=", 2519L)).get(0);
        // wipqty is qty less totalinqty, so 7 - 2 = 5.
        assertEquals(0, new BigDecimal(5).compareTo(plan.getBigDecimal("wipqty")));
    }

    /** The example data with collection by scheme off, the given import ranges and one cost center source. */
    private static void withoutSchemes(String importRange, long costCenterId, String srcType, long srcId) throws Exception {
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
        save("cad_bgparam", Map.of("key", "collConfigScheme", "value", "0"));
        // Unlike the completion tests, only the range is set here, with no import start or end.
        save("cad_sysparam", Map.of("org", 1L, "appnum", "sca", "importrange", importRange));
        save("cad_costcentersource", Map.of("costcenter", costCenterId, "srctype", srcType, "srcid", srcId, "effectdate", "2020-01-01", "expdate", "2999-12-31"));
    }

    /**
     * Builds the arguments without touching the store, so callers must load the data first.
     */
    private static PlannedArgs args(long costCenterId) {
        PlannedArgs args = new PlannedArgs();
        args.setAcctOrgId(1L);
        args.setCostCenterIds(List.of(costCenterId));
        args.setManuOrgs(List.of(2L));
        args.setAppNum("sca");
        return args;
    }

    /**
     * Creates a row of the entity, sets each map entry on it and saves it through
     * SaveServiceHelper.
     */
    private static void save(String entity, Map<String, Object> values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        values.forEach(row::set);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
