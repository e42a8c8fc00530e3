package kd.imc.rim.common.constant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeductionConstant {
    /** The receiving channel (dk_type) of the enterprise with that tax number, null when none. */
    public static String getDkType(String taxNo) {
        DynamicObject row = QueryServiceHelper.queryOne("rim_enterprise_info", "dk_type",
                new QFilter("tax_no", "=", taxNo).toArray());
        // With no enterprise row the result is null, not an empty string, so callers check for
        // null.
        return row == null ? null : row.getString("dk_type");
    }
}
