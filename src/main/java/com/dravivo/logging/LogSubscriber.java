package com.dravivo.logging;

import java.util.Set;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of every subscriber: receives the messages of the nodes it is subscribed to, at its level
 * and above. Observers may be told of events such as a file rotation.
 */
public abstract class LogSubscriber extends Observable {
  private final String name;
  private final LogLevel autoSubscribeLevel;
  /** The nodes that told this subscriber it is subscribed to them. */
  private final Set<ILogNode> nodes = ConcurrentHashMap.newKeySet();

  /**
   * @param name the unique name of the subscriber
   * @param autoSubscribeLevel the level at which the manager subscribes it to every node; NONE for
   *        none
   */
  public LogSubscriber(String name, LogLevel autoSubscribeLevel) {
    this.name = name;
    this.autoSubscribeLevel = autoSubscribeLevel;
  }

  public String getName() {
    return name;
  }

  public LogLevel getAutoSubscribeLevel() {
    return autoSubscribeLevel;
  }

  public abstract void processMessage(LogMessage message);

  public abstract String getDescription();

  /** Called by a node when this subscriber is subscribed to it; NONE means unsubscribed. */
  public void subscribe(ILogNode node, LogLevel level) {
    if (level == LogLevel.NONE) {
      nodes.remove(node);
    } else {
      nodes.add(node);
    }
  }

  /** Called by a node when this subscriber no longer receives its messages. */
  public void unsubscribe(ILogNode node) {
    nodes.remove(node);
  }

  /** Detaches the subscriber from the nodes it still knows and drops its observers. */
  public void destroy() {
    for (ILogNode node : nodes) {
      node.unsubscribe(this);
    }
    nodes.clear();
    deleteObservers();
  }
}
