/*
 * Ties the shared steps to cad_mfgfeeallocco. As the last type in ORDER, it takes in the confirmed
 * allocations of all three earlier types that target its cost centers.
 */
package kd.macc.cad.business.feealloc;

import java.util.List;

import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

/** Allocation of a cost center's fees to its cost objects (cad_mfgfeeallocco), the last bill type. */
public class MfgFeeInnerCostcenterAllocService extends MfgFeeAllocBase {
    private static final String ENTITY = "cad_mfgfeeallocco";

    /**
     * Never downstream, since no type follows this one.
     */
    public void deleteInnerCostcenterBills(MfgFeeAllocImportParam importParam) {
        deleteBills(importParam, ENTITY, false);
    }

    public ExecuteResult feeAllocInnerCostcenterImport(MfgFeeAllocImportParam importParam, Object option) {
        return importBills(importParam, ENTITY);
    }

    public MfgAllocResult doAlloc(List<Long> billIds, String appnum, Object option) {
        return allocBills(billIds, ENTITY);
    }
}
