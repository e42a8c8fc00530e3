// Stand-in for the host platform's entity type: a name and the field definitions of its metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Meta;

public class DynamicObjectType {
    private final String name;
    private final JSONObject fields;

    public DynamicObjectType(String name) {
        this(name, Meta.fields(name));
    }

    public DynamicObjectType(String name, JSONObject fields) {
        this.name = name;
        this.fields = fields == null ? new JSONObject() : fields;
    }

    public String getName() {
        return name;
    }

    /** The field names the metadata declares. */
    public List<String> getProperties() {
        return new ArrayList<>(fields.keySet());
    }

    /** The definition of one field ({"kind":..., "entity":..., "fields":...}), or null. */
    public JSONObject getField(String field) {
        return fields.getJSONObject(field);
    }

    public String getKind(String field) {
        JSONObject def = getField(field);
        return def == null ? null : def.getString("kind");
    }
}
