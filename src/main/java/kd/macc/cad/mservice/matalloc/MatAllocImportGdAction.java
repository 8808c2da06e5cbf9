/*
 * Imports material-consumption allocation bills for the work-order costing method under one
 * accounting organization. doExecute looks up that organization's work-order cost centers and
 * stops early when there are none. It then walks each collection configuration whose calculation
 * method is the work-order type and passes its source/target bill pairs to getMatAllocBill. That
 * method turns each converted bill into a new allocation bill or applies it to an existing one.
 * The results build up in the shared context's add and update lists and counters, and progress and
 * report entries are written along the way.
 */
package kd.macc.cad.mservice.matalloc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
 * 工单法材料消耗分配引入处理
 */
public class MatAllocImportGdAction extends AbstractMatAllocAction {

	/**
	 * Shared by every run of this action; writes only info-level trace messages.
	 */
	private static final Log logger = LogFactory.getLog(MatAllocImportGdAction.class);

	@Override
	protected void doExecute() {
		logger.info("工单法材料消耗分配引入处理");

		// 核算组织
		MatAllocArgs allocArgs = getMatAllocContext().getMatAllocArgs();
		// The accounting organization comes from the run arguments and scopes the cost-center
		// lookup, the cost-object lookup and the allocation standards used later.
		Long accountOrgId = allocArgs.getAcctOrgId();
		// 归集配置方案分录
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> srcAndTargetBillsMap = getMatAllocContext()
				.getConfigSrcAndTargetBillsMap();

		// 配置的成本核算对象
		Map<Long, String> dimensionAndRuleMap = getMatAllocContext().getDimensionAndRuleMap();

		// key:归集配置方案ID, value:{key:材料消耗分配单字段, value:归集配置方案字段}
		Map<Long, Map<String, String>> collConfigMappingMap = getMatAllocContext().getCollConfigMappingMap();
		// key:归集配置方案ID, value:{key:成本核算对象字段, value:归集配置方案字段}
		Map<Long, Map<String, String>> collRuleMappingMap = getMatAllocContext().getCollConfigRuleMappingMap();

		// 查询该核算组织所下的成本中心
		String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
		// The context map is keyed by accounting organization id plus the work-order business type
		// value, so only cost centers on the work-order method are returned here.
		List<Long> reProduceCostCenters = getMatAllocContext().getOrgMethodCostCentersMap().get(key);
		// With no work-order cost centers nothing can be imported for this method, so the whole
		// action ends before any configuration is touched.
		if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
			logger.info("核算组织:{},没有工单成本下的成本中心，材料消耗归集引入结束！", accountOrgId);
			return;
		}
		// The report keeps the list so later steps and the summary can refer to the cost centers
		// that were in scope.
		getMatAllocContext().getCollectReport().setReProCostCenters(reProduceCostCenters);

		// 循环遍历归集方案
		for (Entry<DynamicObject, Map<DynamicObject, DynamicObject>> config : srcAndTargetBillsMap.entrySet()) {
			// Each key is a configuration entry and each value maps a source bill row to the
			// allocation bill converted from it.
			DynamicObject entryConfig = config.getKey();
			// 源单类型
			String sourcebill = entryConfig.getString("sourcebill.id");
			String sourcebillName = entryConfig.getString("sourcebill.name");
			// Configurations for other costing methods are skipped here, so they are left to the
			// actions that handle those methods.
			if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(entryConfig.getString("calmethod"))) {
				continue;
			}

