/*
 * Runs standard-cost rollups for sales-order cost-calculation logs and the cost updates that push
 * the results into target cost types. The calculation entry points reload batch sizes from
 * background parameters, fetch logs by filter, and reject sales-order logs that fail their org's
 * tracking-number rule. The remaining logs are grouped by cost type, audit date and configured
 * code, each material/configuration keycol is locked in Redis, and every group goes to the
 * standard-cost calculator, with status written back to the logs. The update entry points gather
 * logs ready for update, remove duplicates, and build and save one cost-update application per
 * log. They then queue one CostUpdateTask per saved bill. Progress is reported through
 * refreshProgress only when a progress id has a registered progress object.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.business.update.CostUpdateTask;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.StdCalculateHelper;
import kd.macc.cad.common.lock.RedisBatchLock;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.TimeUtils;
import kd.macc.cad.mservice.api.StdCostService;

import net.sf.json.JSONObject;

/**
 * 标准成本卷算与更新服务
 */
public class StdCostServiceImpl implements StdCostService {

    private static final Log logger = LogFactory.getLog(StdCostServiceImpl.class);
    /**
     * Row limit of each calculation query and the partition size of the fetched logs.
     * initStdCalcBatch overwrites this instance field from stdCalcBatch_billCount, so it keeps the
     * last loaded value between calls on the same instance.
     */
    private int STDCALCBATCH_BILLCOUNT = 100;//处理的销售订单分录数量
    /**
     * Threshold on distinct configured codes per calculation map. A new map starts only once the
     * current one holds more than this many codes, so with 50 a map can reach 51 codes.
     * initStdCalcBatch overwrites it from stdCalcBatch_configCode.
     */
    private int STDCALCBATCH_CONFIGCODE = 50;//处理数量
    // 为true时刷新卷算日志的传递时间，并以执行时间作为统一卷算日期
    private Boolean SALORDERLOG_REFRESHTRANSMITTIME = false;

    /**
     * Scheduled calculation entry point. Batch sizes and the transmit-time flag are reloaded first
     * because getQFilter and the batching both read them. When the flag is on, transmit times are
     * refreshed for the given orgs before the filter is built, and the filter then also requires a
     * transmit time. Returns the ids of the fetched logs, whether or not they calculated.
     */
    @Override
    public List<Long> doCalc(Set<Long> orgs, Set<Long> manuOrgs) {
        // 从基础参数中获取执行批次参数值
        initStdCalcBatch();
        if (SALORDERLOG_REFRESHTRANSMITTIME )
            StdCalculateHelper.updateSalOrderLogTime(null,new ArrayList<>(orgs));
        //获取查询条件
        QFilter filter = getQFilter(orgs, manuOrgs);
        // A saleOrderSingleExe value of 1 selects the per-configured-code path; any other value,
        // including the default 0, selects the grouped path. Both calls pass TRUE and a null
        // progress id, so the 50-row manual limit is skipped and no progress is written.
        if (CadBgParamUtils.getScmParamForInt("saleOrderSingleExe", 0) == 1) {
            return executeCalcForSingle(filter, Boolean.TRUE, null);
        } else {
            return executeCalc(filter, Boolean.TRUE, null);
        }
    }

    /**
     * Scheduled update entry point. It raises the retry limit inside a fixed 3:00–4:00 window,
     * then queries the logs ready for update and passes them to execUpdate.
     */
    @Override
    public void doUpdate(Set<Long> orgs, Set<Long> manuOrgs) {
        boolean isIn = false;
        try {
        String strStartTime = "3:00";
        String strEndTime = "4:00";

            // Formatting the current time to HH:mm and parsing it back puts it on the same base
            // day as the parsed window bounds. The comparison in isEffectiveDate therefore looks
            // only at hours and minutes. Seconds are dropped, so 4:00:59 still counts as 4:00.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String now = sdf.format(new Date());
            Date nowTime = sdf.parse(now);
            Date startTime = sdf.parse(strStartTime);
            Date endTime = sdf.parse(strEndTime);
            isIn = isEffectiveDate(nowTime,startTime,endTime);
        } catch (Exception exparam) {

        }
         // If parsing throws, isIn stays false and the update uses the ordinary retry limit of 5
         // instead of 10.
         List<QFilter> filters = getQFilterForUpdate(orgs, manuOrgs,isIn);
         execUpdate(filters);
    }

    /**
     * 判断时间是否在时间段内
     * @param nowTime
     * @param startTime
     * @param endTime
     * @return
     */
    public static boolean isEffectiveDate(Date nowTime, Date startTime, Date endTime) {
        // Both bounds are inclusive: equal instants return true here, and only the Calendar test
        // after this is strict. With doUpdate's 3:00–4:00 window, 3:00, 3:30 and 4:00 give true,
        // while 2:59 and 4:01 give false. The window does not wrap past midnight, so a start later
        // than the end matches only at the two endpoints.
        if (nowTime.getTime() == startTime.getTime()
                || nowTime.getTime() == endTime.getTime()) {
            return true;
        }

        Calendar date = Calendar.getInstance();
        date.setTime(nowTime);

        Calendar begin = Calendar.getInstance();
        begin.setTime(startTime);

        Calendar end = Calendar.getInstance();
        end.setTime(endTime);

        if (date.after(begin) && date.before(end)) {
            return true;
        }
        return false;
    }
    
    /**
     * Manual update for explicit log ids. No month, retry or status conditions are added, so
     * execUpdate considers each given log whatever its state, subject only to its tracking-rule
     * and target-cost-type checks.
     */
    @Override
    public void doUpdateForManu(List<Long> saleOrderLogIds) {
        QFilter filter = new QFilter("id", "in", saleOrderLogIds);
        List<QFilter> filters = Lists.newArrayList();
        filters.add(filter);
        execUpdate(filters);
    }

    /**
     * Manual calculation for selected log ids, with progress reported under progressId. isAutoCalc
     * FALSE turns on the 50-row limit, which raises KDBizException. saleOrderSingleExe picks the
     * path as in doCalc, but the transmit-time refresh is not run here.
     */
    @Override
    public void doCalcForManu(List<Long> saleOrderLogIds, String progressId) {
        // 从基础参数中获取执行批次参数值
        initStdCalcBatch();
        QFilter filter = new QFilter("id", "in", saleOrderLogIds);
        if (CadBgParamUtils.getScmParamForInt("saleOrderSingleExe", 0) == 1) {
            executeCalcForSingle(filter, Boolean.FALSE,progressId);
        } else {
            executeCalc(filter, Boolean.FALSE, progressId);
        }
    }

