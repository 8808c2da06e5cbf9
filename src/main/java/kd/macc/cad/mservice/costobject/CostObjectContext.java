/*
 * Holds one cost object run: messages and a count of added objects.
 */
package kd.macc.cad.mservice.costobject;

import java.util.HashMap;
import java.util.Map;

import kd.macc.cad.common.base.CollectReportContext;

/** The shared state of one cost object generation run. */
public class CostObjectContext extends CollectReportContext {
    /**
     * An "error" key makes CostObjectCollection return right after the read check.
     */
    private final Map<String, String> responseInfo = new HashMap<>();
    private int addNum;

    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }

    public int getAddNum() {
        return addNum;
    }

    public void setAddNum(int addNum) {
        this.addNum = addNum;
    }
}
