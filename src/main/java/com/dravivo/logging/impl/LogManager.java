package com.dravivo.logging.impl;

import aQute.bnd.annotation.component.Component;

import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogManagerConstants;
import com.dravivo.logging.LogMessage;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.logging.LoggingException;
import com.dravivo.logging.impl.subscribers.ConsoleSubscriber;
import com.dravivo.logging.impl.subscribers.FileSubscriber;
import com.dravivo.logging.impl.subscribers.LoggerSubscriber;
import com.dravivo.logging.impl.subscribers.SyslogSubscriber;
import com.dravivo.logging.impl.subscribers.TCPJSONSubscriber;
import com.dravivo.thirdparty.org.json.JSONException;
import com.dravivo.thirdparty.org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.util.log.Log;
import org.slf4j.impl.StaticLoggerBinder;

/**
 * LogManager is the central Logging class. It can be used to register LogNodes, which can then be subscribed
 * (or unsubscribed) to LogSubscribers. It also allows for the registration and unregistration of
 * LogSubscribers.
 *
 */
@Component
public class LogManager implements ILogManager {

  private final LogQueue logQueue;
  private final Map<String, LogSubscriber> subscribers = new ConcurrentHashMap<>();
  private final Map<String, ILogNode> nodes = new ConcurrentHashMap<>();
  private final LogNode loggerLogger;
  private Thread logThread;

  /**
   * logQueue must exist before the first getLogNode call, because each node is bound to it. The
   * supplier reads loggerLogger lazily, so assigning that field afterwards is fine. The thread is
   * only created here; messages queue up until start() runs.
   */
  public LogManager() {
    logQueue = new LogQueue(this::getLoggerLogNode);
    loggerLogger = (LogNode) this.getLogNode(LogManagerConstants.LOGGING);
    logThread = new Thread(logQueue);
    /*
     * Logging parts from jetty. The jetty logger stuff is needed so that exceptions from
     * the jetty part of the framework end up in the dravivo logs.
     */
    Log.setLog(new JettyLogger());
    JettyLogger.setLogNode(this.getLogNode("Jetty"));
    // register this logmanager with the mx-logging bridge
    StaticLoggerBinder.init(this);
  }

  @Override
  public void start()
  {
    if (logThread.isAlive()) {
      throw new LoggingException("Logging has already been started.");
    }

    logThread.start();
    loggerLogger.debug("Starting processing the Log Message Queue");
  }

  /*
   * Returns a LogNode for the name parameter. If the node is not found, it will be created
   * and added to the list of LogNodes.
   *
   * @param String: the lognode's name to be initialized or returned.
   * @return: the LogNode corresponding to the name parameter.
   */

  @Override
  public synchronized ILogNode getLogNode(final String name) {
    ILogNode node = nodes.get(name);
    if (node == null) {
      node = createLogNode(name);
    }
    return node;
  }

  /*
   * Gives access to the Logging subscribers if needed to interact with them directly
   *
   * @param String: name of the subscriber
   *
   * @return: the requested subscriber, or null
   */
  @Override
  public LogSubscriber getLogSubscriber(final String name) {
    return subscribers.get(name);
  }

  /**
   * Caller must hold the manager lock. A new node is subscribed to every existing subscriber whose
   * auto-subscribe level is not NONE, so nodes created late still get output.
   */
  private LogNode createLogNode(final String name) {
    if (nodes.get(name) != null) {
      throw new RuntimeException("LogNode " + name + " already exists!");
    }
    LogNode ln = new LogNode(this, name, logQueue);
    nodes.put(name, ln);
    for (LogSubscriber s : subscribers.values()) {
      LogLevel autosub = s.getAutoSubscribeLevel();
      if (!LogLevel.NONE.equals(autosub)) {
        ln.subscribe(s, autosub);
      }
    }
    return ln;
  }

