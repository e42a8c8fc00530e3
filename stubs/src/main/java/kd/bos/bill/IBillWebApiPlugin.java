// Stand-in for the host platform's bill web API plug-in interface (kd.bos); not the platform's code.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
    ApiResult doCustomService(Map<String, Object> params);
}
