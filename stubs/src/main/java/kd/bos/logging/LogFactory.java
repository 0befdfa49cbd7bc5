package kd.bos.logging;

/**
 * Stand-in of the platform's log factory: lines go to standard error, "{}" filled with the arguments.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                print("INFO", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                print("ERROR", message, args);
            }

            @Override
            public void error(String message, Throwable t) {
                // The platform's log writes the stack trace; this stub prints only the throwable's
                // toString, here and in error(Throwable).
                print("ERROR", message + ": " + t, null);
            }

            @Override
            public void error(Throwable t) {
                print("ERROR", String.valueOf(t), null);
            }

            private void print(String level, String message, Object[] args) {
                StringBuilder sb = new StringBuilder(String.valueOf(message));
                for (int i = 0, at = sb.indexOf("{}"); args != null && i < args.length && at >= 0; i++) {
                    String arg = String.valueOf(args[i]);
                    sb.replace(at, at + 2, arg);
                    at = sb.indexOf("{}", at + arg.length());
                }
                System.err.println(level + " " + name + " " + sb);
            }
        };
    }
}
