package kd.imc.rim.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionUtils {
    /** The orgs where the current user holds permItem on entity (the view's app). */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entity, String permItem) {
        // The user id is text in the request context and must parse as a long. The app comes from
        // the view's show parameter.
        return PermissionServiceHelper.getAllPermOrgs(Long.parseLong(RequestContext.get().getUserId()),
                view.getFormShowParameter().getAppId(), entity, permItem);
    }
}
