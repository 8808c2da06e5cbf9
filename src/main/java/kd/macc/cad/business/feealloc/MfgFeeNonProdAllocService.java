/*
 * Ties the shared steps to cad_nonprodalloc. As the first type in ORDER, its fee rows come only
 * from cad_mfgfee and not from other bills.
 */
package kd.macc.cad.business.feealloc;

import java.util.List;

import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

/** Allocation of the fees of non-production cost centers (cad_nonprodalloc), the first bill type. */
public class MfgFeeNonProdAllocService extends MfgFeeAllocBase {
    private static final String ENTITY = "cad_nonprodalloc";

    /**
     * With downstream, every bill type of the period is deleted, since all of them follow this
     * one.
     */
    public void deleteNonProdAndRelaBills(MfgFeeAllocImportParam importParam, boolean downstream) {
        deleteBills(importParam, ENTITY, downstream);
    }

    public ExecuteResult feeAllocNonProdImport(MfgFeeAllocImportParam importParam, Object option) {
        return importBills(importParam, ENTITY);
    }

    public MfgAllocResult doAlloc(List<Long> billIds, String appnum, Object option) {
        return allocBills(billIds, ENTITY);
    }
}
