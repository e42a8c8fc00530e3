// Stand-in for the host platform's form data model (kd.bos); not the platform's code.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** Values of the page's data; a basedata field reads as the referenced row, entry fields by row index. */
public interface IDataModel {
    Object getValue(String field);

    Object getValue(String field, int rowIndex);

    void setValue(String field, Object value);

    void setValue(String field, Object value, int rowIndex);

    DynamicObject getDataEntity();

    void createNewData();
}
