package kd.macc.cad.common.enums;

/** Values of cost objects: business type by costing method, business status and origin type. */
public enum CostObjectEnum {
    BIZTYPE_SO("SO"),
    BIZTYPE_PZ("PZ"),
    BIZTYPE_FL("FL"),
    BIZTYPE_CU("CU"),
    BIZTYPE_RO("RO"),
    BIZSTATUS_UNSETTLE("A"),
    ORIGINYPE_CONFIG("1");

    private final String value;

    CostObjectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
