/*
 * Collects finished-output quantities for cost centers that use the variety method, and turns
 * matching stock-in and return lines into completion output bills held in the shared completion
 * context. doExecute walks each accounting organization, finds its variety cost centers and loads
 * the output records already created, grouped by completion type. It then hands over to
 * getVarietySourceBills, which reads the cost centers set for each document range. In a fixed
 * order it fetches completed-stock-in, production-stock-in and outsourced-completion source bills,
 * builds or refreshes output bills, and deletes leftover records whose source lines no longer
 * exist. Counts, bills and report messages all build up in the context from getCompletionContext.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.EntityPropertyHelper;
import kd.macc.cad.common.helper.ImportInitCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.UUIDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 品种法完工产量归集。
 */
@Deprecated
public class AcaCompletionImportDataForPZAction extends AbstractCompletionAction {
    private Log logger = LogFactory.getLog(AcaCompletionImportDataForPZAction.class);
    /**
     * Processing order for the document ranges. Each value is also a key of the map returned by
     * getInnerSys and a case label in getVarietySourceBills, so a new range needs all three to
     * match.
     */
    private static final String[] RANGES = {"WIPCOMPELETE", "PRODUCTCOMPELETE", "WWGRK"};

    @Override
    protected void doExecute() {
        // These four lookups are read once and shared by every organization handled in the loop
        // below.
        Map<Long, Set<Long>> acctOrgCostCentersMap = getCompletionContext().getAcctOrgCostCentersMap();
        Map<String, List<Long>> orgMethodCostCenters = getCompletionContext().getOrgMethodCostCenters();
        List<Long> manuOrgs = getCompletionContext().getCompletionArgs().getManuOrgs();
        List<Long> mftOrderEntryIds = getCompletionContext().getCompletionArgs().getMftOrderEntryIds();
        String appNum = getCompletionContext().getCompletionArgs().getAppNum();
        // Each accounting organization is handled on its own. The return inside the lambda only
        // skips the current organization, not the rest.
        acctOrgCostCentersMap.forEach((org, costCenters) -> {
            // The lookup key is the organization id as a string with the variety business-type
            // value appended, so it only finds lists stored under that same joined form.
            List<Long> varietyCostCenters = orgMethodCostCenters.get(String.valueOf(org).concat(CostObjectEnum.BIZTYPE_PZ.getValue()));
            if (CadEmptyUtils.isEmpty(varietyCostCenters)) {
                logger.info("核算组织:{},成本中心大小:{},未找到品种法、分步法成本中心", org, costCenters.size());
                return;
            }
            this.getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取品种法成本中心", "AcaCompletionImportDataForPZAction_0", "macc-cad-mservice", new Object[0]));
            this.getCompletionContext().getCollectReport().setPzCostCenters(varietyCostCenters);
            this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到品种法成本中心【%s】个。",
                    "AcaCompletionImportDataForPZAction_22", "macc-cad-mservice", new Object[0]), varietyCostCenters.size()));
            refreshProgress(ResManager.loadKDString("正在处理品种法的数据...", "AcaCompletionImportDataForPZAction_2", "macc-cad-mservice", new Object[0]), 1, 0, true);
            // Existing output records for this organization come first, so the generate step can
            // tell an update from a new bill.
            List<Long> existsCompletionIds = getExistsCompletion(org, varietyCostCenters, manuOrgs, null, appNum);
            // The map from completion type to existing records lets each range select only its own
            // types.
            Map<String, List<DynamicObject>> typeSourceBillsMap = getTypeSourceBillsCompletionMap(existsCompletionIds);
            getVarietySourceBills(org, varietyCostCenters, manuOrgs, mftOrderEntryIds, typeSourceBillsMap, appNum);
        });
    }

    // 获取基础数据-字段 品种法-完工产量归集方案的值
    private void getVarietySourceBills(Long org, List<Long> varietyCostCenters, List<Long> manuOrgs, List<Long> mftOrderEntryIds,
                                       Map<String, List<DynamicObject>> typeSourceBillsMap, String appNum) {
        // Maps each range name to the cost centers configured for it. A range with no entry is
        // skipped further down.
        Map<String, List<Long>> rangeCcsMap = getInnerSys(org, varietyCostCenters, appNum);
        // 获取基础数据-字段 品种法-完工产量归集方案的值,没设置直接跳过
        if (rangeCcsMap == null || rangeCcsMap.isEmpty()) {
            this.getCompletionContext().getCollectReport().logStatusChange(CollectStatus.REMIND, ResManager.loadKDString("未获取到完工产量归集单据范围，品种法完工产量归集结束", "AcaCompletionImportDataForPZAction_3", "macc-cad-mservice", new Object[0]));
            logger.info("核算组织{}，成本中心{}，未设置成本归集参数", org, varietyCostCenters);
            refreshProgress(ResManager.loadKDString("品种法的数据处理完成", "AcaCompletionImportDataForPZAction_4", "macc-cad-mservice", new Object[0]), 21, 0, false);
            return;
        }
        // 归集-完工产量记录表
        // 品种法完工产量归集：1:品种法-完工入/退库单；2.品种法-生产入/退库单；3.品种法-委外完工入/退库单
        logger.info("品种法-完工产量归集开始。");
        for (String range : RANGES) {
            // Starts empty each iteration, so a range whose cost centers are missing leaves
            // nothing behind for another range.
            Map<String, DynamicObject> idEntryIdCompleteMap = Maps.newHashMapWithExpectedSize(8);
            switch (range) {
                case "WIPCOMPELETE":
                    // The varietyCostCenters parameter is reassigned to the range's own list.
                    // Every case sets it before use, so the caller's full list is not used for the
                    // per-range queries.
                    varietyCostCenters = rangeCcsMap.get("WIPCOMPELETE");
                    if (varietyCostCenters == null || varietyCostCenters.isEmpty()) {
                        break;
                    }
                    // Both the inbound type and its return type are grouped together, because
                    // generateWgrkCompletion assigns either type depending on each source bill's
                    // form.
                    idEntryIdCompleteMap = groupEntryIdCompleteMap(typeSourceBillsMap, Arrays.asList("WIPCOMPELETE", "WIPCOMPELETEBACK"));
                    refreshProgress(ResManager.loadKDString("品种法的数据处理中，正在处理完工入/退库单", "AcaCompletionImportDataForPZAction_5",
                            "macc-cad-mservice", new Object[0]), 1, 0, true);
                    this.getCompletionContext().getCollectReport().logReportDetail(
                            ResManager.loadKDString("品种法-获取完工入/退库单", "AcaCompletionImportDataForPZAction_6",
                                    "macc-cad-mservice", new Object[0]));
                    DynamicObject[] wgrkSourceBills = getWgrkSourceBill(org, varietyCostCenters, manuOrgs, appNum);
                    this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("品种法-获取到完工入/退库单【%s】条。", "AcaCompletionImportDataForPZAction_23",
                            "macc-cad-mservice", new Object[0]), (wgrkSourceBills == null ? 0 : wgrkSourceBills.length)));
                    generateWgrkCompletion(org, varietyCostCenters, wgrkSourceBills, "im_mdc_mftmanuinbill", idEntryIdCompleteMap, appNum);
                    // idEntryIdCompleteMap 剩余的为无源单，需要删除
                    deleteFactnedBillForNoSource(idEntryIdCompleteMap);
                    refreshProgress(ResManager.loadKDString("品种法的数据处理中，完工入/退库单处理完成", "AcaCompletionImportDataForPZAction_8",
                            "macc-cad-mservice", new Object[0]), 1, 0, true);
                    break;
                case "PRODUCTCOMPELETE":
                    varietyCostCenters = rangeCcsMap.get("PRODUCTCOMPELETE");
                    if (varietyCostCenters == null || varietyCostCenters.isEmpty()) {
                        break;
                    }
                    // As with the first range, stock-in and return types are grouped together for
                    // the production bills.
                    idEntryIdCompleteMap = groupEntryIdCompleteMap(typeSourceBillsMap, Arrays.asList("PRODUCTCOMPELETE", "PRODUCTCOMPELETEBACK"));
                    refreshProgress(ResManager.loadKDString("品种法的数据处理中，正在处理生产入/退库单", "AcaCompletionImportDataForPZAction_9",
                            "macc-cad-mservice", new Object[0]), 1, 0, true);
                    this.getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("品种法-获取生产入/退库单",
                            "AcaCompletionImportDataForPZAction_10", "macc-cad-mservice", new Object[0]));
                    DynamicObject[] scrkSourceBills = getScrkSourceBill(org, varietyCostCenters, manuOrgs, appNum);
                    this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("品种法-获取到生产入/退库单【%s】条。", "AcaCompletionImportDataForPZAction_24",
                            "macc-cad-mservice", new Object[0]), (scrkSourceBills == null ? 0 : scrkSourceBills.length)));
                    generateScrkCompletion(org, varietyCostCenters, scrkSourceBills, idEntryIdCompleteMap, appNum, false);
                    deleteFactnedBillForNoSource(idEntryIdCompleteMap);
                    refreshProgress(ResManager.loadKDString("品种法的数据处理中，生产入/退库单处理完成", "AcaCompletionImportDataForPZAction_12",
                            "macc-cad-mservice", new Object[0]), 1, 0, true);
                    break;
                case "WWGRK":
                    varietyCostCenters = rangeCcsMap.get("WWGRK");
                    if (varietyCostCenters == null || varietyCostCenters.isEmpty()) {
                        break;
                    }
                    // The outsourced range groups only the WWGRK type, matching the single
                    // completetype that generateWgrkCompletion sets for outsourced bills.
                    idEntryIdCompleteMap = groupEntryIdCompleteMap(typeSourceBillsMap, Collections.singletonList("WWGRK"));
                    refreshProgress(ResManager.loadKDString("品种法的数据处理中，正在处理委外完工入/退库单",
                            "AcaCompletionImportDataForPZAction_13", "macc-cad-mservice", new Object[0]), 1, 0, true);
                    this.getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("品种法-获取委外完工入/退库单",
                            "AcaCompletionImportDataForPZAction_14", "macc-cad-mservice", new Object[0]));
                    DynamicObject[] wwWgrkSourceBills = getWwWgrkSourceBill(org, varietyCostCenters, manuOrgs, appNum);
                    this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("品种法-获取到委外完工入/退库单【%s】条。", "AcaCompletionImportDataForPZAction_25",
                            "macc-cad-mservice", new Object[0]), (wwWgrkSourceBills == null ? 0 : wwWgrkSourceBills.length)));
                    // Shares the completed-stock-in generator. The bill form read from each source
                    // bill decides which branch runs, not the entryEntity argument.
                    generateWgrkCompletion(org, varietyCostCenters, wwWgrkSourceBills, "im_mdc_omcmplinbill", idEntryIdCompleteMap, appNum);
                    deleteFactnedBillForNoSource(idEntryIdCompleteMap);
                    refreshProgress(ResManager.loadKDString("品种法的数据处理中，委外完工入/退库单处理完成",
                            "AcaCompletionImportDataForPZAction_16", "macc-cad-mservice", new Object[0]), 1, 0, true);
                    break;
                default:
                    break;
            }
        }
        // Runs after all three ranges, including when none had configured cost centers.
        refreshProgress(ResManager.loadKDString("品种法的数据处理完成", "AcaCompletionImportDataForPZAction_4", "macc-cad-mservice", new Object[0]), 21, 0, false);
        logger.info("品种法-完工产量归集结束。");
    }

    // 完工入库单
    private void generateWgrkCompletion(Long org, List<Long> varietyCostCenters, DynamicObject[] sourceBills, String entryEntity,
                                        Map<String, DynamicObject> idEntryIdCompleteMap, String appNum) {
        this.getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("品种法-生成完工产量归集单", "AcaCompletionImportDataForPZAction_17",
                "macc-cad-mservice", new Object[0]));
        // Returning here leaves idEntryIdCompleteMap untouched, so the caller then passes every
        // existing record of this range to deleteFactnedBillForNoSource.
        if (CadEmptyUtils.isEmpty(sourceBills)) {
            this.getCompletionContext().getCollectReport().logCheckDesc(ResManager.loadKDString("品种法-获取完工入/退库单数量为0，生成结束。", "AcaCompletionImportDataForPZAction_18",
                    "macc-cad-mservice", new Object[0]));
            logger.info("核算组织{}，对应的成本中心{}，找不到源单，归集结束", org, varietyCostCenters);
            return;
        }
        // Cost records are keyed by source entry id and looked up per source bill in the loop.
        Map<Long, List<DynamicObject>> costSyncInfoMap = ImportInitCostHelper.getCostRecordMap(sourceBills);
        // The import date scopes configured for this organization are passed into getCenterByBill.
        List<Map<String, Date>> importScopeDate = this.getCompletionContext().getOrgImportScopeDate().get(org);
        // Candidate cost centers come back keyed as "<id>@<entity>", for example "1001@bos_org"
        // for an organization or "2002@bos_adminorg" for a department. The matching chain below
        // builds keys in the same form.
        Map<String, List<DynamicObject>> costInfo = getCenterByBill(entryEntity, sourceBills, varietyCostCenters, importScopeDate);

        // 物料与成本核算对象的对应关系
        Map<String, DynamicObject> existCostObjectByFactnedBills = getCostObjectMapBySrcMaterial(org, varietyCostCenters, sourceBills, false);
        if(CadEmptyUtils.isEmpty(existCostObjectByFactnedBills)){
            logger.info("未找到物料和成本核算对象对应关系，完工入/退库单归集结束");
            return;
        }

        // 用于排查缓存中已存在的billno，判断单号是否重复
        List<DynamicObject> factnedBills = getCompletionContext().getFactnedBills();
        // Holds the bill numbers of output bills already gathered in the context, including those
        // added by earlier ranges or organizations in this run.
        Set<String> willSaveBillNoSet = factnedBills.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());

        Long userId = RequestContext.get().getCurrUserId();
        // One user id and one timestamp are taken for the whole batch, so every bill in this call
        // carries the same audit and creation values.
        Date now = TimeServiceHelper.now();
        List<DynamicObject> factnedBill = new ArrayList<>();
        // updNum counts refreshed existing records and addNum counts newly created ones. Each
        // increment is paired with an add to factnedBill.
        int updNum = 0, addNum = 0;
        Set<Long> materialSet = new HashSet<>();
        for (DynamicObject sourceBill : sourceBills) {
            List<DynamicObject> costSyncInfos = costSyncInfoMap.get(sourceBill.getLong("entryId"));
            if (CollectionUtils.isEmpty(costSyncInfos)) {
                logger.info("品种法生产完工产量归集单，未获取到核算成本记录。当前生成完工产量归集单结束,源单id{}", sourceBill.getPkValue());
                continue;
            }
            Long sourceBillId = sourceBill.getLong("id");
            Date auditDate = sourceBill.getDate("auditdate");
            //源单 bookdate
            Date bookDate = sourceBill.getDate("bookdate");
            String sourceBillNo = sourceBill.getString("billno");
            String billType = sourceBill.getString("invscheme.billform.number");
            // The entry properties of the bill form are read once per source bill to check whether
            // an entry-level producedept field exists.
            Set<String> billentrySet = EntityPropertyHelper.getEntryPropertys(billType, "billentry");
            DynamicObjectCollection manuBillEntry = sourceBill.getDynamicObjectCollection("billentry");

            for (DynamicObject entry : manuBillEntry) {
                Long entryId = entry.getLong("id");
                // Identity of a source line, for example bill id 55 and entry 66 give "55-66". It
                // must match the keys in idEntryIdCompleteMap.
                String key = sourceBillId + "-" + entryId;
                DynamicObject factned = null;
                DynamicObject centerInfo = null;
                String completetype = "";
                Long manuorg = 0L;
                // For source bill "RK001" and line Seq 3, this gives "RK001-3-" followed by five
                // upper-case characters from UUIDUtils.getUUIDN; a bill of the line gathered before
                // carries the same number up to those characters.
                String billNoPrefix = sourceBill.getString("billno") + "-" + entry.getString("Seq") + "-";
                String billNo = billNoPrefix + UUIDUtils.getUUIDN(5).toUpperCase();
                if (willSaveBillNoSet.stream().anyMatch(no -> no.length() == billNo.length() && no.startsWith(billNoPrefix))) {
                    logger.info("完工产量归集-源单{}行号{}已在其他成本中心下引入，该单引入结束！", sourceBill.getString("billno"), entry.getString("Seq"));
                    continue;
                }
                //完工入库单：依次按生产组织、工作中心、部门匹配成本中心
                if ("im_mdc_mftmanuinbill".equals(billType)) {
                    //在制品生产组织的成本中心
                    centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(sourceBill.getLong("productionorg.id") + "@" + "bos_org"));
                    if (centerInfo == null) {
                        //在制品工作中心成本中心
                        centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(entry.getLong("workcenterid.id") + "@" + "mpdm_workcentre"));
                    }
                    if (centerInfo == null) {
                        //在制品部门成本中心
                        if (billentrySet.contains("producedept")) {
                            if (!CadEmptyUtils.isEmpty(entry.getDynamicObject("producedept"))) {
                                centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(entry.getLong("producedept.id") + "@" + "bos_adminorg"));
                            } else {
                                centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(sourceBill.getLong("bizdept.id") + "@" + "bos_adminorg"));
                            }
                        } else {
                            //在制品部门成本中心
                            centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(sourceBill.getLong("bizdept.id") + "@" + "bos_adminorg"));
                        }
                    }
                    manuorg = sourceBill.getDynamicObject("productionorg").getLong("id");
                    completetype = "WIPCOMPELETE";
                }
                //在制品-退库单
                if ("im_mdc_mftreturnbill".equals(billType)) {
                    //在制品生产组织的成本中心
                    centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(sourceBill.getLong("productionorg.id") + "@" + "bos_org"));
                    if (centerInfo == null) {
                        //在制品工作中心成本中心
                        centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(entry.getLong("workcenterid.id") + "@" + "mpdm_workcentre"));
                    }
                    if (centerInfo == null) {
                        //在制品部门成本中心
                        if (billentrySet.contains("producedept") && !CadEmptyUtils.isEmpty(entry.getDynamicObject("producedept"))) {
                            centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(entry.getLong("producedept.id") + "@" + "bos_adminorg"));
                        } else {
                            centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(sourceBill.getLong("bizdept.id") + "@" + "bos_adminorg"));
                        }
                    }
                    manuorg = sourceBill.getDynamicObject("productionorg").getLong("id");
                    completetype = "WIPCOMPELETEBACK";
                }
                // Outsourced completion bills match first on the line's requesting organization
                // and then on its producedept. The line's requesting organization also becomes
                // manuorg.
                if ("im_mdc_omcmplinbill".equals(billType)) {
                    //完工的申请组织
                    centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(entry.getLong("entryreqorg.id") + "@" + "bos_org"));
                    if (centerInfo == null) {
                        //申请部门成本中心
                        centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate,costInfo.get(entry.getLong("producedept.id") + "@" + "bos_adminorg"));
                    }
                    manuorg = entry.getDynamicObject("entryreqorg").getLong("id");
                    completetype = "WWGRK";
                }
                // This also catches bill forms none of the three branches handle, since centerInfo
                // stays null for them. The error is logged under "billno@Seq".
                if (centerInfo == null) {
                    logger.info("完工产量归集-源单{}行号{}未匹配上成本中心来源，该单引入结束！", sourceBill.getString("billno"), entry.getString("Seq"));
                    this.getCompletionContext().logErrorMsg(sourceBill.getString("billno").concat("@").concat(entry.getString("Seq")), ResManager.loadKDString("未匹配上成本中心来源", "AcaCompletionImportDataForPZAction_19", "macc-cad-mservice", new Object[0]));
                    continue;
                }
                Long orgId = centerInfo.getLong("orgid");
                Long costCenterId = centerInfo.getLong("id");
                // Version stays 0 unless the material has versions enabled, so non-versioned
                // materials always use 0 in the key.
                Long version = 0L;
                if (entry.getBoolean("material.masterid.isenablematerialversion")) {
                    version = entry.getLong("mversion.id");
                }
                Long material = entry.getLong("material.masterid.masterid");
                Long auxpty = CostObjectHelper.getEffectCostAuxpty(CostObjectHelper.getMaterialById(material), entry.getDynamicObject("auxpty"));
                // Five-part cost-object key, for example org 100, center 200, material 300,
                // version 0, auxpty 0 gives "100@200@300@0@0". The lookup only succeeds if the map
                // holds exactly this form.
                String matKey = org + "@" + costCenterId + "@" + material + "@" + version + "@" + auxpty;
                DynamicObject costObject = existCostObjectByFactnedBills.get(matKey);
                if (costObject == null) {
                    logger.info("完工产量归集-没有对应成本核算对象，源单{}引入赋值结束", sourceBill.getString("billno"));
                    continue;
                }
                boolean isUpdate = idEntryIdCompleteMap.containsKey(key);
                if (isUpdate) {
                    logger.info("源单分录已归集，校验是否需要修改");
                    // Removing the record here, even when it is then skipped as unchanged, keeps
                    // it out of the caller's leftover-deletion pass.
                    factned = idEntryIdCompleteMap.remove(key);
                    Date srcAuditDate = factned.getDate("nsrcauditdate");
                    // The raw source audit date saved in nsrcauditdate acts as a change marker. An
                    // equal date means the source line has not changed since it was last
                    // collected.
                    if (srcAuditDate.compareTo(auditDate) == 0){
                        logger.info("源单{}未改变，跳过", sourceBillNo);
                        continue;
                    }
                    updNum++;
                } else {
                    factned = BusinessDataServiceHelper.newDynamicObject("cad_factnedoutputbill");
                    addNum++;
                }
                // The bill number is regenerated on update too, so a refreshed record gets a new
                // random suffix.
                factned.set("billno", billNo);
                factned.set("bizdate", getBizDate(sourceBill.getDate("biztime")));
                factned.set("bookdate", getBizDate(sourceBill.getDate("bookdate")));
                factned.set("appnum", appNum);
                factned.set("sourcebill",Long.parseLong(sourceBill.getPkValue().toString()));
                factned.set("sourcebillentry",Long.parseLong(entry.getPkValue().toString()));
                factned.set("sourcebiztime", sourceBill.getDate("biztime"));
                factned.set("producttype", entry.getString("producttype"));
                factned.set("qualitystatus", entry.getString("qualitystatus"));
                long masterId = entry.getLong("material.masterid.masterid");
                factned.set("material_id", masterId);
                factned.set("material", masterId);
                materialSet.add(masterId);
                factned.set("baseunit", entry.getLong("baseunit.id"));
                BigDecimal completeqty = entry.getBigDecimal("baseqty");
                factned.set("completeqty", completeqty);
                factned.set("warehouse", entry.getLong("warehouse.id"));
                factned.set("location", entry.getLong("location.id"));
                factned.set("batch", entry.getString("lotnumber"));
                //业务组织
                factned.set("wareinorg", entry.getLong("owner.id"));
                factned.set("billstatus", "C");
                factned.set("auditor", userId);
                factned.set("auditdate", now);
                factned.set("invtype", entry.getLong("invtype.id"));
                // srcauditdate takes the value DateUtils.getPriceDate derives from audit and book
                // dates, while nsrcauditdate below keeps the raw audit date used for the change
                // check.
                factned.set("srcauditdate", DateUtils.getPriceDate(sourceBill.getDate("auditdate"),
                        sourceBill.getDate("bookdate")));
                factned.set("nsrcauditdate", sourceBill.getDate("auditdate"));
                factned.set("org_id", org);
                factned.set("org", org);
                factned.set("costcenter_id", costCenterId);
                factned.set("costcenter",costCenterId);
                //源单生产组织
                factned.set("manuorg_id", manuorg);
                factned.set("manuorg", manuorg);
                //不是edit状态才修改创建人等
                if (!isUpdate) {
                    factned.set("creator", userId);
                    factned.set("createtime", now);
                }
                factned.set("srcbilltype", billType);
                factned.set("completetype", completetype);
                DynamicObjectCollection entryentity = factned.getDynamicObjectCollection("entryentity");
                // Clearing before adding means each output bill carries exactly one cost-object
                // line, replacing any line from an earlier collection.
                entryentity.clear();
                DynamicObject newEntity = entryentity.addNew();
                newEntity.set("costobject", costObject.getLong("id"));
                newEntity.set("qty", entry.getBigDecimal("baseqty"));
                // Version and auxiliary property come from the matched cost object, not from the
                // source line values used to build the key.
                factned.set("version", costObject.getLong("bomversion"));
                factned.set("auxpty",costObject.getLong("auxpty"));
                factnedBill.add(factned);
            }
            logger.info("完工产量归集源单:{}引入赋值结束", sourceBill.getString("billno"));
        }
        // The counters can only be zero here, since each increment is paired with an add. The
        // message still reports both counts.
        if (CadEmptyUtils.isEmpty(factnedBill)) {
            this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("品种法-生成完工产量归集单，新增【%1$s】条，"
                    + "更新【%2$s】条。", "AcaCompletionImportDataForPZAction_21", "macc-cad-mservice", new Object[0]), addNum, updNum));
            logger.info("完工产量归集-没有需要引入的单据");
            return;
        }
        // 子母件，产品组计算
        if (!materialSet.isEmpty()) {
            // Uses the collected material master ids to fill parent/child and product-group data
            // on the bills built in this call.
            setGradeProdGroup(materialSet,factnedBill);
        }
        this.getCompletionContext().setAddNum(this.getCompletionContext().getAddNum() + addNum);
        this.getCompletionContext().setUpdateNum(this.getCompletionContext().getUpdateNum() + updNum);
        // Bills are appended after all source bills are processed, so their bill numbers join the
        // duplicate check only in later calls, not within this one.
        getCompletionContext().getFactnedBills().addAll(factnedBill);
        this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("品种法-生成完工产量归集单，新增【%1$s】条，"
                + "更新【%2$s】条。", "AcaCompletionImportDataForPZAction_21", "macc-cad-mservice", new Object[0]), addNum, updNum));
    }
}
