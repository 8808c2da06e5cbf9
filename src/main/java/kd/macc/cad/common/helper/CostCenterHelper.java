package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.CollectReport;

/**
 * The sources of cost centers ("cad_costcentersource": a work center "mpdm_workcentre", admin org
 * "bos_adminorg" or business org "bos_org" whose data goes to a cost center from its effect date
 * to its expiry date). Each getter records
 * in the report, as source id to cost center, the sources of its kind that hold within an import
 * scope (a map of "startdate" and "enddate").
 */
public final class CostCenterHelper {
    private CostCenterHelper() {
    }

    public static void getWorkCenter(List<Long> costCenterIds, List<Map<String, Date>> importScopeDate, CollectReport report) {
        recordSources("mpdm_workcentre", costCenterIds, importScopeDate, report);
    }

    public static void getAdminOrg(List<Long> costCenterIds, List<Map<String, Date>> importScopeDate, CollectReport report) {
        recordSources("bos_adminorg", costCenterIds, importScopeDate, report);
    }

    public static void getBosOrgs(List<Long> costCenterIds, List<Map<String, Date>> importScopeDate, CollectReport report) {
        recordSources("bos_org", costCenterIds, importScopeDate, report);
    }

    private static void recordSources(String srcType, List<Long> costCenterIds, List<Map<String, Date>> importScopeDate, CollectReport report) {
        QFilter filter = new QFilter("srctype", "=", srcType).and("costcenter", "in", costCenterIds);
        for (DynamicObject source : QueryServiceHelper.query("cad_costcentersource", "srcid,costcenter,effectdate,expdate", filter.toArray())) {
            for (Map<String, Date> scope : importScopeDate) {
                if (!source.getDate("effectdate").after(scope.get("enddate")) && !source.getDate("expdate").before(scope.get("startdate"))) {
                    report.getSrcCostCenterMap().put(source.getLong("srcid"), source.getLong("costcenter"));
                }
            }
        }
    }
}
