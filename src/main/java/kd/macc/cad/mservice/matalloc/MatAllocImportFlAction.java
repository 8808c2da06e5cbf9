/*
 * Imports material consumption data for cost centers that use the classification costing method,
 * turning converted source-bill rows into material consumption allocation bills. doExecute reads
 * the shared MatAllocContext and finds the classification cost centers for the accounting org. For
 * each classification configuration it loads the cost-object rules, existing cost objects and
 * field mappings, then calls getMatAllocBill. getMatAllocBill decides for each source row whether
 * to build a new allocation bill from the converted target bill or to refresh an existing one, and
 * adds both kinds to the context's add and update lists with running counts. A problem with a row
 * is logged to the context and that row is skipped; the run continues.
 */
package kd.macc.cad.mservice.matalloc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.olap.util.Pair;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MatAllocDataHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 归集分类法
 */
public class MatAllocImportFlAction extends AbstractMatAllocAction {

    private static final Log logger = LogFactory.getLog(MatAllocImportFlAction.class);

    /**
     * Runs the import for one accounting org and returns early, adding nothing to the context,
     * when the org has no classification-method cost centers.
     */
    @Override
    protected void doExecute() {

        MatAllocArgs matAllocArgs = getMatAllocContext().getMatAllocArgs();
        Long accountOrgId = matAllocArgs.getAcctOrgId();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMatAllocContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = getMatAllocContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getMatAllocContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getMatAllocContext().getCollConfigRuleMappingMap();

        //判断是否存在分类法下的成本中心
        String key = accountOrgId + CostObjectEnum.BIZTYPE_FL.getValue();
        // The lookup key is the org id joined as text with the method value, so org 100 gives
        // "100" followed by that value; a missing or empty list ends the import here.
        List<Long> flCostCenters = getMatAllocContext().getOrgMethodCostCentersMap().get(key);
        if (CadEmptyUtils.isEmpty(flCostCenters)) {
            logger.info("核算组织:{},没有分类法下的成本中心，材料耗用归集引入结束！", accountOrgId);
            return;
        }
        // The cost-center list goes on the collect report before any configuration is processed,
        // so it is recorded even when every configuration is later skipped.
        getMatAllocContext().getCollectReport().setFlCostCenters(flCostCenters);

        // Each entry pairs a configuration with its own map from source bill to converted target
        // bill; configurations of other costing methods are skipped just below.
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            //非分类法的，不处理
            if (!CostObjectEnum.BIZTYPE_FL.getValue().equals(config.getString("calmethod"))) {
                continue;
            }
            //准备数据
            refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "MatAllocImportFlAction_0", "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);

            //数据处理
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "MatAllocImportFlAction_1", "macc-cad-mservice", new Object[0]), config.getString("number")), 3, 0, false);

            //获取源单与转换后的单据明细映射
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            // The source bills are copied into a list only so their count can go into the report
            // line.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

            // 查询%s
            getMatAllocContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "MatAllocImportFlAction_2", "macc-cad-mservice", new Object[0]), sourcebillName));
            // 获取到%1$s【%2$s】条数据。
            getMatAllocContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。", "MatAllocImportFlAction_3", "macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));

            //判断是否有成本核算对象维度
            long costcalcdimension = config.getLong("costcalcdimension.id");
            // dimension is the rule text for the configuration's costing dimension; when it is
            // empty a tip is logged and the loop moves on to the next configuration.
            String dimension = dimensionAndRuleMap.get(costcalcdimension);

            if (CadEmptyUtils.isEmpty(dimension)) {
                getMatAllocContext().getCollectReport().logTip(ResManager.loadKDString("提示", "MatAllocImportFlAction_4", "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束", "MatAllocImportFlAction_5", "macc-cad-mservice", new Object[0]), config.getString("number")));
                continue;
            }

            //获取成本核算对象规则对应map
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            //查询字段为规则名称
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());

            //根据成本中心，获取该分类法下已有的成本核算对象（实体）
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, flCostCenters, costObjectFields, matAllocArgs.getAppNum());

            //获取归集目标宿主：源数据字段与目标实体字段的映射关系
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

            // The rule map was copied into a TreeMap, so costObjectFields lists the rule names in
            // sorted order, e.g. keys b and a give "a,b".
            getMatAllocContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,处理源单", "MatAllocImportFlAction_6", "macc-cad-mservice", new Object[0]), config.getString("number")));
            // The returned list holds only the new bills and is used just for the count; both new
            // and updated bills are already in the context's lists when this call returns.
            List<DynamicObject> matAllocBill = getMatAllocBill(accountOrgId, flCostCenters, config, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, getMatAllocContext().getEntryIdAllocMap(), sourcebill, matAllocArgs.getAppNum());
            // 归集数据【%s】条。
            getMatAllocContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据【%s】条。", "MatAllocImportFlAction_7", "macc-cad-mservice", new Object[0]), matAllocBill.size()));

            //日志记录
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "MatAllocImportFlAction_8", "macc-cad-mservice", new Object[0]), config.getString("number")), 5, 0, true);

        }

        //数据处理完成
        refreshProgress(ResManager.loadKDString("分类法的数据处理完成", "MatAllocImportFlAction_9", "macc-cad-mservice", new Object[0]), 13, 0, false);

    }


    /**
     * 生成材料耗用分配单新增、更新列表
     */
    private List<DynamicObject> getMatAllocBill(Long accountOrgId, List<Long> flCostCenters, DynamicObject config, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> configRuleMappingMap, Map<String, String> configMappingMap, Map<Long, DynamicObject> entryIdAllocMap, String sourceBill, String appNum) {
        // matAllocBills gathers new bills and updateAllocBills gathers existing bills changed in
        // place; an empty source map returns the empty list without touching the context.
        List<DynamicObject> matAllocBills = new ArrayList<>(10);
        List<DynamicObject> updateAllocBills = new ArrayList<>();
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return matAllocBills;
        }
        // One timestamp serves as the create, modify, audit and allocation time of every bill in
        // this call, and it is also passed both to getStringPairMap and to the getStrKey lookup
        // below.
        Date createTime = TimeServiceHelper.now();
        Collection<DynamicObject> bills = srcAndTargetBillsMap.values();
        //物料等维度对应的成本要素和子要素
        Map<String, Pair<Long, Long>> matIdToPairMap = getStringPairMap(bills, createTime, accountOrgId);

        //共耗材料分配标准
        Map<String, Long> matAllocStdMap = MatAllocDataHelper.getMatAllocStdMap(accountOrgId, "aca");
        // entryIdCostObjectMap is read only by getCostObjectBySrcBillInfo when a new bill is
        // built.
        Map<Long, DynamicObject> entryIdCostObjectMap = getProBillEntryIdCostObjectMap(accountOrgId, flCostCenters, srcAndTargetBillsMap, configRuleMappingMap, sourceBill, appNum);
        //需要变更的已有分配单
        Map<Long, DynamicObject> changeMatAllocMap = new HashMap<>(16);
        // changeMatAllocMap starts empty and is only read after this call, so any entry ids marked
        // for change come from dealExistsData; the mapping key sets are passed as new copies.
        dealExistsData(entryIdAllocMap, srcAndTargetBillsMap, changeMatAllocMap, new HashSet<>(configMappingMap.keySet()), appNum);
        // Source rows are indexed by entry id; the add branch finds its row through the target
        // bill's sourcebillentryid.
        Map<Long, DynamicObject> srcBillEntryIdAndSrcDataMap = getSrcBillEntryIdAndSrcDataMap(srcAndTargetBillsMap, sourceBill, new HashSet<>(configRuleMappingMap.values()), new HashSet<>(configMappingMap.values()));

        // These counts are local to one configuration and are added to the context totals at the
        // end.
        int updNum = 0, addNum = 0;
        MatAllocContext context = this.getMatAllocContext();
        // 存在原材料耗用分配单的数据，进行更新
        Set<Long> existsIds = entryIdAllocMap.keySet();
        // The multi-factory setting is read once per call and affects only material requisition
        // rows.
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(accountOrgId);
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            //获取处理的单据
            if (!sourceBill.equals(srcBill.getString("billtype"))) {
                // Rows whose billtype differs from the configuration's source bill are ignored
                // without logging.
                continue;
            }

            //没有转换后单据的源单不处理
            if (targetBill == null) {
                // The error key joins bill number, "0" and bill type with "@", e.g. "B01@0@X".
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat("0").concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%s】没有找到对应转换的完工产量归集单据", "MatAllocImportFlAction_10", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                continue;
            }
            boolean isNeedChangeData = false;
            Long entryId = srcBill.getLong("entryId");
            // An entry id found in changeMatAllocMap sends the row to the update branch instead of
            // the add branch.
            if (changeMatAllocMap.containsKey(entryId)) {
                isNeedChangeData = true;
            }

            // existsIds is the key-set view of entryIdAllocMap, so removing the entry here also
            // drops it from existsIds; a row that already has an allocation bill and needs no
            // change is left as it is.
            if (existsIds.contains(entryId) && !isNeedChangeData) {
                entryIdAllocMap.remove(entryId);
                continue;
            }

            //判断目标单据上的成本中心是否为分类法
            Long costCenterId = targetBill.getLong("costcenter.id");
            //没有成本中心的不处理
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                // A target bill without a cost center is logged as an error and skipped.
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat("0").concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%s】没有找到对应的成本中心", "MatAllocImportFlAction_11", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                continue;
            }

            //配置的成本核算组织和成本中心不在核算组织和成本中心的计算方法对应的成本中心里，不处理;
            if (!flCostCenters.contains(costCenterId)) {
                // Target bills whose cost center is outside the classification list are skipped
                // silently, with no error logged.
                continue;
            }
            // Only material requisition out-bills get the production-org check, and only when the
            // accounting org has multiple factories enabled.
            if ("im_materialreqoutbill".equals(sourceBill)) {
                //需要验证生产组织
                String manuorgField = configMappingMap.get("manuorg");
                // When the configuration maps no manuorg field, the org id falls back to 0L before
                // the permission lookup.
                long bizorg = manuorgField == null ? 0L : srcBill.getLong(manuorgField);
                if (isEnableMultiFactory) {
                    List<Long> manuOrgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(bizorg, "aca_matalloc", appNum);
                    if (CadEmptyUtils.isEmpty(manuOrgList)) {
                        getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat("0"), ResManager.loadKDString("需求组织无生产组织职能或没有委托生产组织", "MatAllocImportFlAction_12", "macc-cad-mservice", new Object[0]));
                        getMatAllocContext().getCollectReport().logTip(ResManager.loadKDString("提示", "MatAllocImportFlAction_4", "macc-cad-mservice", new Object[0]),
                                String.format(ResManager.loadKDString("源单【%s】需求组织无生产组织职能或没有委托生产组织，该单引入结束！", "MatAllocImportFlAction_13", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                        logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", bizorg);
                        // An empty permitted-org list logs an error, a report tip and a log line,
                        // then skips the row.
                        continue;
                    }
                }
            }
            //获取核算组织和成本中心下已有的成本核算对象
            Map<String, DynamicObject> existCostObjects = existCostObjectMap.get(accountOrgId + String.valueOf(costCenterId));
            //以此作为判断为新增还是更新的标记
            if (!isNeedChangeData) {
                // 获取目标单据上的来源单据分录ID
                long sourcebillEntryId = targetBill.getLong("sourcebillentryid");
                // Existing cost objects are keyed by org and cost center joined as text, e.g. org
                // 100 and center 200 give "100200".
                DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(sourcebillEntryId);

                //从原始单据中取到成本核算对象
                DynamicObject costObject = getCostObjectBySrcBillInfo(srcBillData, configRuleMappingMap, sourceBill, entryIdCostObjectMap, existCostObjects);
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                DynamicObject entryRow;
                // An empty entry collection gets a new row; otherwise the first row is reused, and
                // only that row is filled.
                if (CadEmptyUtils.isEmpty(entryentity)) {
                    entryRow = entryentity.addNew();
                } else {
                    entryRow = entryentity.get(0);
                }
                //填充分录字段：成本核算对象、数量、要素
                if (costObject == null && !"im_materialreqoutbill".equals(sourceBill)) {
                    getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】分录行号【%2$s】没有找到已审核的成本核算对象", "MatAllocImportFlAction_14", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                    continue;
                }

                // 成本核算方法为销售时，目标单据的物料或产品编号为空，则按共耗处理
                if (CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod")) && "im_materialreqoutbill".equals(sourceBill) && (CadEmptyUtils.isEmpty(targetBill.getLong("material")) || CadEmptyUtils.isEmpty(targetBill.getString("productnum")))) {
                    costObject = null;
                }

                //原辅材料情况下，取不到数据，则通过共耗维度取获取
                if (costObject == null && "im_materialreqoutbill".equals(sourceBill)) {
                    // The shared path needs a non-empty standard map and a cost driver resolved
                    // from the target bill's manuorg, cost center, material, version and auxiliary
                    // property; if either is missing, an error is logged and the row is skipped.
                    if (CadEmptyUtils.isEmpty(matAllocStdMap)) {
                        getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), ResManager.loadKDString("未找到共耗材料分配标准", "MatAllocImportFlAction_15", "macc-cad-mservice", new Object[0]));
                        continue;
                    }

                    Long costDriverId = MatAllocDataHelper.getMatAllocStdCostDriver(getMatAllocContext().getMatAllocArgs().getAcctOrgId(), getDynamicPropLong(targetBill, "manuorg"), getDynamicPropLong(targetBill, "costcenter"), getDynamicPropLong(targetBill, "material"), getDynamicPropLong(targetBill, "matversion"), getDynamicPropLong(targetBill, "auxpty"), 0L, matAllocStdMap);
                    if (CadEmptyUtils.isEmpty(costDriverId)) {
                        getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), ResManager.loadKDString("未找到共耗材料分配标准", "MatAllocImportFlAction_15", "macc-cad-mservice", new Object[0]));
                        continue;
                    }
                    // Setting usetype here stops the later default from marking the bill as direct
                    // use.
                    targetBill.set("costdriver", costDriverId);
                    targetBill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
                }
                // Both cost-object fields on the row get the same id, or 0L for shared
                // consumption.
                entryRow.set("costobejctentry", costObject == null ? 0L : costObject.getLong("id"));
                entryRow.set("costobejctentry_id", costObject == null ? 0L : costObject.getLong("id"));
                if (costObject != null) {
                    // Quantity is copied only when the target bill has a useqty property.
                    if (targetBill.containsProperty("useqty")) {
                        entryRow.set("qty", targetBill.getBigDecimal("useqty"));
                    }

                    //填充要素数据,获取元素和二级元素
                    Long materialId = targetBill.getLong("material");
                    Long matVersionId = targetBill.getLong("matversion");
                    Long auxptyId = targetBill.getLong("auxpty");
                    Long manuorg = targetBill.getLong("manuorg");
                    String strKey = getStrKey(String.valueOf(materialId), matVersionId, auxptyId, manuorg, createTime);
                    // The element pair is looked up by material, version, auxiliary property,
                    // manuorg and createTime; if there is no pair, both element fields stay unset.
                    Pair<Long, Long> eleSubElePair = matIdToPairMap.get(strKey);
                    if (eleSubElePair != null) {
                        // Value1 of the pair fills the sub-element and value0 fills the element.
                        entryRow.set("subelemententry", eleSubElePair.getValue1());
                        entryRow.set("elemententry", eleSubElePair.getValue0());
                    }
                    entryRow.set("amount", targetBill.get("useamount"));
                } else {
                    // Shared-consumption bills keep no entry rows.
                    entryentity.clear();
                }
                targetBill.set("costobject", costObject == null ? 0L : costObject.getLong("id"));
                //设置创建人、审核人、状态、分配状态等
                targetBill.set("creator", RequestContext.get().getCurrUserId());
                targetBill.set("createtime", createTime);
                targetBill.set("modifier", RequestContext.get().getCurrUserId());
                targetBill.set("modifytime", createTime);
                targetBill.set("auditor", RequestContext.get().getCurrUserId());
                targetBill.set("auditdate", createTime);
                targetBill.set("billstatus", "A");
                // A null usetype means the shared path did not run, so the bill becomes direct use
                // with confirmed allocation status; shared bills get no allocation status here.
                if (targetBill.get("usetype") == null) {
                    targetBill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
                    targetBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
                }
                // Every new bill is stamped with the current user as allocator and with the
                // automatic allocation type.
                targetBill.set("alloctor", RequestContext.get().getCurrUserId());
                targetBill.set("allocatedate", createTime);
                targetBill.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());
                // Counted as added only once no check below has skipped the row.
                addNum++;
                matAllocBills.add(targetBill);
            } else {
                //更新单据
                DynamicObject matAlloc = entryIdAllocMap.remove(entryId);
                // Each mapping key is a target field name copied from the converted bill onto the
                // existing bill; useamount and nsrcauditdate are copied after them.
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String targetField = configMapping.getKey();
                    matAlloc.set(targetField, targetBill.get(targetField));
                }
                matAlloc.set("useamount", targetBill.get("useamount"));
                matAlloc.set("nsrcauditdate", targetBill.get("nsrcauditdate"));
                String useType = matAlloc.getString("usetype");
                // Direct-use bills refresh amount and qty on their first row; bills this code
                // creates as direct use always have that row, since direct use is only defaulted
                // when a cost object was found and its row kept.
                if (ScaAllocEnum.USETYPE_DRIECT.getValue().equals(useType)) {
                    DynamicObjectCollection entryEntity = matAlloc.getDynamicObjectCollection("entryentity");
                    DynamicObject row = entryEntity.get(0);
                    row.set("amount", targetBill.get("useamount"));
                    if (targetBill.containsProperty("useqty")) {
                        row.set("qty", targetBill.getBigDecimal("useqty"));
                    }
                } else {
                    // Bills of any other use type lose their entry rows and get a blank allocation
                    // status.
                    DynamicObjectCollection entryentity = matAlloc.getDynamicObjectCollection("entryentity");
                    if (entryentity != null) {
                        entryentity.clear();
                    }
                    matAlloc.set("allocstatus", " ");
                }
                updateAllocBills.add(matAlloc);
                updNum++;
            }
        }
        // Counts and lists are added to the context's running totals, so they build up across all
        // configurations of one doExecute run.
        getMatAllocContext().setAddNum(getMatAllocContext().getAddNum() + addNum);
        getMatAllocContext().setUpdateNum(getMatAllocContext().getUpdateNum() + updNum);
        getMatAllocContext().getNeedAddList().addAll(matAllocBills);
        getMatAllocContext().getNeedUpdateList().addAll(updateAllocBills);
        // The log shows the sizes for this configuration only, not the context totals.
        logger.info("新增材料耗用分配单:{}更新的材料耗用分配单:{}", matAllocBills.size(), updateAllocBills.size());
        return matAllocBills;
    }

}
