package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectReport;

/** The bills that collections make: their audit stamp, comparing their values, deleting those left over and saving them. */
public final class CollectBillHelper {
    private CollectBillHelper() {
    }

    /** The current user creates and audits the bill now. */
    public static void stampAudit(DynamicObject bill) {
        bill.set("creator", RequestContext.get().getCurrUserId());
        bill.set("createtime", TimeServiceHelper.now());
        bill.set("auditor", RequestContext.get().getCurrUserId());
        bill.set("auditdate", TimeServiceHelper.now());
    }

    /** Whether two field values are the same: references by id, decimals by value. */
    public static boolean sameValue(Object a, Object b) {
        return Objects.equals(comparable(a), comparable(b));
    }

    private static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros() : value;
    }

    /** Deletes the bills left in the map (their source lines are gone), empties it and answers how many were deleted. */
    public static int deleteBills(String entity, Map<String, DynamicObject> billsByKey) {
        if (billsByKey == null || billsByKey.isEmpty()) {
            return 0;
        }
        Set<Object> ids = new HashSet<>();
        billsByKey.values().forEach(bill -> ids.add(bill.getPkValue()));
        billsByKey.clear();
        return DeleteServiceHelper.delete(entity, new QFilter("id", "in", ids).toArray());
    }

    /** Saves the bills, audited (status C) where they have no status yet; answers how many were saved, and reports a failure without throwing. */
    public static int saveAudited(List<DynamicObject> bills, CollectReport report, String failMessage) {
        bills.stream().filter(bill -> bill.getString("billstatus") == null || bill.getString("billstatus").isEmpty())
                .forEach(bill -> bill.set("billstatus", "C"));
        try {
            return SaveServiceHelper.save(bills.toArray(new DynamicObject[0])).length;
        } catch (RuntimeException e) {
            report.logError(e, failMessage);
            return 0;
        }
    }
}
