/*
 * Helpers for the invoice-collection page. They read the parameters the page stored as JSON in its
 * page cache, fall back to the current request's org and user when those parameters lack positive
 * ids, and look up users and the collection config. getBusinessParam combines the cached
 * parameters with a collect type into one request parameter object.
 */
package kd.imc.rim.common.invoice.fpzs;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/** The invoice-collection page's parameters, kept as JSON in its page cache under fpzs_param_cache. */
public class FpzsMainService {
    public static final String PARAM_CACHE = "fpzs_param_cache";

    /** (id, name) of that bos_user; null when absent. */
    public static Pair<String, String> getUser(String userId, String type) {
        // Non-numeric ids are never queried, so null comes back both for them and for ids with no
        // user.
        DynamicObject user = StringUtils.isNumeric(userId) ? QueryServiceHelper.queryOne("bos_user", "id,name",
                new QFilter("id", "=", Long.valueOf(userId)).toArray()) : null;
        return user == null ? null : Pair.of(user.getString("id"), user.getString("name"));
    }

    public static Map<String, Object> getCustomParam(AbstractFormPlugin plugin) {
        return getCustomParam(plugin.getView().getPageId());
    }

    public static Map<String, Object> getCustomParam(String pageId) {
        String json = new PageCache(pageId).get(PARAM_CACHE);
        // An empty or absent cache entry gives a new empty map instead of null.
        return StringUtils.isEmpty(json) ? new HashMap<>() : JSONObject.parseObject(json);
    }

    public static JSONObject getBusinessParam(String pageId, String collectType) {
        Map<String, Object> custom = getCustomParam(pageId);
        // transDecimal turns a missing or non-numeric orgId into zero, which falls back to the
        // request's org.
        long orgId = BigDecimalUtil.transDecimal(custom.get("orgId")).longValue();
        JSONObject param = new JSONObject();
        param.put("orgId", orgId > 0L ? orgId : RequestContext.get().getOrgId());
        param.put("rim_user", getUserId(custom));
        param.put("billType", custom.get("billType"));
        param.put("collectType", collectType);
        return param;
    }

    public static DynamicObject getConfigObj(String billType, Long orgId) {
        return QueryServiceHelper.queryOne("rim_fpzs_config", "id,qrcode_type",
                new QFilter("org", "=", orgId).and("bill_type", "=", billType).toArray());
    }

    /** rim_user when positive, else the current user. */
    public static Long getUserId(Map<String, Object> customParams) {
        // For example, "0", a missing value or "abc" all give the current user, while "1001" gives
        // 1001.
        long rimUser = BigDecimalUtil.transDecimal(customParams.get("rim_user")).longValue();
        return rimUser > 0L ? rimUser : RequestContext.get().getCurrUserId();
    }
}
