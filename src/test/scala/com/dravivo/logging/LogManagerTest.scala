/*
 * Tests LogManager's lifecycle, how it builds subscribers from JSON configs, per-node subscription
 * levels with auto-subscription, recovery from a throwing subscriber, and the store of critical
 * messages. Each test makes its own manager and attaches Collector subscribers. Assertions run
 * after shutdown, by which point queued messages have been handed to subscribers, and they compare
 * the collectors' "LEVEL node: message" lines.
 */
package com.dravivo.logging

import com.dravivo.logging.LogLevel._
import com.dravivo.logging.TestSupport.config
import com.dravivo.logging.impl.{CriticalMessageStore, LogManager}
import com.dravivo.logging.impl.subscribers.LoggerSubscriber
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class LogManagerTest {

  @Test def lifecycleDeliversQueuedMessagesAndClearsOnShutdown(): Unit = {
    val manager = new LogManager()
    // TRACE as the collector's own level auto-subscribes it to every node at TRACE, so it sees all
    // twelve calls below and the manager's own warnings.
    val collector = new Collector("all", TRACE)
    manager.registerLogSubscriber(collector)
    manager.shutdown() // not running yet: only warns
    val node = manager.getLogNode("Orders")
    val cause = new RuntimeException("boom")
    node.trace("t"); node.trace("t", cause); node.debug("d"); node.debug("d", cause)
    node.info("i"); node.info("i", cause); node.warn("w"); node.warn("w", cause)
    node.error("e"); node.error("e", cause); node.critical("c"); node.critical("c", cause)
    // Messages logged before start are held back, not delivered and not dropped.
    assertTrue(collector.messages.isEmpty)

    manager.start()
    assertThrows(classOf[LoggingException], () => manager.start())
    manager.shutdown()

    assertEquals("WARNING Logging: Cannot stop LogManager, it's not running.", collector.lines.head)
    val orders = collector.messages.asScala.filter(_.prefix == "Orders")
    assertEquals(Seq(TRACE, TRACE, DEBUG, DEBUG, INFO, INFO, WARNING, WARNING, ERROR, ERROR, CRITICAL, CRITICAL),
      orders.map(_.level).toSeq)
    // The first four Orders messages are trace, trace with cause, debug, debug with cause, so
    // their causes alternate between null and the exception.
    assertEquals(Seq(null, cause, null, cause), orders.map(_.cause).take(4).toSeq)
    // Shutdown destroys registered subscribers and empties both the node and subscriber maps.
    assertTrue(collector.destroyed)
    assertTrue(manager.allNodes.isEmpty)
    assertTrue(manager.allSubscribers.isEmpty)
  }

  @Test def createSubscriberBuildsTheTypeAndRefusesBadConfigs(): Unit = {
    val manager = new LogManager()
    // Type "java_logger" yields a LoggerSubscriber, and "autosubscribe" INFO attaches it at INFO
    // even to "Any", a node created after the subscriber.
    val made = manager.createSubscriber(config("name" -> "jul", "type" -> "java_logger", "autosubscribe" -> "INFO"))
    assertTrue(made.isInstanceOf[LoggerSubscriber])
    assertSame(made, manager.getLogSubscriber("jul"))
    assertEquals(INFO, manager.getLogNode("Any").asInstanceOf[impl.LogNode].getSubscribers.get(made))

    // Five configs are rejected: an unknown type, a name already taken ("jul"), a missing name, a
    // missing type, and an unknown level ("LOUD").
    Seq(
      config("name" -> "x", "type" -> "carrier-pigeon"),
      config("name" -> "jul", "type" -> "console"),
      config("type" -> "console"),
      config("name" -> "y"),
      config("name" -> "z", "type" -> "console", "autosubscribe" -> "LOUD")
    ).foreach(bad => assertThrows(classOf[LoggingException], () => manager.createSubscriber(bad)))
    // A rejected config leaves no subscriber behind, so only "jul" remains.
    assertEquals(Set("jul"), manager.allSubscribers.keySet.asScala)
  }

  @Test def subscriptionsFollowLevelsAndAutoSubscription(): Unit = {
    val manager = new LogManager()
    val early = manager.getLogNode("Early")
    val auto = new Collector("auto", INFO)
    manager.registerLogSubscriber(auto)
    val late = manager.getLogNode("Late")
    // With the default level NONE, "own" is not auto-subscribed and only hears nodes it joins
    // explicitly.
    val own = new Collector("own")
    manager.registerLogSubscriber(own)
    val removed = new Collector("removed", INFO)
    manager.registerLogSubscriber(removed)

    assertFalse(late.isDebugEnabled)
    late.subscribe(own, DEBUG)
    assertTrue(late.isDebugEnabled)
    assertFalse(late.isTraceEnabled)
    late.subscribe(own, TRACE)
    assertTrue(late.isTraceEnabled)
    // Subscribing again replaces the earlier level instead of adding an entry: after WARNING,
    // neither debug nor trace is enabled.
    late.subscribe(own, WARNING) // replaces the level, counted once
    assertFalse(late.isDebugEnabled)
    assertFalse(late.isTraceEnabled)
    val off = manager.getLogNode("Off")
    off.subscribe(own, DEBUG)
    // Subscribing at NONE switches "own" off for "Off", so "CRITICAL Off: off" reaches only
    // "auto".
    off.subscribe(own, NONE)
    val gone = manager.getLogNode("Gone")
    gone.subscribe(own, TRACE)
    gone.unsubscribe(own)
    assertFalse(gone.isDebugEnabled)

    manager.removeLogSubscriber("removed")
    // Removing an unknown name does not throw; it logs "Subscriber 'ghost' does not exist" as a
    // WARNING, the first line "auto" receives.
    manager.removeLogSubscriber("ghost")
    assertTrue(removed.destroyed)
    assertNull(manager.getLogSubscriber("removed"))
    assertSame(auto, manager.getLogSubscriber("auto"))
    assertTrue(manager.hasLogNode("Late"))
    assertFalse(manager.hasLogNode("Never"))
    // The manager keeps a node of its own named "Logging", alongside the nodes the test asked for.
    assertTrue(manager.allNodes.keySet.containsAll(Seq("Early", "Late", "Logging").asJava))

    manager.start()
    early.debug("e-debug"); early.info("e-info")
    late.trace("l-trace"); late.debug("l-debug"); late.info("l-info"); late.warn("l-warn")
    late.error("l-error"); late.critical("l-critical")
    off.critical("off"); gone.critical("gone")
    manager.shutdown()

    // At INFO, "auto" drops every debug and trace line but receives INFO and above from all nodes,
    // including "Off" and "Gone".
    assertEquals(Seq("WARNING Logging: Subscriber 'ghost' does not exist", "INFO Early: e-info", "INFO Late: l-info",
      "WARNING Late: l-warn", "ERROR Late: l-error", "CRITICAL Late: l-critical", "CRITICAL Off: off",
      "CRITICAL Gone: gone"), auto.lines)
    assertEquals(Seq("WARNING Late: l-warn", "ERROR Late: l-error", "CRITICAL Late: l-critical"), own.lines)
    assertTrue(removed.messages.isEmpty)
  }

  @Test def queueGoesOnWhenASubscriberThrows(): Unit = {
    val manager = new LogManager()
    val seen = new Collector("seen", INFO)
    manager.registerLogSubscriber(seen)
    // The failing subscriber throws for every message whose prefix is "Work", and accepts
    // everything else.
    manager.registerLogSubscriber(new LogSubscriber("failing", INFO) {
      override def processMessage(message: LogMessage): Unit =
        if (message.prefix == "Work") throw new IllegalStateException("broken")
      override def getDescription: String = "fails on Work"
    })
    manager.start()
    val work = manager.getLogNode("Work")
    // Because the message is an Integer, the failure comes back as a WARNING on "Logging" that
    // names its class and carries the exception as cause.
    work.info(Integer.valueOf(7))
    work.info("text") // a String message only goes to standard error
    // A message on another node after the failures still reaches "seen", showing the delivery
    // queue keeps running.
    manager.getLogNode("Later").info("after")
    manager.shutdown()

    val warning = seen.messages.asScala.find(_.level == WARNING).get
    assertEquals("Logging", warning.prefix)
    assertEquals("Error during logging of a message of the following type: java.lang.Integer", warning.message)
    assertEquals("broken", warning.cause.getMessage)
    assertTrue(seen.lines.contains("INFO Later: after"))
  }

  @Test def criticalMessagesAreKept(): Unit = {
    val manager = new LogManager()
    val node = manager.getLogNode("Core")
    node.error("not critical")
    // Only the CRITICAL message is kept; the ERROR before it is not.
    node.critical("down")
    assertEquals(Seq("down"), manager.getCriticalMessages.asScala.map(_.message).toSeq)

    // With capacity 2 and messages m1, m2, m3 added, the store keeps the first two and drops m3,
    // but still counts 3 messages.
    val store = new CriticalMessageStore(2)
    val messages = (1 to 3).map(i => new LogMessage(node, CRITICAL, s"m$i", null))
    messages.foreach(store.add)
    assertEquals(messages.take(2).asJava, store.asList)
    assertEquals(3, store.getNumberOfMessages)
  }
}
