/*
 * Turns pricing results from rule plugins (PricePluginPojo lists) into saved price bills of three
 * kinds: cad_purprices, cad_outsourceprice and cad_resourceout. execute takes a distributed lock
 * per accounting organisation, runs executeRulePlugin inside one transaction and reports status or
 * an error message in a map. Each transform method first calls buildCompareMap, which keys the
 * plugin results, the currently effective bills and the expired bills by the same composite
 * string. It then sorts each result into unchanged (skipped), changed (the old bill is passed to
 * invalidBill and a replacement added) or new. The matching add method writes the additions as one
 * batch with bill numbers from the code rule.
 */
package kd.macc.cad.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.price.AdditionalCost;
import kd.macc.cad.common.price.CostInfoDetail;
import kd.macc.cad.common.price.PricePluginPojo;
import kd.macc.cad.common.price.PurchasePricing;
import kd.macc.cad.common.price.Supplier;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.mservice.api.AutoPricingService;

public class AutoPricingServiceImpl extends PurchasePricing implements AutoPricingService {


    /**
     * The returned map always carries "status"; on failure it also carries "errMsg". Example: an
     * 800-character exception message is cut to its first 500 characters, while a null message is
     * stored as null.
     */
    public Map<String,Object> execute(String entityName, List<Long> orgList, List<Long> accountList, Long createId, Long costType) {

        logger.info("实体==>{},进入自定义采购取价", entityName);

        //事务
        try (TXHandle h = TX.required()) {
            //返回信息
            Map<String,Object> map = new HashMap<>();

            // Each lock is added to the list before tryLock runs. That way the finally block
            // closes it even when tryLock fails and the loop throws.
            List<DLock> lockList = new ArrayList<>(orgList.size());
            try {
                //查核算组织锁,防止同时操作
                for (Long org : orgList) {
                    // The lock name depends only on the org id, e.g. org 100 gives
                    // "AutoPricing_100". Two runs whose org lists share any org therefore collide
                    // on that org.
                    DLock lock = DLock.create("AutoPricing_" + org, ResManager.loadKDString("采购取价锁", "AutoPricingServiceImpl_0", "macc-cad-mservice", new Object[0]));
                    lockList.add(lock);
                    boolean isLocked = lock.tryLock();
                    // A busy lock looks up the org's name for the message and throws. The catch
                    // below turns this into status false, and no pricing runs.
                    if (!isLocked) {
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", org)});
                        throw new KDBizException(String.format(ResManager.loadKDString("核算组织【%s】正在进行采购取价，请勿重复操作。", "AutoPricingServiceImpl_1", "macc-cad-mservice", new Object[0]), dynamicObject.getString("name")));
                    }
                }
                // This line runs only after every org lock is held. The plugin's result map
                // replaces the empty one, so "status" is added to whatever executeRulePlugin
                // returned.
                map = executeRulePlugin(entityName, orgList, accountList, createId, costType);
                map.put("status", true);

            } catch (Exception ex) {
                // Marks the surrounding TX.required transaction for rollback, so writes made
                // within it are not committed when the handle closes. The map created at the start
                // is still the one returned if the plugin threw before assigning it.
                h.markRollback();
                logger.info("采购取价过程发生异常，取价实体==>{},error==>{}", entityName, ex);
                map.put("status", false);
                String errMsg = ex.getMessage();
                // Shortens long messages to 500 characters for the caller.
                map.put("errMsg", errMsg != null && errMsg.length() > 500 ? errMsg.substring(0, 500) : errMsg);
            } finally {
                // Releases every lock created, on success and on failure alike, before the
                // transaction handle closes.
                if (!lockList.isEmpty()) {
                    for (DLock lock : lockList) {
                        lock.close();
                    }
                }

            }
            logger.info("实体==>{},自定义采购取价完成", entityName);
            return map;
        }
    }

