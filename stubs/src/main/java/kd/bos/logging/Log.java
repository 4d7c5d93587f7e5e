// Stand-in of the host platform: a log.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void debug(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable e);

    void error(String message, Throwable e);

    boolean isInfoEnabled();
}
