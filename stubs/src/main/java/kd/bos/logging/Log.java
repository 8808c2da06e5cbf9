// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(Throwable t);

    boolean isInfoEnabled();
}
