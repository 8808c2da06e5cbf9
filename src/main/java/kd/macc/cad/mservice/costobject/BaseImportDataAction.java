/*
 * Builds cost accounting objects (the "cad_costobject" entity) from production and outsourced
 * work-order rows, links them into product groups and saves them. generateObjAndGroup splits the
 * incoming order rows into main-product rows and child rows grouped under their parent entry id,
 * and queries any parent rows that were not passed in. It then gets or creates a product group for
 * each group and either attaches an existing ungrouped cost object or builds a new one through
 * generateCostObjectBySrcBill and updateInfo. The other builder variants compose the number and
 * name from the cost center, a rule prefix and rule extension codes, using the lookup maps from
 * the getBaseDataInfoMap overloads through getCostObjectNumber and getCostObjectName. Callers pass
 * in mutable lists and maps for the methods to fill, and save persists a list and raises the
 * context's added count.
 */
package kd.macc.cad.mservice.costobject;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.base.CollectReportContext;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectProductGroupHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Extends AbstractCostObjectAction. doExecute only checks access to the production order metadata,
 * while the protected helpers hold the generation logic and write into the shared cost object
 * context that save updates.
 */
public class BaseImportDataAction extends AbstractCostObjectAction {


    private static final Log logger = LogFactory.getLog(BaseImportDataAction.class);

    @Override
    protected void doExecute() {
        try{
            // Loads the "pom_mftorder_f7" entity metadata only as a probe. Any exception is taken
            // to mean the user cannot view production orders, and is recorded as an "error" entry
            // in the response info instead of being rethrown, so the caller decides what to do
            // next.
            MetadataServiceHelper.getDataEntityType("pom_mftorder_f7");
        } catch (Exception e) {
            this.getCostObjectContext().getResponseInfo().put("error", ResManager.loadKDString("生产工单没有权限查看，请联系管理员。","BaseImportDataAction_0", "macc-cad-mservice", new Object[0]));
        }

    }


