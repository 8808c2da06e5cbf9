package kd.macc.cad.common.output;

import java.util.HashMap;
import java.util.Map;

/** The outcome of an import: bills made, or what went wrong keyed "Error" or "False". */
public class ExecuteResult {
    private int successQty;
    private final Map<String, String> falseInfo = new HashMap<>(2);

    public boolean isSuccess() {
        return falseInfo.isEmpty();
    }

    public int getSuccessQty() {
        return successQty;
    }

    public void setSuccessQty(int successQty) {
        this.successQty = successQty;
    }

    public Map<String, String> getFalseInfo() {
        return falseInfo;
    }
}
