package com.dravivo.logging;

/**
 * One message on its way from a node to the subscribers. A message without a level tells the
 * queue thread to stop.
 */
public class LogMessage {
  public final ILogNode node;
  public final LogLevel level;
  public final Object message;
  public final Throwable cause;
  /** Epoch milliseconds at which the message was made. */
  public final long timestamp = System.currentTimeMillis();
  /** The name of the node that publishes the message, set when it is published. */
  public String prefix;

  public LogMessage(ILogNode node, LogLevel level, Object message, Throwable cause) {
    this.node = node;
    this.level = level;
    this.message = message;
    this.cause = cause;
  }
}
