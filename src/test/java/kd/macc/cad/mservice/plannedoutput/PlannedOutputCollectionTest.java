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
}
