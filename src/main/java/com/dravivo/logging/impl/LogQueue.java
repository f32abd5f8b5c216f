/*
 * Messages from LogNode calls pass through this queue to their subscribers. put drops NONE
 * messages, also records CRITICAL ones in a separate list, and enqueues the rest. run takes them
 * in order on its own thread and hands each to its node's publish, until a message with a null
 * level arrives. When publishing fails, string messages go straight to the error handler; other
 * messages become a WARNING published on the logger node, with the error handler as the fallback.
 */
package com.dravivo.logging.impl;

import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class LogQueue implements Runnable {
    private final BlockingQueue<LogMessage> logQueue = new LinkedBlockingQueue<>();
    private final List<LogMessage> criticalMessages = Collections.synchronizedList(new ArrayList<>());
    /**
     * The logger node is fetched only when a failure happens, because LogManager builds this queue
     * before its own Logging node exists.
     */
    private final Supplier<LogNode> getLoggerNode;
    private final BiConsumer<String, Exception> errorHandler;

    public LogQueue(Supplier<LogNode> getLoggerNode) {
        this(getLoggerNode, LogQueue::onFatalError);
    }

    /**
     * The error handler can be replaced here; the public constructor uses onFatalError, which
     * prints to standard error.
     */
    LogQueue(Supplier<LogNode> getLoggerNode, BiConsumer<String, Exception> errorHandler) {
        this.getLoggerNode = getLoggerNode;
        this.errorHandler = errorHandler;
    }

    @Override
    public void run() {
        try {
            // a message without a level signals the end of processing
            LogMessage logMessage = logQueue.take();
            // Messages queued after the null-level marker are never taken.
            while (logMessage.level != null) {
                publish(logMessage);
                logMessage = logQueue.take();
            }
        } catch (InterruptedException ex) {
            throw new RuntimeException("Failed to take log message from the queue", ex);
        } catch (Exception ex) {
            // This catch sees only exceptions that publish does not catch itself, such as the cast
            // below or one thrown by the error handler; either one ends the thread.
            throw new RuntimeException("Failed to publish log message", ex);
        }
    }

    private void publish(LogMessage logMessage) {
        LogNode logNode = (LogNode) logMessage.node;
        try {
            logNode.publish(logMessage);
        } catch (Exception ex) {
            if (logMessage.message instanceof String) {
                errorHandler.accept("Error logging string message. Maybe there is something wrong with your environment. Please check the stack trace.", ex);
            } else {
                String msgClassName = logMessage.message == null ? "null"
                        : logMessage.message.getClass().getName();
                String msg = "Error during logging of a message of the following type: " + msgClassName;
                LogMessage message = new LogMessage(logNode, LogLevel.WARNING, msg, ex);

                try {
                    // The warning is published at once instead of being queued, and the Logging
                    // node sets its own name as the prefix.
                    getLoggerNode.get().publish(message);
                } catch (Exception ex2) {
                    errorHandler.accept("Error logging message. Maybe there is something wrong with your environment. Please check the stack trace.", ex);
                }
            }
        }
    }

    public void put(LogMessage message) {
        if (message.level == LogLevel.NONE) {
            return;
        }
        try {
            if (message.level == LogLevel.CRITICAL) {
                // Critical messages are also kept in this list, which getCriticalMessages reads.
                criticalMessages.add(message);
            }
            logQueue.put(message);
        } catch (InterruptedException ex) {
            throw new RuntimeException("Failed to put log message into the queue", ex);
        }
    }

    public List<LogMessage> getCriticalMessages() {
        // A copy lets callers iterate without holding the synchronized list's lock.
        return new ArrayList<>(criticalMessages);
    }

    private static void onFatalError(final String msg, final Exception ex) {
        System.err.println(msg);
        ex.printStackTrace();
    }
}
