package com.dravivo.logging.impl;

import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogManagerConstants;
import com.dravivo.logging.LogMessage;
import com.dravivo.logging.LogSubscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * LogNode describes an entity that participates in the logging operations; that generates messages
 * and
 * whose logging metadata is set by the administration entity.
 *
 */
public class LogNode implements ILogNode {

  private final String name;
  /**
   * The value is the threshold for each subscriber. The two counters below mirror this map:
   * debugListeners counts DEBUG and TRACE entries, and traceListeners counts TRACE entries.
   */
  private final Map<LogSubscriber, LogLevel> subscribers = new ConcurrentHashMap<>();
  private final LogManager logManager;
  private final LogQueue logQueue;
  private final AtomicInteger debugListeners = new AtomicInteger(0);
  private final AtomicInteger traceListeners = new AtomicInteger(0);

  /*
   * Creates a new LogNode with name as its assigned name, which puts its
   * messages on the given log queue.
   *
   * @param String: the name of this newly created lognode.
   */

  public LogNode(LogManager logManager, String name, LogQueue logQueue) {
    this.name = name;
    this.logManager = logManager;
    this.logQueue = logQueue;
  }

  @Override
  public String name() {
    return this.name;
  }

  @Override
  public boolean isDebugEnabled() {
    // A TRACE subscriber increments both counters, so one is enough for debug to report enabled.
    return debugListeners.get() > 0 || traceListeners.get() > 0;
  }

  @Override
  public boolean isTraceEnabled() {
    return traceListeners.get() > 0;
  }

  /*
   * Routes incoming log messages. When a lognode receives a log message,
   * it needs to pass it through to its subscribers.
   *
   * @param LogMessage: the message that must be published
   */
  protected void publish(final LogMessage msg) {
    // Runs on the queue thread. The prefix is written onto the message object itself before any
    // subscriber sees it.
    msg.prefix = name;
    for (Map.Entry<LogSubscriber, LogLevel> subscriber : subscribers.entrySet()) {
      LogLevel level = subscriber.getValue();

      // Messages are either the same level or less important
      if (level.compareTo(msg.level) <= 0) {
        subscriber.getKey().processMessage(msg);
      }
    }
  }

  /*
   * Adds subscriber to the list of subscribers of this LogNode.
   *
   * @param sub: the subscriber that must be added to the list.
   */
  @Override
  public void subscribe(final LogSubscriber sub, final LogLevel level) {
    // The old entry is removed first and its counts undone, so subscribing again replaces the
    // level instead of counting the subscriber twice. NONE only removes the entry, but the
    // subscriber is still told about the change.
    LogLevel previous = subscribers.remove(sub);
    if (previous != null) {
      switch (previous) {
        case TRACE:
          traceListeners.decrementAndGet();
          debugListeners.decrementAndGet();
          break;
        case DEBUG:
          debugListeners.decrementAndGet();
          break;
        default:
          break;
      }
    }
    if (level != LogLevel.NONE) {
      subscribers.put(sub, level);
      switch (level) {
        case TRACE:
          traceListeners.incrementAndGet();
          debugListeners.incrementAndGet();
          break;
        case DEBUG:
          debugListeners.incrementAndGet();
          break;
        default:
          break;
      }
    }
    sub.subscribe(this, level);

    // Get status logger to log event to
    ILogNode statuslog = logManager.getLogNode(LogManagerConstants.LOGGING);
    if (statuslog.isDebugEnabled()) {
      StringBuilder message = new StringBuilder();

      message.append("Subscribing ").append(sub.getName()).append(" to Node: ");
      message.append(name).append(" LogLevel: ").append(level.name());

      statuslog.debug(message.toString());
    }
  }

  /*
   * Removes sub from the list of subscribers of this LogNode.
   *
   * @param sub: the subscriber to be removed.
   */
  @Override
  public void unsubscribe(final LogSubscriber sub) {
    // Going through subscribe keeps the debug and trace counters in step with the map.
    subscribe(sub, LogLevel.NONE);
  }

