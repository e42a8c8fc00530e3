// Stand-in for the host platform's resource texts (kd.bos); not the platform's code.
package kd.bos.dataentity.resource;

public class ResManager {
    /** The text itself; formatted only when arguments are given. */
    public static String loadKDString(String text, String key, String app, Object... args) {
        // Key and app are ignored here; the platform looks the text up by key.
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
