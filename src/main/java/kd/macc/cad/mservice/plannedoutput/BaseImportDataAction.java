package kd.macc.cad.mservice.plannedoutput;

import kd.macc.cad.common.helper.ProgressHelper;

/** A step of the planned output collection; setContext comes before execute. */
public abstract class BaseImportDataAction {
    private PlannedContext plannedContext;

    protected abstract void doExecute();

    public void execute() {
        doExecute();
    }

    public void setContext(PlannedContext plannedContext) {
        this.plannedContext = plannedContext;
    }

    public PlannedContext getPlannedContext() {
        return plannedContext;
    }

    protected void refreshProgress(String opContent, int nowComplete, int total, boolean isAddNum) {
        ProgressHelper.refreshProgress(plannedContext.getPlannedArgs().getProgressId(), opContent, nowComplete, total, isAddNum);
    }
}