    /**
     * 执行成本更新任务
     * @param filter 过滤条件
     */
    private void execUpdate(List<QFilter> filter) {
        // 存放查询出来的成本卷算日志信息
        DynamicObjectCollection stdCalcLogs = null;

        // Only these fields are read later: org and salorderentryid for the tracking rule, the
        // cost types, material, configuredcode and tracknumber for grouping, and id, which becomes
        // salcalclogid on the bill entry.
        String select = "id,org,manuorg,costtype,targetcosttype,operationtype,material,configuredcode,tracknumber,salorderentryid,salorderaudittime,status,srcbill";
        // 遍历查询条件，合并各条件查询出的卷算日志
        for (int i = 0;i < filter.size(); i++) {
            // Each filter is queried separately, newest audit time first, and the results are
            // appended in filter order. Deduplication keeps the first log seen per key, so a log
            // from an earlier filter, or with a later audit time, wins over its duplicates.
            DynamicObjectCollection calcLog = QueryServiceHelper.query("sca_salorderstdcalclog", select, new QFilter[]{filter.get(i)},
                    "salorderaudittime desc");
            if (i == 0) {
                // 第一次遍历
                stdCalcLogs = calcLog;
            } else {
                if (stdCalcLogs == null) {
                    // 防止第一次查询结果为空时出现空指针
                    stdCalcLogs = calcLog;
                } else {
                    stdCalcLogs.addAll(calcLog);
                }
            }

        }

        logger.info("自动执行标准成本更新，当前执行时间==>{}，获取此次查询范围 ==>{}，本次查询条数==>{}",
                TimeServiceHelper.now(), filter, stdCalcLogs == null ? 0 : stdCalcLogs.size());
        if (stdCalcLogs == null || stdCalcLogs.isEmpty()) return;
        // Built up as an OR of (calorg = log org AND costtype = target cost type) pairs, one per
        // unique log. generateUpdateBill uses it to fetch cost accounts in a single query. It
        // stays null when no log survives.
        QFilter accountFilter = null;
        //存储待更新的所有信息
        Map<String, List<DynamicObject>> groups = new HashMap<>(stdCalcLogs.size());
        // Maps each org to the sales-order entry ids that pass its enabled tracking-number rules.
        // An org with no enabled setting is absent from the map, so all of its sales-order logs
        // are rejected below.
        Map<Long, Set<Long>> orgOrderEntryIdMap = getOrgOrderEntryIdMap(DynamicObjectHelper.getIdList(stdCalcLogs, "org"),
                DynamicObjectHelper.getIdList(stdCalcLogs, "salorderentryid"));
        List<Long> notCalcSalOrderLogEntryIds = new ArrayList<>(16);

        // 已处理的唯一键，用于去重
        Set<String> existsKey = Sets.newHashSet();

        for (DynamicObject stdCalcLog : stdCalcLogs) {
            long org = stdCalcLog.getLong("org");

            long salOrderEntryId = stdCalcLog.getLong("salorderentryid");

            Set<Long> orderEntryIds = orgOrderEntryIdMap.get(org);
            // 来源为销售订单且不满足跟踪号卷算规则的，不进行更新
            if ( "sm_salorder".equals(stdCalcLog.getString("srcbill")) &&
                    (CadEmptyUtils.isEmpty(orderEntryIds) || !orderEntryIds.contains(salOrderEntryId))) {
                // Rejected entry ids are collected here and written back in one call after the
                // loop.
                notCalcSalOrderLogEntryIds.add(salOrderEntryId);
                continue;
            }
            // 获取目标成本类型
            Long tarCostTypeId =stdCalcLog.getLong("targetcosttype");

            // A log without a target cost type cannot produce an update bill. It is only logged
            // and skipped, and its status is left as it was.
            if (CadEmptyUtils.isEmpty(tarCostTypeId)) {
                logger.info("目标成本类型不能为空。tarCostTypeId={}", stdCalcLog.getString("targetcosttype"));
                continue;
            }
            // Group key made of the source and target cost type ids joined by &, e.g. 101&202. All
            // logs in one group share both cost types.
            String key = String.join("&", stdCalcLog.getString("costtype"), stdCalcLog.getString("targetcosttype"));

            Long material = stdCalcLog.getLong("material");
            Long configuredcode = stdCalcLog.getLong("configuredcode");
            Long tracknumber = stdCalcLog.getLong("tracknumber");
            // Extends the group key with material, configured code and tracking number, e.g.
            // 101&202&5001&0&77. A later log with the same five values is skipped entirely: it
            // gets no cost-account condition and no bill.
            String uniqueKey = String.join("&", key, material.toString(), configuredcode.toString(), tracknumber.toString());

            // 基于uniqueKey分组来去重
            if (existsKey.add(uniqueKey)) {
                // 源成本类型、目标成本类型都相同的数据存放在一起
                groups.computeIfAbsent(key, p -> new ArrayList<>()).add(stdCalcLog);
                // 成本组织+目标成本类型作为查询成本核算体系的条件
                QFilter tempFilter = new QFilter("calorg", "=", stdCalcLog.getLong("org"))  ;
                tempFilter.and("costtype", "=", stdCalcLog.getLong("targetcosttype"));
                if (accountFilter == null) {
                    accountFilter = tempFilter;
                } else {
                    accountFilter.or(tempFilter);
                }
            }

        }

        // 不满足跟踪号卷算规则时，回写卷算日志失败原因
        if (!CadEmptyUtils.isEmpty(notCalcSalOrderLogEntryIds)) {
            // Rejected sales-order logs are marked with status F and the tracking-rule reason
            // text.
            StdCalculateHelper.updateLogStatusInfo(notCalcSalOrderLogEntryIds, "F", ResManager.loadKDString("不满足跟踪号卷算规则", "StdCostServiceImpl_1", "macc-cad-mservice", new Object[0]), Boolean.FALSE);
        }

        logger.info(String.format("跟踪号卷算需要更新的集合:%s", existsKey));
        if (CadEmptyUtils.isEmpty(groups)) {
            logger.info("没有待更新的单据，本次自动更新结束。");
            return;
        }
        // 生成成本更新申请单
        List<DynamicObject> updateBills = generateUpdateBill(groups, accountFilter);
        List<Long> updateBillIds = new ArrayList<>(updateBills.size());
        // 分批保存更新申请单
        Lists.partition(updateBills, 1000).forEach(list -> {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_costupdatenew");
            Object[] objs = SaveServiceHelper.save(mainEntityType, list.toArray(new DynamicObject[0]));

            for (Object obj : objs) {
                if (obj == null || !(obj instanceof DynamicObject)) {
                    continue;
                }
                updateBillIds.add(Long.parseLong(((DynamicObject) obj).getPkValue().toString()));
            }
        });
        //对生成的更新申请单进行更新
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", updateBillIds)};
        // Bills are reloaded with only the source cost type and the entry tracking number and
        // configured code, which is all the task parameters read.
        DynamicObject[] bills = BusinessDataServiceHelper.load("cad_costupdatenew", "id,srccosttype,entryentity.tracknumber,entryentity.configuredcode", filters);
        int i = 0;
        // Each saved bill gets its own UpdateParam and task. The calling thread's RequestContext
        // is stored in the parameter for the task running on the pool thread.
        for (DynamicObject bill : bills) {
            UpdateParam updateParam = new UpdateParam();
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(null);
            updateParam.setQuickUpdateFlag(Boolean.FALSE);
            updateParam.setIsPurMat(Boolean.FALSE);
            updateParam.setSrcCostTypeId(bill.getLong("srccosttype.id"));
            updateParam.setUpdatBillIds(Lists.newArrayList(bill.getLong("id")));
            logger.info(String.format("更新申请单%s,跟踪号更新=true", bill.getLong("id")));
             // 更新单分录中跟踪号和配置号都为空时，跟踪号更新=false
             Boolean isTrackUpdate = Boolean.FALSE;
             // A bill counts as a tracking update when any entry has a non-empty tracking number
             // or configured code. Only when every entry lacks both does it fall back to a
             // configuration update. The two flags always end up opposite.
             DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
             for(DynamicObject entry : entrys){
                 if(CadEmptyUtils.isEmpty(entry.getLong("tracknumber.id"))
                         &&CadEmptyUtils.isEmpty(entry.getLong("configuredcode.id"))){
                 }else{
                     isTrackUpdate = Boolean.TRUE;
                 }
             }
             if(Boolean.FALSE.equals(isTrackUpdate)){
                 //非跟踪号更新时按配置更新
                 updateParam.setIsConfigUpdate(Boolean.TRUE);
             }else{
                 updateParam.setIsConfigUpdate(Boolean.FALSE);
             }
             updateParam.setIsTrackUpdate(isTrackUpdate);
            // The task runs on CostUpdateTask.threadPool. An exception while submitting is logged,
            // and the loop goes on to the next bill. Failures inside the running task are not
            // observed here.
            CostUpdateTask updateTask = new CostUpdateTask(updateParam);
            try {
                CostUpdateTask.threadPool.execute(updateTask);
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
    }

    /**
     * 生成成本更新申请单
     * @param groups 待更新的单据数据
     * @param accountFilter 成本核算体系 组织+成本类型过滤条件
     * @return 生成后的更新申请单集合
     */
    private List<DynamicObject> generateUpdateBill(Map<String, List<DynamicObject>> groups, QFilter accountFilter) {
        // Builds unsaved cad_costupdatenew bills, one per log in every group. Two lookups are done
        // once for all groups: the tracking-number settings of every org involved, and the cost
        // account for each org and target cost type pair.
        List<DynamicObject> updateBills = new ArrayList<>(groups.size());

        if (CadEmptyUtils.isEmpty(groups)) return updateBills;

        // 查询组织对应的跟踪号设置
        Set<Long> orgIds = new HashSet<>(16);
        // Collects every org across the groups so that a single load fetches all the
        // tracking-number settings createNewBill may match.
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            List<DynamicObject> values = group.getValue();
            for (DynamicObject value : values) {
                orgIds.add(value.getLong("org"));
            }
        }
        QFilter[] filters = new QFilter[] {new QFilter("org", "in", orgIds)};
        DynamicObject[] trackNumberSettings = BusinessDataServiceHelper.load("cad_tracknumber_setting", "org,costaccount,entryentityupdate.matgrp,entryentityupdate.attachorg", filters);

        // One timestamp is used for the validity check, so every cost-type-org row is judged at
        // the same instant.
        Date date = TimeServiceHelper.now();

        // 查询组织-成本类型对应的成本核算体系
        Map<String, Long> orgCostAccounts = new HashMap<>(16);
        if (accountFilter != null) {
            // Keeps rows with bizstatus 1 whose effect date has started and whose invalid date is
            // still ahead. accountFilter limits the rows to the org and cost type pairs collected
            // in execUpdate.
            filters = new QFilter[]{accountFilter, new QFilter("bizstatus", "=", "1"),
                    new QFilter("effectdate", "<=", date), new QFilter("invaliddate", ">", date)};
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costtype,costaccount", filters);
            // A later row with the same org@costtype key overwrites an earlier one, so one cost
            // account is kept per pair.
            for (DynamicObject dynamicObject : dynamicObjects) {
                // organization + '@' + costType, costAccount
                orgCostAccounts.put(
                        dynamicObject.getString("calorg") + '@' + dynamicObject.getString("costtype"),
                        dynamicObject.getLong("costaccount"));
            }
        }
        // Counter for the fallback bill number. It increases per bill across all groups, so two
        // bills built in the same millisecond still get different numbers.
        int i = 1;
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            List<DynamicObject> values = group.getValue();
            if (CadEmptyUtils.isEmpty(values)) continue;
            for (DynamicObject value : values) {
                // matIds holds only this log's material, so matInMatGrp tests whether that single
                // material belongs to a setting entry's group.
                Set<Long> matIds = new HashSet<>(1);
                matIds.add(value.getLong("material"));

                DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
                // Header fields, the cost account and the attached orgs come from the current log,
                // whose org may differ from the other logs of its group. Each bill then gets one
                // entry built from the same log.
                createNewBill(updateBill, value, i++, matIds, trackNumberSettings, orgCostAccounts);
                DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
                Boolean isTrackUpdate = Boolean.FALSE;
                DynamicObject entry = entrys.addNew();
                entry.set("material", value.getLong("material"));
                entry.set("configuredcode", value.getLong("configuredcode"));
                entry.set("tracknumber", value.getLong("tracknumber"));
                entry.set("salcalclogid", value.getLong("id"));

                // Overrides the iscalccurlevel TRUE set in createNewBill. The flag ends TRUE only
                // when the log's tracking number is non-empty by CadEmptyUtils.
                if (!CadEmptyUtils.isEmpty(value.getLong("tracknumber"))) isTrackUpdate = Boolean.TRUE;
                updateBill.set("iscalccurlevel", isTrackUpdate);
                updateBills.add(updateBill);
            }
        }

        return updateBills;
    }

