package kd.imc.rim.common.constant;

/**
 * Holds only shared key constants and no state.
 */
public class InvoiceSaveConstant {
    /** Key of the operating user's id in page and save parameters. */
    public static final String OPERATE_USER_ID = "operate_user_id";
}
