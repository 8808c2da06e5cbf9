/*
 * Every query, delete and existence check here is scoped to one org, cost account and period
 * through paramFilter. importBills turns the rows from feeRows into bills, summing amounts per
 * element and subelement pair for each cost center. allocBills reloads bills by id and fills their
 * allocentry from the targets that standard returns. validateStandards runs the same feeRows and
 * standard lookups beforehand and reports the cost centers that allocBills would skip. A type
 * reads only the confirmed bills of earlier types, so its import sees what those bills have
 * allocated only once they are confirmed.
 */
package kd.macc.cad.business.feealloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

/**
 * Manufacturing fee allocation, shared by its four bill types, which run in the order of
 * ORDER. A bill type takes the fees (cad_mfgfee) of the cost centers whose alloctype names it,
 * plus what confirmed bills of the earlier types allocated to those cost centers; import makes one
 * bill per cost center. Allocation spreads each fee row of a bill over the targets of the cost
 * center's allocation standard (cad_allocstd) in proportion to their quantities.
 */
public class MfgFeeAllocBase {
    /**
     * A type's position here decides two things: which earlier types feed its fee rows, and which
     * later types a downstream delete removes. Entity names passed to feeRows and deleteBills must
     * be in this list, because indexOf gives -1 otherwise and subList then throws.
     */
    static final List<String> ORDER = Arrays.asList("cad_nonprodalloc", "cad_auxprodalloc", "cad_basicalloc", "cad_mfgfeeallocco");

    /**
     * Builds a new filter on each call, so each caller can chain its own conditions onto it.
     */
    private static QFilter paramFilter(MfgFeeAllocImportParam importParam) {
        QFilter filter = new QFilter("org", "=", importParam.getOrg());
        filter.and("costaccount", "=", importParam.getCostaccount());
        filter.and("period", "=", importParam.getPeriod());
        return filter;
    }

    /**
     * True when any bill of the entity exists for the period.
     */
    public boolean isBillHasData(MfgFeeAllocImportParam importParam, String entityName) {
        return QueryServiceHelper.exists(entityName, new QFilter[]{paramFilter(importParam)});
    }

    /**
     * Same check, but only bills with the given alloc status count.
     */
    public boolean isBillHasData(MfgFeeAllocImportParam importParam, String entityName, String allocStatus) {
        return QueryServiceHelper.exists(entityName, new QFilter[]{paramFilter(importParam).and("allocstatus", "=", allocStatus)});
    }

    /** Whether any bill of the entity has a voucher. */
    public boolean isBillGenVounums(MfgFeeAllocImportParam importParam, String entityName) {
        return QueryServiceHelper.exists(entityName, new QFilter[]{paramFilter(importParam).and("vouchernum", "is not null", null)});
    }

