package kd.imc.rim.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * Result codes of the message API. "0003" is left out: the V2 API answers unexpected errors with it.
 */
public enum ErrorType {
    SUCCESS("0000", "成功"),
    FAIL("0001", "失败"),
    PARAM_ERROR("0002", "参数错误"),
    PARAM_NULL("0004", "参数为空");

    private final String code;
    private final String name;

    ErrorType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The Chinese name is the default text. The key ErrorType_<code>, e.g. ErrorType_0002,
        // selects its translation.
        return ResManager.loadKDString(name, "ErrorType_" + code, "imc-rim-formplugin");
    }
}
