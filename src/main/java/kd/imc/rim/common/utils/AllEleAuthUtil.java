package kd.imc.rim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AllEleAuthUtil {
    /** The electronic-invoice platform account configured for that tax number, null when none. */
    public static String getAllEaccount(String taxNo) {
        DynamicObject row = QueryServiceHelper.queryOne("rim_all_ele_config", "account",
                new QFilter("tax_no", "=", taxNo).toArray());
        // No config row gives null, and callers pass that null on as the account.
        return row == null ? null : row.getString("account");
    }
}