    /**
     * 根据源单生成成本核算对象以及产品组
     */
    protected void generateObjAndGroup(String orgId, List<Long> reCostCenters,
                                       Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                       List<DynamicObject> mftBills, DynamicObject config,
                                       Map<String, DynamicObject> objRules,
                                       List<DynamicObject> costObjects,
                                       List<DynamicObject> updateCostObjects,
                                       List<DynamicObject> productGroups,
                                       Map<String, DynamicObject> pgMainMap,
                                       Map<Long, Long> entryIdMainObjMap,
                                       Map<Long, Long> existEntryIdMainObjMap,
                                       Map<String, Set<Long>> existEntryIds,
                                       CollectReportContext context,
                                       Map<Long,Long> probillCostcenterMap) {

        // Returns without filling anything when there are no order rows, or when any of the three
        // output holders or the config is null. The other maps (pgMainMap, entryIdMainObjMap,
        // existEntryIdMainObjMap, existEntryIds) are used without null checks, so callers must
        // pass non-null instances. probillCostcenterMap may be null.
        if (CadEmptyUtils.isEmpty(mftBills) || costObjects == null || productGroups == null || config == null) {
            logger.info("参数错误，生成成本核算对象及产品组失败!");
            return;
        }

        // The aliases here match the keys read from the rows in mftBills (nodeId, pnodeId,
        // entryId, entryseq, producttype, material and so on), so parent rows queried later can go
        // through the same code as rows passed in. nodeId and entryId both alias the tree entry
        // id.
        String selectFields = "id,billno,billtype.billformid AS billtype,"
                + "treeentryentity.id AS nodeId, "
                + "treeentryentity.pid AS pnodeId,"
                + "treeentryentity.id AS entryId,"
                + "treeentryentity.seq AS entryseq,"
                + "treeentryentity.producttype AS producttype,"
                + "treeentryentity.material.masterid AS material,"
                + "treeentryentity.material.masterid.number AS materialNumber,"
                + "treeentryentity.material.masterid.name AS materialName,"
                + "treeentryentity.material.masterid.modelnum AS materialModelnum,"
                + "treeentryentity.material.masterid.isenablematerialversion AS isenablematerialversion,"
                + "treeentryentity.bomid.version AS bomversion,"
                + "treeentryentity.bomid AS bomid,"
                + "treeentryentity.auxproperty AS auxpty";
        if (!CadEmptyUtils.isEmpty(mftBills)) {
            // mainMatIds collects main-product material ids for the product group lookup.
            // readyMainMatMap maps a main-product entry id to the row list of its group, with the
            // main row first and its children after. unReadyMainMatMap holds children whose parent
            // row was not in the input. mainMatRows feeds the BOM composition query.
            Set<Object> mainMatIds = Sets.newHashSetWithExpectedSize(64);
            Map<Long, List<DynamicObject>> unReadyMainMatMap = Maps.newHashMapWithExpectedSize(16);
            Map<Long, List<DynamicObject>> readyMainMatMap = Maps.newHashMapWithExpectedSize(32);
            DynamicObjectCollection mainMatRows = new DynamicObjectCollection();

            // 直接抽取主产品分录
            Iterator<DynamicObject> iterator = mftBills.iterator();
            // First pass: a row with an empty parent node id and product type "C" is a main
            // product. It becomes the head of its own group and is removed from mftBills, which
            // changes the caller's list. Example: a row with nodeId 1001, pnodeId 0 and type "C"
            // yields readyMainMatMap {1001=[row]}.
            while (iterator.hasNext()) {
                DynamicObject mftBill = iterator.next();
                if (CadEmptyUtils.isEmpty(mftBill.getLong("pnodeId")) && "C".equals(mftBill.getString("producttype"))) {
                    readyMainMatMap.computeIfAbsent(mftBill.getLong("nodeId"), dyn -> new ArrayList<>()).add(mftBill);
                    mainMatRows.add(mftBill);
                    mainMatIds.add(mftBill.get("material"));
                    iterator.remove();
                }
            }

            // 遍历源单分录，是否有主产品，没有的暂时放到未就绪集合里
            Iterator<DynamicObject> lfIterator = mftBills.iterator();
            // Second pass. It must follow the first so that every main-product entry id is already
            // a key. A child whose parent is a key is appended to that group and removed from
            // mftBills. Other children stay in the list and are also recorded in
            // unReadyMainMatMap. Rows with no parent that are not type "C" stay in mftBills and
            // get no cost object here.
            while (lfIterator.hasNext()) {
                DynamicObject lfDynamic = lfIterator.next();
                long entryId = lfDynamic.getLong("pnodeId");
                if (!CadEmptyUtils.isEmpty(entryId)) {
                    if (!readyMainMatMap.containsKey(entryId)) {
                        logger.info("单号:{},行号：{}，分录id：{}未找到主产品。等待查询。", lfDynamic.getString("billno"), lfDynamic.getInt("entryseq"), lfDynamic.getLong("entryId"));
                        unReadyMainMatMap.computeIfAbsent(entryId, dyn -> new ArrayList<>()).add(lfDynamic);
                    } else {
                        readyMainMatMap.computeIfAbsent(entryId, dyn -> new ArrayList<>()).add(lfDynamic);
                        lfIterator.remove();
                    }
                }
            }
            // Parent entry ids, among the unready ones, that already have a cost object in this
            // org. Only those groups are processed further, and rows in them with no target bill
            // are skipped without an error.
            Set<Long> entryIdsWithCostObject = Sets.newHashSetWithExpectedSize(8);
            // 查询未就绪的主产品分录行是否已生成成本核算对象
            if (!CadEmptyUtils.isEmpty(unReadyMainMatMap)) {
                Set<Long> mainMatEntryIds = unReadyMainMatMap.keySet();
                QFilter orgQf = new QFilter("org", "=", Long.valueOf(orgId));
                // The IN filter on the parent entry ids is built in batches of 20000 ids by
                // InFilterHelper, so large id sets do not produce one oversized IN list.
                QFilter proBillQf = InFilterHelper.getQFilterByBachSize("probill", new ArrayList<>(mainMatEntryIds), "in", 20000);
                DynamicObjectCollection costObjs = QueryServiceHelper.query("cad_costobject", "probill", new QFilter[]{orgQf, proBillQf});
                if (!CadEmptyUtils.isEmpty(costObjs)) {
                    for (DynamicObject costObj : costObjs) {
                            entryIdsWithCostObject.add(costObj.getLong("probill"));
                    }
                }

                // 查询主产品分录所在的生产工单和委外工单
                QFilter entryIdQf = InFilterHelper.getQFilterByBachSize("treeentryentity.id", new ArrayList<>(mainMatEntryIds), "in", 20000);
                // A parent row may belong to either a production order or an outsourced order, so
                // both entities are queried with the same fields and filter and the results are
                // merged into one collection.
                DynamicObjectCollection extraMainBills = QueryServiceHelper.query("generateObjAndGroup_mft", "pom_mftorder", selectFields, new QFilter[]{entryIdQf}, "treeentryentity.id asc");
                extraMainBills.addAll(QueryServiceHelper.query("generateObjAndGroup_om", "om_mftorder", selectFields, new QFilter[]{entryIdQf}, "treeentryentity.id asc"));

                if (!CadEmptyUtils.isEmpty(extraMainBills)) {
                    for (DynamicObject extraMainBill : extraMainBills) {
                        long entryId = extraMainBill.getLong("entryId");
                        mainMatIds.add(extraMainBill.get("material"));
                        // A parent that already has a cost object makes its group ready: the
                        // parent row goes in first, then all children that were waiting for it.
                        // Otherwise each waiting child is logged as an error under the key
                        // billno@seq@ followed by a blank bill type. Children whose parent is
                        // found by neither query are dropped without a message.
                        if (entryIdsWithCostObject.contains(entryId)) {
                            readyMainMatMap.computeIfAbsent(entryId, dyn -> new ArrayList<>()).add(extraMainBill);
                            readyMainMatMap.computeIfAbsent(entryId, dyn -> new ArrayList<>()).addAll(unReadyMainMatMap.get(entryId));
                            mainMatRows.add(extraMainBill);
                        } else {
                            List<DynamicObject> dynamicObjects = unReadyMainMatMap.get(entryId);
                            for (DynamicObject dynamicObject : dynamicObjects) {
                                String billNo = dynamicObject.getString("billno");
                                String seq =dynamicObject.getString("entryseq");
                                context.logErrorMsg(billNo.concat("@").concat(seq).concat("@").concat(" "), ResManager.loadKDString("对应的主产品开工记账日期不在归集时间范围且未生成成本核算对象", "BaseImportDataAction_48", "macc-cad-mservice", new Object[0]));

                                logger.info("源单编号:{},行号：{}对应的主产品开工记账日期不在归集范围且未生成成本核算对象,生成成本核算对象失败!",billNo,seq);
                            }
                        }
                    }
                }
            }

            // 根据主产品物料查询对应的产品组
            if (!CadEmptyUtils.isEmpty(mainMatIds)) {
                // pgMainMap is owned by the caller. It is filled here with the product groups
                // found for the main materials, extended by getOrCreatPg, and finally turned into
                // the productGroups list at the end of the method.
                Map<String, DynamicObject> productGroupMainMatMap = CostObjectProductGroupHelper.getProductGruopMainMatMap(orgId, mainMatIds);
                pgMainMap.putAll(productGroupMainMatMap);
            }

            // 单独查询已生成的未被产品组使用的成本核算对象
            Map<Long, DynamicObject> existCostObjectNoGroup = CostObjectProductGroupHelper.getExistCostObjectNoGroup(readyMainMatMap.keySet(), reCostCenters);

            // 获取主产品分录的BOM组成
            Map<String, BigDecimal> proBillBomComp = CostObjectProductGroupHelper.getProBillBomComp(mainMatRows);
            // 遍历主产品分录，获取或生成产品组
            for (Map.Entry<Long, List<DynamicObject>> entryIdGroupMap : readyMainMatMap.entrySet()) {
                // A fresh weight map for each group. getOrCreatPg fills it, and it is read by
                // entry id (for existing objects) or by probill (for new ones) when setting
                // weights.
                Map<Long, BigDecimal> weightMap = new HashMap<>(8);
                DynamicObject productGroup = CostObjectProductGroupHelper.getOrCreatPg(pgMainMap, entryIdGroupMap, proBillBomComp, orgId,weightMap);

                List<DynamicObject> groupMats = entryIdGroupMap.getValue();
                // 遍历分录组下的所有分录
                for (DynamicObject proBill : groupMats) {
                    // 没有对应转换单据时，尝试更新已存在且未分组的成本核算对象
                    DynamicObject targetBill = srcAndTargetBillsMap.get(proBill);
                    // With no converted target bill, the row can only attach an existing ungrouped
                    // cost object for the same entry. If there is none, an error is logged, except
                    // for rows whose entry already has a cost object (entryIdsWithCostObject). Either
                    // way the loop moves to the next row.
                    if (targetBill == null) {
                        if (CadEmptyUtils.isEmpty(existCostObjectNoGroup) || !existCostObjectNoGroup.containsKey(proBill.getLong("entryId"))) {
                            if (!entryIdsWithCostObject.contains(proBill.getLong("entryId"))){
                                context.logErrorMsg(proBill.getString("billno").concat("@").concat(proBill.getString("entryseq")).concat("@").concat(proBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的成本核算对象单据", "BaseImportDataAction_58", "macc-cad-mservice", new Object[0]), proBill.getString("billno"), proBill.getString("entryseq")));
                            }
                            continue;
                        }
                        DynamicObject updateCostObject = existCostObjectNoGroup.get(proBill.getLong("entryId"));
                        // Attaching needs both an object and a group. A main-product object
                        // records its id under the row's entry id in both main-object maps. For a
                        // child object, mainproobj is set only if entryIdMainObjMap already holds
                        // the row's own entry id. Every attached object is queued in
                        // updateCostObjects, not costObjects.
                        if (updateCostObject != null && productGroup != null) {
                            // 设置产品组
                            logger.info("成本核算对象:{}设置产品组：{}", updateCostObject.getString("billno"), productGroup.getString("number"));
                            updateCostObject.set("productgroup", productGroup.get("id"));
                            // 设置主产品分录的主产品对象
                            if ("C".equals(updateCostObject.getString("producttype"))) {
                                entryIdMainObjMap.put(proBill.getLong("entryId"), updateCostObject.getLong("id"));
                                existEntryIdMainObjMap.put(proBill.getLong("entryId"), updateCostObject.getLong("id"));
                            } else {
                                // 子件则设置主产品成本核算对象
                                if (!CadEmptyUtils.isEmpty(entryIdMainObjMap) && entryIdMainObjMap.containsKey(proBill.getLong("entryId"))) {
                                    logger.info("成本核算对象：{}设置主产品成本核算对象id", updateCostObject.getString("billno"));
                                    updateCostObject.set("mainproobj", entryIdMainObjMap.get(proBill.getLong("entryId")));
                                }
                            }
                            updateCostObjects.add(updateCostObject);
                        }
                        continue;
                    }

                    // 成本中心取自转换后的单据
                    Long costCenterId = targetBill.getLong("costcenter.id");
                    if (CadEmptyUtils.isEmpty(costCenterId)) {
                        context.logErrorMsg(proBill.getString("billno").concat("@").concat(proBill.getString("entryseq")).concat("@").concat(proBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心", "BaseImportDataAction_59", "macc-cad-mservice", new Object[0]), proBill.getString("billno"), proBill.getString("entryseq")));
                        continue;
                    }
                    // 只处理传入的成本中心
                    if (!reCostCenters.contains(costCenterId)) {
                        continue;
                    }

                    // 先按成本中心查找规则，找不到再按组织查找
                    String key = orgId.concat("@").concat(String.valueOf(costCenterId)).concat("@").concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
                    DynamicObject rule = objRules.get(key);
                    if (rule == null) {
                        key = orgId.concat("@").concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
                        rule = objRules.get(key);
                    }

                    // 无成本核算对象规则
                    if (rule == null) {
                        context.logErrorMsg(proBill.getString("billno").concat("@").concat(proBill.getString("entryseq")).concat("@").concat(proBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本核算对象规则", "BaseImportDataAction_60", "macc-cad-mservice", new Object[0]), proBill.getString("billno"), proBill.getString("entryseq")));
                        continue;
                    }
                    // 查询该分录是否存在跨期产品
                    Set<Long> existCostObjectManuEntryIds = existEntryIds.get(orgId);
                    // 跨期或已存在则不生成.
                    if (!CadEmptyUtils.isEmpty(existCostObjectManuEntryIds) && existCostObjectManuEntryIds.contains(proBill.getLong("entryId"))) {
                        // 校验源单与已有成本核算对象的成本中心是否一致
                        if (probillCostcenterMap != null && probillCostcenterMap.containsKey(proBill.getLong("entryId"))){
                            Long srcCostcenterId = probillCostcenterMap.get(proBill.getLong("entryId"));
                            if (!costCenterId.equals(srcCostcenterId)){
                                context.logErrorMsg(proBill.getString("billno").concat("@").concat(proBill.getString("entryseq")).concat("@").concat(proBill.getString("billtype")), String.format(
                                        ResManager.loadKDString("源单【%1$s】行号【%2$s】与成本核算对象的成本中心不一致。", "BaseImportDataAction_76", "macc-cad-mservice", new Object[0]), proBill.getString("billno"), proBill.getString("entryseq")));
                            }
                        }
                        // When main-object ids for existing objects are known, an entry with an id
                        // copies it into entryIdMainObjMap so that children can point to it. An
                        // entry without one tries to attach an ungrouped existing object as above,
                        // this time also setting the weight. If the map is empty, the row goes
                        // straight to the "already generated" tip.
                        if (!CadEmptyUtils.isEmpty(existEntryIdMainObjMap)) {
                            Long mainObjId = existEntryIdMainObjMap.get(proBill.getLong("entryId"));
                            if (CadEmptyUtils.isEmpty(mainObjId)) {
                                if (CadEmptyUtils.isEmpty(existCostObjectNoGroup)) {
                                    continue;
                                }
                                DynamicObject updateCostObject = existCostObjectNoGroup.get(proBill.getLong("entryId"));
                                if (updateCostObject != null && productGroup != null) {
                                    // 设置产品组
                                    logger.info("成本核算对象:{}设置产品组：{}", updateCostObject.getString("billno"), productGroup.getString("number"));
                                    updateCostObject.set("productgroup", productGroup.get("id"));
                                    // 设置权重
                                    BigDecimal weight = null;
                                    if ("C".equals(proBill.get("producttype"))) {
                                        weight = BigDecimal.ONE;
                                    }
                                    if (weightMap.containsKey(proBill.getLong("entryId"))) {
                                        weight = weightMap.get(proBill.getLong("entryId"));
                                    }
                                    if (weight != null) {
                                        updateCostObject.set("weight", weight);
                                    }

                                    // 设置主产品分录的主产品对象
                                    if ("C".equals(updateCostObject.getString("producttype"))) {
                                        entryIdMainObjMap.put(proBill.getLong("entryId"), updateCostObject.getLong("id"));
                                        existEntryIdMainObjMap.put(proBill.getLong("entryId"), updateCostObject.getLong("id"));
                                    } else {
                                        // 子件则设置主产品成本核算对象
                                        if (!CadEmptyUtils.isEmpty(entryIdMainObjMap) && entryIdMainObjMap.containsKey(proBill.getLong("entryId"))) {
                                            logger.info("成本核算对象：{}设置主产品成本核算对象id", updateCostObject.getString("billno"));
                                            updateCostObject.set("mainproobj", entryIdMainObjMap.get(proBill.getLong("entryId")));
                                        }
                                    }
                                    updateCostObjects.add(updateCostObject);
                                }
                                continue;
                            }

                            entryIdMainObjMap.put(proBill.getLong("entryId"), mainObjId);
                        }
                        // Rows that already have a cost object get an informational tip, not an
                        // error, and no new object.
                        context.getCollectReport().logTip(ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已生成成本核算对象，不再生成", "BaseImportDataAction_61", "macc-cad-mservice", new Object[0]), proBill.getString("billno"), proBill.getString("entryseq")));
                        continue;
                    }
                    // 根据源单行生成成本核算对象

                    DynamicObject costObject = generateCostObjectBySrcBill(Long.valueOf(orgId), proBill, targetBill, rule);

                    if (costObject == null) {
                        context.getCollectReport().logTip(ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】生成成本核算对象失败", "BaseImportDataAction_62", "macc-cad-mservice", new Object[0]), proBill.getString("billno"), proBill.getString("entryseq")));
                        continue;
                    }
                    // 如果此分录是主产品，则保存分录id和成本核算对象的映射关系,为建立父子产品关系做准备
                    if (productGroup != null && "C".equals(costObject.getString("producttype"))) {
                        entryIdMainObjMap.put(entryIdGroupMap.getKey(), costObject.getLong("id"));
                    }

                    // A child copies the group's main-object id under its own entry id, and
                    // updateInfo later sets it as mainproobj.
                    Long mainObjId = entryIdMainObjMap.get(entryIdGroupMap.getKey());
                    // 设置主产品id
                    if (!"C".equals(costObject.getString("producttype")) && !CadEmptyUtils.isEmpty(mainObjId)) {
                        entryIdMainObjMap.put(proBill.getLong("entryId"), mainObjId);
                    }

                    // 设置权重
                    BigDecimal weight = null;
                    if ("C".equals(proBill.get("producttype"))) {
                        weight = BigDecimal.ONE;
                    }
                    if (weightMap.containsKey(costObject.getLong("probill"))) {
                        weight = weightMap.get(costObject.getLong("probill"));
                    }
                    costObject.set("weight", weight);
                    // 加入跨期缓存
                    existEntryIds.computeIfAbsent(orgId, p -> new HashSet<>(10)).add(costObject.getLong("probill"));

                    // Links the object to its product group and parent before it is queued. This
                    // needs mainObjId, so the main row must already have been handled.
                    updateInfo(productGroup, costObject, mainObjId);
                    costObjects.add(costObject);
                }
            }

        }
        // Turns every product group gathered in pgMainMap, found or newly created, into the
        // caller's productGroups list.
        productGroups.addAll(CostObjectProductGroupHelper.dealProductGroup(pgMainMap));
    }

    /**
     * Fills costObject, the converted target bill, from the rule and the source row, and returns
     * it. The number is [prefix-]costCenterNumber-billno-seq, then -materialNumber if the
     * extensions include CR_CPBM, then -modelnum if they include CR_GGXH. Example: prefix "P",
     * cost center "CC01", bill "MO001", row "3" and extension "CR_CPBM" with material "M9" give
     * "P-CC01-MO001-3-M9".
     */
    protected DynamicObject generateCostObjectBySrcBill(Long acctOrgId, DynamicObject proBill, DynamicObject costObject, DynamicObject ruleItem) {

        // A null result makes generateObjAndGroup log a "generation failed" tip and skip the row.
        if (costObject == null || ruleItem == null) {
            return null;
        }
        DynamicObject costCenter = costObject.getDynamicObject("costcenter");
        // 获取成本核算对象规则基本信息，保证规则和生成的核算对象匹配
        // number 为 成本中心 源单编号 源单行号 [ -物料编码]  [- 规格型号]

        String ruleAss = ruleItem.getString("objruleass");// 规则前缀
        String ccNumber = costCenter.getString("number") + "-";
        // With no rule prefix the number starts with just "CC01-". With prefix "P" it becomes
        // "P-CC01-". The trailing dash joins it to the source bill number.
        ruleAss = StringUtils.isEmpty(ruleAss) ? ccNumber : ruleAss + "-" + ccNumber;

        String ruleNameAss = ruleItem.getString("objrulenameass");// 规则前缀
        String ccName = costCenter.getLocaleString("name").getLocaleValue() + "-";
        ruleNameAss = StringUtils.isEmpty(ruleNameAss) ? ccName : ruleNameAss + "-" + ccName;

        // The extension lists are comma separated codes and are tested by exact membership, so a
        // code with surrounding spaces would not match.
        String[] ruleNumberExt = ruleItem.getString("rulenumberext").split(",");
        String[] ruleNameExt = ruleItem.getString("rulenameext").split(",");

        String srcNum = proBill.getString("billno");
        String srcRow = proBill.getString("entryseq");

        //物料信息 number name modelnum
        DynamicObject material = costObject.getDynamicObject("material");
        String materialNumber = material.getString("number");
        String materialName = material.getString("name");
        String materialModelnum = material.getString("modelnum");

        String billNo = ruleAss + srcNum + "-" + srcRow;
        if (Arrays.asList(ruleNumberExt).contains("CR_CPBM") && !CadEmptyUtils.isEmpty(materialNumber)) {
            billNo += "-" + materialNumber;
        }
        if (Arrays.asList(ruleNumberExt).contains("CR_GGXH") && !CadEmptyUtils.isEmpty(materialModelnum)) {
            billNo += "-" + materialModelnum;
        }

        // The id is generated before saving so that child objects can refer to this main object
        // through mainproobj in the same batch.
        costObject.set("id", DB.genLongId("cad_costobject"));
        costObject.set("costobjectrule", ruleItem.get("id"));
        costObject.set("org", acctOrgId);
        costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
        costObject.set("sotype", ruleItem.getString("sotype"));
        costObject.set("rule", ruleItem.getString("rule"));
        costObject.set("originype", CostObjectEnum.ORIGINYPE_CONFIG.getValue());
        costObject.set("biztype", ruleItem.getString("biztype"));
        // A product type already on the target bill is kept. Only an empty one is taken from the
        // source row.
        if (StringUtils.isEmpty(costObject.getString("producttype"))) {
            costObject.set("producttype", proBill.get("producttype"));
        }
        // 权重默认为1
        costObject.set("weight", 1);

        // Number and name are each cut to their first 255 characters.
        if (billNo.length()>255){
            billNo =  billNo.substring(0,255);
        }
        costObject.set("billno", billNo);

        String billName = ruleNameAss + srcNum + "-" + srcRow;

        if (Arrays.asList(ruleNameExt).contains("CRN_CPMC") && !CadEmptyUtils.isEmpty(materialName)) {
            billName += "-" + materialName;
        }
        if (Arrays.asList(ruleNameExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(materialModelnum)) {
            billName += "-" + materialModelnum;
        }
        if (billName.length()>255){
            billName =  billName.substring(0,255);
        }
        costObject.set("name", new LocaleString(billName));

        costObject.set("creator", RequestContext.get().getUserId());
        costObject.set("createtime", new Date());
        // A target bill that already has status "C" also gets the current user as auditor and the
        // current time as audit date.
        if ("C".equals(costObject.getString("billstatus"))) {
            costObject.set("auditor", RequestContext.get().getUserId());
            costObject.set("auditdate", new Date());
        }
        return costObject;
    }

    /**
     * Builds a material-based cost object: [prefix-]costCenterNumber-materialNumber, then
     * -producenum for the SO business type, -modelnum when CR_GGXH is listed, and the last five
     * digits of the auxiliary property id unless the business type is RO. The name follows the
     * same pattern with the material name and CRN_GGXH. No id is assigned here, and the product
     * type is always "C".
     */
    protected DynamicObject generateMaterialCostObjectBySrcBill(Long acctOrgId, DynamicObject costObject, DynamicObject ruleItem) {

        if (costObject == null || ruleItem == null) {
            return null;
        }
        DynamicObject costCenter = costObject.getDynamicObject("costcenter");
        String srcNo = costObject.getString("producenum");

        String ruleAss = ruleItem.getString("objruleass");// 规则前缀
        String ccNumber = costCenter.getString("number") + "-";
        ruleAss = StringUtils.isEmpty(ruleAss) ? ccNumber : ruleAss + "-" + ccNumber;

        String ruleNameAss = ruleItem.getString("objrulenameass");// 规则前缀
        String ccName = costCenter.getLocaleString("name").getLocaleValue() + "-";
        ruleNameAss = StringUtils.isEmpty(ruleNameAss) ? ccName : ruleNameAss + "-" + ccName;

        //物料信息 number name modelnum
        DynamicObject material = costObject.getDynamicObject("material");
        String matNumber = material.getString("number");
        String matName = material.getString("name");
        String modelnum = material.getString("modelnum");

        String[] ruleNumberExt = ruleItem.getString("rulenumberext").split(",");
        String[] ruleNameExt = ruleItem.getString("rulenameext").split(",");

        String billNo = ruleAss + matNumber;
        String bizType = ruleItem.getString("biztype");
        if (!CadEmptyUtils.isEmpty(srcNo) && CostObjectEnum.BIZTYPE_SO.getValue().equals(bizType)) {
            billNo = billNo + "-" + srcNo;
        }
        if (Arrays.asList(ruleNumberExt).contains("CR_GGXH") && !CadEmptyUtils.isEmpty(modelnum)) {
            billNo += "-" + modelnum;
        }

        costObject.set("costobjectrule", ruleItem.get("id"));
        costObject.set("org", acctOrgId);
        costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
        costObject.set("sotype", ruleItem.getString("sotype"));
        costObject.set("rule", ruleItem.getString("rule"));
        costObject.set("originype", CostObjectEnum.ORIGINYPE_CONFIG.getValue());
        costObject.set("biztype", bizType);

        // 有辅助属性且不是RO业务类型时，拼接辅助属性id的后五位
        long auxpty = costObject.getLong("auxpty");
        String auxptyIdStr = "";
        if (!CadEmptyUtils.isEmpty(auxpty)
                && !CostObjectEnum.BIZTYPE_RO.getValue().equals(ruleItem.getString("biztype"))) {
            auxptyIdStr = String.valueOf(auxpty);
            if (auxptyIdStr.length() > 5) {
                auxptyIdStr = auxptyIdStr.substring(auxptyIdStr.length()-5);
            }
        }
        if (!CadEmptyUtils.isEmpty(auxptyIdStr)) {
            billNo += "-" + auxptyIdStr;
        }

        if (billNo.length()>255){
            billNo =  billNo.substring(0,255);
        }
        costObject.set("billno", billNo);

        String billName = ruleNameAss + matName;
        if (!CadEmptyUtils.isEmpty(srcNo) && CostObjectEnum.BIZTYPE_SO.getValue().equals(bizType)) {
            billName = billName + "-" + srcNo;
        }
        if (Arrays.asList(ruleNameExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(modelnum)) {
            billName += "-" + modelnum;
        }
        if (!CadEmptyUtils.isEmpty(auxptyIdStr)) {
            billName += "-" + auxptyIdStr;
        }
        if (billName.length()>255){
            billName =  billName.substring(0,255);
        }
        costObject.set("name", new LocaleString(billName));
        costObject.set("producttype", "C");
        costObject.set("weight", 1);
        costObject.set("creator", RequestContext.get().getUserId());
        costObject.set("createtime", new Date());
        // && binds tighter than ||, so the test reads FL, or SO with no production number. Either
        // case resets the status to "A", which also skips the auditor fields below.
        if ((CostObjectEnum.BIZTYPE_FL.getValue().equals(ruleItem.getString("biztype")) ||
                CostObjectEnum.BIZTYPE_SO.getValue().equals(ruleItem.getString("biztype")) && CadEmptyUtils.isEmpty(srcNo))) {
            costObject.set("billstatus", "A");
        }
        if ("C".equals(costObject.getString("billstatus"))) {
            costObject.set("auditor", RequestContext.get().getUserId());
            costObject.set("auditdate", new Date());
        }
        return costObject;
    }

    /**
     * 归集维度转换成本核算对象
     */
    protected DynamicObject generateDimensionCostObjectBySrcBill(Long acctOrgId, DynamicObject srcBill, DynamicObject costObject,
                                                                 DynamicObject ruleItem, Map<String, Map<String, String>> baseDataInfoMap) {

        if (costObject == null || ruleItem == null) {
            return null;
        }
        DynamicObject costCenter = costObject.getDynamicObject("costcenter");
        // 编码和名称以成本中心开头，再按规则的扩展维度拼接
        String ccNumber = costCenter.getString("number");
        String ccName = costCenter.getLocaleString("name").getLocaleValue();

        String ruleNumberExt = ruleItem.getString("rulenumberext");
        String ruleNameExt = ruleItem.getString("rulenameext");

        String billNo = getCostObjectNumber(srcBill, costObject, ruleNumberExt, ccNumber, baseDataInfoMap);
        String billName = getCostObjectName(srcBill, costObject, ruleNameExt, ccName, baseDataInfoMap);
        if (billNo.length()>255){
            billNo =  billNo.substring(0,255);
        }
        costObject.set("billno", billNo);
        if (billName.length()>255){
            billName =  billName.substring(0,255);
        }
        costObject.set("name", new LocaleString(billName));

        costObject.set("costobjectrule", ruleItem.get("id"));
        costObject.set("org", acctOrgId);
        costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
        costObject.set("sotype", ruleItem.getString("sotype"));
        costObject.set("rule", ruleItem.getString("rule"));
        costObject.set("originype", CostObjectEnum.ORIGINYPE_CONFIG.getValue());
        costObject.set("biztype", ruleItem.getString("biztype"));
        costObject.set("producttype", "C");
        // 权重默认为1
        costObject.set("weight", 1);
        costObject.set("creator", RequestContext.get().getUserId());
        costObject.set("createtime", new Date());
        if ("C".equals(costObject.getString("billstatus"))) {
            costObject.set("auditor", RequestContext.get().getUserId());
            costObject.set("auditdate", new Date());
        }
        return costObject;
    }

    /**
     * Variant driven by objrule. CR_SRC appends the source bill number and row, written as "null"
     * and "0" when missing. CR_COP appends the project number found under "projectnumber@<id>", or
     * nothing if there is none. Any other rule adds no prefix. The extension codes are applied
     * afterwards.
     */
    protected DynamicObject generateCostObjectBySrcBill(Long acctOrgId, DynamicObject srcBill, DynamicObject costObject,
                                                        DynamicObject ruleItem, Map<String, Map<String, String>> baseDataInfoMap) {

        if (costObject == null || ruleItem == null) {
            return null;
        }
        DynamicObject costCenter = costObject.getDynamicObject("costcenter");
        // 编码和名称以成本中心开头，再按规则拼接
        String ccNumber = costCenter.getString("number");
        String ccName = costCenter.getLocaleString("name").getLocaleValue();

        String objRule = ruleItem.getString("objrule");
        switch (objRule) {
            case "CR_SRC":
                ccNumber = ccNumber.concat("-") + (srcBill.get("billno") == null ? "null" : srcBill.getString("billno"));
                ccNumber = ccNumber.concat("-") + (srcBill.get("entryseq") == null ? "0" : srcBill.getString("entryseq"));

                ccName = ccName.concat("-") + (srcBill.get("billno") == null ? "null" : srcBill.getString("billno"));
                ccName = ccName.concat("-") + (srcBill.get("entryseq") == null ? "0" : srcBill.getString("entryseq"));
                break;
            case "CR_COP":
                Map<String, String> projectnumber = baseDataInfoMap.get("projectnumber@" + costObject.getString("projectnumber"));
                if (CadEmptyUtils.isEmpty(projectnumber)) {
                    break;
                }
                // The lookup value holds a single number-to-name entry. Its key, the project
                // number, is appended to both the number and the name.
                ccNumber = ccNumber.concat("-").concat(projectnumber.keySet().iterator().next());
                ccName = ccName.concat("-").concat(projectnumber.keySet().iterator().next());
                break;
            default:
                break;
        }
        String ruleNumberExt = ruleItem.getString("rulenumberext");
        String ruleNameExt = ruleItem.getString("rulenameext");
        String billNo = getCostObjectNumber(srcBill, costObject, ruleNumberExt, ccNumber, baseDataInfoMap);
        String billName = getCostObjectName(srcBill, costObject, ruleNameExt, ccName, baseDataInfoMap);
        if (billNo.length()>255){
            billNo =  billNo.substring(0,255);
        }
        costObject.set("billno", billNo);
        if (billName.length()>255){
            billName =  billName.substring(0,255);
        }
        costObject.set("name", new LocaleString(billName));
        costObject.set("costobjectrule", ruleItem.get("id"));
        costObject.set("org", acctOrgId);
        costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
        costObject.set("sotype", ruleItem.getString("sotype"));
        costObject.set("rule", ruleItem.getString("rule"));
        costObject.set("originype", CostObjectEnum.ORIGINYPE_CONFIG.getValue());
        costObject.set("biztype", ruleItem.getString("biztype"));
        costObject.set("producttype", "C");
        // 权重默认为1
        costObject.set("weight", 1);
        costObject.set("creator", RequestContext.get().getUserId());
        costObject.set("createtime", new Date());
        if ("C".equals(costObject.getString("billstatus"))) {
            costObject.set("auditor", RequestContext.get().getUserId());
            costObject.set("auditdate", new Date());
        }
        return costObject;
    }

    /**
     * 为源单sourceBillEntry中的基础资料字段获取目标字段的数据信息
     * key：目标字段标识@基础资料Id
     * value：{(number,name)}
     */
    protected Map<String, Map<String, String>> getBaseDataInfoMap(Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                      Map<String, String> configMappingMap, String sourceBillEntry) {
        Map<String, Map<String, String>> dataInfoMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap) || CadEmptyUtils.isEmpty(configMappingMap)) {
            return dataInfoMap;
        }
        Set<Long> srcIds = new HashSet<>(10);
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
            DynamicObject source = srcAndTargetBills.getKey();
            srcIds.add(source.getLong("id"));
        }
        Set<String> costSelectFieldSet = new HashSet<>(10);
        Set<String> selectFieldSet = new HashSet<>(10);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBillEntry);
        for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
            String targetField = configMapping.getKey();
            if ("costcenter".equals(targetField)) {
                continue;
            }
            String srcField = configMapping.getValue();

            // For a dotted source field the property is looked up by its second segment, so
            // "treeentryentity.material" is resolved as "material". Paths longer than two segments
            // are kept only when that segment is material.
            if (srcField.contains(".")) {
                String[] split = srcField.split("\\.");
                String entryEntity = split[0];
                String field = split[1];
                IDataEntityProperty property = mainEntityType.findProperty(field);
                if (property == null) {
                    // An unknown dotted source field stops the whole import with a business
                    // exception that names the field.
                    throw new KDBizException(String.format(ResManager.loadKDString("查找源单字段类型失败，源单字段标识【%s】",
                            "BaseImportDataAction_53", "macc-cad-mservice", new Object[0]), srcField));
                }
                // 不处理辅助属性
                if (!FlexProp.class.isAssignableFrom(property.getClass())) {
                    if ((split.length > 2 && !"material".equals(field)) || (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp))) {
                        continue;
                    }
                    selectFieldSet.add(srcField);
                    selectFieldSet.add(srcField + "." + "number");
                    selectFieldSet.add(srcField + "." + "name");
                    costSelectFieldSet.add(targetField);
                }

                continue;
            } else {
                IDataEntityProperty property = mainEntityType.findProperty(srcField);
                // 不处理辅助属性
                if (!FlexProp.class.isAssignableFrom(property.getClass())) {
                    if ((property instanceof BasedataProp || property instanceof MulBasedataProp)) {
                        selectFieldSet.add(srcField);
                        selectFieldSet.add(srcField + "." + "number");
                        selectFieldSet.add(srcField + "." + "name");
                        costSelectFieldSet.add(targetField);
                    }
                }
            }
        }

        // Only the source bills present in srcAndTargetBillsMap are queried, with the collected
        // base-data fields and their number and name.
        String selectFields = String.join(",", selectFieldSet);
        DataSet dataSet = QueryServiceHelper.queryDataSet("getBaseDataInfoMap", sourceBillEntry, selectFields,
                new QFilter[]{new QFilter("id", "in", srcIds)}, null);
        if (dataSet.isEmpty()) {
            return dataInfoMap;
        }

        MainEntityType costObjectMainEntityType =  EntityMetadataCache.getDataEntityType("cad_costobject");

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (row == null) {
                continue;
            }
            for (String targetField : costSelectFieldSet) {
                String srcField = configMappingMap.get(targetField);
                // The first row seen for a given targetField@id wins, and later rows with the same
                // id are skipped.
                if (dataInfoMap.get(targetField + "@" + row.getString(srcField)) != null) {
                    continue;
                }
                IDataEntityProperty property =  costObjectMainEntityType.findProperty(targetField);
                // An entry is made only if the target field is base data in the cost object
                // metadata and the source value is not empty. A blank name falls back to the
                // number.
                if ((property instanceof BasedataProp || property instanceof MulBasedataProp) && !CadEmptyUtils.isEmpty(row.getString(srcField))) {
                    Map<String, String> info = new HashMap<>(2);
                    info.put(row.getString(srcField + "." + "number"), CadEmptyUtils.isEmpty(row.getString(srcField + "." + "name")) ? row.getString(srcField + "." + "number") : row.getString(srcField + "." + "name"));
                    dataInfoMap.put(targetField + "@" + row.getString(srcField), info);
                }
            }
        }
        return dataInfoMap;
    }

    /**
     * 为基础资料获取目标字段的数据信息
     * key：类型标识@基础资料Id
     * value：{(number,name)}
     */
    protected Map<String, Map<String, String>> getBaseDataInfoMap(List<DynamicObject> targetBillColls,
                                                      Set<String> objectFields) {
        Map<String, Map<String, String>> dataInfoMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(targetBillColls)) {
            return dataInfoMap;
        }
        Set<Long> matIds = new HashSet<>(10);
        Set<Long> pzIds = new HashSet<>(10);
        Set<Long> gzIds = new HashSet<>(10);
        Set<Long> xmIds = new HashSet<>(10);
        for (DynamicObject targetBillColl : targetBillColls) {
            for (String objectField : objectFields) {
                // Fields are classified by substring, so any field name that contains "material"
                // is read as a base-data reference through its ".id" path, and the others are read
                // as plain id values.
                if (objectField.contains("material")) {
                    matIds.add(targetBillColl.getLong(objectField + ".id"));
                }
                if (objectField.contains("configuredcode")) {
                    pzIds.add(targetBillColl.getLong(objectField));
                }
                if (objectField.contains("tracknumber")) {
                    gzIds.add(targetBillColl.getLong(objectField));
                }
                if (objectField.contains("projectnumber")) {
                    xmIds.add(targetBillColl.getLong(objectField));
                }
            }
        }

        // Materials are keyed by master id, so the "material@" keys match the material ids read
        // from the target bills.
        DataSet matDataSet = QueryServiceHelper.queryDataSet("getBaseDataInfoMap", "bd_material",
                "masterid as id,number,name,'material' as type", new QFilter[]{new QFilter("masterid", "in",
                        matIds)}, null);
        DataSet pzDataSet = QueryServiceHelper.queryDataSet("getBaseDataInfoMap", "bd_configuredcode",
                "id,number,number as name,'configuredcode' as type", new QFilter[]{new QFilter("id", "in", pzIds)},
                null);
        DataSet gzDataSet = QueryServiceHelper.queryDataSet("getBaseDataInfoMap", "bd_tracknumber",
                "id,number,number as name,'tracknumber' as type", new QFilter[]{new QFilter("id", "in", gzIds)},
                null);
        DataSet xmDataSet = QueryServiceHelper.queryDataSet("getBaseDataInfoMap", "bd_project",
                "id,number,number as name,'projectnumber' as type", new QFilter[]{new QFilter("id", "in", xmIds)},
                null);
        // All four queries select the same columns (id, number, name, type), so they can be
        // unioned and read in one loop.
        DataSet dataSet = matDataSet.union(new DataSet[]{pzDataSet, gzDataSet, xmDataSet});
        if (dataSet.isEmpty()) {
            return dataInfoMap;
        }

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (row == null) {
                continue;
            }
            Map<String, String> info = new HashMap<>(2);
            info.put(row.getString("number"), row.getString("name"));
            dataInfoMap.put(row.getString("type") + "@" + row.getString("id"), info);
        }

        return dataInfoMap;
    }

    /**
     * 从源单中获取对应的值拼成成本核算对象编码
     */
    protected String getCostObjectNumber(DynamicObject srcBill, DynamicObject costObject, String dimension, String targetStr, Map<String, Map<String, String>> baseDataInfoMap) {
        if (CadEmptyUtils.isEmpty(dimension)) {
            return targetStr;
        }
        String[] dimensionStr = dimension.split(",");
        for (String dim : dimensionStr) {
            switch (dim) {
                case "YDDH":
                    targetStr = targetStr.concat("-") + (srcBill.get("billno") == null ? "null" : srcBill.getString("billno"));
                    break;
                case "YDHH":
                    targetStr = targetStr.concat("-") + (srcBill.get("entryseq") == null ? "0" : srcBill.getString("entryseq"));
                    break;
                case "CP":
                    // Product, project, track and configured-code dimensions append the number,
                    // which is the key of the single-entry lookup map.
                    Map<String, String> material = baseDataInfoMap.get("material@" + costObject.getString("material.id"));
                    if (material == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + material.keySet().iterator().next();
                    break;
                case "XMH":
                case "CR_XMH":
                    Map<String, String> projectnumber = baseDataInfoMap.get("projectnumber@" + costObject.getString("projectnumber"));
                    if (projectnumber == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + projectnumber.keySet().iterator().next();
                    break;
                case "GZH":
                    Map<String, String> tracknumber = baseDataInfoMap.get("tracknumber@" + costObject.getString("tracknumber"));
                    if (tracknumber == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + tracknumber.keySet().iterator().next();
                    break;
                case "PZH":
                    Map<String, String> configuredcode = baseDataInfoMap.get("configuredcode@" + costObject.getString("configuredcode"));
                    if (configuredcode == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + configuredcode.keySet().iterator().next();
                    break;
                // The production number and lot are appended as raw field values, so a null value
                // shows up as the text "null".
                case "SCBH":
                    targetStr = targetStr.concat("-") + costObject.getString("producenum");
                    break;
                case "PH":
                    targetStr = targetStr.concat("-") + costObject.getString("lot");
                    break;
                // Any other code is treated as a cost object field name. Its number is appended
                // when "code@value" is in the lookup map, and the raw field value otherwise. Empty
                // codes, such as those from a doubled comma, are skipped.
                default:
                    if (!CadEmptyUtils.isEmpty(dim)) {
                        String dimValue = costObject.getString(dim);
                        Map<String, String> baseDataInfo = baseDataInfoMap.get(dim + "@" + dimValue);
                        if (CadEmptyUtils.isEmpty(baseDataInfo)) {
                            targetStr = targetStr.concat("-") + costObject.getString(dim);
                            break;
                        }
                        targetStr = targetStr.concat("-") + baseDataInfo.keySet().iterator().next();
                    }
                    break;
            }
        }
        return targetStr;
    }

    /**
     * 从源单中获取对应的值拼成成本核算对象名称
     */
    protected String getCostObjectName(DynamicObject srcBill, DynamicObject costObject, String dimension, String targetStr, Map<String, Map<String, String>> baseDataInfoMap) {
        if (CadEmptyUtils.isEmpty(dimension)) {
            return targetStr;
        }

        String[] dimensionStr = dimension.split(",");

        for (String dim : dimensionStr) {
            switch (dim) {
                case "YDDH":
                    targetStr = targetStr.concat("-") + (srcBill.get("billno") == null ? "null" : srcBill.getString("billno"));
                    break;
                case "YDHH":
                    targetStr = targetStr.concat("-") + (srcBill.get("entryseq") == null ? "0" : srcBill.getString("entryseq"));
                    break;
                case "CP":
                    Map<String, String> material = baseDataInfoMap.get("material@" + costObject.getString("material_id"));
                    if (material == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + material.values().iterator().next();
                    break;
                case "XMH":
                case "CRN_XMH":
                    Map<String, String> projectnumber = baseDataInfoMap.get("projectnumber@" + costObject.getString("projectnumber"));
                    if (projectnumber == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + projectnumber.values().iterator().next();
                    break;
                case "GZH":
                    Map<String, String> tracknumber = baseDataInfoMap.get("tracknumber@" + costObject.getString("tracknumber"));
                    if (tracknumber == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + tracknumber.values().iterator().next();
                    break;
                case "PZH":
                    Map<String, String> configuredcode = baseDataInfoMap.get("configuredcode@" + costObject.getString("configuredcode"));
                    if (configuredcode == null) {
                        break;
                    }
                    targetStr = targetStr.concat("-") + configuredcode.values().iterator().next();
                    break;
                case "SCBH":
                    targetStr = targetStr.concat("-") + costObject.getString("producenum");
                    break;
                case "PH":
                    targetStr = targetStr.concat("-") + costObject.getString("lot");
                    break;
                // For codes not listed, the key of the lookup entry, which is the number, is
                // appended, exactly as in getCostObjectNumber.
                default:
                    if (!CadEmptyUtils.isEmpty(dim)) {
                        String dimValue = costObject.getString(dim);
                        Map<String, String> baseDataInfo = baseDataInfoMap.get(dim + "@" + dimValue);
                        if (CadEmptyUtils.isEmpty(baseDataInfo)) {
                            targetStr = targetStr.concat("-") + costObject.getString(dim);
                            break;
                        }
                        targetStr = targetStr.concat("-") + baseDataInfo.keySet().iterator().next();
                    }
                    break;
            }
        }
        return targetStr;
    }

    /**
     * 更新产品组的部分信息
     */
    protected void updateInfo(DynamicObject productGroup, DynamicObject costObject, Long mainObjId) {

        if (productGroup != null) {
            // 设置组织和创建组织
            productGroup.set("org", costObject.get("org"));
            productGroup.set("createorg", costObject.get("org"));
            costObject.set("productgroup", productGroup.get("id"));
            if (costObject.get("producttype") == null) {
                costObject.set("producttype", "C");
            } else {
                // 子件则设置主产品成本核算对象
                if (!"C".equals(costObject.get("producttype")) && !CadEmptyUtils.isEmpty(mainObjId)) {
                    costObject.set("mainproobj", mainObjId);
                }
            }

            String number = productGroup.getString("number");
            // The create time is set only on a group whose number is still empty. The modify time
            // and modifier are refreshed on every call.
            if (StringUtils.isEmpty(number)) {
                productGroup.set("createtime", costObject.get("createtime"));
            }
            productGroup.set("modifytime", costObject.get("createtime"));
            // The current user id is read as text and parsed into a long for the modifier field.
            productGroup.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        }
    }

    /**
     * Saves the items as cost objects, marks the response as a success and adds the item count to
     * the context's added total. An empty list returns without touching the response.
     */
    protected void save(List<DynamicObject> saveItems) {
        if (saveItems.isEmpty()) {
            return;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_costobject");
        SaveServiceHelper.save(type, saveItems.toArray(new DynamicObject[]{}));
        this.getCostObjectContext().getResponseInfo().put("type", "success");
        this.getCostObjectContext().setAddNum(this.getCostObjectContext().getAddNum() + saveItems.size());
    }

}
