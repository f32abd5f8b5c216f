/*
 * Tests the bridges that route SLF4J, Jetty and Apache Commons Logging calls into LogManager
 * nodes. Each test starts a manager with a TRACE collector, logs through the foreign API, shuts
 * down and compares the collected lines. The expected lines record how logger names map to nodes
 * such as "Caching", "Jetty" and "ActorSystem", and how the foreign levels are shifted.
 */
package com.dravivo.logging.bridges

import java.nio.file.{Files, Path}

import com.dravivo.logging.Collector
import com.dravivo.logging.LogLevel._
import com.dravivo.logging.apache.commons.{ApacheCommonsLog, ApacheCommonsLogConfiguration, ApacheCommonsLogSettings}
import com.dravivo.logging.impl.LogManager
import org.apache.commons.logging.LogFactory
import org.apache.commons.logging.impl.{NoOpLog, SimpleLog}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.osgi.service.event.Event
import org.slf4j.LoggerFactory
import org.slf4j.helpers.NOPLogger

import scala.jdk.CollectionConverters._

class BridgesTest {

  /**
   * The collector is registered before start at TRACE, so it is auto-subscribed to every node the
   * bridges create afterwards.
   */
  private def startedWithCollector(): (LogManager, Collector) = {
    val manager = new LogManager()
    val collector = new Collector("collector", TRACE)
    manager.registerLogSubscriber(collector)
    manager.start()
    (manager, collector)
  }

  @Test def slf4jLogsIntoNodesWithNameMapping(): Unit = {
    val (manager, collector) = startedWithCollector()
    val cart = LoggerFactory.getLogger("com.shop.Cart")
    // SLF4J "{}" placeholders are filled in order, giving "added 2 of apples".
    cart.info("added {} of {}", 2, "apples")
    cart.warn("slow", new RuntimeException("late"))
    // An error whose cause is an Error arrives as CRITICAL, while the error below with a plain
    // argument stays ERROR.
    cart.error("fatal", new OutOfMemoryError("oom"))
    cart.error("failed {}", "once")
    // Names under net.sf.ehcache go to the "Caching" node, and warn is lowered to DEBUG.
    LoggerFactory.getLogger("net.sf.ehcache.Cache").warn("evicted")
    // org.eclipse.jetty names go to "Jetty" one level lower: debug becomes TRACE and info becomes
    // DEBUG.
    val jetty = LoggerFactory.getLogger("org.eclipse.jetty.server.Server")
    jetty.debug("detail")
    jetty.info("started")
    LoggerFactory.getLogger("akka.actor.Actor").info("spawned")
    // This one akka name gets SLF4J's no-op logger, so nothing it logs reaches any node.
    assertSame(NOPLogger.NOP_LOGGER, LoggerFactory.getLogger("akka.event.slf4j.Slf4jLogger"))
    // Every ehcache name yields the same logger instance, since they all share one node.
    assertSame(LoggerFactory.getLogger("net.sf.ehcache.A"), LoggerFactory.getLogger("net.sf.ehcache.B"))
    manager.shutdown()

    assertEquals(Seq("INFO com.shop.Cart: added 2 of apples", "WARNING com.shop.Cart: slow",
      "CRITICAL com.shop.Cart: fatal", "ERROR com.shop.Cart: failed once", "DEBUG Caching: evicted",
      "TRACE Jetty: detail", "DEBUG Jetty: started", "INFO ActorSystem: spawned"),
      collector.lines)
    assertEquals("late", collector.messages.asScala.find(_.message == "slow").get.cause.getMessage)
  }

