/*
 * Looks up one module setting by group and key and returns its value text, or null when no row
 * matches.
 */
package kd.imc.rim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The module's settings: rows of rim_config (group, key, value).
 */
public class ImcConfigUtil {
    public static String getValue(String group, String key) {
        DynamicObject row = QueryServiceHelper.queryOne("rim_config", "value",
                new QFilter("group", "=", group).and("key", "=", key).toArray());
        // A missing row yields null, so callers must handle a setting that was never configured.
        return row == null ? null : row.getString("value");
    }
}