			// 3.数据处理
			refreshProgress(
					String.format(
							ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "MatAllocImportGdAction_0", "macc-cad-mservice", new Object[0]),
							entryConfig.getString("number")),
					1, 0, true);

			// Progress moves from step 1 to step 3 before the source rows are processed; the last
			// flag differs between the two calls.
			refreshProgress(
					String.format(
							ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "MatAllocImportGdAction_1", "macc-cad-mservice", new Object[0]),
							entryConfig.getString("number")),
					3, 0, false);

			// Only the keys are copied, to count the source rows for the report; the map itself is
			// passed on unchanged.
			Map<DynamicObject, DynamicObject> srcAndTargetBills = config.getValue();
			List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBills.keySet());
			getMatAllocContext().getCollectReport().logReportDetail(
					String.format(ResManager.loadKDString("查询%s", "MatAllocImportGdAction_2", "macc-cad-mservice", new Object[0]),
							sourcebillName));
			getMatAllocContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString(
					"获取到%1$s【%2$s】条数据。", "MatAllocImportGdAction_3", "macc-cad-mservice", new Object[0]), sourcebillName,
					srcBills.size()));

			// The configuration's costing dimension must have a rule in the context map, otherwise
			// the configuration is skipped with a tip and no bills are built.
			long costcalcdimension = entryConfig.getLong("costcalcdimension.id");
			String dimension = dimensionAndRuleMap.get(costcalcdimension);
			if (CadEmptyUtils.isEmpty(dimension)) {
				getMatAllocContext().getCollectReport().logTip(
						ResManager.loadKDString("提示", "MatAllocImportGdAction_4", "macc-cad-mservice", new Object[0]),
						String.format(
								ResManager.loadKDString(
										"归集配置方案【%s】- 没有成本核算对象维度，归集结束",
										"MatAllocImportGdAction_5", "macc-cad-mservice", new Object[0]),
								entryConfig.getString("number")));
				continue;
			}
			// A TreeMap keeps the cost-object rule fields in sorted key order, so later lookups
			// see the fields in a fixed order.
			TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collRuleMappingMap.get(entryConfig.getLong("id")));
			// Existing cost objects are fetched keyed by the probill field only, so matching later
			// relies on that one field.
			String costObjectFields = "probill";

			// 获取核算组织所有的成本核算对象
			Map<String, Map<String, DynamicObject>> collectedMap = CostObjectHelper.getExistCostObjectMap(accountOrgId,
					null, costObjectFields, allocArgs.getAppNum());

			// This mapping lists the allocation bill fields that the configuration fills from the
			// source; its keys drive the change check and the field copy on re-collection.
			Map<String, String> configMappingMap = collConfigMappingMap.get(entryConfig.getLong("id"));

			getMatAllocContext().getCollectReport().logReportDetail(
					String.format(ResManager.loadKDString("归集配置方案【%s】,处理源单",
							"MatAllocImportGdAction_6", "macc-cad-mservice", new Object[0]),
							entryConfig.getString("number")));
			// The returned list holds only newly created bills and is used here just for the
			// count; the bills themselves are already queued in the context.
			List<DynamicObject> matAllocBill = getMatAllocBill(accountOrgId, reProduceCostCenters, entryConfig,
					srcAndTargetBills, collectedMap, configRuleMappingMap, configMappingMap,
					getMatAllocContext().getEntryIdAllocMap(), sourcebill, allocArgs.getAppNum());
			getMatAllocContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据【%s】条。",
					"MatAllocImportGdAction_7", "macc-cad-mservice", new Object[0]), matAllocBill.size()));

			refreshProgress(
					String.format(
							ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "MatAllocImportGdAction_8", "macc-cad-mservice", new Object[0]),
							entryConfig.getString("number")),
					5, 0, true);
		}

		// Step 7 marks the end of work-order processing after every configuration has been
		// handled.
		refreshProgress(ResManager.loadKDString("工单成本法的数据处理完成", "MatAllocImportGdAction_9", "macc-cad-mservice", new Object[0]),
				7, 0, false);

	}

	/**
	 * Classifies each converted bill as skipped, new or an update, and fills it in. Both kinds are
	 * added to the context lists and counters, and only the new bills are returned. For example,
	 * with three pairs where one has another bill type, one already exists unchanged and one is
	 * new, addNum ends as 1 and the list holds one bill.
	 */
	private List<DynamicObject> getMatAllocBill(Long accountOrgId, List<Long> reProduceCostCenters,
			DynamicObject configHead, Map<DynamicObject, DynamicObject> srcAndTargetBills,
			Map<String, Map<String, DynamicObject>> collectedMap, TreeMap<String, String> configRuleMappingMap,
			Map<String, String> configMappingMap, Map<Long, DynamicObject> entryIdAllocMap, String sourceBill,
			String appNum) {
		// 查询核算组织下生效的共耗材料分配标准
		Map<String, Long> matAllocStdMap = MatAllocDataHelper.getMatAllocStdMap(accountOrgId, "aca");

		// The new list is built before the empty check so that an empty input returns an empty
		// list rather than null.
		List<DynamicObject> matAllocBills = new ArrayList<DynamicObject>(10);
		List<DynamicObject> updateAllocBills = new ArrayList<DynamicObject>();
		if (CadEmptyUtils.isEmpty(srcAndTargetBills)) {
			return matAllocBills;
		}
		// One timestamp is reused for the element lookup keys and for every audit field, so all
		// bills from this call share the same dates.
		Date createTime = TimeServiceHelper.now();
		Collection<DynamicObject> targetBills = srcAndTargetBills.values();
		// Element and sub-element pairs are computed once for all target bills; the key includes
		// createTime and is rebuilt with the same value at the lookup below.
		Map<String, Pair<Long, Long>> matIdToPairMap = getStringPairMap(targetBills, createTime, accountOrgId);
		// 修改单据map，key：行号，value：单据
		Map<Long, DynamicObject> changeMatAllocMap = new HashMap<>(16);
		// dealExistsData receives the mapped field names and fills changeMatAllocMap with the
		// source row ids whose existing allocation bills need an update.
		Set<String> targetFields = new HashSet<>(configMappingMap.keySet());
		dealExistsData(entryIdAllocMap, srcAndTargetBills, changeMatAllocMap, targetFields, appNum);

		// 获取源单行号与对应源单实体
		Map<Long, DynamicObject> entryIdAndSrcDataMap = getSrcBillEntryIdAndSrcDataMap(srcAndTargetBills, sourceBill,
				new HashSet<>(configRuleMappingMap.values()), new HashSet<>(configMappingMap.values()));

		// These row ids drive the cost-record query, so rows missing here also end up without a
		// cost record.
		Set<Long> entryIds = entryIdAndSrcDataMap.keySet();

		// costRecords key:源单行号 value:核算成本记录实体
		Map<Long, DynamicObject> costRecords = getCalCostRecord(getMatAllocContext().getMatAllocArgs().getCostAccountId(), entryIds);
		// Local counters are added to the context totals only after the loop, so one call adds its
		// counts once.
		int updNum = 0;
		int addNum = 0;
		// 获取已存在的源单行号
		Set<Long> existsEntryIds = entryIdAllocMap.keySet();
		boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(accountOrgId);
		// 遍历源目单据
		for (Entry<DynamicObject, DynamicObject> item : srcAndTargetBills.entrySet()) {
			//源单
			DynamicObject srcBillData = item.getKey();
			// 转换出来的消耗分配表单据
			DynamicObject matAllocBillChange = item.getValue();

			// Only rows of the configured source bill type are processed; the others are skipped
			// without a message.
			if (!sourceBill.equals(srcBillData.getString("billtype"))) {
				continue;
			}

			if (matAllocBillChange == null) {
				// Error keys take the form billno@entryseq@billtype, so each message points to one
				// source row.
				getMatAllocContext().logErrorMsg(srcBillData.getString("billno").concat("@")
						.concat(srcBillData.getString("entryseq")).concat("@").concat(srcBillData.getString("billtype")),
						String.format(
								ResManager.loadKDString("源单【%s】没有找到对应转换的材料耗用分配单据",
										"MatAllocImportGdAction_10", "macc-cad-mservice", new Object[0]),
								srcBillData.getString("billno")));
				continue;
			}
			Long entryId = srcBillData.getLong("entryId");
			DynamicObject costRecord = costRecords.get(entryId);
			if (costRecord == null) {
				getMatAllocContext().logErrorMsg(srcBillData.getString("billno").concat("@")
						.concat(srcBillData.getString("entryseq")).concat("@").concat(srcBillData.getString("billtype")),
						ResManager.loadKDString("未找到关联的核算成本记录。", "MatAllocImportGdAction_11",
								"macc-cad-mservice", new Object[0]));
				continue;
			}

			// The amount always comes from the cost record's actual cost, replacing any converted
			// value, for new bills and updates alike.
			matAllocBillChange.set("useamount", costRecord.getBigDecimal("actualcost"));
			boolean isNeedChangeData = changeMatAllocMap.containsKey(entryId);

			// A row that already has an allocation bill and is not in the change map is left as it
			// is, with only a tip and a log line.
			if (existsEntryIds.contains(entryId) && !isNeedChangeData) {
				getMatAllocContext().getCollectReport().logTip(
						ResManager.loadKDString("提示", "MatAllocImportGdAction_4", "macc-cad-mservice", new Object[0]),
						String.format(
								ResManager.loadKDString(
										"源单【%s】已存在材料耗用分配单据，且没有数据变化，该单引入结束！",
										"MatAllocImportGdAction_12", "macc-cad-mservice", new Object[0]),
								srcBillData.getString("billno")));
				logger.info("源单{}已存在材料耗用分配单据，且没有数据变化，该单引入结束！", srcBillData.getString("billno"));
				continue;
			}

			Long costCenterId = matAllocBillChange.getLong("costcenter.id");
			if (CadEmptyUtils.isEmpty(costCenterId)) {
				getMatAllocContext().logErrorMsg(srcBillData.getString("billno").concat("@")
						.concat(srcBillData.getString("entryseq")).concat("@").concat(srcBillData.getString("billtype")),
						String.format(
								ResManager.loadKDString("源单【%s】没有找到对应的成本中心", "MatAllocImportGdAction_13",
										"macc-cad-mservice", new Object[0]),
								srcBillData.getString("billno")));
				continue;
			}

			// Bills whose cost center is outside the work-order list are skipped silently, since
			// other costing methods own them.
			if (!reProduceCostCenters.contains(costCenterId)) {
				continue;
			}
			// For material requisition out bills, multi-factory organizations also need at least
			// one production organization the user may access for the demand organization.
			if ("im_materialreqoutbill".equals(sourceBill)) {
				// 是否启用多工厂
				String manuorgField = configMappingMap.get("manuorg");
				// When no manuorg field is mapped, organization id 0 is used for the permission
				// lookup.
				long bizorg = manuorgField == null ? 0 : srcBillData.getLong(manuorgField);
				if (isEnableMultiFactory) {
					List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(bizorg,
							"aca_matusecollect", appNum);

					if (CadEmptyUtils.isEmpty(manuorgList)) {
						getMatAllocContext().logErrorMsg(
								srcBillData.getString("billno").concat("@").concat(srcBillData.getString("entryseq"))
										.concat("@").concat(srcBillData.getString("billtype")),
								ResManager.loadKDString("需求组织无生产组织职能或没有委托生产组织",
										"MatAllocImportGdAction_14", "macc-cad-mservice", new Object[0]));

						getMatAllocContext().getCollectReport().logTip(
								ResManager.loadKDString("提示", "MatAllocImportGdAction_4", "macc-cad-mservice",
										new Object[0]),
								String.format(ResManager.loadKDString(
										"源单【%s】需求组织无生产组织职能或没有委托生产组织，该单引入结束！",
										"MatAllocImportGdAction_15", "macc-cad-mservice", new Object[0]),
										srcBillData.getString("billno")));
						logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", bizorg);
						continue;
					}
				}
			}

			// 核算组织下的成本核算对象
			Map<String, DynamicObject> collectedObjects = collectedMap.get(String.valueOf(accountOrgId));
			// 重新归集或者第一次归集
			if (!isNeedChangeData) {
				// 第一次归集
				// The converted bill's source row id finds the source data whose probill value is
				// matched against the cost objects.
				long sourcebillEntryId = matAllocBillChange.getLong("sourcebillentryid");
				DynamicObject sourceData = entryIdAndSrcDataMap.get(sourcebillEntryId);
				Map<String, String> newRuleMappingMap = new HashMap<>(16);
				newRuleMappingMap.put("probill", configRuleMappingMap.get("probill"));
				// 查找对应的成本核算对象
				DynamicObject costObject = getCostObjectBySrcBillInfo(sourceData,
						new TreeMap<>(newRuleMappingMap), sourceBill, null, collectedObjects);

				// 提料单生成的材料耗用分配单，如果找不到对应的成本核算对象，也分配，不停止
				if (costObject == null && !"im_materialreqoutbill".equals(sourceBill)) {
					getMatAllocContext().logErrorMsg(srcBillData.getString("billno").concat("@")
							.concat(srcBillData.getString("entryseq")).concat("@").concat(srcBillData.getString("billtype")),
							String.format(ResManager.loadKDString(
									"源单【%1$s】分录行号【%2$s】没有找到已审核的成本核算对象",
									"MatAllocImportGdAction_16", "macc-cad-mservice", new Object[0]),
									srcBillData.getString("billno"), srcBillData.getString("entryseq")));
					continue;
				}

				// 先判断是否存在有共耗标准，有的话给分摊单分录一个默认值,提料单生成的材料耗用分配单，如果找不到对应的成本核算对象
				if (costObject == null && "im_materialreqoutbill".equals(sourceBill)) {
					if (CadEmptyUtils.isEmpty(matAllocStdMap)) {
						getMatAllocContext()
								.logErrorMsg(srcBillData.getString("billno").concat("@")
										.concat(srcBillData.getString("entryseq")).concat("@")
										.concat(srcBillData.getString("billtype")),
										ResManager.loadKDString("未找到共耗材料分配标准",
												"MatAllocImportGdAction_17", "macc-cad-mservice", new Object[0]));
						continue;
					}
					// The cost driver is resolved from the organization, cost center, material,
					// version and auxiliary property against the loaded standards; 0L is passed
					// for the last dimension.
					Long costDriverId = MatAllocDataHelper.getMatAllocStdCostDriver(
							getMatAllocContext().getMatAllocArgs().getAcctOrgId(),
							getDynamicPropLong(matAllocBillChange, "manuorg"),
							getDynamicPropLong(matAllocBillChange, "costcenter"),
							getDynamicPropLong(matAllocBillChange, "material"),
							getDynamicPropLong(matAllocBillChange, "matversion"),
							getDynamicPropLong(matAllocBillChange, "auxpty"), 0L, matAllocStdMap);
					if (CadEmptyUtils.isEmpty(costDriverId)) {
						getMatAllocContext()
								.logErrorMsg(srcBillData.getString("billno").concat("@")
										.concat(srcBillData.getString("entryseq")).concat("@")
										.concat(srcBillData.getString("billtype")),
										ResManager.loadKDString("未找到共耗材料分配标准",
												"MatAllocImportGdAction_17", "macc-cad-mservice", new Object[0]));
						continue;
					}
					matAllocBillChange.set("costdriver", costDriverId);
					// Setting the public use type here keeps the direct default below from
					// applying to this bill.
					matAllocBillChange.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
				}

				DynamicObject entryRow;
				DynamicObjectCollection entryentity = matAllocBillChange.getDynamicObjectCollection("entryentity");
				// An empty collection gets one new row; otherwise the first row is reused, so a
				// new bill carries at most one row filled here.
				if (CadEmptyUtils.isEmpty(entryentity)) {
					entryRow = entryentity.addNew();
				} else {
					entryRow = entryentity.get(0);
				}
				// The id is written under both the field name and its _id form, with 0 when no
				// cost object was found.
				entryRow.set("costobejctentry", costObject == null ? 0L : costObject.getLong("id"));
				entryRow.set("costobejctentry_id", costObject == null ? 0L : costObject.getLong("id"));
				if (costObject != null) {
					if (matAllocBillChange.containsProperty("useqty")) {
						entryRow.set("qty", matAllocBillChange.getBigDecimal("useqty"));
					}
					// 依据物料、物料版本号、辅助属性、物料组织、分配业务日期
					// 获取要素与要素明细
					Long materialId = matAllocBillChange.getLong("material");
					Long matVersionId = matAllocBillChange.getLong("matversion");
					Long auxptyId = matAllocBillChange.getLong("auxpty");
					Long manuorg = matAllocBillChange.getLong("manuorg");
					// The key must be built the same way as in getStringPairMap, including
					// createTime, or no element pair is found and the element fields stay unset.
					String strKey = getStrKey(String.valueOf(materialId), matVersionId, auxptyId, manuorg,
							createTime);
					Pair<Long, Long> eleSubElePair = matIdToPairMap.get(strKey);
					if (eleSubElePair != null) {
						entryRow.set("subelemententry", eleSubElePair.getValue1());
						entryRow.set("elemententry", eleSubElePair.getValue0());
					}
					entryRow.set("amount", matAllocBillChange.get("useamount"));
				} else {
					// Without a cost object the bill keeps no rows, so shared consumption is
					// allocated later through the cost driver.
					entryentity.clear();
				}
				matAllocBillChange.set("costobject", costObject == null ? 0L : costObject.getLong("id"));
				matAllocBillChange.set("creator", RequestContext.get().getCurrUserId());
				matAllocBillChange.set("createtime", createTime);
				matAllocBillChange.set("modifier", RequestContext.get().getCurrUserId());
				matAllocBillChange.set("modifytime", createTime);
				matAllocBillChange.set("auditor", RequestContext.get().getCurrUserId());
				matAllocBillChange.set("auditdate", createTime);
				// New bills start with status A, and the audit fields are filled with the current
				// user and createTime.
				matAllocBillChange.set("billstatus", "A");
				// A null use type means the bill was not marked public above, so it counts as
				// direct use and is confirmed at once.
				if (matAllocBillChange.get("usetype") == null) {
					matAllocBillChange.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
					matAllocBillChange.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
				}
				matAllocBillChange.set("alloctor", RequestContext.get().getCurrUserId());
				matAllocBillChange.set("allocatedate", createTime);
				matAllocBillChange.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());
				addNum++;
				matAllocBills.add(matAllocBillChange);
			} else {
				// 重新归集
				DynamicObject matAlloc = entryIdAllocMap.remove(entryId);
				// 更新材料耗用分配单源分录字段值
				for (Entry<String, String> configMapping : configMappingMap.entrySet()) {
					String targetField = configMapping.getKey();
					matAlloc.set(targetField, matAllocBillChange.get(targetField));
				}
				matAlloc.set("useamount", matAllocBillChange.get("useamount"));
				matAlloc.set("nsrcauditdate", matAllocBillChange.get("nsrcauditdate"));

				String useType = matAlloc.getString("usetype");
				// For direct use the first row takes the new amount and, if present, the quantity;
				// this expects the stored bill to have at least one row.
				if (ScaAllocEnum.USETYPE_DRIECT.getValue().equals(useType)) {
					DynamicObjectCollection entryEntity = matAlloc.getDynamicObjectCollection("entryentity");
					DynamicObject row = entryEntity.get(0);
					row.set("amount", matAllocBillChange.get("useamount"));
					if (matAllocBillChange.containsProperty("useqty")) {
						row.set("qty", matAllocBillChange.getBigDecimal("useqty"));
					}
				} else {
					// Other use types lose their rows and get a blank allocation status, so they
					// have to be allocated again.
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
		// Counts are added to the context totals, so several configurations in one run add up.
		getMatAllocContext().setAddNum(getMatAllocContext().getAddNum() + addNum);
		getMatAllocContext().setUpdateNum(getMatAllocContext().getUpdateNum() + updNum);

		// New bills go to the add list and changed ones to the update list; both are handled by
		// whatever runs after this action.
		getMatAllocContext().getNeedAddList().addAll(matAllocBills);
		getMatAllocContext().getNeedUpdateList().addAll(updateAllocBills);
		logger.info("新增材料耗用分配单:{},更新材料耗用分配单:{}", matAllocBills.size(), updateAllocBills.size());
		return matAllocBills;
	}

}
