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

    @Test
    void linesAreAllocatedToTheirProductAndAChangedLineUpdatesItsBill() throws Exception {
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
        MatAllocArgs args = new MatAllocArgs();
        args.setAcctOrgId(1L);
        args.setCostAccountId(20L);
        args.setCostCenterIds(List.of(903L, 904L));
        args.setManuOrgs(List.of(2L));
        args.setEntityId("sca_matalloc");
        args.setAppNum("sca");
        assertEquals("3", new MatAllocCollection().collect(args).get("successQty"));
        DynamicObject paint = Store.find("sca_matalloc", new QFilter("sourcebillentryid", "=", 2313L)).get(0);
        assertEquals("CA-MI-002-1", paint.getString("billno"));
        assertEquals(1005L, paint.getLong("entryentity.costobejctentry.id"));
        assertEquals(501L, paint.getLong("entryentity.subelemententry.id"));

        DynamicObject issue = Store.find("sfc_materialissue", new QFilter("billno", "=", "MI-002")).get(0);
        issue.getDynamicObjectCollection("entryentity").get(0).set("amount", new BigDecimal(22));
        SaveServiceHelper.save(new DynamicObject[]{issue});
        Map<String, String> again = new MatAllocCollection().collect(args);
        assertEquals("0", again.get("successQty"));
        assertEquals(3, QueryServiceHelper.query("sca_matalloc", "id", null).size());
        assertEquals(0, new BigDecimal(22).compareTo(Store.find("sca_matalloc", new QFilter("sourcebillentryid", "=", 2313L)).get(0)
                .getBigDecimal("entryentity.amount")));
    }
}
