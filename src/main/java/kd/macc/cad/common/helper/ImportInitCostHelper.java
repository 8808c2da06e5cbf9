package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The cost entries ("entrycost") of collected completion bills: from the cost records of their
 * source lines ("cal_costrecord"), or from audited material cost info.
 */
public final class ImportInitCostHelper {
    private ImportInitCostHelper() {
    }

    /** The cost records of the source lines (rows with "entryId", or bills with "billentry" lines), by source line id. */
    public static Map<Long, List<DynamicObject>> getCostRecordMap(DynamicObject[] sourceBills) {
        Set<Long> entryIds = new HashSet<>();
        for (DynamicObject bill : sourceBills) {
            if (bill.containsProperty("entryId")) {
                entryIds.add(bill.getLong("entryId"));
            } else {
                bill.getDynamicObjectCollection("billentry").forEach(line -> entryIds.add(line.getLong("id")));
            }
        }
        Map<Long, List<DynamicObject>> records = new HashMap<>();
        for (DynamicObject record : QueryServiceHelper.query("cal_costrecord", "costaccount,srcbillentryid,element,subelement,actualcost",
                new QFilter("srcbillentryid", "in", entryIds).toArray())) {
            records.computeIfAbsent(record.getLong("srcbillentryid"), k -> new ArrayList<>()).add(record);
        }
        return records;
    }

    /**
     * Cost entries from audited material cost info: for each cost account's info ("costaccount",
     * "matcostinfo" elements with "element", "subelement", "standardcost", "keycolid") its
     * standard cost times the completed quantity, rounded to the account currency's precision
     * (kept in accountCurrencyMap: cost account to currency and precision).
     */
    public static void initEntryCost(DynamicObject targetBill, List<Map<String, Object>> costInfos, Map<Long, Tuple2<Long, Integer>> accountCurrencyMap) {
        DynamicObjectCollection entryCost = targetBill.getDynamicObjectCollection("entrycost");
        BigDecimal qty = targetBill.getBigDecimal("completeqty");
        for (Map<String, Object> costInfo : costInfos) {
            Long costAccount = (Long) costInfo.get("costaccount");
            Tuple2<Long, Integer> currency = accountCurrencyMap.computeIfAbsent(costAccount, ImportInitCostHelper::currency);
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> elements = (List<Map<String, Object>>) costInfo.get("matcostinfo");
            for (Map<String, Object> element : elements) {
                DynamicObject row = entryCost.addNew();
                row.set("costaccount", costAccount);
                row.set("element", element.get("element"));
                row.set("subelement", element.get("subelement"));
                row.set("entrykeycolid", element.get("keycolid"));
                row.set("amount", ((BigDecimal) element.get("standardcost")).multiply(qty).setScale(currency.t2, RoundingMode.HALF_UP));
            }
        }
    }

    private static Tuple2<Long, Integer> currency(Long costAccount) {
        DynamicObject account = QueryServiceHelper.queryOne("cad_costaccount", "currency,currency.priceprecision as precision",
                new QFilter("id", "=", costAccount).toArray());
        return account == null ? new Tuple2<>(0L, 2) : new Tuple2<>(account.getLong("currency"), account.getInt("precision"));
    }

    /**
     * Cost entries from the source line's cost records: each record's actual cost under its cost
     * account and elements, keyed by the bill's material; the prices, outsourcing flags and org
     * cost accounts are not read, the records carrying what they would give.
     */
    public static void createEntryCost(DynamicObject targetBill, List<DynamicObject> costSyncInfos, Map<Long, String> outSourcePrice,
            Map<Long, Boolean> outSourceMaterialMap, Map<Long, List<DynamicObject>> orgCostaccountMap) {
        DynamicObjectCollection entryCost = targetBill.getDynamicObjectCollection("entrycost");
        for (DynamicObject record : costSyncInfos) {
            DynamicObject row = entryCost.addNew();
            row.set("costaccount", record.get("costaccount"));
            row.set("element", record.get("element"));
            row.set("subelement", record.get("subelement"));
            row.set("entrykeycolid", targetBill.getLong("material"));
            row.set("amount", record.get("actualcost"));
        }
    }
}
