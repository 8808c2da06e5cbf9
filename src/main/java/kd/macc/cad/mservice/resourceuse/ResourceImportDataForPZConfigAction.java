/*
 * Collects resource-consumption data for collection configurations that use the variety (PZ)
 * costing method and attaches a cost object to each converted target bill. doExecute reads the
 * accounting org, the pairs of source and target bills for each configuration, and the rule
 * mappings from the shared ResourceUseContext. It finds the org's PZ cost centers, then handles
 * each PZ configuration in turn: it builds the field list, loads the existing cost objects and
 * passes the bill pairs to getResourceBill. getResourceBill skips pairs and logs errors where a
 * cost object cannot be resolved, and stamps the rest. It adds the stamped bills, the rows to
 * delete and the add/delete counts to the context, where ResourceResultBuilder later reads the
 * counts.
 */
package kd.macc.cad.mservice.resourceuse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ResourceImportDataForPZConfigAction  extends AbstractResourceUseAction{

    private static final Log logger = LogFactory.getLog(ResourceImportDataForPZConfigAction.class);


    @Override
    protected void doExecute() {

        ResourceUseArgs resourceUseArgs = getResourceUseContext().getResourceUseArgs();
        Long acctOrgId = resourceUseArgs.getAcctOrgId();
        Map<Long, Long> manuToMaterialMap = resourceUseArgs.getManuToMaterialMap();


        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getResourceUseContext().getConfigSrcAndTargetBillsMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getResourceUseContext().getCollConfigRuleMappingMap();
        // 组织-品种法 成本中心
        String key = acctOrgId + CostObjectEnum.BIZTYPE_PZ.getValue();
        // The key is the org id text followed directly by the PZ method value, so it only matches
        // if the context built its map keys the same way.
        List<Long> pzCostCenters = getResourceUseContext().getOrgMethodCostCenters().get(key);

        // A null or empty list ends this step before any progress or report entry is written.
        if (CadEmptyUtils.isEmpty(pzCostCenters)){
            logger.info("核算组织:{},没有品种法下的成本中心，资源耗用量归集引入结束！",acctOrgId);
            return;
        }

        // 刷新进度
        this.refreshProgress(ResManager.loadKDString("品种法资源耗用量归集处理","ResourceImportDataForPZConfigAction_0", "macc-cad-mservice"), 4, 7, false);

        getResourceUseContext().getCollectReport().setPzCostCenters(pzCostCenters);
        // 遍历成本核算配置方案【品种法】
        for(Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()){

            DynamicObject config = configSrcAndTargetBill.getKey();

            // This id is compared with each source bill's "billtype" in getResourceBill, so pairs
            // of other bill types in the same map are dropped there.
            String sourceBill = config.getString("sourcebill.id");

            String sourcebillName = config.getString("sourcebill.name");
            // Configurations whose method is not PZ are skipped before anything is logged for
            // them.
            if (!CostObjectEnum.BIZTYPE_PZ.getValue().equals(config.getString("calmethod"))) {
                //非品种法-资源耗用量归集规则无需处理
                continue;
            }

            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();

            // The copy is only used for the row count shown in the report.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

            getResourceUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s","ResourceImportDataForPZConfigAction_1", "macc-cad-mservice"),sourcebillName));

            getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。","ResourceImportDataForPZConfigAction_2", "macc-cad-mservice"), sourcebillName, srcBills.size()));

            DynamicObject costCalcDimension = config.getDynamicObject("costcalcdimension");

            // The dimension text starts with the calc rule and then gets each entry field plus a
            // comma; for example, rule "R" with fields f1 and f2 gives "Rf1,f2,".
            String dimension = costCalcDimension.getString("calcrule");
            DynamicObjectCollection entryentity = costCalcDimension.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {

                dimension = dimension.concat(entry.getString("field")).concat(",");
            }

            // The text is empty only when the calc rule is empty and the dimension has no entry
            // rows.
            if (CadEmptyUtils.isEmpty(dimension)) {

                getResourceUseContext().getCollectReport().logTip(ResManager.loadKDString("提示","ResourceImportDataForPZConfigAction_3", "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束","ResourceImportDataForPZConfigAction_4", "macc-cad-mservice"), config.getString("number")));

                continue;
            }


            // The TreeMap sorts the target fields by name, so the comma-joined field list and the
            // '@'-joined key built for each bill use the same order; the configuration id must
            // have a mapping, because copying a null map throws.
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));

            // 待比较的成本核算对象维度拼接
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());

            // 查询现有成本核算对象
            Map<String,Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(acctOrgId, pzCostCenters, costObjectFields, resourceUseArgs.getAppNum());

            getResourceUseContext().getCollectReport().logReportDetail(String.format(
                    ResManager.loadKDString("归集配置方案【%s】,处理源单","ResourceImportDataForPZConfigAction_5", "macc-cad-mservice"), config.getString("number")));

            // The returned list is only counted here; getResourceBill has already added the bills
            // to the context's import list.
            List<DynamicObject> resourceBills  =  getResourceBill(acctOrgId, pzCostCenters, srcAndTargetBillsMap,existCostObjectMap,configRuleMappingMap,
                getResourceUseContext().getEntryIdIdMap(),sourceBill, resourceUseArgs.getAppNum(),manuToMaterialMap);

            getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据【%s】条。","ResourceImportDataForPZConfigAction_6", "macc-cad-mservice"),resourceBills.size()));

        }
    }

    /**
     * Resolves the cost object for each source and target pair and returns the target bills that
     * were stamped. It also changes shared context state: the deletion id set, entryIdIdMap, the
     * add/delete totals and the import list.
     */
    private List<DynamicObject> getResourceBill(Long acctOrg,
                                                List<Long> costCenters,
                                                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                Map<String, Map<String, DynamicObject>> existCostObjectMap,
                                                TreeMap<String, String> collConfigRuleMappingMap,
                                                Map<Long, Long> entryIdIdMap,
                                                String sourceBill,
                                                String appNum,
                                                Map<Long, Long> manuToMaterialMap) {

        List<DynamicObject> resourceBills = new ArrayList<>(10);
        // With no pairs, an empty list is returned and the context counts and import list are left
        // unchanged.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)){
            return resourceBills;
        }

        int addNum = 0;
        int delNum = 0;

        ResourceUseContext context = getResourceUseContext();
        for(Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()){
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();

            if (!sourceBill.equals(srcBill.getString("billtype"))){
                continue;
            }
            // The row number is empty for sources without an entry sequence; error keys take the
            // form billno@entryseq@billtype.
            String entrySeq = srcBill.containsProperty("entryseq") ? srcBill.getString("entryseq") : "";
            if (targetBill == null){

                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(entrySeq).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的资源耗用量归集单据","ResourceImportDataForPZConfigAction_7", "macc-cad-mservice"),srcBill.getString("billno"),entrySeq));
                continue;
            }

            // 源单主键
            long subEntryId;
            // The source key uses the most specific id present: the sub-entry id, then the entry
            // id, then the header id.
            if (srcBill.containsProperty("subentryId")){// 追加数据行
                subEntryId = srcBill.getLong("subentryId");
            }
            else if (srcBill.containsProperty("entryId")){// 数据行
                subEntryId = srcBill.getLong("entryId");
            }
            else{// 表头
                subEntryId = srcBill.getLong("id");
            }



            // 是否是可变更数据
            boolean isNeedChangeData = entryIdIdMap.containsKey(subEntryId);

            Long costCenterId = targetBill.getLong("costcenter.id");
            if (CadEmptyUtils.isEmpty(costCenterId)){
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(entrySeq).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心","ResourceImportDataForPZConfigAction_8", "macc-cad-mservice"),
                                srcBill.getString("billno"),entrySeq
                        ));
                continue;
            }

            // 跳过非指定成本中心的单据
            if(!costCenters.contains(costCenterId)){
                continue;
            }



            DynamicObject costObject = null;
            // A cost object already set on the target's first entry row is used as is; otherwise
            // one is looked up by the key built from the source bill.
            if(targetBill.containsProperty("costobject") && !CadEmptyUtils.isEmpty(targetBill.getDynamicObjectCollection("entryentity")) && targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject") !=null   ){

                costObject =targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject");

            }
            else{
                String srcStr;
                // The PZ-specific key builder is only used for "sfc_reportresource_adjust" bills
                // with a non-empty mapping. Both branches look up the cost objects by org id text
                // followed by cost center id text; for example, org 1 and center 23 give "123".
                if(CadEmptyUtils.isEmpty(collConfigRuleMappingMap) || !sourceBill.equals("sfc_reportresource_adjust")){
                    srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBill, collConfigRuleMappingMap);
                    // 根据hashCode查询现有的成本核算对象
                    Map<String, DynamicObject> existCostObjects = existCostObjectMap.get(String.valueOf(acctOrg).concat(String.valueOf(costCenterId)));
                    costObject = existCostObjects == null ? null : existCostObjects.get(srcStr);

                }
                else{
                    srcStr = getCostObjectHashCodeBySrcBillForPz(srcBill, collConfigRuleMappingMap,manuToMaterialMap);
                    // 根据hashCode查询现有的成本核算对象
                    Map<String, DynamicObject> existCostObjects = existCostObjectMap.get(String.valueOf(acctOrg).concat(String.valueOf(costCenterId)));
                    costObject = existCostObjects == null ? null : existCostObjects.get(srcStr);
                }

            }


            // With no cost object, the row is logged and skipped, and it is not counted; the "sca"
            // app gets a message that also requires the object to be unsettled.
            if(costObject == null){



                if("sca".equals(appNum)){
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(entrySeq).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核且未结算的成本核算对象","ResourceImportDataForPZConfigAction_9", "macc-cad-mservice"),srcBill.getString("billno"),entrySeq));
                    continue;
                }
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(entrySeq).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核的成本核算对象","ResourceImportDataForPZConfigAction_10", "macc-cad-mservice"),srcBill.getString("billno"),entrySeq));

                continue;
            }else{
                // Removing the entry means a later row with the same source id is not treated as a
                // re-import and does not queue a second delete.
                if (isNeedChangeData){// 是可变更数据，就先删除再增加
                    Long resourceId = entryIdIdMap.remove(subEntryId);// 方便后续直接删除
                    delNum ++;
                    getResourceUseContext().getNeedDelIdSet().add(resourceId);
                }


            }



            DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
            DynamicObject entity;
            // If the target has no entry row, one is added so the cost object always sits on the
            // first row.
            if (CadEmptyUtils.isEmpty(entryentity)){
                entity = entryentity.addNew();
            }else{
                entity = entryentity.get(0);
            }
            // The id is written under both "costobject" and "costobject_id".
            entity.set("costobject", costObject.getLong("id"));
            entity.set("costobject_id", costObject.getLong("id"));

            // Every stamped bill counts as an add, including re-imports, which also count as a
            // delete.
            addNum ++;
            // 汇报退料单据同步产品信息
            if("sfc_reportresource_adjust".equals(sourceBill)){
                updateMaterialInfo(targetBill,costObject);
            }

            // 记录创建人、修改人、审核人
            targetBill.set("creator", RequestContext.get().getCurrUserId());
            targetBill.set("createtime", TimeServiceHelper.now());
            targetBill.set("modifier", RequestContext.get().getCurrUserId());
            targetBill.set("modifytime", TimeServiceHelper.now());
            targetBill.set("auditor", RequestContext.get().getCurrUserId());
            targetBill.set("auditdate", TimeServiceHelper.now());

            resourceBills.add(targetBill);

        }

        // This pass's counts are added to the running totals, because doExecute calls this method
        // once per PZ configuration.
        getResourceUseContext().setAddCount(getResourceUseContext().getAddCount() + addNum);
        getResourceUseContext().setDelCount(getResourceUseContext().getDelCount() + delNum);

        getResourceUseContext().getImportBillList().addAll(resourceBills);

        logger.info("新增的资源耗用量归集单:{}",resourceBills.size());
        return resourceBills;
    }




    /**
     * Builds the lookup key for a source bill by joining the values of the sorted mapping's fields
     * with '@', and returns "" when there is no mapping. The material id comes from
     * manuToMaterialMap when the material field is "sumentry.manufactureentryid"; otherwise it is
     * parsed from the source value. Version and auxiliary property stay 0 unless the material
     * enables them and the mapping names a field for them. For example, the keys auxpty and
     * material, material 5 and auxiliary property disabled give "0@5".
     */
    private static String getCostObjectHashCodeBySrcBillForPz(DynamicObject srcBill,TreeMap<String, String> collConfigRuleMappingMap,Map<Long, Long> manuToMaterialMap) {

        String strRes = "";
        if (CadEmptyUtils.isEmpty(collConfigRuleMappingMap)){
            return strRes;
        }

        Long materialId = 0L;
        Long version = 0L;
        Long auxpty = 0L;
        // 处理物料
        if (collConfigRuleMappingMap.containsKey("material")) {
            String materialField = collConfigRuleMappingMap.get("material");
            if (!CadEmptyUtils.isEmpty(materialField)) {
                // 字段为 sumentry.manufactureentryid 时通过映射取物料
                if(materialField.equals("sumentry.manufactureentryid")){
                    materialId = manuToMaterialMap.get(srcBill.get(materialField));
                }else{
                    materialId = Long.parseLong(srcBill.get(materialField).toString());
                }
                String versionField = collConfigRuleMappingMap.get("bomversion");
                String auxptyField = collConfigRuleMappingMap.get("auxpty");

                // 根据物料+版本+辅助属性区分
                DynamicObject material = CostObjectHelper.getMaterialById(materialId);
                if (material != null) {
                    boolean isuseauxpty = material.getBoolean("isuseauxpty");
                    if (isuseauxpty && !CadEmptyUtils.isEmpty(auxptyField)) {
                        long auxId = srcBill.getLong(auxptyField);
                        DynamicObject auxptyObj = BusinessDataServiceHelper.loadSingleFromCache(auxId, "bd_flexauxprop");
                        // The auxiliary property loaded from cache goes through the helper, and
                        // the key uses the value the helper returns, not the raw source id.
                        auxpty = CostObjectHelper.getEffectCostAuxpty(material, auxptyObj);
                    }

                    // 是否启用物料版本
                    boolean isenablematerialversion = material.getBoolean("isenablematerialversion");
                    if (isenablematerialversion && !CadEmptyUtils.isEmpty(versionField)) {
                        version = srcBill.getLong(versionField);
                    }
                }
            }
        }

        // 遍历处理各个维度的值
        for (Map.Entry<String, String> configRule : collConfigRuleMappingMap.entrySet()) {
            String costField = configRule.getKey();

            String srcField = configRule.getValue();

            // The separator is only left out while the key is still empty, so a first value that
            // is an empty string leaves no leading '@'.
            if (CadEmptyUtils.isEmpty(strRes)) {

                if ("material".equals(costField)){
                    strRes = String.valueOf(materialId);
                }
                else if("bomversion".equals(costField)) {
                    strRes = String.valueOf(version);
                }
                else if("auxpty".equals(costField)) {
                    strRes = String.valueOf(auxpty);
                }
                else {
                    strRes = srcBill.getString(srcField);
                }

            } else {
                // 以 @ 拼接各维度的值
                if ("material".equals(costField)){
                    strRes = strRes + "@" + materialId;
                }
                else if("bomversion".equals(costField)) {
                    strRes = strRes + "@" + version;
                }
                else if("auxpty".equals(costField)) {
                    strRes = strRes + "@" + auxpty;
                }
                else {
                    strRes = strRes + "@" + srcBill.getString(srcField);
                }

            }
        }
        return strRes;
    }

}
