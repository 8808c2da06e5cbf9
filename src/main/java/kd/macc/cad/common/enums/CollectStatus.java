package kd.macc.cad.common.enums;

/** Status a collection report moves to; the code is what the report stores. */
public enum CollectStatus {
    REMIND("C");

    private final String value;

    CollectStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
