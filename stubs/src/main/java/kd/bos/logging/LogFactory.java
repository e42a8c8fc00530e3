// Stand-in for the host platform's logger factory (kd.bos); not the platform's code.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