  /**
   * Unsubscribes this lognode from all the LogSubscribers it is subscribed to.
   */
  @Override
  public void unsubscribe() {
    // Only the subscribers are told; this node's own map and counters stay as they are.
    for (LogSubscriber sub : subscribers.keySet()) {
      sub.unsubscribe(this);
    }
  }

  /*
   * Returns the map containing all the subscribers and their levels.
   *
   * @return Map<LogSubscriber, LogLevel>: the subscribers map.
   */

  public Map<LogSubscriber, LogLevel> getSubscribers() {
    return subscribers;
  }

  // Actual logging methods.

  public void log(LogLevel level, final Object message, final Throwable exception) {
    // All logging methods only enqueue, and subscribers receive the message later on the queue
    // thread. A NONE level is dropped by LogQueue.put.
    logQueue.put(new LogMessage(this, level, message, exception));
  }

  public void log(LogLevel level, final Object message) {
    logQueue.put(new LogMessage(this, level, message, null));
  }

  public void log(LogLevel level, final Throwable exception) {
    logQueue.put(new LogMessage(this, level, null, exception));
  }

  @Override
  public void critical(final Object message, final Throwable exception) {
    // CRITICAL messages are also kept by LogQueue for getCriticalMessages.
    logQueue.put(new LogMessage(this, LogLevel.CRITICAL, message, exception));
  }

  public void critical(final Object message) {
    logQueue.put(new LogMessage(this, LogLevel.CRITICAL, message, null));
  }

  public void critical(final Throwable exception) {
    logQueue.put(new LogMessage(this, LogLevel.CRITICAL, null, exception));
  }

  @Override
  public void error(final Object message, final Throwable exception) {
    logQueue.put(new LogMessage(this, LogLevel.ERROR, message, exception));
  }

  public void error(final Object message) {
    logQueue.put(new LogMessage(this, LogLevel.ERROR, message, null));
  }

  @Override
  public void error(final Throwable exception) {
    logQueue.put(new LogMessage(this, LogLevel.ERROR, null, exception));
  }


  @Override
  public void warn(final Object message, final Throwable exception) {
    logQueue.put(new LogMessage(this, LogLevel.WARNING, message, exception));
  }

  @Override
  public void warn(final Object message) {
    logQueue.put(new LogMessage(this, LogLevel.WARNING, message, null));
  }

  @Override
  public void warn(final Throwable exception) {
    logQueue.put(new LogMessage(this, LogLevel.WARNING, null, exception));
  }


  @Override
  public void info(final Object message, final Throwable exception) {
    logQueue.put(new LogMessage(this, LogLevel.INFO, message, exception));
  }

  @Override
  public void info(final Object message) {
    logQueue.put(new LogMessage(this, LogLevel.INFO, message, null));
  }

  public void info(final Throwable exception) {
    logQueue.put(new LogMessage(this, LogLevel.INFO, null, exception));
  }

  @Override
  public void debug(final Object message, final Throwable exception) {
    logQueue.put(new LogMessage(this, LogLevel.DEBUG, message, exception));
  }

  @Override
  public void debug(final Object message) {
    logQueue.put(new LogMessage(this, LogLevel.DEBUG, message, null));
  }

  @Override
  public void debug(final Throwable exception) {
    logQueue.put(new LogMessage(this, LogLevel.DEBUG, null, exception));
  }

  @Override
  public void trace(final Object message, final Throwable exception) {
    logQueue.put(new LogMessage(this, LogLevel.TRACE, message, exception));
  }

  @Override
  public void trace(final Object message) {
    logQueue.put(new LogMessage(this, LogLevel.TRACE, message, null));
  }

  @Override
  public void trace(final Throwable exception) {
    logQueue.put(new LogMessage(this, LogLevel.TRACE, null, exception));
  }
}