  @Test def olderSlf4jFactoryMapsNamesOfItsOwn(): Unit = {
    val (manager, collector) = startedWithCollector()
    // This factory is built directly on the given manager.
    val factory = new org.slf4j.impl.MxLoggerFactory(manager)
    factory.getLogger("net.sf.ehcache.Store").warn("full")
    factory.getLogger("akka.remote.Transport").info("bound")
    // Unlike the LoggerFactory path, this factory leaves jetty names alone: the node keeps the
    // full name and info stays INFO.
    factory.getLogger("org.eclipse.jetty.Server").info("up")
    assertSame(NOPLogger.NOP_LOGGER, factory.getLogger("akka.event.slf4j.Logger"))
    // Any two akka names give the same logger, matching the single "ActorSystem" node.
    assertSame(factory.getLogger("akka.a"), factory.getLogger("akka.b"))
    manager.shutdown()
    assertEquals(Seq("DEBUG Caching: full", "INFO ActorSystem: bound", "INFO org.eclipse.jetty.Server: up"),
      collector.lines)
  }

  @Test def jettyLogsIntoTheJettyNode(): Unit = {
    val (manager, collector) = startedWithCollector()
    val logger = org.eclipse.jetty.util.log.Log.getLogger("any.name")
    // Jetty's logger does not substitute "{}"; each argument is appended after " - ", and info is
    // lowered to DEBUG.
    logger.info("listening on {}", "8080")
    logger.debug("accepted", 3L)
    logger.warn("slow request", "GET", Integer.valueOf(2))
    manager.shutdown()
    // Jetty's own start-up line is dropped so that only the test's three messages are compared.
    val jetty = collector.lines.filter(_.contains("Jetty: "))
    assertEquals(Seq("DEBUG Jetty: listening on {} - 8080", "TRACE Jetty: accepted - 3",
      "WARNING Jetty: slow request - GET - 2"), jetty.filterNot(_.contains("Logging initialized")))
  }

  @Test def commonsLoggingFollowsTheSetting(@TempDir dir: Path): Unit = {
    val (manager, collector) = startedWithCollector()
    val configuration = new ApacheCommonsLogConfiguration()
    val settings = new ApacheCommonsLogSettings(manager, configuration)
    // Both steps are needed, since the new value takes effect only when handleEvent processes the
    // configuration-updated event.
    def updated(enabled: Boolean): Unit = {
      configuration.update("EnableApacheCommonsLogging", enabled)
      settings.handleEvent(new Event("com/dravivo/events/configuration/updated", java.util.Map.of[String, AnyRef]()))
    }

    updated(enabled = true)
    val log = LogFactory.getLog("Billing")
    assertTrue(log.isInstanceOf[ApacheCommonsLog])
    // Commons fatal arrives as CRITICAL.
    log.fatal("ledger lost")
    log.info("invoice written", new RuntimeException("copy"))
    updated(enabled = false)
    // With the setting off, LogFactory hands out a NoOpLog, so nothing reaches the nodes.
    assertTrue(LogFactory.getLog("Billing").isInstanceOf[NoOpLog])

    // another library's commons-logging.properties names its own Log class
    Files.writeString(dir.resolve("commons-logging.properties"),
      "org.apache.commons.logging.Log=org.apache.commons.logging.impl.SimpleLog\n")
    val thread = Thread.currentThread()
    val original = thread.getContextClassLoader
    // The context class loader now finds the commons-logging.properties written into the temporary
    // directory.
    thread.setContextClassLoader(new java.net.URLClassLoader(Array(dir.toUri.toURL), original))
    try {
      updated(enabled = true)
      // Even with the setting on again, the properties file's choice of SimpleLog wins over
      // ApacheCommonsLog.
      assertTrue(LogFactory.getLog("Billing").isInstanceOf[SimpleLog])
    } finally {
      thread.setContextClassLoader(original)
      // The loader is restored and cached factories released, so that later tests do not keep the
      // SimpleLog factory.
      LogFactory.releaseAll()
    }
    manager.shutdown()
    // Only the two messages logged while ApacheCommonsLog was active reach the "Billing" node.
    assertEquals(Seq("CRITICAL Billing: ledger lost", "INFO Billing: invoice written"),
      collector.lines.filter(_.contains("Billing")))
  }
}
