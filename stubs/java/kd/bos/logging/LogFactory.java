package kd.bos.logging;

/**
 * Stand-in for the host platform: logs to standard error.
 */
public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            private void write(String level, String message, Object... args) {
                for (Object arg : args) {
                    message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                System.err.println(level + " " + owner.getSimpleName() + " - " + message);
            }
        };
    }
}
