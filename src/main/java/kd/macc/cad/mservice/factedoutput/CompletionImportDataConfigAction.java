/*
 * Collects completion output for the work-order costing method and turns source document rows into
 * completion collection bills. For each accounting org in the context, it looks up that org's
 * work-order cost centers and loads price and cost-type maps. It then runs an absorb check, and
 * for each matching collection config it builds bills in dealManuInBill. Bills whose source rows
 * are gone are deleted, and CompletionSaveAction saves the rest. Bills, fee absorbs and ww
 * completions pass through the shared CompletionContext lists: dealManuInBill fills them, the save
 * reads them, and they are cleared after each config so the next config starts empty.
 */
package kd.macc.cad.mservice.factedoutput;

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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.dto.OutSourcePrice;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ImportInitCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Runs as one completion action. It reads all its inputs from the CompletionContext and hands its
 * work to sibling actions (absorb check, save, and for "sca" the cost-change write) by giving each
 * the same context.
 */
public class CompletionImportDataConfigAction extends AbstractCompletionAction {

    private Log logger = LogFactory.getLog(CompletionImportDataConfigAction.class);

    /**
     * Drives the whole run, for each accounting org and then each config. For every config, the
     * order is: generate cost objects if needed, load existing cost objects and bills, build new
     * bills, delete orphaned bills, save, then clear the shared lists. Progress goes from 1 to 3
     * and 5 per config, then 9 at the end.
     */
    @Override
    protected void doExecute() {
        CompletionContext completionContext = getCompletionContext();
        CompletionArgs completionArgs = completionContext.getCompletionArgs();
        Map<Long, Set<Long>> acctOrgCostCentersMap = completionContext.getAcctOrgCostCentersMap();
        Map<String, List<Long>> orgMethodCostCenters = completionContext.getOrgMethodCostCenters();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = completionContext.getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = completionContext.getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = completionContext.getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = completionContext.getCollConfigRuleMappingMap();
        for (Map.Entry<Long, Set<Long>> orgAndCostCenter : acctOrgCostCentersMap.entrySet()) {
            Long accountOrg = orgAndCostCenter.getKey();
            // Cost centers are keyed by the org id joined with the work-order business type value.
            // For example, org 100 gives the key "100" followed by that value.
            List<Long> orderCostCenters = orgMethodCostCenters.get(String.valueOf(accountOrg).concat(CostObjectEnum.BIZTYPE_RO.getValue()));
            // An empty or missing list returns from the whole method. Any orgs not yet visited are
            // never processed, and the final progress update at the end is not sent.
            if (CadEmptyUtils.isEmpty(orderCostCenters)) {
                logger.info("未找到工单法成本中心，工单法完工产量归集结束");
                return;
            }
            Map<Long,String> outSourcePrice=getOutSourcePrice(accountOrg,completionArgs.getAppNum());
            // The key set is built from the manufacturing orgs and the acctOrgId in the args, not
            // from the loop's accountOrg. The same map also feeds the absorb check and
            // getOutPriceMap, which is why both see the same cost types.
            Map<String, Long> accountManuorgAndCosttype = getCosttypeMap(completionArgs.getManuOrgs());
            Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice = getOutPriceMap(accountManuorgAndCosttype);
            getCompletionContext().getCollectReport().setReProCostCenters(orderCostCenters);
            // The absorb check runs once per org, before any config is handled. It receives the
            // order cost centers and the two maps just built.
            CompletionCheckAbsorbAction checkAbsorbAction = new CompletionCheckAbsorbAction(orderCostCenters,accountManuorgAndCosttype,costtypeAndMaterialAndOutPrice);
            checkAbsorbAction.setContext(getCompletionContext());
            checkAbsorbAction.execute();

            refreshProgress(ResManager.loadKDString("正在处理工单成本法的数据...", "CompletionImportDataConfigAction_0", "macc-cad-mservice",
                    new Object[0]), 1, 0, true);
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                // Only configs whose calculation method equals the work-order business type are
                // handled. All other configs are skipped without a report entry.
                if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }
                //归集策略规则字段值为源单字段，字段映射关系为成本核算对象字段
                TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                //源单，归集单，建立关系
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // 源单行数据
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                // The values of the source field mapped to "probill" are collected here. They
                // limit both cost-object generation and the existing cost-object lookup to the
                // rows of this config.
                Set<Long> manuIds = getCollectManuEntryIds(configRuleMappingMap, srcBills);
                //未指定工单分录时，进行成本对象的自动生成
                if (CadEmptyUtils.isEmpty(completionArgs.getMftOrderEntryIds())) {
                    CostObjectService.autoGenerateCostobject(accountOrg, orderCostCenters, completionArgs.getManuOrgs(), getCompletionContext().getCollectReport(), completionArgs.getAppNum(), manuIds);
                }
                refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "CompletionImportDataConfigAction_27", "macc-cad-mservice",
                         new Object[0]), config.getString("number")), 1, 0, true);
                refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "CompletionImportDataConfigAction_28", "macc-cad-mservice",
                        new Object[0]), config.getString("number")), 3, 0, false);
                // 取数处理阶段提示
                getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "CompletionImportDataConfigAction_49", "macc-cad-mservice",
                        new Object[0]), sourcebillName));
                getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。", "CompletionImportDataConfigAction_50", "macc-cad-mservice",
                        new Object[0]), sourcebillName, srcBills.size()));
                long costcalcdimension = config.getLong("costcalcdimension.id");
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                // A config with no rule for its cost-calculation dimension is skipped with a tip.
                // Cost-object generation above has already run for it by this point.
                if (CadEmptyUtils.isEmpty(dimension)) {
                    getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CompletionImportDataConfigAction_5", "macc-cad-mservice",
                             new Object[0]), String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束", "CompletionImportDataConfigAction_26", "macc-cad-mservice",
                            new Object[0]), config.getString("number")));
                    continue;
                }
                //获取，已存在成本对象
                String costObjectFields = "probill";
                // The result is read in dealManuInBill in two steps: first by the org id as a
                // string, then by the value of the source row's probill field.
                Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrg, null, costObjectFields, completionArgs.getAppNum(), new ArrayList<>(manuIds));
                // This set is handed to groupEntryIdCompleteMap and is later checked against keys
                // of the form billno-entryseq. Such a key marks a source row that already has a
                // bill under some other source id.
                Set<String> existBillNos = new HashSet<>(200);
                //数据库内已存在的去重判断
                List<Long> existsCompletionIds = getExistsCompletBill(accountOrg, orderCostCenters, completionArgs.getManuOrgs(), completionArgs.getMftOrderEntryIds(), configRuleMappingMap, sourcebill, completionArgs.getAppNum(), completionArgs.getCollectParamMap(), config.getLong("id"), null);
                //按源单id+源单分录id分组已存在的归集单
                Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(existsCompletionIds, existBillNos, configMappingMap.keySet());
                // 提示阶段详情信息
                getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,处理源单", "CompletionImportDataConfigAction_30", "macc-cad-mservice",
                        new Object[0]), config.getString("number")));
                List<DynamicObject> factnedBills = dealManuInBill(accountOrg, orderCostCenters, srcAndTargetBillsMap, existCostObjectMap, accountManuorgAndCosttype, costtypeAndMaterialAndOutPrice, configRuleMappingMap, configMappingMap, idEntryIdCompleteMap, outSourcePrice, existBillNos, sourcebill, completionArgs.getAppNum());
                // 提示阶段归集数据条数
                getCompletionContext().getCollectReport().logCheckDesc(String.format(String.format(ResManager.loadKDString("归集数据【%s】条。", "CompletionImportDataConfigAction_31", "macc-cad-mservice",
                        new Object[0]), factnedBills.size()), config.getString("number"), factnedBills.size()));
                // 提示阶段删除源单信息
                getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,是否有需要删除的单据", "CompletionImportDataConfigAction_32", "macc-cad-mservice",
                        new Object[0]), config.getString("number")));
                //处理删除的逻辑--不管是重算模式还是新建模式都处理,
                int delNum = deleteFactnedBillForNoSource(idEntryIdCompleteMap);
                // 提示阶段删除详情处理的信息
                getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据【%s】条", "CompletionImportDataConfigAction_33", "macc-cad-mservice",
                        new Object[0]), delNum));
                // 保存数据
                CompletionSaveAction completionSaveAction = new CompletionSaveAction();
                // The save action works on the bill lists that dealManuInBill left in the shared
                // context, so it has to run before those lists are cleared below.
                completionSaveAction.setContext(getCompletionContext());
                completionSaveAction.execute();

                // 委外完工直接写数成本修改单的成本数据
                if("sca".equals(getCompletionContext().getCompletionArgs().getAppNum())){
                    ScaCompletionWriteCostChangeConfigAction completionWriteCostChangeConfigAction = new ScaCompletionWriteCostChangeConfigAction();
                    completionWriteCostChangeConfigAction.setContext(getCompletionContext());
                    completionWriteCostChangeConfigAction.doExecute();
                }
                
                //处理完一个方案释放一个方案的资源
                getCompletionContext().getFactnedBills().clear();
                getCompletionContext().getDelFactnedBills().clear();
                getCompletionContext().getWwCompletions().clear();
                // 提示阶段详情信息--完成
                getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,数据处理完成", "CompletionImportDataConfigAction_34", "macc-cad-mservice",
                        new Object[0]), config.getString("number")));
                refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "CompletionImportDataConfigAction_35", "macc-cad-mservice",
                        new Object[0]), config.getString("number")), 5, 0, true);
                getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据【%1$s】条，删除单据【%2$s】条。", "CompletionImportDataConfigAction_51", "macc-cad-mservice",
                        new Object[0]), factnedBills.size(), delNum));
            }
        }
        refreshProgress(ResManager.loadKDString("工单成本法的数据处理完成", "CompletionImportDataConfigAction_14", "macc-cad-mservice",
                new Object[0]), 9, 0, false);
    }

    /**
     * 获取源单中成本核算对象映射字段（probill）的值
     */
    private Set<Long> getCollectManuEntryIds(Map<String, String> configRuleMappingMap, List<DynamicObject> srcBills) {
        // Duplicate values collapse in the set. If a source row has no value in the field, getLong
        // adds whatever getLong returns for an empty field, which is 0 for a primitive long.
        Set<Long> manuIds = Sets.newHashSetWithExpectedSize(10);
        String srcBillField = configRuleMappingMap.get("probill");
        // When the config does not map "probill", an empty set is returned. Cost objects are then
        // generated and looked up without any id limit from this method.
        if (StringUtils.isEmpty(srcBillField)) {
            return manuIds;
        }
        for (DynamicObject dyn : srcBills) {
            manuIds.add(dyn.getLong(srcBillField));
        }
        return manuIds;
    }


    /**
     * Fills each prebuilt target bill from its source row and its cost object, and returns the
     * bills queued for saving. A row is dropped with a log entry for any of these reasons: wrong
     * bill type, no target bill, already imported and unchanged, duplicate bill number, no cost
     * records, cost center missing or not a work-order center, no probill mapping, no cost object.
     * Bills built from im_mdc_omcmplinbill under "sca" go to the ww completion list instead of the
     * returned list.
     */
    private List<DynamicObject> dealManuInBill(Long accountOrg, List<Long> costCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, Map<String, DynamicObject>> existCostObjectMap, Map<String, Long> accountManuorgAndCosttype, Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice, TreeMap<String, String> collConfigRuleMappingMap, Map<String, String> configMappingMap, Map<String, DynamicObject> idEntryIdCompleteMap, Map<Long, String> outSourcePrice, Set<String> existBillNos, String sourceEntity, String appNum) {
        List<DynamicObject> factnedBills = new ArrayList<>(200);
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return factnedBills;
        }
        DynamicObject[] sourceBill = srcAndTargetBillsMap.keySet().toArray(new DynamicObject[0]);
        //源单id-源单分录id,变更后的源单id-源单分录id
        Map<String, DynamicObject> changeFactMap = new HashMap<>(16);
        // The change map is passed to dealExistsData. Its keys, in the same
        // "sourceId-sourceEntryId" form, are then read as rows that changed since they were
        // imported and so must be rebuilt.
        dealExistsData(idEntryIdCompleteMap, sourceBill, changeFactMap, appNum);

        // Cost records are grouped by the source entry id. A row with no group in this map is
        // rejected further down.
        Map<Long, List<DynamicObject>> costSyncInfoMap = ImportInitCostHelper.getCostRecordMap(sourceBill);
        // 待保存单据的编码，用于去重
        List<DynamicObject> factnedBillList = getCompletionContext().getFactnedBills();
        // Bill numbers are taken once, from bills already queued in the context by earlier
        // configs, before this loop starts.
        Set<String> willSaveBillNoSet = factnedBillList.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
        int updNum = 0;
        int addNum = 0;
        Set<Long> materialSet = new HashSet<>(200);
        // This is a live key view of idEntryIdCompleteMap. The remove at the unchanged-row check
        // shrinks it too, and that is how unchanged rows are kept out of the later delete.
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        Map<Long, List<DynamicObject>> orgCostaccountMap = Maps.newHashMapWithExpectedSize(10);
        Map<Long, Tuple2<Long, Integer>> accountCurrencyMap = null;
        Map<String, List<Map<String, Object>>> bizentryCostInfoMap = null;
        // Audited cost record data is loaded only for "sca", before the loop. It uses the same
        // skip rules so that only rows that will be rebuilt are queried.
        if ("sca".equals(appNum)) {//委外取用核算成本记录中已审核的成本信息
            bizentryCostInfoMap = getMatCostInfo(srcAndTargetBillsMap, sourceEntity, changeFactMap, existsIds);
        }
        for (Map.Entry<DynamicObject, DynamicObject> dynamicObjectEntry : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = dynamicObjectEntry.getKey();
            DynamicObject targetBill = dynamicObjectEntry.getValue();
            if (!sourceEntity.equals(srcBill.getString("billtype"))) {
                continue;
            }
            if (targetBill == null) {
                getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的完工产量归集单据", "CompletionImportDataConfigAction_52", "macc-cad-mservice",
                        new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // The source id joins the header id and the entry id. For example, bill 5001 with
            // entry 7 gives "5001-7", which matches the key form of the existing-bill map.
            String sourceId = srcBill.getString("id") + "-" + srcBill.getString("entryId");
            //发生变更
            boolean isNeedChangeData = changeFactMap.containsKey(sourceId);
            // A row that was already imported and has no entry in the change map keeps its bill.
            // Removing its key spares that bill from deletion.
            if (existsIds.contains(sourceId) && !isNeedChangeData) {
                //历史源单行在缓存已存在且没有变更，刚好是新建逻辑，说明该源单行已经算过且没有变更，不用重新计算
                logger.info("源单{}已引入且没有变更。", srcBill.getString("billno"));
                idEntryIdCompleteMap.remove(sourceId);
                continue;
            }
            String billNo = targetBill.getString("billno");
            if (willSaveBillNoSet.contains(billNo)) {
                //防止编码重复使得保存报错
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CompletionImportDataConfigAction_5", "macc-cad-mservice",
                        new Object[0]), String.format(
                        ResManager.loadKDString("源单【%1$s】行号【%2$s】已存在相同编码的完工产量归集单，该单引入结束！", "CompletionImportDataConfigAction_54", "macc-cad-mservice",
                                new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("完工产量归集-源单{}行号{}已在其他成本中心下引入，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
                //结束单据创建
                continue;
            }
            // 这里是需要去判断是否存在的单据如果新增变更中的已存在是不需要计算单据的，对于新增变更中不存在而重新引入的数据在物理插入前也是不需要进行数据参与的，而重算变更中的已经有计算过单据，那么这里不能取消单据的创建
            if (!existsIds.contains(sourceId) && existBillNos.contains(srcBill.getString("billno") + "-" + srcBill.getString("entryseq"))) {
                //防止编码重复使得保存报错
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CompletionImportDataConfigAction_5", "macc-cad-mservice",
                        new Object[0]), String.format(
                        ResManager.loadKDString("源单【%1$s】行号【%2$s】已存在相同编码的完工产量归集单，该单引入结束！", "CompletionImportDataConfigAction_54", "macc-cad-mservice",
                                new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在相同编码的计划产量归集单，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
                //结束单据创建
                continue;
            }
            // 判断是否存在历史核算数据
            List<DynamicObject> costSyncInfos = costSyncInfoMap.get(srcBill.getLong("entryId"));
            if (CollectionUtils.isEmpty(costSyncInfos)) {
                getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有生成核算成本记录", "CompletionImportDataConfigAction_62", "macc-cad-mservice",
                        new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}没有生成核算成本记录!", srcBill.getString("billno"));
                continue;
            }
            Long costCenterId = targetBill.getLong("costcenter.id");
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心", "CompletionImportDataConfigAction_56", "macc-cad-mservice",
                        new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // Rows whose cost center is not a work-order cost center of this org are dropped
            // silently, with no error message.
            if (!costCenters.contains(costCenterId)) {
                continue;
            }

            //获取源单字段--成本核算对象id的映射字段
            String srcBillField = collConfigRuleMappingMap.get("probill");
            if (srcBillField == null) {
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CompletionImportDataConfigAction_5", "macc-cad-mservice",
                        new Object[0]), String.format(
                        ResManager.loadKDString("源单【%1$s】行号【%2$s】,归集配置方案中的匹配成本核算对象信息未维护源单分录ID字段映射关系，归集结束。", "CompletionImportDataConfigAction_57", "macc-cad-mservice",
                                new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            DynamicObject costObject = null;
            //如果是变更模式存在，则已存在成本对象
            if (targetBill.containsProperty("costobject") && !CadEmptyUtils.isEmpty(targetBill.getDynamicObjectCollection("entryentity")) && targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject") != null) {
                costObject = targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject");
            }else {
                String srcStr = srcBill.getString(srcBillField);
                Map<String, DynamicObject> existCostObjects = existCostObjectMap.get(String.valueOf(accountOrg));
                costObject = existCostObjects == null ? null : existCostObjects.get(srcStr);
            }

            // The "sca" message asks for an audited cost object that is not yet settled. Other
            // apps ask only for an audited one.
            if (costObject == null) {
                if ("sca".equals(appNum)) {
                    getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核且未结算的成本核算对象", "CompletionImportDataConfigAction_58", "macc-cad-mservice",
                            new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                }else{
                    getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核的成本核算对象", "CompletionImportDataConfigAction_59", "macc-cad-mservice",
                            new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                }
                continue;
            }
            // 分录只对应一行，为空时新增一行
            DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
            DynamicObject newEntity = null;
            if (CadEmptyUtils.isEmpty(entryentity)) {
                newEntity = entryentity.addNew();
            } else {
                newEntity = entryentity.get(0);
            }
            // 设置成本对象数据
            newEntity.set("costobject", costObject.getLong("id"));
            targetBill.set("version", costObject.getLong("bomversion"));
            targetBill.set("auxpty", costObject.getLong("auxpty"));
            targetBill.set("configuredcode", costObject.getLong("configuredcode"));
            targetBill.set("tracknumber", costObject.getLong("tracknumber"));
            targetBill.set("project", costObject.getLong("projectnumber"));
            targetBill.set("lot",costObject.getString("lot"));
            // 设置创建人和审核人信息
            targetBill.set("creator", Long.valueOf(RequestContext.get().getUserId()));
            targetBill.set("createtime", TimeServiceHelper.now());
            targetBill.set("auditor", Long.valueOf(RequestContext.get().getUserId()));
            targetBill.set("auditdate", TimeServiceHelper.now());
            // addNum is incremented at this point, before the "sca" cost-entry check further down,
            // which can still skip the row.
            addNum++;
            materialSet.add(targetBill.getLong("material"));
            if ("sca".equals(appNum)) {
                BigDecimal completeqty = targetBill.getBigDecimal("completeqty");
                // The map gets one key: the cost object's material with its isoutsource flag,
                // written once for each entry row.
                Map<Long, Boolean> outSourceMaterialMap = new HashMap<>(16);
                DynamicObjectCollection entryEntity = targetBill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryEntity) {
                    long materialId = costObject.getLong("material");
                    boolean isOutSource = costObject.getBoolean("isoutsource");
                    outSourceMaterialMap.put(materialId,isOutSource);
                    // An entry quantity that is null or zero is filled from the header's
                    // completeqty. For example, completeqty 12 with an entry qty of 0 sets qty to
                    // 12.
                    if (entry.get("qty") == null || (entry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0)) {
                        entry.set("qty", completeqty);
                    }
                }

                //构建成本明细,委外逻辑与非委外逻辑共用一部分代码
                createEntryCost(srcBill, targetBill, bizentryCostInfoMap, costSyncInfos, outSourcePrice, outSourceMaterialMap, orgCostaccountMap, accountCurrencyMap);

                DynamicObjectCollection entrycost = targetBill.getDynamicObjectCollection("entrycost");
                // When no cost entries could be built, the bill is not queued. It is left out of
                // both the returned list and the ww completions.
                if (CadEmptyUtils.isEmpty(entrycost)) {
                    getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】未找到源单对应的物料成本信息", "CompletionImportDataConfigAction_60", "macc-cad-mservice",
                            new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                    logger.info("未找到源单对应的物料成本信息，创建entrycost失败，引入失败，源单:{}", srcBill.getString("billno"));
                    continue;
                }
                //委外完工入库单构建费用吸收单
                if ("im_mdc_omcmplinbill".equals(sourceEntity)) {
                    Long costaccount = null;
                    Long manuorg = null;
                    Long costtype = null;
                    // The key column id is taken from the first cost entry with a non-empty
                    // entrykeycolid. It stays 0 when none has one, and it picks the price set used
                    // for the absorb bill.
                    Long keycolid = 0L;
                    for (DynamicObject entryDyn : entrycost) {
                        keycolid = entryDyn.getLong("entrykeycolid");
                        if(!CadEmptyUtils.isEmpty(keycolid)){
                           break;
                        }
                    }
                    for (Map.Entry<String, Long> ele : accountManuorgAndCosttype.entrySet()) {
                        // Keys are "costaccount-manuorg". For example, "300-0" gives account 300
                        // and manuorg 0. Manuorg 0 comes from a run with no manufacturing orgs and
                        // matches any bill; any other manuorg must equal the bill's manuorg.
                        String[] split = ele.getKey().split("-");
                        costaccount = Long.valueOf(split[0]);
                        manuorg = Long.valueOf(split[1]);
                        if (manuorg != 0L&&!manuorg.equals(targetBill.getLong("manuorg"))) {
                            continue;
                        }
                        costtype = ele.getValue();
                        // getOutPriceMap built an entry for every cost type in this same map, so
                        // the get does not return null. computeIfAbsent stores an empty set for an
                        // unknown key column id.
                        Map<Long, Set<OutSourcePrice>> materialAndOutPrice = costtypeAndMaterialAndOutPrice.get(costtype);
                        Set<OutSourcePrice> outSourcePrices = materialAndOutPrice.computeIfAbsent(keycolid, v -> new HashSet<>(16));
                        DynamicObject resourceAbsorb = buildResourceAbsorbBill(targetBill, targetBill.getDynamicObjectCollection("entryentity"), costaccount, outSourcePrices);
                        if (resourceAbsorb == null) {
                            continue;
                        }
                        DynamicObjectCollection entryEntities = resourceAbsorb.getDynamicObjectCollection("entryentity");
                        // An absorb bill with entries is queued in the shared fee absorbs. One
                        // with no entries is not queued, and a message reports that the absorbed
                        // fee is computed at a zero rate.
                        if (!CadEmptyUtils.isEmpty(entryEntities)) {
                            getCompletionContext().getFeeAbsorbs().add(resourceAbsorb);
                        } else {
                            getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), ResManager.loadKDString("未维护产品委外标准价目表，按0费率计算吸收费用", "CompletionImportDataConfigAction_63", "macc-cad-mservice",
                                    new Object[0]));
                        }
                    }
                    // These bills go only to the ww completions. They are not in the returned
                    // list, so the "collected" count shown in doExecute does not include them.
                    getCompletionContext().getWwCompletions().add(targetBill);
                } else {
                    factnedBills.add(targetBill);
                }

            } else {
                factnedBills.add(targetBill);
            }
        }
        // Grade product groups are set only for app "aca", and only on bills that reached the
        // returned list.
        if ("aca".equals(appNum) && !materialSet.isEmpty()) {
            setGradeProdGroup(materialSet, factnedBills);
        }
        // Counts go to the context's running totals, also for the bills queued only in the ww
        // completions; the returned bills are added when there are any, else a log line is written.
        getCompletionContext().setAddNum(getCompletionContext().getAddNum() + addNum);
        getCompletionContext().setUpdateNum(getCompletionContext().getUpdateNum() + updNum);
        if (!CadEmptyUtils.isEmpty(factnedBills) && factnedBills.size() > 0) {
            getCompletionContext().getFactnedBills().addAll(factnedBills);
        } else {
            logger.info("完工产量归集-没有需要引入的单据");
        }
        return factnedBills;
    }


    /**
     * Rebuilds the bill's cost entries from scratch. Audited cost record data is used when
     * getMatCostInfo kept a complete set for this org and entry; otherwise the bill falls back to
     * the cost records and the outsource prices.
     */
    private void createEntryCost(DynamicObject srcBill, DynamicObject targetBill, Map<String, List<Map<String, Object>>> bizentryCostInfoMap, List<DynamicObject> costSyncInfos, Map<Long, String> outSourcePrice, Map<Long, Boolean> outSourceMaterialMap, Map<Long, List<DynamicObject>> orgCostaccountMap, Map<Long, Tuple2<Long, Integer>> accountCurrencyMap) {
        DynamicObjectCollection entryCostEntity = targetBill.getDynamicObjectCollection("entrycost");
        entryCostEntity.clear();
        // An empty org becomes 0. The key then becomes "0@entryId", which can only match if a
        // record was grouped under calorg 0.
        Long org = CadEmptyUtils.isEmpty(targetBill.getLong("org".concat("_id"))) ? 0L : targetBill.getLong("org".concat("_id"));
        // The key uses the same "org@entryId" form as getMatCostInfo. For example, org 100 and
        // entry 7 give "100@7".
        String key = String.format("%s@%s", org, srcBill.getLong("entryId"));
        if (bizentryCostInfoMap != null && bizentryCostInfoMap.containsKey(key)) {
            if (accountCurrencyMap == null) {
                accountCurrencyMap = Maps.newHashMapWithExpectedSize(10);
            }
            ImportInitCostHelper.initEntryCost(targetBill, bizentryCostInfoMap.get(key), accountCurrencyMap);
        } else {
            logger.info("完工归集单-单据号：{}，未获取核算的取价信息，使用成本的取价", targetBill.getString("billno"));
            ImportInitCostHelper.createEntryCost(targetBill, costSyncInfos, outSourcePrice, outSourceMaterialMap, orgCostaccountMap);
        }
    }

    /**
     * Returns audited cost record cost info keyed "calorg@bizbillentryid", each list item carrying
     * its cost account, period and material cost elements. It runs three queries in turn (enabled
     * cost accounts per org, audited cost records, material cost info) and keeps a key only when
     * it is complete for every enabled cost account of its org.
     */
    private Map<String, List<Map<String, Object>>> getMatCostInfo(Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, String sourceEntity, Map<String, DynamicObject> changeFactMap, Set<String> existsIds) {
        Map<String, List<Map<String, Object>>> bizentryCostInfoMap = Maps.newHashMapWithExpectedSize(10);
        Set<Long> entryIds = Sets.newHashSetWithExpectedSize(10);
        Set<Long> matcostids = Sets.newHashSetWithExpectedSize(10);
        Map<Long, List<Map<String, Object>>> matCostEleListMap = Maps.newHashMapWithExpectedSize(10);
        Map<Long, Set<Long>> orgCostaccountMap = Maps.newHashMapWithExpectedSize(10);
        for (Map.Entry<DynamicObject, DynamicObject> dynamicObjectEntry : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = dynamicObjectEntry.getKey();
            DynamicObject targetBill = dynamicObjectEntry.getValue();
            if (!sourceEntity.equals(srcBill.getString("billtype"))) {
                continue;
            }
            if (targetBill == null) {
                continue;
            }
            String sourceId = srcBill.getString("id") + "-" + srcBill.getString("entryId");
            //发生变更
            boolean isNeedChangeData = changeFactMap.containsKey(sourceId);
            if (existsIds.contains(sourceId) && !isNeedChangeData) {
                //历史源单行在缓存已存在且没有变更，刚好是新建逻辑，说明该源单行已经算过且没有变更，不用重新计算
                continue;
            }
            Long org = CadEmptyUtils.isEmpty(targetBill.getLong("org".concat("_id"))) ? 0L : targetBill.getLong("org".concat("_id"));
            // Enabled cost accounts of sca_startstdcost are queried at most once per org, and the
            // results are cached in the local map for all rows of that org.
            if (!orgCostaccountMap.containsKey(org)) {
                QFilter qFilter = new QFilter("org", "=", org);
                qFilter.and("appnum", "=", "sca");
                qFilter.and("entryentity.isenabled", "=", Boolean.TRUE);
                DataSet dataSet = QueryServiceHelper.queryDataSet("StartCostHelper_getCostAccountComboItemListBy", "sca_startstdcost", "entryentity.costaccount.id id", qFilter.toArray(), null);
                Set<Long> ids = Sets.newHashSetWithExpectedSize(10);
                for (Row row : dataSet) {
                    ids.add(row.getLong("id"));
                }
                orgCostaccountMap.put(org, ids);
            }
            entryIds.add(srcBill.getLong("entryId"));
        }
        // When no row needs rebuilding, the method returns before running the cost record and
        // material cost queries.
        if (entryIds.isEmpty()) {
            return bizentryCostInfoMap;
        }

        String fields = "calorg,bizdate, costaccount,period, bizbillid, entry.bizbillentryid bizbillentryid,entry.matcostid matcostid";
        QFilter costRecordFilter = new QFilter("entry.bizbillentryid", "in", entryIds);
        // Only cost records with billstatus "C" are read, matching the comment that only audited
        // cost info is used.
        costRecordFilter.and("billstatus", "=", "C");
        DataSet costRecords = QueryServiceHelper.queryDataSet("CAL_COSTRECORD_SUBENTITY", "cal_costrecord_subentity", fields, costRecordFilter.toArray(), null);
        for (Row row : costRecords) {
            Long matcostid = row.getLong("matcostid");
            if (!CadEmptyUtils.isEmpty(matcostid)) {
                Long costaccount = row.getLong("costaccount");
                Long calorg = row.getLong("calorg");
                // Records are kept only if their calculation org was cached above and their cost
                // account is one of that org's enabled accounts. Records from any other org are
                // dropped.
                Set<Long> costaccountIds = orgCostaccountMap.get(calorg);
                if (CadEmptyUtils.isEmpty(costaccountIds) || !costaccountIds.contains(costaccount)) {
                    continue;
                }
                String key = String.format("%s@%s", calorg, row.getLong("bizbillentryid"));
                List<Map<String, Object>> entryCostInfoMapList = bizentryCostInfoMap.computeIfAbsent(key, t -> new ArrayList<>(10));
                Map<String, Object> costInfoMap = Maps.newHashMapWithExpectedSize(10);
                costInfoMap.put("costaccount", costaccount);
                costInfoMap.put("period", row.getLong("period"));
                costInfoMap.put("matcostinfoid", row.getLong("matcostid"));
                entryCostInfoMapList.add(costInfoMap);
                matcostids.add(matcostid);
            }
        }
        QFilter idFilter = new QFilter("id", "in", matcostids);
        // Each material cost row is flattened per element entry. One id therefore yields one map
        // per element and sub-element, each with its standard cost.
        DataSet matCostInfoDs = QueryServiceHelper.queryDataSet("getSubItemStdDataSet", "cad_matcostinfo", "id ,keycol,keycolid,costtype,entryentity.element.masterid element,entryentity.subelement.masterid subelement,entryentity.standardcost amount", new QFilter[]{idFilter}, null);
        for (Row row : matCostInfoDs) {
            List<Map<String, Object>> matCostEleList = matCostEleListMap.computeIfAbsent(row.getLong("id"), t -> new ArrayList<>(10));
            Map<String, Object> costInfo = Maps.newHashMapWithExpectedSize(10);
            costInfo.put("costtype", row.getLong("costtype"));
            costInfo.put("keycol", row.getString("keycol"));
            costInfo.put("keycolid", row.getLong("keycolid"));
            costInfo.put("element", row.getLong("element"));
            costInfo.put("subelement", row.getLong("subelement"));
            costInfo.put("standardcost", row.getBigDecimal("amount"));
            matCostEleList.add(costInfo);
        }

        Set<String> removeKeys = new HashSet<>(10);
        for (Map.Entry<String, List<Map<String, Object>>> entry : bizentryCostInfoMap.entrySet()) {
            String key = entry.getKey();
            String[] keyArr = key.split("@");
            Long org = Long.valueOf(keyArr[0]);
            Set<Long> costaccountIds = orgCostaccountMap.get(org);
            if (costaccountIds == null) {
                removeKeys.add(entry.getKey());
                continue;
            }
            // A key is dropped when its record count differs from the org's enabled account count.
            // For example, 2 enabled accounts with only 1 audited record drops the key, and
            // createEntryCost then falls back for that row.
            if (costaccountIds.size() != entry.getValue().size()) {
                removeKeys.add(entry.getKey());
                continue;
            }
            for (Map<String, Object> costInfo : entry.getValue()) {
                Long matcostid = (Long) costInfo.get("matcostinfoid");
                if (matCostEleListMap.containsKey(matcostid)) {
                    costInfo.put("matcostinfo", matCostEleListMap.get(matcostid));
                } else {
                    // A single cost info with no material cost rows drops the whole key. Removal
                    // is deferred to after the loop so that the map is not changed during
                    // iteration.
                    removeKeys.add(entry.getKey());
                }
            }
        }
        if (!removeKeys.isEmpty()) {
            for (String key : removeKeys) {
                bizentryCostInfoMap.remove(key);
            }
        }
        return bizentryCostInfoMap;
    }

    /**
     * Maps "costaccount-manuOrg" to a cost type. It uses the cost accounts with an initialised
     * entry in sca_startstdcost for the args' accounting org. For example, account 300 with
     * manufacturing orgs [11, 12] gives "300-11" and "300-12"; with no manufacturing orgs it gives
     * "300-0". Pairs with no cost type are left out.
     */
    private Map<String, Long> getCosttypeMap(List<Long> manuOrgs) {
        Map<String, Long> accountManuorgAndCosttype = new HashMap<>();

        Long acctOrgId = getCompletionContext().getCompletionArgs().getAcctOrgId();
        QFilter startQF = new QFilter("org", "=", acctOrgId);
        startQF.and("entryentity.isinit","=",true);
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount costaccount", startQF.toArray());
        Set<Long> costaccountSet = startStdCosts.stream().map(v->v.getLong("costaccount")).collect(Collectors.toSet());
        for (Long costaccount : costaccountSet) {
            if (!manuOrgs.isEmpty()) {
                for (Long manuOrg : manuOrgs) {
                    Long costtypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costaccount, acctOrgId, manuOrg);
                    if (costtypeId != null) {
                        accountManuorgAndCosttype.put(costaccount + "-" + manuOrg, costtypeId);
                    }
                }
            } else {
                Long costtypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costaccount, acctOrgId, null);
                if (costtypeId != null) {
                    accountManuorgAndCosttype.put(costaccount + "-0", costtypeId);
                }
            }
        }
        return accountManuorgAndCosttype;
    }

    /**
     * Loads audited outsource price records for each cost type in the map and groups them by
     * keycolid. Each query row adds a type 1 price from its header fields and, when extelement is
     * set, a type 2 price from its entry fields. A cost type that appears under several keys is
     * queried again each time, and its entry is overwritten.
     */
    private Map<Long, Map<Long, Set<OutSourcePrice>>> getOutPriceMap(Map<String, Long> accountManuorgAndCosttype) {
        Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice = new HashMap<>(16);
        for (Long costtype : accountManuorgAndCosttype.values()) {
            QFilter filter = QFilter.of("billstatus ='C' and costtype =?", costtype);
            // The entryentity fields are selected with aliases, so a record with several entry
            // rows comes back as several rows. Each row repeats the header price.
            DynamicObjectCollection allOutSourcePrice = QueryServiceHelper.query("cad_outsourceprice",
                    "id,material,element,subelement,price,effectdate,expdate,keycol,keycolid,entryentity.extelement extelement,entryentity.extsubelement extsubelement,entryentity.amount amount",
                    new QFilter[]{filter});
            Map<Long, Set<OutSourcePrice>> map = new HashMap<>();
            for (DynamicObject outPriceDO : allOutSourcePrice) {
                long material = outPriceDO.getLong("material");
                Long keycolid = outPriceDO.getLong("keycolid");
                Set<OutSourcePrice> set = map.computeIfAbsent(keycolid, s -> new HashSet<>());
                Long element = outPriceDO.getLong("element");
                Long subElement = outPriceDO.getLong("subelement");
                BigDecimal price = outPriceDO.getBigDecimal("price");
                Date effectDate = outPriceDO.getDate("effectdate");
                Date expDate = outPriceDO.getDate("expdate");
                String keycol = outPriceDO.getString("keycol");
                OutSourcePrice outSource = new OutSourcePrice(material, 1, element, subElement, price, effectDate, expDate, keycol, keycolid);
                set.add(outSource);
                Long extElement = outPriceDO.getLong("extelement");
                // Rows without an extra element add only the header price. The skip happens before
                // the extra sub-element and amount are read.
                if (CadEmptyUtils.isEmpty(extElement)) {
                    continue;
                }
                Long extSubElement = outPriceDO.getLong("extsubelement");
                BigDecimal extPrice = outPriceDO.getBigDecimal("amount");
                OutSourcePrice extOutPrice = new OutSourcePrice(material, 2, extElement, extSubElement, extPrice, effectDate, expDate, keycol, keycolid);
                set.add(extOutPrice);
            }
            costtypeAndMaterialAndOutPrice.put(costtype, map);
        }
        return costtypeAndMaterialAndOutPrice;
    }

}
