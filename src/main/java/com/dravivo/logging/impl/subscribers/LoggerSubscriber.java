package com.dravivo.logging.impl.subscribers;

import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogMessage;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.logging.impl.ExceptionBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class LoggerSubscriber is a {@link LogSubscriber} that uses a {@link java.util.logging.Logger} for its log
 * output. It formats the timestamp of a {@link LogMessage} through a {@link SimpleDateFormat}
 * (yyyy-MM-dd HH:mm:ss.SSS), and maps the {@link LogLevel} to a java.util.logging.Level.
 */
public class LoggerSubscriber extends LogSubscriber {
    /** Formats the timestamp of a message. */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ");

    /** The javalogger. */
    private final Logger javalogger = Logger.getLogger("M2EE");

    /**
     * Instantiates a new logger subscriber.
     *
     * @param name the name of the logger subscriber
     * @param level the loglevel of the logger subscriber; all messages with lower severity will be ignored. messages
     * with higher severity will be logged.
     */
    public LoggerSubscriber(String name, LogLevel level) {
        super(name, level);
    }

    @Override
    public void processMessage(LogMessage logMessage) {
        if (logMessage.message == null && logMessage.cause == null) {
            return;
        }

        // This timestamp is part of the text only. java.util.logging also stamps each record with
        // its own time.
        String date = sdf.format(new Date(logMessage.timestamp));

        if (logMessage.message != null) {
            StringBuilder line = new StringBuilder();
            line.append(date);
            line.append(logMessage.level.toString()).append(" - ");
            line.append(logMessage.prefix).append(": ");
            line.append(logMessage.message.toString());

            // The message and the cause go out as two separate records at the same level.
            javalogger.log(getLogLevel(logMessage.level), line.toString());
        }

        if (logMessage.cause != null) {
            StringBuilder line = new StringBuilder();
            line.append(date);
            line.append(logMessage.level.toString()).append(" - ");
            line.append(logMessage.prefix).append(": ");
            ExceptionBuilder.buildException(line, logMessage.cause);

            javalogger.log(getLogLevel(logMessage.level), line.toString());

        }
    }

    public String getDescription() {
        return "Logging to java.util.logging.Logger with name " + javalogger.getName();
    }

    /**
     * Maps our {@link LogLevel} to the {@link java.util.logging.Level}.
     *
     * @param logLevel the Dravivo Log level
     * @return the corresponding java Log level
     * @throws IllegalArgumentException when the {@link LogLevel} has no mapping.
     */
    private Level getLogLevel(LogLevel logLevel) {
        // DEBUG and TRACE map to FINER and FINEST, which are below the INFO threshold of the
        // default java.util.logging configuration. They appear only if the "M2EE" logger and its
        // handlers are set lower.
        switch (logLevel) {
        case CRITICAL:
            return Level.SEVERE;
        case DEBUG:
            return Level.FINER;
        case ERROR:
            return Level.SEVERE;
        case INFO:
            return Level.INFO;
        // NONE maps to SEVERE, like ERROR and CRITICAL.
        case NONE:
            return Level.SEVERE;
        case TRACE:
            return Level.FINEST;
        case WARNING:
            return Level.WARNING;
        default:
            // Reached only for a LogLevel constant not listed above.
            throw new IllegalArgumentException("Invalid loglevel specified for logger");
        }
    }
}
