/*
 * Runs completion-output collection for the classification method, one accounting org at a time.
 * For each org, it takes the cost centers stored under that org and method, and reports them. It
 * groups the existing completion bills of the production-in and production-back types, then builds
 * new completion records from production inbound and return source bills. It deletes existing
 * records through the shared lookup map, and copies the org's product-group rows into the context.
 * Orgs without classification cost centers are only logged.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 分类法下的完工产量归集
 */
@Deprecated
public class AcaCompletionImportDataForFLAction extends AbstractCompletionAction {
    private Log logger = LogFactory.getLog(AcaCompletionImportDataForFLAction.class);
    
    @Override
    protected void doExecute() {
        Map<Long, Set<Long>> acctOrgCostCentersMap = getCompletionContext().getAcctOrgCostCentersMap();

        // 核算组织及成本方法与成本中心的对应关系
        Map<String, List<Long>> orgMethodCostCenters = getCompletionContext().getOrgMethodCostCenters();
       
        List<Long> manuOrgs = getCompletionContext().getCompletionArgs().getManuOrgs();
        String appNum = getCompletionContext().getCompletionArgs().getAppNum();
        // Inside this lambda, return only skips the current org, so one org without classification
        // cost centers does not stop the others.
        acctOrgCostCentersMap.forEach((org, costCenters) -> {
            // The lookup key is the org id as a string with the classification code appended. For
            // org 1001, the key is "1001" followed by BIZTYPE_FL's value.
            List<Long> classifyCostCenters = orgMethodCostCenters.get(String.valueOf(org).concat(CostObjectEnum.BIZTYPE_FL.getValue()));
            if (CadEmptyUtils.isEmpty(classifyCostCenters)) {
                logger.info("核算组织:{},成本中心大小:{},未找到分类法成本中心", org, costCenters.size());
                return;
            }
            this.getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取分类法成本中心", "AcaCompletionImportDataForFLAction_0", "macc-cad-mservice", new Object[0]));
            // 前端返回数据结果
            getCompletionContext().getCollectReport().setFlCostCenters(classifyCostCenters);
            getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到分类法成本中心【%s】个。", "AcaCompletionImportDataForFLAction_9", "macc-cad-mservice", new Object[0]), classifyCostCenters.size()));

            refreshProgress(ResManager.loadKDString("正在处理分类法的数据...", "AcaCompletionImportDataForFLAction_2", "macc-cad-mservice", new Object[0]), 1, 0, true);

            // Only existing completion bills of the two type codes, production complete and
            // production complete back, are fetched for this org and its classification cost
            // centers.
            List<Long> existsCompletionIds = getExistsCompletion(org, classifyCostCenters, manuOrgs, new String[]{"PRODUCTCOMPELETE", "PRODUCTCOMPELETEBACK"}, appNum);
            // The ids are grouped by bill type so the range step below can pick out both types by
            // their codes.
            Map<String, List<DynamicObject>> typeSourceBillsMap = getTypeSourceBillsCompletionMap(existsCompletionIds);

            //取分类法完工产量归集数据及系统配置参数
            getClassifySourceBills(org, classifyCostCenters, manuOrgs, typeSourceBillsMap, appNum);
        });
    }

