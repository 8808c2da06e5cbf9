/*
 * Collects material use bills (sca_matusecollect) for org 1's cost centers 903 and 904 and plant 2
 * from the example data. It checks where the lines land and the report, then reruns to check that
 * nothing is added twice.
 */
package kd.macc.cad.mservice.matuse;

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

class MatUseCollectionTest {

    @Test
    void linesGoOnTheirProductsCostObjectMadeIfMissingOnceAndTheSettledOneIsReported() throws Exception {
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
        MatUseArgs args = new MatUseArgs();
        args.setAcctOrgId(1L);
        args.setCostCenterIds(List.of(903L, 904L));
        args.setManuOrgs(List.of(2L));
        args.setEntityId("sca_matusecollect");
        args.setAppNum("sca");
        Map<String, String> first = new MatUseCollection().collect(args);
        assertEquals("4", first.get("successQty"));
        // A confirm type and the closing question in msg come back together with a report that
        // lists MI-003, even though four lines were collected.
        assertEquals("confirm", first.get("type"));
        assertTrue(first.get("msg").endsWith("存在源单无法归集或归集异常，是否查看归集报告？"));

        DynamicObject bolt = Store.find("sca_matusecollect", new QFilter("sourcebillentryid", "=", 2312L)).get(0);
        assertEquals(1004L, bolt.getLong("entryentity.costobject.id"));
        assertEquals(202L, bolt.getLong("entryentity.material.id"));
        DynamicObject madeForBolt = Store.find("sca_matusecollect", new QFilter("sourcebillentryid", "=", 2315L)).get(0);
        assertEquals("CC904-M204", madeForBolt.getString("entryentity.costobject.billno"));
        DynamicObject report = Store.find("cad_collectreport", new QFilter("id", "=", Long.parseLong(first.get("colReportId")))).get(0);
        assertEquals("MI-003", report.getString("entryentity.billno"));

        // A second run adds none and the four bills stay, so the cost object made in the first run
        // is reused.
        assertEquals("0", new MatUseCollection().collect(args).get("successQty"));
        assertEquals(4, QueryServiceHelper.query("sca_matusecollect", "id", null).size());
    }
}
