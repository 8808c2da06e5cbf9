/*
 * calculateForStruct first indexes the parameter's BOM JSON strings by material and configured
 * code. It then saves a task record in status 1, so that its id exists before any result refers to
 * it. Next it costs each scope line that passes the keycol and tracking-number check, saving one
 * result per scope that costs out, and finally closes the task in status 3 with the success count.
 * cost calls itself through bom for each component that has its own BOM, so a BOM structure that
 * contains itself would recurse without end.
 */
package kd.macc.cad.algox;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * Standard-cost calculator. Each material scope of the parameter whose material and configured
 * code make a keycol of the parameter's keycol map (the keycols this run has locked) holding its
 * tracking number is rolled up through the BOM structures handed in: a material with a BOM costs
 * the sum of its components' quantity times their cost, one without costs its price in the cost
 * type's purchase price list on the calculation date. Each scope that costs out gets a result
 * (cad_trackstdcalcresult) under a new task record (cad_calctaskrecord), whose id goes back into
 * the parameter.
 */
public class StandCostCalculateService {

    public void calculateForStruct(StandCostCalcParam param) {
        // Keys are "material@configuredcode". The map's org keys are not read, so a later JSON
        // with the same key replaces an earlier one even when it belongs to another org.
        Map<String, JSONObject> boms = new HashMap<>(16);
        for (List<String> jsons : param.getManuOrgConfigBomInfoJsStrList().values()) {
            for (String json : jsons) {
                JSONObject bom = JSON.parseObject(json);
                boms.put(bom.getLong("material") + "@" + bom.getLong("configuredcode"), bom);
            }
        }
        // The task is saved before the loop, so its id reaches every result and the parameter even
        // when no scope succeeds.
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cad_calctaskrecord");
        task.set("status", "1");
        SaveServiceHelper.save(new DynamicObject[]{task});
        param.setTaskId(task.getLong("id"));

        // The cost type id must parse as a long. If it does not, the exception leaves the already
        // saved task in status 1.
        long costType = Long.parseLong(param.getCostTypeId());
        int success = 0;
        for (String scope : param.getWizardMatScopInfos()) {
            // Fields are material@auxproperty@configuredcode@tracknumber; for example "5@0@7@99"
            // gives material 5, aux property 0, configured code 7 and tracking number 99. A line
            // with fewer than four parts throws.
            String[] info = scope.split("@");
            long trackNumber = Long.parseLong(info[3]);
            long material = Long.parseLong(info[0]);
            long configuredCode = Long.parseLong(info[2]);
            Map<String, Object> keycolValues = new HashMap<>(4);
            keycolValues.put("material", material);
            keycolValues.put("configuredcode", configuredCode);
            // The keycol is built from material and configured code only, so scopes that differ in
            // aux property share one keycol.
            String keycol = CalcKeyHelper.getCalcKey(keycolValues, new ArrayList<>(), false).getKeycol();
            Set<Long> trackNumbers = param.getMatConfigCodeTrackNumMap().get(keycol);
            // A scope whose keycol is absent, or whose tracking number is not in the keycol's set,
            // is skipped silently: no result and no message.
            if (trackNumbers == null || !trackNumbers.contains(trackNumber)) {
                continue;
            }
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cad_trackstdcalcresult");
            result.set("task", task.getLong("id"));
            result.set("costtype", costType);
            result.set("material", material);
            result.set("auxproperty", Long.parseLong(info[1]));
            result.set("configuredcode", configuredCode);
            result.set("tracknumber", trackNumber);
            try {
                // Only this top-level lookup uses the scope's configured code, falling back to
                // code 0; components are always looked up under code 0.
                JSONObject bom = bom(boms, material, configuredCode);
                DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
                BigDecimal amount = BigDecimal.ZERO;
                if (bom == null) {
                    // A material without a BOM gets a single entry of quantity 1 at its own cost,
                    // so its amount equals that cost.
                    amount = addEntry(entries, material, BigDecimal.ONE, cost(boms, material, 0L, costType, param));
                } else {
                    JSONArray components = bom.getJSONArray("entries");
                    for (int i = 0; i < components.size(); i++) {
                        JSONObject component = components.getJSONObject(i);
                        long child = component.getLongValue("material");
                        // Each component adds quantity times unit cost; for example, quantity 2 at
                        // 3.5 adds 7.0. A component with its own BOM is still one entry, costed by
                        // recursion in cost.
                        amount = amount.add(addEntry(entries, child, component.getBigDecimal("qty"), cost(boms, child, 0L, costType, param)));
                    }
                }
                // Only the total is rounded HALF_UP; entry prices and amounts stay unrounded. With
                // precision 2, 7.125 becomes 7.13.
                result.set("amount", amount.setScale(param.getPriceprecision(), RoundingMode.HALF_UP));
                SaveServiceHelper.save(new DynamicObject[]{result});
                success++;
            } catch (KDBizException e) {
                task.set("msg", e.getMessage());
            }
        }
        task.set("status", "3");
        // Zero successes gives an empty count; three gives {"successCount":"3"}.
        task.set("nextpagepara", "{\"successCount\":\"" + (success == 0 ? "" : String.valueOf(success)) + "\"}");
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    private static JSONObject bom(Map<String, JSONObject> boms, long material, long configuredCode) {
        JSONObject bom = boms.get(material + "@" + configuredCode);
        // A material with no BOM under its configured code falls back to its BOM under code 0, if
        // it has one.
        return bom != null ? bom : boms.get(material + "@0");
    }

    private static BigDecimal addEntry(DynamicObjectCollection entries, long material, BigDecimal qty, BigDecimal price) {
        DynamicObject entry = entries.addNew();
        // The sequence is the collection size after adding, so entries are numbered from 1 in the
        // order they are added.
        entry.set("seq", entries.size());
        entry.set("submaterial", material);
        entry.set("qty", qty);
        entry.set("price", price);
        BigDecimal amount = qty.multiply(price);
        entry.set("amount", amount);
        return amount;
    }

    /** The unit cost of a material: its BOM rolled up, or its effective purchase price. */
    private static BigDecimal cost(Map<String, JSONObject> boms, long material, long configuredCode, long costType, StandCostCalcParam param) {
        JSONObject bom = bom(boms, material, configuredCode);
        if (bom != null) {
            BigDecimal sum = BigDecimal.ZERO;
            JSONArray components = bom.getJSONArray("entries");
            for (int i = 0; i < components.size(); i++) {
                JSONObject component = components.getJSONObject(i);
                // Nested quantities multiply: if A needs 2 of B and B needs 3 of C at 1.0, A costs
                // 6.0.
                sum = sum.add(component.getBigDecimal("qty").multiply(cost(boms, component.getLongValue("material"), 0L, costType, param)));
            }
            return sum;
        }
        // A price counts when effectdate is on or before the calculation date and expdate is after
        // it, so a price ends on its expiry date.
        QFilter filter = new QFilter("costtype", "=", costType).and("material", "=", material)
                .and("effectdate", "<=", param.getCalcDate()).and("expdate", ">", param.getCalcDate());
        DynamicObject price = QueryServiceHelper.queryOne("cad_purprices", "amount", new QFilter[]{filter});
        if (price == null) {
            // The material's number is looked up only to name it in the error, and its id is used
            // when the material itself is not found.
            DynamicObject mat = QueryServiceHelper.queryOne("bd_material", "number", new QFilter[]{new QFilter("id", "=", material)});
            throw new KDBizException(String.format(ResManager.loadKDString("物料【%s】没有有效的标准价格。", "StandCostCalculateService_0", "macc-cad-algox", new Object[0]),
                    mat == null ? String.valueOf(material) : mat.getString("number")));
        }
        return price.getBigDecimal("amount");
    }
}
