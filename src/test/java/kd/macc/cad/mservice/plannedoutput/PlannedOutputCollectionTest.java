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
        PlannedArgs args = new PlannedArgs();
        args.setAcctOrgId(1L);
        args.setCostCenterIds(List.of(905L));
        args.setManuOrgs(List.of(2L));
        args.setAppNum("sca");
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
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
        save("cad_bgparam", Map.of("key", "collConfigScheme", "value", "0"));
        save("cad_sysparam", Map.of("org", 1L, "appnum", "sca", "importrange", "SCGD"));
        save("cad_costcentersource", Map.of("costcenter", 905L, "srctype", "bos_org", "srcid", 2L, "effectdate", "2020-01-01", "expdate", "2999-12-31"));
        save("cad_costobject", Map.of("org", 1L, "costcenter", 905L, "material", 205L, "srcbillnumber", "MO-001", "probill", 2511L, "billstatus", "C"));
        PlannedArgs args = new PlannedArgs();
        args.setAcctOrgId(1L);
        args.setCostCenterIds(List.of(905L));
        args.setManuOrgs(List.of(2L));
        args.setAppNum("sca");
        assertEquals("1", new PlannedOutputCollection().collect(args).get("successQty"));
        List<DynamicObject> plans = Store.find("cad_plannedoutputbill");
        assertEquals(1, plans.size());
        assertEquals(0, new BigDecimal(10).compareTo(plans.get(0).getBigDecimal("qty")));
    }

    private static void save(String entity, Map<String, Object> values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        values.forEach(row::set);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
