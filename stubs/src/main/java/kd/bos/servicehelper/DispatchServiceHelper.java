// Stand-in for the host platform's service dispatch (kd.bos): answers the ledger application's two calls from
// stand-in rows in the store; not the platform's code.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        if (!"fi.ai.DapQueryDataService".equals(cloud + "." + app + "." + service)) {
            throw new KDBizException("no such service: " + service);
        }
        if ("getCanBuildVoucherBillNames".equals(method)) {
            // rim_config row gl / can_build_voucher_bills: a comma list of bill entities; null when absent
            DynamicObject row = QueryServiceHelper.queryOne("rim_config", "value",
                    new QFilter("group", "=", "gl").and("key", "=", "can_build_voucher_bills").toArray());
            if (row == null) {
                return null;
            }
            Set<String> names = new HashSet<>();
            for (String name : String.valueOf(row.getString("value")).split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
            return names;
        }
        if ("getVoucherInfoFormBill".equals(method)) {
            // bill id -> ids of the gl_voucher rows built from that bill of entity args[0]
            Map<Long, Set<Long>> result = new HashMap<>();
            for (DynamicObject row : QueryServiceHelper.query("gl_voucher", "id,sourcebillid",
                    new QFilter("sourcebill", "=", args[0]).and("sourcebillid", "in", args[1]).toArray())) {
                result.computeIfAbsent(row.getLong("sourcebillid"), k -> new HashSet<>()).add(row.getLong("id"));
            }
            return result;
        }
        throw new KDBizException("no such method: " + method);
    }
}
