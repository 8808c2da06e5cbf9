// Stand-in for the host platform: the outcome of an operation on some bills.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private String message = "";

    public boolean isSuccess() {
        return message.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public void addError(String error) {
        message = message.isEmpty() ? error : message + "\r\n" + error;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
