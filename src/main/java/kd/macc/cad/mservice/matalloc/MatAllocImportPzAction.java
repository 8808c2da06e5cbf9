/*
 * Turns the lines of the variety method schemes into allocation bills for the org's variety cost
 * centers. doExecute picks the schemes whose calmethod is the variety value and whose cost calc
 * dimension has a rule. For each scheme, it loads the existing cost objects for the scheme's rule
 * keys and passes the scheme's source-to-target bills to getMatAllocBill. That method keeps only
 * lines of the scheme's source bill type. It turns each new line into a direct-use bill, updates a
 * collected line that dealExistsData flags as changed, and adds both kinds to the context's lists
 * and counts.
 */
package kd.macc.cad.mservice.matalloc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.olap.util.Pair;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 归集品种法: each line of the variety method schemes in the org's variety cost centers becomes an
 * allocation bill of direct use on the cost object its line gives, with the cost elements of its
 * material; a line collected before is left as it is, or updated when its data changed; a line
 * without a target bill, cost center or cost object is reported and left out.
 */
public class MatAllocImportPzAction extends AbstractMatAllocAction {

    @Override
    protected void doExecute() {
        MatAllocContext context = getMatAllocContext();
        MatAllocArgs args = context.getMatAllocArgs();
        Long acctOrgId = args.getAcctOrgId();
        // The key is the org id followed by the method value as text, so org 100 gives "100" plus
        // that value, matching how collect grouped the cost centers.
        List<Long> pzCostCenters = context.getOrgMethodCostCentersMap().get(acctOrgId + CostObjectEnum.BIZTYPE_PZ.getValue());
        // Without variety cost centers the step returns at once, so neither the report's cost
        // center list nor the progress refresh below happens.
        if (CadEmptyUtils.isEmpty(pzCostCenters)) {
            return;
        }
        context.getCollectReport().setPzCostCenters(pzCostCenters);
        // Each entry maps a scheme to its source lines, each paired with the target bill built
        // from it (which may be null).
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configBills : context.getConfigSrcAndTargetBillsMap().entrySet()) {
            DynamicObject config = configBills.getKey();
            if (!CostObjectEnum.BIZTYPE_PZ.getValue().equals(config.getString("calmethod"))) {
                continue;
            }
            context.getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。", "MatAllocImportPzAction_0", "macc-cad-mservice"),
                    config.getString("sourcebill.name"), configBills.getValue().size()));
            // A scheme with no dimension rule is reported as a tip and skipped with all its lines;
            // the other schemes are still processed.
            if (CadEmptyUtils.isEmpty(context.getDimensionAndRuleMap().get(config.getLong("costcalcdimension.id")))) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "MatAllocImportPzAction_1", "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束", "MatAllocImportPzAction_2", "macc-cad-mservice"), config.getString("number")));
                continue;
            }
            // Copying into a TreeMap sorts the rule keys, so the joined key list is in a fixed
            // order: keys b and a join as "a,b" whatever order the scheme gave them.
            TreeMap<String, String> ruleMapping = new TreeMap<>(context.getCollConfigRuleMappingMap().get(config.getLong("id")));
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(acctOrgId, pzCostCenters,
                    String.join(",", ruleMapping.keySet()), args.getAppNum());
            List<DynamicObject> matAllocBills = getMatAllocBill(acctOrgId, pzCostCenters, configBills.getValue(), existCostObjectMap, ruleMapping,
                    context.getCollConfigMappingMap().get(config.getLong("id")), config.getString("sourcebill.id"), args.getAppNum());
            // The logged count is of new bills only, because getMatAllocBill returns just those;
            // updated bills are counted only in the context.
            context.getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据【%s】条。", "MatAllocImportPzAction_3", "macc-cad-mservice"), matAllocBills.size()));
        }
        refreshProgress(ResManager.loadKDString("品种法的数据处理完成", "MatAllocImportPzAction_4", "macc-cad-mservice"), 11, 0, false);
    }

    /**
     * Builds and stamps the new bills of one scheme and applies changes to the collected bills. It
     * returns the new bills only, after adding both the new and the updated bills to the context.
     */
    private List<DynamicObject> getMatAllocBill(Long acctOrgId, List<Long> pzCostCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
            Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> ruleMapping, Map<String, String> configMappingMap,
            String sourceBill, String appNum) {
        MatAllocContext context = getMatAllocContext();
        Map<Long, DynamicObject> entryIdAllocMap = context.getEntryIdAllocMap();
        // The same instant stamps every bill and is passed both to getStringPairMap and to
        // getStrKey below, so the element lookup key is built from the same time value on both
        // sides.
        Date createTime = TimeServiceHelper.now();
        Map<String, Pair<Long, Long>> matIdToPairMap = getStringPairMap(srcAndTargetBillsMap.values(), createTime, acctOrgId);
        Map<Long, DynamicObject> entryIdCostObjectMap = getProBillEntryIdCostObjectMap(acctOrgId, pzCostCenters, srcAndTargetBillsMap, ruleMapping, sourceBill, appNum);
        Map<Long, DynamicObject> changeMatAllocMap = new HashMap<>();
        // Collected lines that dealExistsData places in changeMatAllocMap are updated below; the
        // other collected lines are skipped as already done.
        dealExistsData(entryIdAllocMap, srcAndTargetBillsMap, changeMatAllocMap, new HashSet<>(configMappingMap.keySet()), appNum);
        // Source line data keyed by source line id, looked up below through the target bill's
        // sourcebillentryid.
        Map<Long, DynamicObject> srcLines = getSrcBillEntryIdAndSrcDataMap(srcAndTargetBillsMap, sourceBill, new HashSet<>(ruleMapping.values()),
                new HashSet<>(configMappingMap.values()));
        List<DynamicObject> matAllocBills = new ArrayList<>();
        List<DynamicObject> updateAllocBills = new ArrayList<>();
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTarget : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTarget.getKey();
            DynamicObject targetBill = srcAndTarget.getValue();
            if (!sourceBill.equals(srcBill.getString("billtype"))) {
                continue;
            }
            String errorKey = srcBill.getString("billno") + "@" + srcBill.getString("entryseq") + "@" + sourceBill;
            long entryId = srcBill.getLong("entryId");
            // A collected line that has not changed is dropped from the map and gets no bill.
            if (entryIdAllocMap.containsKey(entryId) && !changeMatAllocMap.containsKey(entryId)) {
                entryIdAllocMap.remove(entryId);
                continue;
            }
            // A missing target bill is treated like a missing cost center, giving 0, and is
            // reported the same way.
            long costCenterId = targetBill == null ? 0L : targetBill.getLong("costcenter.id");
            if (costCenterId == 0L) {
                context.logErrorMsg(errorKey, String.format(ResManager.loadKDString("源单【%s】没有找到对应的成本中心", "MatAllocImportPzAction_5", "macc-cad-mservice"), srcBill.getString("billno")));
                continue;
            }
            // A line whose cost center is not a variety center belongs to another method step and
            // is skipped without an error.
            if (!pzCostCenters.contains(costCenterId)) {
                continue;
            }
            // Update path: it takes the collected bill out of the map, copies the mapped fields
            // and useamount from the fresh target bill, and refreshes amount and qty on the first
            // detail row if the bill has rows. The cost object and stamps stay as they were.
            if (changeMatAllocMap.containsKey(entryId)) {
                DynamicObject matAlloc = entryIdAllocMap.remove(entryId);
                configMappingMap.keySet().forEach(field -> matAlloc.set(field, targetBill.get(field)));
                matAlloc.set("useamount", targetBill.get("useamount"));
                DynamicObjectCollection rows = matAlloc.getDynamicObjectCollection("entryentity");
                if (!rows.isEmpty()) {
                    rows.get(0).set("amount", targetBill.get("useamount"));
                    rows.get(0).set("qty", targetBill.get("useqty"));
                }
                updateAllocBills.add(matAlloc);
                continue;
            }
            // The cost center key joins the org id and cost center id as text, so org 100 and
            // center 200 give "100200".
            DynamicObject costObject = getCostObjectBySrcBillInfo(srcLines.get(targetBill.getLong("sourcebillentryid")), ruleMapping, sourceBill,
                    entryIdCostObjectMap, existCostObjectMap.get(acctOrgId + String.valueOf(costCenterId)));
            // A line with no audited cost object is reported and gets no bill.
            if (costObject == null) {
                context.logErrorMsg(errorKey, String.format(ResManager.loadKDString("源单【%1$s】分录行号【%2$s】没有找到已审核的成本核算对象", "MatAllocImportPzAction_6", "macc-cad-mservice"),
                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            DynamicObjectCollection rows = targetBill.getDynamicObjectCollection("entryentity");
            // A new bill carries a single detail row: the first existing row, or a new one if
            // there is none.
            DynamicObject entryRow = rows.isEmpty() ? rows.addNew() : rows.get(0);
            entryRow.set("costobejctentry", costObject.getLong("id"));
            entryRow.set("qty", targetBill.get("useqty"));
            entryRow.set("amount", targetBill.get("useamount"));
            // The element pair is found by material, version, auxiliary property, manufacturing
            // org and the shared time. When nothing matches, the element and sub-element fields
            // are left unset.
            Pair<Long, Long> elements = matIdToPairMap.get(getStrKey(String.valueOf(targetBill.getLong("material")), getDynamicPropLong(targetBill, "matversion"),
                    getDynamicPropLong(targetBill, "auxpty"), getDynamicPropLong(targetBill, "manuorg"), createTime));
            if (elements != null) {
                entryRow.set("elemententry", elements.getValue0());
                entryRow.set("subelemententry", elements.getValue1());
            }
            // The current user is creator, auditor and allocator. All three times use createTime,
            // and the bill is stored as a confirmed, automatic, direct-use allocation.
            long userId = RequestContext.get().getCurrUserId();
            targetBill.set("costobject", costObject.getLong("id"));
            targetBill.set("creator", userId);
            targetBill.set("createtime", createTime);
            targetBill.set("auditor", userId);
            targetBill.set("auditdate", createTime);
            targetBill.set("billstatus", "A");
            targetBill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
            targetBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
            targetBill.set("alloctor", userId);
            targetBill.set("allocatedate", createTime);
            targetBill.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());
            matAllocBills.add(targetBill);
        }
        // The counts are added to the totals of earlier steps.
        context.setAddNum(context.getAddNum() + matAllocBills.size());
        context.setUpdateNum(context.getUpdateNum() + updateAllocBills.size());
        context.getNeedAddList().addAll(matAllocBills);
        context.getNeedUpdateList().addAll(updateAllocBills);
        return matAllocBills;
    }
}
