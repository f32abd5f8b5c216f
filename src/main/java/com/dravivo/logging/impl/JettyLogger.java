package com.dravivo.logging.impl;

import com.dravivo.logging.ILogNode;

import org.eclipse.jetty.util.log.Logger;

/**
 * Proxies Jetty log messages to a LogNode.
 * Jetty uses org.eclipse.jetty.util.log.Log to log things, so we provide our own 'implementation'
 * of its Logger which forwards everything to the LogNode set via setLogNode.
 *
 */
public class JettyLogger implements Logger {
  /**
   * Static, so every instance handed out by getLogger shares one node. setLogNode must run before
   * Jetty logs anything, or calls here hit a null node.
   */
  private static ILogNode logger;
  private boolean jettydebug = false;

  public static void setLogNode(ILogNode jettylogger) {
    logger = jettylogger;
  }

  @Override
  public void debug(final String msg, final Object... args) {
    // map to trace, we don't care about debug
    logger.trace(createMessage(msg, args));
  }

  @Override
  public void debug(final String msg, final long value) {
    logger.trace(createMessage(msg, value));
  }

  @Override
  public void debug(final String msg, final Throwable e) {
    logger.trace(msg, e);
  }

  @Override
  public void debug(final Throwable e) {
    logger.trace(e);
  }

  @Override
  public Logger getLogger(final String name) {
    // the same logger is used for every name
    return this;
  }

  @Override
  public String getName() {
    return "";
  }

  /**
   * Jetty levels move one step down: info goes to debug, and debug goes to trace.
   */
  @Override
  public void info(final String msg, final Object... args) {
    logger.debug(createMessage(msg, args));
  }

  @Override
  public void info(final String msg, final Throwable e) {
    logger.debug(msg, e);
  }

  @Override
  public void info(final Throwable e) {
    logger.debug(e);
  }

  @Override
  public boolean isDebugEnabled() {
    // This reports the local flag only, not whether the node has debug subscribers.
    return jettydebug;
  }

  public void setDebugEnabled(boolean debug) {
    jettydebug = debug;
  }

  @Override
  public void warn(final String msg, final Object... args) {
    logger.warn(createMessage(msg, args));
  }

  @Override
  public void warn(final String msg, final Throwable e) {
    logger.warn(msg, e);
  }

  @Override
  public void warn(final Throwable e) {
    logger.warn(e);
  }

  @Override
  public void ignore(final Throwable ignored) {
    // ignored exceptions are not logged
  }

  /**
   * The text is built only when toString is called, so nothing is formatted unless a subscriber
   * renders the message. Arguments are appended rather than substituted: "a {}" with 1 and 2 gives
   * "a {} - 1 - 2".
   */
  private Object createMessage(final String msg, final Object...args){
    return new Object() {
      @Override
      public String toString() {
        StringBuilder buffer = new StringBuilder(msg);

        if (args != null) {
          for (Object arg : args) {
            buffer.append(" - ").append(arg);
          }
        }
        return buffer.toString();
      }
    };
  }
}