    /**
     * 取分类法系统归集以及完工产量归集源单集合
     */
    private void getClassifySourceBills(Long org, List<Long> classifyCostCenters, List<Long> manuOrgs, Map<String, List<DynamicObject>> typeSourceBillsMap, String appNum) {
        // rangeCcsMap maps a collection range code to the cost centers configured for it; a null
        // or empty map ends the org with a REMIND status.
        Map<String, List<Long>> rangeCcsMap = getInnerSys(org, classifyCostCenters, appNum);
        // Product groups are loaded and put into the context before the range check, so the
        // context receives them even when no range is configured.
        Map<Long, Set<DynamicObject>> productGroupAndMatMap = getProductGroupAndMatMap(org);
        this.getCompletionContext().getProductGroupAndMatMap().putAll(productGroupAndMatMap);
        if (rangeCcsMap == null || rangeCcsMap.size() == 0) {
            this.getCompletionContext().getCollectReport().logStatusChange(CollectStatus.REMIND, ResManager.loadKDString("未获取到完工产量归集单据范围，分类法完工产量归集结束", "AcaCompletionImportDataForFLAction_3", "macc-cad-mservice", new Object[0]));
            logger.info("核算组织{}，成本中心{}，未设置成本归集参数", org, classifyCostCenters);
            this.refreshProgress(ResManager.loadKDString("分类法的数据处理完成", "AcaCompletionImportDataForFLAction_4", "macc-cad-mservice", new Object[0]), 25, 0, false);
        } else {
            // Only the PRODUCTCOMPELETE range is processed. The switch handles just that code, and
            // any other code falls to default and does nothing.
            String[] ranges = {"PRODUCTCOMPELETE"};
            for (String range : ranges) {
                switch (range) {
                    case "PRODUCTCOMPELETE":
                        // The parameter is reassigned, so from here cost centers are narrowed to
                        // those set for this range. When the range has none, the loop moves on
                        // without generating anything.
                        classifyCostCenters = rangeCcsMap.get(range);
                        if (classifyCostCenters != null && !classifyCostCenters.isEmpty()) {
                            this.logger.info("分类法-完工产量归集开始。");
                            // Existing completions of both types are merged into one map. The same
                            // map is passed to generateScrkCompletion and then to
                            // deleteFactnedBillForNoSource, so both steps share its state.
                            Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(typeSourceBillsMap, Arrays.asList("PRODUCTCOMPELETE", "PRODUCTCOMPELETEBACK"));
                            refreshProgress(ResManager.loadKDString("分类法的数据处理中，正在处理生产入/退库单", "AcaCompletionImportDataForFLAction_5", "macc-cad-mservice", new Object[0]), 1, 0, true);
                            this.getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("分类法-获取生产入/退库单", "AcaCompletionImportDataForFLAction_6", "macc-cad-mservice", new Object[0]));
                            
                            DynamicObject[] scrkSourceBills = this.getScrkSourceBill(org, classifyCostCenters, manuOrgs, appNum);
                            // A null result is reported as zero bills instead of throwing.
                            this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("分类法-获取到生产入/退库单【%s】条。", "AcaCompletionImportDataForFLAction_10", "macc-cad-mservice", new Object[0]), scrkSourceBills == null ? 0 : scrkSourceBills.length));

                            this.generateScrkCompletion(org, classifyCostCenters, scrkSourceBills, idEntryIdCompleteMap, appNum, false);
                            
                            deleteFactnedBillForNoSource(idEntryIdCompleteMap);
                            this.refreshProgress(ResManager.loadKDString("分类法的数据处理中，生产入/退库单处理完成", "AcaCompletionImportDataForFLAction_8", "macc-cad-mservice", new Object[0]), 1, 0, true);
                            this.logger.info("分类法-完工产量归集结束。");
                            continue;
                        }
                        continue;
                        
                    default:
                        break;
                }

            }

            this.refreshProgress(ResManager.loadKDString("分类法的数据处理完成", "AcaCompletionImportDataForFLAction_4", "macc-cad-mservice", new Object[0]), 25, 0, false);
        }

    }
    
    /**
     * Queries cad_productintogroup rows for the org whose status equals "C". The query returns one
     * row per entry line with material, product type, allocation type and weight. Rows are grouped
     * into sets keyed by material id, because a material can belong to several product groups. For
     * example, two groups both listing material 5 give the key 5 a set of two rows.
     */
    private Map<Long, Set<DynamicObject>> getProductGroupAndMatMap(Long org) {
        Map<Long, Set<DynamicObject>> productGroupMap = new HashMap<>(16);
        QFilter orgFilter = new QFilter("calorg", "=", org);
        QFilter statusFilter = new QFilter("status", "=", "C");
        DynamicObjectCollection proGroupObjs = QueryServiceHelper.query("cad_productintogroup",
                "id,entryentity.material material,entryentity.producttype producttype,entryentity.alloctype alloctype,entryentity.weight weight", new QFilter[]{orgFilter, statusFilter});
        //物料下可有多个产品分组，按物料分组保存
        for (DynamicObject proGroupObj : proGroupObjs) {
            productGroupMap.computeIfAbsent(proGroupObj.getLong("material"), materialId -> new HashSet<>()).add(proGroupObj);
        }
        return productGroupMap;
    }
}
