package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtil {
    /** The id of a basedata value: a row gives its pk, a number or text its value, null 0. */
    public static long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Blank text gives 0, like null. Text that is not a whole number throws
        // NumberFormatException.
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    /** A field value as text: decimals without trailing zeros, dates as yyyy-MM-dd, null as "". */
    public static String fieldToString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            // toPlainString keeps the result out of exponent form, e.g. 12.500 gives "12.5" and
            // 100.00 gives "100" rather than "1E+2".
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value, "yyyy-MM-dd");
        }
        return value.toString();
    }
}
