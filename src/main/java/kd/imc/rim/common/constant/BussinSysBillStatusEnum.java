package kd.imc.rim.common.constant;

/**
 * Status of a bill in the calling business system (bussinSysBillStatus).
 */
public enum BussinSysBillStatusEnum {
    SAVE("0"),
    SUBMIT("1"),
    AUDIT("2"),
    DELETE("3");

    private final String code;

    BussinSysBillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** A bill may be created saved, submitted or audited, not deleted. */
    public static boolean isBillCreateStatus(String status) {
        // Null or any other code, DELETE included, gives false. The constant is on the left, so a
        // null status is allowed.
        return SAVE.code.equals(status) || SUBMIT.code.equals(status) || AUDIT.code.equals(status);
    }
}
