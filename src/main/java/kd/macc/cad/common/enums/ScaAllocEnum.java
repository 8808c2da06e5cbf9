package kd.macc.cad.common.enums;

/** Values of allocation bills: allocation status, use type and allocation type. */
public enum ScaAllocEnum {
    ALLOCSTATUS_NOTALLOC("0"),
    ALLOCSTATUS_ALLOC("1"),
    ALLOCSTATUS_CONFIRM("2"),
    USETYPE_DRIECT("1"),
    USETYPE_PUBLIC("2"),
    ALLOCTYP_AUTO("1");

    private final String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
