package kd.imc.rim.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {
    /** The value as a BigDecimal; null or anything that is not a number gives zero. */
    public static BigDecimal transDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            // The text is trimmed first, so " 12.5 " gives 12.5, while "" or "abc" give zero.
            return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
