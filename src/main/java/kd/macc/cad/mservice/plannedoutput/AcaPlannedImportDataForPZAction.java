/*
 * Builds planned-output bills of entity cad_plannedoutputbill for cost centers under the PZ
 * business type, drawing on production orders, outsourced orders and completion-output bills.
 * doExecute runs once per accounting org and looks up which cost centers apply to each source
 * range. It then fetches the source rows for each range and passes them to collectImportByPage, or
 * to collectImportByFactnedBills for completion-output bills. collectImportByPage works out a
 * dated cost center and a cost object for each order line, and getPlannedBill then creates new
 * bills or updates existing ones. Results, add and update counters, error messages and the
 * change-log map all live in the shared planned context, so later ranges and orgs see bills queued
 * by earlier ones.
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

@Deprecated
public class AcaPlannedImportDataForPZAction extends BaseImportDataAction {
    /**
     * Shared static logger for all runs of this action.
     */
    private static final Log logger = LogFactory.getLog(AcaPlannedImportDataForPZAction.class);
    /**
     * Range keys in processing order. Each key is looked up in the map from getInnerSys, and a key
     * missing from that map is skipped. The switch below maps SCGD to production orders, WWGD to
     * outsourced orders and WGRK to completion-output bills.
     */
    private static final String[] RANGES = {"SCGD","WWGD","WGRK"};


    /**
     * Entry point, driven by the planned context. It reads the org-to-cost-center map and the run
     * arguments once, then processes each org independently.
     */
    @Override
    protected void doExecute() {
        Map<Long, Set<Long>> acctOrgCostCentersMap = this.getPlannedContext().getAcctOrgCostCentersMap();
        PlannedArgs plannedArgs = this.getPlannedContext().getPlannedArgs();
        final String appNum = plannedArgs.getAppNum();
        final List<Long> manuOrgs = plannedArgs.getManuOrgs();
        final List<Long> mftOrderEntryIds = plannedArgs.getMftOrderEntryIds();
        final Map<String,Object> collectParamMap = plannedArgs.getCollectParamMap();
        // A return inside this lambda only ends the current org; forEach then moves to the next
        // org.
        acctOrgCostCentersMap.forEach((accountOrgId,costCenters) -> {
            // The lookup key is the org id concatenated with the PZ business type value, with no
            // separator, matching the keys of getAcctOrgCalmethodCostCenters.
            String key = accountOrgId + CostObjectEnum.BIZTYPE_PZ.getValue();
            List<Long> acctOrgPZCostCenters = this.getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            // An org with no PZ cost centers is only logged and skipped, and no report entry is
            // written for it.
            if(CadEmptyUtils.isEmpty(acctOrgPZCostCenters)){
                logger.info("核算组织:{},没有品种法下的成本中心，计划产量归集结束！",accountOrgId);
                return;
            }

            this.getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取品种法成本中心",
                    "AcaPlannedImportDataForPZAction_0", "macc-cad-mservice", new Object[0]));
            this.getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到品种法成本中心【%s】个。",
                    "AcaPlannedImportDataForPZAction_30", "macc-cad-mservice", new Object[0]), acctOrgPZCostCenters.size()));
            // The report's PZ cost center list is replaced for each org, so after the loop it
            // holds the last processed org's list.
            this.getPlannedContext().getCollectReport().setPzCostCenters(acctOrgPZCostCenters);
            this.refreshProgress(ResManager.loadKDString("正在处理品种法的数据...", "AcaPlannedImportDataForPZAction_2", "macc-cad-mservice", new Object[0]),
                    1, 0, true);
            // Returns the cost center ids configured for each range key. A null or empty result
            // ends this org with a REMIND status.
            Map<String, List<Long>> rangeCostCentersMap = this.getInnerSys(accountOrgId, acctOrgPZCostCenters, appNum);

            if(rangeCostCentersMap == null || rangeCostCentersMap.size()==0){
                this.getPlannedContext().getCollectReport().logStatusChange(CollectStatus.REMIND, ResManager.loadKDString("未获取到计划产量归集单据范围，品种法计划产量归集结束",
                        "AcaPlannedImportDataForPZAction_3", "macc-cad-mservice", new Object[0]));
                logger.info("核算组织{}，成本中心{}，未设置成本归集参数计划产量归集范围",accountOrgId,acctOrgPZCostCenters);
                this.refreshProgress(ResManager.loadKDString("品种法的数据处理完成", "AcaPlannedImportDataForPZAction_4", "macc-cad-mservice", new Object[0]),
                        7, 0, false);
                return;
            }
            // The fixed RANGES order decides the order in which ranges run, whatever order the map
            // has.
            logger.info("品种法-计划产量归集开始。");
            for (String range : RANGES) {
                // The full PZ list is replaced here by the subset for this range. From this point
                // on, only the range-specific cost centers are passed downstream.
                acctOrgPZCostCenters = rangeCostCentersMap.get(range);
                if(acctOrgPZCostCenters == null || acctOrgPZCostCenters.isEmpty()){
                    continue;
                }
                switch (range){
                    case "SCGD":
                        //品种法-生产工单
                        this.refreshProgress(ResManager.loadKDString("品种法的数据处理中，正在处理生产工单",
                                "AcaPlannedImportDataForPZAction_5", "macc-cad-mservice", new Object[0]), 1, 0, true);
                        this.getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("品种法-获取生产工单",
                                "AcaPlannedImportDataForPZAction_6", "macc-cad-mservice", new Object[0]));
                        // Fetches production-order lines filtered by org, cost centers,
                        // manufacturing orgs, app number, optional entry ids and collect
                        // parameters.
                        DynamicObjectCollection manuBills = this.getAllManuBill(accountOrgId,acctOrgPZCostCenters,manuOrgs,appNum,mftOrderEntryIds,collectParamMap);
                        this.getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("品种法-获取生产工单【%s】条。",
                                "AcaPlannedImportDataForPZAction_31", "macc-cad-mservice", new Object[0]), manuBills.size()));
                        // Maps an order entry id to a work center id. getPlannedBill uses it for
                        // process-routed lines, whose work center is not read from the line
                        // itself.
                        Map<Long, Long> manuEntryIdAndWorkCenterMap = CostObjectHelper.getManuEntryIdAndWorkCenterMap(manuBills);
                        this.getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("品种法-根据生产工单生成计划产量归集",
                                "AcaPlannedImportDataForPZAction_8", "macc-cad-mservice", new Object[0]));

                        // Each call receives a fresh HashSet copy of the range's cost centers. The
                        // count it returns is the number of bills queued, including bills derived
                        // from change logs.
                        int mftCount = collectImportByPage(
                                accountOrgId,
                                new HashSet<>(acctOrgPZCostCenters),
                                manuOrgs,
                                manuBills,
                                manuEntryIdAndWorkCenterMap,
                                appNum);
                        this.getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("品种法-根据生产工单生成计划产量归集【%s】条。",
                                "AcaPlannedImportDataForPZAction_32", "macc-cad-mservice", new Object[0]), mftCount));
                        this.refreshProgress(ResManager.loadKDString("品种法的数据处理中，生产工单处理完成", "AcaPlannedImportDataForPZAction_10", "macc-cad-mservice", new Object[0]),
                                1, 0, true);
                        break;
                    case "WWGD":
                        //品种法-委外工单
                        this.refreshProgress(ResManager.loadKDString("品种法的数据处理中，正在处理委外工单", "AcaPlannedImportDataForPZAction_11", "macc-cad-mservice", new Object[0]), 1, 0, true);
                        this.getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("品种法-获取委外工单", "AcaPlannedImportDataForPZAction_12", "macc-cad-mservice", new Object[0]));
                        DynamicObjectCollection outSourceManuBills  = this.getAllOutSourceManuBill(accountOrgId,acctOrgPZCostCenters,manuOrgs,appNum,mftOrderEntryIds,collectParamMap);
                        this.getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("品种法-获取委外工单【%s】条。",
                                "AcaPlannedImportDataForPZAction_33", "macc-cad-mservice", new Object[0]), outSourceManuBills.size()));
                        Map<Long, Long> outSourceManuEntryIdAndWorkCenterMap = CostObjectHelper.getManuEntryIdAndWorkCenterMap(outSourceManuBills);
                        this.getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("品种法-根据委外工单生成计划产量归集", "AcaPlannedImportDataForPZAction_14", "macc-cad-mservice", new Object[0]));

                        int outCount = collectImportByPage(
                                accountOrgId,
                                new HashSet<>(acctOrgPZCostCenters),
                                manuOrgs,
                                outSourceManuBills,
                                outSourceManuEntryIdAndWorkCenterMap,
                                appNum);
                        this.getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("品种法-根据委外工单生成计划产量归集【%s】条。",
                                "AcaPlannedImportDataForPZAction_34", "macc-cad-mservice", new Object[0]), outCount));
                        this.refreshProgress(ResManager.loadKDString("品种法的数据处理中，委外工单处理完成", "AcaPlannedImportDataForPZAction_16", "macc-cad-mservice", new Object[0]),
                                1, 0, true);
                        break;
                    case "WGRK":
                        //品种法-完工产量归集单
                        this.refreshProgress(ResManager.loadKDString("品种法的数据处理中，正在处理完工产量归集单", "AcaPlannedImportDataForPZAction_17", "macc-cad-mservice", new Object[0]), 1, 0, true);
                        this.getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("品种法-获取完工产量归集单", "AcaPlannedImportDataForPZAction_18", "macc-cad-mservice", new Object[0]));
                        DynamicObjectCollection factnedOutPutBills = this.getAllFactnedOutPutBill(accountOrgId,acctOrgPZCostCenters,manuOrgs,appNum);
                        this.getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("品种法-获取完工产量归集单【%s】条。",
                                "AcaPlannedImportDataForPZAction_35", "macc-cad-mservice", new Object[0]), factnedOutPutBills.size()));

                        // Completion-output bills take a separate path that needs no work-center
                        // map and no cost-object lookup here.
                        Set<Long> costCenterIdSet = new HashSet<>(acctOrgPZCostCenters);
                        this.getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("品种法-根据完工产量归集生成计划产量归集",
                                "AcaPlannedImportDataForPZAction_20", "macc-cad-mservice", new Object[0]));

                        // The returned count is only written to the report; the bills themselves
                        // are queued by the called method.
                        int wgCount = collectImportByFactnedBills(accountOrgId,costCenterIdSet,manuOrgs,factnedOutPutBills,appNum);
                        this.getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("品种法-根据委外工单生成计划产量归集【%s】条。",
                                "AcaPlannedImportDataForPZAction_34", "macc-cad-mservice", new Object[0]), wgCount));
                        this.refreshProgress(ResManager.loadKDString("品种法的数据处理中，完工产量归集单处理完成", "AcaPlannedImportDataForPZAction_21", "macc-cad-mservice", new Object[0]),
                                1, 0, true);
                        break;
                }
            }
            // The closing progress call runs once per org that reached the range loop.
            logger.info("品种法-计划产量归集结束。");
            this.refreshProgress(ResManager.loadKDString("品种法的数据处理完成", "AcaPlannedImportDataForPZAction_4", "macc-cad-mservice", new Object[0]),
                    15, 0, false);
        });
    }

    /**
     * Returns the number of planned bills queued for these order lines, or 0 when there are no
     * lines or nothing was produced. Logging the bill numbers first tolerates a null collection.
     */
    private int collectImportByPage(Long accountOrg, Set<Long> costCenters, List<Long> manuOrgs, DynamicObjectCollection manuBills,
                                                    Map<Long, Long> manuEntryIdAndWorkCenterMap, String appNum) {

        logger.info("计划产量归集获取到生产工单:{}",
                manuBills == null ? null : manuBills.stream().map(dy -> dy.getString("billno")).collect(Collectors.toList()));

        if (manuBills == null || CadEmptyUtils.isEmpty(manuBills)) {
            return 0;
        }

        // The import date windows for this org are passed to getCenterByManuBill. The map it
        // returns is keyed "id@entity", for example "100@bos_org", and each value is a list of
        // dated cost-center rows.
        List<Map<String, Date>> importScopeDate = this.getPlannedContext().getOrgImportScopeDate().get(accountOrg);
        // 获取可以生成单据的成本中心，供选择业务日期下的成本中心使用
        Map<String, List<DynamicObject>> costInfo = CostObjectHelper.getCenterByManuBill(manuBills.toArray(new DynamicObject[0]),
                new ArrayList<>(costCenters),
                manuEntryIdAndWorkCenterMap, importScopeDate);
        // One query loads every cost object for the materials on these lines, so getPlannedBill
        // can match each line in memory.
        Map<String, DynamicObject> matCost = getCostObjectMapByManuBillMaterial(accountOrg, costCenters, manuBills);
        List<DynamicObject> plannedBill = this.getPlannedBill(accountOrg, costCenters, manuOrgs, manuBills, costInfo, matCost,
                manuEntryIdAndWorkCenterMap, appNum);
        // New bills are appended to the context list that getPlannedBill reads on its next call.
        // This is how duplicate bill numbers are caught across ranges and orgs.
        if(plannedBill!=null && !plannedBill.isEmpty()){
            // The change-log map is cleared only when bills were produced. Log entries already
            // turned into bills are then not offered again to a later call.
            this.getPlannedContext().getCreatePlanDataByLogMap().clear();
            this.getPlannedContext().getPlanOutPutBills().addAll(plannedBill);
        }else{
            logger.info("核算组织:{},品种法下的成本中心没有生成计划产量归集单，计划产量归集结束！",accountOrg);
            return 0;
        }

        // plannedBill is non-null here because the else branch has already returned.
        return plannedBill.size();
    }

    /**
     * For each order line, picks a cost center and a cost object, then emits bills. It may emit
     * one bill per change-log entry, followed by one bill for the line itself. It updates the
     * context add and update counters and returns every bill it built.
     */
    private List<DynamicObject> getPlannedBill(Long acctOrg, Set<Long> costCenters, List<Long> manuOrgs, List<DynamicObject> manuBill,
            Map<String, List<DynamicObject>> costInfo, Map<String, DynamicObject> matCost, Map<Long, Long> manuEntryIdAndWorkCenterMap,
            String appNum) {
        // dealExistsManu fills these maps with existing bills keyed "id-entryid" or
        // "id-entryid-logId". The first map holds bills whose data changed; the second holds bills
        // with only a status change.
        Map<String, DynamicObject> changePlannedMap = new HashMap<>(16);
        Map<String,DynamicObject> changeStatusMap = new HashMap<>(16);
        // The current user becomes creator, auditor and, when a bill is closed, close user. A
        // single timestamp is used for every bill in this call.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date date = TimeServiceHelper.now();

        List<DynamicObject> plannedBill = new ArrayList<>(10);
        List<String> existBillNos = new ArrayList<>(10);
        // Returns the keys of bills that already exist. The loop tests both plain "id-entryid"
        // keys and log keys of the form "id-entryid-logId" against it.
        Set<String> existsManu = this.dealExistsManu(acctOrg, costCenters, manuOrgs, manuBill, changePlannedMap, changeStatusMap, existBillNos,appNum);
        logger.info("已经存在的计划产量归集单:{}", existsManu);

        List<DynamicObject> planOutPutBills = this.getPlannedContext().getPlanOutPutBills();
        // This snapshot of bill numbers already queued in the context is taken once. Bills built
        // later in this same call are not added to it.
        Set<String> willSavePlanBillNoSet = planOutPutBills.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
        Map<String, Set<MftOrderLog>> createPlanDataByLogMap = this.getPlannedContext().getCreatePlanDataByLogMap();
        int updNum = 0, addNum = 0;
        for (DynamicObject manu : manuBill) {
            Date bizDate = manu.getDate("transmittime");
            // 单据委外处理
            boolean isOutSource = "WPB".equals(manu.getString("sotype"));
            // Cost center lookup order: the manufacturing org first; then, for non-outsourced
            // lines, the work center; then the producing department. Each step runs only if the
            // step before found nothing valid on the line's transmit time.
            DynamicObject centerInfo = getCostCenterBySrcBillDate(bizDate, costInfo.get(manu.getLong("org") + "@bos_org"));

            boolean isprocedure = manu.getBoolean("isprocedure");
            // 按工作中心查找成本中心
            if (centerInfo == null && !isOutSource) {
                // A process-routed line takes its work center from the entry map. For example,
                // entry 55 mapped to work center 7 gives the key "7@mpdm_workcentre"; other lines
                // read the workcenter field directly.
                if (isprocedure) {
                    centerInfo = getCostCenterBySrcBillDate(bizDate, costInfo.get(manuEntryIdAndWorkCenterMap.get(manu.getLong("entryId")) + "@mpdm_workcentre"));
                } else {
                    centerInfo = getCostCenterBySrcBillDate(bizDate, costInfo.get(manu.getLong("workcenter") + "@mpdm_workcentre"));
                }
            }
            // 工作中心都找不到去找生产部门
            if (centerInfo == null) {
                // Outsourced lines (sotype WPB) jump straight from the org to the department.
                centerInfo = getCostCenterBySrcBillDate(bizDate, costInfo.get(manu.getLong("producedept") + "@bos_adminorg"));
            }

            // A line with no cost center is recorded against the key "billno@seq" and skipped,
            // with no bill built.
            if (centerInfo == null) {
                this.getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                        String.format(
                                ResManager.loadKDString("工单%1$s行号%2$s找不到对应的成本中心，该单引入结束！",
                                        "AcaPlannedImportDataForPZAction_43", "macc-cad-mservice", new Object[0]),
                                manu.getString("billno"), manu.getString("seq")));
                logger.info("工单{}行号{}找不到对应的成本中心，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }

            // The cost object is matched by org, the resolved cost center, material, BOM version
            // and auxiliary property.
            DynamicObject curCostObject = this.getCostObjectInfo(acctOrg, centerInfo.getLong("costcenter"), manu, matCost);
            if (curCostObject == null) {
                this.getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                        String.format(ResManager.loadKDString("工单%1$s行号%2$s没有对应的成本核算对象，该单引入结束！",
                                "AcaPlannedImportDataForPZAction_44", "macc-cad-mservice", new Object[0]),
                                manu.getString("billno"), manu.getString("seq")));
                logger.info("工单{}行号{}没有对应的成本核算对象，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }
            // This key links the line to existing bills and to its change-log entries. For
            // example, id 100 and entry 5 give "100-5".
            String idAndEntryId = manu.getString("id") + "-" + manu.getString("entryid");
            boolean isNeedChangeData = changePlannedMap.containsKey(idAndEntryId);
            boolean isStatusChangeData = changeStatusMap.containsKey(idAndEntryId);
            DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("cad_plannedoutputbill");
            // Lines whose task status is A, reported as not started, are skipped even when a cost
            // object was found.
            if("A".equals(manu.getString("taskstatus"))){
                this.getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                        String.format(ResManager.loadKDString("工单%1$s行号%2$s任务状态为未开工状态，该单引入结束！", "AcaPlannedImportDataForPZAction_45",
                                "macc-cad-mservice", new Object[0]), manu.getString("billno"), manu.getString("seq")));
                logger.info("工单{}行号{}的任务状态为未开工状态，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }

            //日志数据
            Set<MftOrderLog> mftOrderLogs = createPlanDataByLogMap.get(idAndEntryId);
            // Each change-log entry for this line becomes its own bill before the line's own bill
            // is handled.
            if (mftOrderLogs != null) {
                for (MftOrderLog mftOrderLog : mftOrderLogs) {
                    String logKey = idAndEntryId + "-" + mftOrderLog.getLogId();
                    // The log bill number is "billno-seq-logBillNo", for example "MO01-1-L9", cut
                    // to 255 characters.
                    String billNo = manu.getString("billno").concat("-").concat(manu.getString("seq")).concat("-").concat(mftOrderLog.getBillNo());
                    //编号最长255
                    if(billNo.length() > 255){
                        billNo = billNo.substring(0,255);
                    }
                    // A number already queued by an earlier range or org is skipped, which stops
                    // the same log bill being saved twice.
                    if (willSavePlanBillNoSet.contains(billNo)) {
                        this.getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                                String.format(ResManager.loadKDString("工单%1$s行号%2$s日志id%3$s已存在同批次其他成本中心计划产量归集差异单据，该单引入结束！", "AcaPlannedImportDataForPZAction_46",
                                        "macc-cad-mservice", new Object[0]), manu.getString("billno"), manu.getString("seq"), mftOrderLog.getLogId()));
                        logger.info("工单{}行号{}日志id{}已存在同批次其他成本中心计划产量归集差异单据，该单引入结束！", manu.getString("billno"),
                                manu.getString("seq"), mftOrderLog.getLogId());
                        continue;
                    }
                    boolean existsLogKey = existsManu.contains(logKey);
                    // An existing log bill is rebuilt only when its line has a data or status
                    // change. Otherwise it is skipped.
                    if (existsLogKey && (!isNeedChangeData && !isStatusChangeData)) {
                        this.getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                                String.format(ResManager.loadKDString("工单%1$s行号%2$s日志id%3$s已存在计划产量归集差异单据，且没有数据变化，该单引入结束！", "AcaPlannedImportDataForPZAction_47",
                                        "macc-cad-mservice", new Object[0]), manu.getString("billno"), manu.getString("seq"), mftOrderLog.getLogId()));
                        logger.info("工单{}行号{}日志id{}已存在计划产量归集差异单据，且没有数据变化，该单引入结束！", manu.getString("billno"), manu.getString("seq"),
                                mftOrderLog.getLogId());
                        continue;
                    }
                    DynamicObject logPlan = BusinessDataServiceHelper.newDynamicObject("cad_plannedoutputbill");
                    // A new bill gets id 0. An existing one is taken from the changed-data map
                    // under the log key, and its count goes to updNum.
                    if (!existsLogKey) {
                        addNum++;
                        logPlan.set("id", 0L);
                    } else {
                        updNum++;
                        logPlan = changePlannedMap.get(logKey);
                    }
                    // The shared fields must be set first, because the lines below overwrite
                    // billno, qty, source, srcbilltype and bizdate with log-specific values.
                    this.setValuePlanData(appNum, userId, date, manu, isOutSource, curCostObject, logPlan);
                    logPlan.set("billno", billNo);
                    logPlan.set("qty", mftOrderLog.getChangeQty());
                    BigDecimal totalinQty = logPlan.getBigDecimal("totalinqty") == null ?
                            BigDecimal.ZERO : logPlan.getBigDecimal("totalinqty");
                    // wipqty is the change quantity minus quantity already received, floored at
                    // zero. For example, a change of 30 with 50 received gives −20, which is
                    // stored as 0; a new bill with null totalinqty gets the full 30.
                    totalinQty = mftOrderLog.getChangeQty().subtract(totalinQty);
                    totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;
                    logPlan.set("wipqty", totalinQty);
                    logPlan.set("fromlogid", mftOrderLog.getLogId());
                    logPlan.set("source", mftOrderLog.getSource());
                    String billtype = "";
                    // Log source 6, 7 or 8 selects the source bill type. Any other source leaves
                    // srcbilltype as an empty string.
                    if ("6".equals(mftOrderLog.getSource())) {
                        billtype = "pom_xmftorderlog";
                    } else if ("7".equals(mftOrderLog.getSource())) {
                        billtype = "om_xmftorderlog";
                    } else if ("8".equals(mftOrderLog.getSource())) {
                        billtype = "pom_mftorder_splitlog";
                    }
                    logPlan.set("srcbilltype", billtype);
                    logPlan.set("bizdate", mftOrderLog.getBizTime());
                    plannedBill.add(logPlan);
                }
            }

            // The line's own bill is skipped when it already exists and neither change map holds
            // it. The log bills above may still have been queued.
            if (existsManu.contains(idAndEntryId) && (!isNeedChangeData && !isStatusChangeData)) {
                logger.info("工单{}行号{}已存在计划产量归集单据，且没有数据变化，该单引入结束！", manu.getString("billno"),
                        manu.getString("seq"));
                logger.info("工单{}行号{}已存在计划产量归集单据，且没有数据变化，该单引入结束！", manu.getString("billno"),
                        manu.getString("seq"));
                continue;
            }
            String billNo = manu.getString("billno") + "-" + manu.getString("seq");
            // A new line whose "billno-seq" number is already taken by another existing bill is
            // rejected, so no duplicate number is created.
            if (!existsManu.contains(idAndEntryId) && existBillNos.contains(billNo)) {
                this.getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                        String.format(
                                ResManager.loadKDString("工单%1$s行号%2$s已存在相同编码的计划产量归集单，该单引入结束！",
                                        "AcaPlannedImportDataForPZAction_48", "macc-cad-mservice", new Object[0]),
                                manu.getString("billno"), manu.getString("seq")));
                logger.info("工单{}行号{}的已存在相同编码的计划产量归集单，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }

            // The same number queued by an earlier range or org is also rejected.
            if (willSavePlanBillNoSet.contains(billNo)) {
                this.getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                        String.format(
                                ResManager.loadKDString("工单%1$s行号%2$s已存在同批次其他成本中心计划产量归集差异单据，该单引入结束！",
                                        "AcaPlannedImportDataForPZAction_49", "macc-cad-mservice", new Object[0]),
                                manu.getString("billno"), manu.getString("seq")));
                logger.info("工单{}行号{}已存在同批次其他成本中心计划产量归集差异单据，该单引入结束！", manu.getString("billno"),
                        manu.getString("seq"));
                continue;
            }

            // No entry in either change map means a new bill. A data change takes priority over a
            // status-only change.
            if (!isNeedChangeData && !isStatusChangeData) {
                // 新增
                addNum++;
                plan.set("id",0L);
            } else {
                // 修改
                if (isNeedChangeData) {
                    updNum++;
                    plan = changePlannedMap.get(idAndEntryId);
                } else {
                    plan = changeStatusMap.get(idAndEntryId);
                    // 检查计划产量的状态
                    if (this.checkPlanStatus(manu, curCostObject, plan)) {
                        // checkPlanStatus returning true means the bill is closed and its cost
                        // object is settled. Such a bill is left untouched and is not counted.
                        continue;
                    } else {
                        updNum++;
                    }
                }
            }
            // New and updated bills go through the same field mapping, so an update overwrites
            // every mapped field.
            this.setValuePlanData(appNum, userId, date, manu, isOutSource, curCostObject, plan);
            plannedBill.add(plan);
        }
        // Counters are added to the context totals, so they accumulate across every range and org
        // in the run.
        this.getPlannedContext().setAddNum(this.getPlannedContext().getAddNum() + addNum);
        this.getPlannedContext().setUpdateNum(this.getPlannedContext().getUpdateNum() + updNum);
        logger.info("新增的计划产量归集单:{}", plannedBill.size());
        // The returned list holds both log bills and line bills.
        return plannedBill;
    }


    /**
     * 根据业务日期选取成本中心
     * 业务日期范围需要在启用日期到停用日期之间
     * **/
    private static DynamicObject getCostCenterBySrcBillDate(Date bizDate, List<DynamicObject> costCenterSourceList) {
        // A null business date or an empty candidate list yields null, which lets the caller fall
        // through to the next lookup key.
        if(bizDate == null || CadEmptyUtils.isEmpty(costCenterSourceList)){
            return null;
        }
        // The first row whose window matches wins. The window includes effectdate and excludes
        // expdate: with effect 100 and expiry 200, a date of 200 does not match but 199 does.
        for (DynamicObject costCenterSource : costCenterSourceList) {
            if (costCenterSource.getDate("effectdate").getTime() <= bizDate.getTime() &&
                    costCenterSource.getDate("expdate").getTime() > bizDate.getTime()) {
                return costCenterSource;
            }
        }
        return null;
    }


    /**
     * Copies order-line and cost-object data onto the bill. The caller chooses new versus
     * existing, and for log bills it overrides several fields afterwards.
     */
    private void setValuePlanData(String appNum, Long userId, Date date, DynamicObject manu, boolean isOutSource,
            DynamicObject curCostObject, DynamicObject plan) {
        // The bill number is "billno-seq", for example "MO01-1". It is also the number that
        // getPlannedBill checks for duplicates.
        plan.set("billno", manu.getString("billno").concat("-").concat(manu.getString("seq")));
        // 业务日期
        Date transmittime = manu.getDate("transmittime");
        plan.set("bizdate", transmittime);
        // 下达日期
        plan.set("srctransmittime", transmittime);
        // 计划完工日期
        plan.set("planneddate",manu.getDate("planendtime"));
        // 应用标识
        plan.set("appnum", appNum);
        // 核算组织
        plan.set("accountorg_id", curCostObject.getLong("org"));
        // 成本中心
        plan.set("costcenter_id", curCostObject.getLong("costcenter"));
        // 生产组织
        plan.set("manuorg_id", manu.getLong("org"));

        // Creator, create time, auditor and audit date are set to the current user and time on
        // every call, and billstatus is set to C, both for new bills and for updates.
        plan.set("creator", userId);
        plan.set("createtime", date);
        // Bills are written directly with status C and audit fields filled in.
        plan.set("billstatus", "C");
        plan.set("auditor", userId);
        plan.set("auditdate", date);
        // 计划关闭判断
        if (plan.getBoolean("closestatu")
                && "C".equals(manu.getString("bizstatus"))) {
            // A bill that is already closed whose order has bizstatus C keeps its close user and
            // style; only the close time is refreshed.
            plan.set("closedatetime", manu.getDate("closetime"));
        } else if ("C".equals(manu.getString("planstatus"))
                && "C".equals(manu.getString("bizstatus"))) {
            // When planstatus and bizstatus are both C, the bill is closed with style "0" and
            // closestatu "1".
            plan.set("closeuser", userId);
            plan.set("closedatetime", manu.getDate("closetime"));
            plan.set("closestyle", "0");
            plan.set("closestatu", "1");
        } else if ("C".equals(manu.getString("planstatus"))
                && !"C".equals(manu.getString("bizstatus"))) {
            // When planstatus is C but bizstatus is not, the close fields are cleared. In any
            // other combination the close fields are left as they were.
            plan.set("closeuser", 0L);
            plan.set("closedatetime", null);
            plan.set("closestyle", " ");
            plan.set("closestatu", "0");
        }
        // The source is 4 for outsourced lines and 3 otherwise, with the matching source bill
        // type.
        plan.set("source", isOutSource ? "4" : "3");
        plan.set("srcbilltype", !isOutSource ? "pom_mftorder" : "om_mftorder");
        plan.set("sourcebill", manu.getLong("id"));
        plan.set("sourcebillentry", manu.getLong("entryid"));
        plan.set("sourcebiztime", manu.getDate("transmittime"));
        // 成本核算对象
        plan.set("costobject_id", curCostObject.getLong("id"));
        // The material id comes from matmasterid, the same field used to build the cost-object
        // key.
        plan.set("material_id", manu.getLong("matmasterid"));
        plan.set("baseunit", manu.getLong("unit"));
        plan.set("auxpty", curCostObject.getLong("auxpty"));
        // 计划产量
        plan.set("qty", manu.getBigDecimal("qty") == null ? new BigDecimal(0) : manu.getBigDecimal("qty"));
        // 计划在制数量=计划产量-累计入库数量
        BigDecimal totalinQty = plan.getBigDecimal("totalinqty") == null ?
                BigDecimal.ZERO : plan.getBigDecimal("totalinqty");
        // wipqty is qty minus totalinqty, floored at zero. For example, qty 100 with 40 received
        // gives 60, and a new bill with null totalinqty gives 100.
        totalinQty = plan.getBigDecimal("qty").subtract(totalinQty);
        totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;
        plan.set("wipqty", totalinQty);
    }

    /**
     * Returns true when the bill should be skipped. Both branches require closestatu to be set and
     * true and the cost object to be settled; bizstatus only changes the log text.
     */
    @Override
    public boolean checkPlanStatus(DynamicObject manu, DynamicObject curCostObject, DynamicObject plan){
        // 计划产量归集单已关闭且核算对象已结算，不再引入
        if (plan.get("closestatu") != null
                && plan.getBoolean("closestatu")
                && !"C".equals(manu.getString("bizstatus"))
                && CostObjectHelper.isSettlement(curCostObject.getLong("id"))) {
            // The first case is a closed bill whose order is still open.
            logger.info("工单{}行号{}的对应的计划产量归集单已关闭,但工单未关，核算对象已结算不再引入，该单引入结束！",
                    manu.getString("billno"), manu.getString("seq"));
            return true;
        }
        // The second case is a closed bill whose order is closed as well.
        if (plan.get("closestatu") != null
                && plan.getBoolean("closestatu")
                && "C".equals(manu.getString("bizstatus"))
                && CostObjectHelper.isSettlement(curCostObject.getLong("id"))) {
            logger.info("工单{}行号{}的对应的计划产量归集单已关闭,工单关闭，核算对象已结算不再引入，该单引入结束！",
                    manu.getString("billno"), manu.getString("seq"));
            return true;
        }
        // Any other case lets the caller count the bill as an update and rebuild it.
        return false;
    }
    /**
     * 获取核算对象
     */
    protected DynamicObject getCostObjectInfo(Long org, Long costCenter, DynamicObject manu,
            Map<String, DynamicObject> costObjects) {
        // With an empty map no key can match, so null is returned and the line is reported as
        // having no cost object.
        if (CadEmptyUtils.isEmpty(costObjects)) {
            return null;
        }
        // matmasterid is read as a string and parsed to long. A non-numeric value would throw
        // NumberFormatException.
        String materialId = manu.getString("matmasterid");
        // The version is 0 unless material versioning is enabled on the line, in which case
        // bomversion is used.
        Long version = 0L;
        String billtype = manu.getString("billtype");
        // 自定义辅助属性项
        Long auxpty = CostObjectHelper.getEffectCostAuxpty(
                CostObjectHelper.getMaterialById(Long.parseLong(materialId)),
                CostObjectHelper.getAuxptyByManuBill(billtype, manu.getLong("entryId")));
        // This flag decides whether the BOM version takes part in the key.
        boolean isenablematerialversion = manu.getBoolean("isenablematerialversion");
        if (isenablematerialversion) {
            version = manu.getLong("bomversion");
        }
        // The key must keep the same field order as in getCostObjectMapByManuBillMaterial. For
        // example, org 10, center 20, material 30, version 0 and auxpty 0 give "10@20@30@0@0".
        String key = org + "@" + costCenter + "@" + materialId + "@" + version + "@" + auxpty;
        return costObjects.get(key);
    }

    /**
     * Loads audited (billstatus C) cost objects for this org, these cost centers and the line
     * materials, keyed the same way as in getCostObjectInfo.
     */
    private Map<String, DynamicObject> getCostObjectMapByManuBillMaterial(Long accountOrg, Set<Long> costCenters,
            List<DynamicObject> manuBill) {
        // 先取所有的核算对象
        Map<String, DynamicObject> costObjectMap = new HashMap<>();
        // A set removes duplicate materials before they go into the IN filter.
        Set<Long> materialId = new HashSet<>(1000);
        for (DynamicObject manu : manuBill) {
            materialId.add(manu.getLong("matmasterid"));
        }
        // Without materials, no query is run and an empty map is returned.
        if (CadEmptyUtils.isEmpty(materialId)) {
            return costObjectMap;
        }
        QFilter qfMat = new QFilter("material", "in", materialId.toArray());
        QFilter qfOrg = new QFilter("org", "=", accountOrg);
        QFilter qfCostenters = new QFilter("costcenter", "in", costCenters);
        QFilter qfBillStatus = new QFilter("billstatus", "=", "C");
        // Only the listed fields are loaded. Of these, org, costcenter, auxpty and id are what the
        // callers read later.
        DynamicObjectCollection dyCostObject = QueryServiceHelper.query("cad_costobject",
                "id,srcbillnumber,srcbillrow,org,costcenter,material,bomversion,auxpty",
                new QFilter[]{qfMat, qfOrg, qfCostenters, qfBillStatus});
        for (DynamicObject cost : dyCostObject) {
            // Rows that share org, cost center, material, version and auxpty collide on one key,
            // and the later row replaces the earlier one.
            String key =
                    cost.getLong("org") + "@" + cost.getLong("costcenter") + "@" + cost.getLong("material") + "@" + cost
                            .getLong("bomversion") + "@" + cost.getLong("auxpty");
            costObjectMap.put(key, cost);
        }
        // The map may be empty when no cost object matches; callers treat a missing key as a line
        // without a cost object.
        return costObjectMap;
    }
}
