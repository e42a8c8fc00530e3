/*
 * Reports whether multi-tenant mode is on; a missing setting counts as off.
 */
package kd.imc.rim.common.multitenant.service;

import kd.imc.rim.common.utils.ImcConfigUtil;

public class MultiTenantService {

    /** Setting rim / multi_tenant is "1". */
    public boolean isMultiTenant() {
        return "1".equals(ImcConfigUtil.getValue("rim", "multi_tenant"));
    }
}