    /**
     * True when any bill of the period is in a status other than confirmed.
     */
    public boolean isHasNotConfirmBill(MfgFeeAllocImportParam importParam, String entityName) {
        return QueryServiceHelper.exists(entityName,
                new QFilter[]{paramFilter(importParam).and("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())});
    }

    /** Deletes the entity's bills, and with downstream those of the types after it too. */
    protected void deleteBills(MfgFeeAllocImportParam importParam, String entityName, boolean downstream) {
        // Example: cad_auxprodalloc with downstream deletes cad_auxprodalloc, cad_basicalloc and
        // cad_mfgfeeallocco, and leaves cad_nonprodalloc in place.
        List<String> entities = downstream ? ORDER.subList(ORDER.indexOf(entityName), ORDER.size()) : List.of(entityName);
        for (String entity : entities) {
            DeleteServiceHelper.delete(entity, new QFilter[]{paramFilter(importParam)});
        }
    }

    /** The fee rows (costcenter, element, subelement, amount) that the entity allocates. */
    private List<DynamicObject> feeRows(MfgFeeAllocImportParam importParam, String entityName) {
        // The entity's own fees are the cad_mfgfee rows whose cost center has an alloctype equal
        // to this entity name.
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query("cad_mfgfee", "costcenter,element,subelement,amount",
                new QFilter[]{paramFilter(importParam), new QFilter("costcenter.alloctype", "=", entityName)}, "id"));
        // Adds the alloc rows of confirmed bills of each earlier type whose target cost center has
        // this entity as its alloctype. For cad_nonprodalloc the sublist is empty, so only its own
        // fees count.
        for (String earlier : ORDER.subList(0, ORDER.indexOf(entityName))) {
            QFilter filter = paramFilter(importParam).and("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
            rows.addAll(QueryServiceHelper.query(earlier,
                    "allocentry.costcenter as costcenter,allocentry.element as element,allocentry.subelement as subelement,allocentry.amount as amount",
                    new QFilter[]{filter, new QFilter("allocentry.costcenter.alloctype", "=", entityName)}, "id"));
        }
        return rows;
    }

    /** Makes one unallocated bill per cost center from the fee rows the entity allocates. */
    protected ExecuteResult importBills(MfgFeeAllocImportParam importParam, String entityName) {
        // LinkedHashMap keeps the first-seen order of cost centers and element pairs, and that
        // order decides the order of the bills and the entry seq values.
        Map<Long, Map<String, BigDecimal>> centers = new LinkedHashMap<>();
        for (DynamicObject row : feeRows(importParam, entityName)) {
            // The key is element id@subelement id, and merge sums the amounts. Example: rows (c1,
            // 5, 7, 100) and (c1, 5, 7, 50) give one entry of 150 on c1's bill.
            centers.computeIfAbsent(row.getLong("costcenter"), c -> new LinkedHashMap<>())
                    .merge(row.getLong("element") + "@" + row.getLong("subelement"), row.getBigDecimal("amount"), BigDecimal::add);
        }
        List<DynamicObject> bills = new ArrayList<>(centers.size());
        for (Map.Entry<Long, Map<String, BigDecimal>> center : centers.entrySet()) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityName);
            // The bill number comes from the entity's coding rule for the login org.
            bill.set("billno", CodeRuleServiceHelper.getNumber(entityName, bill, RequestContext.get().getLoginOrg()));
            bill.set("org", importParam.getOrg());
            bill.set("costaccount", importParam.getCostaccount());
            bill.set("period", importParam.getPeriod());
            bill.set("costcenter", center.getKey());
            bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_NOTALLOC.getValue());
            BigDecimal total = BigDecimal.ZERO;
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            for (Map.Entry<String, BigDecimal> fee : center.getValue().entrySet()) {
                // Splits the key back into the element id and subelement id that it was built
                // from.
                String[] element = fee.getKey().split("@");
                DynamicObject entry = entries.addNew();
                // seq is read after addNew, so it runs from 1.
                entry.set("seq", entries.size());
                entry.set("element", Long.parseLong(element[0]));
                entry.set("subelement", Long.parseLong(element[1]));
                entry.set("amount", fee.getValue());
                total = total.add(fee.getValue());
            }
            // The bill amount is the sum of its entry amounts.
            bill.set("amount", total);
            bills.add(bill);
        }
        // All bills are saved in one call. With no fee rows no bill is made and successQty is 0.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        ExecuteResult result = new ExecuteResult();
        result.setSuccessQty(bills.size());
        return result;
    }

