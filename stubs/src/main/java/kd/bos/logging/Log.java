// Stand-in for the host platform's logger (kd.bos); not the platform's code.
package kd.bos.logging;

import java.util.Arrays;

/** Quiet except for errors, which go to stderr. */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
    }

    public void error(String msg, Object... args) {
        System.err.println("ERROR " + name + ": " + msg + (args.length == 0 ? "" : " " + Arrays.toString(args)));
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                ((Throwable) arg).printStackTrace();
            }
        }
    }
}
