// Stand-in for the host platform: the string store of one page, kept while the page is open.
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    /** The value, or null when absent. */
    String get(String key);

    void remove(String key);

    void putBigObject(String key, String value);

    String getBigObject(String key);
}
