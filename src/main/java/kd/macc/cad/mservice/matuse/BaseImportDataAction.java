package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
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
            long costCenterId = targetBill.getLong("costcenter.id");
            if (costCenterId == 0L) {
                context.logErrorMsg(errorKey, String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心",
                        "BaseImportDataAction_1", "macc-cad-mservice"), billNo, entrySeq));
                continue;
            }
            if (!costCenters.contains(costCenterId)) {
                continue;
            }
            Map<String, DynamicObject> costObjects = existCostObjectMap.get(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)));
            DynamicObject costObject = costObjects == null ? null
                    : costObjects.get(CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBill, ruleMappingMap));
            if (costObject == null) {
                String message = "sca".equals(appNum)
                        ? ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核且未结算的成本核算对象", "BaseImportDataAction_2", "macc-cad-mservice")
                        : ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核的成本核算对象", "BaseImportDataAction_3", "macc-cad-mservice");
                context.logErrorMsg(errorKey, String.format(message, billNo, entrySeq));
                continue;
            }
            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("entryentity");
            (entries.isEmpty() ? entries.addNew() : entries.get(0)).set("costobject", costObject.getLong("id"));
            String entity = context.getMatUseArgs().getEntityId();
            targetBill.set("billno", CodeRuleServiceHelper.getNumber(entity, targetBill, String.valueOf(acctOrgId)));
            targetBill.set("sourcebillentryid", srcEntryId);
            targetBill.set("billstatus", "C");
            targetBill.set("creator", RequestContext.get().getCurrUserId());
            targetBill.set("createtime", TimeServiceHelper.now());
            targetBill.set("auditor", RequestContext.get().getCurrUserId());
            targetBill.set("auditdate", TimeServiceHelper.now());
            context.getCostObjCcSet().add(costObject.getLong("id") + "@" + costCenterId);
            materialBills.add(targetBill);
        }
        context.getNewBillList().addAll(materialBills);
        return materialBills;
    }
}
