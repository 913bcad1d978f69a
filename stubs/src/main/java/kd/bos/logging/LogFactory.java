// Stand-in for the host platform: loggers writing to stderr. Errors and warnings always; info and
// debug only when the system property kd.log is set.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private static boolean verbose() {
            return System.getProperty("kd.log") != null;
        }

        private void write(String level, String format, Object... args) {
            StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
            String text = String.valueOf(format);
            int argIndex = 0;
            int at;
            while (args != null && argIndex < args.length && (at = text.indexOf("{}")) >= 0) {
                text = text.substring(0, at) + args[argIndex++] + text.substring(at + 2);
            }
            sb.append(text);
            System.err.println(sb);
            // Stack traces print only when kd.log is set, so by default an error shows just the
            // Throwable's text.
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable && verbose()) {
                ((Throwable) args[args.length - 1]).printStackTrace();
            }
        }

        @Override
        public void info(String msg) {
            if (verbose()) {
                write("INFO", msg);
            }
        }

        @Override
        public void info(String format, Object... args) {
            if (verbose()) {
                write("INFO", format, args);
            }
        }

        @Override
        public void warn(String msg) {
            write("WARN", msg);
        }

        @Override
        public void error(String msg) {
            write("ERROR", msg);
        }

        @Override
        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), t);
        }

        @Override
        public void error(String msg, Throwable t) {
            write("ERROR", msg + " " + t, t);
        }

        @Override
        public void error(String format, Object... args) {
            write("ERROR", format, args);
        }

        @Override
        public void debug(String msg) {
            // Debug prints as INFO, with no separate debug level in this stub.
            info(msg);
        }
    }
}
