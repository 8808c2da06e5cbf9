/*
 * Imports material consumption collection data for the cost centers of one accounting organization
 * that use the classification (CU) costing method. doExecute reads maps already prepared in the
 * shared MatAllocContext: config schemes with their source and target bill pairs, dimension rules
 * and field mappings. It skips configs whose calmethod is not CU or that have no cost-object
 * dimension, and calls getMatAllocBill for each remaining config. getMatAllocBill links each
 * converted target bill to a cost object, or, for a material requisition outbound bill without
 * one, to a shared-consumption cost driver. It then fills in the creator, audit and allocation
 * fields and sorts each result into new bills or updates of bills imported before. Results,
 * counters and messages are only added to the context's lists, counts and collect report; nothing
 * is saved in this class.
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
 * 自定义分类引入
 * 
 * @see kd.macc.cad.mservice.matalloc.AbstractMatAllocAction
 * 
 */
public class MatAllocImportDiyAction extends AbstractMatAllocAction {

	private static final Log logger = LogFactory.getLog(MatAllocImportDiyAction.class);
	
	/**
	 * Runs once for the whole action. If the organization has no CU cost centers, it stops after
	 * one log line, so no report detail or progress is written in that case.
	 */
	@Override
	protected void doExecute() {
		// 初始化核算组织、配置方案与源单单据映射、维度与规则映射、（维度/源单业务类型）与配置方案明细映射
		MatAllocArgs matAllocArgs = this.getMatAllocContext().getMatAllocArgs();
		Long accountOrgId = matAllocArgs.getAcctOrgId();
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getMatAllocContext()
				.getConfigSrcAndTargetBillsMap();
		Map<Long, String> dimensionAndRuleMap = this.getMatAllocContext().getDimensionAndRuleMap();
		Map<Long, Map<String, String>> collConfigMappingMap = this.getMatAllocContext().getCollConfigMappingMap();
		Map<Long, Map<String, String>> collConfigRuleMappingMap = this.getMatAllocContext().getCollConfigRuleMappingMap();
	
		// 初始化成本中心
		String key = accountOrgId + CostObjectEnum.BIZTYPE_CU.getValue();
		
		// The key is the organization id followed directly by the CU business-type value, with no
		// separator.
		List<Long> cuCostCenters = this.getMatAllocContext().getOrgMethodCostCentersMap().get(key);
		// An empty or missing cost-center list ends the whole action, not just one config.
		if (CadEmptyUtils.isEmpty(cuCostCenters)) {
			logger.info("核算组织:{},没有分类法下的成本中心，材料耗用归集引入结束！", accountOrgId);
			return;
		}
		// The cost-center list is stored on the report before any config runs, so it is recorded
		// even if every config is skipped later.
		this.getMatAllocContext().getCollectReport().setCuCostCenters(cuCostCenters);
		// 获取数据
		for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
				.entrySet()) {
			DynamicObject config = configSrcAndTargetBill.getKey();
			// The source bill id is passed down and compared with each source bill's billtype, so
			// only rows of this config's own source bill type are handled.
			String sourcebill = config.getString("sourcebill.id");
			String sourcebillName = config.getString("sourcebill.name");
			// 根据calcmethod过滤归集方法
			if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod"))) {
				// Configs with another calculation method are skipped silently, with no progress
				// message and no report entry.
				continue;
			}
			// 进度条提示
			refreshProgress(String.format(
					ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "MatAllocImportDiyAction_0", "macc-cad-mservice"),
					 config.getString("number")), 1, 0, true);
			refreshProgress(String.format(
					ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "MatAllocImportDiyAction_1", "macc-cad-mservice"),
					config.getString("number")), 3, 0, false);
			Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
			// The source bills are copied into a list only so their count can be written to the
			// report.
			List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
			this.getMatAllocContext().getCollectReport().logReportDetail(String.format(
					ResManager.loadKDString("查询%s", "MatAllocImportDiyAction_2", "macc-cad-mservice"), sourcebillName));
			this.getMatAllocContext().getCollectReport().logCheckDesc(String.format(
					ResManager.loadKDString("获取到%1$s【%2$s】条数据。", "MatAllocImportDiyAction_3", "macc-cad-mservice"),
					sourcebillName, srcBills.size()));
			// 根据维度规则，获取成本对象映射
			long costcalcdimension = config.getLong("costcalcdimension.id");
			// The dimension rule is looked up by the config's cost calculation dimension id. A
			// missing or empty rule logs a tip and skips the config, but the processing is not
			// ended.
			String dimension = dimensionAndRuleMap.get(costcalcdimension);
			if (CadEmptyUtils.isEmpty(dimension)) {
				this.getMatAllocContext().getCollectReport().logTip(
						ResManager.loadKDString("提示", "MatAllocImportDiyAction_4", "macc-cad-mservice"),
						String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束",
								"MatAllocImportDiyAction_5", "macc-cad-mservice"), config.getString("number")));
				continue;
			}

			// Copying the rule mapping into a TreeMap sorts its keys, so costObjectFields is
			// always joined in alphabetical order; for example, keys b and a give "a,b". The
			// TreeMap copy constructor throws NullPointerException if no rule mapping exists for
			// this config id.
			TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
			String costObjectFields = String.join(",", configRuleMappingMap.keySet());
			// K=核算组织id+成本中心id,V=K=成本对象维度值，V=成本对象
			Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper
					.getExistCostObjectMap(accountOrgId, cuCostCenters, costObjectFields, matAllocArgs.getAppNum());

			Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

			// 处理单据
			this.getMatAllocContext().getCollectReport().logReportDetail(String.format(
					ResManager.loadKDString("归集配置方案【%s】,处理源单", "MatAllocImportDiyAction_6", "macc-cad-mservice"),
					config.getString("number")));

			// The returned list is used here only for its count. getMatAllocBill itself adds both
			// new and updated bills to the context.
			List<DynamicObject> matAllocBill = getMatAllocBill(accountOrgId, cuCostCenters, config,
					srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap,
					this.getMatAllocContext().getEntryIdAllocMap(), sourcebill, matAllocArgs.getAppNum());
			this.getMatAllocContext().getCollectReport()
					.logCheckDesc(String.format(ResManager.loadKDString("归集数据【%s】条。", "MatAllocImportDiyAction_7", "macc-cad-mservice"),
							matAllocBill.size()));

			// 进度条提示
			refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成",
					"MatAllocImportDiyAction_8", "macc-cad-mservice"), config.getString("number")), 5, 0, true);

		}
		// This final progress message is sent once, after all configs, even when every config was
		// skipped.
		refreshProgress(ResManager.loadKDString("分类法的数据处理完成", "MatAllocImportDiyAction_9", "macc-cad-mservice"),
				13, 0, false);
	}
	
	
	/**
	 * cuCostCenters is the list of CU cost centers. The method returns only the newly built bills;
	 * updated bills reach the context only through its need-update list.
	 */
	private List<DynamicObject> getMatAllocBill(Long accountOrgId, List<Long> cuCostCenters, DynamicObject config,
			Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
			Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> configRuleMappingMap,
			Map<String, String> configMappingMap, Map<Long, DynamicObject> entryIdAllocMap, String sourceBill,
			String appNum) {
		List<DynamicObject> matAllocBills = new ArrayList<>(10);
		List<DynamicObject> updateAllocBills = new ArrayList<DynamicObject>();
		// An empty pair map returns at once, before any context counter or list is changed.
		if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
			return matAllocBills;
		}
		// 保存成本单时需要的参数
		Date createTime = TimeServiceHelper.now();
		Collection<DynamicObject> bills = srcAndTargetBillsMap.values();
		Map<String, Pair<Long, Long>> matIdToPairMap = getStringPairMap(bills, createTime, accountOrgId);
		Map<String, Long> matAllocStdMap = MatAllocDataHelper.getMatAllocStdMap(accountOrgId, "aca");
		Map<Long, DynamicObject> entryIdCostObjectMap = getProBillEntryIdCostObjectMap(accountOrgId, cuCostCenters,
				srcAndTargetBillsMap, configRuleMappingMap, sourceBill, appNum);
		// 处理已存在的数据
		Map<Long, DynamicObject> changeMatAllocMap = new HashMap<>(16);
		// This must run before the loop, because isNeedChangeData is read from the
		// changeMatAllocMap it fills. The field-name sets are passed as new copies.
		dealExistsData(entryIdAllocMap, srcAndTargetBillsMap, changeMatAllocMap, new HashSet<>(configMappingMap.keySet()), appNum);
		// Maps source entry ids to source data that carries the rule fields and mapped fields.
		// Target bills reach this map through sourcebillentryid.
		Map<Long, DynamicObject> srcBillEntryIdAndSrcDataMap = getSrcBillEntryIdAndSrcDataMap(srcAndTargetBillsMap,
				sourceBill, new HashSet<>(configRuleMappingMap.values()), new HashSet<>(configMappingMap.values()));
		int updNum = 0;
		int addNum = 0;
		MatAllocContext context = this.getMatAllocContext();
		Set<Long> existsIds = entryIdAllocMap.keySet();
		// The multi-factory flag is read once per call, not once per bill.
		boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(accountOrgId);
		for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
			DynamicObject srcBill = srcAndTargetBill.getKey();
			DynamicObject targetBill = srcAndTargetBill.getValue();
			// 非目标表源单单据跳过
			if (!sourceBill.equals(srcBill.getString("billtype"))) {
				continue;
			}
			// A source bill with no converted target bill is logged under the key
			// billno@0@billtype and skipped.
			if (targetBill == null) {
				context.logErrorMsg(
						srcBill.getString("billno").concat("@").concat("0").concat("@").concat(srcBill.getString("billtype")),
						String.format(
								ResManager.loadKDString("源单【%s】没有找到对应转换的完工产量归集单据", "MatAllocImportDiyAction_10", "macc-cad-mservice"),
								srcBill.getString("billno")));
				continue;
			}
			Long entryId = srcBill.getLong("entryId");
			boolean isNeedChangeData = changeMatAllocMap.containsKey(entryId);// 存在的变更数据
			// A row that was imported before and has no pending change is taken out of
			// entryIdAllocMap and produces no new or updated bill.
			if(existsIds.contains(entryId) && !isNeedChangeData) {
				//已处理过的数据
				entryIdAllocMap.remove(entryId);
				continue;
			}
			Long costCenterId = targetBill.getLong("costcenter.id");//成本中心
			// A target bill without a cost center is logged as an error. A cost center outside the
			// CU list, checked next, is skipped without any message.
			if(CadEmptyUtils.isEmpty(costCenterId)) {
				context.logErrorMsg(
						srcBill.getString("billno").concat("@").concat("0").concat("@").concat(srcBill.getString("billtype")),
						String.format(
								ResManager.loadKDString("源单【%s】没有找到对应的成本中心", "MatAllocImportDiyAction_11", "macc-cad-mservice"),
								srcBill.getString("billno")));
				continue;
			}
			if (!cuCostCenters.contains(costCenterId)) {
				continue;
			}
			if ("im_materialreqoutbill".equals(sourceBill)) {
				// 领料出库单：核算组织开启多工厂时，需求组织须有生产组织职能或委托生产组织，否则跳过
				String manuorgField = configMappingMap.get("manuorg");
				// If the manuorg field has no mapping, bizorg is 0. The permission check below
				// runs only when multi-factory is enabled, so in that case this value only affects
				// the log.
				long bizorg =  manuorgField == null ? 0 : srcBill.getLong(manuorgField);
				if(isEnableMultiFactory) {
					//开启多工厂
					List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(bizorg,"aca_matalloc",appNum);
					if(CadEmptyUtils.isEmpty(manuorgList)) {
						getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat("0"), ResManager.loadKDString("需求组织无生产组织职能或没有委托生产组织", "MatAllocImportDiyAction_12", "macc-cad-mservice"));
						context.getCollectReport().logTip(
								ResManager.loadKDString("提示", "MatAllocImportDiyAction_4", "macc-cad-mservice"),
								String.format(ResManager.loadKDString("源单【%s】需求组织无生产组织职能或没有委托生产组织，该单引入结束！", "MatAllocImportDiyAction_13", "macc-cad-mservice"),
										srcBill.getString("billno")));
						logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", bizorg);
						continue;
					}
				}
			}
			// 获取已有的成本对象
			Map<String, DynamicObject> existCostObjects = existCostObjectMap.get(String.valueOf(accountOrgId).concat(String.valueOf(costCenterId)));
			if (!isNeedChangeData) {
				long sourcebillEntryId = targetBill.getLong("sourcebillentryid");
				DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(sourcebillEntryId);
				DynamicObject costObject = getCostObjectBySrcBillInfo(srcBillData, configRuleMappingMap, sourceBill,
						entryIdCostObjectMap, existCostObjects);
				// 带出明细信息和其他字段
				DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
				DynamicObject entryRow;
				// A bill with no entry rows gets a new one; otherwise its first row is reused.
				// Only row 0 is ever filled.
				if (CadEmptyUtils.isEmpty(entryentity)) {
					entryRow = entryentity.addNew();
				} else {
					entryRow = entryentity.get(0);
				}
				// Only non-requisition bills need a cost object. A requisition bill without one
				// goes on to the shared-consumption branch instead.
				if (costObject == null && !"im_materialreqoutbill".equals(sourceBill)) {
					// 源单【，】没有找到匹配的成本对象
					context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
							.concat("@").concat(srcBill.getString("billtype")),
							String.format(ResManager.loadKDString("源单【%1$s】分录行号【%2$s】没有找到已审核的成本核算对象",
									"MatAllocImportDiyAction_14", "macc-cad-mservice"), srcBill.getString("billno"),
									srcBill.getString("entryseq")));
					continue;
				}
				if(CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod")) && "im_materialreqoutbill".equals(sourceBill)) {
					if((CadEmptyUtils.isEmpty(targetBill.getLong("material"))) || (CadEmptyUtils.isEmpty(targetBill.getString("productnum")))) {
						costObject = null;
					} 
                }
				// 未匹配到成本对象的领料出库单作为共耗单，从共耗材料分配标准中获取成本动因
				if ((costObject == null) && "im_materialreqoutbill".equals(sourceBill)) {
					if (CadEmptyUtils.isEmpty(matAllocStdMap)) {
						getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@")
								.concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
								ResManager.loadKDString("未找到共耗材料分配标准", "MatAllocImportDiyAction_15", "macc-cad-mservice"));
						continue;
					}
					Long costDriverId = MatAllocDataHelper.getMatAllocStdCostDriver(
							getMatAllocContext().getMatAllocArgs().getAcctOrgId(), 
							getDynamicPropLong(targetBill, "manuorg"),
							getDynamicPropLong(targetBill, "costcenter"), 
							getDynamicPropLong(targetBill, "material"),
							getDynamicPropLong(targetBill, "matversion"), 
							getDynamicPropLong(targetBill, "auxpty"),
							0L, matAllocStdMap);
					if (CadEmptyUtils.isEmpty(costDriverId)) {
						getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@")
								.concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
								ResManager.loadKDString("未找到共耗材料分配标准", "MatAllocImportDiyAction_15", "macc-cad-mservice"));
						continue;
					}
					targetBill.set("costdriver", costDriverId);
					targetBill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
				}
				// Both the reference field and its _id field are written, with 0 when there is no
				// cost object.
				entryRow.set("costobejctentry", costObject == null ? 0L : costObject.getLong("id"));
				entryRow.set("costobejctentry_id", costObject == null ? 0L : costObject.getLong("id"));
				// Only bills with a cost object get quantity, amount and element data. Qty is
				// copied only when the target bill has a useqty property.
				if (costObject != null) {
					if (targetBill.containsProperty("useqty")) {
						entryRow.set("qty", targetBill.getBigDecimal("useqty"));
					}
					Long materialId = targetBill.getLong("material");
					Long matVersionId = targetBill.getLong("matversion");
					Long auxptyId = targetBill.getLong("auxpty");
					Long manuorg = targetBill.getLong("manuorg");
					// The lookup key is built from material, version, auxiliary property,
					// manufacturing org and createTime. If no pair is found, the element and
					// subelement fields of the row stay unset.
					String strKey = getStrKey(String.valueOf(materialId), matVersionId, auxptyId, manuorg, createTime);
					Pair<Long, Long> eleSubElePair = matIdToPairMap.get(strKey);
					if (eleSubElePair != null) {
						entryRow.set("subelemententry", eleSubElePair.getValue1());
						entryRow.set("elemententry", eleSubElePair.getValue0());
					}
					entryRow.set("amount", targetBill.get("useamount"));
				} else {
					// Without a cost object all entry rows are removed, so the bill keeps only its
					// header fields.
					entryentity.clear();
				}
				targetBill.set("costobject", costObject == null ? 0L : costObject.getLong("id"));
				targetBill.set("creator", RequestContext.get().getCurrUserId());
				targetBill.set("createtime", createTime);
				targetBill.set("modifier", RequestContext.get().getCurrUserId());
				targetBill.set("modifytime", createTime);
				targetBill.set("auditor", RequestContext.get().getCurrUserId());
				targetBill.set("auditdate", createTime);
				targetBill.set("billstatus", "A");
				// The direct use type and confirmed allocation status are set only when no earlier
				// step set a use type.
				if(targetBill.get("usetype") == null) {
					targetBill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());//使用类型
					targetBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());//分配状态
				}
				targetBill.set("alloctor", RequestContext.get().getCurrUserId());
				targetBill.set("allocatedate", createTime);
				targetBill.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());
				addNum++;
				matAllocBills.add(targetBill);
			} else {
				// Removing the entry both gets the existing bill and marks it as handled for the
				// rest of this import.
				DynamicObject matAlloc = entryIdAllocMap.remove(entryId);
				//重新填充归集配置关联到的字段，关联配置项变更，单据不删除
				for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
					String targetField = configMapping.getKey();
					matAlloc.set(targetField, targetBill.get(targetField));
				}
				matAlloc.set("useamount", targetBill.get("useamount"));
				matAlloc.set("nsrcauditdate", targetBill.get("nsrcauditdate"));
				
				String useType = matAlloc.getString("usetype");
				// Direct-use bills have amount and qty refreshed on their first row. Bills of any
				// other use type have their rows cleared and allocstatus reset to a single space.
				if(ScaAllocEnum.USETYPE_DRIECT.getValue().equals(useType)) {
					DynamicObjectCollection entryEntity = matAlloc.getDynamicObjectCollection("entryentity");
					DynamicObject row = entryEntity.get(0);
					row.set("amount", targetBill.get("useamount"));
					if (targetBill.containsProperty("useqty")) {
						row.set("qty", targetBill.getBigDecimal("useqty"));
					}
				}else {
					DynamicObjectCollection entryentity = matAlloc.getDynamicObjectCollection("entryentity");
					if(entryentity != null) {
						entryentity.clear();
					}
					matAlloc.set("allocstatus", " ");
				}
				updateAllocBills.add(matAlloc);
				updNum ++;
			}
		}
		// Counters and lists are added to, not replaced, so the totals cover every config
		// processed in this action.
		this.getMatAllocContext().setAddNum(this.getMatAllocContext().getAddNum() + addNum);
		this.getMatAllocContext().setUpdateNum(this.getMatAllocContext().getUpdateNum() + updNum);
		this.getMatAllocContext().getNeedAddList().addAll(matAllocBills);
		this.getMatAllocContext().getNeedUpdateList().addAll(updateAllocBills);
		logger.info("新增材料耗用分配单:{}更新的材料耗用分配单:{}", matAllocBills.size(), updateAllocBills.size());
		return matAllocBills;
	}


}
