package com.dravivo.logging.impl.subscribers;

import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogMessage;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.logging.impl.ExceptionBuilder;
import com.dravivo.logging.impl.LogManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The Class ConsoleSubscriber prints log messages to the console.
 * <p/>
 * Messages below the severity ERROR are written to the System.out stream. Log messages of the severity ERROR or
 * higher are written to the System.err stream. They are prefixed by time stamp, level and the log node that emitted
 * the message.
 */

public class ConsoleSubscriber extends LogSubscriber {
    /** Formats the timestamp of a message. */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ");

    /** The log manager that initialized the subscriber. This is needed to unregister it if an error occurs writing to
     * the console. */
    private final LogManager logManager;

    /**
     * Set once the console streams report an error. From then on every message is dropped, and
     * nothing resets it.
     */
    private boolean trouble = false;

    /**
     * Instantiates a new console subscriber.
     *
     * @param name the name of the subscriber
     * @param level the loglevel of the subscriber; all messages with lower severity will be ignored. messages with
     * higher severity will be logged.
     * @param logManager the log manager object associated with this subscriber
     */
    public ConsoleSubscriber(String name, LogLevel level, LogManager logManager) {
        // The log manager is kept only so the subscriber can unregister itself after a console
        // write error.
        super(name, level);
        this.logManager = logManager;
    }

    @Override
    public void processMessage(LogMessage logMessage) {
        if (trouble) {
            return;
        }

        // There is nothing to print. A message with only a cause still prints the cause line.
        if (logMessage.message == null && logMessage.cause == null) {
            return;
        }

        // Both lines of one message share this timestamp, level and node prefix.
        String date = sdf.format(new Date(logMessage.timestamp));

        if (logMessage.message != null) {
            StringBuilder line = new StringBuilder();
            line.append(date);
            line.append(logMessage.level.toString()).append(" - ");
            line.append(logMessage.prefix).append(": ");
            line.append(logMessage.message.toString());

            // Enum compareTo follows declaration order. Every level declared before ERROR goes to
            // System.out; ERROR and all later levels go to System.err.
            if (logMessage.level.compareTo(LogLevel.ERROR) < 0) {
                System.out.println(line.toString());
            } else {
                System.err.println(line.toString());
            }
        }

        if (logMessage.cause != null) {
            StringBuilder line = new StringBuilder();
            line.append(date);
            line.append(logMessage.level.toString()).append(" - ");
            line.append(logMessage.prefix).append(": ");
            ExceptionBuilder.buildException(line, logMessage.cause);

            if (logMessage.level.compareTo(LogLevel.ERROR) < 0) {
                System.out.println(line.toString());
            } else {
                System.err.println(line.toString());
            }

        }

        // Check whether we can still write
        if (System.out.checkError() || System.err.checkError()) {
            // The flag is set before unregistering, so messages that still arrive are ignored.
            // checkError flushes the stream, and its error state stays set, so one failed write is
            // enough.
            this.trouble = true;
            logManager.removeLogSubscriber(this.getName());
        }

    }

    public String getDescription() {
        return "Logging to console";
    }

}
