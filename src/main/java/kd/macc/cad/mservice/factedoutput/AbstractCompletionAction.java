package kd.macc.cad.mservice.factedoutput;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.OutSourcePrice;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CollectBillHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SysParamHelper;

/**
 * A step of the completion collection; setContext comes before execute. The helpers read the
 * receipts that completion bills ("cad_factnedoutputbill") come from and the completion bills made
 * before, known by "source id-line id" and by their source type ("completetype": WIPCOMPELETE,
 * PRODUCTCOMPELETE and their BACK returns, WWGRK outsourcing receipts).
 */
public abstract class AbstractCompletionAction {
    protected static final String COMPLETION_BILL = "cad_factnedoutputbill";
    private CompletionContext completionContext;

    protected abstract void doExecute();

    public void execute() {
        doExecute();
    }

    public void setContext(CompletionContext completionContext) {
        this.completionContext = completionContext;
    }

    public CompletionContext getCompletionContext() {
        return completionContext;
    }

    protected void refreshProgress(String opContent, int nowComplete, int total, boolean isAddNum) {
        ProgressHelper.refreshProgress(completionContext.getCompletionArgs().getProgressId(), opContent, nowComplete, total, isAddNum);
    }

    /** The given cost centers by the source ranges they collect from, as the cost parameters set them. */
    protected Map<String, List<Long>> getInnerSys(Long acctOrgId, List<Long> costCenterIds, String appNum) {
        return SysParamHelper.getInnerSys(acctOrgId, costCenterIds, appNum);
    }

    /** The day of a date (its time cut off), or null. */
    protected Date getBizDate(Date date) {
        return date == null ? null : DateUtils.truncate(date, java.util.Calendar.DATE);
    }

    /**
     * The audited production receipts ("im_productinbill") of the manufacturing orgs (all when none
     * given) whose biztime lies in the import time scope, with their lines ("billentry").
     */
    protected DynamicObject[] getScrkSourceBill(Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgs, String appNum) {
        return receipts("im_productinbill", acctOrgId, manuOrgs, appNum);
    }

    /** The audited completion receipts ("im_mdc_mftmanuinbill"), as getScrkSourceBill. */
    protected DynamicObject[] getWgrkSourceBill(Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgs, String appNum) {
        return receipts("im_mdc_mftmanuinbill", acctOrgId, manuOrgs, appNum);
    }

    /** The audited outsourcing completion receipts ("im_mdc_omcmplinbill"), as getScrkSourceBill. */
    protected DynamicObject[] getWwWgrkSourceBill(Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgs, String appNum) {
        return receipts("im_mdc_omcmplinbill", acctOrgId, manuOrgs, appNum);
    }

    /** Each receipt line as its receipt holding only that line, with the line's id as "entryId". */
    private static DynamicObject[] receipts(String entity, Long acctOrgId, List<Long> manuOrgs, String appNum) {
        QFilter filter = new QFilter("billstatus", "=", "C").and(SysParamHelper.getImportTimeScope(acctOrgId, "biztime", appNum));
        if (manuOrgs != null && !manuOrgs.isEmpty()) {
            filter.and("productionorg", "in", manuOrgs);
        }
        List<DynamicObject> lines = new ArrayList<>();
        for (DynamicObject receipt : BusinessDataServiceHelper.load(entity, "id", filter.toArray())) {
            for (DynamicObject line : receipt.getDynamicObjectCollection("billentry")) {
                DynamicObject lineReceipt = BusinessDataServiceHelper.load(entity, "id", new QFilter("id", "=", receipt.getPkValue()).toArray())[0];
                lineReceipt.getDynamicObjectCollection("billentry").removeIf(other -> other.getLong("id") != line.getLong("id"));
                lineReceipt.set("entryId", line.getLong("id"));
                lines.add(lineReceipt);
            }
        }
        return lines.toArray(new DynamicObject[0]);
    }

    /**
     * The cost center sources of the receipts' orgs, work centers and admin orgs that hold within an
     * import scope (all without scopes), by "id@bos_org", "id@mpdm_workcentre" and "id@bos_adminorg".
     */
    protected Map<String, List<DynamicObject>> getCenterByBill(String entryEntity, DynamicObject[] bills, List<Long> costCenterIds,
            List<Map<String, Date>> importScopeDate) {
        return CostObjectHelper.getCenterByManuBill(bills, new ArrayList<>(costCenterIds), new HashMap<>(), importScopeDate);
    }

