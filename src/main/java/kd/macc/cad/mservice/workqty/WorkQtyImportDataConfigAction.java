/*
 * Turns the source-to-target bill pairs produced by the collection configs into work-quantity
 * collection bills that are ready to save. It first widens the query field list with every mapped
 * field and maps each related work activity to its cost driver. It also loads existing bills with
 * status C, keyed by dimension. Each target bill then gets its cost driver and the accounting org,
 * and is grouped under a key built from org, manufacturing org, cost center, work activity, cost
 * driver and config id. createBills folds each group into its first bill, rebuilding that bill's
 * entries and total quantity. The folded bills are appended to the context's bill list, which the
 * save step reads.
 */
package kd.macc.cad.mservice.workqty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * <pre>
 * 数据引入：从配置转换后的单据转换（一对多，一张目标单可能是由几个同维度源单据合并）
 * 步骤：
 *  1、遍历转换单，根据生成单据维度key，进行处理合单
 *  2、构建维度的源单，对目标单据进行赋值生成源单
 * </pre>
 *
 *
 */
public class WorkQtyImportDataConfigAction extends AbstractWorkQtyAction {
    private static final Log logger = LogFactory.getLog(WorkQtyImportDataConfigAction.class);
    private static final String ENTRY_QTY_FIELD = "entryqty";
    /**
     * Comma-separated field list for the existing-bill query. Because it is static, every instance
     * shares it and keeps whatever doExecute appends to it.
     */
    private static String selectFields = "id,org,manuorg,costcenter,workactivity,costdriver,entryentity.entryqty";

