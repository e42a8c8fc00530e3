package kd.imc.rim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UUID {
    /** A random UUID as 32 hex characters. */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The next number of that entity with that prefix: prefix plus a 4-digit sequence one above the highest in use
     * or last handed out (kept in the cache under cacheKey), e.g. FPYDW202401010001.
     */
    public static synchronized String getNumber(String prefix, String cacheKey, String entity) {
        // Each prefix gets its own cache entry, so sequences for different prefixes never mix.
        String key = cacheKey + prefix;
        // Starting from the cached last number keeps a number that was handed out but not yet
        // saved from being issued again.
        int max = (int) BigDecimalUtil.transDecimal(CacheHelper.get(key)).longValue();
        for (DynamicObject row : QueryServiceHelper.query(entity, "number",
                new QFilter("number", "like", prefix + "%").toArray())) {
            String number = row.getString("number");
            // Only purely numeric suffixes count. With prefix FPYDW20240101, the number
            // FPYDW202401010007 gives 7, and the next number is ...0008.
            String seq = number == null || !number.startsWith(prefix) ? "" : number.substring(prefix.length());
            if (seq.matches("\\d+")) {
                max = Math.max(max, Integer.parseInt(seq));
            }
        }
        CacheHelper.put(key, String.valueOf(max + 1), 86400);
        // %04d pads to four digits. Past 9999 the sequence grows to five digits.
        return prefix + String.format("%04d", max + 1);
    }
}
