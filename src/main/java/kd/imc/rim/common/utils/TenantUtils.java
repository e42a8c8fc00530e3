package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Organisations and the enterprises (rim_enterprise_info: org, name, tax_no) behind them.
 */
public class TenantUtils {
    /** The org with that number (bos_org), else the org of the enterprise with that tax number; null when none. */
    public static Long getOrgByNumberOrTaxNo(String orgNumber, String taxNo) {
        // The org number takes precedence. The tax number is consulted only when the number is
        // empty or matches no org.
        if (StringUtils.isNotEmpty(orgNumber)) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", orgNumber).toArray());
            if (org != null) {
                return org.getLong("id");
            }
        }
        if (StringUtils.isNotEmpty(taxNo)) {
            DynamicObject info = QueryServiceHelper.queryOne("rim_enterprise_info", "org", new QFilter("tax_no", "=", taxNo).toArray());
            if (info != null) {
                return info.getLong("org");
            }
        }
        // Also returned when both arguments are empty.
        return null;
    }

    /**
     * Returns null when the org has no enterprise row.
     */
    public static String getTaxNoByOrgId(Long orgId) {
        DynamicObject info = enterprise(orgId);
        return info == null ? null : info.getString("tax_no");
    }

    /** {"name", "taxNo"} of the org's enterprise, null when it has none. */
    public static Map<String, String> getCompanyNameAndTaxNoByOrgId(Long orgId) {
        DynamicObject info = enterprise(orgId);
        if (info == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>(2);
        map.put("name", info.getString("name"));
        map.put("taxNo", info.getString("tax_no"));
        return map;
    }

    private static DynamicObject enterprise(Long orgId) {
        // This lookup is shared by both methods above and fetches only name and tax_no.
        return QueryServiceHelper.queryOne("rim_enterprise_info", "name,tax_no", new QFilter("org", "=", orgId).toArray());
    }
}
