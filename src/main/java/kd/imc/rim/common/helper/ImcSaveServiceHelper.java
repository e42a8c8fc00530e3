/*
 * Passes the given objects unchanged to SaveServiceHelper.save in one call.
 */
package kd.imc.rim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ImcSaveServiceHelper {
    public static void save(DynamicObject... objects) {
        SaveServiceHelper.save(objects);
    }
}
