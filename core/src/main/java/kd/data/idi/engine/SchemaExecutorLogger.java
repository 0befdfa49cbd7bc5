/*
 * A thin static wrapper around the platform log for schema execution, plus a debug switch that is
 * shared by every execution in the JVM because it is static.
 */
package kd.data.idi.engine;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 方案执行日志，写入平台日志
 */
public class SchemaExecutorLogger {

    private static final Log LOG = LogFactory.getLog(SchemaExecutorLogger.class);

    /**
     * 调试模式，由方案执行参数 debug 设置
     */
    public static boolean isDebug;

    public static void info(String message) {
        LOG.info(message);
    }

    /**
     * 按 String.format 格式化后记录
     */
    public static void info(String format, Object... args) {
        // The message is formatted before logging, so a format string that does not match its
        // arguments throws here instead of being logged.
        LOG.info(String.format(format, args));
    }

    public static void error(String message) {
        LOG.error(message);
    }

    public static void error(Throwable t) {
        LOG.error(t);
    }

    public static void error(String message, Throwable t) {
        LOG.error(message, t);
    }
}
