/*
 * Gives each work quantity step the run's WorkQtyContext and progress reporting under that run's
 * progress id.
 */
package kd.macc.cad.mservice.workqty;

import kd.macc.cad.common.helper.ProgressHelper;

/** A step of the work quantity collection; setContext comes before execute. */
public abstract class AbstractWorkQtyAction {
    private WorkQtyContext workQtyContext;

    protected abstract void doExecute();

    public void execute() {
        doExecute();
    }

    public void setContext(WorkQtyContext workQtyContext) {
        this.workQtyContext = workQtyContext;
    }

    public WorkQtyContext getWorkQtyContext() {
        return workQtyContext;
    }

    protected void refreshProgress(String opContent, int nowComplete, int total, boolean isAddNum) {
        // The id comes through the context's args, so setContext with a context holding args must
        // come first.
        ProgressHelper.refreshProgress(workQtyContext.getWorkQtyArgs().getProgressId(), opContent, nowComplete, total, isAddNum);
    }
}
