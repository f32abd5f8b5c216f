package com.dravivo.logging;

/**
 * A named source of log messages, handed out by ILogManager.getLogNode.
 */
public interface ILogNode {
  String name();

  boolean isDebugEnabled();

  boolean isTraceEnabled();

  /** Subscribes sub at level, replacing an earlier level; NONE removes the subscription. */
  void subscribe(LogSubscriber sub, LogLevel level);

  void unsubscribe(LogSubscriber sub);

  /** Tells every subscriber of this node that it is no longer subscribed. */
  void unsubscribe();

  void critical(Object message);

  void critical(Object message, Throwable exception);

  void error(Object message);

  void error(Object message, Throwable exception);

  void error(Throwable exception);

  void warn(Object message);

  void warn(Object message, Throwable exception);

  void warn(Throwable exception);

  void info(Object message);

  void info(Object message, Throwable exception);

  void debug(Object message);

  void debug(Object message, Throwable exception);

  void debug(Throwable exception);

  void trace(Object message);

  void trace(Object message, Throwable exception);

  void trace(Throwable exception);
}
