/*
 * Collects planned output for classification-method cost centers by reading completed-output
 * collection bills for each accounting organization and generating planned output records from
 * them. doExecute walks the organization map held by the shared planned context and narrows each
 * organization to its classification-method cost centers. It then asks getInnerSys which
 * collection ranges apply. For the single range handled here, it fetches bills with
 * getAllFactnedOutPutBill and passes them to collectImportByFactnedBills. Progress, the collect
 * report and logging all go through the inherited context.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description: 分类法的计划产量归集
 */
@Deprecated
public class AcaPlannedImportDataForFLAction extends  BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(AcaPlannedImportDataForFLAction.class);

    public AcaPlannedImportDataForFLAction() {
    }

    @Override
    protected void doExecute(){

        Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
        PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
        String appNum = plannedArgs.getAppNum();
        List<Long> manuOrgs= plannedArgs.getManuOrgs();

        // Each organization is handled on its own: a return inside this lambda skips only the
        // current organization, and the final progress update after the loop still runs.
        acctOrgCostCentersMap.forEach((accountOrgId,costCenters)->{
            // 用核算组织+成本中心维度分类来查询成本中心（限制仅分类法）
            String key = accountOrgId + CostObjectEnum.BIZTYPE_FL.getValue();
            List<Long> acctOrgFLCostCenters = getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            if (CadEmptyUtils.isEmpty(acctOrgFLCostCenters)) {
                logger.info("核算组织:{},没有分类法下的成本中心，计划产量归集结束！", accountOrgId);
                return;
            }
            getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取分类法成本中心", "AcaPlannedImportDataForFLAction_0", "macc-cad-mservice"));
            getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到分类法成本中心【%s】个。", "AcaPlannedImportDataForFLAction_11", "macc-cad-mservice"),acctOrgFLCostCenters.size()));

            // The report receives the organization's full classification cost center list, before
            // any per-range narrowing.
            getPlannedContext().getCollectReport().setFlCostCenters(acctOrgFLCostCenters);
            refreshProgress(ResManager.loadKDString("正在处理分类法的数据...", "AcaPlannedImportDataForFLAction_2", "macc-cad-mservice"),1,0,true);

            // getInnerSys maps each collection range code to the cost centers configured for it; a
            // null or empty map ends this organization with a remind status.
            Map<String,List<Long>> rangeCostCentersMap = getInnerSys(accountOrgId,acctOrgFLCostCenters,appNum);
            if(rangeCostCentersMap == null || rangeCostCentersMap.size() == 0){
                getPlannedContext().getCollectReport().logStatusChange(CollectStatus.REMIND, ResManager.loadKDString("未获取到计划产量归集单据范围，分类法计划产量归集结束", "AcaPlannedImportDataForFLAction_3", "macc-cad-mservice"));
                logger.info("核算组织{}，成本中心{}，未设置成本归集参数计划产量归集范围", accountOrgId, acctOrgFLCostCenters);
                refreshProgress(ResManager.loadKDString("分类法的数据处理完成", "AcaPlannedImportDataForFLAction_4", "macc-cad-mservice"),7,0,false);
                return;
            }
            // Only the WGRK range is processed; any other codes in rangeCostCentersMap are
            // ignored.
            String[] ranges = {"WGRK"};

            for(String range : ranges){
                // The variable is reassigned to the range's subset, so everything below works on
                // that subset rather than on all classification cost centers.
                acctOrgFLCostCenters = rangeCostCentersMap.get(range);
                if(acctOrgFLCostCenters ==null || acctOrgFLCostCenters.isEmpty()){
                    continue;
                }
                switch(range){
                    case "WGRK":
                        logger.info("分类法-计划产量归集开始。");
                        refreshProgress(ResManager.loadKDString("分类法的数据处理中，正在处理完工产量归集单", "AcaPlannedImportDataForFLAction_5", "macc-cad-mservice"),1,0,true);
                        getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取完工产量归集单", "AcaPlannedImportDataForFLAction_6", "macc-cad-mservice"));
                        DynamicObjectCollection factnedOutPutBills = getAllFactnedOutPutBill(accountOrgId, acctOrgFLCostCenters, manuOrgs,appNum);
                        getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取完工产量归集单【%s】条。", "AcaPlannedImportDataForFLAction_12", "macc-cad-mservice"),factnedOutPutBills.size()));

                        Set<Long> costCenterIdSet = new HashSet<>(acctOrgFLCostCenters);
                        getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("根据完工产量归集单生成计划产量归集", "AcaPlannedImportDataForFLAction_8", "macc-cad-mservice"));
                        // Returns the number of planned records generated, which goes into the
                        // report.
                        int generateCount = collectImportByFactnedBills(accountOrgId,costCenterIdSet,manuOrgs,factnedOutPutBills,appNum);
                        getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("根据完工产量归集单生成计划产量归集【%s】条。", "AcaPlannedImportDataForFLAction_13", "macc-cad-mservice"),generateCount));
                        refreshProgress(ResManager.loadKDString("分类法的数据处理中，完工产量归集单处理完成", "AcaPlannedImportDataForFLAction_10", "macc-cad-mservice"),1,0,true);
                        logger.info("分类法-计划产量归集结束。");
                        break;
                }
            }
        });

        // Runs once after every organization, including those left by an early return.
        refreshProgress(ResManager.loadKDString("分类法的数据处理完成", "AcaPlannedImportDataForFLAction_4", "macc-cad-mservice"),19,0,false);
    }
}
