package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CommonUtils {
    private static final Log LOGGER = LogFactory.getLog(CommonUtils.class);

    /** The values of a multi-select text such as ",a,b," -> [a, b]. */
    public static List<String> getMultiValues(String text) {
        List<String> values = new ArrayList<>(8);
        if (text != null) {
            // Blank parts are dropped, so ",a,,b," and "a,b" give the same list.
            for (String value : text.split(",")) {
                if (!value.trim().isEmpty()) {
                    values.add(value.trim());
                }
            }
        }
        return values;
    }

    /** The invoice as shown to users: code-no, or just the no when there is no code. */
    public static String getInvoiceCodeNoGroup(String invoiceCode, String invoiceNo) {
        return StringUtils.isBlank(invoiceCode) ? invoiceNo : invoiceCode + "-" + invoiceNo;
    }

    /** Each time index reaches a multiple of size, waits for all the futures and clears the list. */
    public static void futureWait(List<Future<Boolean>> list, int size, int index) {
        // Index 0 also waits, since 0 % size is 0; a size of 0 throws ArithmeticException.
        if (index % size != 0) {
            return;
        }
        for (Future<Boolean> future : list) {
            try {
                future.get();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the remaining futures are still gone through
                // before the list is cleared.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // A failed task is only logged; its result is never returned.
                LOGGER.error("task failed", e);
            }
        }
        list.clear();
    }
}
