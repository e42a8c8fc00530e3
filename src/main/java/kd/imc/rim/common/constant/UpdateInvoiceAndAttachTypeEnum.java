/*
 * Pairs each update code with whether it applies to invoices or to attachments, so the same codes
 * 1, 2 and 3 mean add, replace-all and delete for either kind. The two is-checks look a code up
 * within one kind only, so any other string, null included, matches nothing and both return false.
 */
package kd.imc.rim.common.constant;

/**
 * How a bill update treats the invoices (invoiceUpdateType) and the attachments (attachmentUpdateType) it carries.
 */
public enum UpdateInvoiceAndAttachTypeEnum {
    INVOICE_ADD("1", true),
    INVOICE_REPLACE_ALL("2", true),
    INVOICE_DELETE("3", true),
    ATTACH_ADD("1", false),
    ATTACH_REPLACE_ALL("2", false),
    ATTACH_DELETE("3", false);

    private final String code;
    private final boolean invoice;

    UpdateInvoiceAndAttachTypeEnum(String code, boolean invoice) {
        this.code = code;
        this.invoice = invoice;
    }

    public String getCode() {
        return code;
    }

    public static boolean isUpdateInvoiceType(String type) {
        return find(type, true) != null;
    }

    public static boolean isUpdateAttachType(String type) {
        return find(type, false) != null;
    }

    private static UpdateInvoiceAndAttachTypeEnum find(String type, boolean invoice) {
        for (UpdateInvoiceAndAttachTypeEnum e : values()) {
            // Calling equals on the constant's code, not on the argument, keeps a null type from
            // throwing.
            if (e.invoice == invoice && e.code.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
