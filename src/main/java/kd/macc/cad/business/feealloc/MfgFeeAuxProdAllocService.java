/*
 * Ties the shared import, delete and allocation steps to cad_auxprodalloc and confirms bills
 * through the platform's op_confirm operation. Its imported fees include what confirmed
 * non-production bills allocated to auxiliary cost centers.
 */
package kd.macc.cad.business.feealloc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

/** Allocation of the fees of auxiliary production cost centers (cad_auxprodalloc). */
public class MfgFeeAuxProdAllocService extends MfgFeeAllocBase {
    private static final String ENTITY = "cad_auxprodalloc";

    /**
     * With downstream, the basic and cost-object bills of the period are deleted too.
     */
    public void deleteAuxProdAndRelaBills(MfgFeeAllocImportParam importParam, boolean downstream) {
        deleteBills(importParam, ENTITY, downstream);
    }

    public ExecuteResult feeAllocAuxProdImport(MfgFeeAllocImportParam importParam, Object option) {
        return importBills(importParam, ENTITY);
    }

    public MfgAllocResult doSelectAlloc(List<Long> billIds, String appnum, Object option) {
        return allocBills(billIds, ENTITY);
    }

    /** Confirms the bills; answers the messages of those that could not be confirmed. */
    public List<String> doSelectConfirm(List<Long> billIds, String appnum) {
        // All ids are confirmed in one operation.
        OperationResult result = OperationServiceHelper.executeOperate("op_confirm", ENTITY, billIds.toArray(), OperateOption.create());
        List<String> messages = new ArrayList<>(1);
        // On failure the list holds only the operation's overall message; an empty list means
        // every bill was confirmed.
        if (!result.isSuccess()) {
            messages.add(result.getMessage());
        }
        return messages;
    }
}
