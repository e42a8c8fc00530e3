// Stand-in for the host platform's form data model; not the platform's code.
package kd.bos.host;

import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/** The page's data: one row of its entity. A changed value is announced to the plug-in (propertyChanged). */
public class Model implements IDataModel {
    private final View view;
    private DynamicObject data;

    Model(View view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    @Override
    public Object getValue(String field) {
        return getValue(field, -1);
    }

    @Override
    public Object getValue(String field, int rowIndex) {
        DynamicObject row = rowOf(field, rowIndex, false);
        if (row == null) {
            return null;
        }
        return "basedata".equals(row.getDataEntityType().getKind(field)) ? row.getDynamicObject(field) : row.get(field);
    }

    @Override
    public void setValue(String field, Object value) {
        setValue(field, value, -1);
    }

    @Override
    public void setValue(String field, Object value, int rowIndex) {
        DynamicObject row = rowOf(field, rowIndex, true);
        Object before = row.get(field);
        Object oldValue = getValue(field, rowIndex);
        row.set(field, value);
        if (!Objects.equals(before, row.get(field))) {
            ChangeData change = new ChangeData(Math.max(rowIndex, 0), oldValue, getValue(field, rowIndex));
            view.plugin.propertyChanged(new PropertyChangedArgs(() -> field, new ChangeData[]{change}));
        }
    }

    /** The row holding the field: the data itself, or row rowIndex of the entry declaring it (added when missing). */
    private DynamicObject rowOf(String field, int rowIndex, boolean create) {
        DynamicObjectType type = data.getDataEntityType();
        if (type.getField(field) != null) {
            return data;
        }
        for (String name : type.getProperties()) {
            JSONObject entryFields = type.getField(name).getJSONObject("fields");
            if ("entry".equals(type.getKind(name)) && entryFields != null && entryFields.containsKey(field)) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(name);
                int index = Math.max(rowIndex, 0);
                while (create && rows.size() <= index) {
                    rows.addNew();
                }
                return index < rows.size() ? rows.get(index) : null;
            }
        }
        return data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(view.getEntityId());
    }

    /** Reads the saved row again (refresh); new data stays as it is. */
    void reload() {
        long id = Long.parseLong(data.getPkValue().toString());
        DynamicObject saved = id == 0L ? null : Store.find(view.getEntityId(), id);
        if (saved != null) {
            data = saved;
        }
    }
}
