package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The sales-order standard-cost calculation logs (sca_salorderstdcalclog) and what their
 * calculation reads. A log's calculation status: 00 new, 01 running, 02 calculated, 03 failed,
 * 05 refused by the tracking-number rule; its update status updatestatu: C updated, F failed.
 */
public final class StdCalculateHelper {
    private static final String LOG = "sca_salorderstdcalclog";

    private StdCalculateHelper() {
    }

    /** Stamps now as the transmit time of the given logs, or of all logs of the orgs. */
    public static void updateSalOrderLogTime(List<Long> logIds, List<Long> orgs) {
        QFilter filter = logIds == null ? new QFilter("org", "in", orgs) : new QFilter("id", "in", logIds);
        DynamicObject[] logs = BusinessDataServiceHelper.load(LOG, "transmittime", new QFilter[]{filter});
        Date now = new Date();
        for (DynamicObject log : logs) {
            log.set("transmittime", now);
        }
        SaveServiceHelper.save(logs);
    }

    /** Logs left running by a run that ended without finishing them are marked failed, to be retried. */
    public static void updateDataStatus() {
        DynamicObject[] logs = BusinessDataServiceHelper.load(LOG, "status,msg", new QFilter[]{new QFilter("status", "=", "01")});
        for (DynamicObject log : logs) {
            log.set("status", "03");
            log.set("msg", ResManager.loadKDString("卷算中断", "StdCalculateHelper_0", "macc-cad-common", new Object[0]));
        }
        SaveServiceHelper.save(logs);
    }

    /** Writes a status and message to the logs of the sales-order entries, counting a try. */
    public static void updateLogStatusInfo(List<Long> salOrderEntryIds, String status, String msg, Boolean isCalc) {
        updateSalOrderLogs(salOrderEntryIds, null, status, isCalc, msg, 0L);
    }

    /**
     * Writes the calculation (isCalc) or update status of the logs of the sales-order entries, with
     * the message and task. An empty status is decided per log: 02 when existResultKcs holds its
     * material@auxpty@configuredcode@tracknumber, else 03.
     */
    public static void updateSalOrderLogs(Collection<Long> salOrderEntryIds, List<String> existResultKcs, String status,
                                          boolean isCalc, String msg, long taskId) {
        DynamicObject[] logs = BusinessDataServiceHelper.load(LOG, "id", new QFilter[]{new QFilter("salorderentryid", "in", salOrderEntryIds)});
        for (DynamicObject log : logs) {
            String logStatus = status;
            if (CadEmptyUtils.isEmpty(logStatus)) {
                String key = log.getLong("material") + "@" + log.getLong("auxpty") + "@" + log.getLong("configuredcode") + "@" + log.getLong("tracknumber");
                logStatus = existResultKcs != null && existResultKcs.contains(key) ? "02" : "03";
            }
            log.set(isCalc ? "status" : "updatestatu", logStatus);
            if (!"01".equals(logStatus)) {
                log.set("trytimes", log.getInt("trytimes") + 1);
            }
            if (msg != null) {
                log.set("msg", msg);
            }
            if (taskId != 0L) {
                log.set("taskid", taskId);
            }
        }
        SaveServiceHelper.save(logs);
    }

    /**
     * The BOM structures (bd_bom) of the production org that a calculation of the configured codes
     * needs, each as JSON {"material","configuredcode","entries":[{"material","qty"}]}: those of the
     * codes, and with withPlain the plain ones (code 0) too. Codes without a BOM go into missing.
     */
    public static List<String> getConfigBomInfoJsStrNew(Long manuOrg, List<Long> configCodeIds, Date calcDate, boolean withPlain, Set<Long> missing) {
        List<Long> codes = new ArrayList<>(configCodeIds);
        if (withPlain) {
            codes.add(0L);
        }
        QFilter filter = new QFilter("createorg", "=", manuOrg).and("configuredcode", "in", codes);
        List<String> boms = new ArrayList<>();
        missing.addAll(configCodeIds);
        for (DynamicObject bom : BusinessDataServiceHelper.load("bd_bom", "material,configuredcode,entryentity.material,entryentity.qty", new QFilter[]{filter})) {
            JSONObject json = new JSONObject();
            missing.remove(bom.getLong("configuredcode"));
            json.put("material", bom.getLong("material"));
            json.put("configuredcode", bom.getLong("configuredcode"));
            JSONArray entries = new JSONArray();
            for (DynamicObject entry : bom.getDynamicObjectCollection("entryentity")) {
                JSONObject row = new JSONObject();
                row.put("material", entry.getLong("material"));
                row.put("qty", entry.getBigDecimal("qty"));
                entries.add(row);
            }
            json.put("entries", entries);
            boms.add(json.toJSONString());
        }
        return boms;
    }

    /** The price scheme of the cost type, or 0. */
    public static Long getPriceSchemeId(Long costTypeId) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "pricescheme", new QFilter[]{new QFilter("id", "=", costTypeId)});
        return costType == null ? 0L : costType.getLong("pricescheme");
    }
}
