// Stand-in for the host platform's page cache interface (kd.bos); not the platform's code.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
