/*
 * Gives every resource usage step one shared ResourceUseContext, read through
 * getResourceUseContext, and two helpers: progress reporting under the run's progress id and
 * setting a target bill's material from its cost object.
 */
package kd.macc.cad.mservice.resourceuse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.helper.ProgressHelper;

/** A step of the resource usage collection; setContext comes before execute. */
public abstract class AbstractResourceUseAction {
    private ResourceUseContext resourceUseContext;

    protected abstract void doExecute();

    public void execute() {
        doExecute();
    }

    public void setContext(ResourceUseContext resourceUseContext) {
        this.resourceUseContext = resourceUseContext;
    }

    public ResourceUseContext getResourceUseContext() {
        return resourceUseContext;
    }

    protected void refreshProgress(String opContent, int nowComplete, int total, boolean isAddNum) {
        // Reads the progress id through the context's args, so both must be set before any
        // progress call.
        ProgressHelper.refreshProgress(resourceUseContext.getResourceUseArgs().getProgressId(), opContent, nowComplete, total, isAddNum);
    }

    /** The bill takes the product of its cost object. */
    protected void updateMaterialInfo(DynamicObject targetBill, DynamicObject costObject) {
        // Only the passed object's id is used; the material comes from the record loaded by that
        // id.
        DynamicObject product = BusinessDataServiceHelper.loadSingleFromCache(costObject.getLong("id"), "cad_costobject");
        targetBill.set("material", product.getLong("material.id"));
    }
}