    /**
     * 创建成本更新申请单
     * @param updateBill 更新申请单动态实体
     * @param targetData 待更新申请单的数据信息
     * @param i 申请单编码递增字段（系统时间有可能重复）
     * @param matIds 待更新的物料集合
     * @param trackNumberSettings 更新引用的参数
     * @param orgCostAccounts 组织-成本类型对应的成本核算体系
     */
    private void createNewBill(DynamicObject updateBill, DynamicObject targetData, int i, Set<Long> matIds,
                               DynamicObject[] trackNumberSettings, Map<String, Long> orgCostAccounts) {
        // Uses the number from the entity's code rule when one is returned. Otherwise the current
        // milliseconds and the counter are concatenated, e.g. millis 1234567890123 with i = 7
        // gives CBGX-12345678901237.
        String billNo = getCodeRuleNumber("cad_costupdatenew");
        // 编码规则为空时使用系统生成的字段代替
        if (StringUtils.isEmpty(billNo)) {
            billNo = "CBGX-" + String.valueOf(System.currentTimeMillis()) + i;
        }
        updateBill.set("billno", billNo);
        updateBill.set("srccosttype", targetData.getLong("costtype"));
        updateBill.set("targetcosttype", targetData.getLong("targetcosttype"));
        DynamicObjectCollection attachtargetcosttype = updateBill.getDynamicObjectCollection("attachtargetcosttype");
        // Looks up the cost account recorded by generateUpdateBill for org@targetcosttype. A
        // missing value becomes 0, and that same 0 is then used in the setting key and in the
        // cost-type-org query below.
        String key = targetData.getString("org") + '@' + targetData.getLong("targetcosttype");
        Long costAccountId = CadEmptyUtils.isEmpty(orgCostAccounts.get(key)) ? 0L : orgCostAccounts.get(key);
        String orgAccountKey = targetData.getString("org") + '@' + String.valueOf(costAccountId);
        List<Long> attachOrgIds = new ArrayList<>(16);
        // Scans every loaded tracking-number setting for ones whose org@costaccount equals this
        // bill's key. For each update entry whose material group covers the bill's material, it
        // collects the attached org ids. The same org can be added more than once.
        for (DynamicObject trackNumberSetting : trackNumberSettings) {
            if (orgAccountKey.equals(trackNumberSetting.getString("org.id") + '@' + trackNumberSetting.getString("costaccount.id"))) {
                DynamicObjectCollection entrys = trackNumberSetting.getDynamicObjectCollection("entryentityupdate");
                for (DynamicObject entry : entrys) {
                    // matInMatGrp runs one cached query for each update entry of a matching
                    // setting.
                    if (matInMatGrp(entry.getLong("matgrp.id"), matIds)) {
                        DynamicObjectCollection attachorgs = entry.getDynamicObjectCollection("attachorg");
                        for (DynamicObject attachorg : attachorgs) {
                            attachOrgIds.add(attachorg.getDynamicObject("fbasedataid").getLong("id"));
                        }
                    }
                }
            }
        }
        // Attached orgs bring in extra target cost types: cost-type-org rows under the same cost
        // account for those orgs. Orgs with multiple factories are matched on storageorgunit,
        // others on calorg. Rows must have bizstatus 1 and be valid at this moment.
        if (!CadEmptyUtils.isEmpty(attachOrgIds)) {
            Long orgId = targetData.getLong("org");
            boolean enableFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
            QFilter filter = new QFilter("costaccount", "=", costAccountId);
            if (enableFactory) {
                filter.and("storageorgunit", "in", attachOrgIds);
            } else {
                filter.and("calorg", "in", attachOrgIds);
            }
            filter.and("bizstatus", "=", "1");
            filter.and("effectdate", "<=", new Date());
            filter.and("invaliddate", ">", new Date());
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_bd_costtypeorg", "costtype", new QFilter[] {filter});
            List<Long> attachCostTypeIds = new ArrayList<>(16);
            for (DynamicObject dynamicObject : dynamicObjects) {
                attachCostTypeIds.add(dynamicObject.getLong("costtype"));
            }
            if (!CadEmptyUtils.isEmpty(attachCostTypeIds)) {
                // Cost types are loaded from cache and each becomes one row of the
                // attachtargetcosttype field. The result map is keyed by id, so a duplicated cost
                // type id yields a single row.
                Map<Object, DynamicObject> costTypes = BusinessDataServiceHelper.loadFromCache(attachCostTypeIds.toArray(), "cad_costtype");

                for (DynamicObject costType : costTypes.values()) {
                    DynamicObject entry = attachtargetcosttype.addNew();
                    entry.set("fbasedataid", costType);
                }
            }
        }

        // 直接写死物料分组
        updateBill.set("matgrpstd", 730148448254487552L);
        // Fixed header values: the bill names specific materials, is not an all-material update,
        // and is created with billstatus C and updatestatus N. The iscalccurlevel value set here
        // is replaced later in generateUpdateBill.
        updateBill.set("isspecifymaterial", Boolean.TRUE);
        updateBill.set("iscalccurlevel", Boolean.TRUE);
        updateBill.set("isallupdate", Boolean.FALSE);
        updateBill.set("billstatus", "C");
        updateBill.set("updatestatus", "N");
        // Creator, modifier and auditor are all the current user, and all three share one
        // timestamp.
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date date = TimeServiceHelper.now();
        updateBill.set("creator", userId);
        updateBill.set("createtime", date);
        updateBill.set("modifier", userId);
        updateBill.set("modifytime", date);
        updateBill.set("auditor", userId);
        updateBill.set("auditdate", date);
        // The period is the one containing today under the cost account resolved from the target
        // cost type.
        updateBill.set("period", PeriodHelper.getPeriodByDate(new Date(), CostUpdateHelper.getCostAccountByCostType(targetData.getLong("targetcosttype"))).getLong("id"));
    }

    /**
     * True only when every material id has a detail row in the given material group. The cached
     * load returns one object per matching row, and that count must equal the number of materials;
     * with one material, exactly one row is needed. Empty matIds returns false without a query.
     */
    private boolean matInMatGrp(Long matGrpId, Set<Long> matIds) {
        if (CadEmptyUtils.isEmpty(matIds)) return false;
        QFilter[] filters = new QFilter[] {new QFilter("group", "=", matGrpId), new QFilter("material", "in", matIds)};
        Map<Object, DynamicObject> results = BusinessDataServiceHelper.loadFromCache("bd_materialgroupdetail", "material", filters);
        return matIds.size() == results.size();
    }

