package kd.bos.logging;

/**
 * Stand-in for the host platform: a log; "{}" in a message takes the next argument.
 */
public interface Log {

    void info(String message, Object... args);

    void warn(String message, Object... args);
}
