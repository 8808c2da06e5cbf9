/*
 * Holds the context of a collection step. Subclasses do their work in doExecute, and execute
 * simply calls it.
 */
package kd.macc.cad.mservice.diycostdriver;

import kd.macc.cad.common.helper.ProgressHelper;

/** A step of the self-defined cost driver collection; setContext comes before execute. */
public abstract class AbstractDiyCostDriverAction {
    private DiyCostDriverContext diyCostDriverContext;

    protected abstract void doExecute();

    public void execute() {
        doExecute();
    }

    public void setContext(DiyCostDriverContext diyCostDriverContext) {
        this.diyCostDriverContext = diyCostDriverContext;
    }

    public DiyCostDriverContext getDiyCostDriverContext() {
        return diyCostDriverContext;
    }

    /**
     * Reads the progress id from the context's args, so setContext with args set must come first.
     */
    protected void refreshProgress(String opContent, int nowComplete, int total, boolean isAddNum) {
        ProgressHelper.refreshProgress(diyCostDriverContext.getDiyCostDriverArgs().getProgressId(), opContent, nowComplete, total, isAddNum);
    }
}
