package com.dravivo.logging;

import com.dravivo.thirdparty.org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Provides entry points into the Logging system to register LogNodes and control the output
 *
 */
public interface ILogManager {
  /**
   * Returns the node with this name. LogManager creates it on first request, so callers need not
   * call hasLogNode first.
   */
  ILogNode getLogNode(String name);

  /**
   * Register and subscribe an LogSubscriber with the logging system.
   */
  void registerLogSubscriber(LogSubscriber subscriber);

  /**
   * Remove subscriber from subscribers
   */
  void removeLogSubscriber(String name);

  /*
   * Should probably have its own interface?
   */
  void shutdown();

  /**
   * Builds a subscriber from its "name", "type" and optional "autosubscribe" fields and registers
   * it.
   */
  LogSubscriber createSubscriber(JSONObject jsonobject);

  List<LogMessage> getCriticalMessages();

  LogSubscriber getLogSubscriber(String name);

  Map<String, LogSubscriber> allSubscribers();

  Map<String, ILogNode> allNodes();

  boolean hasLogNode(String nodeName);

  void start();
}
