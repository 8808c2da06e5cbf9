/*
 * Runs the collection config engine on the example data for the work quantity entity and flattens
 * each source-to-target pair into one string, so a test can compare all pairs at once; one case
 * expects three targets for cost center 903, the other none for manufacturing org 3.
 */
package kd.macc.cad.business.config.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.Store;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CostObjectHelper;

class CollConfigEngineTest {

    @BeforeEach
    void fill() throws Exception {
        // Cleared before filling so each test starts from the same data.
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
    }

    private List<String> converted(Long[] manuOrgs, Long[] costCenters, Set<Long> configIds) {
        CollConfigEngine engine = CollConfigEngine.buildEngine(1L, null, null, manuOrgs, costCenters, "sca_workqtycollec",
                CostObjectHelper.getCostObjectRulesMap(1L, List.of(costCenters)), "sca");
        // The engine adds the ids of the configs it used to this set, as the first test checks.
        TransferResult result = engine.getTargetDynamicObject(new CollectReport("sca_workqtycollec"), null, null, configIds);
        List<String> out = new ArrayList<>();
        for (Map<DynamicObject, DynamicObject> bills : result.getConfigSrcAndTargetBillMap().values()) {
            // Each string reads bill number#row, target cost center/activity/beneficiary cost
            // center/quantity, config id, source bill type; for example WT-001#2 903/1501/904/2 is
            // row 2 of WT-001 with cost center 903, beneficiary 904 and quantity 2, and intValue
            // drops any decimals.
            bills.forEach((src, target) -> out.add(src.getString("billno") + "#" + src.getString("entryseq") + " "
                    + target.getLong("costcenter.id") + "/" + target.getLong("workactivity.id") + "/"
                    + target.getLong("entryentity.benefcostcenter.id") + "/" + target.getBigDecimal("entryentity.entryqty").intValue()
                    + " " + target.getLong("collconfig.id") + " " + src.getString("billtype")));
        }
        // Checked on every call, the empty case included, so config 1802 keeps its material
        // mapping even when no targets come out.
        assertEquals(Map.of("material", "entryentity.material"), result.getCollConfigRuleMappingMap().get(1802L));
        return out;
    }

    @Test
    void auditedSourceLinesInScopeBecomeTargetBills() {
        Set<Long> configIds = new HashSet<>();
        List<String> out = converted(new Long[]{2L}, new Long[]{903L}, configIds);
        assertEquals(List.of("WT-001#1 903/1501/903/8 1802 sfc_worktimereport", "WT-001#2 903/1501/904/2 1802 sfc_worktimereport",
                "WT-002#1 903/1501/903/5 1802 sfc_worktimereport"), out);
        assertEquals(Set.of(1802L), configIds);
    }

    @Test
    void otherManufacturingOrgsGiveNoTargets() {
        assertTrue(converted(new Long[]{3L}, new Long[]{903L, 904L}, new HashSet<>()).isEmpty());
    }
}
