package kd.macc.cad.algox.constants;

/** How an allocation of several bills ended. */
public enum AllocResultEnum {
    ALLSUCCESS("1"),
    PartSUCCESS("2"),
    Failure("3");

    private final String result;

    AllocResultEnum(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