    /**
     * Returns how many cad_purprices bills were added, counting both new keys and replacements. A
     * result matches an effective bill when their cost-detail triples (element, subelement, price)
     * are equal as sets. Their supplier triples (supplier, quota ratio, unit price) must also be
     * equal as sets. A match leaves the bill untouched; any difference invalidates it and adds a
     * fresh bill.
     */
    public int purPriceTransform(Long costType, long ruleId, Long createId, List<PricePluginPojo> results) {
        //比较新旧数据
        Map<String,PricePluginPojo> resultMap = new HashMap<>(16);
        Map<String,DynamicObject> dyoMap = new HashMap<>(16);
        Map<String,DynamicObject> expireMap = new HashMap<>();
        Date now = new Date();
        // Keys here are costType@ruleId@material@auxpty, for the results, the effective bills
        // (dyoMap) and the expired bills (expireMap).
        buildCompareMap("cad_purprices", costType, ruleId, results, resultMap, dyoMap, expireMap);

        List<PricePluginPojo> addList = new ArrayList<>(16);
        List<DynamicObject> invalidateList = new ArrayList<>(16);


        Iterator<Map.Entry<String, PricePluginPojo>> iterator = resultMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, PricePluginPojo> resultEntry = iterator.next();
            String  key= resultEntry.getKey();
            PricePluginPojo value = resultEntry.getValue();

            DynamicObject obj = dyoMap.get(key);
            // There is no effective bill for this key. effFlag is set true only when no expired
            // bill exists either, so that case gets the default effect date. When an expired bill
            // exists, effFlag is left as the result carried it.
            if(obj == null){
                //如果取价结果集中存在失效的单据，则需要作废后再新增数据
                if(expireMap.get(key) == null){
                    value.setEffFlag(true);
                }
                addList.add(value);
            }else{
                //首先先校验物料标准价信息
                DynamicObjectCollection entryEntity = obj.getDynamicObjectCollection("entryentity");
                List<String> entryKeyList = new ArrayList<>(10);
                // Rows with a non-zero rate are the ones addPurPriceBill generates from the
                // standard rate setting. They are left out so only the plugin's own cost details
                // are compared.
                for(DynamicObject dyo : entryEntity){
                    if(dyo.getBigDecimal("rate").compareTo(BigDecimal.ZERO) == 0){
                        // setScale(10) makes equal prices give equal text, e.g. 5.5 and 5.50 both
                        // become "5.5000000000". A price with more than 10 non-zero decimals makes
                        // setScale throw ArithmeticException.
                        entryKeyList.add(dyo.getLong("element.id")+"@"+dyo.getLong("subelement.id")+"@"+dyo.getBigDecimal("price").setScale(10));
                    }
                }

                List<String> costInfoKeyList = new ArrayList<>(10);
                for(CostInfoDetail costInfoDetail : value.getCostInfoDetailList()){
                    costInfoKeyList.add(costInfoDetail.getElement()+"@"+costInfoDetail.getSubElement()+"@"+costInfoDetail.getPrice().setScale(10));
                }
                if(entryKeyList.size() == costInfoKeyList.size() && entryKeyList.containsAll(costInfoKeyList) && costInfoKeyList.containsAll(entryKeyList)){
                    DynamicObjectCollection purSupEntry = obj.getDynamicObjectCollection("pursupentry");
                    // A different supplier count skips the detailed check and goes straight to
                    // replacement below.
                    if(purSupEntry.size() == value.getSuppliers().size()){
                        List<String> supEntryKey = new ArrayList<>(5);
                        for (DynamicObject dyo : purSupEntry){
                            supEntryKey.add(dyo.getLong("supplier.id")+"@"+dyo.getBigDecimal("quotaratio").setScale(10)+"@"+dyo.getBigDecimal("unitprice").setScale(10));
                        }
                        List<String> supKeys = new ArrayList<>(5);
                        for (Supplier s : value.getSuppliers()){
                            supKeys.add(s.getSupplierId()+"@"+s.getQuoaratio().setScale(10)+"@"+s.getUnitPrice().setScale(10));
                        }
                        // Supplier keys match too, so the effective bill stays as it is and
                        // nothing is added for this result.
                        if(supEntryKey.containsAll(supKeys) && supKeys.containsAll(supEntryKey)){
                            //如果供应商信息没有变化则不更新
                           continue;
                        }
                    }
                }
                // Something differs. The replacement gets effFlag false, so its effect date
                // becomes now, and the old bill goes to invalidBill.
                value.setEffFlag(false);
                addList.add(value);
                invalidateList.add(obj);
            }
        }

        // Invalidation runs before the additions, and both use the same now. The old bill's end
        // and the new bill's start therefore share one timestamp.
        invalidBill(now, invalidateList, "cad_purprices");
        addPurPriceBill(now, costType, ruleId, createId, addList);
        logger.info("物料标准价目表单据转换完成，成本类型：{}，规则：{}，数量：{}", costType, ruleId,addList.size());

