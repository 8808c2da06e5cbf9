/*
 * Collects planned-output bills for the work-order costing method. It walks each accounting org
 * that has work-order cost centers, then each collection config whose source bill is a production
 * or outsourcing work order. For each such config it may auto-generate cost objects, loads
 * existing cost objects and existing planned bills, and calls getPlannedBill to add, update or
 * skip each converted source row. After that it runs CreatePlanDataDiffDateByLogAction on the same
 * idEntryIdCompleteMap and passes that map to deletePlannedBillForNoSource. Entries that
 * getPlannedBill removed from the map are therefore excluded from both steps. Counters, pending
 * bills and the change-log map are shared through the PlannedContext.
 */
package kd.macc.cad.mservice.plannedoutput;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.dto.MftOrderLog;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 工单成本法-导入数据
 */
public class PlannedImportDataConfigAction extends BaseImportDataAction {
    private Log logger = LogFactory.getLog(PlannedImportDataConfigAction.class);

    /**
     * Runs the whole collection for every accounting org in the context; configs are re-scanned
     * for each org, so one config can be processed once per org.
     */
    @Override
    protected void doExecute() {
        Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
        PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getPlannedContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = getPlannedContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getPlannedContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getPlannedContext().getCollConfigRuleMappingMap();

        // 核算组织、成本中心
        acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
            // 按核算组织单计算方法获取工单成本法 的 成本中心
            String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
            // The lookup key is the org id followed by the work-order calmethod value; only this
            // list, not the costCenters from the map entry, limits which cost centers are used
            // below.
            List<Long> reProduceCostCenters = getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            // 没有成本中心，返回
            if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
                // This return only ends the current org's lambda call, so later orgs still run;
                // the closing progress refresh for this org is skipped.
                logger.info("核算组织:{},没有工单成本下的成本中心，计划产量归集结束！", accountOrgId);
                return;
            }
            // Called again for each org that has work-order cost centers.
            getPlannedContext().getCollectReport().setReProCostCenters(reProduceCostCenters);

