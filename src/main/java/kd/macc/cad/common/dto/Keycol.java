package kd.macc.cad.common.dto;

/** A calculation key: the joined dimension values and the id of its cad_calckey row. */
public class Keycol {
    private final String keycol;
    private final long id;

    public Keycol(String keycol, long id) {
        this.keycol = keycol;
        this.id = id;
    }

    public String getKeycol() {
        return keycol;
    }

    public long getId() {
        return id;
    }
}
