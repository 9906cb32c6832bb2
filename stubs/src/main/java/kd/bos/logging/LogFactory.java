// Stand-in for the host platform's log factory, for running here: logs go to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                log(logger, Level.INFO, message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                log(logger, Level.WARNING, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                log(logger, Level.SEVERE, message, args);
            }
        };
    }

    private static void log(Logger logger, Level level, String message, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        int count = args == null ? 0 : args.length;
        Throwable thrown = null;
        if (count > 0 && args[count - 1] instanceof Throwable) {
            thrown = (Throwable) args[--count];
        }
        StringBuilder text = new StringBuilder();
        int start = 0;
        for (int i = 0; i < count; i++) {
            int brace = message.indexOf("{}", start);
            if (brace < 0) {
                break;
            }
            text.append(message, start, brace).append(args[i]);
            start = brace + 2;
        }
        text.append(message.substring(start));
        logger.logp(level, logger.getName(), null, text.toString(), thrown);
    }
}
