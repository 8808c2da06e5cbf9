/*
 * Collects custom cost driver bills for org 1's cost centers 903 and 904 and manufacturing org 2
 * from the example data. It then checks the bill map of the first scheme and the field mapping
 * kept for scheme 1801.
 */
package kd.macc.cad.mservice.diycostdriver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.Store;

class DiyCostDriverCollectionTest {

    @Test
    void sourceLinesOfTheCostCentersAreConvertedToDriverBills() throws Exception {
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
        DiyCostDriverArgs args = new DiyCostDriverArgs();
        args.setAcctOrgId(1L);
        args.setCostCenterIds(List.of(903L, 904L));
        args.setManuOrgs(List.of(2L));
        args.setAppNum("sca");
        DiyCostDriverContext context = new DiyCostDriverCollection().collect(args);

        // Only the first scheme's map is read; its values are the driver bills checked below.
        Map<DynamicObject, DynamicObject> bills = context.getConfigSrcAndTargetBillsMap().values().iterator().next();
        assertEquals(4, bills.size());
        BigDecimal qty = BigDecimal.ZERO;
        for (DynamicObject target : bills.values()) {
            assertEquals("sca_diycostdriver", target.getDynamicObjectType().getName());
            assertEquals(1L, target.getLong("org.id"));
            qty = qty.add(target.getBigDecimal("entryentity.entryqty"));
        }
        // The four bills' entry quantities must sum to 21; compareTo ignores scale, so 21.00 also
        // passes.
        assertEquals(0, new BigDecimal(21).compareTo(qty));
        // The mapping for scheme 1801 keys the target field entryentity.entryqty to
        // entryentity.qty.
        assertEquals("entryentity.qty", context.getCollConfigMappingMap().get(1801L).get("entryentity.entryqty"));
    }
}
