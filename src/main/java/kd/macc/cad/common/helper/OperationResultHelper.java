package kd.macc.cad.common.helper;

import kd.bos.entity.operate.result.OperationResult;

/** Readable text of a failed operation. */
public final class OperationResultHelper {
    private OperationResultHelper() {
    }

    public static String errorMsgHandle(OperationResult result) {
        return result.getMessage();
    }
}
