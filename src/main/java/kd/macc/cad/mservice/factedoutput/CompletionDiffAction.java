/*
 * Lists the entries of production in-bills, outsourced completion in-bills and completion in-bills
 * that no actual-output publishing bill of the accounting org and app number references, and gives
 * each one a reason. Each diff method loads its source rows and collects their entry ids. It then
 * left-joins those rows to the publishing bills on sourcebillentry and keeps the rows that found
 * no match. Those rows are joined to audited cost records and then checked for bill status,
 * excluded business types and inventory schemes, cost-center source lists and collection ranges,
 * and messages from the context's error map. The results go into the shared collect report, which
 * is then flagged as an error.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The completion context, its collect report and its arguments all come from the parent through
 * getCompletionContext. All three diff methods write into that same report, so diffs from several
 * bill kinds build up in one list.
 */
public class CompletionDiffAction extends AbstractCompletionAction {

    private final Log logger = LogFactory.getLog(CompletionDiffAction.class);

    private List<Long> roCostCenters = Lists.newArrayListWithExpectedSize(8);

    private List<Long> pzCostCenters = Lists.newArrayListWithExpectedSize(8);

    /**
     * Work-center ids that return a mismatch message in the completion and outsourced checks but
     * count as a match in the production in-bill check. notRoOrg and notRoAdmin play the same role
     * for the org and admin-org dimensions.
     */
    private List<Long> notRoWc = Lists.newArrayListWithExpectedSize(8);

    private List<Long> notRoOrg = Lists.newArrayListWithExpectedSize(8);

    private List<Long> notRoAdmin = Lists.newArrayListWithExpectedSize(8);

    /**
     * Work-center ids that count as a match in the completion and outsourced checks but return the
     * work-order-method message in the production in-bill check. roOrg and roAdmin do the same for
     * the other two dimensions.
     */
    private List<Long> roWc = Lists.newArrayListWithExpectedSize(8);

    private List<Long> roOrg = Lists.newArrayListWithExpectedSize(8);

    private List<Long> roAdmin = Lists.newArrayListWithExpectedSize(8);

    /**
     * Work-center ids that count as a match in all three checks. pzOrg and pzAdmin are the org and
     * admin-org counterparts.
     */
    private List<Long> pzWc = Lists.newArrayListWithExpectedSize(8);

    private List<Long> pzOrg = Lists.newArrayListWithExpectedSize(8);

    private List<Long> pzAdmin = Lists.newArrayListWithExpectedSize(8);

    /**
     * 任务上选中的成本中心维度
     */
    private List<Long> selectedWc = Lists.newArrayListWithExpectedSize(8);
    /**
     * Read together with selectedWc and selectedAdminOrg only when the context reports a single
     * selection. A row fails that check when none of its three dimension ids is in the matching
     * list.
     */
    private List<Long> selectedOrg = Lists.newArrayListWithExpectedSize(8);
    private List<Long> selectedAdminOrg = Lists.newArrayListWithExpectedSize(8);

    /**
     * 成本中心名称
     */
    private Map<Long, String> costCenterNameMap = Maps.newHashMapWithExpectedSize(32);


