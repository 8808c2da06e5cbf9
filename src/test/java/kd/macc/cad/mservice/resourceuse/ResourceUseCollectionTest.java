/*
 * Collects resource use bills (sca_resourceuse) for org 1's cost centers 903 and 904 and plant 2
 * from the example data, which args() reloads for each test. One test checks a first run and a
 * rerun, and the other points a scheme at rule R9.
 */
package kd.macc.cad.mservice.resourceuse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.store.Store;

class ResourceUseCollectionTest {

    private static ResourceUseArgs args() throws Exception {
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
        ResourceUseArgs args = new ResourceUseArgs();
        args.setAcctOrgId(1L);
        args.setCostCenterIds(List.of(903L, 904L));
        args.setManuOrgs(List.of(2L));
        args.setEntityId("sca_resourceuse");
        args.setAppNum("sca");
        return args;
    }

    @Test
    void linesTakeTheirUnsettledCostObjectAndRecollectingReplacesThem() throws Exception {
        ResourceUseArgs args = args();
        Map<String, String> first = new ResourceUseCollection().collect(args);
        assertEquals("3", first.get("successQty"));
        assertEquals("confirm", first.get("type"));

        DynamicObject pump = Store.find("sca_resourceuse", new QFilter("sourcebillentryid", "=", 2214L)).get(0);
        assertEquals(1005L, pump.getLong("entryentity.costobject.id"));
        assertEquals(205L, pump.getLong("material.id"));
        DynamicObject report = Store.find("cad_collectreport", new QFilter("id", "=", Long.parseLong(first.get("colReportId")))).get(0);
        assertEquals("RA-002", report.getString("entryentity.billno"));
        assertTrue(report.getString("entryentity.reason").contains("未结算"));

        // A rerun deletes the three bills and writes them again, so the count is back to 3 rather
        // than 6.
        assertTrue(new ResourceUseCollection().collect(args).get("msg").contains("删除【3】条"));
        assertEquals(3, QueryServiceHelper.query("sca_resourceuse", "id", null).size());
    }

    @Test
    void linesOfASchemeWithAnUnknownRuleFindNoCostObjectAndAreReported() throws Exception {
        ResourceUseArgs args = args();
        DynamicObject scheme = Store.find("cad_collectconfig", new QFilter("number", "=", "RU1")).get(0);
        // With scheme RU1 pointed at rule R9 its lines find no cost object, so nothing is saved
        // and four entries go to the report.
        scheme.set("costobjectrule", "R9");
        Store.save(scheme);
        Map<String, String> result = new ResourceUseCollection().collect(args);

        assertEquals("0", result.get("successQty"));
        assertTrue(Store.find("sca_resourceuse").isEmpty());
        DynamicObject report = Store.find("cad_collectreport", new QFilter("id", "=", Long.parseLong(result.get("colReportId")))).get(0);
        assertEquals(4, report.getDynamicObjectCollection("entryentity").size());
    }
}