    /**
     * The audited (for the "sca" app unsettled) cost objects of the given cost centers, by
     * "org@cost center@material@version@auxiliary property", for the materials of the receipts;
     * batch ones (isBatch) also by the receipt's bill number ("...@billno").
     */
    protected Map<String, DynamicObject> getCostObjectMapBySrcMaterial(Long acctOrgId, List<Long> costCenterIds, DynamicObject[] bills, boolean isBatch) {
        Set<Long> materials = new HashSet<>();
        Arrays.stream(bills).forEach(bill -> bill.getDynamicObjectCollection("billentry").forEach(line -> materials.add(line.getLong("material.id"))));
        QFilter filter = new QFilter("org", "=", acctOrgId).and("costcenter", "in", costCenterIds).and("material", "in", materials)
                .and("billstatus", "=", "C");
        if ("sca".equals(getCompletionContext().getCompletionArgs().getAppNum())) {
            filter.and("bizstatus", "=", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
        }
        Map<String, DynamicObject> costObjects = new HashMap<>();
        for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id,costcenter,material,bomversion,auxpty,srcbillnumber,bizstatus",
                filter.toArray())) {
            String key = acctOrgId + "@" + costObject.getLong("costcenter") + "@" + costObject.getLong("material") + "@" + costObject.getLong("bomversion")
                    + "@" + costObject.getLong("auxpty");
            costObjects.put(isBatch ? key + "@" + costObject.getString("srcbillnumber") : key, costObject);
        }
        return costObjects;
    }

    /** Each material's audited outsourcing price bill number ("cad_outsourceprice" of the org's pricing rules). */
    protected Map<Long, String> getOutSourcePrice(Long acctOrgId, String appNum) {
        Map<Long, String> prices = new HashMap<>();
        QFilter filter = new QFilter("billstatus", "=", "C").and("pricerule.org", "=", acctOrgId);
        QueryServiceHelper.query("cad_outsourceprice", "material,billno", filter.toArray()).forEach(price -> prices.put(price.getLong("material"), price.getString("billno")));
        return prices;
    }

    /**
     * The ids of the org's completion bills in the import time scope, of the cost centers,
     * manufacturing orgs and source types (all when none given).
     */
    protected List<Long> getExistsCompletion(Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgs, String[] srcTypes, String appNum) {
        QFilter filter = new QFilter("org", "=", acctOrgId).and("costcenter", "in", costCenterIds)
                .and(SysParamHelper.getImportTimeScope(acctOrgId, "bizdate", appNum));
        if (manuOrgs != null && !manuOrgs.isEmpty()) {
            filter.and("manuorg", "in", manuOrgs);
        }
        if (srcTypes != null) {
            filter.and("completetype", "in", Arrays.asList(srcTypes));
        }
        List<Long> ids = new ArrayList<>();
        QueryServiceHelper.query(COMPLETION_BILL, "id", filter.toArray()).forEach(bill -> ids.add(bill.getLong("id")));
        return ids;
    }

    /** The ids of the org's completion bills made from the source bill by the scheme (configId 0: by any), within the cost centers, manufacturing orgs and collect parameters given. */
    protected List<Long> getExistsCompletBill(Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgs, String sourceBill, String appNum,
            Map<String, Object> collectParamMap, long configId, Set<Long> allCollConfigIds) {
        return getExistsCompletBill(acctOrgId, costCenterIds, manuOrgs, null, null, sourceBill, appNum, collectParamMap, configId, allCollConfigIds);
    }

    /**
     * The ids of the org's completion bills made from the source bill: those of the scheme (0: of
     * any), or with allCollConfigIds those of none of these schemes; within the cost centers,
     * manufacturing orgs and order lines (by "probill") given, and the import time scope.
     */
    protected List<Long> getExistsCompletBill(Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgs, List<Long> mftOrderEntryIds,
            Map<String, String> ruleMappingMap, String sourceBill, String appNum, Map<String, Object> collectParamMap, long configId, Set<Long> allCollConfigIds) {
        QFilter filter = new QFilter("org", "=", acctOrgId).and("srcbilltype", "=", sourceBill)
                .and(SysParamHelper.getImportTimeScope(acctOrgId, "bizdate", appNum));
        if (allCollConfigIds != null) {
            filter.and("collconfig", "not in", allCollConfigIds);
        } else if (configId != 0L) {
            filter.and("collconfig", "=", configId);
        }
        if (costCenterIds != null && !costCenterIds.isEmpty()) {
            filter.and("costcenter", "in", costCenterIds);
        }
        if (manuOrgs != null && !manuOrgs.isEmpty()) {
            filter.and("manuorg", "in", manuOrgs);
        }
        if (mftOrderEntryIds != null && !mftOrderEntryIds.isEmpty()) {
            filter.and("entryentity.costobject.probill", "in", mftOrderEntryIds);
        }
        List<Long> ids = new ArrayList<>();
        QueryServiceHelper.query(COMPLETION_BILL, "id", filter.toArray()).forEach(bill -> ids.add(bill.getLong("id")));
        return ids;
    }

    /** The completion bills by their source type. */
    protected Map<String, List<DynamicObject>> getTypeSourceBillsCompletionMap(List<Long> completionIds) {
        Map<String, List<DynamicObject>> byType = new HashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(COMPLETION_BILL, "id", new QFilter("id", "in", completionIds).toArray())) {
            byType.computeIfAbsent(bill.getString("completetype"), k -> new ArrayList<>()).add(bill);
        }
        return byType;
    }

    /** The completion bills of the given source types by "source id-line id". */
    protected Map<String, DynamicObject> groupEntryIdCompleteMap(Map<String, List<DynamicObject>> typeSourceBillsMap, List<String> srcTypes) {
        Map<String, DynamicObject> bills = new HashMap<>();
        srcTypes.forEach(type -> typeSourceBillsMap.getOrDefault(type, List.of()).forEach(bill -> bills.put(key(bill), bill)));
        return bills;
    }

    /** The completion bills by "source id-line id"; their numbers go to existBillNos where given. */
    protected Map<String, DynamicObject> groupEntryIdCompleteMap(List<Long> completionIds, Set<String> existBillNos, Set<String> mappedFields) {
        Map<String, DynamicObject> bills = new HashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(COMPLETION_BILL, "id", new QFilter("id", "in", completionIds).toArray())) {
            bills.put(key(bill), bill);
            if (existBillNos != null) {
                existBillNos.add(bill.getString("billno"));
            }
        }
        return bills;
    }

    /**
     * Puts in changeFactMap, by key, the completion bills made before whose source line's quantity
     * or material changed; a line's value is read under its name or an entry path ending in it
     * (such as "billentry.qty").
     */
    protected void dealExistsData(Map<String, DynamicObject> idEntryIdCompleteMap, DynamicObject[] sourceBills, Map<String, DynamicObject> changeFactMap,
            String appNum) {
        for (DynamicObject src : sourceBills) {
            String key = src.getString("id") + "-" + src.getString("entryId");
            DynamicObject bill = idEntryIdCompleteMap.get(key);
            if (bill != null && (!CollectBillHelper.sameValue(bill.getBigDecimal("completeqty"), lineValue(src, "qty"))
                    || !CollectBillHelper.sameValue(bill.getLong("material"), lineValue(src, "material")))) {
                changeFactMap.put(key, bill);
            }
        }
    }

    private static Object lineValue(DynamicObject src, String name) {
        return src.values().entrySet().stream().filter(value -> value.getKey().equals(name) || value.getKey().endsWith("." + name))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }

    /**
     * A completion bill for each receipt line of the given cost centers that has none yet, and the
     * bill made before for a line whose quantity or material changed (an unchanged one stays; both
     * are kept out of the deletion), on the cost object of its cost center and material (batch: and
     * bill number); a line without one is left out with a reason.
     */
    protected void generateScrkCompletion(Long acctOrgId, List<Long> costCenterIds, DynamicObject[] receipts, Map<String, DynamicObject> idEntryIdCompleteMap,
            String appNum, boolean isBatch) {
        Map<String, DynamicObject> costObjects = getCostObjectMapBySrcMaterial(acctOrgId, costCenterIds, receipts, isBatch);
        List<DynamicObject> bills = new ArrayList<>();
        int updNum = 0;
        for (DynamicObject receipt : receipts) {
            for (DynamicObject line : receipt.getDynamicObjectCollection("billentry")) {
                long costCenterId = line.getLong("costcenter.id");
                if (!costCenterIds.contains(costCenterId)) {
                    continue;
                }
                DynamicObject existing = idEntryIdCompleteMap.remove(receipt.getPkValue() + "-" + line.getPkValue());
                if (existing != null && CollectBillHelper.sameValue(existing.get("completeqty"), line.get("qty"))
                        && CollectBillHelper.sameValue(existing.get("material"), line.get("material"))) {
                    continue;
                }
                String objectKey = acctOrgId + "@" + costCenterId + "@" + line.getLong("material.id") + "@" + line.getLong("mversion") + "@"
                        + line.getLong("auxpty") + (isBatch ? "@" + receipt.getString("billno") : "");
                DynamicObject costObject = costObjects.get(objectKey);
                if (costObject == null) {
                    getCompletionContext().logErrorMsg(receipt.getString("billno") + "@" + line.getString("seq") + "@" + receipt.getDynamicObjectType().getName(),
                            String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核的成本核算对象", "AbstractCompletionAction_0", "macc-cad-mservice"),
                                    receipt.getString("billno"), line.getString("seq")));
                    continue;
                }
                DynamicObject bill = existing == null ? BusinessDataServiceHelper.newDynamicObject(COMPLETION_BILL) : existing;
                bill.set("billno", receipt.getString("billno") + "-" + line.getString("seq"));
                bill.set("org", acctOrgId);
                bill.set("appnum", appNum);
                bill.set("manuorg", receipt.getLong("productionorg.id"));
                bill.set("costcenter", costCenterId);
                bill.set("material", line.getLong("material.id"));
                bill.set("completeqty", line.get("qty"));
                bill.set("bizdate", getBizDate(receipt.getDate("biztime")));
                bill.set("bookdate", getBizDate(receipt.getDate("bookdate")));
                bill.set("sourcebill", receipt.getPkValue());
                bill.set("sourcebillentry", line.getPkValue());
                bill.set("srcbilltype", receipt.getDynamicObjectType().getName());
                bill.set("completetype", "PRODUCTCOMPELETE");
                bill.getDynamicObjectCollection("entryentity").clear();
                bill.getDynamicObjectCollection("entryentity").addNew().set("costobject", costObject.getLong("id"));
                if (existing == null) {
                    CollectBillHelper.stampAudit(bill);
                } else {
                    updNum++;
                }
                bills.add(bill);
            }
        }
        getCompletionContext().setAddNum(getCompletionContext().getAddNum() + bills.size() - updNum);
        getCompletionContext().setUpdateNum(getCompletionContext().getUpdateNum() + updNum);
        getCompletionContext().getFactnedBills().addAll(bills);
    }

    /**
     * The completion bills of a scheme's source rows in the given cost centers, each on the cost
     * object its row's rule key finds among the cost center's: new ones for rows without a bill,
     * the bill made before for a changed row; rows already collected or without a target, cost
     * center or cost object are left out (the last with a reason). They go to the context's bills
     * to save.
     */
    protected List<DynamicObject> generateMaterialCompletion(Long acctOrgId, List<Long> costCenterIds, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
            Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> ruleMappingMap, Map<String, String> configMappingMap,
            Map<String, DynamicObject> idEntryIdCompleteMap, Map<Long, String> outSourcePrice, Set<String> existBillNos, String sourceBill, String appNum) {
        List<DynamicObject> bills = new ArrayList<>();
        int addNum = 0;
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTarget : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTarget.getKey();
            DynamicObject targetBill = srcAndTarget.getValue();
            if (!sourceBill.equals(srcBill.getString("billtype"))) {
                continue;
            }
            String key = srcBill.getString("id") + "-" + srcBill.getString("entryId");
            DynamicObject existing = idEntryIdCompleteMap.remove(key);
            if (existing != null && changedFields(existing, targetBill, configMappingMap.keySet()).isEmpty()) {
                continue;
            }
            DynamicObject costObject = CostObjectHelper.getCostObjectBySrcBill(getCompletionContext(), acctOrgId, costCenterIds, srcBill, targetBill,
                    existCostObjectMap, ruleMappingMap, appNum);
            if (costObject == null) {
                continue;
            }
            if (existing != null) {
                changedFields(existing, targetBill, configMappingMap.keySet()).forEach(field -> existing.set(field, targetBill.get(field)));
                bills.add(existing);
                continue;
            }
            if (!existBillNos.add(targetBill.getString("billno"))) {
                continue;
            }
            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("entryentity");
            (entries.isEmpty() ? entries.addNew() : entries.get(0)).set("costobject", costObject.getLong("id"));
            targetBill.set("sourcebill", srcBill.get("id"));
            targetBill.set("sourcebillentry", srcBill.get("entryId"));
            CollectBillHelper.stampAudit(targetBill);
            bills.add(targetBill);
            addNum++;
        }
        getCompletionContext().setAddNum(getCompletionContext().getAddNum() + addNum);
        getCompletionContext().setUpdateNum(getCompletionContext().getUpdateNum() + bills.size() - addNum);
        getCompletionContext().getFactnedBills().addAll(bills);
        return bills;
    }

    private static List<String> changedFields(DynamicObject existing, DynamicObject target, Set<String> mappedFields) {
        List<String> changed = new ArrayList<>();
        for (String field : mappedFields) {
            if (!"billno".equals(field) && target != null && !CollectBillHelper.sameValue(existing.get(field), target.get(field))) {
                changed.add(field);
            }
        }
        return changed;
    }


    /** Each bill's product group: the material group of its material ("bd_materialgroupdetail"), as "matgroup". */
    protected void setGradeProdGroup(Set<Long> materialIds, List<DynamicObject> factnedBills) {
        Map<Long, Long> groups = new HashMap<>();
        QueryServiceHelper.query("bd_materialgroupdetail", "group,material", new QFilter("material", "in", materialIds).toArray())
                .forEach(detail -> groups.put(detail.getLong("material"), detail.getLong("group")));
        factnedBills.forEach(bill -> bill.set("matgroup", groups.getOrDefault(bill.getLong("material"), 0L)));
    }

    /**
     * The fee absorption bill ("cad_resourceabsorb") of an outsourcing completion bill in a cost
     * account: an entry per outsourcing price that holds on the bill's date, its price times the
     * completed quantity; null without a bill.
     */
    protected DynamicObject buildResourceAbsorbBill(DynamicObject completion, DynamicObjectCollection entries, Long costAccountId, Set<OutSourcePrice> outSourcePrices) {
        if (completion == null) {
            return null;
        }
        DynamicObject absorb = BusinessDataServiceHelper.newDynamicObject("cad_resourceabsorb");
        absorb.set("billno", completion.getString("billno"));
        absorb.set("costaccount", costAccountId);
        absorb.set("completion", completion.getPkValue());
        absorb.set("costobject", entries.isEmpty() ? 0L : entries.get(0).getLong("costobject"));
        Date date = completion.getDate("bizdate");
        BigDecimal qty = completion.getBigDecimal("completeqty");
        for (OutSourcePrice price : outSourcePrices) {
            if (date != null && (date.before(price.effectDate()) || date.after(price.expDate()))) {
                continue;
            }
            DynamicObject entry = absorb.getDynamicObjectCollection("entryentity").addNew();
            entry.set("element", price.element());
            entry.set("subelement", price.subElement());
            entry.set("price", price.price());
            entry.set("amount", price.price().multiply(qty));
        }
        return absorb;
    }

    /** Deletes the completion bills left in the map (their source lines are gone) and answers how many. */
    protected int deleteFactnedBillForNoSource(Map<String, DynamicObject> idEntryIdCompleteMap) {
        int deleted = CollectBillHelper.deleteBills(COMPLETION_BILL, idEntryIdCompleteMap);
        getCompletionContext().setDelNum(getCompletionContext().getDelNum() + deleted);
        return deleted;
    }

    /** Saves the bills as CollectBillHelper.saveAudited does. */
    protected int save(List<DynamicObject> bills, CollectReport report) {
        return CollectBillHelper.saveAudited(bills, report, ResManager.loadKDString("完工产量归集单保存失败。", "AbstractCompletionAction_2", "macc-cad-mservice"));
    }

    private static String key(DynamicObject bill) {
        return bill.getString("sourcebill") + "-" + bill.getString("sourcebillentry");
    }

}
