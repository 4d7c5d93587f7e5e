// Stand-in of the host platform: warnings and errors go to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void print(String level, String message, Object... args) {
                StringBuilder s = new StringBuilder(level).append(' ').append(name).append(": ").append(message);
                for (Object a : args) {
                    s.append(' ').append(a);
                }
                System.err.println(s);
            }

            // In this stub, info and debug messages are dropped even though isInfoEnabled answers
            // true; the platform's log writes them out where its level allows.
            @Override
            public void info(String message, Object... args) {
            }

            @Override
            public void warn(String message, Object... args) {
                print("WARN", message, args);
            }

            @Override
            public void debug(String message, Object... args) {
            }

            @Override
            public void error(String message, Object... args) {
                print("ERROR", message, args);
            }

            @Override
            public void error(Throwable e) {
                print("ERROR", String.valueOf(e));
            }

            @Override
            public void error(String message, Throwable e) {
                print("ERROR", message, e);
            }

            @Override
            public boolean isInfoEnabled() {
                return true;
            }
        };
    }
}
