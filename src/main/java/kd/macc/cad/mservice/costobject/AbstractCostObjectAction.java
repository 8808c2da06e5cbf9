package kd.macc.cad.mservice.costobject;

/** A step of the cost object generation; setContext comes before execute. */
public abstract class AbstractCostObjectAction {
    private CostObjectContext costObjectContext;

    protected abstract void doExecute();

    public void execute() {
        doExecute();
    }

    public void setContext(CostObjectContext costObjectContext) {
        this.costObjectContext = costObjectContext;
    }

    public CostObjectContext getCostObjectContext() {
        return costObjectContext;
    }
}
