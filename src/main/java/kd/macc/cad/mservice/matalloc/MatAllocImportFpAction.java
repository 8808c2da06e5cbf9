/*
 * Imports material consumption allocation data for the cost centers of one accounting organization
 * that use the batch costing method. doExecute reads from the shared context the converted
 * source-to-target bill pairs, the dimension and rule mappings, and the cost-center lists. For
 * each matching collection configuration it loads the existing cost objects and passes everything
 * to getMatAllocBill. getMatAllocBill walks each source/target pair and skips rows that are out of
 * scope or unchanged. It fills in new allocation bills (cost object, cost elements, cost driver,
 * audit fields) or patches existing ones, then adds both lists and their counts to the context
 * totals. Entries it handles are removed from the context's entry-to-allocation map, so that map
 * changes as a side effect.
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
 * 分批法引入
 */
public class MatAllocImportFpAction extends AbstractMatAllocAction {

    /**
     * Class-level logger, used for skip and summary messages that are not shown in the collect
     * report.
     */
    private static final Log logger = LogFactory.getLog(MatAllocImportFpAction.class);

    /**
     * Runs one import pass for the batch method: it exits early when the organization has no
     * batch-method cost centers, then handles each configuration whose calmethod is the batch
     * value.
     */
    @Override
    protected void doExecute() {

        // All inputs come from the shared context, which earlier steps must have filled before
        // this action runs.
        MatAllocArgs matAllocArgs = this.getMatAllocContext().getMatAllocArgs();
        Long accountOrgId = matAllocArgs.getAcctOrgId();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap =
            this.getMatAllocContext().getConfigSrcAndTargetBillsMap();

        // dimensionAndRuleMap is keyed by cost calculation dimension id, and both mapping maps are
        // keyed by configuration id.
        Map<Long, String> dimensionAndRuleMap = this.getMatAllocContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap =
            this.getMatAllocContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap =
            this.getMatAllocContext().getCollConfigRuleMappingMap();

        // 核算组织下分批法的成本中心
        String key = accountOrgId + CostObjectEnum.BIZTYPE_SO.getValue();
        // The lookup key joins the organization id and the batch business-type value as strings:
        // id 100 gives "100" followed by that value.
        List<Long> fpCostCenters = this.getMatAllocContext().getOrgMethodCostCentersMap().get(key);
        // A null or empty list ends the whole action, so no configuration is processed and the
        // collect report is not given cost centers.
        if (CadEmptyUtils.isEmpty(fpCostCenters)) {
            logger.info("核算组织:{},没有分批法下的成本中心，材料耗用分配引入结束！", accountOrgId);
            return;
        }
        // Stores the batch-method cost centers on the report before any configuration is handled.
        this.getMatAllocContext().getCollectReport().setFpCostCenters(fpCostCenters);
        // Each entry pairs one collection configuration with its own map of source bill to
        // converted target bill.
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
            .entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");

            // 成本核算方法是 分批法
            if (!CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod"))) {
                continue;
            }
            // Two progress updates mark the start of this configuration, using its number in the
            // message text.
            refreshProgress(
                String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "MatAllocImportFpAction_0",
                    "macc-cad-mservice", new Object[0]), config.getString("number")),
                1, 0, true);
            refreshProgress(
                String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "MatAllocImportFpAction_1",
                    "macc-cad-mservice", new Object[0]), config.getString("number")),
                3, 0, false);

            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap =
                configSrcAndTargetBill.getValue();
            // The source bills are copied into a list only so their count can be logged.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
            this.getMatAllocContext().getCollectReport()
                .logReportDetail(String.format(
                    ResManager.loadKDString("查询%s", "MatAllocImportFpAction_2", "macc-cad-mservice",
                        new Object[0]),
                    sourcebillName));
            this.getMatAllocContext().getCollectReport()
                .logCheckDesc(String.format(
                    ResManager.loadKDString("获取到%1$s【%2$s】条数据。", "MatAllocImportFpAction_3",
                        "macc-cad-mservice", new Object[0]),
                    sourcebillName, srcBills.size()));

            // The configuration's dimension id selects its dimension rule; with no rule, the
            // configuration is reported as a tip and skipped.
            long costcalcdimension = config.getLong("costcalcdimension.id");
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            // 核算维度或规则为空跳过
            if (CadEmptyUtils.isEmpty(dimension)) {
                this.getMatAllocContext().getCollectReport()
                    .logTip(
                        ResManager.loadKDString("提示", "MatAllocImportFpAction_4",
                            "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束",
                            "MatAllocImportFpAction_5", "macc-cad-mservice", new Object[0]),
                            config.getString("number")));
                continue;
            }

            // Copying the rule mapping into a TreeMap sorts its keys, so the field list built next
            // has a stable order: keys "b" and "a" give "a,b".
            TreeMap<String, String> configRuleMappingMap =
                new TreeMap<String, String>(collConfigRuleMappingMap.get(config.getLong("id")));
            // The comma-joined cost-object field names tell the helper which fields to load for
            // each existing cost object.
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());

            // 获取所有成本核算对象map
            Map<String, Map<String, DynamicObject>> existCostObjectMap =
                CostObjectHelper.getExistCostObjectMap(accountOrgId, fpCostCenters,
                    costObjectFields, matAllocArgs.getAppNum());

            // configMappingMap maps allocation-bill fields to source fields. Its keys are used for
            // change detection and for updates, and its values are used to read source data.
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

            this.getMatAllocContext().getCollectReport()
                .logReportDetail(String.format(
                    ResManager.loadKDString("归集配置方案【%s】,处理源单", "MatAllocImportFpAction_6",
                        "macc-cad-mservice", new Object[0]),
                    config.getString("number")));
            // Returns only the new bills. New and updated bills are also added to the context
            // lists inside the call.
            List<DynamicObject> materialBills = this.getMatAllocBill(accountOrgId, fpCostCenters,
                config, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap,
                configMappingMap, this.getMatAllocContext().getEntryIdAllocMap(), sourcebill,
                matAllocArgs.getAppNum());
            this.getMatAllocContext().getCollectReport()
                .logCheckDesc(String.format(
                    ResManager.loadKDString("归集数据【%s】条。", "MatAllocImportFpAction_7",
                        "macc-cad-mservice", new Object[0]),
                    materialBills.size()));
            // Marks this configuration as done before the loop moves on.
            refreshProgress(
                String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成",
                    "MatAllocImportFpAction_8", "macc-cad-mservice", new Object[0]),
                    config.getString("number")),
                5, 0, true);
        }
        // Final progress message, sent once after every configuration is processed, including when
        // none matched.
        refreshProgress(
            ResManager.loadKDString("分批法的数据处理完成", "MatAllocImportFpAction_9",
                "macc-cad-mservice", new Object[0]),
            9, 0, false);
    }

    /**
     * 获取需要新增的材料耗用分配单，并收集需要更新的材料耗用分配单。
     * 
     * @param accountOrgId
     * @param fpCostCenters
     * @param config
     * @param srcAndTargetBillsMap
     * @param existCostObjectMap
     * @param configRuleMappingMap
     * @param configMappingMap
     * @param entryIdAllocMap
     * @param sourceBill
     * @param appNum
     * @return 需要新增的材料耗用分配单
     */
    private List<DynamicObject> getMatAllocBill(Long accountOrgId, List<Long> fpCostCenters,
        DynamicObject config, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
        Map<String, Map<String, DynamicObject>> existCostObjectMap,
        TreeMap<String, String> configRuleMappingMap, Map<String, String> configMappingMap,
        Map<Long, DynamicObject> entryIdAllocMap, String sourceBill, String appNum) {
        // matAllocBills collects new bills and is returned. updateAllocBills collects existing
        // bills that were patched and goes only to the context.
        List<DynamicObject> matAllocBills = new ArrayList<>(10);
        List<DynamicObject> updateAllocBills = new ArrayList<>();
        // With no pairs there is nothing to import, so an empty list returns before any lookups
        // and the context counters stay unchanged.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return matAllocBills;
        }

        // 当前时间
        Date createTime = TimeServiceHelper.now();

        // 获取成本要素与子要素
        Collection<DynamicObject> bills = srcAndTargetBillsMap.values();
        // Element and sub-element pairs are looked up once for all target bills. The same
        // createTime is passed later to getStrKey, so the lookup keys built there line up with
        // this map.
        Map<String, Pair<Long, Long>> matIdToPairMap =
            this.getStringPairMap(bills, createTime, accountOrgId);

        // The shared-material allocation standards for the organization are needed only when a
        // requisition-out row has no cost object.
        Map<String, Long> matAllocStdMap = MatAllocDataHelper.getMatAllocStdMap(accountOrgId, "aca");

        // 源单分录ID-成本核算对象
        Map<Long, DynamicObject> entryIdCostObjectMap =
            this.getProBillEntryIdCostObjectMap(accountOrgId, fpCostCenters, srcAndTargetBillsMap,
                configRuleMappingMap, sourceBill, appNum);

        // dealExistsData fills changeMatAlloc with the entry ids of already-imported rows whose
        // mapped fields differ, comparing the configMappingMap keys.
        Map<Long, DynamicObject> changeMatAlloc = new HashMap<>(16);
        // 处理已存在的分录，确认需要变更的分录
        this.dealExistsData(entryIdAllocMap, srcAndTargetBillsMap, changeMatAlloc,
            new HashSet<>(configMappingMap.keySet()), appNum);

        // 源单分录ID-源单数据
        Map<Long, DynamicObject> srcBillEntryIdAndSrcDataMap = this.getSrcBillEntryIdAndSrcDataMap(
            srcAndTargetBillsMap, sourceBill, new HashSet<>(configRuleMappingMap.values()),
            new HashSet<>(configMappingMap.values()));
        // updNum and addNum count this configuration only; they are added to the context totals
        // after the loop.
        int updNum = 0;
        int addNum = 0;
        MatAllocContext context = this.getMatAllocContext();
        // keySet is a live view of entryIdAllocMap, so each remove below also removes the id from
        // existsIds.
        Set<Long> existsIds = entryIdAllocMap.keySet();
        // Multi-factory mode is read once per call; it controls the production-organization
        // permission check for requisition-out bills.
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(accountOrgId);
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap
            .entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();

            // Only pairs whose source bill type equals this configuration's source bill are
            // handled; others are skipped without a message.
            if (!sourceBill.equals(srcBill.getString("billtype"))) {
                continue;
            }

            // A missing target means conversion produced no allocation bill. The error key has the
            // form billno@0@billtype.
            if (targetBill == null) {
                context.logErrorMsg(
                    srcBill.getString("billno").concat("@").concat("0").concat("@")
                        .concat(srcBill.getString("billtype")),
                    String.format(ResManager.loadKDString("源单【%s】没有找到对应转换的材料耗用分配单",
                        "MatAllocImportFpAction_10", "macc-cad-mservice", new Object[0]),
                        srcBill.getString("billno")));

                continue;
            }
            // 校验是否能重复引入
            Long entryId = srcBill.getLong("entryId");
            // A row is an update only when dealExistsData flagged its entry id; otherwise it is
            // either new or an unchanged duplicate.
            boolean isNeedChangeData = changeMatAlloc.containsKey(entryId);
            // An already-imported row with no changes is reported as a tip. Its map entry is then
            // dropped so the row counts as handled.
            if (existsIds.contains(entryId) && !isNeedChangeData) {
                context.getCollectReport()
                    .logTip(ResManager.loadKDString("提示", "MatAllocImportFpAction_4",
                        "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString(
                            "源单【%s】已存在材料耗用归集单据，且没有数据变化，该单引入结束！",
                            "MatAllocImportFpAction_11", "macc-cad-mservice", new Object[0]),
                            srcBill.getString("billno")));
                logger.info("源单{}已存在材料耗用归集单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"));
                entryIdAllocMap.remove(entryId);
                continue;
            }

            // 成本中心取目标单的成本中心，只处理分批法下的成本中心
            Long costCenterId = targetBill.getLong("costcenter.id");
            // The cost center is read from the target bill, not from the source row.
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(
                    srcBill.getString("billno").concat("@").concat("0").concat("@")
                        .concat(srcBill.getString("billtype")),
                    String.format(ResManager.loadKDString("源单【%s】没有找到对应的成本中心", "MatAllocImportFpAction_12",
                        "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                continue;
            }
            // Cost centers that do not use the batch method are skipped silently, because another
            // costing method covers them.
            if (!fpCostCenters.contains(costCenterId)) {
                continue;
            }

            // Requisition-out bills get extra checks: a production-organization check here, and
            // shared-material handling further down.
            if ("im_materialreqoutbill".equals(sourceBill)) {

                String manuorgField = configMappingMap.get("manuorg");
                // When no field is mapped for manuorg, bizorg falls back to 0.
                long bizorg = manuorgField == null ? 0 : srcBill.getLong(manuorgField);
                // In multi-factory mode the requesting organization must have a production
                // organization the user may use for this form; if none is found, the row is logged
                // and skipped. Its error key has no bill type.
                if (isEnableMultiFactory) {
                    List<Long> manuorgList = ImportServiceHelper
                        .getUserHasPermProOrgsByAccOrg(bizorg, "aca_matalloc", appNum);
                    if (CadEmptyUtils.isEmpty(manuorgList)) {
                        this.getMatAllocContext().logErrorMsg(
                            srcBill.getString("billno").concat("@").concat("0"),
                            ResManager.loadKDString("需求组织无生产组织职能或没有委托生产组织",
                                "MatAllocImportFpAction_13", "macc-cad-mservice", new Object[0]));
                        context.getCollectReport().logTip(
                            ResManager.loadKDString("提示", "MatAllocImportFpAction_4",
                                "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString(
                                "源单【%s】需求组织无生产组织职能或没有委托生产组织，该单引入结束！",
                                "MatAllocImportFpAction_14", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")));
                        logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", bizorg);
                        continue;
                    }
                }
            }

            // 取出对应成本中心的成本核算对象
            Map<String, DynamicObject> existCostObjects =
                existCostObjectMap.get(String.valueOf(accountOrgId).concat(String.valueOf(costCenterId)));
            // existCostObjects was fetched above using the organization id followed directly by the
            // cost-center id (100 and 200 give "100200"). The branch below builds a new bill
            // unless the row was flagged as changed.
            if (!isNeedChangeData) {
                // The target's sourcebillentryid links it back to its full source row, which
                // supplies the dimension values for the cost-object search.
                long sourcebillEntryId = targetBill.getLong("sourcebillentryid");
                DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(sourcebillEntryId);
                // 根据成本维度查找成本核算对象
                DynamicObject costObject =
                    getCostObjectBySrcBillInfo(srcBillData, configRuleMappingMap, sourceBill,
                        entryIdCostObjectMap, existCostObjects);
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                DynamicObject entryRow;

                // The bill uses a single entry row: a new row is added when there are none,
                // otherwise the first row is reused.
                if (CadEmptyUtils.isEmpty(entryentity)) {
                    entryRow = entryentity.addNew();
                } else {
                    // 分录有值，取第一行
                    entryRow = entryentity.get(0);
                }

                // Outside requisition-out bills a cost object is required. Without one the row is
                // logged with its entry sequence and skipped.
                if (costObject == null && !"im_materialreqoutbill".equals(sourceBill)) {
                    this.getMatAllocContext()
                        .logErrorMsg(
                            srcBill.getString("billno").concat("@")
                                .concat(srcBill.getString("entryseq")).concat("@")
                                .concat(srcBill.getString("billtype")),
                            String.format(
                                ResManager.loadKDString(
                                    "源单【%1$s】分录行号【%2$s】没有找到已审核的成本核算对象",
                                    "MatAllocImportFpAction_15", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                    continue;
                }

                // For a batch-method requisition-out bill, a missing material or product number
                // clears any cost object found. The row then takes the shared-material path below.
                if (CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod"))
                    && "im_materialreqoutbill".equals(sourceBill)) {
                    if (CadEmptyUtils.isEmpty(targetBill.getLong("material"))
                        || CadEmptyUtils.isEmpty(targetBill.getString("productnum"))) {
                        costObject = null;
                    }
                }
                // A requisition-out row with no cost object is treated as shared material. It
                // needs an allocation standard and a cost driver, or it is logged and skipped.
                if (costObject == null && "im_materialreqoutbill".equals(sourceBill)) {
                    if (CadEmptyUtils.isEmpty(matAllocStdMap)) {
                        this.getMatAllocContext().logErrorMsg(
                            srcBill.getString("billno").concat("@")
                                .concat(srcBill.getString("entryseq")).concat("@")
                                .concat(srcBill.getString("billtype")),
                            ResManager.loadKDString("未找到共耗材料分配标准",
                                "MatAllocImportFpAction_16", "macc-cad-mservice", new Object[0]));
                        continue;
                    }
                    // The cost driver is matched on organization, production organization, cost
                    // center, material, version and auxiliary property; the last key argument is
                    // fixed at 0.
                    Long costDriverId = MatAllocDataHelper.getMatAllocStdCostDriver(
                        this.getMatAllocContext().getMatAllocArgs().getAcctOrgId(),
                        this.getDynamicPropLong(targetBill, "manuorg"),
                        this.getDynamicPropLong(targetBill, "costcenter"),
                        this.getDynamicPropLong(targetBill, "material"),
                        this.getDynamicPropLong(targetBill, "matversion"),
                        this.getDynamicPropLong(targetBill, "auxpty"), 0L, matAllocStdMap);
                    if (CadEmptyUtils.isEmpty(costDriverId)) {
                        this.getMatAllocContext().logErrorMsg(
                            srcBill.getString("billno").concat("@")
                                .concat(srcBill.getString("entryseq")).concat("@")
                                .concat(srcBill.getString("billtype")),
                            ResManager.loadKDString("未找到共耗材料分配标准",
                                "MatAllocImportFpAction_16", "macc-cad-mservice", new Object[0]));
                        continue;
                    }

                    // Setting the public use type here also stops the direct-use default further
                    // down from applying.
                    targetBill.set("costdriver", costDriverId);
                    targetBill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());

                }

                // The same cost-object id goes into both entry fields, with 0 when there is no
                // cost object.
                entryRow.set("costobejctentry", costObject == null ? 0L : costObject.getLong("id"));
                entryRow.set("costobejctentry_id", costObject == null ? 0L : costObject.getLong("id"));

                if (costObject != null) {
                    // Quantity is copied only when the target bill has a useqty property, so bills
                    // without it keep their row quantity.
                    if (targetBill.containsProperty("useqty")) {
                        entryRow.set("qty", targetBill.getBigDecimal("useqty"));
                    }
                    // 按物料、版本、辅助属性、生产组织取成本要素和子要素
                    Long materialId = targetBill.getLong("material");
                    Long matVersionId = targetBill.getLong("matversion");

                    Long auxptyId = targetBill.getLong("auxpty");
                    Long manuorg = targetBill.getLong("manuorg");

                    // The element key is built from material, version, auxiliary property,
                    // production organization and createTime. If no pair is found, the element
                    // fields are left as they are.
                    String strKey = getStrKey(String.valueOf(materialId), matVersionId, auxptyId, manuorg, createTime);
                    Pair<Long, Long> eleSubElePair = matIdToPairMap.get(strKey);

                    // In the pair, value0 holds the element and value1 holds the sub-element.
                    if (eleSubElePair != null) {
                        entryRow.set("subelemententry", eleSubElePair.getValue1());
                        entryRow.set("elemententry", eleSubElePair.getValue0());
                    }

                    entryRow.set("amount", targetBill.get("useamount"));
                } else {
                    // A bill without a cost object keeps no entry rows; its amount is shared out
                    // later through the cost driver.
                    entryentity.clear();
                }

                // Header fields are set the same way for all new bills: current user and
                // createTime for creator, modifier and auditor, and billstatus A.
                targetBill.set("costobject", costObject == null ? 0L : costObject.getLong("id"));

                targetBill.set("creator", RequestContext.get().getCurrUserId());
                targetBill.set("createtime", createTime);
                targetBill.set("modifier", RequestContext.get().getCurrUserId());
                targetBill.set("modifytime", createTime);
                targetBill.set("auditor", RequestContext.get().getCurrUserId());
                targetBill.set("auditdate", createTime);
                targetBill.set("billstatus", "A");

                // A usetype still null here means the row was not made shared above. It becomes
                // direct use and is marked as already confirmed.
                if (targetBill.get("usetype") == null) {
                    targetBill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
                    targetBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
                }

                targetBill.set("alloctor", RequestContext.get().getCurrUserId());
                targetBill.set("allocatedate", createTime);
                targetBill.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());
                // The bill is marked as an automatic allocation by the current user before it is
                // collected as new, and only then counted as added.
                addNum++;
                matAllocBills.add(targetBill);

            } else {
                // 已存在且需要更新的材料耗用分配单，更新相关信息
                DynamicObject matAlloc = entryIdAllocMap.remove(entryId);

                // The existing bill is taken out of entryIdAllocMap, then every mapped field is
                // copied onto it from the newly converted target bill.
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String targetField = configMapping.getKey();
                    matAlloc.set(targetField, targetBill.get(targetField));
                }
                // useamount and nsrcauditdate are not mapping keys, so they are copied on their
                // own.
                matAlloc.set("useamount", targetBill.get("useamount"));
                matAlloc.set("nsrcauditdate", targetBill.get("nsrcauditdate"));

                String useType = matAlloc.getString("usetype");
                // A direct-use bill keeps its single entry row, and only the row's amount and,
                // when present, quantity are refreshed.
                if (ScaAllocEnum.USETYPE_DRIECT.getValue().equals(useType)) {
                    DynamicObjectCollection entryEntity =
                        matAlloc.getDynamicObjectCollection("entryentity");
                    // This assumes a direct-use bill already has at least one entry row.
                    DynamicObject row = entryEntity.get(0);
                    row.set("amount", targetBill.get("useamount"));
                    // 更新数量
                    if (targetBill.containsProperty("useqty")) {
                        row.set("qty", targetBill.getBigDecimal("useqty"));
                    }
                } else {
                    // For any other use type the entry rows are cleared and allocstatus is reset
                    // to a single space, dropping the earlier allocation.
                    DynamicObjectCollection entryentity =
                        matAlloc.getDynamicObjectCollection("entryentity");
                    if (entryentity != null) {
                        entryentity.clear();
                    }
                    matAlloc.set("allocstatus", " ");
                }
                // Updated bills go only into the context update list; they are not returned.
                updateAllocBills.add(matAlloc);
                updNum++;
            }
        }
        // Counts are added to the context totals, which build up across configurations within one
        // run.
        this.getMatAllocContext().setAddNum(this.getMatAllocContext().getAddNum() + addNum);
        this.getMatAllocContext()
            .setUpdateNum(this.getMatAllocContext().getUpdateNum() + updNum);
        // Both lists are added to the shared context lists, so the context holds every bill
        // collected during the action.
        this.getMatAllocContext().getNeedAddList().addAll(matAllocBills);
        this.getMatAllocContext().getNeedUpdateList().addAll(updateAllocBills);
        logger.info("新增材料耗用分配单:{}更新的材料耗用分配单:{}", matAllocBills.size(), updateAllocBills.size());

        // Only the newly built bills are returned; doExecute uses the list size for the
        // collected-count message.
        return matAllocBills;
    }
}