    /**
     * Asks the code-rule service for the entity's next number, passing a blank object of that type
     * as the data the rule reads. When ServiceFactory returns no service, the implementation class
     * is created by name through TypesContainer.
     */
    private String getCodeRuleNumber(String entityId) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        if (codeRuleService == null) {
            codeRuleService = (ICodeRuleService) TypesContainer.createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
        }
        DynamicObject obj = new DynamicObject(dataEntityType);
        return codeRuleService.getNumber(entityId, obj, null);
    }


    /**
     * 卷算方法
     * @param filter 查询条件
     * @param isAutoCalc 是否自动卷算
     * @param progressId 进度id
     * @return 查询到的卷算日志id
     */
    private List<Long> executeCalc(QFilter filter, Boolean isAutoCalc,String progressId) {
        // Progress step 1 of 5 is reported before the stale-status cleanup, and step 2 before the
        // query. Both calls do nothing when there is no progress id.
        refreshProgress(ResManager.loadKDString("处理状态为运行中的异常数据", "StdCostServiceImpl_2", "macc-cad-mservice", new Object[0]),
                1, 5, Boolean.FALSE, progressId);
        //更新卷算日志，防止出现有卷算没有走完，或者运行当中，但是没有运行的情况，导致下次无法卷算
        StdCalculateHelper.updateDataStatus();
        // The query passes STDCALCBATCH_BILLCOUNT as its row limit and sets no order. One run
        // therefore handles at most that many logs, which also makes the partition below a single
        // batch. Logs beyond the limit wait for a later run.
        refreshProgress(ResManager.loadKDString("获取销售订单", "StdCostServiceImpl_3", "macc-cad-mservice", new Object[0]),
                2, 5, Boolean.FALSE, progressId);
        // 查询规则符合条件的数据
        DynamicObjectCollection stdCalcLogs = QueryServiceHelper.query("sca_salorderstdcalclog",
                "id,org,manuorg,costtype,costtype.currency.priceprecision priceprecision,salorderno,salorderseq,salorderentryid,operationtype,material,auxpty,configuredcode,tracknumber" +
                        ",salorderaudittime,status,srcbill",
                new QFilter[]{filter},
                null, STDCALCBATCH_BILLCOUNT);
        logger.info("标准成本卷算重新执行,当前执行时间==>{},获取此次查询范围 ==>{},本次查询条数==>{}", new Date(), filter, stdCalcLogs.size());
        List<Long> salOrderIds = DynamicObjectHelper.getIdList(stdCalcLogs, "id");
        // Returning the empty list tells the caller nothing was fetched. No end-of-run progress
        // step is reported in that case.
        if (CadEmptyUtils.isEmpty(salOrderIds)) return salOrderIds;

        // Manual runs are capped at 50 logs. Progress is moved to its end before the business
        // exception is thrown, and at that point no log has been calculated or marked.
        if(!isAutoCalc) {
        	if(salOrderIds.size() > 50) {
        		refreshProgress(ResManager.loadKDString("卷算结束", "StdCostServiceImpl_4", "macc-cad-mservice", new Object[0]),
        				-1, 0, Boolean.FALSE, progressId);
        		throw new KDBizException(ResManager.loadKDString("请最多选择50条。","StdCostServiceImpl_5", "macc-cad-mservice", new Object[0]));
        	}
        }

        // Tracking-rule results are computed once for all fetched logs and shared by every batch
        // below.
        Map<Long, Set<Long>> orgOrderEntryIdMap = getOrgOrderEntryIdMap(DynamicObjectHelper.getIdList(stdCalcLogs, "org"),
                DynamicObjectHelper.getIdList(stdCalcLogs, "salorderentryid"));
        List<Long> notCalcSalOrderLogEntryIds = new ArrayList<>(16);
        // 销售订单卷算批次号
        int[] batch = new int[]{1};
        // Single timestamp used as the calculation date for every log when
        // SALORDERLOG_REFRESHTRANSMITTIME is on. All logs of a cost type then fall into one date
        // group.
        Date sysCalcDate = new Date();
        logger.info("stdcalcparam->log_refreshTransmitTime->SALORDERLOG_REFRESHTRANSMITTIME：{}", SALORDERLOG_REFRESHTRANSMITTIME);

        // The grouping maps are rebuilt for each partition, so nothing but the tracking-rule map
        // and the rejected list carries across batches.
        Lists.partition(stdCalcLogs, STDCALCBATCH_BILLCOUNT).forEach(list -> {
            refreshProgress(String.format(ResManager.loadKDString("第%s批销售订单卷算", "StdCostServiceImpl_6", "macc-cad-mservice", new Object[0]), batch[0]),
                    3, 5, Boolean.FALSE, progressId);
            // 数据预处理
            // 根据成本类型、销售订单审核日期进行分组
            Map<Long, Map<Date, List<DynamicObject>>> costTypeSalOrderInfoMap = new HashMap<>(16);
            // 缓存成本类型信息，key：成本类型，value：生产组织
            Map<Long, Long> costTypeManuOrgMap = new HashMap<>(16);
            // 缓存价格精度，key：成本类型，value：精度
            Map<Long, Integer> costTypePrecisionMap = new HashMap<>(16);
            // 按照成本类型分组
            for (DynamicObject stdCalcLog : list) {
                long costType = stdCalcLog.getLong("costtype");
                long manuOrg = stdCalcLog.getLong("manuorg");
                //开启刷新传递时间时，以执行时间作为统一日期参数
                Date salOrderAuditTime=SALORDERLOG_REFRESHTRANSMITTIME?sysCalcDate:stdCalcLog.getDate("salorderaudittime");
                // Groups by cost type, then by the exact Date value. Logs with different audit
                // timestamps form separate groups and separate calculations, even within one day.
                Map<Date, List<DynamicObject>> salOrderInfoMap = costTypeSalOrderInfoMap.computeIfAbsent(stdCalcLog.getLong("costtype"), p -> new HashMap<>());
                salOrderInfoMap.computeIfAbsent(salOrderAuditTime, p -> new ArrayList<>()).add(stdCalcLog);
                // The first log seen for a cost type supplies the price precision and production
                // org used for every group of that cost type.
                if (costTypePrecisionMap.get(costType) == null) {
                    costTypePrecisionMap.put(costType, stdCalcLog.getInt("priceprecision"));
                }
                if (!costTypeManuOrgMap.containsKey(costType)) {
                    costTypeManuOrgMap.put(costType, manuOrg);
                }
            }

            refreshProgress(ResManager.loadKDString("卷算预处理", "StdCostServiceImpl_7", "macc-cad-mservice", new Object[0]),
                    3, 5, Boolean.FALSE, progressId);
            // 遍历map，一个成本类型和一个生产组织

            // 获取成本类型id/name集合
            Map<Long, String> costTypeInfoMap = getCostTypeInfo(costTypeSalOrderInfoMap.keySet());
            for (Map.Entry<Long, Map<Date, List<DynamicObject>>> costTypeSalOrderInfo : costTypeSalOrderInfoMap.entrySet()) {
                Long costType = costTypeSalOrderInfo.getKey();
                Map<Date, List<DynamicObject>> salOrderInfoMap = costTypeSalOrderInfo.getValue();// key:日期,value:卷算日志集合
                for (Map.Entry<Date, List<DynamicObject>> salOrderInfo : salOrderInfoMap.entrySet()) {
                    Date calcDate = salOrderInfo.getKey();
                    List<DynamicObject> salOrders = salOrderInfo.getValue();
                    if (CadEmptyUtils.isEmpty(salOrders)) continue;
                    List<Map<Long, List<DynamicObject>>> resultMapList = new ArrayList<>(10);
                    Map<Long, List<DynamicObject>> resultMap = null;
                    for (DynamicObject salOrder : salOrders) {
                        // Splits one date group into maps keyed by configured code. The size test
                        // runs before each add, so a map is closed only after it holds more than
                        // STDCALCBATCH_CONFIGCODE codes. With 50, a map collects up to 51 codes,
                        // and the next log opens a new map even if its code is already in the old
                        // one, so one code can appear in two maps.
                        if (resultMap == null || resultMap.size() > STDCALCBATCH_CONFIGCODE) {
                            resultMap = new HashMap<>(16);
                            resultMapList.add(resultMap);
                        }
                        long configuredCode = salOrder.getLong("configuredcode");
                        resultMap.computeIfAbsent(configuredCode, p -> new ArrayList<>()).add(salOrder);
                    }
                    // With isAddNum TRUE, each of these progress calls adds nowComplete to both
                    // the completed count and the total. The bar moves forward without reaching
                    // its end.
                    refreshProgress(String.format(ResManager.loadKDString("成本类型：%s 正在进行卷算", "StdCostServiceImpl_8", "macc-cad-mservice", new Object[0]),
                            costTypeInfoMap.get(costType)), 1, 0, Boolean.TRUE, progressId);
                    int count = 1;
                    for (Map<Long, List<DynamicObject>> result : resultMapList) {
                        logger.info("成本类型：{}，第 {} 批次计算开始。", costType, count);
                        refreshProgress(String.format(ResManager.loadKDString("第%s批次正在进行卷算", "StdCostServiceImpl_9", "macc-cad-mservice", new Object[0]), count),
                                1, 0, Boolean.TRUE, progressId);
                        // key:物料+配置号的keycol，value:跟踪号id集合
                        Map<String, Set<Long>> matConfigCodeTrackNumMap = new HashMap<>(16);
                        // Per-map collections: materialIds and salOrderLogEntryIds feed the
                        // calculation, keycolSalOrderIdMap lets lock failures drop the right
                        // entries, and wizardMatScopInfos holds one descriptor per eligible log.
                        List<Long> materialIds = new ArrayList<>(100);
                        List<Long> salOrderLogEntryIds = new ArrayList<>(100);
                        Map<String, List<Long>> keycolSalOrderIdMap = new HashMap<>(16);
                        List<String> wizardMatScopInfos = new ArrayList<>(10);
                        Long manuOrg = costTypeManuOrgMap.get(costType);

                        // First pass applies the tracking rule. Logs whose source is not
                        // sm_salorder always pass; sales-order logs pass only if their entry id is
                        // in their org's set. Rejected entry ids go to the list shared by all
                        // batches.
                        for (List<DynamicObject> resDyo : result.values()) {
                            resDyo.forEach(salOrder -> {
                                Long org = salOrder.getLong("org");

                                long salOrderEntryId = salOrder.getLong("salorderentryid");

                                long material = salOrder.getLong("material");

                                Set<Long> orderEntryIds = orgOrderEntryIdMap.get(org);
                                if ((!CadEmptyUtils.isEmpty(orderEntryIds) && orderEntryIds.contains(salOrderEntryId)) || !"sm_salorder".equals(salOrder.getString("srcbill"))) {
                                    materialIds.add(material);

                                    salOrderLogEntryIds.add(salOrderEntryId);
                                } else
                                    notCalcSalOrderLogEntryIds.add(salOrderEntryId);
                            });
                        }

                        // Attribute letters are looked up for the eligible materials under the
                        // cost type's production org.
                        Map<Long, String> matProInfoMap = getMatProInfoMap(manuOrg, materialIds);

                        Map<String, Object> coEntryKeycolMap = new HashMap<>(16);

                        for (List<DynamicObject> resDyo : result.values()) {
                            resDyo.forEach(salOrder -> {
                                //不满足跟踪号卷算规则,忽略掉
                                long salOrderEntryId = salOrder.getLong("salorderentryid");
                                // The check runs against the shared rejected list, so it also
                                // skips any log whose entry id was rejected in an earlier map or
                                // batch.
                                if (notCalcSalOrderLogEntryIds.contains(salOrderEntryId)) return;
                                long material = salOrder.getLong("material");
                                long auxpty = salOrder.getLong("auxpty");
                                long configuredcode = salOrder.getLong("configuredcode");
                                long trackNumber = salOrder.getLong("tracknumber");
                                // A material with no production info row gets a single space as
                                // its attribute.
                                String materialAttr = matProInfoMap.get(material) == null ? " " : matProInfoMap.get(material);

                                // One map is reused for every log and cleared each time. calcKey
                                // is built from material and configured code before tracknumber is
                                // added. calcKey therefore groups logs by material and
                                // configuration, while calcKeyForTrack also separates tracking
                                // numbers.
                                coEntryKeycolMap.clear();
                                coEntryKeycolMap.put("material", material);
                                coEntryKeycolMap.put("configuredcode", configuredcode);
                                Keycol calcKey = CalcKeyHelper.getCalcKey(coEntryKeycolMap, new ArrayList<>(), true);

                                coEntryKeycolMap.put("tracknumber", trackNumber);
                                Keycol calcKeyForTrack = CalcKeyHelper.getCalcKey(coEntryKeycolMap, new ArrayList<>(), true);

                                // Tracking numbers are gathered per material-and-configuration
                                // keycol. This map's keys are what gets locked and calculated, and
                                // keycolSalOrderIdMap maps each keycol back to the entry ids it
                                // covers.
                                matConfigCodeTrackNumMap.computeIfAbsent(calcKey.getKeycol(), t -> new HashSet<>()).add(trackNumber);
                                keycolSalOrderIdMap.computeIfAbsent(calcKey.getKeycol(), p -> new ArrayList<>()).add(salOrderEntryId);
                                // Descriptor fields joined by @: material, aux property,
                                // configured code, tracking number, a space, 0, attribute letter,
                                // the keycol with tracking number, and the keycol without it. For
                                // example, 5001@0@0@77@ @0@A@kt@k, with kt and k standing for the
                                // two keycols.
                                String matScopInfo = material + "@" + auxpty + "@" + configuredcode + "@" + trackNumber + "@" + " " + "@"
                                        + '0' + "@" + materialAttr + "@" + calcKeyForTrack.getKeycol() + "@" + calcKey.getKeycol();
                                wizardMatScopInfos.add(matScopInfo);
                            });
                        }
                        // When nothing in this map is eligible, no lock is taken and no
                        // calculation runs.
                        if (CadEmptyUtils.isEmpty(materialIds) || CadEmptyUtils.isEmpty(salOrderLogEntryIds)) continue;
                        // 加锁，判断哪些keycol不能卷累
                        RedisBatchLock redisBatchLock = new RedisBatchLock("stdcalc",
                                costType, matConfigCodeTrackNumMap.keySet(), "sca");
                        // Locks each keycol under this cost type. Keys already held elsewhere come
                        // back as failures and are removed from the calculation and from the entry
                        // ids. Those logs are not touched by this batch.
                        redisBatchLock.lock();
                        Set<String> lockFailedKeys = redisBatchLock.getLockFailedKeys();
                        if (!CadEmptyUtils.isEmpty(lockFailedKeys)) {
                            logger.info("成本类型：{}，物料keycol：{}，已在进行销售订单成本卷算，请稍后执行。", costType, lockFailedKeys);
                        }
                        for (String lockFailedKey : lockFailedKeys) {
                            matConfigCodeTrackNumMap.remove(lockFailedKey);
                            List<Long> salOrderIdsList = keycolSalOrderIdMap.get(lockFailedKey);
                            if (CadEmptyUtils.isEmpty(salOrderIdsList)) continue;
                            salOrderLogEntryIds.removeAll(salOrderIdsList);
                        }
                        // If every key failed to lock, nothing is calculated and nothing is
                        // unlocked, since no key in the map was acquired.
                        if (CadEmptyUtils.isEmpty(matConfigCodeTrackNumMap)) {
                            logger.info("成本类型：{}，本批次没有需要计算的物料和配置号，计算结束。", costType);
                            continue;
                        }
                        // From here doBatchCalc owns the lock and releases the remaining keys in
                        // its finally block, whether the calculation succeeds or fails.
                        doBatchCalc(costType, manuOrg, materialIds, new ArrayList<>(result.keySet()),
                                costTypePrecisionMap.get(costType), calcDate, matConfigCodeTrackNumMap, salOrderLogEntryIds, wizardMatScopInfos, redisBatchLock);
                        // count advances only after a map is calculated, so a skipped map shares
                        // its batch number with the next one in the log lines.
                        logger.info("成本类型：{}，第 {} 批次计算结束。", costType, count++);
                    }
                }
            }
            batch[0]++;
        });

        // 不满足跟踪号卷算规则时，回写卷算日志失败原因
        if (!CadEmptyUtils.isEmpty(notCalcSalOrderLogEntryIds)) {
            // Written once, after all batches, with status 05 and the tracking-rule reason.
            StdCalculateHelper.updateLogStatusInfo(notCalcSalOrderLogEntryIds, "05", ResManager.loadKDString("不满足跟踪号卷算规则", "StdCostServiceImpl_1", "macc-cad-mservice", new Object[0]), Boolean.TRUE);
        }

        // nowComplete -1 moves the completed count up to the total, ending the progress display.
        refreshProgress(ResManager.loadKDString("卷算后处理", "StdCostServiceImpl_10", "macc-cad-mservice", new Object[0]),
                -1, 0, Boolean.FALSE, progressId);

        return salOrderIds;
    }

    /**
     * Same flow as executeCalc with three differences. Audit time always decides the date group. A
     * manual run over 50 rows raises without moving progress. Each configured code inside a map is
     * locked and calculated as its own unit.
     */
    private List<Long> executeCalcForSingle(QFilter filter, Boolean isAutoCalc, String progressId) {
        refreshProgress(ResManager.loadKDString("处理状态为运行中的异常数据", "StdCostServiceImpl_2", "macc-cad-mservice", new Object[0]),
                1, 5, Boolean.FALSE, progressId);
        //更新卷算日志，防止出现有卷算没有走完，或者运行当中，但是没有运行的情况，导致下次无法卷算
        StdCalculateHelper.updateDataStatus();
        refreshProgress(ResManager.loadKDString("获取销售订单", "StdCostServiceImpl_3", "macc-cad-mservice", new Object[0]),
                2, 5, Boolean.FALSE, progressId);
        // 查询规则符合条件的数据
        DynamicObjectCollection stdCalcLogs = QueryServiceHelper.query("sca_salorderstdcalclog",
                "id,org,manuorg,costtype,costtype.currency.priceprecision priceprecision,salorderno,salorderseq,salorderentryid,operationtype,material,auxpty,configuredcode,tracknumber" +
                        ",salorderaudittime,status,srcbill",
                new QFilter[]{filter},
                null, STDCALCBATCH_BILLCOUNT);
        logger.info("标准成本卷算重新执行,当前执行时间==>{},获取此次查询范围 ==>{},本次查询条数==>{}", new Date(), filter, stdCalcLogs.size());
        List<Long> salOrderIds = DynamicObjectHelper.getIdList(stdCalcLogs, "id");
        if (CadEmptyUtils.isEmpty(salOrderIds)) return salOrderIds;

        if(!isAutoCalc) {
            if(salOrderIds.size() > 50) {
                throw new KDBizException(ResManager.loadKDString("请最多选择50条","StdCostServiceImpl_11", "macc-cad-mservice", new Object[0]));
            }
        }

        Map<Long, Set<Long>> orgOrderEntryIdMap = getOrgOrderEntryIdMap(DynamicObjectHelper.getIdList(stdCalcLogs, "org"),
                DynamicObjectHelper.getIdList(stdCalcLogs, "salorderentryid"));
        List<Long> notCalcSalOrderLogEntryIds = new ArrayList<>(16);
        // 销售订单卷算批次号
        int[] batch = new int[]{1};
        Lists.partition(stdCalcLogs, STDCALCBATCH_BILLCOUNT).forEach(list -> {
            refreshProgress(String.format(ResManager.loadKDString("第%s批销售订单卷算", "StdCostServiceImpl_6", "macc-cad-mservice", new Object[0]), batch[0]),
                    3, 5, Boolean.FALSE, progressId);
            // 数据预处理
            // 根据成本类型、销售订单审核日期进行分组
            Map<Long, Map<Date, List<DynamicObject>>> costTypeSalOrderInfoMap = new HashMap<>(16);
            // 缓存成本类型信息，key：成本类型，value：生产组织
            Map<Long, Long> costTypeManuOrgMap = new HashMap<>(16);
            // 缓存价格精度，key：成本类型，value：精度
            Map<Long, Integer> costTypePrecisionMap = new HashMap<>(16);
            // 按照成本类型分组
            for (DynamicObject stdCalcLog : list) {
                long costType = stdCalcLog.getLong("costtype");
                long manuOrg = stdCalcLog.getLong("manuorg");
                // The transmit-time flag is not read here, so logs are always grouped by their own
                // audit time.
                Date salOrderAuditTime = stdCalcLog.getDate("salorderaudittime");
                Map<Date, List<DynamicObject>> salOrderInfoMap = costTypeSalOrderInfoMap.computeIfAbsent(stdCalcLog.getLong("costtype"), p -> new HashMap<>());
                salOrderInfoMap.computeIfAbsent(salOrderAuditTime, p -> new ArrayList<>()).add(stdCalcLog);
                if (costTypePrecisionMap.get(costType) == null) {
                    costTypePrecisionMap.put(costType, stdCalcLog.getInt("priceprecision"));
                }
                if (!costTypeManuOrgMap.containsKey(costType)) {
                    costTypeManuOrgMap.put(costType, manuOrg);
                }
            }

            refreshProgress(ResManager.loadKDString("卷算预处理", "StdCostServiceImpl_7", "macc-cad-mservice", new Object[0]),
                    3, 5, Boolean.FALSE, progressId);
            // 遍历map，一个成本类型和一个生产组织

            // 获取成本类型id/name集合
            Map<Long, String> costTypeInfoMap = getCostTypeInfo(costTypeSalOrderInfoMap.keySet());
            for (Map.Entry<Long, Map<Date, List<DynamicObject>>> costTypeSalOrderInfo : costTypeSalOrderInfoMap.entrySet()) {
                Long costType = costTypeSalOrderInfo.getKey();
                Map<Date, List<DynamicObject>> salOrderInfoMap = costTypeSalOrderInfo.getValue();// key:日期,value:卷算日志集合
                for (Map.Entry<Date, List<DynamicObject>> salOrderInfo : salOrderInfoMap.entrySet()) {
                    Date calcDate = salOrderInfo.getKey();
                    List<DynamicObject> salOrders = salOrderInfo.getValue();
                    if (CadEmptyUtils.isEmpty(salOrders)) continue;
                    List<Map<Long, List<DynamicObject>>> resultMapList = new ArrayList<>(10);
                    Map<Long, List<DynamicObject>> resultMap = null;
                    for (DynamicObject salOrder : salOrders) {
                        if (resultMap == null || resultMap.size() > STDCALCBATCH_CONFIGCODE) {
                            resultMap = new HashMap<>(16);
                            resultMapList.add(resultMap);
                        }
                        long configuredCode = salOrder.getLong("configuredcode");
                        resultMap.computeIfAbsent(configuredCode, p -> new ArrayList<>()).add(salOrder);
                    }
                    refreshProgress(String.format(ResManager.loadKDString("成本类型：%s 正在进行卷算", "StdCostServiceImpl_8", "macc-cad-mservice", new Object[0]),
                            costTypeInfoMap.get(costType)), 1, 0, Boolean.TRUE, progressId);
                    int count = 1;
                    for (Map<Long, List<DynamicObject>> result : resultMapList) {
                        // Each configured code in the map runs on its own. The collections below
                        // are rebuilt per code and doBatchCalc is called once per code, so count
                        // and the progress steps advance per code.
                        for (Map.Entry<Long, List<DynamicObject>> mapSingle : result.entrySet()) {
                            logger.info("成本类型：{}，第 {} 批次计算开始。", costType, count);
                            refreshProgress(String.format(ResManager.loadKDString("第%s批次正在进行卷算", "StdCostServiceImpl_9", "macc-cad-mservice", new Object[0]), count),
                                    1, 0, Boolean.TRUE, progressId);
                            // key:物料+配置号的keycol，value:跟踪号id集合
                            Map<String, Set<Long>> matConfigCodeTrackNumMap = new HashMap<>(16);
                            List<Long> materialIds = new ArrayList<>(100);
                            List<Long> salOrderLogEntryIds = new ArrayList<>(100);
                            Map<String, List<Long>> keycolSalOrderIdMap = new HashMap<>(16);
                            List<String> wizardMatScopInfos = new ArrayList<>(10);
                            Long manuOrg = costTypeManuOrgMap.get(costType);

                            mapSingle.getValue().forEach(salOrder -> {
                                Long org = salOrder.getLong("org");

                                long salOrderEntryId = salOrder.getLong("salorderentryid");

                                long material = salOrder.getLong("material");

                                Set<Long> orderEntryIds = orgOrderEntryIdMap.get(org);
                                if ((!CadEmptyUtils.isEmpty(orderEntryIds) && orderEntryIds.contains(salOrderEntryId)) || !"sm_salorder".equals(salOrder.getString("srcbill"))) {
                                    materialIds.add(material);

                                    salOrderLogEntryIds.add(salOrderEntryId);
                                } else
                                    notCalcSalOrderLogEntryIds.add(salOrderEntryId);
                            });

                            Map<Long, String> matProInfoMap = getMatProInfoMap(manuOrg, materialIds);

                            mapSingle.getValue().forEach(salOrder -> {
                                //不满足跟踪号卷算规则,忽略掉
                                long salOrderEntryId = salOrder.getLong("salorderentryid");
                                if (notCalcSalOrderLogEntryIds.contains(salOrderEntryId)) return;
                                long material = salOrder.getLong("material");
                                long auxpty = salOrder.getLong("auxpty");
                                long configuredcode = salOrder.getLong("configuredcode");
                                long trackNumber = salOrder.getLong("tracknumber");
                                // A material with no production info row gives null here, and
                                // string concatenation writes it as null in the descriptor.
                                String materialAttr = matProInfoMap.get(material);

                                // A fresh key map per log, holding only material and configured
                                // code. No tracking-number keycol is built on this path.
                                Map<String, Object> coEntryKeycolMap = new HashMap<>(16);
                                coEntryKeycolMap.put("material", material);
                                coEntryKeycolMap.put("configuredcode", salOrder.getLong("configuredcode"));
                                Keycol calcKey = CalcKeyHelper.getCalcKey(coEntryKeycolMap, new ArrayList<>(), true);

                                matConfigCodeTrackNumMap.computeIfAbsent(calcKey.getKeycol(), t -> new HashSet<>()).add(trackNumber);
                                keycolSalOrderIdMap.computeIfAbsent(calcKey.getKeycol(), p -> new ArrayList<>()).add(salOrderEntryId);
                                // Same descriptor layout as the grouped path up to the attribute
                                // letter, then a single 0 in place of both keycols.
                                String matScopInfo = material + "@" + auxpty + "@" + configuredcode + "@" + trackNumber + "@" + " " + "@"
                                        + '0' + "@" + materialAttr + "@" + "0";
                                wizardMatScopInfos.add(matScopInfo);
                            });
                            if (CadEmptyUtils.isEmpty(materialIds) || CadEmptyUtils.isEmpty(salOrderLogEntryIds))
                                continue;
                            // 加锁，判断哪些keycol不能卷累
                            RedisBatchLock redisBatchLock = new RedisBatchLock("stdcalc",
                                    costType, matConfigCodeTrackNumMap.keySet(), "sca");
                            // Lock handling is the same as in executeCalc. Here every locked
                            // keycol shares the one configured code being processed.
                            redisBatchLock.lock();
                            Set<String> lockFailedKeys = redisBatchLock.getLockFailedKeys();
                            if (!CadEmptyUtils.isEmpty(lockFailedKeys)) {
                                logger.info("成本类型：{}，物料keycol：{}，已在进行销售订单成本卷算，请稍后执行。", costType, lockFailedKeys);
                            }
                            for (String lockFailedKey : lockFailedKeys) {
                                matConfigCodeTrackNumMap.remove(lockFailedKey);
                                List<Long> salOrderIdsList = keycolSalOrderIdMap.get(lockFailedKey);
                                if (CadEmptyUtils.isEmpty(salOrderIdsList)) continue;
                                salOrderLogEntryIds.removeAll(salOrderIdsList);
                            }
                            if (CadEmptyUtils.isEmpty(matConfigCodeTrackNumMap)) {
                                logger.info("成本类型：{}，本批次没有需要计算的物料和配置号，计算结束。", costType);
                                continue;
                            }
                            doBatchCalc(costType, manuOrg, materialIds, Lists.newArrayList(mapSingle.getKey()),
                                    costTypePrecisionMap.get(costType), calcDate, matConfigCodeTrackNumMap, salOrderLogEntryIds, wizardMatScopInfos, redisBatchLock);
                            logger.info("成本类型：{}，第 {} 批次计算结束。", costType, count++);
                        }
                    }
                }
            }
            batch[0]++;
        });

        // 不满足跟踪号卷算规则时，回写卷算日志失败原因
        if (!CadEmptyUtils.isEmpty(notCalcSalOrderLogEntryIds)) {
            StdCalculateHelper.updateLogStatusInfo(notCalcSalOrderLogEntryIds, "05", ResManager.loadKDString("不满足跟踪号卷算规则", "StdCostServiceImpl_1", "macc-cad-mservice", new Object[0]), Boolean.TRUE);
        }

        refreshProgress(ResManager.loadKDString("卷算后处理", "StdCostServiceImpl_10", "macc-cad-mservice", new Object[0]),
                -1, 0, Boolean.FALSE, progressId);

        return salOrderIds;
    }


    /**
     * For each org whose tracking setting has istrack true, this method deserializes the saved
     * filter_tag condition and builds a QFilter on sm_salorder from it. It keeps the given entry
     * ids that the rule matches. Entry ids are not split by org, so each org's rule runs over all
     * the given entries, and callers then check the log's own entry id in its org's set.
     */
    private Map<Long, Set<Long>> getOrgOrderEntryIdMap(List<Long> orgIds, List<Long> orderEntryIds) {
        Map<Long, Set<Long>> orgOrderEntryIdMap = new HashMap<>(16);

        // 过滤掉跟踪号方案未启用的
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        orgFilter.and(new QFilter("istrack", "=", true));

        DynamicObjectCollection trackSettings = QueryServiceHelper.query("cad_tracknumber_setting", "org,filter_tag", new QFilter[] {orgFilter});

        for (DynamicObject trackSetting : trackSettings) {
            QFilter ruleFilter = null;

            Long org = trackSetting.getLong("org");

            String filterStr = trackSetting.getString("filter_tag");

            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            // FilterBuilder resolves the condition rows against the sales-order metadata. A null
            // condition, or one with no rows, leaves ruleFilter null.
            if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
                MainEntityType mainType = EntityMetadataCache.getDataEntityType("sm_salorder");
                FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
                filterBuilder.buildFilter();
                ruleFilter = filterBuilder.getQFilter();
            }
            // Several settings for one org add to the same set, so an entry that passes any of
            // them counts.
            orgOrderEntryIdMap.computeIfAbsent(org, p-> new HashSet<>()).addAll(getOrderEntryIds(orderEntryIds, ruleFilter));
        }

        return orgOrderEntryIdMap;

    }

    /**
     * Returns the entry ids among orderEntryIds whose sales order also satisfies ruleFilter, read
     * through the entryid alias of billentry.id.
     */
    private List<Long> getOrderEntryIds(List<Long> orderEntryIds, QFilter ruleFilter) {
        QFilter entryIdFilter = new QFilter("billentry.id", "in", orderEntryIds);
        DynamicObjectCollection salOrders = QueryServiceHelper.query("sm_salorder", "billentry.id entryid", new QFilter[]{entryIdFilter, ruleFilter});

        return DynamicObjectHelper.getIdList(salOrders, "entryid");
    }

    /**
     * 循环查询出来的物料信息，key:物料id，value:物料属性标识
     *
     * @param productOrg 生产组织
     * @param ids 物料id集合
     * @return map key:物料id，value:物料属性标识（A、B、C、D）
     */
    private Map<Long, String> getMatProInfoMap(Long productOrg, List<Long> ids) {
        // Reads the production org's production info rows for the given master ids, limited to
        // status C and enabled. Each material attribute code is mapped to a letter, and unlisted
        // codes fall back to B. When a material has several rows, the last row read wins.
        QFilter orgFilter = new QFilter("createorg", "=", productOrg);
        QFilter matInfoFilter = new QFilter("masterid", "in", ids);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");

        DataSet dataSet = QueryServiceHelper.queryDataSet("getMatProduceInfo", "bd_materialmftinfo", "masterid,materialattr"
                , new QFilter[]{orgFilter, matInfoFilter, statusFilter, enableFilter}, null);
        Map<Long, String> matProInfoMap = new HashMap<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long masterId = row.getLong("masterid");
            String materialAttr = row.getString("materialattr");
            String matprop = "";
            //基础物料中的物料属性匹配字典
            if ("10030".equals(materialAttr)) {
                matprop = "A";
            } else if ("10040".equals(materialAttr)) {
                matprop = "B";
            } else if ("10050".equals(materialAttr)) {
                matprop = "C";
            } else if ("10020".equals(materialAttr)) {
                matprop = "D";
            } else {
                matprop = "B";
            }
            matProInfoMap.put(masterId, matprop);
        }
        dataSet.close();
        return matProInfoMap;
    }

    /**
     * Builds an id-to-name map of the batch's cost types for progress text. The first name read
     * for an id is kept.
     */
    private Map<Long, String> getCostTypeInfo(Set<Long> ids) {
        Map<Long, String> costTypeIdNameMap = new HashMap<>(16);
        DynamicObjectCollection costTypes = QueryServiceHelper.query("cad_costtype", "id,name", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject costType : costTypes) {
            long id = costType.getLong("id");
            if (costTypeIdNameMap.containsKey(id)) continue;
            costTypeIdNameMap.put(id, costType.getString("name"));
        }
        return costTypeIdNameMap;
    }

    /**
     * @param costTypeId       成本类型id
     * @param manuOrg          生产组织id
     * @param materials        物料id集合
     * @param configCodeIds    配置号id集合
     * @param precision        价格精度
     * @param calcDate         计算日期
     * @param salOrderLogEntryIds 销售订单成本卷算明细分录id集合
     * @param wizardMatScopInfos 物料keycol列表
     * @param redisBatchLock 锁
     */
    private void doBatchCalc(Long costTypeId, Long manuOrg, List<Long> materials,
                             List<Long> configCodeIds, int precision, Date calcDate,
                             Map<String, Set<Long>> matConfigCodeTrackNumMap, List<Long> salOrderLogEntryIds,List<String> wizardMatScopInfos,
                             RedisBatchLock redisBatchLock) {
        // The status write, BOM fetch, calculation and result write-back share one try, so any
        // exception marks the batch's logs failed with its message. The finally always releases
        // the keycols this batch holds.
        try {
            // 更新销售订单记录状态为卷算中
            StdCalculateHelper.updateSalOrderLogs(salOrderLogEntryIds, null, "01", true, null, 0L);
            // 调用接口：根据生产组织和配置号获取物料清单
            List<String> configBomInfoJsStrList = StdCalculateHelper.getConfigBomInfoJsStrNew(manuOrg, configCodeIds, calcDate, true, Sets.newHashSetWithExpectedSize(16));
            if (CadEmptyUtils.isEmpty(configBomInfoJsStrList)) {
                // 未获取到物料清单时，更新销售订单记录状态为卷算失败，记录失败原因
                StdCalculateHelper.updateSalOrderLogs(salOrderLogEntryIds, null, "03", true, ResManager.loadKDString("制造产品选配接口未返回BOM结构信息", "StdCostServiceImpl_0", "macc-cad-mservice", new Object[0]), 0L);
                return;
            }

            // 调用卷算接口进行卷算
            StandCostCalcParam param = new StandCostCalcParam();
            param.setCalcDate(calcDate);
            param.setCostTypeId(String.valueOf(costTypeId));
            param.setPriceprecision(precision);
            param.setMatids(materials);
            Map<Long, List<String>> manuOrgConfigBomInfoJsStrList = new HashMap<>(16);
            manuOrgConfigBomInfoJsStrList.put(manuOrg, configBomInfoJsStrList);
            param.setManuOrgConfigBomInfoJsStrList(manuOrgConfigBomInfoJsStrList);
            param.setScopetype(1);
            param.setAppNum("sca");
            param.setTrackCalc(Boolean.TRUE);//走跟踪号卷算
            // 默认价格规则方案，成本类型配置了方案时使用成本类型的方案
            param.setPriceRuleScheme(1561685000242660352L);
            param.setWizardMatScopInfos(wizardMatScopInfos);
            // A price scheme configured on the cost type replaces the default set above. An empty
            // id keeps the default.
            Long priceSchemeId = StdCalculateHelper.getPriceSchemeId(costTypeId);
            if (!CadEmptyUtils.isEmpty(priceSchemeId)) {
                param.setPriceRuleScheme(priceSchemeId);
            }
            param.setMatConfigCodeTrackNumMap(matConfigCodeTrackNumMap);
            StandCostCalculateService standCostCalculateService = new StandCostCalculateService();
            // After the call, param carries the task id. It is used to read back which material,
            // configuration and tracking combinations produced results.
            standCostCalculateService.calculateForStruct(param);
            // 更新销售订单卷算记录状态
            List<String> existResultKcs = getExistResultKcs(param.getTaskId());
            // Logs are updated with the result keys, the task id and the report-link text.
            StdCalculateHelper.updateSalOrderLogs(salOrderLogEntryIds, existResultKcs, "", true, ResManager.loadKDString("联查跟踪号成本自动卷算报告","StdCostServiceImpl_12", "macc-cad-mservice", new Object[0]), param.getTaskId());
        } catch (Exception e) {
            logger.error("成本类型：{}，销售订单成本卷算失败。错误信息：{}", costTypeId, e);
            StdCalculateHelper.updateSalOrderLogs(salOrderLogEntryIds, null, "03", true, e.getMessage(), 0L);
        } finally {
            // Only the keys still in the map are released. Keys that failed to lock were removed
            // earlier and remain held by another run.
            redisBatchLock.unlock(matConfigCodeTrackNumMap.keySet());
        }
    }

    /**
     * Maps a calculation task record's status to a log status. Status 1 gives 01 and status 2
     * gives 03, taken from the first record with either. For other statuses, a nextpagepara JSON
     * whose successCount is empty gives 03. With no record, or none of these cases, the result is
     * 02.
     */
    private String getCalcLogStatus(long taskId) {
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObjectCollection records = QueryServiceHelper.query("cad_calctaskrecord", "status,nextpagepara", new QFilter[]{filter});

        for (DynamicObject record : records) {
            String status = record.getString("status");
            if ("1".equals(status)) {
                return "01";
            } else if ("2".equals(status)) {
                return "03";
            } else {
                String nextPagePara = record.getString("nextpagepara");
                if (!CadEmptyUtils.isEmpty(nextPagePara)) {
                    JSONObject jsonObject = JSONObject.fromObject(nextPagePara);
                    String successCount = jsonObject.getString("successCount");
                    if (CadEmptyUtils.isEmpty(successCount)) {
                        return "03";
                    }
                }
            }
        }
        return "02";
    }

    /**
     * 获取卷算成功的跟踪号物料
     * @param taskId 任务号
     * @return key:物料@辅助属性@配置号@跟踪号的集合
     */
    private List<String> getExistResultKcs(Long taskId) {
        // Only results of this task that have at least one entry row are counted. Each key joins
        // material, aux property, configured code and tracking number with @, e.g. 5001@0@0@77.
        // The list-based check keeps the first occurrence in query order.
        QFilter filter = new QFilter("task", "=", taskId);
        filter.and(new QFilter("entryentity.id", ">", 0L));
        DynamicObjectCollection results = QueryServiceHelper.query("cad_trackstdcalcresult", "id,material,auxproperty,configuredcode,tracknumber", new QFilter[]{filter});
        List<String> existResultMats = new ArrayList<>(10);
        for (DynamicObject result : results) {
            String material = result.getString("material");
            String auxproperty = result.getString("auxproperty");
            String configuredcode = result.getString("configuredcode");
            String tracknumber = result.getString("tracknumber");
            String key = material + "@" + auxproperty + "@" + configuredcode + "@" + tracknumber;
            if (existResultMats.contains(key)) continue;
            existResultMats.add(key);
        }
        return existResultMats;
    }

    /**
     * 获取查询条件
     *
     * @param orgs        核算组织
     * @param manuOrgs    生产组织
     * @return QFilter
     */
    private QFilter getQFilter(Set<Long> orgs, Set<Long> manuOrgs) {
        // Calculation pick-up filter: logs synced between TimeUtils' two month bounds, with status
        // 00, 03 or 04, fewer than 3 tries, in the given orgs, and in the given production orgs
        // when manuOrgs is non-empty. With the transmit-time flag on, logs without a transmit time
        // are also excluded.
        QFilter filter = new QFilter("syncdate", ">=", TimeUtils.getTime("month", LocalTime.MIN));
        filter.and("syncdate", "<=", TimeUtils.getTime("month", LocalTime.MAX));
        filter.and("status", "in", new String[]{"00", "03", "04"});
        filter.and("trytimes", "<", 3);
        filter.and("org", "in", orgs);
        if (SALORDERLOG_REFRESHTRANSMITTIME)
            filter.and("transmittime", "is not null", null);
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            filter.and("manuorg", "in", manuOrgs);
        }
        return filter;
    }

    /**
     * Builds the two update pick-up filters over one base: the month sync range, orgs, optional
     * production orgs, and a retry limit of 5. The limit rises to 10 when isNoTimes is true, which
     * doUpdate passes inside the 3:00–4:00 window.
     */
    private List<QFilter> getQFilterForUpdate(Set<Long> orgs, Set<Long> manuOrgs,boolean isNoTimes) {
        List<QFilter> result = Lists.newArrayList();
        QFilter filter = new QFilter("syncdate", ">=", TimeUtils.getTime("month", LocalTime.MIN));
        filter.and("syncdate", "<=", TimeUtils.getTime("month", LocalTime.MAX));
        filter.and("org", "in", orgs);
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            filter.and("manuorg", "in", manuOrgs);
        }
        if(!isNoTimes)
            filter.and("trytimes", "<", 5);
              else
            filter.and("trytimes", "<", 10);


        // 条件1：状态为02且操作类型为1；条件2：更新状态为F且操作类型为2
        QFilter qf1 = filter.copy();
        QFilter calcQF = new QFilter("status", "=", "02");

        calcQF.and("operationtype", "=", "1");
        qf1.and(calcQF);
        result.add(qf1);

        // The base is copied for each branch because and() changes the filter it is called on.
        // Without the copies, the status and operation-type conditions of one branch would also
        // land on the other and on the base.
        QFilter qf2 = filter.copy();
        QFilter updateQF = new QFilter("updatestatu", "=", "F");
        updateQF.and("operationtype", "=", "2");
        qf2.and(updateQF);
        result.add(qf2);

        logger.info(String.format("跟踪号卷算自动更新条件1:%s", qf1));
        logger.info(String.format("跟踪号卷算自动更新条件2:%s", qf2));
        return result;
    }

    /**
     * Reloads the three background parameters on every calculation call, and each value is parsed
     * as an integer. Any exception, such as a non-numeric value, is logged and ends the loop:
     * fields already set in this pass keep their new values, and the rest keep their previous
     * ones. A parameter that is absent leaves its field unchanged, and log_refreshTransmitTime is
     * on only for the value 1.
     */
    private void initStdCalcBatch() {
        QFilter filter = new QFilter("key", "in", new String[]{"stdCalcBatch_billCount", "stdCalcBatch_configCode", "log_refreshTransmitTime"});
        try {
            Map<Object, DynamicObject> params = BusinessDataServiceHelper.loadFromCache("cad_bgparam", "key,value", new QFilter[]{filter});
            for (Map.Entry<Object, DynamicObject> entry : params.entrySet()) {
                DynamicObject obj = entry.getValue();
                String key = obj.getString("key");
                String value = obj.getString("value");
                if ("stdCalcBatch_billCount".equals(key)) {
                    STDCALCBATCH_BILLCOUNT = Integer.parseInt(value);
                }
                if ("stdCalcBatch_configCode".equals(key)) {
                    STDCALCBATCH_CONFIGCODE = Integer.parseInt(value);
                }

                if ("log_refreshTransmitTime".equals(key)) {
                    SALORDERLOG_REFRESHTRANSMITTIME = Integer.parseInt(value) == 1;
                }

            }
        } catch (Exception e) {
            logger.error("获取批次失败。", e);
        }

    }

    /**
     * Progress exists only when the caller registered a progress object under progressId.
     * Automatic runs pass null and get no updates.
     */
    private void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum, String progressId) {
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            //不是前台调用且没传入
            return;
        }
        paramDto.setOpContent(opContent);
        // With isAddNum, the step is added to both the completed count and the total, so each call
        // extends the bar by one step. Otherwise nowComplete is the absolute position, e.g. step 2
        // of 5.
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
            paramDto.setTotal(paramDto.getTotal() + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        // total replaces the running total only when CadEmptyUtils does not treat it as empty.
        // Calls that should keep the current total pass 0.
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "StdCostServiceImpl_13", "macc-cad-mservice", new Object[0]));
        paramDto.setDurationTimes(0);
        // -1 is the end marker: after any total has been applied, the completed count is set equal
        // to the total, e.g. 7 of 7.
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
    }
}
