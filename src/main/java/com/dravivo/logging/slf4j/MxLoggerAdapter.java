/*
 * Adapts an ILogNode to the SLF4J Logger interface so SLF4J callers write into the node. For each
 * level, every fixed-arity, Throwable and Marker overload packs its arguments into an Object array
 * and calls that level's varargs method. Only that varargs method formats the {} pattern with
 * SLF4J's MessageFormatter and hands the text and any extracted Throwable to the node. Because
 * these calls go through this, a subclass that overrides one varargs method changes every overload
 * of that level. Error, warn and info report themselves enabled unconditionally, while debug and
 * trace ask the node.
 */
package com.dravivo.logging.slf4j;

import com.dravivo.logging.ILogNode;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

public class MxLoggerAdapter implements Logger {

    /**
     * The node every message ends up in and the source of the name and of the debug and trace
     * switches; subclasses read it directly.
     */
    protected final ILogNode logger;

    public MxLoggerAdapter(ILogNode logger) {
        this.logger = logger;
    }

    @Override
    public String getName() {
        return this.logger.name();
    }

    @Override
    public void error(String message) {
        this.error(message, new Object[0]);
    }

    @Override
    public void error(String message, Throwable throwable) {
        // The throwable travels as the last array element; the formatter recognises a trailing
        // Throwable and returns it separately, so it reaches the node as the exception rather than
        // as text.
        this.error(message, new Object[]{throwable});
    }

    @Override
    public void error(Marker marker, String message) {
        // The marker is dropped here and in every other Marker overload; only the message and
        // arguments reach the node.
        this.error(message, new Object[0]);
    }

    @Override
    public void error(String message, Object object0) {
        this.error(message, new Object[]{object0});
    }

    @Override
    public void error(String message, Object object0, Object object1) {
        this.error(message, new Object[]{object0, object1});
    }

    @Override
    public void error(Marker marker, String message, Object object0) {
        this.error(message, new Object[]{object0});
    }

    @Override
    public void error(Marker marker, String message, Object... objects) {
        this.error(message, objects);
    }

    @Override
    public void error(Marker marker, String message, Throwable throwable) {
        this.error(message, new Object[]{message, throwable});
    }

    @Override
    public void error(Marker marker, String message, Object object0, Object object1) {
        this.error(message, new Object[]{object0, object1});
    }

    @Override
    public void error(String message, Object... arguments) {
        // MessageFormatter fills {} placeholders in order and returns a trailing Throwable as the
        // tuple's throwable, e.g. ("Lost {}", "conn-1", ex) gives "Lost conn-1" with ex attached.
        // An Error such as OutOfMemoryError goes to critical, while an Exception or a null
        // throwable, which fails instanceof, goes to error.
        FormattingTuple tuple = MessageFormatter.arrayFormat(message, arguments);
        // Critical logs on this ILogNode are only meant for irrecoverable errors. Handle errors as such
        if (tuple.getThrowable() instanceof Error)
            this.logger.critical(tuple.getMessage(), tuple.getThrowable());
        else
            this.logger.error(tuple.getMessage(), tuple.getThrowable());
    }

    @Override
    public boolean isErrorEnabled() {
        // Error, warn and info all answer true regardless of the node, so SLF4J callers that guard
        // with these checks always format and send their messages.
        return true;
    }

    @Override
    public boolean isErrorEnabled(Marker marker) {
        return true;
    }

    @Override
    public void warn(String message) {
        this.warn(message, new Object[0]);
    }

    @Override
    public void warn(String message, Throwable throwable) {
        this.warn(message, new Object[]{throwable});
    }

    @Override
    public void warn(Marker marker, String message) {
        this.warn(message, new Object[0]);
    }

    @Override
    public void warn(String message, Object object0) {
        this.warn(message, new Object[]{object0});
    }

    @Override
    public void warn(String message, Object object0, Object object1) {
        this.warn(message, new Object[]{object0, object1});
    }

    @Override
    public void warn(Marker marker, String message, Object object0) {
        this.warn(message, new Object[]{object0});
    }

    @Override
    public void warn(Marker marker, String message, Object... objects) {
        this.warn(message, objects);
    }

    @Override
    public void warn(Marker marker, String message, Throwable throwable) {
        this.warn(message, new Object[]{message, throwable});
    }

    @Override
    public void warn(Marker marker, String message, Object object0, Object object1) {
        this.warn(message, new Object[]{object0, object1});
    }

    @Override
    public void warn(String message, Object... arguments) {
        // Unlike debug and trace there is no enabled check first: the message is always formatted
        // and passed to the node's warn.
        FormattingTuple tuple = MessageFormatter.arrayFormat(message, arguments);
        this.logger.warn(tuple.getMessage(), tuple.getThrowable());
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        return true;
    }

    @Override
    public void info(String message) {
        this.info(message, new Object[0]);
    }