    /**
     * Fills the cost center source lists of the work order (RO), variety (PZ) and other methods'
     * cost centers and of the selected ones, the cost center names and collection ranges, then
     * lists the differences of the three receipt kinds; no business types or inventory schemes are
     * set as not collected.
     */
    @Override
    protected void doExecute() {
        CompletionArgs args = getCompletionContext().getCompletionArgs();
        String orgKey = String.valueOf(args.getAcctOrgId());
        getCompletionContext().getOrgMethodCostCenters().forEach((key, costCenters) -> {
            if (key.equals(orgKey + CostObjectEnum.BIZTYPE_RO.getValue())) {
                roCostCenters.addAll(costCenters);
            } else if (key.equals(orgKey + CostObjectEnum.BIZTYPE_PZ.getValue())) {
                pzCostCenters.addAll(costCenters);
            } else if (key.startsWith(orgKey)) {
                addSources(costCenters, notRoWc, notRoOrg, notRoAdmin);
            }
        });
        addSources(roCostCenters, roWc, roOrg, roAdmin);
        addSources(pzCostCenters, pzWc, pzOrg, pzAdmin);
        addSources(args.getCostCenterIds(), selectedWc, selectedOrg, selectedAdminOrg);
        QueryServiceHelper.query("cad_costcenter", "id,name", new QFilter[]{new QFilter("id", "in", args.getCostCenterIds())})
                .forEach(costCenter -> costCenterNameMap.put(costCenter.getLong("id"), costCenter.getString("name")));
        Map<Long, String> costCenterRangeMap = Maps.newHashMapWithExpectedSize(8);
        SysParamHelper.getInnerSys(args.getAcctOrgId(), args.getCostCenterIds(), args.getAppNum()).forEach((range, costCenters) ->
                costCenters.forEach(costCenter -> costCenterRangeMap.merge(costCenter, range, (a, b) -> a + "," + b)));
        int diffNum = diffScrk(null, null, costCenterRangeMap, args.getAppNum())
                + diffOutCompleteInOut(null, null, costCenterRangeMap, args.getAppNum())
                + diffCompleteInOut(null, null, costCenterRangeMap, args.getAppNum());
        getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("共有差异数据【%s】条。",
                "CompletionDiffAction_21", "macc-cad-mservice"), diffNum));
    }

    /** The work centers, business orgs and admin orgs whose data goes to the cost centers ("cad_costcentersource"). */
    private static void addSources(List<Long> costCenters, List<Long> workCenters, List<Long> orgs, List<Long> adminOrgs) {
        for (DynamicObject source : QueryServiceHelper.query("cad_costcentersource", "srctype,srcid",
                new QFilter[]{new QFilter("costcenter", "in", costCenters)})) {
            String srcType = source.getString("srctype");
            List<Long> target = "mpdm_workcentre".equals(srcType) ? workCenters : "bos_org".equals(srcType) ? orgs : adminOrgs;
            target.add(source.getLong("srcid"));
        }
    }

    /**
     * 差异清单->生产入库单
     */
    private int diffScrk(Map<String, Set<Long>> unNeedBillBizTypesMap,
            Map<String, Set<Long>> unNeedBillInvSchemesMap, Map<Long, String> costCenterRangeMap,
            String appNum) {
        // Collected diffs for production in-bills. Its size is the return value, so 0 means every
        // entry was matched or there was no source data.
        List<CollectDiff> scrkDiffs = Lists.newArrayListWithExpectedSize(8);
        DataSet scrkData = getScrkData();
        Set<Long> bizTypeIds = Sets.newHashSetWithExpectedSize(8);
        // When the map is null the set stays empty. When the map has no "im_productinbill" key,
        // get returns null, which is why the checks below test for null before calling contains.
        if (unNeedBillBizTypesMap != null) {
            bizTypeIds = unNeedBillBizTypesMap.get("im_productinbill");
        }
        Set<Long> invSchemeIds = Sets.newHashSetWithExpectedSize(8);
        if (unNeedBillInvSchemesMap != null) {
            invSchemeIds = unNeedBillInvSchemesMap.get("im_productinbill");
        }
        if (!scrkData.isEmpty()) {
            // 查询实际产量发布单据
            Set<Long> entryIds = Sets.newHashSetWithExpectedSize(32);
            // Entry ids are gathered from a copy so that scrkData itself is still available for
            // the left join below.
            DataSet copy = scrkData.copy();
            for (Row row : copy) {
                entryIds.add(row.getLong("entryid"));
            }
            // Returns only output bills of the context's accounting org and the given app number
            // whose sourcebillentry is one of these entries, with that single column selected.
            DataSet gjDataSet = getCompleteDataSet(entryIds, appNum);
            // 差异清与实际产量发布单据左关联->未查到实际产量发布单据的数据为差异
            DataSet resultDataSet = scrkData.leftJoin(gjDataSet)
                    .on("entryid", "sourcebillentry")
                    .select(scrkData.getRowMeta().getFieldNames(), gjDataSet.getRowMeta().getFieldNames())
                    .finish();
            if (!resultDataSet.isEmpty()) {
                // After the left join, sourcebillentry is empty for entries that no output bill
                // references. The filter keeps those rows and drops the matched ones, including
                // any rows duplicated because several output bills point at one entry.
                DataSet unMatchData = resultDataSet.filter("sourcebillentry is null or sourcebillentry = 0");
                // The copy is what gets joined with cost records, while unMatchData itself is
                // iterated to collect header ids.
                DataSet unMatchDataCopy = unMatchData.copy();

                Set<Long> srcIds = Sets.newHashSetWithExpectedSize(8);
                for (Row row : unMatchData) {
                    // These are header ids, not entry ids. Cost records are looked up and joined
                    // per bill, so every entry of one bill gets the same record status.
                    srcIds.add(row.getLong("id"));
                }
                DataSet costRecords = getCostRecords(srcIds);

                // The left join keeps unmatched rows that have no cost record. For those rows
                // recordstatus is empty, which triggers the record-not-found reason.
                unMatchDataCopy = unMatchDataCopy.leftJoin(costRecords)
                        .on("id", "bizbillid")
                        .select(unMatchDataCopy.getRowMeta().getFieldNames(),
                                costRecords.getRowMeta().getFieldNames())
                        .finish();

                for (Row row : unMatchDataCopy) {
                    String billStatus = row.getString("billstatus");
                    String recordStatus = row.getString("recordstatus");
                    Long bizType = row.getLong("biztype");
                    Long invScheme = row.getLong("invscheme");
                    // Reasons are added one after another instead of stopping at the first, so one
                    // entry can carry several, for example a not-audited reason followed by an
                    // excluded-business-type reason, each ending in ";".
                    StringBuilder reasonStr = new StringBuilder();
                    // The diff starts from the entry's bill number, line seq, bill-type tag and
                    // book date; only the reason is added later.
                    CollectDiff collectDiff = new CollectDiff(
                            row.getString("billno"),
                            row.getInteger("seq"),
                            row.getString("billtype"),
                            row.getDate("bookdate")
                    );
                    // Any bill status other than "C", including null, adds the not-audited reason.
                    if (!"C".equals(billStatus)) {
                        reasonStr.append(ResManager.loadKDString("单据状态不等于已审核", "CompletionDiffAction_2", "macc-cad-mservice", new Object[0])).append(";");
                    }
                    // getCostRecords only returns records whose status is "C", so an empty
                    // recordstatus here means the bill has no audited cost record.
                    if (StringUtils.isEmpty(recordStatus)) {
                        reasonStr.append(ResManager.loadKDString("未找到已审核的核算成本记录", "CompletionDiffAction_3", "macc-cad-mservice", new Object[0])).append(";");
                    } else if (!"C".equals(recordStatus)) {
                        reasonStr.append(ResManager.loadKDString("核算成本记录单据状态不等于已审核", "CompletionDiffAction_4", "macc-cad-mservice", new Object[0])).append(";");
                    }
                    // bizTypeIds is null when the map has no "im_productinbill" entry; the null
                    // test keeps contains from being called on it.
                    if (bizTypeIds != null && bizTypeIds.contains(bizType)) {
                        reasonStr.append(ResManager.loadKDString("业务类型设置为不归集", "CompletionDiffAction_5", "macc-cad-mservice", new Object[0])).append(";");
                    }
                    if (invSchemeIds != null && invSchemeIds.contains(invScheme)) {
                        reasonStr.append(ResManager.loadKDString("库存事务设置为不归集", "CompletionDiffAction_6", "macc-cad-mservice", new Object[0])).append(";");
                    }
                    //成本中心维度校验
                    String srcErrorMsg = checkCostCenterSrcScrt(costCenterRangeMap, row);
                    // The cost-center check returns at most one message, or null when every check
                    // passes. That message is followed by a full-width semicolon instead of the
                    // ASCII one used for the other reasons.
                    if (!StringUtils.isEmpty(srcErrorMsg)) {
                        reasonStr.append(srcErrorMsg).append("；");
                    }
                    //其他校验信息
                    Map<String, String> billNoReasonMap = getCompletionContext().getErrorInfMap();
                    if (!billNoReasonMap.isEmpty() && billNoReasonMap.containsKey(row.getString("billno").concat("@").concat(row.getString("seq")))) {
                        reasonStr.append(billNoReasonMap.get(row.getString("billno").concat("@").concat(row.getString("seq"))));
                    }

                    collectDiff.setBillType(row.getString("billtype"));
                    // Every unmatched entry becomes a diff. When no check explains it, the reason
                    // falls back to the unknown-reason text.
                    if (reasonStr.length() > 0) {
                        collectDiff.setReason(reasonStr.toString());
                    } else {
                        collectDiff.setReason(ResManager.loadKDString("未知原因", "CompletionDiffAction_7", "macc-cad-mservice", new Object[0]));
                    }
                    scrkDiffs.add(collectDiff);
                }
            }
        }
        // The shared report is changed only when there are diffs, so a run with none leaves the
        // report's error flag as it was.
        if (scrkDiffs.size() > 0) {
            getCompletionContext().getCollectReport().getCollectDiffs().addAll(scrkDiffs);
            getCompletionContext().getCollectReport().setError(true);
        }
        // The caller gets the number of production in-bill entries reported in this run.
        return scrkDiffs.size();
    }


    /**
     * 差异清单->委外完工入库单
     */
    private int diffOutCompleteInOut(Map<String, Set<Long>> unNeedBillBizTypesMap,
            Map<String, Set<Long>> unNeedBillInvSchemesMap, Map<Long, String> costCenterRangeMap,
            String appNum) {
        // Diffs for outsourced completion in-bills. They are returned as a count and appended to
        // the shared report when there are any.
        List<CollectDiff> wwWgrkDiffs = Lists.newArrayListWithExpectedSize(8);
        DataSet wgrkData = getWwWgrkData();
        if (!wgrkData.isEmpty()) {
            Set<Long> entryIds = Sets.newHashSetWithExpectedSize(32);
            // Same copy-then-iterate pattern as diffScrk, so wgrkData can still be joined
            // afterwards.
            DataSet copy = wgrkData.copy();
            for (Row row : copy) {
                entryIds.add(row.getLong("entryid"));
            }
            DataSet gjDataSet = getCompleteDataSet(entryIds, appNum);

            DataSet resultDataSet = wgrkData.leftJoin(gjDataSet)
                    .on("entryid", "sourcebillentry")
                    .select(wgrkData.getRowMeta().getFieldNames(),
                            gjDataSet.getRowMeta().getFieldNames())
                    .finish();
            if (!resultDataSet.isEmpty()) {
                // Keeps only entries with no referencing output bill; matched entries drop out
                // here.
                DataSet unMatchData = resultDataSet.filter("sourcebillentry is null or sourcebillentry = 0");
                DataSet unMatchDataCopy = unMatchData.copy();
                Set<Long> srcIds = Sets.newHashSetWithExpectedSize(8);
                for (Row row : unMatchData) {
                    srcIds.add(row.getLong("id"));
                }
                // Lookup is per bill header id. The grouped result has at most one row per bill,
                // so the join below does not multiply the rows.
                DataSet costRecords = getCostRecords(srcIds);

                unMatchDataCopy = unMatchDataCopy.leftJoin(costRecords)
                        .on("id", "bizbillid")
                        .select(unMatchDataCopy.getRowMeta().getFieldNames(),
                                costRecords.getRowMeta().getFieldNames())
                        .finish();

                for (Row row : unMatchDataCopy) {
                    String billStatus = row.getString("billstatus");
                    String recordStatus = row.getString("recordstatus");
                    Long bizType = row.getLong("biztype");
                    Long invScheme = row.getLong("invscheme");
                    // entityid is the form number of the bill's type. It picks which set in the
                    // two exclusion maps applies, so different forms can have different exclusion
                    // lists.
                    String entityId = row.getString("entityid");
                    StringBuilder reasonStr = new StringBuilder();
                    CollectDiff collectDiff = new CollectDiff(
                            row.getString("billno"),
                            row.getInteger("seq"),
                            row.getString("billtype"),
                            row.getDate("bookdate")
                    );
                    if (!"C".equals(billStatus)) {
                        reasonStr.append(ResManager.loadKDString("单据状态不等于已审核", "CompletionDiffAction_2", "macc-cad-mservice", new Object[0])).append(";");
                    }
                    if (StringUtils.isEmpty(recordStatus)) {
                        // Here the missing-record reason uses a different resource key and text
                        // from diffScrk.
                        reasonStr.append(ResManager.loadKDString("未找到核算成本记录", "CompletionDiffAction_8", "macc-cad-mservice", new Object[0])).append(";");
                    } else if (!"C".equals(recordStatus)) {
                        reasonStr.append(ResManager.loadKDString("核算成本记录单据状态不等于已审核", "CompletionDiffAction_4", "macc-cad-mservice", new Object[0])).append(";");
                    }
                    // Three-part guard: the map exists, it has this form, and the set contains the
                    // business type. A form missing from the map adds no reason.
                    if (unNeedBillBizTypesMap != null && unNeedBillBizTypesMap.containsKey(entityId)
                            && unNeedBillBizTypesMap.get(entityId).contains(bizType)) {
                        reasonStr.append(ResManager.loadKDString("业务类型设置为不归集", "CompletionDiffAction_5", "macc-cad-mservice", new Object[0])).append(";");
                    }
                    if (unNeedBillInvSchemesMap != null && unNeedBillInvSchemesMap.containsKey(entityId)
                            && unNeedBillInvSchemesMap.get(entityId).contains(invScheme)) {
                        reasonStr.append(ResManager.loadKDString("库存事务设置为不归集", "CompletionDiffAction_6", "macc-cad-mservice", new Object[0])).append(";");
                    }

                    //成本中心维度校验
                    String srcErrorMsg = checkCostCenterSrcWwWg(costCenterRangeMap, row);
                    // Message from checkCostCenterSrcWwWg, whose range check looks for the WWGRK
                    // keyword.
                    if (!StringUtils.isEmpty(srcErrorMsg)) {
                        reasonStr.append(srcErrorMsg).append("；");
                    }

                    //其他校验信息
                    Map<String, String> billNoReasonMap = getCompletionContext().getErrorInfMap();
                    // Same billno@seq lookup as in diffScrk; matching text is appended without a
                    // separator.
                    if (!billNoReasonMap.isEmpty() && billNoReasonMap.containsKey(row.getString("billno").concat("@").concat(row.getString("seq")))) {
                        reasonStr.append(billNoReasonMap.get(row.getString("billno").concat("@").concat(row.getString("seq"))));
                    }

                    collectDiff.setBillType(row.getString("billtype"));
                    if (reasonStr.length() > 0) {
                        collectDiff.setReason(reasonStr.toString());
                    } else {
                        collectDiff.setReason(ResManager.loadKDString("未知原因", "CompletionDiffAction_7", "macc-cad-mservice", new Object[0]));
                    }
                    wwWgrkDiffs.add(collectDiff);
                }
            }
        }
        // Appends to the same report list as the other diff methods and flags the report as an
        // error.
        if (wwWgrkDiffs.size() > 0) {
            getCompletionContext().getCollectReport().getCollectDiffs().addAll(wwWgrkDiffs);
            getCompletionContext().getCollectReport().setError(true);
        }
        return wwWgrkDiffs.size();
    }

    /**
     * 差异清单->完工入库单
     */
    private int diffCompleteInOut(Map<String, Set<Long>> unNeedBillBizTypesMap,
            Map<String, Set<Long>> unNeedBillInvSchemesMap, Map<Long, String> costCenterRangeMap,
            String appNum) {
        // Diffs for completion in-bills. The flow matches diffOutCompleteInOut and differs only in
        // the source query and the cost-center check.
        List<CollectDiff> wgrkDiffs = Lists.newArrayListWithExpectedSize(8);
        DataSet wgrkData = getWgrkData();
        if (!wgrkData.isEmpty()) {
            Set<Long> entryIds = Sets.newHashSetWithExpectedSize(32);

            DataSet copy = wgrkData.copy();
            for (Row row : copy) {
                entryIds.add(row.getLong("entryid"));
            }
            // Output bills referencing these entries, limited to the accounting org and app
            // number.
            DataSet gjDataSet = getCompleteDataSet(entryIds, appNum);
            DataSet resultDataSet = wgrkData.leftJoin(gjDataSet)
                    .on("entryid", "sourcebillentry")
                    .select(wgrkData.getRowMeta().getFieldNames(),
                            gjDataSet.getRowMeta().getFieldNames())
                    .finish();
            if (!resultDataSet.isEmpty()) {
                // Unmatched entries only; any entry referenced by at least one output bill is
                // dropped.
                DataSet unMatchData = resultDataSet.filter("sourcebillentry is null or sourcebillentry = 0");
                DataSet unMatchDataCopy = unMatchData.copy();
                Set<Long> srcIds = Sets.newHashSetWithExpectedSize(8);
                for (Row row : unMatchData) {
                    srcIds.add(row.getLong("id"));
                }
                DataSet costRecords = getCostRecords(srcIds);

                // The selected names come from unMatchData, whose columns are the same as its
                // copy's, so the joined schema matches that of the other two methods.
                unMatchDataCopy = unMatchDataCopy.leftJoin(costRecords)
                        .on("id", "bizbillid")
                        .select(unMatchData.getRowMeta().getFieldNames(),
                                costRecords.getRowMeta().getFieldNames())
                        .finish();

                for (Row row : unMatchDataCopy) {
                    String billStatus = row.getString("billstatus");
                    String recordStatus = row.getString("recordstatus");
                    Long bizType = row.getLong("biztype");
                    Long invScheme = row.getLong("invscheme");
                    // Form number used to pick this bill's exclusion sets from the two maps.
                    String entityId = row.getString("entityid");
                    StringBuilder reasonStr = new StringBuilder();
                    CollectDiff collectDiff = new CollectDiff(
                            row.getString("billno"),
                            row.getInteger("seq"),
                            row.getString("billtype"),
                            row.getDate("bookdate")
                    );
                    if (!"C".equals(billStatus)) {
                        reasonStr.append(ResManager.loadKDString("单据状态不等于已审核", "CompletionDiffAction_2", "macc-cad-mservice", new Object[0])).append(";");
                    }
                    if (StringUtils.isEmpty(recordStatus)) {
                        reasonStr.append(ResManager.loadKDString("未找到核算成本记录", "CompletionDiffAction_8", "macc-cad-mservice", new Object[0])).append(";");
                    } else if (!"C".equals(recordStatus)) {
                        reasonStr.append(ResManager.loadKDString("核算成本记录单据状态不等于已审核", "CompletionDiffAction_4", "macc-cad-mservice", new Object[0])).append(";");
                    }
                    if (unNeedBillBizTypesMap != null && unNeedBillBizTypesMap.containsKey(entityId)
                            && unNeedBillBizTypesMap.get(entityId).contains(bizType)) {
                        reasonStr.append(ResManager.loadKDString("业务类型设置为不归集", "CompletionDiffAction_5", "macc-cad-mservice", new Object[0])).append(";");
                    }
                    if (unNeedBillInvSchemesMap != null && unNeedBillInvSchemesMap.containsKey(entityId)
                            && unNeedBillInvSchemesMap.get(entityId).contains(invScheme)) {
                        reasonStr.append(ResManager.loadKDString("库存事务设置为不归集", "CompletionDiffAction_6", "macc-cad-mservice", new Object[0])).append(";");
                    }
                    // Message from checkCostCenterSrcWgRt, whose range check looks for the
                    // WIPCOMPELETE keyword.
                    String srcErrorMsg = checkCostCenterSrcWgRt(costCenterRangeMap, row);
                    if (!StringUtils.isEmpty(srcErrorMsg)) {
                        reasonStr.append(srcErrorMsg).append("；");
                    }
                    //其他校验信息
                    Map<String, String> billNoReasonMap = getCompletionContext().getErrorInfMap();
                    if (!billNoReasonMap.isEmpty() && billNoReasonMap.containsKey(row.getString("billno").concat("@").concat(row.getString("seq")))) {
                        reasonStr.append(billNoReasonMap.get(row.getString("billno").concat("@").concat(row.getString("seq"))));
                    }

                    collectDiff.setBillType(row.getString("billtype"));
                    if (reasonStr.length() > 0) {
                        collectDiff.setReason(reasonStr.toString());
                    } else {
                        collectDiff.setReason(ResManager.loadKDString("未知原因", "CompletionDiffAction_7", "macc-cad-mservice", new Object[0]));
                    }
                    wgrkDiffs.add(collectDiff);
                }
            }
        }
        // Same shared-report update as the other diff methods.
        if (wgrkDiffs.size() > 0) {
            getCompletionContext().getCollectReport().getCollectDiffs().addAll(wgrkDiffs);
            getCompletionContext().getCollectReport().setError(true);
        }
        return wgrkDiffs.size();
    }

    /**
     * Returns distinct (bizbillid, recordstatus) pairs. Because only status "C" passes the filter,
     * each bill id appears at most once; for example, a bill with three audited cost records gives
     * one row. This keeps the left join from repeating unmatched entry rows.
     */
    private DataSet getCostRecords(Set<Long> srcIds) {
        QFilter idQf = new QFilter("bizbillid", "in", srcIds.toArray());
        QFilter billStatusQf = new QFilter("billstatus", "=", "C");
        DataSet costRecordDs = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord_subentity"//核算成本记录子表
                , "bizbillid,billstatus recordstatus"
                , new QFilter[]{idQf, billStatusQf}, null);
        return costRecordDs.groupBy(new String[]{"bizbillid", "recordstatus"}).finish();
    }

    /**
     * 完工入库单- 成本中心维度校验
     */
    private String checkCostCenterSrcWgRt(Map<Long, String> costCenterRangeMap, Row row) {
        //成本中心维度校验
        Long workCenter = row.getLong("workcenter");
        Long org = row.getLong("org");
        Long produceDept = row.getLong("adminorg");

        // A dimension counts as matched when its id is in the ro or pz list. An unmatched id found
        // in a notRo list returns at once. Dimensions are tested in the order work center, org,
        // admin org, and the first such hit gives the message.
        boolean workCenterFlag = roWc.contains(workCenter) || pzWc.contains(workCenter);
        if (workCenterFlag == false) {
            if (notRoWc.contains(workCenter)) {
                return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批/分类法单据来源为生产入/退库单", "CompletionDiffAction_9", "macc-cad-mservice", new Object[0]);
            }
        }
        boolean orgFlag = roOrg.contains(org) || pzOrg.contains(org);
        if (orgFlag == false) {
            if (notRoOrg.contains(org)) {
                return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批/分类法单据来源为生产入/退库单", "CompletionDiffAction_9", "macc-cad-mservice", new Object[0]);
            }
        }
        boolean adminOrgFlag = roAdmin.contains(produceDept) || pzAdmin.contains(produceDept);
        if (adminOrgFlag == false) {
            if (notRoAdmin.contains(produceDept)) {
                return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批分类法单据来源为生产入/退库单", "CompletionDiffAction_10", "macc-cad-mservice", new Object[0]);
            }
        }
        // Reached only when no dimension hit a notRo list. When all three are unmatched, for
        // example when every list is empty, the generic match-failure text is returned.
        if (workCenterFlag == false && orgFlag == false && adminOrgFlag == false) {
            return ResManager.loadKDString("成本中心来源匹配失败", "CompletionDiffAction_14", "macc-cad-mservice", new Object[0]);
        }
        //具体成本中心归集范围校验
        Map<Long, Long> srcCostCenterMap = getCompletionContext().getCollectReport().getSrcCostCenterMap();
        // cc stays 0L when no dimension maps to a cost center. Each later hit overwrites the
        // earlier one, so admin org wins over org and org wins over work center. For example, work
        // center 11 mapping to 100 and admin org 33 mapping to 300 gives cc 300.
        Long cc = 0L;
        if (srcCostCenterMap != null && costCenterRangeMap != null) {
            if (srcCostCenterMap.containsKey(workCenter)) {
                cc = srcCostCenterMap.get(workCenter);
            }
            if (srcCostCenterMap.containsKey(org)) {
                cc = srcCostCenterMap.get(org);
            }
            if (srcCostCenterMap.containsKey(produceDept)) {
                cc = srcCostCenterMap.get(produceDept);
            }
        }
        // The range test runs only when CadEmptyUtils does not treat cc as empty. A message comes
        // back when the range map is empty, or when the cost center's range is non-empty and lacks
        // WIPCOMPELETE. A cost center with no range entry passes.
        if (!CadEmptyUtils.isEmpty(cc) && costCenterRangeMap != null) {
            String range = costCenterRangeMap.get(cc);
            if (CadEmptyUtils.isEmpty(costCenterRangeMap)
                    || (!StringUtils.isEmpty(range) && range.indexOf("WIPCOMPELETE") == -1)) {
                // With a known name, the message names the cost center; otherwise the generic
                // version is used.
                String ccName = costCenterNameMap.get(cc);
                if (!StringUtils.isEmpty(ccName)) {
                    return String.format(ResManager.loadKDString("成本中心【%s】成本归集参数未设置归集完工入/退库单", "CompletionDiffAction_11", "macc-cad-mservice", new Object[0]), ccName);
                }
                return ResManager.loadKDString("成本归集参数未设置归集完工入/退库单", "CompletionDiffAction_12", "macc-cad-mservice", new Object[0]);
            }
        }
        // Applies only to a single selection. For example, with org 5 selected, a row with org 6
        // and an unselected work center and admin org gets this message.
        if (getCompletionContext().isSingleSelected()) {
            if (!selectedWc.contains(workCenter)
                    && !selectedOrg.contains(org)
                    && !selectedAdminOrg.contains(produceDept)) {
                return ResManager.loadKDString("未匹配上选中的成本中心来源，请选择不限进行引入", "CompletionDiffAction_13", "macc-cad-mservice", new Object[0]);
            }
        }
        // null tells the caller that every check passed, so nothing is appended.
        return null;
    }

    /**
     * 委外完工入库单- 成本中心维度校验
     */
    private String checkCostCenterSrcWwWg(Map<Long, String> costCenterRangeMap, Row row) {
        //成本中心维度校验
        Long workCenter = row.getLong("workcenter");
        Long org = row.getLong("org");
        Long produceDept = row.getLong("adminorg");

        // Same matching rule as the completion check; all three mismatch branches here return the
        // message under key CompletionDiffAction_10.
        boolean workCenterFlag = roWc.contains(workCenter) || pzWc.contains(workCenter);
        if (workCenterFlag == false) {
            if (notRoWc.contains(workCenter)) {
                return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批分类法单据来源为生产入/退库单", "CompletionDiffAction_10", "macc-cad-mservice", new Object[0]);
            }
        }
        boolean orgFlag = roOrg.contains(org) || pzOrg.contains(org);
        if (orgFlag == false) {
            if (notRoOrg.contains(org)) {
                return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批分类法单据来源为生产入/退库单", "CompletionDiffAction_10", "macc-cad-mservice", new Object[0]);
            }
        }
        boolean adminOrgFlag = roAdmin.contains(produceDept) || pzAdmin.contains(produceDept);
        if (adminOrgFlag == false) {
            if (notRoAdmin.contains(produceDept)) {
                return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批分类法单据来源为生产入/退库单", "CompletionDiffAction_10", "macc-cad-mservice", new Object[0]);
            }
        }
        // All three dimensions unmatched and none found in a notRo list gives the generic failure.
        if (workCenterFlag == false && orgFlag == false && adminOrgFlag == false) {
            return ResManager.loadKDString("成本中心来源匹配失败", "CompletionDiffAction_14", "macc-cad-mservice", new Object[0]);
        }
        //具体成本中心归集范围校验
        Map<Long, Long> srcCostCenterMap = getCompletionContext().getCollectReport().getSrcCostCenterMap();
        // Same precedence as before: the admin-org mapping overrides org, and org overrides work
        // center.
        Long cc = 0L;
        if (srcCostCenterMap != null && costCenterRangeMap != null) {
            if (srcCostCenterMap.containsKey(workCenter)) {
                cc = srcCostCenterMap.get(workCenter);
            }
            if (srcCostCenterMap.containsKey(org)) {
                cc = srcCostCenterMap.get(org);
            }
            if (srcCostCenterMap.containsKey(produceDept)) {
                cc = srcCostCenterMap.get(produceDept);
            }
        }
        // The cost center must have WWGRK in its non-empty range, unless the range map is empty,
        // in which case the message is always returned.
        if (!CadEmptyUtils.isEmpty(cc) && costCenterRangeMap != null) {
            String range = costCenterRangeMap.get(cc);
            if (CadEmptyUtils.isEmpty(costCenterRangeMap)
                    || (!StringUtils.isEmpty(range) && range.indexOf("WWGRK") == -1)) {
                String ccName = costCenterNameMap.get(cc);
                if (!StringUtils.isEmpty(ccName)) {
                    return String.format(ResManager.loadKDString("成本中心【%s】成本归集参数未设置归集委外完工入/退库单", "CompletionDiffAction_15", "macc-cad-mservice", new Object[0]), ccName);
                }
                return ResManager.loadKDString("成本归集参数未设置归集委外完工入/退库单", "CompletionDiffAction_16", "macc-cad-mservice", new Object[0]);
            }
        }
        // Same single-selection check against the three selected lists.
        if (getCompletionContext().isSingleSelected()) {
            if (!selectedWc.contains(workCenter)
                    && !selectedOrg.contains(org)
                    && !selectedAdminOrg.contains(produceDept)) {
                return ResManager.loadKDString("未匹配上选中的成本中心来源，请选择不限进行引入", "CompletionDiffAction_13", "macc-cad-mservice", new Object[0]);
            }
        }
        // null means the entry passed every cost-center check.
        return null;
    }

    //生产入/退库单
    private String checkCostCenterSrcScrt(Map<Long, String> costCenterRangeMap, Row row) {
        //成本中心维度校验
        Long workCenter = row.getLong("workcenter");
        Long org = row.getLong("org");
        Long produceDept = row.getLong("adminorg");

        // The list roles are reversed from the other two checks. Here the notRo and pz lists count
        // as a match, and an id found only in a ro list returns the work-order-method message.
        boolean workCenterFlag = notRoWc.contains(workCenter) || pzWc.contains(workCenter);
        if (workCenterFlag == false) {
            if (roWc.contains(workCenter)) {
                return ResManager.loadKDString("匹配上工单法成本中心来源，工单法单据来源不为生产入/退库单", "CompletionDiffAction_17", "macc-cad-mservice", new Object[0]);
            }
        }
        boolean orgFlag = notRoOrg.contains(org) || pzOrg.contains(org);
        if (orgFlag == false) {
            if (roOrg.contains(org)) {
                return ResManager.loadKDString("匹配上工单法成本中心来源，工单法单据来源不为生产入/退库单", "CompletionDiffAction_17", "macc-cad-mservice", new Object[0]);
            }
        }
        boolean adminOrgFlag = notRoAdmin.contains(produceDept) || pzAdmin.contains(produceDept);
        if (adminOrgFlag == false) {
            if (roAdmin.contains(produceDept)) {
                return ResManager.loadKDString("匹配上工单法成本中心来源，工单法单据来源不为生产入/退库单", "CompletionDiffAction_17", "macc-cad-mservice", new Object[0]);
            }
        }
        // No dimension matched and none hit a ro list, so the generic match failure is returned.
        if (workCenterFlag == false && orgFlag == false && adminOrgFlag == false) {
            return ResManager.loadKDString("成本中心来源匹配失败", "CompletionDiffAction_14", "macc-cad-mservice", new Object[0]);
        }
        //具体成本中心归集范围校验
        Map<Long, Long> srcCostCenterMap = getCompletionContext().getCollectReport().getSrcCostCenterMap();
        // Cost-center lookup with the same overwrite order as the other checks: admin org, then
        // org, then work center.
        Long cc = 0L;
        if (srcCostCenterMap != null && costCenterRangeMap != null) {
            if (srcCostCenterMap.containsKey(workCenter)) {
                cc = srcCostCenterMap.get(workCenter);
            }
            if (srcCostCenterMap.containsKey(org)) {
                cc = srcCostCenterMap.get(org);
            }
            if (srcCostCenterMap.containsKey(produceDept)) {
                cc = srcCostCenterMap.get(produceDept);
            }
        }
        if (!CadEmptyUtils.isEmpty(cc) && costCenterRangeMap != null) {
            String range = costCenterRangeMap.get(cc);
            // The range must contain PRODUCTCOMPELETE; an empty range map also triggers the
            // message.
            if (CadEmptyUtils.isEmpty(costCenterRangeMap) || (!StringUtils.isEmpty(range) && range.indexOf("PRODUCTCOMPELETE") == -1)) {
                String ccName = costCenterNameMap.get(cc);
                if (!StringUtils.isEmpty(ccName)) {
                    return String.format(ResManager.loadKDString("成本中心【%s】成本归集参数未设置归集生产入/退库单", "CompletionDiffAction_18", "macc-cad-mservice", new Object[0]), ccName);
                }
                return ResManager.loadKDString("成本归集参数未设置归集生产入/退库单", "CompletionDiffAction_19", "macc-cad-mservice", new Object[0]);
            }
        }
        // Single-selection check shared with the other two methods.
        if (getCompletionContext().isSingleSelected()) {
            if (!selectedWc.contains(workCenter)
                    && !selectedOrg.contains(org)
                    && !selectedAdminOrg.contains(produceDept)) {
                return ResManager.loadKDString("未匹配上选中的成本中心来源，请选择不限进行引入", "CompletionDiffAction_13", "macc-cad-mservice", new Object[0]);
            }
        }
        return null;
    }

    /**
     * 查询实际产量发布单据
     *
     * @param entryIds 来源单据分录ID
     */
    private DataSet getCompleteDataSet(Set<Long> entryIds, String appNum) {
        // The accounting org is the one from the completion arguments, the same org the source
        // queries start from.
        Long orgId = getCompletionContext().getCompletionArgs().getAcctOrgId();
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter sourceIdQf = new QFilter("sourcebillentry", "in", entryIds);
        QFilter appNumQf = new QFilter("appnum", "=", appNum);
        return QueryServiceHelper.queryDataSet(getClass().getName(), "cad_factnedoutputbill"//实际产量发布单据
                , "sourcebillentry"
                , new QFilter[]{orgFilter, sourceIdQf, appNumQf}, null);
    }

    private DataSet getWgrkData() {
        Long orgId = getCompletionContext().getCompletionArgs().getAcctOrgId();
        // Storage orgs the user may use under the accounting org for the output-bill form and app
        // number. A null or empty result aborts with a business exception about missing delegation
        // or unenabled warehouses.
        List<Long> hasPermInvOrgs = OrgHelper.getUserHasPermStoreOrgsByAccOrg(orgId, "cad_factnedoutputbill", getCompletionContext().getCompletionArgs().getAppNum());
        if (hasPermInvOrgs == null || hasPermInvOrgs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未配置生产组织与库存组织委托关系或库存组织未启用仓库", "CompletionDiffAction_20", "macc-cad-mservice", new Object[0]));
        }
        //增加组织、时间过滤
        QFilter orgFilter = new QFilter("org", "in", hasPermInvOrgs);
        // The time filter comes from the collect report, so all three source queries cover the
        // same period.
        QFilter timeQf = getCompletionContext().getCollectReport().getTimeQf();
        // The aliases give every source the column names the diff methods read: workcenter, org,
        // adminorg, entryid, seq, billtype and entityid. The constant 'wgrk' tags these rows as
        // completion in-bills.
        return QueryServiceHelper.queryDataSet(getClass().getName(), "im_mdc_mftmanuinbill"//完工入库单
                , "id,billno,biztype,invscheme,billentry.workcenterid workcenter," +
                        "productionorg org,billentry.producedept adminorg,billstatus," +
                        "billentry.id entryid,billentry.Seq seq," +
                        "bookdate,0 as probill," +
                        "'wgrk' as billtype," +
                        "billtype.billformid.number entityid"
                , new QFilter[]{orgFilter, timeQf}, "id asc");
    }

    private DataSet getScrkData() {
        Long orgId = getCompletionContext().getCompletionArgs().getAcctOrgId();
        List<Long> hasPermInvOrgs = OrgHelper.getUserHasPermStoreOrgsByAccOrg(orgId, "cad_factnedoutputbill", getCompletionContext().getCompletionArgs().getAppNum());
        if (hasPermInvOrgs == null || hasPermInvOrgs.isEmpty()) {
            // Unlike the completion and outsourced queries, an empty permitted-org list does not
            // throw here; the query runs with an empty org list instead.
            hasPermInvOrgs = Lists.newArrayListWithExpectedSize(0);
        }
        // This form has no per-entry work center, so the column is the constant '-1', and org and
        // adminorg come from bizorg and bizdept. No entityid is selected, which is why diffScrk
        // reads the exclusion maps by the fixed form key.
        String selectFields = "id,billno,billstatus,biztype,invscheme,billentry.Seq seq,billentry.id entryid,billentry.material,billentry.productnum,bookdate,billentry.mversion,billentry.auxpty,'-1' workcenter,bizorg org,bizdept adminorg,'scrk' as billtype";
        QFilter orgFilter = new QFilter("org", "in", hasPermInvOrgs);
        QFilter timeQf = getCompletionContext().getCollectReport().getTimeQf();
        // No sort order is passed, unlike the other two source queries.
        return QueryServiceHelper.queryDataSet(getClass().getName(), "im_productinbill"//生产入库单
                , selectFields
                , new QFilter[]{orgFilter, timeQf}, null);
    }

    private DataSet getWwWgrkData() {
        Long orgId = getCompletionContext().getCompletionArgs().getAcctOrgId();
        List<Long> hasPermInvOrgs = OrgHelper.getUserHasPermStoreOrgsByAccOrg(orgId, "cad_factnedoutputbill", getCompletionContext().getCompletionArgs().getAppNum());
        // Same permission precondition as getWgrkData: no permitted storage org means a business
        // exception.
        if (hasPermInvOrgs == null || hasPermInvOrgs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未配置生产组织与库存组织委托关系或库存组织未启用仓库", "CompletionDiffAction_20", "macc-cad-mservice", new Object[0]));
        }
        //增加组织、时间过滤
        QFilter orgFilter = new QFilter("org", "in", hasPermInvOrgs);
        QFilter timeQf = getCompletionContext().getCollectReport().getTimeQf();
        // Work center is the constant '-1' and org is each entry's entryreqorg. The constant
        // 'wwwgrk' tags these rows as outsourced completion in-bills.
        return QueryServiceHelper.queryDataSet(getClass().getName(), "im_mdc_omcmplinbill"//委外完工入库单
                , "id,billno,biztype,invscheme,'-1' workcenter," +
                        "billentry.entryreqorg org,billentry.producedept adminorg,billstatus," +
                        "billentry.id entryid,billentry.Seq seq," +
                        "bookdate,0 as probill," +
                        "'wwwgrk' as billtype," +
                        "billtype.billformid.number entityid"
                , new QFilter[]{orgFilter, timeQf}, "id asc");
    }

}
