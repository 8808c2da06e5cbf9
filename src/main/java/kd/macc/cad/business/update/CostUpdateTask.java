/*
 * Each task handles the bills of one UpdateParam. For each bill it collects the target cost type
 * and the attached ones, updates every entry against all of them, and then saves the bill's
 * status. The status is C only when every entry found a calculated result, otherwise F, and each
 * entry with a sales order log gets the same C or F code. threadPool has a single thread, so tasks
 * given to it never overlap.
 */
package kd.macc.cad.business.update;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.helper.StdCalculateHelper;

/**
 * Carries out cost-update bills (cad_costupdatenew): each entry's latest calculated standard cost
 * of the source cost type is written as the standard cost (cad_stdcost) of the target cost type
 * and of the attached ones, keyed by material and configured code, and by tracking number too when
 * the update is by tracking number. The bill and the entries' logs get the outcome.
 */
public class CostUpdateTask implements Runnable {
    private static final Log logger = LogFactory.getLog(CostUpdateTask.class);

    /** Runs the queued updates one after the other, in the order they were queued. */
    public static final ExecutorService threadPool = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cost-update");
        // A daemon thread does not keep the JVM running at shutdown.
        t.setDaemon(true);
        return t;
    });

    private final UpdateParam param;

    public CostUpdateTask(UpdateParam param) {
        this.param = param;
    }

    @Override
    public void run() {
        for (DynamicObject bill : BusinessDataServiceHelper.load("cad_costupdatenew", "id",
                new QFilter[]{new QFilter("id", "in", param.getUpdatBillIds())})) {
            List<Long> targets = new ArrayList<>();
            targets.add(bill.getLong("targetcosttype"));
            for (DynamicObject attached : bill.getDynamicObjectCollection("attachtargetcosttype")) {
                targets.add(attached.getLong("fbasedataid"));
            }
            boolean all = true;
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                boolean updated = update(entry, targets, bill.getString("billno"));
                // Once an entry fails, all stays false, but later entries are still updated and
                // logged.
                all = all && updated;
                // Entries whose log id finds no record are skipped without a log update.
                DynamicObject log = BusinessDataServiceHelper.loadSingleFromCache(entry.getLong("salcalclogid"), "sca_salorderstdcalclog");
                if (log != null) {
                    StdCalculateHelper.updateSalOrderLogs(List.of(log.getLong("salorderentryid")), null, updated ? "C" : "F", false,
                            updated ? "" : ResManager.loadKDString("没有可更新的卷算结果", "CostUpdateTask_0", "macc-cad-business", new Object[0]), 0L);
                }
            }
            bill.set("updatestatus", all ? "C" : "F");
            SaveServiceHelper.save(new DynamicObject[]{bill});
            logger.info("成本更新申请单{}更新完成，结果==>{}", bill.getString("billno"), all);
        }
    }

    private boolean update(DynamicObject entry, List<Long> targets, String billNo) {
        // Unless the update is by tracking number, standard costs are written under tracking
        // number 0.
        long trackNumber = Boolean.TRUE.equals(param.getIsTrackUpdate()) ? entry.getLong("tracknumber") : 0L;
        QFilter filter = new QFilter("costtype", "=", param.getSrcCostTypeId()).and("material", "=", entry.getLong("material"))
                .and("configuredcode", "=", entry.getLong("configuredcode")).and("tracknumber", "=", entry.getLong("tracknumber"));
        // Sorting by id desc puts the newest result first, and only its amount is used.
        List<DynamicObject> results = QueryServiceHelper.query("cad_trackstdcalcresult", "amount", new QFilter[]{filter}, "id desc");
        if (results.isEmpty()) {
            return false;
        }
        for (Long target : targets) {
            QFilter key = new QFilter("costtype", "=", target).and("material", "=", entry.getLong("material"))
                    .and("configuredcode", "=", entry.getLong("configuredcode")).and("tracknumber", "=", trackNumber);
            DynamicObject[] old = BusinessDataServiceHelper.load("cad_stdcost", "id", new QFilter[]{key});
            // Overwrites the first matching standard cost, or creates one when none matches.
            DynamicObject cost = old.length > 0 ? old[0] : BusinessDataServiceHelper.newDynamicObject("cad_stdcost");
            cost.set("costtype", target);
            cost.set("material", entry.getLong("material"));
            cost.set("configuredcode", entry.getLong("configuredcode"));
            cost.set("tracknumber", trackNumber);
            cost.set("amount", results.get(0).getBigDecimal("amount"));
            cost.set("updatebill", billNo);
            // Each target cost type is saved on its own.
            SaveServiceHelper.save(new DynamicObject[]{cost});
        }
        return true;
    }
}