    @Override
    public void info(String message, Throwable throwable) {
        this.info(message, new Object[]{throwable});
    }

    @Override
    public void info(Marker marker, String message) {
        this.info(message, new Object[0]);
    }

    @Override
    public void info(String message, Object object0) {
        this.info(message, new Object[]{object0});
    }

    @Override
    public void info(String message, Object object0, Object object1) {
        this.info(message, new Object[]{object0, object1});
    }

    @Override
    public void info(Marker marker, String message, Object object0) {
        this.info(message, new Object[]{object0});
    }

    @Override
    public void info(Marker marker, String message, Object... objects) {
        this.info(message, objects);
    }

    @Override
    public void info(Marker marker, String message, Throwable throwable) {
        this.info(message, new Object[]{message, throwable});
    }

    @Override
    public void info(Marker marker, String message, Object object0, Object object1) {
        this.info(message, new Object[]{object0, object1});
    }

    @Override
    public void info(String message, Object... arguments) {
        // As with warn, formatting happens before any level check, and the result always goes to
        // the node's info.
        FormattingTuple tuple = MessageFormatter.arrayFormat(message, arguments);
        this.logger.info(tuple.getMessage(), tuple.getThrowable());
    }

    @Override
    public boolean isInfoEnabled() {
        return true;
    }

    @Override
    public boolean isInfoEnabled(Marker marker) {
        return true;
    }

    @Override
    public void debug(String message) {
        this.debug(message, new Object[0]);
    }

    @Override
    public void debug(String message, Throwable throwable) {
        this.debug(message, new Object[]{throwable});
    }

    @Override
    public void debug(Marker marker, String message) {
        this.debug(message, new Object[0]);
    }

    @Override
    public void debug(String message, Object object0) {
        this.debug(message, new Object[]{object0});
    }

    @Override
    public void debug(String message, Object object0, Object object1) {
        this.debug(message, new Object[]{object0, object1});
    }

    @Override

    public void debug(Marker marker, String message, Object object0) {
        this.debug(message, new Object[]{object0});
    }

    @Override
    public void debug(Marker marker, String message, Object... objects) {
        this.debug(message, objects);
    }

    @Override
    public void debug(Marker marker, String message, Throwable throwable) {
        this.debug(message, new Object[]{message, throwable});
    }

    @Override
    public void debug(Marker marker, String message, Object object0, Object object1) {
        this.debug(message, new Object[]{object0, object1});
    }

    @Override
    public void debug(String message, Object... arguments) {
        // Returning before formatting avoids building the string when debug is off; subclasses
        // that redirect other levels into this method inherit the same guard.
        if (!this.logger.isDebugEnabled()) return;
        FormattingTuple tuple = MessageFormatter.arrayFormat(message, arguments);
        this.logger.debug(tuple.getMessage(), tuple.getThrowable());
    }

    @Override
    public boolean isDebugEnabled() {
        return this.logger.isDebugEnabled();
    }

    @Override
    public boolean isDebugEnabled(Marker marker) {
        // Delegates through this, so a subclass override of isDebugEnabled(), such as one that
        // answers with the trace switch, also governs the marker form.
        return this.isDebugEnabled();
    }

    @Override
    public void trace(String message) {
        this.trace(message, new Object[0]);
    }

    @Override
    public void trace(String message, Throwable throwable) {
        this.trace(message, new Object[]{throwable});
    }

    @Override
    public void trace(Marker marker, String message) {
        this.trace(message, new Object[0]);
    }

    @Override
    public void trace(String message, Object object0) {
        this.trace(message, new Object[]{object0});
    }

    @Override
    public void trace(String message, Object object0, Object object1) {
        this.trace(message, new Object[]{object0, object1});
    }

    @Override
    public void trace(Marker marker, String message, Object object0) {
        this.trace(message, new Object[]{object0});
    }

    @Override
    public void trace(Marker marker, String message, Object... objects) {
        this.trace(message, objects);
    }

    @Override
    public void trace(Marker marker, String message, Throwable throwable) {
        this.trace(message, new Object[]{message, throwable});
    }

    @Override
    public void trace(Marker marker, String message, Object object0, Object object1) {
        this.trace(message, new Object[]{object0, object1});
    }

    @Override
    public void trace(String message, Object... arguments) {
        // Same early return as debug, keyed on the node's trace switch, so disabled trace calls
        // never reach the formatter.
        if (!this.logger.isTraceEnabled()) return;
        FormattingTuple tuple = MessageFormatter.arrayFormat(message, arguments);
        this.logger.trace(tuple.getMessage(), tuple.getThrowable());
    }

    @Override
    public boolean isTraceEnabled() {
        return this.logger.isTraceEnabled();
    }

    @Override
    public boolean isTraceEnabled(Marker marker) {
        // Asks the node directly instead of calling isTraceEnabled(), so overriding the no-marker
        // check in a subclass does not change this one.
        return this.logger.isTraceEnabled();
    }
}
