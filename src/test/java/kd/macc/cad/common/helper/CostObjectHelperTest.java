/*
 * Shows that a cost center with its own enabled rule is grouped under that rule's biz type while
 * the other keeps the org's rule; a group key joins org id and method, as 1 and PZ make 1PZ.
 */
package kd.macc.cad.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.store.Store;

class CostObjectHelperTest {

    @Test
    void aCostCentersOwnRuleGivesItsMethodOverTheOrgRule() throws Exception {
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
        // Only 904 gets its own rule, with biz type FL; 903 keeps the example data's PZ rule.
        DynamicObject ownRule = BusinessDataServiceHelper.newDynamicObject("cad_costobjectrule");
        ownRule.set("number", "R904");
        ownRule.set("org", 1L);
        ownRule.set("costcenter", 904L);
        ownRule.set("enable", Boolean.TRUE);
        ownRule.set("biztype", "FL");
        SaveServiceHelper.save(new DynamicObject[]{ownRule});

        Map<String, DynamicObject> rules = CostObjectHelper.getCostObjectRulesMap(1L, List.of(903L, 904L));
        assertEquals(Map.of("1PZ", List.of(903L), "1FL", List.of(904L)), CostObjectHelper.groupCostCenterByRules(List.of(903L, 904L), rules));
    }
}