        // Unchanged results are not counted; a run where every result matches returns 0.
        return addList.size();
    }

    /**
     * Same flow as purPriceTransform for cad_outsourceprice. The key adds element and subelement,
     * and a match needs an equal header price and the same supplier triples. Additional costs are
     * not compared, so a change only there does not replace the bill.
     */
    protected int outPriceTransform(Long costType, long ruleId, Long createId, List<PricePluginPojo> results) {

        Map<String,PricePluginPojo> resultMap = new HashMap<>(16);
        Map<String,DynamicObject> dyoMap = new HashMap<>(16);
        Map<String,DynamicObject> expireMap = new HashMap<>();
        // Keys here are costType@ruleId@material@element@subelement@auxpty.
        buildCompareMap("cad_outsourceprice", costType, ruleId, results, resultMap, dyoMap, expireMap);
        Date now = new Date();
        List<PricePluginPojo> addList = new ArrayList<>(16);
        List<DynamicObject> invalidateList = new ArrayList<>(16);

        //与单据比较
        Iterator<Map.Entry<String, PricePluginPojo>> iterator = resultMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, PricePluginPojo> resultEntry = iterator.next();
            String key = resultEntry.getKey();
            PricePluginPojo value = resultEntry.getValue();
            DynamicObject obj = dyoMap.get(key);
            if(obj == null){
                //如果取价结果集中存在失效的单据，则需要作废后再新增数据
                if(expireMap.get(key) == null){
                    value.setEffFlag(true);
                }
                addList.add(value);
            }else{
                //首先判断单据价格是否一致，一致则不更新
                BigDecimal price = obj.getBigDecimal("price");
                if(value.getAmount().compareTo(price) == 0){
                    DynamicObjectCollection outSupEntry = obj.getDynamicObjectCollection("outsupentry");
                    // The supplier lists must have the same length before their keys are compared.
                    if(outSupEntry.size() == value.getSuppliers().size()){
                        List<String> supEntryKey = new ArrayList<>(5);
                        for (DynamicObject dyo : outSupEntry){
                            supEntryKey.add(dyo.getLong("supplier.id")+"@"+dyo.getBigDecimal("quotaratio").setScale(10)+"@"+dyo.getBigDecimal("unitprice").setScale(10));
                        }
                        List<String> supKeys = new ArrayList<>(5);
                        for (Supplier s : value.getSuppliers()){
                            supKeys.add(s.getSupplierId()+"@"+s.getQuoaratio().setScale(10)+"@"+s.getUnitPrice().setScale(10));
                        }
                        if(supEntryKey.containsAll(supKeys) && supKeys.containsAll(supEntryKey)){
                            //如果供应商信息没有变化则不更新
                            continue;
                        }
                    }
                }
                // Either the price or the suppliers differ. The old bill is invalidated and a
                // replacement with effect date now is queued.
                value.setEffFlag(false);
                addList.add(value);
                invalidateList.add(obj);
            }
        }

        invalidBill(now, invalidateList, "cad_outsourceprice");
        addOutPriceBill(now, costType, ruleId, createId, addList);
        return addList.size();
    }

    /**
     * Same flow for cad_resourceout, keyed by
     * costType@ruleId@material@resource@element@subelement. Which header value is compared depends
     * on the result's calculation basis.
     */
    protected int outResourcePriceTransform(Long costType, long ruleId, Long createId, List<PricePluginPojo> results)
    {
        Map<String,PricePluginPojo> resultMap = new HashMap<>(16);
        Map<String,DynamicObject> dyoMap = new HashMap<>(16);
        Map<String,DynamicObject> expireMap = new HashMap<>();
        buildCompareMap("cad_resourceout", costType, ruleId, results, resultMap, dyoMap, expireMap);
        //单据信息
        Date now = new Date();
        List<PricePluginPojo> addList = new ArrayList<>(16);
        List<DynamicObject> invalidateList = new ArrayList<>(16);

        //与单据比较
        Iterator<Map.Entry<String, PricePluginPojo>> iterator = resultMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, PricePluginPojo> resultEntry = iterator.next();
            String key = resultEntry.getKey();
            PricePluginPojo value = resultEntry.getValue();
            DynamicObject obj = dyoMap.get(key);
            if (obj == null) {
                //如果取价结果集中存在失效的单据，则需要作废后再新增数据
                if (expireMap.get(key) == null) {
                    value.setEffFlag(true);
                }
                addList.add(value);

            }
            else {
                //首先校验单据价格信息
                String calcBasis = value.getCalcBasis();
                // With basis "001" the stored qty is compared with the result's qty; any other
                // basis compares amount with amount. Example: basis "001", stored qty 3 and result
                // qty 3 is a price match.
                BigDecimal billPrice = "001".equals(calcBasis) ? obj.getBigDecimal("qty") : obj.getBigDecimal("amount");
                BigDecimal resultPrice = "001".equals(calcBasis) ? value.getQty() : value.getAmount();
                if (billPrice.compareTo(resultPrice) == 0) {
                    DynamicObjectCollection resSupEntry = obj.getDynamicObjectCollection("ressupentry");
                    // Equal supplier count is required before the supplier keys are compared.
                    if (resSupEntry.size() == value.getSuppliers().size()) {
                        List<String> supEntryKey = new ArrayList<>(5);
                        for (DynamicObject dyo : resSupEntry) {
                            supEntryKey.add(dyo.getLong("supplier.id") + "@" + dyo.getBigDecimal("quotaratio").setScale(10) + "@" + dyo.getBigDecimal("unitprice").setScale(10));
                        }

                        List<String> supKeys = new ArrayList<>(5);
                        for (Supplier s : value.getSuppliers()) {
                            supKeys.add(s.getSupplierId() + "@" + s.getQuoaratio().setScale(10) + "@" + s.getUnitPrice().setScale(10));
                        }

                        // Suppliers match as well, so the bill is kept and the result is dropped.
                        if (supEntryKey.containsAll(supKeys) && supKeys.containsAll(supEntryKey)) {
                            continue;
                        }
                    }
                }
                // A changed resource price replaces the old bill, with effect date now.
                value.setEffFlag(false);
                addList.add(value);
                invalidateList.add(obj);
            }
        }

        invalidBill(now, invalidateList, "cad_resourceout");
        addOutResourceBill(now, costType, ruleId, createId, addList);
        return addList.size();
    }

    /**
     * Builds one cad_purprices bill per result and saves them all in a single call. Each bill's
     * header amount is the sum of its cost-detail prices plus any rate rows generated from the
     * cost type's standard rate setting.
     */
    private void addPurPriceBill(Date now, long costType, long ruleId, long createId, List<PricePluginPojo> addList) {
        logger.info("自定义采购取价物料标准价目表单据新增单据条数==>{}",addList.size());
        // An empty list skips the code-rule call and the save entirely.
        if (!addList.isEmpty()) {

            //获取单据编号
            String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("cad_purprices", BusinessDataServiceHelper.newDynamicObject("cad_purprices"), RequestContext.get().getLoginOrg(), addList.size());

            //标准费用率设置
            DynamicObject rateSetting = getRateSetting(costType);
            // The rate setting loaded just above is shared by every bill in this batch.
            List<DynamicObject> list = new ArrayList<>(10);
            int billNoIndex = 0;
            for (PricePluginPojo pricePluginPojo : addList) {
                DynamicObject purPrice = BusinessDataServiceHelper.newDynamicObject("cad_purprices");
                purPrice.set("costtype", costType);

                // One bill number is taken per result, in list order. Without batch numbers a
                // generated string id is used instead, and the index still advances.
                if (batchNumber != null && batchNumber.length > 0) {
                    purPrice.set("billno", batchNumber[billNoIndex]);
                } else {
                    purPrice.set("billno", ID.genStringId());
                }
                billNoIndex++;
                purPrice.set("currency", pricePluginPojo.getCurrency());
                purPrice.set("datasrc", pricePluginPojo.getDataSrc());
                // effFlag true (no effective or expired bill existed) uses the default effect
                // date; otherwise the bill starts now. Every bill gets the default expiry date.
                purPrice.set("effectdate", pricePluginPojo.isEffFlag() ? DateUtils.getDefaultEffectDate() : now);
                purPrice.set("expdate", DateUtils.getDeFaultExpDate());
                purPrice.set("material", pricePluginPojo.getMaterialId());
                purPrice.set("auxpty", pricePluginPojo.getAuxptyId());
                purPrice.set("pricerule", ruleId);

                //设置keycol和id
                Keycol calcKey = CalcKeyHelper.getCalcKey(purPrice, true);
                purPrice.set("keycol", calcKey.getKeycol());
                purPrice.set("keycolid", calcKey.getId());

                purPrice.set("createtime", now);
                purPrice.set("modifytime", now);
                purPrice.set("auditdate", now);
                // The creator, modifier and auditor fields all take createId, and the audit date
                // is now.
                purPrice.set("creator", createId);
                purPrice.set("creator_id", createId);
                purPrice.set("modifier", createId);
                purPrice.set("modifier_id", createId);
                purPrice.set("auditor", createId);
                purPrice.set("auditor_id", createId);
                purPrice.set("billstatus", "C");


                DynamicObjectCollection supEntry = purPrice.getDynamicObjectCollection("pursupentry");
                // Supplier rows are numbered from 1 in the result's supplier order.
                int i = 1;
                for (Supplier supplier : pricePluginPojo.getSuppliers()) {
                    DynamicObject object = supEntry.addNew();
                    object.set("seq", i++);
                    object.set("supplier", supplier.getSupplierId());
                    object.set("quotaratio", supplier.getQuoaratio());
                    object.set("unitprice", supplier.getUnitPrice());
                    object.set("manualprice", supplier.isManualPrice());
                    // Extension values from the supplier are copied onto the row as well.
                    setSupplierExtField(object,supplier);
                }

                DynamicObjectCollection entryEntity = purPrice.getDynamicObjectCollection("entryentity");
                // amount collects every detail price. rateAmount collects only details whose
                // element id equals the fixed id below, and it is the base for the generated rate
                // rows.
                BigDecimal amount = BigDecimal.ZERO;
                BigDecimal rateAmount = BigDecimal.ZERO;
                for (int j = 0; j < pricePluginPojo.getCostInfoDetailList().size(); j++) {
                    CostInfoDetail costInfoDetail = pricePluginPojo.getCostInfoDetailList().get(j);
                    DynamicObject object = entryEntity.addNew();
                    object.set("seq", j + 1);
                    object.set("element", costInfoDetail.getElement());
                    object.set("subelement", costInfoDetail.getSubElement());
                    object.set("price", costInfoDetail.getPrice());
                    amount = amount.add(costInfoDetail.getPrice());
                    // Compares the primitive long from getElement with a long literal by value.
                    if(costInfoDetail.getElement() == 773126985240072192L){
                        rateAmount = rateAmount.add(costInfoDetail.getPrice());
                    }
                }

                //生成费用率数据
                if(rateSetting != null){
                    DynamicObjectCollection dynamicObjects = rateSetting.getDynamicObjectCollection("entryentity");
                    // Generated rows number their seq on from the last detail row's.
                    int j = pricePluginPojo.getCostInfoDetailList().size() + 1;
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        BigDecimal stdRate = dynamicObject.getBigDecimal("stdrate");
                        // Settings rows with a zero rate produce no row.
                        if(stdRate.compareTo(BigDecimal.ZERO) != 0){
                            // The rate is divided by 100 to 10 decimals, rounding half up, then
                            // multiplied by rateAmount. Example: stdRate 5 and
                            // rateAmount 200 give 0.0500000000 × 200 = 10.
                            BigDecimal price = stdRate.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP).multiply(rateAmount);
                            DynamicObject obj = entryEntity.addNew();
                            obj.set("seq",j++);
                            obj.set("element",dynamicObject.getLong("element.id"));
                            obj.set("subelement",dynamicObject.getLong("subelement.id"));
                            // Storing a non-zero rate is what lets purPriceTransform tell these
                            // rows apart from plugin details on the next run.
                            obj.set("rate",stdRate);
                            obj.set("price",price);
                            amount = amount.add(price);
                        }
                    }
                }

                // Example: details 100 and 50 plus one rate row of 10 give an amount of 160.
                purPrice.set("amount", amount);
                list.add(purPrice);
            }

            // All new bills are saved in one call.
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Builds cad_outsourceprice bills. The header price is the result's amount and
     * element/subelement come from the result. Additional costs go to
     * extelement/extsubelement/amount rows, and supplier rows match those of the purchase bill.
     */
    private void addOutPriceBill(Date now, Long costType, long ruleId, long createId, List<PricePluginPojo> addList) {
        logger.info("自定义采购取价产品委外标准价目表单据新增单据条数==>{}",addList.size());
        // An empty list skips bill numbering and the save.
        if(!addList.isEmpty()){
            List<DynamicObject> saveList = new ArrayList<>(10);
            String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("cad_outsourceprice", BusinessDataServiceHelper.newDynamicObject("cad_outsourceprice"), RequestContext.get().getLoginOrg(), addList.size());
            int billNoIndex = 0;
            for(PricePluginPojo pricePluginPojo : addList){
                DynamicObject outPrice = BusinessDataServiceHelper.newDynamicObject("cad_outsourceprice");
                outPrice.set("costtype",costType);
                // Falls back to generated ids when the code rule returns null or an empty array.
                if (batchNumber != null && batchNumber.length > 0) {
                    outPrice.set("billno", batchNumber[billNoIndex]);
                } else {
                    outPrice.set("billno", ID.genStringId());
                }
                billNoIndex++;
                outPrice.set("currency", pricePluginPojo.getCurrency());
                // The same effect-date rule as purchase bills: default date for brand-new keys,
                // now otherwise.
                outPrice.set("effectdate", pricePluginPojo.isEffFlag() ? DateUtils.getDefaultEffectDate() : now);
                outPrice.set("expdate",DateUtils.getDeFaultExpDate());
                outPrice.set("material",pricePluginPojo.getMaterialId());
                outPrice.set("auxpty",pricePluginPojo.getAuxptyId());
                outPrice.set("pricerule",ruleId);
                outPrice.set("element",pricePluginPojo.getElementId());
                outPrice.set("subelement",pricePluginPojo.getSubElementId());
                outPrice.set("price",pricePluginPojo.getAmount());

                //设置keycol和id
                Keycol calcKey = CalcKeyHelper.getCalcKey(outPrice, true);
                outPrice.set("keycol", calcKey.getKeycol());
                outPrice.set("keycolid", calcKey.getId());

                outPrice.set("createtime",now);
                outPrice.set("modifytime",now);
                outPrice.set("auditdate",now);
                outPrice.set("creator",createId);
                outPrice.set("creator_id",createId);
                outPrice.set("modifier",createId);
                outPrice.set("modifier_id",createId);
                outPrice.set("auditor",createId);
                outPrice.set("auditor_id",createId);
                outPrice.set("billstatus","C");

                DynamicObjectCollection entryEntity = outPrice.getDynamicObjectCollection("entryentity");
                int j = 1;
                // Additional cost rows are numbered from 1 in the result's order.
                for(AdditionalCost additionalCost : pricePluginPojo.getAdditionalCosts()){
                    DynamicObject object = entryEntity.addNew();
                    object.set("seq",j++);
                    object.set("extelement",additionalCost.getElement());
                    object.set("extsubelement",additionalCost.getSubElement());
                    object.set("amount",additionalCost.getAmount());
                }

                DynamicObjectCollection outEntry = outPrice.getDynamicObjectCollection("outsupentry");
                int i = 1;
                // Supplier rows also start at seq 1 and receive any matching extension fields.
                for(Supplier s : pricePluginPojo.getSuppliers()){
                    DynamicObject object = outEntry.addNew();
                    object.set("seq",i++);
                    object.set("supplier",s.getSupplierId());
                    object.set("quotaratio",s.getQuoaratio());
                    object.set("unitprice",s.getUnitPrice());
                    object.set("manualprice",s.isManualPrice());
                    setSupplierExtField(object,s);
                }
                saveList.add(outPrice);
            }
            // Saves the whole batch at once.
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Builds cad_resourceout bills. The calculation basis decides whether the header stores qty or
     * amount, and whether additional costs land in attaqty or attaamt.
     */
    private void addOutResourceBill(Date now,Long costType, long ruleId, long createId, List<PricePluginPojo> addList)
    {
        logger.info("自定义采购取价外协资源标准价目表单据新增单据条数==>{}", addList.size());
        // An empty list does nothing.
        if (!addList.isEmpty())
        {
            List<DynamicObject> saveList = new ArrayList<>(10);
            //获取单据编号
            String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("cad_resourceout", BusinessDataServiceHelper.newDynamicObject("cad_resourceout"), RequestContext.get().getLoginOrg(), addList.size());
            int billNoIndex = 0;
            for (PricePluginPojo pricePluginPojo : addList)
            {
                DynamicObject resourcePrice = BusinessDataServiceHelper.newDynamicObject("cad_resourceout");
                resourcePrice.set("costtype", costType);
                // Uses a code-rule number when one is available, otherwise a generated string id.
                if (batchNumber != null && batchNumber.length > 0) {
                    resourcePrice.set("billno", batchNumber[billNoIndex]);
                } else {
                    resourcePrice.set("billno", ID.genStringId());
                }
                billNoIndex++;
                resourcePrice.set("currency", pricePluginPojo.getCurrency());
                resourcePrice.set("datasrc", pricePluginPojo.getDataSrc());
                resourcePrice.set("effectdate", pricePluginPojo.isEffFlag() ? DateUtils.getDefaultEffectDate() : now);
                resourcePrice.set("expdate", DateUtils.getDeFaultExpDate());
                resourcePrice.set("material", pricePluginPojo.getMaterialId());
                resourcePrice.set("resource", pricePluginPojo.getResourceId());
                resourcePrice.set("element", pricePluginPojo.getElementId());
                resourcePrice.set("subelement", pricePluginPojo.getSubElementId());
                resourcePrice.set("pricerule", ruleId);

                resourcePrice.set("calcbasis", pricePluginPojo.getCalcBasis());
                resourcePrice.set("resourceunit", pricePluginPojo.getResourceUnit());

                // keycol and keycolid are set only when CadEmptyUtils does not treat the material
                // id as empty. The key is built from a map holding just the material.
                if (!CadEmptyUtils.isEmpty(pricePluginPojo.getMaterialId())) {
                    Map<String, Object> values = new HashMap<>(5);
                    values.put("material", pricePluginPojo.getMaterialId());

                    //设置keycol和id
                    Keycol calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true);
                    resourcePrice.set("keycol", calcKey.getKeycol());
                    resourcePrice.set("keycolid", calcKey.getId());
                }

                // Basis "001" stores qty and any other basis stores amount. This mirrors which
                // field outResourcePriceTransform compares on the next run.
                if ("001".equals(pricePluginPojo.getCalcBasis())) {
                    resourcePrice.set("qty", pricePluginPojo.getQty());
                } else {
                    resourcePrice.set("amount", pricePluginPojo.getAmount());
                }

                resourcePrice.set("createtime", now);
                resourcePrice.set("modifytime", now);
                resourcePrice.set("auditdate", now);
                resourcePrice.set("creator", createId);
                resourcePrice.set("creator_id", createId);
                resourcePrice.set("modifier", createId);
                resourcePrice.set("modifier_id", createId);
                resourcePrice.set("auditor", createId);
                resourcePrice.set("auditor_id", createId);
                resourcePrice.set("billstatus", "C");


                DynamicObjectCollection entryEntity = resourcePrice.getDynamicObjectCollection("entryentity");
                int j = 1;
                for (AdditionalCost additionalCost : pricePluginPojo.getAdditionalCosts()) {
                    DynamicObject object = entryEntity.addNew();
                    object.set("seq", j++);
                    object.set("attaelement", additionalCost.getElement());
                    object.set("attasubelement", additionalCost.getSubElement());
                    // Each additional cost's amount follows the same basis split, into attaqty for
                    // "001" and attaamt otherwise.
                    if (!"001".equals(pricePluginPojo.getCalcBasis())) {
                        object.set("attaamt", additionalCost.getAmount());
                    } else {
                        object.set("attaqty", additionalCost.getAmount());
                    }
                }

                DynamicObjectCollection resourceEntry = resourcePrice.getDynamicObjectCollection("ressupentry");
                int i = 1;
                // Supplier rows are numbered from 1 and carry any matching extension fields.
                for (Supplier s : pricePluginPojo.getSuppliers()) {
                    DynamicObject object = resourceEntry.addNew();
                    object.set("seq", i++);
                    object.set("supplier", s.getSupplierId());
                    object.set("quotaratio", s.getQuoaratio());
                    object.set("unitprice", s.getUnitPrice());
                    object.set("manualprice", s.isManualPrice());

                    setSupplierExtField(object, s);
                }
                saveList.add(resourcePrice);
            }
            // One save for all resource bills.
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Fills the three caller-owned maps for one entity. resultMap is keyed per entity as described
     * in each transform. dyoMap holds bills effective now, loaded in full, and expireMap holds
     * bills whose expiry date has passed, read with only their key columns. Results sharing a key
     * overwrite each other, so the later one in the list is kept.
     */
    private void buildCompareMap(String entityName, Long costType, long ruleId, List<PricePluginPojo> results, Map<String, PricePluginPojo> resultMap, Map<String, DynamicObject> dyoMap, Map<String, DynamicObject> expireMap) {
        Set<Long> materialSet = new HashSet<>(50);
        Set<Long> resourceSet = new HashSet<>(50);
        for(PricePluginPojo result: results){
            if("cad_purprices".equals(entityName)){
                String key = costType+"@"+ruleId+"@"+result.getMaterialId()+"@"+result.getAuxptyId();
                resultMap.put(key,result);
            }

            if("cad_outsourceprice".equals(entityName)){
                String key = costType+"@"+ruleId+"@"+result.getMaterialId()+"@"+result.getElementId()+"@"+ result.getSubElementId()+"@"+result.getAuxptyId();
                resultMap.put(key,result);
            }

            if("cad_resourceout".equals(entityName)){
                String key = costType+"@"+ruleId+"@"+result.getMaterialId()+"@"+result.getResourceId()+"@"+result.getElementId()+"@"+ result.getSubElementId();
                resultMap.put(key,result);
                // Resource ids are collected only for cad_resourceout, where they replace the
                // material filter.
                resourceSet.add(result.getResourceId());
            }
            // Materials are collected for every entity but used only in the non-resource filters.
            materialSet.add(result.getMaterialId());
        }
        //查询未失效数据
        Date now = new Date();

        // The effective window is effectdate <= now < expdate, checked against this method's own
        // now.
        QFilter filter = new QFilter("costtype", "=", costType);
        filter.and("pricerule", "=", ruleId);
        filter.and("effectdate","<=",now);
        filter.and("expdate",">",now);

        //查询失效数据
        QFilter expireFilter = new QFilter("costtype", "=", costType);
        expireFilter.and("pricerule", "=", ruleId);
        expireFilter.and("expdate","<",now);

        // Purchase and outsourcing bills are limited to the collected materials. Only bills with
        // configuredcode, tracknumber and project all equal to 0 are considered.
        if(!"cad_resourceout".equals(entityName)){
            filter.and("material","in",materialSet);
            filter.and("configuredcode","=",0L);
            filter.and("tracknumber","=",0L);
            filter.and("project","=",0L);

            expireFilter.and("material","in",materialSet);
            expireFilter.and("configuredcode","=",0L);
            expireFilter.and("tracknumber","=",0L);
            expireFilter.and("project","=",0L);
        }else{
            // Resource bills are matched on the collected resources instead.
            filter.and("resource","in",resourceSet);

            expireFilter.and("resource","in",resourceSet);
        }


        if("cad_purprices".equals(entityName)){
            DynamicObject[] dynamicObjects =
                    BusinessDataServiceHelper.load("cad_purprices",
                            "id,costtype,pricerule,material,auxpty,expdate,amount,entryentity.element,entryentity.subelement,entryentity.price,entryentity.rate,pursupentry.supplier,pursupentry.quotaratio,pursupentry.unitprice",
                            new QFilter[]{filter});
            for(DynamicObject dynamicObject : dynamicObjects){
                // load returns reference properties, so ids are read through ".id". The query
                // below returns plain column values read directly. If two effective bills share a
                // key, the one loaded last wins.
                String key = costType+"@"+ruleId+"@"+dynamicObject.getLong("material.id")+"@"+dynamicObject.getLong("auxpty.id");
                dyoMap.put(key,dynamicObject);
            }
            DynamicObjectCollection expDynamicObjects = QueryServiceHelper.query("cad_purprices", "material,auxpty", new QFilter[]{expireFilter});
            for(DynamicObject dynamicObject : expDynamicObjects){
                // An expired bill is only used as a presence marker in the transform methods.
                String key = costType+"@"+ruleId+"@"+dynamicObject.getLong("material")+"@"+dynamicObject.getLong("auxpty");
                expireMap.put(key,dynamicObject);
            }
        }

        if("cad_outsourceprice".equals(entityName)){
            DynamicObject[] dynamicObjects =
                    BusinessDataServiceHelper.load("cad_outsourceprice",
                            "id,costtype,pricerule,material,auxpty,expdate,element,subelement,price,outsupentry.supplier,outsupentry.quotaratio,outsupentry.unitprice",
                            new QFilter[]{filter});
            for(DynamicObject dynamicObject : dynamicObjects){
                // The outsourcing key also carries element and subelement, in the same order as
                // the result keys above.
                String key = costType+"@"+ruleId+"@"+dynamicObject.getLong("material.id")+"@"+dynamicObject.getLong("element.id")+"@"+dynamicObject.getLong("subelement.id")+"@"+dynamicObject.getLong("auxpty.id");
                dyoMap.put(key,dynamicObject);
            }
            DynamicObjectCollection expDynamicObjects = QueryServiceHelper.query("cad_outsourceprice", "material,element,subelement,auxpty", new QFilter[]{expireFilter});
            for(DynamicObject dynamicObject : expDynamicObjects){
                String key = costType+"@"+ruleId+"@"+dynamicObject.getLong("material")+"@"+ dynamicObject.getLong("element")+"@"+dynamicObject.getLong("subelement")+"@"+dynamicObject.getLong("auxpty");
                expireMap.put(key,dynamicObject);
            }
        }

        if ("cad_resourceout".equals(entityName))
        {
            DynamicObject[] dynamicObjects =

                    BusinessDataServiceHelper.load("cad_resourceout",
                            "id,costtype,pricerule,material,resource,expdate,element,subelement,calcbasis,qty,amount,ressupentry.supplier,ressupentry.quotaratio,ressupentry.unitprice",
                            new QFilter[]{filter});
            for (DynamicObject dynamicObject : dynamicObjects)
            {
                // The resource key order (material, resource, element, subelement) must match the
                // result key built above, or every result would count as new.
                String key = costType+"@"+ruleId+"@"+dynamicObject.getLong("material.id")+"@"+dynamicObject.getLong("resource.id")+"@"+dynamicObject.getLong("element.id")+"@"+dynamicObject.getLong("subelement.id");
                dyoMap.put(key, dynamicObject);
            }
            DynamicObjectCollection expDynamicObjects = QueryServiceHelper.query("cad_resourceout", "material,resource,element,subelement",  new QFilter[]{expireFilter});
            for (DynamicObject dynamicObject : expDynamicObjects)
            {
                String key = costType+"@"+ruleId+"@"+dynamicObject.getLong("material")+"@"+dynamicObject.getLong("resource")+"@"+dynamicObject.getLong("element")+"@"+dynamicObject.getLong("subelement");
                expireMap.put(key, dynamicObject);
            }
        }
    }

    /**
     * 查询标准费用率标准
     */
    private DynamicObject getRateSetting(long costType) {
        // Returns the first rate-setting bill for the cost type, or null when there is none. With
        // null, addPurPriceBill generates no rate rows.
        QFilter filter = new QFilter("costtype","=",costType);
        DynamicObject[] rateSettings = BusinessDataServiceHelper.load("cad_stdratesetting", "entryentity.element,entryentity.subelement,entryentity.stdrate",new QFilter[]{filter});
        if(rateSettings.length > 0){
            return rateSettings[0];
        }
        return null;
    }

    //供应商扩展字段赋值
    private void setSupplierExtField(DynamicObject dyo, Supplier supplier){
        // Only map keys that exist as properties on the entry row are written; the others are
        // ignored.
        Map<String, Object> extFieldMap = supplier.getExtFieldMap();
        for(Map.Entry<String, Object> fieldMap : extFieldMap.entrySet()){
            if(dyo.containsProperty(fieldMap.getKey())){
                dyo.set(fieldMap.getKey(),fieldMap.getValue());
            }
        }
    }
}
