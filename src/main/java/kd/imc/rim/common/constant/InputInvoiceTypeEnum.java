package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.List;

/**
 * Invoice types (rim_invoice.invoice_type) and the type name the invoice cloud uses for each.
 */
public enum InputInvoiceTypeEnum {
    ELECTRIC_ORDINARY(1L, "electric_ordinary"),
    ELECTRIC_SPECIAL(2L, "electric_special"),
    AIR_ELE_INVOICE(3L, "air_electric"),
    TRAIN_ELE_INVOICE(4L, "train_electric"),
    OVERSEA_INVOICE(5L, "oversea");

    private final Long code;
    private final String awsType;

    InputInvoiceTypeEnum(Long code, String awsType) {
        this.code = code;
        this.awsType = awsType;
    }

    public Long getCode() {
        return code;
    }

    /** The cloud's type name of that invoice type, null when unknown. */
    public static String getAwsType(Long code) {
        for (InputInvoiceTypeEnum e : values()) {
            // The constant is compared first, so a null code matches nothing and the result is
            // null.
            if (e.code.equals(code)) {
                return e.awsType;
            }
        }
        return null;
    }

    /** The types whose input tax can be deducted. */
    public static List<Long> getDeductionAllTypes() {
        // Builds a new fixed-size list on each call. Electric ordinary and oversea are not in it,
        // so contains(5L) is false.
        return Arrays.asList(ELECTRIC_SPECIAL.code, AIR_ELE_INVOICE.code, TRAIN_ELE_INVOICE.code);
    }
}
