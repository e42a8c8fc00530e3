package kd.imc.rim.common.constant;

/**
 * How an invoice was collected on the PC.
 */
public enum CollectTypeEnum {
    /**
     * Codes are strings. Compare them with getCode(), never with the ordinal.
     */
    PC_INPUT("1"),
    PC_SCAN_GUN("2");

    private final String code;

    CollectTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