            // Each entry pairs a config with its source rows mapped to their converted target
            // bills; the target may be null when conversion found nothing.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                // 只处理工单成本法下源单为生产工单或委外工单的配置方案
                if (CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod")) && ("pom_mftorder".equals(sourcebill) || "om_mftorder".equals(sourcebill))) {

                    // The first refresh is sent with true and the second with false; the same
                    // pattern brackets each config (5 with true, then 7 with false per org).
                    refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "PlannedImportDataConfigAction_22", "macc-cad-mservice", new Object[]{}), config.getString("number")), 1, 0, true);
                    refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "PlannedImportDataConfigAction_23", "macc-cad-mservice", new Object[]{}), config.getString("number")), 3, 0, false);

                    Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                    // The source rows are copied into a list so their count can be reported and
                    // their entry ids collected.
                    List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

                    getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "PlannedImportDataConfigAction_41", "macc-cad-mservice", new Object[]{}), sourcebillName));
                    getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString(
                            "获取到%1$s【%2$s】条数据。", "PlannedImportDataConfigAction_42", "macc-cad-mservice", new Object[]{}), sourcebillName, srcBills.size()));
                    // 没有成本核算对象维度的进入下一个
                    long costcalcdimension = config.getLong("costcalcdimension.id");
                    // The dimension rule is looked up by the config's costcalcdimension id; a
                    // config without one is reported as a tip and skipped, with no cost objects or
                    // bills touched.
                    String dimension = dimensionAndRuleMap.get(costcalcdimension);

                    if (CadEmptyUtils.isEmpty(dimension)) {
                        getPlannedContext().getCollectReport().logTip(ResManager.loadKDString("提示", "PlannedImportDataConfigAction_4", "macc-cad-mservice", new Object[]{}), String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束", "PlannedImportDataConfigAction_21", "macc-cad-mservice", new Object[]{}), config.getString("number")));
                        continue;
                    }
                    // 归集配置方案的规则映射
                    TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));

                    // 未指定工单分录时，自动生成成本核算对象
                    if (CadEmptyUtils.isEmpty(plannedArgs.getMftOrderEntryIds())) {
                        Set<Long> manuIds = getCollectManuEntryIds(configRuleMappingMap, srcBills);
                        CostObjectService.autoGenerateCostobject(accountOrgId, reProduceCostCenters, plannedArgs.getManuOrgs(),
                                getPlannedContext().getCollectReport(), plannedArgs.getAppNum(), manuIds);
                    }
                    // 获取已存在的成本核算对象
                    String costObjectFields = "probill";
                    // The result is keyed first by the org id as a string and then by the source
                    // entry id, as read in getPlannedBill.
                    Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, null, costObjectFields, plannedArgs.getAppNum(), plannedArgs.getMftOrderEntryIds());

                    // Field mapping of this config; its key set lists the fields copied onto
                    // existing bills when data changes, and its "bizdate" value names the time
                    // field used to find existing bills.
                    Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

                    // 处理工单变更和拆分日志
                    setChangeAndSplitLog(accountOrgId, plannedArgs.getManuOrgs(), srcAndTargetBillsMap, plannedArgs.getAppNum(), plannedArgs.getMftOrderEntryIds(), getPlannedContext().getPlannedArgs().getCollectParamMap());

                    // 已存在的业务单据
                    Set<String> existBillNos = new HashSet<>(200);
                    // Stays null when the config has no field mapping, and is then passed as null
                    // to getExistsCompletBill.
                    String timeField = null;
                    if (null != configMappingMap) {
                        timeField = configMappingMap.get("bizdate");
                    }
                    List<Long> existsCompletionIds = getExistsCompletBill(accountOrgId, reProduceCostCenters, plannedArgs.getManuOrgs(), plannedArgs.getMftOrderEntryIds(), sourcebill, plannedArgs.getAppNum(), srcBills, timeField, plannedArgs.getCollectParamMap(), config.getLong("id"), null);

                    // Filled by groupEntryIdCompleteMap and read in getPlannedBill to drop the
                    // keys linked to an unchanged source row.
                    Map<String, List<String>> identryidMftLogMap = Maps.newHashMapWithExpectedSize(10);
                    // 处理已存在的业务单据
                    Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(existsCompletionIds, existBillNos, configMappingMap.keySet(), identryidMftLogMap);
                    getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,处理源单", "PlannedImportDataConfigAction_25", "macc-cad-mservice", new Object[]{}), config.getString("number")));
                    // 处理原始单据和已存在的关系
                    List<DynamicObject> plannedBill = getPlannedBill(accountOrgId, reProduceCostCenters, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, idEntryIdCompleteMap, identryidMftLogMap, existBillNos, sourcebill, plannedArgs.getAppNum());
                    getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据【%s】条。", "PlannedImportDataConfigAction_26", "macc-cad-mservice", new Object[]{}), plannedBill.size()));

                    // 工单成本变化处理数据
                    CreatePlanDataDiffDateByLogAction createPlanDataDiffDateByLogAction = new CreatePlanDataDiffDateByLogAction(idEntryIdCompleteMap);
                    // The context must be set before execute; the action gets idEntryIdCompleteMap
                    // only after getPlannedBill has removed every entry it matched.
                    createPlanDataDiffDateByLogAction.setContext(getPlannedContext());
                    createPlanDataDiffDateByLogAction.execute();

                    // 删除的单据
                    getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,是否有需要删除的单据", "PlannedImportDataConfigAction_27", "macc-cad-mservice", new Object[]{}), config.getString("number")));
                    // The count comes from whatever existing bills remain in idEntryIdCompleteMap
                    // at this point.
                    int delNum = deletePlannedBillForNoSource(idEntryIdCompleteMap);

                    getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据【%s】条", "PlannedImportDataConfigAction_28", "macc-cad-mservice", new Object[]{}), delNum));
                    getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,数据处理完成", "PlannedImportDataConfigAction_29", "macc-cad-mservice", new Object[]{}), config.getString("number")));
                    refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "PlannedImportDataConfigAction_30", "macc-cad-mservice", new Object[]{}), config.getString("number")), 5, 0, true);
                    getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据【%1$s】条，删除单据【%2$s】条。"
                            , "PlannedImportDataConfigAction_43", "macc-cad-mservice", new Object[]{}), plannedBill.size(), delNum));
                }
            }

            // Sent once per org, after all of its configs have been handled.
            refreshProgress(ResManager.loadKDString("工单成本法的数据处理完成", "PlannedImportDataConfigAction_13", "macc-cad-mservice", new Object[]{}), 7, 0, false);
        });
    }

    /**
     * 收集源单的分录ID
     *
     * @param configRuleMappingMap 规则映射
     * @param srcBills             源单集合
     * @return 源单分录ID
     */
    private Set<Long> getCollectManuEntryIds(Map<String, String> configRuleMappingMap, List<DynamicObject> srcBills) {
        // Rows whose entryId CadEmptyUtils reports as empty are skipped, and duplicate entry ids
        // collapse into one; the rule mapping argument is not read.
        Set<Long> manuIds = Sets.newHashSetWithExpectedSize(10);
        for (DynamicObject dyn : srcBills) {
            Long id = dyn.getLong("entryId");
            if (CadEmptyUtils.isEmpty(id)) {
                continue;
            }
            manuIds.add(id);
        }
        return manuIds;
    }

    /**
     * 获取计划产量归集单
     *
     * @param acctOrg                   核算组织
     * @param costCenters               成本中心
     * @param srcAndTargetBillsMap      目标信息与源信息映射关系
     * @param existCostObjectMap        已经存在的成本核算对象
     * @param collConfigRuleMappingMap  归集配置方案的规则映射
     * @param collConfigMappingMap      归集配置方案的映射
     * @param idEntryIdCompleteMap      已存在的计划产量归集单，key：源单ID-分录ID
     * @param identryidMftLogMap        源单处理日志
     * @param existBillNos              已存在单据合并后编码
     * @param sourcebill                源单类型
     * @param appNum                    应用编码
     * @return 计划产量归集单
     */
    private List<DynamicObject> getPlannedBill(Long acctOrg, List<Long> costCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                               Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> collConfigRuleMappingMap,
                                               Map<String, String> collConfigMappingMap, Map<String, DynamicObject> idEntryIdCompleteMap, Map<String, List<String>> identryidMftLogMap, Set<String> existBillNos, String sourcebill, String appNum) {
        // A fresh list per call; it holds only the bills produced for this config and is also
        // appended to the context's pending list at the end.
        List<DynamicObject> plannedBill = new ArrayList<>(10);
        // With no source rows it returns an empty list early, so the counters, the pending list
        // and the change-log map are left untouched.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return plannedBill;
        }

        // 处理已存在的计划产量归集单, 去除已关联的源单
        Map<String, DynamicObject> changePlannedMap = new HashMap<>(16);
        Map<String, DynamicObject> changeStatusMap = new HashMap<>(16);
        Map<String, List<String>> statusChangeCants = Maps.newHashMapWithExpectedSize(10);
        // Compares existing bills with the source rows and fills three maps keyed by
        // "sourceId-entryId": rows whose mapped data changed, rows whose close status changed, and
        // status changes that cannot be undone together with the cost book names involved.
        dealExistsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changePlannedMap, changeStatusMap, new HashSet<>(collConfigMappingMap.keySet()), appNum, statusChangeCants);
        logger.info("已经存在的计划产量归集单:{}", existBillNos);

        // Shared change-log map in the context; it is cleared at the end of this method, so each
        // config starts with an empty one.
        Map<String, Set<MftOrderLog>> createPlanDataByLogMap = getPlannedContext().getCreatePlanDataByLogMap();
        int updNum = 0;
        int addNum = 0;

        PlannedContext context = getPlannedContext();
        // 本次已待保存的计划产量归集单编码
        List<DynamicObject> planOutPutList = getPlannedContext().getPlanOutPutBills();
        // Bill numbers already queued earlier in this run, for example by an earlier config or
        // org; they are compared in the form "billno-entryseq", so billno MO1 with entryseq 2
        // gives "MO1-2".
        Set<String> willSaveBillNoSet = planOutPutList.stream().map(planOutBill -> planOutBill.getString("billno")).collect(Collectors.toSet());
        // The key set is a live view of idEntryIdCompleteMap, so each later remove on that map
        // also shrinks existsIds, including inside generateMftOrderLogs.
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBills.getKey();
            DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);
            // Rows of any bill type other than this config's source bill are ignored.
            if (!sourcebill.equals(srcBill.getString("billtype"))) {
                continue;
            }
            // 没有找到转换的计划产量归集信息，不处理
            if (targetBill == null) {
                // Error keys have the form billno@entryseq@billtype, so each source row gets its
                // own error entry.
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的计划产量归集单据", "PlannedImportDataConfigAction_55", "macc-cad-mservice", new Object[]{}), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            Long costCenterId = targetBill.getLong("costcenter.id");
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心", "PlannedImportDataConfigAction_48", "macc-cad-mservice", new Object[]{}), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }

            // Rows whose cost center is not a work-order cost center of this org are skipped
            // without any message.
            if (!costCenters.contains(costCenterId)) {
                continue;
            }

            // A cost object already set on the target bill wins; otherwise it is looked up by org
            // id and source entry id among the existing cost objects.
            DynamicObject costObject = null;
            if (targetBill.containsProperty("costobject") && targetBill.getDynamicObject("costobject") != null) {
                costObject = targetBill.getDynamicObject("costobject");
            } else {
                String srcStr = srcBill.getString("entryId");
                Map<String, DynamicObject> costObjectMap = existCostObjectMap.get(String.valueOf(acctOrg));
                costObject = costObjectMap == null ? null : costObjectMap.get(srcStr);
            }
            if (costObject == null) {
                // The message differs by application: for "sca" it asks for an audited and
                // unsettled cost object, for others only an audited one.
                if ("sca".equals(appNum)) {
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核且未结算的成本核算对象", "PlannedImportDataConfigAction_49", "macc-cad-mservice", new Object[]{}), srcBill.getString("billno"), srcBill.getString("entryseq")));
                } else {
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核的成本核算对象", "PlannedImportDataConfigAction_50", "macc-cad-mservice", new Object[]{}), srcBill.getString("billno"), srcBill.getString("entryseq")));
                }
                continue;
            }

            // Runs before the existence checks below, so change and split logs are handled even
            // for rows that are later skipped as unchanged or already queued.
            generateMftOrderLogs(acctOrg, costCenterId, costObject, createPlanDataByLogMap, srcBill, targetBill, existsIds, changePlannedMap, plannedBill, collConfigMappingMap, idEntryIdCompleteMap);

            // Key matching idEntryIdCompleteMap, for example source id 1001 with entry id 2002
            // gives "1001-2002".
            String idAndEntryId = srcBill.getString("id") + "-" + srcBill.getString("entryId");
            boolean isNeedChangeData = changePlannedMap.containsKey(idAndEntryId);
            boolean isStatusChangeData = changeStatusMap.containsKey(idAndEntryId);

            // 单据已经存在，且没有更改的数据，去掉该单据的引入
            if (existsIds.contains(idAndEntryId) && !isNeedChangeData && !isStatusChangeData) {
                // Removing the key keeps the unchanged existing bill out of the later deletion and
                // diff steps.
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "PlannedImportDataConfigAction_4", "macc-cad-mservice", new Object[]{}),
                        String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已存在计划产量归集单据，且没有数据变化，该单引入结束！", "PlannedImportDataConfigAction_56", "macc-cad-mservice", new Object[]{}),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在计划产量归集单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
                idEntryIdCompleteMap.remove(idAndEntryId);
                if ("pom_mftorder".equals(sourcebill) || "om_mftorder".equals(sourcebill)) {
                    if (identryidMftLogMap != null) {
                        // Existing bills linked to this source row through change or split logs
                        // are removed from the map as well, so they are kept too.
                        List<String> keys = identryidMftLogMap.get(idAndEntryId);
                        if (keys != null) {
                            for (String key : keys) {
                                idEntryIdCompleteMap.remove(key);
                            }
                        }
                    } else {
                        removeExistMftOrderLog(idAndEntryId, idEntryIdCompleteMap);
                    }
                }
                continue;
            }
            // Already queued in this run: the existing entry is removed so it is not deleted, and
            // the row is not added a second time.
            if (willSaveBillNoSet.contains(srcBill.getString("billno") + "-" + srcBill.getString("entryseq"))) {
                idEntryIdCompleteMap.remove(idAndEntryId);
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "PlannedImportDataConfigAction_4", "macc-cad-mservice", new Object[]{}),
                        String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已引入，该单引入结束！", "PlannedImportDataConfigAction_57", "macc-cad-mservice", new Object[]{}),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // A bill with the same billno-entryseq code exists but belongs to another source
            // id-entryId, so the row is skipped; nothing is removed from the map here.
            if (!existsIds.contains(idAndEntryId) && existBillNos.contains(srcBill.getString("billno") + "-" + srcBill.getString("entryseq"))) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "PlannedImportDataConfigAction_4", "macc-cad-mservice", new Object[]{}),
                        String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已存在相同编码的计划产量归集单，该单引入结束！", "PlannedImportDataConfigAction_58", "macc-cad-mservice", new Object[]{}),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在相同编码的计划产量归集单，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
                continue;
            }
            // New bill: no existing bill needs a data or status change for this row.
            if (!isNeedChangeData && !isStatusChangeData) {
                targetBill.set("costcenter_id", costCenterId);
                targetBill.set("costobject_id", costObject.getLong("id"));
                targetBill.set("auxpty", costObject.getLong("auxpty"));
                // 在制品数量
                BigDecimal totalinQty = targetBill.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO : targetBill.getBigDecimal("totalinqty");
                totalinQty = targetBill.getBigDecimal("qty").subtract(totalinQty);
                totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;
                targetBill.set("wipqty", totalinQty);
                // New bills are stamped as both created and audited by the current user at the
                // current server time.
                targetBill.set("creator", RequestContext.get().getCurrUserId());
                targetBill.set("createtime", TimeServiceHelper.now());
                targetBill.set("auditor", RequestContext.get().getCurrUserId());
                targetBill.set("auditdate", TimeServiceHelper.now());

                addNum++;
                // 对比数据是否有变化
            } else if (isNeedChangeData && !isStatusChangeData) {
                // 已存在已更改的数据，引入最新的变化信息
                DynamicObject plan = idEntryIdCompleteMap.remove(idAndEntryId);
                for (Map.Entry<String, String> configMapping : collConfigMappingMap.entrySet()) {
                    String field = configMapping.getKey();
                    // bizdate is copied only when both dates are set and fall in the same year and
                    // month; a new date in a later month leaves the old date in place.
                    if ("bizdate".equals(field)) {
                        Date bizDate = plan.getDate(field);
                        Date tarBizDate = targetBill.getDate(field);
                        if (bizDate != null && tarBizDate != null && DateUtils.isSameYearMonth(bizDate, tarBizDate)) {
                            plan.set(field, targetBill.get(field));
                        }
                    } else {
                        plan.set(field, targetBill.get(field));
                    }
                }
                // The existing bill replaces the converted one, so the existing record is updated
                // rather than a new one created.
                targetBill = plan;
                updNum++;
                // 源单关闭状态变化，需要更新计划产量归集单的状态
            } else {
                // The existing bill is taken out of the map first, so even when it is skipped
                // below it is no longer in the deletion set.
                DynamicObject plan = idEntryIdCompleteMap.remove(idAndEntryId);
                // The close status cannot be reversed for these rows, so the listed cost books are
                // joined with a full-width comma into the error and the row is skipped.
                if (statusChangeCants.containsKey(idAndEntryId)) {
                    List<String> accountNames = statusChangeCants.get(idAndEntryId);
                    String accountNameStr = "";
                    if (null != accountNames) {
                        accountNameStr = String.join("，", accountNames.toArray(new String[0]));
                    }
                    getPlannedContext().logErrorMsg(srcBill.getString("billno").concat("@")
                                    .concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("成本账簿【%1$s】工单结算当期进行了反关闭，源单【%2$s】行号【%3$s】计划产量归集单差量引入时，对应的成本确认单无法自动删除，导致计划产量归集单无法调整为“未关闭”状态。",
                                    "PlannedImportDataConfigAction_59", "macc-cad-mservice", new Object[]{}),
                                    accountNameStr,
                                    srcBill.getString("billno"), srcBill.getString("entryseq")));
                    logger.info("工单{}行号{}工单结算当期进行了反关闭，计划产量归集单差量引入时，对应的成本确认单无法自动删除，导致计划产量归集单无法调整为“未关闭”状态。", srcBill.getString("billno"), srcBill.getString("entryseq"));
                    continue;
                }
                // For "sca", checkPlanStatus can veto the update for this row, which is then
                // skipped.
                if("sca".equals(appNum) && checkPlanStatus(srcBill,costObject,plan)){
                    continue;
                }

                for (Map.Entry<String, String> configMapping : collConfigMappingMap.entrySet()) {
                    String field = configMapping.getKey();
                    if ("bizdate".equals(field)) {
                        Date bizDate = plan.getDate(field);
                        Date tarBizDate = targetBill.getDate(field);
                        if (bizDate != null && tarBizDate != null && DateUtils.isSameYearMonth(bizDate, tarBizDate)) {
                            plan.set(field, targetBill.get(field));
                        }
                    } else {
                        plan.set(field, targetBill.get(field));
                    }
                }
                // Unlike the data-change branch, the three close fields are copied as well,
                // whether or not the config maps them.
                plan.set("closestatu", targetBill.get("closestatu"));
                plan.set("closestyle", targetBill.get("closestyle"));
                plan.set("closeuser", targetBill.get("closeuser"));
                targetBill = plan;
                updNum++;
            }
            // Reached only by new, data-changed or status-changed rows; every skip above uses
            // continue.
            plannedBill.add(targetBill);
        }

        // Counters accumulate across configs and orgs in the shared context.
        getPlannedContext().setAddNum(getPlannedContext().getAddNum() + addNum);
        getPlannedContext().setUpdateNum(getPlannedContext().getUpdateNum() + updNum);
        // Appending to the pending list lets later calls in this run find these bills through
        // willSaveBillNoSet.
        getPlannedContext().getPlanOutPutBills().addAll(plannedBill);
        logger.info("新增的计划产量归集单:{}", plannedBill.size());
        // Cleared after use so change logs from this config are not applied to the next one.
        getPlannedContext().getCreatePlanDataByLogMap().clear();
        return plannedBill;
    }
}
