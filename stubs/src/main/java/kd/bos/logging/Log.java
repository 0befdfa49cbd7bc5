package kd.bos.logging;

/**
 * Stand-in of the platform's log.
 */
public interface Log {

    void info(String message, Object... args);

    void error(String message, Object... args);

    void error(String message, Throwable t);

    void error(Throwable t);
}