    /** The target rows of the cost center's allocation standard, or none when their quantities sum to zero. */
    private DynamicObjectCollection standard(long org, long costaccount, String entityName, long costcenter) {
        // The standard is matched on org, cost account, entity and cost center; the period is not
        // part of the match.
        QFilter filter = new QFilter("org", "=", org).and("costaccount", "=", costaccount)
                .and("entity", "=", entityName).and("costcenter", "=", costcenter);
        DynamicObject[] standards = BusinessDataServiceHelper.load("cad_allocstd", "entryentity.target,entryentity.costobject,entryentity.qty", new QFilter[]{filter});
        // Only the first standard found is used.
        DynamicObjectCollection targets = standards.length == 0 ? new DynamicObjectCollection() : standards[0].getDynamicObjectCollection("entryentity");
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject target : targets) {
            total = total.add(target.getBigDecimal("qty"));
        }
        // Returns an empty collection when no standard exists or the quantities do not sum above
        // zero, so allocBills never divides by a zero total.
        return total.signum() > 0 ? targets : new DynamicObjectCollection();
    }

    /** Adds a message for each cost center whose fees the entity allocates without a valid standard. */
    protected String validateStandards(MfgFeeAllocImportParam importParam, String entityName, Set<String> errorInfo) {
        // A cost center with several fee rows is checked once per row, but the set keeps its
        // message only once.
        for (DynamicObject row : feeRows(importParam, entityName)) {
            if (standard(importParam.getOrg(), importParam.getCostaccount(), entityName, row.getLong("costcenter")).isEmpty()) {
                errorInfo.add(noStandard(row.getLong("costcenter")));
            }
        }
        // The result also contains any messages the caller already put in the set; it is empty
        // when the set stays empty.
        return String.join("\r\n", errorInfo);
    }

    private static String noStandard(long costcenter) {
        // Falls back to the id when no cost center with that id is found.
        DynamicObject center = QueryServiceHelper.queryOne("cad_costcenter", "name", new QFilter[]{new QFilter("id", "=", costcenter)});
        return String.format(ResManager.loadKDString("成本中心【%s】没有有效的分配标准。", "MfgFeeAllocBase_0", "macc-cad-business", new Object[0]),
                center == null ? String.valueOf(costcenter) : center.getString("name"));
    }

    /**
     * Spreads each fee row of the bills over their standard's targets by quantity, the last target
     * taking what rounding leaves, and marks the bills allocated. Bills without a valid standard stay
     * unallocated.
     */
    protected MfgAllocResult allocBills(List<Long> billIds, String entityName) {
        // Ids that match no bill are simply absent, and the status below compares against the
        // bills actually loaded.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, "id", new QFilter[]{new QFilter("id", "in", billIds)});
        List<DynamicObject> allocated = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection targets = standard(bill.getLong("org"), bill.getLong("costaccount"), entityName, bill.getLong("costcenter"));
            if (targets.isEmpty()) {
                continue;
            }
            BigDecimal totalQty = BigDecimal.ZERO;
            for (DynamicObject target : targets) {
                totalQty = totalQty.add(target.getBigDecimal("qty"));
            }
            DynamicObjectCollection allocEntry = bill.getDynamicObjectCollection("allocentry");
            // Clearing first means a second allocation replaces the earlier rows instead of adding
            // to them.
            allocEntry.clear();
            for (DynamicObject fee : bill.getDynamicObjectCollection("entryentity")) {
                BigDecimal rest = fee.getBigDecimal("amount");
                for (int i = 0; i < targets.size(); i++) {
                    DynamicObject target = targets.get(i);
                    // Each share except the last is rounded HALF_UP to 2 places, and the last
                    // target takes the remainder, so the rows of a fee always sum to its amount.
                    // Example: 100 over quantities 1, 1, 1 gives 33.33, 33.33 and
                    // 34.34-0.99=33.34.
                    BigDecimal amount = i == targets.size() - 1 ? rest
                            : fee.getBigDecimal("amount").multiply(target.getBigDecimal("qty")).divide(totalQty, 2, RoundingMode.HALF_UP);
                    rest = rest.subtract(amount);
                    DynamicObject row = allocEntry.addNew();
                    row.set("seq", allocEntry.size());
                    // The target cost center is stored as the row's costcenter, which is what
                    // feeRows of later types match against their alloctype.
                    row.set("costcenter", target.getLong("target"));
                    row.set("costobject", target.getLong("costobject"));
                    row.set("element", fee.getLong("element"));
                    row.set("subelement", fee.getLong("subelement"));
                    row.set("qty", target.getBigDecimal("qty"));
                    row.set("amount", amount);
                }
            }
            bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
            allocated.add(bill);
        }
        SaveServiceHelper.save(allocated.toArray(new DynamicObject[0]));
        MfgAllocResult result = new MfgAllocResult();
        // Example: 3 bills with 2 allocated gives PartSUCCESS. An empty id list loads 0 bills and
        // allocates 0, so it counts as ALLSUCCESS.
        AllocResultEnum status = allocated.size() == bills.length ? AllocResultEnum.ALLSUCCESS
                : allocated.isEmpty() ? AllocResultEnum.Failure : AllocResultEnum.PartSUCCESS;
        result.setAllocStatus(status.getResult());
        return result;
    }
}
