// Stand-in for the host platform: loggers writing to standard error. Info lines appear only when
// the system property kd.log is "info"; warnings and errors always.
package kd.bos.logging;

public class LogFactory {
    private static final boolean INFO = "info".equals(System.getProperty("kd.log"));

    public static Log getLog(Class<?> cls) {
        String name = cls.getSimpleName();
        return new Log() {
            public void info(String msg, Object... args) {
                if (INFO) {
                    write("INFO", msg, args);
                }
            }

            public void warn(String msg, Object... args) {
                write("WARN", msg, args);
            }

            public void error(String msg, Object... args) {
                write("ERROR", msg, args);
            }

            public void error(Throwable t) {
                // Only the throwable's text is printed, without the stack trace that the
                // platform's logger records for an error.
                write("ERROR", String.valueOf(t));
            }

            public boolean isInfoEnabled() {
                return INFO;
            }

            private void write(String level, String msg, Object... args) {
                StringBuilder sb = new StringBuilder(String.valueOf(msg));
                for (Object a : args == null ? new Object[0] : args) {
                    int at = sb.indexOf("{}");
                    if (at >= 0) {
                        sb.replace(at, at + 2, String.valueOf(a));
                    } else if (a instanceof Throwable) {
                        sb.append(' ').append(a);
                    }
                }
                System.err.println(level + " " + name + " " + sb);
            }
        };
    }
}
