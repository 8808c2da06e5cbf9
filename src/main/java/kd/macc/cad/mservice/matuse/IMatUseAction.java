package kd.macc.cad.mservice.matuse;

/** A step of the material usage collection; setContext comes before execute. */
public interface IMatUseAction {

    void execute();

    void setContext(MatUseContext matUseContext);
}
