package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.macc.cad.common.helper.CollectBillHelper;
import kd.macc.cad.common.helper.CostObjectHelper;

/** The import steps of the material usage collection: each turns a scheme's source lines into material usage bills. */
public abstract class BaseImportDataAction extends AbstractMatUseAction {

    /**
     * The target bills of the scheme's lines of the given source bill in the given cost centers,
     * each on the cost object its line's rule key finds, numbered and stamped, and added to the
     * context's new bills. A line collected before (idEntryIdCompleteMap, by line id) or in this
     * run (existBillNos) is left out silently; a line without a target bill, cost center or cost
     * object is left out with its reason. The scheme and its field mapping are not read.
     */
    protected List<DynamicObject> getMaterialUseBill(Long acctOrgId, List<Long> costCenters, DynamicObject config,
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, Map<String, DynamicObject>> existCostObjectMap,
            TreeMap<String, String> ruleMappingMap, Map<String, String> configMappingMap, Map<Long, Long> idEntryIdCompleteMap,
            Set<String> existBillNos, String sourceBill, String appNum) {
        MatUseContext context = getMatUseContext();
        List<DynamicObject> materialBills = new ArrayList<>();
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            if (!sourceBill.equals(srcBill.getString("billtype"))) {
                continue;
            }
            String billNo = srcBill.getString("billno");
            String entrySeq = srcBill.containsProperty("entryseq") ? srcBill.getString("entryseq") : "";
            String errorKey = billNo + "@" + entrySeq + "@" + sourceBill;
            long srcEntryId = srcBill.containsProperty("entryId") ? srcBill.getLong("entryId") : srcBill.getLong("id");
            if (idEntryIdCompleteMap.containsKey(srcEntryId) || !existBillNos.add(sourceBill + "@" + billNo + "@" + entrySeq)) {
                continue;
            }
            if (targetBill == null) {
                context.logErrorMsg(errorKey, String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的材料耗用归集单据",
                        "BaseImportDataAction_0", "macc-cad-mservice"), billNo, entrySeq));
                continue;
            }
            DynamicObject costObject = CostObjectHelper.getCostObjectBySrcBill(context, acctOrgId, costCenters, srcBill, targetBill,
                    existCostObjectMap, ruleMappingMap, appNum);
            if (costObject == null) {
                continue;
            }
            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("entryentity");
            (entries.isEmpty() ? entries.addNew() : entries.get(0)).set("costobject", costObject.getLong("id"));
            String entity = context.getMatUseArgs().getEntityId();
            targetBill.set("billno", CodeRuleServiceHelper.getNumber(entity, targetBill, String.valueOf(acctOrgId)));
            targetBill.set("sourcebillentryid", srcEntryId);
            targetBill.set("billstatus", "C");
            CollectBillHelper.stampAudit(targetBill);
            context.getCostObjCcSet().add(costObject.getLong("id") + "@" + targetBill.getLong("costcenter.id"));
            materialBills.add(targetBill);
        }
        context.getNewBillList().addAll(materialBills);
        return materialBills;
    }
}
