package kd.macc.cad.common.output;

import java.util.ArrayList;
import java.util.List;

/** The outcome of allocating bills: an AllocResultEnum result, and messages that stop it. */
public class MfgAllocResult {
    private String allocStatus;
    private final List<String> verifyMsgs = new ArrayList<>();

    public String getAllocStatus() {
        return allocStatus;
    }

    public void setAllocStatus(String allocStatus) {
        this.allocStatus = allocStatus;
    }

    public List<String> getVerifyMsgs() {
        return verifyMsgs;
    }
}