  @Override
  public LogSubscriber createSubscriber(JSONObject config) {
    LogSubscriber s = null;
    try {
      // TODO: fix, this entails too many assumptions on how creation works
      String name = config.getString("name");
      if (subscribers.get(name) != null) {
        throw new LoggingException("LogSubscriber " + name + " already exists!");
      }
      LogLevel autoSubscribe = LogLevel.NONE;
      String asstring = config.optString("autosubscribe", null);
      if (asstring != null) {
        try {
          autoSubscribe = LogLevel.valueOf(asstring);
        } catch (IllegalArgumentException e) {
          throw new LoggingException("Log level " + asstring + " is unknown.", e);
        }
      }

      String type = config.getString("type");
      if (LogManagerConstants.CONSOLE.equals(type)) {
        s = new ConsoleSubscriber(name, autoSubscribe, this);
      } else if (LogManagerConstants.TCPJSON.equals(type)) {
        s = new TCPJSONSubscriber(name, autoSubscribe, this, loggerLogger, config);
      } else if (LogManagerConstants.FILE.equals(type)) {
        try {
          s = new FileSubscriber(name, autoSubscribe, loggerLogger, config);
        } catch (IOException e) {
          throw new LoggingException("IOException was thrown while trying to create FileSubscriber", e);
        }
      } else if (LogManagerConstants.SYSLOG.equals(type)) {
        s = new SyslogSubscriber(name, autoSubscribe, loggerLogger, config);
      } else if (LogManagerConstants.JAVA_LOGGER.equals(type)) {
        s = new LoggerSubscriber(name, autoSubscribe);
      } else {
        throw new LoggingException("LogSubscriber type " + type + " is unknown.");
      }
      registerLogSubscriber(s);
    } catch (JSONException e) {
      throw new LoggingException("A JSONException occurred while reading the request parameters: ", e);
    }

    return s;
  }

  /**
   * Register and subscribe an LogSubscriber with the logging system.
   */
  @Override
  public synchronized void registerLogSubscriber(LogSubscriber subscriber) {
    // Only nodes that exist now are subscribed here. Nodes created later pick up the subscriber in
    // createLogNode; the manager lock keeps the two from subscribing the same pair at once.
    String name = subscriber.getName();
    if (subscribers.get(name) != null) {
      throw new LoggingException("LogSubscriber " + name + " already exists!");
    }

    subscribers.put(name, subscriber);
    if (!subscriber.getAutoSubscribeLevel().equals(LogLevel.NONE)) {
      for (ILogNode node : nodes.values()) {
        node.subscribe(subscriber, subscriber.getAutoSubscribeLevel());
      }

    }
  }

  /**
   * Remove subscriber from subscribers
   */
  @Override
  public synchronized void removeLogSubscriber(String name) {
    // An unknown name only logs a warning. The subscriber is detached from every node before
    // destroy runs, so no node keeps delivering to it; the manager lock keeps createLogNode from
    // attaching it to a new node in between.
    LogSubscriber sub = subscribers.get(name);
    if (sub == null) {
      loggerLogger.warn("Subscriber '" + name + "' does not exist");
      return;
    }

    subscribers.remove(name);
    for (ILogNode node : nodes.values()) {
      node.unsubscribe(sub);
    }
    sub.destroy();
  }

  @Override
  public void shutdown() {
    ILogNode logger = this.getLogNode(LogManagerConstants.LOGGING);

    if ((logThread != null) && logThread.isAlive()) {
      logger.debug("Stopping processing the Log Message Queue");

      try {
        logQueue.put(new LogMessage(null, null, null, null));
        logThread.join();
      } catch (InterruptedException e) {
        throw new RuntimeException("Failed to stop LogManager thread", e);
      } finally {
        // Cleared even when the join is interrupted, so a later shutdown reports that logging is
        // not running.
        logThread = null;
      }

      for (ILogNode node : nodes.values()) {
        node.unsubscribe();
      }
      for (LogSubscriber subscriber : subscribers.values()) {
        subscriber.destroy();
      }

      nodes.clear();
      subscribers.clear();
    } else {
      logger.warn("Cannot stop LogManager, it's not running.");
    }

  }

  @Override
  public Map<String, ILogNode> allNodes() {
    // Returns the live map, not a copy.
    return nodes;
  }

  @Override
  public boolean hasLogNode(String nodeName) {
    return nodes.containsKey(nodeName);
  }

  @Override
  public Map<String, LogSubscriber> allSubscribers() {
    return subscribers;
  }

  @Override
  public List<LogMessage> getCriticalMessages()
  {
    return logQueue.getCriticalMessages();
  }

  private LogNode getLoggerLogNode()
  {
      return loggerLogger;
  }

}
