/*
 * Checks that the entity supports pricing, queries the enabled pricing rules that match, and
 * prices each rule's source rows. Rows are grouped by material, auxiliary property and resource,
 * and each group becomes one result. Its amount and quantity are averages weighted by quota. Each
 * rule's results go to the transform for the entity, and the bill counts the transforms return are
 * summed. invalidBill expires existing bills at a given moment and saves them.
 */
package kd.macc.cad.common.price;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Base of automatic pricing. Each enabled pricing rule (cad_pricerule) of a price bill entity and
 * of the given orgs prices its source rows (cad_pricesource): the rows of one material, auxiliary
 * property and resource give one result whose price is the quota-weighted unit price of their
 * suppliers. The subclass turns each rule's results into price bills of the entity.
 */
public abstract class PurchasePricing {
    protected static final Log logger = LogFactory.getLog(PurchasePricing.class);

    /**
     * Decimal places kept by the weighted divisions, rounded half up.
     */
    private static final int SCALE = 10;

    /**
     * Each transform gets the cost type, rule id, creator and results of one rule. It returns the
     * number of bills it added, and executeRulePlugin sums these into "count".
     */
    public abstract int purPriceTransform(Long costType, long ruleId, Long createId, List<PricePluginPojo> results);

    protected abstract int outPriceTransform(Long costType, long ruleId, Long createId, List<PricePluginPojo> results);

    protected abstract int outResourcePriceTransform(Long costType, long ruleId, Long createId, List<PricePluginPojo> results);

    /** Runs the entity's pricing rules; answers the number of rules run and of bills added. */
    protected Map<String, Object> executeRulePlugin(String entityName, List<Long> orgList, List<Long> accountList, Long createId, Long costType) {
        // Any other entity throws before a query runs.
        if (!"cad_purprices".equals(entityName) && !"cad_outsourceprice".equals(entityName) && !"cad_resourceout".equals(entityName)) {
            throw new KDBizException(String.format(ResManager.loadKDString("实体【%s】不支持自动取价。", "PurchasePricing_0", "macc-cad-common", new Object[0]), entityName));
        }
        QFilter filter = new QFilter("entity", "=", entityName);
        filter.and("org", "in", orgList);
        filter.and("enable", "=", Boolean.TRUE);
        // A null or zero cost type adds no cost-type filter; each rule then uses its own cost
        // type, as chosen below.
        if (!CadEmptyUtils.isEmpty(costType)) {
            filter.and("costtype", "=", costType);
        }
        // A null or empty account list leaves accounts unfiltered.
        if (!CadEmptyUtils.isEmpty(accountList)) {
            filter.and("costaccount", "in", accountList);
        }
        // Sorted by id, so the rules run in ascending id order.
        DynamicObjectCollection rules = QueryServiceHelper.query("cad_pricerule",
                "id,costtype,element,subelement,currency,datasrc,calcbasis", new QFilter[]{filter}, "id");
        int count = 0;
        for (DynamicObject rule : rules) {
            long ruleId = rule.getLong("id");
            Long ruleCostType = CadEmptyUtils.isEmpty(costType) ? Long.valueOf(rule.getLong("costtype")) : costType;
            List<PricePluginPojo> results = price(rule);
            logger.info("取价规则==>{},取价结果数量==>{}", ruleId, results.size());
            if ("cad_purprices".equals(entityName)) {
                count += purPriceTransform(ruleCostType, ruleId, createId, results);
            } else if ("cad_outsourceprice".equals(entityName)) {
                count += outPriceTransform(ruleCostType, ruleId, createId, results);
            } else {
                count += outResourcePriceTransform(ruleCostType, ruleId, createId, results);
            }
        }
        Map<String, Object> map = new HashMap<>(4);
        // "rules" counts every queried rule, including those whose pricing gave no results.
        map.put("rules", rules.size());
        map.put("count", count);
        return map;
    }

    private List<PricePluginPojo> price(DynamicObject rule) {
        DynamicObjectCollection sources = QueryServiceHelper.query("cad_pricesource",
                "material,auxpty,resource,resourceunit,supplier,quotaratio,unitprice,qty",
                new QFilter[]{new QFilter("pricerule", "=", rule.getLong("id"))}, "id");
        // Insertion order keeps the groups in the order of their first source row by id.
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject source : sources) {
            // For example, material 10, auxiliary property 0 and resource 5 give the key "10@0@5".
            String key = source.getLong("material") + "@" + source.getLong("auxpty") + "@" + source.getLong("resource");
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(source);
        }
        List<PricePluginPojo> results = new ArrayList<>(groups.size());
        for (List<DynamicObject> rows : groups.values()) {
            DynamicObject first = rows.get(0);
            PricePluginPojo result = new PricePluginPojo(first.getLong("material"), first.getLong("auxpty"), first.getLong("resource"));
            // The resource unit comes from the group's first row only.
            result.setResourceUnit(first.getLong("resourceunit"));
            result.setElement(rule.getLong("element"), rule.getLong("subelement"));
            result.setCurrency(rule.getLong("currency"));
            result.setDataSrc(rule.getString("datasrc"));
            result.setCalcBasis(rule.getString("calcbasis"));
            BigDecimal quotaSum = BigDecimal.ZERO;
            BigDecimal priceSum = BigDecimal.ZERO;
            BigDecimal qtySum = BigDecimal.ZERO;
            // For example, supplier quotas 1 and 2 with prices 10 and 7.5 give priceSum 10 + 15 =
            // 25 and quotaSum 3, so the amount is 8.3333333333. Quantity is weighted the same way.
            for (DynamicObject row : rows) {
                BigDecimal quota = row.getBigDecimal("quotaratio");
                quotaSum = quotaSum.add(quota);
                priceSum = priceSum.add(row.getBigDecimal("unitprice").multiply(quota));
                qtySum = qtySum.add(row.getBigDecimal("qty").multiply(quota));
                result.getSuppliers().add(new Supplier(row.getLong("supplier"), quota, row.getBigDecimal("unitprice")));
            }
            // A zero quota sum would divide by zero. It throws instead and ends the whole call,
            // after the earlier rules' results have already gone to their transforms.
            if (quotaSum.signum() == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("物料【%s】的供应商配额之和为零，无法取价。", "PurchasePricing_1", "macc-cad-common", new Object[0]), result.getMaterialId()));
            }
            BigDecimal amount = priceSum.divide(quotaSum, SCALE, RoundingMode.HALF_UP);
            result.setAmount(amount);
            result.setQty(qtySum.divide(quotaSum, SCALE, RoundingMode.HALF_UP));
            // The whole amount is booked under the rule's element pair.
            result.getCostInfoDetailList().add(new CostInfoDetail(result.getElementId(), result.getSubElementId(), amount));
            results.add(result);
        }
        return results;
    }

    /** Ends the given bills now: they are no longer effective from this moment. */
    protected void invalidBill(Date now, List<DynamicObject> bills, String entityName) {
        // An empty list skips the save and the log.
        if (bills.isEmpty()) {
            return;
        }
        for (DynamicObject bill : bills) {
            // Expiry and modification get the same instant.
            bill.set("expdate", now);
            bill.set("modifytime", now);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        logger.info("实体==>{},失效单据数量==>{}", entityName, bills.size());
    }
}
