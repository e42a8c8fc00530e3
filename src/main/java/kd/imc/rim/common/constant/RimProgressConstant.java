package kd.imc.rim.common.constant;

public class RimProgressConstant {
    /** Custom parameters the progress page cannot start without. */
    public static final String[] mustHaveParam = {"batchNolist", "entityName", "statusFieldName",
            "handlingStatusList", "filterFieldName"};
}
