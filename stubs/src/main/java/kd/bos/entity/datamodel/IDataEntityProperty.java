// Stand-in for the host platform's entity property (kd.bos); not the platform's code.
package kd.bos.entity.datamodel;

public interface IDataEntityProperty {
    String getName();
}
