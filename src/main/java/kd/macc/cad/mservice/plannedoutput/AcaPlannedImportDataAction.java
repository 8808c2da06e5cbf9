/*
 * Turns work-order entries into planned-output collection bills (cad_plannedoutputbill) for the
 * cost centers that use the work-order costing method, handling one accounting org at a time.
 * doExecute finds each org's cost centers and splits them by the SCGD and WWGD ranges. For each
 * range it fetches the matching work orders and passes them to collectImportByPage, which groups
 * them by cost center, looks up audited cost objects and calls getPlannedBill. getPlannedBill
 * compares each entry with the existing bills and with order-change logs held in the shared
 * planned context, fills bills through setValuePlanData and adds its counts to the context totals.
 * The built bills are appended to the context's planOutPutBills list rather than saved in these
 * methods.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.dto.MftOrderLog;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 工单法数据处理
 *
 * @Deprecated 已过时
 *
 */
@Deprecated
public class AcaPlannedImportDataAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(AcaPlannedImportDataAction.class);

    /**
     * Runs once per accounting org in the context map, in a fixed sequence: work-order cost
     * centers, then the split by range, then one fetch-and-collect pass per range, then a
     * completion progress call.
     */
    @Override
    protected void doExecute() {
        // 获取核算组织对应的成本中心
        Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
        // 需要供业务模块对接输入参数
        PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
        // 应用编码
        String appNum = plannedArgs.getAppNum();
        // 制造组织
        List<Long> manuOrgs = plannedArgs.getManuOrgs();
        // 工单分录id
        List<Long> mftOrderEntryIds = plannedArgs.getMftOrderEntryIds();
        // 入参
        Map<String, Object> collectParamMap = plannedArgs.getCollectParamMap();
        acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
            // The lookup key is the org id with the BIZTYPE_RO enum value appended as text. An org
            // with no entry, or an empty list, under that key is skipped.
            String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
            List<Long> reProduceCostCenters = getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
                logger.info("核算组织:{},没有工单成本下的成本中心，计划产量归集结束！", accountOrgId);
                // This return only leaves the current lambda call, so forEach goes on with the
                // next accounting org.
                return;
            }
            // 工单法、计划产量归集单
            getPlannedContext().getCollectReport().logReportDetail(
                ResManager.loadKDString("获取工单成本法成本中心", "AcaPlannedImportDataAction_0", "macc-cad-mservice", new Object[0]));
            getPlannedContext().getCollectReport().logCheckDesc(String.format(
                ResManager.loadKDString("获取到工单成本法成本中心【%s】个。", "AcaPlannedImportDataAction_37", "macc-cad-mservice", new Object[0]),
                reProduceCostCenters.size()));
            // 设置范围内的成本中心
            getPlannedContext().getCollectReport().setReProCostCenters(reProduceCostCenters);
            // 核算组织进度
            refreshProgress(ResManager.loadKDString("正在处理工单成本法的数据...", "AcaPlannedImportDataAction_19", "macc-cad-mservice", new Object[0]), 1, 0, true);
            // 获取核算组织下的内部和委外系统范围的成本中心
            Map<String, List<Long>> rangeCostCentersMap = getInnerSys(accountOrgId, reProduceCostCenters, appNum);
            // 为空代表成本中心均未设置
            if (rangeCostCentersMap == null || rangeCostCentersMap.size() == 0) {
                // 报告
                getPlannedContext().getCollectReport().logStatusChange(CollectStatus.REMIND,
                    ResManager.loadKDString("未获取到计划产量归集单据范围，工单法计划产量归集结束", "AcaPlannedImportDataAction_3", "macc-cad-mservice", new Object[0]));
                // With no range map the report is set to REMIND and the completion progress is
                // still sent before moving to the next org.
                logger.info("核算组织{}，成本中心{}，未设置成本归集参数计划产量归集范围", accountOrgId, reProduceCostCenters);
                refreshProgress(ResManager.loadKDString("工单成本法的数据处理完成", "AcaPlannedImportDataAction_20", "macc-cad-mservice", new Object[0]), 7, 0, false);
                return;
            }
            // 工单系统范围
            String[] ranges = {"SCGD", "WWGD"};
            // SCGD is always processed before WWGD. A range with no cost centers is skipped
            // without any progress or report lines.
            for (String range : ranges) {
                // The variable is reassigned to the range's own subset, so from here on only that
                // range's cost centers are used, not the org's whole work-order list.
                reProduceCostCenters = rangeCostCentersMap.get(range);
                if (reProduceCostCenters == null || reProduceCostCenters.isEmpty()) {
                    continue;
                }
                switch (range) {
                    case "SCGD":
                        refreshProgress(ResManager.loadKDString("工单成本法的数据处理中，正在处理生产工单", "AcaPlannedImportDataAction_21", "macc-cad-mservice", new Object[0]), 1, 0, true);
                        // 获取生产工单
                        getPlannedContext().getCollectReport().logReportDetail(
                            ResManager.loadKDString("工单法-获取生产工单", "AcaPlannedImportDataAction_6", "macc-cad-mservice", new Object[0]));
                        // mftOrderEntryIds and collectParamMap from the args narrow the query, and
                        // both ranges receive them unchanged.
                        DynamicObjectCollection manuBills = getAllManuBill(accountOrgId, reProduceCostCenters, manuOrgs, appNum,
                            mftOrderEntryIds, collectParamMap);
                        getPlannedContext().getCollectReport().logCheckDesc(String.format(
                            ResManager.loadKDString("工单法-获取到生产工单【%s】条。", "AcaPlannedImportDataAction_38", "macc-cad-mservice", new Object[0]),
                            manuBills.size()));
                        // 获取工单对应的资源清单
                        Map<Long, Long> manuEntryIdAndWorkCenterMap = CostObjectHelper.getManuEntryIdAndWorkCenterMap(manuBills);

                        getPlannedContext().getCollectReport().logReportDetail(
                            ResManager.loadKDString("工单法-生产工单生成计划产量归集单", "AcaPlannedImportDataAction_8", "macc-cad-mservice", new Object[0]));
                        // Wrapping the range list in a new HashSet drops duplicate cost center ids
                        // and leaves the range map's list untouched.
                        int mftCount = collectImportByPage(accountOrgId, new HashSet<>(reProduceCostCenters), manuOrgs, manuBills,
                            manuEntryIdAndWorkCenterMap, appNum);
                        getPlannedContext().getCollectReport().logCheckDesc(String.format(
                            ResManager.loadKDString("工单法-生成计划产量归集单【%s】条。", "AcaPlannedImportDataAction_39", "macc-cad-mservice", new Object[0]),
                            mftCount));
                        refreshProgress(ResManager.loadKDString("工单成本法的数据处理中，生产工单处理完成", "AcaPlannedImportDataAction_22", "macc-cad-mservice", new Object[0]), 1, 0, true);
                        break;
                    case "WWGD":
                        refreshProgress(ResManager.loadKDString("工单成本法的数据处理中，正在处理委外工单", "AcaPlannedImportDataAction_23", "macc-cad-mservice", new Object[0]), 1, 0, true);
                        // 获取委外工单
                        getPlannedContext().getCollectReport().logReportDetail(
                            ResManager.loadKDString("工单法-获取委外工单", "AcaPlannedImportDataAction_12", "macc-cad-mservice", new Object[0]));
                        DynamicObjectCollection outSourceManuBills = getAllOutSourceManuBill(accountOrgId, reProduceCostCenters,
                            manuOrgs, appNum, mftOrderEntryIds, collectParamMap);
                        getPlannedContext().getCollectReport().logCheckDesc(String.format(
                            ResManager.loadKDString("工单法-获取到委外工单【%s】条。", "AcaPlannedImportDataAction_40", "macc-cad-mservice", new Object[0]),
                            outSourceManuBills.size()));
                        // 获取工单对应的资源清单
                        Map<Long, Long> outSourceManuEntryIdAndWorkCenterMap = CostObjectHelper.getManuEntryIdAndWorkCenterMap(outSourceManuBills);
                        getPlannedContext().getCollectReport().logReportDetail(
                            ResManager.loadKDString("工单法-委外工单生成计划产量归集单", "AcaPlannedImportDataAction_14", "macc-cad-mservice", new Object[0]));
                        // Follows the same collect path as the SCGD branch. The count covers only
                        // the bills this call added to the context.
                        int outCount = collectImportByPage(accountOrgId, new HashSet<>(reProduceCostCenters), manuOrgs, outSourceManuBills,
                            outSourceManuEntryIdAndWorkCenterMap, appNum);
                        getPlannedContext().getCollectReport().logCheckDesc(String.format(
                            ResManager.loadKDString("工单法-生成计划产量归集【%s】条。", "AcaPlannedImportDataAction_41", "macc-cad-mservice", new Object[0]),
                            outCount));
                        refreshProgress(ResManager.loadKDString("工单成本法的数据处理中，委外工单处理完成", "AcaPlannedImportDataAction_24", "macc-cad-mservice", new Object[0]), 1, 0, true);
                        break;
                }
            }
            // Sent once per org after both ranges, whatever their counts were.
            refreshProgress(ResManager.loadKDString("工单成本法的数据处理完成", "AcaPlannedImportDataAction_20", "macc-cad-mservice", new Object[0]), 7, 0, false);
        });
    }

    /**
     * 根据工单数据生成计划产量归集单
     *
     * @param accountOrg                  核算组织
     * @param costCenters                 成本中心
     * @param manuOrgs                    制造组织
     * @param manuBills                   工单数据
     * @param manuEntryIdAndWorkCenterMap 工单分录
     * @param appNum                      子系统标识
     * @return 生成的计划产量归集单数量
     */
    private int collectImportByPage(Long accountOrg, Set<Long> costCenters, List<Long> manuOrgs,
        DynamicObjectCollection manuBills, Map<Long, Long> manuEntryIdAndWorkCenterMap, String appNum) {
        // The log line handles a null collection before the empty check below by mapping each
        // entry to its billno.
        logger.info("计划产量归集获取到生产工单:{}", manuBills == null ? null
            : manuBills.stream().map(dynamicObject -> (dynamicObject).getString("billno")).collect(Collectors.toList()));
        // Returning 0 here skips getPlannedBill, so this call does not clear the context's
        // createPlanDataByLogMap.
        if (manuBills == null || CadEmptyUtils.isEmpty(manuBills)) {
            return 0;
        }
        // 核算组织下的时间范围
        List<Map<String, Date>> importScopeDate = getPlannedContext().getOrgImportScopeDate().get(accountOrg);
        // 按成本中心进行分组
        Map<String, List<DynamicObject>> costInfo =
            CostObjectHelper.getCenterByManuBill(manuBills.toArray(new DynamicObject[0]), new ArrayList<>(costCenters), manuEntryIdAndWorkCenterMap, importScopeDate);
        // 获取核算组织+成本中心+工单+工单物料+主物料id对应的成本对象
        Map<String, DynamicObject> matCost = getCostObjectMapByMaterial(costCenters, manuBills);
        // 获取要产生的计划产量归集单
        List<DynamicObject> plannedBill = getPlannedBill(accountOrg, costCenters, manuOrgs, manuBills, matCost, costInfo,
            manuEntryIdAndWorkCenterMap, appNum);
        // An empty result means every entry was skipped or already up to date, so nothing is added
        // to the context.
        if (plannedBill == null || plannedBill.isEmpty()) {
            logger.info("核算组织:{},工单成本下的成本中心没有生成计划产量归集单，计划产量归集结束！", accountOrg);
            return 0;
        }
        // Bills accumulate in the context across ranges and orgs; the return value is only this
        // call's share.
        getPlannedContext().getPlanOutPutBills().addAll(plannedBill);
        return plannedBill.size();
    }

    /**
     * 获取要产生的计划产量归集单或更新的计划产量归集单
     *
     * @param acctOrg                     核算组织
     * @param costCenters                 成本中心
     * @param manuOrgs                    制造组织
     * @param manuBill                    工单数据
     * @param matCost                     核算组织+成本中心+工单+工单物料+主物料id对应的对象
     * @param costInfo                    工单对应的成本中心集合
     * @param manuEntryIdAndWorkCenterMap 工单资源清单
     * @param appNum                      子系统
     * @return 要新增或更新的计划产量归集单
     */
    private List<DynamicObject> getPlannedBill(Long acctOrg, Set<Long> costCenters, List<Long> manuOrgs,
        List<DynamicObject> manuBill, Map<String, DynamicObject> matCost, Map<String, List<DynamicObject>> costInfo,
        Map<Long, Long> manuEntryIdAndWorkCenterMap, String appNum) {

        // 用于修改的计划产量归集单
        Map<String, DynamicObject> changePlannedMap = new HashMap<>(16);
        // 用于修改状态的计划产量归集单
        Map<String, DynamicObject> changeStatusMap = new HashMap<>(16);
        // Read once, so every bill built in this call shares the same creator, auditor and
        // timestamps.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date date = TimeServiceHelper.now();
        // 要产生的计划产量归集单
        List<DynamicObject> plannedBill = new ArrayList<>(10);
        // 已经存在计划产量归集单单据编码
        List<String> existBillNos = new ArrayList<>(10);

        // 系统已经存在的计划产量归集单
        Set<String> existsManu = dealExistsManu(acctOrg, costCenters, manuOrgs, manuBill, changePlannedMap, changeStatusMap,
            existBillNos, appNum);
        logger.info("已经存在的计划产量归集单:{}", existsManu);

        // 制造订单日志
        Map<String, Set<MftOrderLog>> createPlanDataByLogMap = getPlannedContext().getCreatePlanDataByLogMap();
        // Each increment of these counters is followed by an add to plannedBill, so addNum plus
        // updNum equals plannedBill.size().
        int updNum = 0;
        int addNum = 0;
        // Checks run in a fixed order: cost center, cost object, task status, order logs, then the
        // entry's own bill. A failing check logs an error and moves on to the next entry.
        for (DynamicObject manu : manuBill) {
            // 获取工单对应的成本中心
            DynamicObject costCenter = CostObjectHelper.getCostCenter(manu, costInfo, manuEntryIdAndWorkCenterMap);
            if (costCenter == null) {
                // The error key is billno@seq; for example, bill MO01 row 2 gives "MO01@2".
                getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                    String.format(ResManager.loadKDString("工单%1$s行号%2$s找不到对应的成本中心，该单引入结束！",
                        "AcaPlannedImportDataAction_49", "macc-cad-mservice", new Object[0]), manu.getString("billno"),
                        manu.getString("seq")));
                logger.info("工单{}行号{}找不到对应的成本中心，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }
            // 获取工单对应的成本核算对象
            DynamicObject curCostObject = getCostObjectInfo(acctOrg, costCenter.getLong("costcenter"), manu, matCost);
            // 没有对应成本核算对象，本次引入结束
            if (curCostObject == null) {
                getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                    ResManager.loadKDString("未找到已审核的成本核算对象", "AcaPlannedImportDataAction_17", "macc-cad-mservice", new Object[0]));
                logger.info("工单{}行号{}没有对应的成本核算对象，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }
            // 已经存在的计划产量归集单是否需要更新，工单信息存在变更为true，否则为false
            String idAndEntryId = manu.getString("id") + "-" + manu.getString("entryid");
            // For example, id 500 with entryid 7 gives "500-7". The same key is looked up in
            // existsManu and in both change maps, and it is the prefix of the log keys.
            boolean isNeedChangeData = changePlannedMap.containsKey(idAndEntryId);
            // 已经存在的计划产量归集单是否需要更新，关闭状态存在变更为true，否则为false
            boolean isStatusChangeData = changeStatusMap.containsKey(idAndEntryId);
            // 任务状态为A（未开工）的不引入
            if ("A".equals(manu.getString("taskstatus"))) {
                getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                    String.format(ResManager.loadKDString("工单%1$s行号%2$s的任务状态为未开工，该单引入结束！",
                        "AcaPlannedImportDataAction_50", "macc-cad-mservice", new Object[0]), manu.getString("billno"),
                        manu.getString("seq")));
                logger.info("工单{}行号{}的任务状态为未开工，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }
            // 获取制造订单日志
            Set<MftOrderLog> mftOrderLogs = createPlanDataByLogMap.get(idAndEntryId);
            // Each change log of the entry yields its own bill keyed "id-entryid-logId", for
            // example "500-7-88". These bills come in addition to the entry's regular bill built
            // below.
            if (mftOrderLogs != null) {
                for (MftOrderLog mftOrderLog : mftOrderLogs) {
                    // 有日志数据
                    String logKey = idAndEntryId + "-" + mftOrderLog.getLogId();
                    // 系统是否存在该日志对应的计划产量归集单
                    boolean existsLogKey = existsManu.contains(logKey);
                    // 已存在计划产量归集单，且没有发生变化
                    if (existsLogKey && !isNeedChangeData) {
                        getPlannedContext().logErrorMsg(
                            manu.getString("billno").concat("@").concat(manu.getString("seq")), String.format(
                                ResManager.loadKDString("工单%1$s行号%2$s日志id%3$s已存在计划产量归集差异单据，且没有数据变化，该单引入结束！",
                                    "AcaPlannedImportDataAction_51", "macc-cad-mservice", new Object[0]),
                                manu.getString("billno"), manu.getString("seq"), mftOrderLog.getLogId()));
                        logger.info("工单{}行号{}日志id{}已存在计划产量归集差异单据，且没有数据变化，该单引入结束！", manu.getString("billno"),
                            manu.getString("seq"), mftOrderLog.getLogId());
                        continue;
                    }
                    // 根据日志产生计划产量归集差异数据
                    DynamicObject logPlan = BusinessDataServiceHelper.newDynamicObject("cad_plannedoutputbill");
                    if (!existsLogKey) {
                        // 新增计划产量归集单
                        addNum++;
                        logPlan.set("id", 0L);
                    } else {
                        // 更新计划产量归集单
                        updNum++;
                        // For an update, the fresh object is replaced by the existing bill stored
                        // in changePlannedMap under the log key, and that bill is edited.
                        logPlan = changePlannedMap.get(logKey);
                    }
                    // 业务日期
                    logPlan.set("bizdate", manu.getDate("transmittime"));
                    // 设置计划生产订单信息
                    setValuePlanData(appNum, userId, date, manu, curCostObject, logPlan);
                    // 计划产量归集单单号（工单号+工单行号+日志单号）
                    String billNo = manu.getString("billno").concat("-").concat(manu.getString("seq")).concat("-")
                        .concat(String.valueOf(mftOrderLog.getBillNo()));
                    // The number is "billno-seq-logBillNo", for example "MO01-2-L9", and is cut to
                    // its first 255 characters when longer.
                    if (billNo.length() > 255) {
                        billNo = billNo.substring(0, 255);
                    }
                    logPlan.set("billno", billNo);
                    // 计划产量归集数量
                    logPlan.set("qty", mftOrderLog.getChangeQty());
                    // 在制数量
                    BigDecimal totalinQty =
                        logPlan.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO : logPlan.getBigDecimal("totalinqty");
                    // wipqty is the change quantity minus the bill's totalinqty, floored at zero.
                    // A change of 30 with totalinqty 10 gives 20; a change of 30 with totalinqty
                    // 50 gives 0.
                    totalinQty = mftOrderLog.getChangeQty().subtract(totalinQty);
                    totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;
                    logPlan.set("wipqty", totalinQty);
                    logPlan.set("fromlogid", mftOrderLog.getLogId());
                    logPlan.set("source", mftOrderLog.getSource());
                    // 源单类型
                    String billtype = "";
                    // Sources "6", "7" and "8" each map to a log bill type. Any other source
                    // leaves srcbilltype empty.
                    if ("6".equals(mftOrderLog.getSource())) {
                        billtype = "pom_xmftorderlog";
                    } else if ("7".equals(mftOrderLog.getSource())) {
                        billtype = "om_xmftorderlog";
                    } else if ("8".equals(mftOrderLog.getSource())) {
                        // 生产订单拆分日志
                        billtype = "pom_mftorder_splitlog";
                    }
                    logPlan.set("srcbilltype", billtype);
                    // 业务日期
                    logPlan.set("bizdate", mftOrderLog.getBizTime());
                    plannedBill.add(logPlan);
                }
            }
            // 产生计划产量归集单或者更新
            DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("cad_plannedoutputbill");
            // 引入过，但是没数据变化
            if (existsManu.contains(idAndEntryId) && !isNeedChangeData && !isStatusChangeData) {
                getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                    String.format(ResManager.loadKDString("工单%1$s行号%2$s已存在计划产量归集单据，且没有数据变化，该单引入结束！",
                        "AcaPlannedImportDataAction_52", "macc-cad-mservice", new Object[0]), manu.getString("billno"),
                        manu.getString("seq")));
                logger.info("工单{}行号{}已存在计划产量归集单据，且没有数据变化，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }
            // 没有对应单据，但已存在相同编码的计划产量归集单
            if (!existsManu.contains(idAndEntryId)
                && existBillNos.contains(manu.getString("billno") + "-" + manu.getString("seq"))) {
                getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                    String.format(ResManager.loadKDString("工单%1$s行号%2$s已存在相同编码的计划产量归集单，该单引入结束！",
                        "AcaPlannedImportDataAction_53", "macc-cad-mservice", new Object[0]), manu.getString("billno"),
                        manu.getString("seq")));
                logger.info("工单{}行号{}的已存在相同编码的计划产量归集单，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }
            // 已经存在系统的单据，数据或关闭状态有变化时更新
            if (isNeedChangeData || isStatusChangeData) {
                if (isNeedChangeData) {
                    // 更新单据
                    updNum++;
                    plan = changePlannedMap.get(idAndEntryId);
                    // bizdate is refreshed from transmittime only while ismodifybizdate is false;
                    // otherwise the stored date is kept.
                    Boolean ismodifybizdate = plan.getBoolean("ismodifybizdate");
                    if (!ismodifybizdate) {
                        plan.set("bizdate", manu.getDate("transmittime"));
                    }
                } else {
                    plan = changeStatusMap.get(idAndEntryId);
                    // For a status-only change, a true result drops the entry before updNum is
                    // counted.
                    if (checkPlanStatus(manu, curCostObject, plan))
                        continue;
                    Boolean ismodifybizdate = plan.getBoolean("ismodifybizdate");
                    if (!ismodifybizdate) {
                        plan.set("bizdate", manu.getDate("transmittime"));
                    }
                    updNum++;
                }
            }
            // 初次引入
            if (!isNeedChangeData && !isStatusChangeData) {
                addNum++;
                plan.set("bizdate", manu.getDate("transmittime"));
                plan.set("id", 0L);
            }
            // 设置数值
            setValuePlanData(appNum, userId, date, manu, curCostObject, plan);
            plannedBill.add(plan);
        }
        // 全局新增数量加上新增单据
        getPlannedContext().setAddNum(getPlannedContext().getAddNum() + addNum);
        // 全局更新数量加上更新单据
        getPlannedContext().setUpdateNum(getPlannedContext().getUpdateNum() + updNum);
        logger.info("新增的计划产量归集单:{}", plannedBill.size());
        // After the first call that reaches this line, later calls in the same run (the WWGD
        // branch, the next org) find the log map empty unless entries are put back into it.
        getPlannedContext().getCreatePlanDataByLogMap().clear();
        return plannedBill;
    }

    /**
     * Returns true, so the caller skips the entry, when the existing bill is closed and its cost
     * object is settled. The work order's bizstatus "C" only decides which message is logged.
     * Because of short-circuiting, isSettlement is called only for closed bills.
     */
    @Override
    public boolean checkPlanStatus(DynamicObject manu, DynamicObject curCostObject, DynamicObject plan) {
        // 计划产量归集单已关闭、工单未关闭且核算对象已结算，不再引入
        if (plan.get("closestatu") != null && plan.getBoolean("closestatu") && !"C".equals(manu.getString("bizstatus"))
            && CostObjectHelper.isSettlement(curCostObject.getLong("id"))) {
            getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                String.format(
                    ResManager.loadKDString("工单%1$s行号%2$s对应的计划产量归集单已关闭,但工单未关，核算对象已结算不再引入，该单引入结束！",
                        "AcaPlannedImportDataAction_54", "macc-cad-mservice", new Object[0]),
                    manu.getString("billno"), manu.getString("seq")));
            logger.info("工单{}行号{}的对应的计划产量归集单已关闭,但工单未关，核算对象已结算不再引入，该单引入结束！", manu.getString("billno"),
                manu.getString("seq"));
            return true;
        }
        // 计划产量归集单已关闭、工单已关闭且核算对象已结算，不再引入
        if (plan.get("closestatu") != null && plan.getBoolean("closestatu") && "C".equals(manu.getString("bizstatus"))
            && CostObjectHelper.isSettlement(curCostObject.getLong("id"))) {
            getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                String.format(
                    ResManager.loadKDString("工单%1$s行号%2$s对应的计划产量归集单已关闭,工单关闭，核算对象已结算不再引入，该单引入结束！",
                        "AcaPlannedImportDataAction_55", "macc-cad-mservice", new Object[0]),
                    manu.getString("billno"), manu.getString("seq")));
            logger.info("工单{}行号{}的对应的计划产量归集单已关闭,工单关闭，核算对象已结算不再引入，该单引入结束！", manu.getString("billno"),
                manu.getString("seq"));
            return true;
        }
        // An open bill or an unsettled cost object lets the caller update the bill.
        return false;
    }

    /**
     * 设置计划产量归集单的值
     *
     * @param appNum        归属子系统
     * @param userId        用户
     * @param date          时间
     * @param manu          工单单据信息
     * @param curCostObject 成本核算对象
     * @param plan          计划产量归集单
     */
    private void setValuePlanData(String appNum, Long userId, Date date, DynamicObject manu, DynamicObject curCostObject,
        DynamicObject plan) {
        // 计划产量归集单单号（工单号+工单行号）
        plan.set("billno", manu.getString("billno").concat("-").concat(manu.getString("seq")));
        // 传输时间
        Date transmittime = manu.getDate("transmittime");
        // Each call rewrites all these header fields from the work order and cost object, so an
        // updated bill takes the current values. Of the bill's own fields, only closestatu (in the
        // first close branch) and totalinqty are read before use.
        plan.set("srctransmittime", transmittime);

        // 计划完工时间
        plan.set("planneddate", manu.getDate("planendtime"));
        // 归属子系统
        plan.set("appnum", appNum);
        // 核算组织
        plan.set("accountorg_id", curCostObject.getLong("org"));
        // 成本中心
        plan.set("costcenter_id", curCostObject.getLong("costcenter"));
        // 制造组织
        plan.set("manuorg_id", manu.getLong("org"));
        // 创建人
        plan.set("creator", userId);
        // 创建时间
        plan.set("createtime", date);
        // 单据状态
        plan.set("billstatus", "C");
        // 审核人
        plan.set("auditor", userId);
        // 审核时间
        plan.set("auditdate", date);
        // 归集单已关闭且工单已关闭，同步关闭日期
        if (plan.getBoolean("closestatu") && "C".equals(manu.getString("bizstatus"))) {
            // 同步传递任务关闭日期
            plan.set("closedatetime", manu.getDate("closetime"));
        } else if ("C".equals(manu.getString("planstatus")) && "C".equals(manu.getString("bizstatus"))) {
            // 关闭人
            plan.set("closeuser", userId);
            // 关闭日期
            plan.set("closedatetime", manu.getDate("closetime"));
            // 关闭类型
            plan.set("closestyle", "0");
            // 关闭状态标识 关闭
            plan.set("closestatu", "1");
        } else if ("C".equals(manu.getString("planstatus")) && !"C".equals(manu.getString("bizstatus"))) {
            // 工单未关闭，清空关闭信息
            // 关闭人
            plan.set("closeuser", 0L);
            // 关闭日期
            plan.set("closedatetime", null);
            // 关闭类型
            plan.set("closestyle", " ");
            // 关闭状态标识 未关闭
            plan.set("closestatu", "0");
        }
        // 来源标识
        plan.set("source", "PB".equals(manu.getString("sotype")) ? "3" : "4");
        // 源单类型
        plan.set("srcbilltype", "PB".equals(manu.getString("sotype")) ? "pom_mftorder" : "om_mftorder");
        // 工单id
        plan.set("sourcebill", manu.getLong("id"));
        // 工单分录id
        plan.set("sourcebillentry", manu.getLong("entryid"));
        // 工单传输时间
        plan.set("sourcebiztime", manu.getDate("transmittime"));
        // 成本核算对象
        plan.set("costobject_id", curCostObject.getLong("id"));
        // 物料
        plan.set("material_id", manu.getLong("matmasterid"));
        // 物料基本单位
        plan.set("baseunit", manu.getLong("unit"));
        // 辅助属性
        plan.set("auxpty", curCostObject.getLong("auxpty"));
        // 计划产量
        plan.set("qty", manu.getBigDecimal("qty") == null ? new BigDecimal(0) : manu.getBigDecimal("qty"));
        // 累计入库数量
        BigDecimal totalinQty =
            plan.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO : plan.getBigDecimal("totalinqty");
        // 在制数量=计划产量-累计入库数量
        totalinQty = plan.getBigDecimal("qty").subtract(totalinQty);
        // wipqty is qty minus totalinqty, floored at zero. For example, qty 100 with totalinqty 40
        // gives 60, and qty 100 with totalinqty 120 gives 0. A null work-order qty was already
        // replaced by 0 above.
        totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;
        // Both bill paths compute wipqty this way. The log path then recomputes it from the change
        // quantity.
        plan.set("wipqty", totalinQty);
    }

    /**
     * 根据核算组织、成本中心、工单号、工单分录id和物料获取成本核算对象
     */
    private DynamicObject getCostObjectInfo(Long org, Long costCenter, DynamicObject manu,
        Map<String, DynamicObject> costObjects) {
        // A null result makes the caller log that no audited cost object was found.
        if (CadEmptyUtils.isEmpty(costObjects)) {
            return null;
        }
        // 核算组织+成本中心+工单号+工单分录id+主物料id
        StringBuilder coKey = new StringBuilder();
        // The key has the form org@costcenter@billno@entryid@matmasterid, for example
        // "1@2@MO01@7@300". It must match the key built in getCostObjectMapByMaterial, where
        // probill fills the entryid part.
        coKey.append(org).append("@").append(costCenter).append("@").append(manu.getString("billno")).append("@")
            .append(manu.getString("entryid")).append("@").append(manu.getString("matmasterid"));
        String key = coKey.toString();
        return costObjects.get(key);
    }

    /**
     * 获取用于生产数据对应成本核算对象的map
     *
     * @param costCenters 成本中心
     * @param manuBill    制造订单数据
     * @return 成本核算对象map，没有物料时为null
     */
    private Map<String, DynamicObject> getCostObjectMapByMaterial(Set<Long> costCenters,
        List<DynamicObject> manuBill) {
        Map<String, DynamicObject> costObjectMap = new HashMap<>();
        Set<Long> materialId = new HashSet<>(16);
        Set<String> billno = new HashSet<>(16);
        // 物料id、工单号
        for (DynamicObject manu : manuBill) {
            materialId.add(manu.getLong("matmasterid"));
            billno.add(manu.getString("billno"));
        }
        // Each entry adds one value, so the set is empty only for an empty manuBill, which
        // collectImportByPage already returns early on.
        if (CadEmptyUtils.isEmpty(materialId)) {
            return null;
        }
        // 源单单号in工单号
        QFilter qfBillNo = new QFilter("srcbillnumber", "in", billno.toArray());
        // 物料
        QFilter qfMat = new QFilter("material", "in", materialId.toArray());
        // 成本中心
        QFilter qfCostenters = new QFilter("costcenter", "in", costCenters);
        // 单据状态 =已审核
        QFilter qfBillStatus = new QFilter("billstatus", "=", "C");
        // Only audited cost objects (billstatus "C") in the given cost centers are read. auxpty is
        // fetched for setValuePlanData.
        DynamicObjectCollection dyCostObject = QueryServiceHelper.query("cad_costobject",
            "srcbillnumber,srcbillrow,probill,org.id org,costcenter.id costcenter,material.id matid,id,material.isenablematerialversion isenablematerialversion,bomversion,auxpty",
            new QFilter[] {qfBillNo, qfMat, qfCostenters, qfBillStatus});
        // Rows sharing a key overwrite one another, so the last row read for a key is the one
        // kept.
        dyCostObject.forEach(cost -> {
            // 成本核算对象都存入map,方便获取
            DynamicObject object = costObjectMap.put(cost.getString("org") + "@" + cost.getString("costcenter") + "@"
                + cost.getString("srcbillnumber") + "@" + cost.getString("probill") + "@" + cost.getString("matid"),
                cost);
        });
        // An empty map here makes every entry fail the cost object check.
        return costObjectMap;
    }
}