    @Override
    protected void doExecute() {
        refreshProgress(ResManager.loadKDString("作业数量转换中...", "WorkQtyImportDataConfigAction_0", "macc-cad-mservice", new Object[0]), 7,
                14, false);
        WorkQtyArgs workQtyArgs = getWorkQtyContext().getWorkQtyArgs();
        long orgId = workQtyArgs.getAcctOrgId();
        // 成本会计核算组织
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        String appNum = workQtyArgs.getAppNum();
        List<Long> costCenterIds = workQtyArgs.getCostCenterIds();
        // 需要保存的源单，key:合单维度key
        Map<String, List<DynamicObject>> saveWorkQtyBillsMap = new HashMap<>(16);
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap =
                getWorkQtyContext().getConfigSrcAndTargetBillsMap();
        // 获取每一张源单对应的方案
        Map<Long, Map<String, String>> collConfigMappingMap = getWorkQtyContext().getCollConfigMappingMap();

        // 源单和源单映射的目标字段
        Set<String> targetFieldSet = new HashSet<>(16);
        Set<String> otherFieldSet = new HashSet<>(16);
        // Every mapping key of every config goes into targetFieldSet, which createBills later uses
        // to copy entry values. A key that does not already occur as a substring of selectFields
        // is also queued for appending, so a key like entryentity.entryqty is not added twice.
        Collection<Map<String, String>> values = collConfigMappingMap.values();
        for (Map<String, String> collConfigs : values) {
            Set<String> collConfigKeys = collConfigs.keySet();
            for (String configKey : collConfigKeys) {
                targetFieldSet.add(configKey);
                // 如果不在目前查询字段中则拼接
                if (!selectFields.contains(configKey)) {
                    otherFieldSet.add(configKey);
                }
            }
        }
        // Each extra field is appended with a leading comma; for example, the extra key
        // entryentity.remark turns the list into "...,entryentity.entryqty,entryentity.remark".
        if (!CadEmptyUtils.isEmpty(otherFieldSet)) {
            StringBuffer otherFields = new StringBuffer();
            otherFieldSet.forEach(s -> otherFields.append(",").append(s));
            selectFields = selectFields + otherFields;
        }

        // Maps work activity id to cost driver id. Only drivers flagged isrelatedwork, with status
        // C and enabled, are included. If two drivers share one activity, the later row read
        // overwrites the earlier one.
        Map<Long, Long> costDriverMap = new HashMap<>(16);
        // 获取动因信息
        QFilter qFilter = new QFilter("isrelatedwork", "=", Boolean.TRUE);
        qFilter.and("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        DataSet costDriverInfo =
                QueryServiceHelper.queryDataSet("getCostDriverInfo", "cad_costdriver", "id,workactivity", qFilter.toArray(), null);
        costDriverInfo.forEach(s -> costDriverMap.put(s.getLong("workactivity"), s.getLong("id")));
        costDriverInfo.close();

        // 查出所有库内的单据
        QFilter qf = new QFilter("org", "=", orgId);
        qf.and("appnum", "=", appNum);
        qf.and("costcenter", "in", costCenterIds);
        qf.and("billstatus", "=", "C");
        // 只获取需要用到的字段信息
        DynamicObjectCollection existWorkQtyBills =
                QueryServiceHelper.query("sca_workqtycollec", selectFields, new QFilter[] {qf});
        Map<String, DynamicObject> existWorkQtyMap = new HashMap<>(16);

        if (!CadEmptyUtils.isEmpty(existWorkQtyBills)) {
            existWorkQtyBills.forEach(s -> {
                // 组织@制造组织@成本中心@工作中心@成本动因
                String dimensionBillKey = String.format("%s@%s@%s@%s@%s", orgId, s.get("manuorg"),
                        s.get("costcenter"), s.get("workactivity"), s.get("costdriver"));
                existWorkQtyMap.put(dimensionBillKey, s);
            });
        }

        Map<String, Boolean> mergeBillSourceMap = new HashMap<>(16);
        for (Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            long configId = config.getLong("id");
            // Each processed config id is recorded in the run arguments; the save step uses these
            // ids to delete earlier bills of the same configs before saving.
            workQtyArgs.getCollectConfigIds().add(configId);
            boolean isMergeSource = config.getBoolean("ismergesource");
            // 源单-目标单
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            for (Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
                DynamicObject workQtyBill = srcAndTargetBills.getValue();
                // 生成维度key
                long manuOrgId = workQtyBill.get("manuorg") == null ? 0L : workQtyBill.getLong("manuorg.id");
                long costCenterId = workQtyBill.get("costcenter") == null ? 0L : workQtyBill.getLong("costcenter.id");
                long workActivityId = workQtyBill.get("workactivity") == null ? 0L : workQtyBill.getLong("workactivity.id");
                // The driver is taken from the activity, never from the source; an activity without
                // an enabled related driver, or no activity, gives 0 as the other empty fields do.
                long costDriverId = costDriverMap.getOrDefault(workActivityId, 0L);
                // 成本动因直接通过关联作业赋值
                workQtyBill.set("costdriver_id", costDriverId);
                // 会计核算组织必须赋值
                workQtyBill.set("org", org);
                // 放入合并的map
                // 组织@制造组织@成本中心@工作中心@成本动因@模板id
                String mergeBillKey = String.format("%s@%s@%s@%s@%s@%s", orgId, manuOrgId, costCenterId, workActivityId, costDriverId, configId);
                saveWorkQtyBillsMap.computeIfAbsent(mergeBillKey, s -> new ArrayList<>()).add(workQtyBill);
                // All bills under one key come from the same config, because the config id is part
                // of the key, so overwriting this flag never changes its value.
                mergeBillSourceMap.put(mergeBillKey, isMergeSource);
            }
        }

        List<DynamicObject> saveWorkQtyBillList = new ArrayList<>();

        // 对合单进行处理，构建成一张一张的待保存数据
        for (Entry<String, List<DynamicObject>> saveWorkQtyBillEntry : saveWorkQtyBillsMap.entrySet()) {
            String mergeKey = saveWorkQtyBillEntry.getKey();
            List<DynamicObject> saveWorkQtyBills = saveWorkQtyBillEntry.getValue();
            logger.info("开始处理合单,合单维度:{}, 单据数量:{}", mergeKey, saveWorkQtyBills.size());

            createBills(mergeKey, mergeBillSourceMap, targetFieldSet, existWorkQtyMap, saveWorkQtyBills, saveWorkQtyBillList);
        }

        // 待保存的作业数量源单
        getWorkQtyContext().getWorkQtyCollectBills().addAll(saveWorkQtyBillList);
        refreshProgress(ResManager.loadKDString("作业数量转换完成", "WorkQtyImportDataConfigAction_1", "macc-cad-mservice", new Object[0]), 9, 14,
                false);
    }

    /**
     * 生成保存的数据
     * 
     * @param mergeKey 合单key
     * @param mergeBillSourceMap 合单的配置
     * @param targetFieldSet 需要赋值到目标单的成本字段
     * @param existDiyCostDriverMap 已存在的数量归集作业数量源单
     * @param saveWorkQtyBills 需要合并的单据集合
     * @param saveWorkQtyBillList 合单完成后的待保存单据
     */
    private void createBills(String mergeKey, Map<String, Boolean> mergeBillSourceMap, Set<String> targetFieldSet,
            Map<String, DynamicObject> existDiyCostDriverMap, List<DynamicObject> saveWorkQtyBills, List<DynamicObject> saveWorkQtyBillList) {

        // The first bill of the group is the only one saved. Its entry collection is rebuilt,
        // while the other bills only supply entry values.
        DynamicObject workQtyBill = saveWorkQtyBills.get(0);
        BigDecimal qty = BigDecimal.ZERO;
        // Row 0 of this collection is reused, so the first bill must carry at least one entry.
        DynamicObjectCollection saveEntryEntity = workQtyBill.getDynamicObjectCollection("entryentity");
        boolean isFirstRow = true;
        // 通过是否合并源单进来判断是否需要进行合单
        boolean isMergeBillSource = mergeBillSourceMap.get(mergeKey);
        // 在分录上merge合单
        Map<String, DynamicObject> mergeEntryEntity = new HashMap<>(16);
        String mergeEntryKey = "";
        for (DynamicObject saveWorkQtyBill : saveWorkQtyBills) {
            // 目标单的分录
            DynamicObjectCollection entryEntity = saveWorkQtyBill.getDynamicObjectCollection("entryentity");
            DynamicObject targetEntry = null;
            if (!CadEmptyUtils.isEmpty(entryEntity)) {
                // 一个作业数量源单目标单只会有一行分录信息
                targetEntry = entryEntity.get(0);
            }

            // 1、需要合并源单进来，需要判断明细维度
            // 2、如果要合并源单来，且不存在相同维度的分录，则需要新增
            if (isMergeBillSource) {
                // Without an entry, the beneficiary cost center part of the entry key is 0.
                Long dimensionKey = 0L;
                if (targetEntry != null) {
                    // 受益成本中心
                    dimensionKey = targetEntry.getLong("benefcostcenter.id");
                }
                // 构建分录合并维度字段，合单维度+受益成本中心
                // 组织@制造组织@成本中心@工作中心@成本动因@模板id@受益成本中心
                mergeEntryKey = mergeKey + "@" + dimensionKey;

                DynamicObject entry;
                // 第一行直接把数据赋给源单
                if (isFirstRow) {
                    entry = saveEntryEntity.get(0);
                    setEntryFieldValue(entry, targetEntry, targetFieldSet);
                    qty = qty.add(entry.getBigDecimal(ENTRY_QTY_FIELD));
                }
                // 存在相同维度的数据，分录相加
                else if (mergeEntryEntity.get(mergeEntryKey) != null) {
                    entry = mergeEntryEntity.get(mergeEntryKey);
                    BigDecimal entryQty = entry.getBigDecimal(ENTRY_QTY_FIELD);

                    if (targetEntry != null) {
                        // The incoming quantity is added both to the matched row and to the
                        // running header total, so both stay in step.
                        entryQty = entryQty.add(targetEntry.getBigDecimal(ENTRY_QTY_FIELD));
                        qty = qty.add(targetEntry.getBigDecimal(ENTRY_QTY_FIELD));
                    }
                    entry.set(ENTRY_QTY_FIELD, entryQty);
                } else {
                    entry = saveEntryEntity.addNew();
                    setEntryFieldValue(entry, targetEntry, targetFieldSet);
                    qty = qty.add(entry.getBigDecimal(ENTRY_QTY_FIELD));
                }
                // Registering the row under its key lets later bills with the same beneficiary
                // cost center add into it instead of creating a new row.
                mergeEntryEntity.put(mergeEntryKey, entry);
            }
            // 0、不需要合单，不需要校验明细
            // 1、第一张合单新增分录，其余只新增分录，然后把分录赋值给分录
            else {
                // Without merging, each bill becomes its own row: row 0 for the first bill and a
                // new row for each later one.
                DynamicObject entry = isFirstRow ? saveEntryEntity.get(0) : saveEntryEntity.addNew();
                // 把目标单分录值赋值给源单分录
                setEntryFieldValue(entry, targetEntry, targetFieldSet);
                qty = qty.add(entry.getBigDecimal(ENTRY_QTY_FIELD));
            }
            isFirstRow = false;
        }
        // The header quantity is the sum of every row's quantity as accumulated above.
        workQtyBill.set("qty", qty);
        saveWorkQtyBillList.add(workQtyBill);
    }

    /**
     * 把目标单上的值赋给源单
     * 
     * @param entry 需要赋值的分录实体
     * @param targetEntry 目标单上的分录实体
     * @param targetFieldSet 需要赋值的字段
     */
    private void setEntryFieldValue(DynamicObject entry, DynamicObject targetEntry, Set<String> targetFieldSet) {
        // A null or empty target entry leaves the row untouched, so a newly added row keeps its
        // default values.
        if (targetEntry != null && !CadEmptyUtils.isEmpty(targetEntry)) {
            for (String costField : targetFieldSet) {
                // Only dotted mapping keys are copied, using the second dot-separated segment as
                // the entry field name. For example, "entryentity.entryqty" copies entryqty, while
                // header keys without a dot are skipped here.
                if (!CadEmptyUtils.isEmpty(costField) && costField.contains(".")) {
                    String entryField = costField.split("\\.")[1];
                    entry.set(entryField, targetEntry.get(entryField));
                }
            }
        }
    }
}
