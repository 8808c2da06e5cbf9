package kd.macc.cad.business.feealloc;

import java.util.List;
import java.util.Set;

import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

/**
 * Allocation of the fees of basic production cost centers (cad_basicalloc): their own pool of
 * fees and what confirmed non-production and auxiliary bills allocated to them.
 */
public class MfgFeeBasicAllocService extends MfgFeeAllocBase {
    private static final String ENTITY = "cad_basicalloc";

    /** True when some auxiliary production bill is not yet confirmed, which the caller refuses. */
    public boolean getAuxProdBillIsAllConfirm(MfgFeeAllocImportParam importParam) {
        return isHasNotConfirmBill(importParam, "cad_auxprodalloc");
    }

    /** The messages of the cost centers whose fees have no valid allocation standard, joined. */
    public String validateAllocStand(MfgFeeAllocImportParam importParam, Set<String> errorInfo) {
        return validateStandards(importParam, ENTITY, errorInfo);
    }

    public void delRelateBills(MfgFeeAllocImportParam importParam, boolean downstream) {
        deleteBills(importParam, ENTITY, downstream);
    }

    public ExecuteResult pooBillAndNonProdAndAuxImport(MfgFeeAllocImportParam importParam, Object option) {
        return importBills(importParam, ENTITY);
    }

    public MfgAllocResult doAlloc(List<Long> billIds, String appnum, Object option) {
        return allocBills(billIds, ENTITY);
    }
}
