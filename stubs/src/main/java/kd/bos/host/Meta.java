// Stand-in for the host platform's metadata service: reads the plain JSON files under metadata/ on the class path.
package kd.bos.host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

public class Meta {
    private static final JSONObject NONE = new JSONObject();
    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    /** The metadata of a form or entity, or null when no file describes it. */
    public static JSONObject get(String id) {
        if (id == null) {
            return null;
        }
        JSONObject meta = CACHE.computeIfAbsent(id, Meta::read);
        return meta == NONE ? null : meta;
    }

    /** The field definitions of an entity or form, following "entity" when the form has none of its own. */
    public static JSONObject fields(String id) {
        JSONObject meta = get(id);
        if (meta == null) {
            return new JSONObject();
        }
        JSONObject fields = meta.getJSONObject("fields");
        if (fields == null && meta.getString("entity") != null && !id.equals(meta.getString("entity"))) {
            return fields(meta.getString("entity"));
        }
        return fields == null ? new JSONObject() : fields;
    }

    private static JSONObject read(String id) {
        try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + id + ".json")) {
            if (in == null) {
                return NONE;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return JSONObject.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("metadata " + id, e);
        }
    }
}
