/*
 * Creates resource absorption bills for completion bills that do not have any yet, and does so
 * only when the app number is "sca". It looks up existing completion bill IDs for the accounting
 * org, the given cost centers and the manufacturing orgs, then keeps those without absorbed
 * resources. Those bills are loaded as cad_factnedoutputbill in batches of 2000. For each bill it
 * builds one absorption bill per matching cost-account/manufacturing-org entry, using the
 * outsourcing prices of that entry's cost type. Non-empty results are saved one batch at a time.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.OutSourcePrice;
import kd.macc.cad.common.helper.ResourceAbsorbHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CompletionCheckAbsorbAction extends AbstractCompletionAction {

    /**
     * These constructor-supplied cost centers drive the lookup instead of the ones in the
     * completion args.
     */
    private List<Long> costCenters;
    /**
     * Keys are "costAccountId-manuOrgId" strings parsed by splitting on '-', and values are cost
     * type IDs; a manufacturing org of 0 matches every bill.
     */
    private Map<String, Long> acctManuOrgCosttype;
    /**
     * Maps cost type ID to material ID to outsourcing prices; each cost type value of
     * acctManuOrgCosttype is looked up here.
     */
    private Map<Long, Map<Long, Set<OutSourcePrice>>> costTypeMatOutPrice;

    public CompletionCheckAbsorbAction(List<Long> costCenters, Map<String, Long> acctManuOrgCosttype,
                                       Map<Long, Map<Long, Set<OutSourcePrice>>> costTypeMatOutPrice) {
        this.costCenters = costCenters;
        this.acctManuOrgCosttype = acctManuOrgCosttype;
        this.costTypeMatOutPrice = costTypeMatOutPrice;
    }

    @Override
    protected void doExecute() {

        CompletionArgs completionArgs = this.getCompletionContext().getCompletionArgs();
        //查询所有完工单
        Long orgId = completionArgs.getAcctOrgId();
        List<Long> manuOrgs = completionArgs.getManuOrgs();
        String appNum = completionArgs.getAppNum();
        /* 查询历史完工汇报单据ID */
        if ("sca".equals(appNum)) {
            // im_mdc_omcmplinbill is given as the source bill entity, 0L as the config ID and null
            // for the config ID set.
            List<Long> completionIds = getExistsCompletBill(orgId, costCenters, manuOrgs, "im_mdc_omcmplinbill",
                    appNum, completionArgs.getCollectParamMap(), 0L,null);
            //查询尚未吸收资源的完工单
            Set<Long> unAbsorbBills = getUnAbsorbBills(completionIds);
            this.genResourceAbsorb(unAbsorbBills);
        }
    }

    private void genResourceAbsorb(Set<Long> unAbsorbBills) {
        if (!unAbsorbBills.isEmpty()) {
            // Batches of 2000 IDs bound each load, and the absorption bills built for a batch are
            // saved together before the next batch is loaded.
            List<List<Long>> partitions = Lists.partition(new ArrayList<>(unAbsorbBills), 2000);
            for (List<Long> partition : partitions) {
                List<DynamicObject> outPutAbsorbList = new ArrayList<>(10);
                DynamicObject[] completions = BusinessDataServiceHelper.load(partition.toArray(new Object[0]),
                        EntityMetadataCache.getDataEntityType("cad_factnedoutputbill"));
                for (DynamicObject targetBill : completions) {
                    for (Map.Entry<String, Long> ele : acctManuOrgCosttype.entrySet()) {
                        String[] split = ele.getKey().split("-");
                        Long costaccount = Long.valueOf(split[0]);
                        Long manuorg = Long.valueOf(split[1]);
                        // For example, key "11-0" applies to every bill, while "11-22" applies
                        // only to bills whose manuorg.id is 22.
                        if (manuorg != 0 && !manuorg.equals(targetBill.getLong("manuorg.id"))) {
                            continue;
                        }
                        Long costtype = ele.getValue();
                        Long material = targetBill.getLong("material.id");
                        Map<Long, Set<OutSourcePrice>> materialAndOutPrice = costTypeMatOutPrice.get(costtype);
                        // computeIfAbsent stores an empty price set in the shared map for a
                        // material that has none, so the builder receives a set rather than null.
                        Set<OutSourcePrice> outSourcePrices = materialAndOutPrice.computeIfAbsent(material, v -> new HashSet<>(16));
                        DynamicObject resourceAbsorb = buildResourceAbsorbBill(targetBill, targetBill.getDynamicObjectCollection("entryentity"),
                                costaccount, outSourcePrices);
                        // A bill is not saved when the builder returns null or when its
                        // entryentity is empty.
                        if (resourceAbsorb == null) {
                            continue;
                        }
                        DynamicObjectCollection entryEntities = resourceAbsorb.getDynamicObjectCollection("entryentity");
                        if (!CadEmptyUtils.isEmpty(entryEntities)) {
                            outPutAbsorbList.add(resourceAbsorb);
                        }
                    }
                }
                if (!CadEmptyUtils.isEmpty(outPutAbsorbList)) {
                    SaveServiceHelper.save(outPutAbsorbList.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    /**
     * Returns an empty set for a null or empty list; IDs are queried 2000 at a time, and
     * duplicates across batches collapse in the set.
     */
    private Set<Long> getUnAbsorbBills(List<Long> existCompletions) {
        Set<Long> unAbsorbIds = new HashSet<>(32);
        if (!CadEmptyUtils.isEmpty(existCompletions)) {
            List<List<Long>> partitions = Lists.partition(existCompletions, 2000);
            for (List<Long> partition : partitions) {
                unAbsorbIds.addAll(ResourceAbsorbHelper.getUnAbsorbResource(partition));
            }
        }
        return unAbsorbIds;
    }
}
