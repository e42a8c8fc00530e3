// Stand-in for the host platform's permission service (kd.bos); not the platform's code.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rows in the store: perm_user_item (user, entity, perm_item) grants an item on an entity; perm_user_org
 * (user, org) lists the user's orgs. A user without perm_user_org rows has all orgs.
 */
public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        if (!QueryServiceHelper.exists("perm_user_item", new QFilter("user", "=", userId)
                .and("entity", "=", entity).and("perm_item", "=", permItem).toArray())) {
            return new HasPermOrgResult(false, orgs);
        }
        for (DynamicObject row : QueryServiceHelper.query("perm_user_org", "org",
                new QFilter("user", "=", userId).toArray())) {
            orgs.add(row.getLong("org"));
        }
        return new HasPermOrgResult(orgs.isEmpty(), orgs);
    }

    public static boolean checkPermission(long userId, long orgId, String entity, String permItem) {
        HasPermOrgResult result = getAllPermOrgs(userId, null, entity, permItem);
        return result.hasAllOrgPerm() || result.getHasPermOrgs().contains(orgId);
    }
}
