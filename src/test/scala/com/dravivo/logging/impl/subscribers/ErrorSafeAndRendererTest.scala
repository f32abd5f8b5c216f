/*
 * Tests how ErrorSafeLogSubscriber reports its own failures, and the default text rendering. The
 * Fussy trait throws on chosen messages so the tests can follow each report. Given a logger node,
 * the failure arrives there as an ERROR carrying a ProcessMessageError. Without one, it is fed
 * back to the subscriber itself, and if that also fails it is dumped as text to the error output.
 */
package com.dravivo.logging.impl.subscribers

import java.io.{ByteArrayOutputStream, OutputStream}
import java.util.concurrent.CopyOnWriteArrayList

import com.dravivo.logging.LogLevel._
import com.dravivo.logging.TestSupport.Stamp
import com.dravivo.logging.impl.LogManager
import com.dravivo.logging.impl.subscribers.ErrorSafeLogSubscriber.ProcessMessageError
import com.dravivo.logging.{Collector, LogMessage}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** Fails on "bad" and "worse", and on its own report of "worse"; keeps the rest. */
trait Fussy { this: ErrorSafeLogSubscriber =>
  val received = new CopyOnWriteArrayList[Any]()
  def getDescription: String = "fussy"
  def processMessageSafe(message: LogMessage): Unit = message.message match {
    case "bad" | "worse" => throw new IllegalStateException(s"cannot take ${message.message}")
    // A failed report about "worse" throws again, which drives the no-logger case down to the text
    // dump.
    case ProcessMessageError(_, original) if original.message == "worse" => throw new IllegalStateException("report failed")
    case other => received.add(other)
  }
}

class ErrorSafeAndRendererTest {

  @Test def errorSafeSubscriberReportsOnItsLoggerNode(): Unit = {
    val manager = new LogManager()
    val errors = new Collector("errors")
    manager.getLogNode("Errors").subscribe(errors, TRACE)
    // Passing the "Errors" node makes fussy report its failures there instead of to itself.
    val fussy = new ErrorSafeLogSubscriber("fussy", NONE, manager.getLogNode("Errors")) with Fussy
    val work = manager.getLogNode("Work")
    work.subscribe(fussy, INFO)
    manager.start()
    work.info("bad")
    work.info("good")
    // the report is queued while "bad" is handled: wait for "good" so that it comes before the shutdown
    val deadline = System.currentTimeMillis() + 5000
    // Polls every 10 ms for up to five seconds.
    while (fussy.received.isEmpty && System.currentTimeMillis() < deadline) Thread.sleep(10)
    manager.shutdown()

    assertEquals(Seq("good"), fussy.received.asScala.toSeq)
    val report = errors.messages.get(0)
    assertEquals((ERROR, "Errors", "cannot take bad"), (report.level, report.prefix, report.cause.getMessage))
    // The report's text names the subscriber and the original message with its node, level, text
    // and null cause.
    assertTrue(report.message.toString.matches("""ProcessMessageError\(\(fussy\), LogMessage\(LogNode\(Work\), INFO, "bad", null, .*\)\)"""),
      report.message.toString)
  }

  @Test def errorSafeSubscriberWithoutLoggerFeedsItselfThenDumps(): Unit = {
    val dump = new ByteArrayOutputStream()
    val manager = new LogManager()
    val selfish = new ErrorSafeLogSubscriber("selfish", NONE) with Fussy {
      // Error output is captured in the buffer so the dump can be inspected.
      override def supplyErrorOutput(consumer: OutputStream => Unit): Unit = consumer(dump)
    }
    val work = manager.getLogNode("Work")
    work.subscribe(selfish, INFO)
    manager.start()
    work.info("bad")
    work.info("worse")
    work.info("good")
    manager.shutdown()

    val received = selfish.received.asScala.toSeq
    assertEquals(2, received.size)
    // With no logger node, the "bad" failure came back into selfish as a ProcessMessageError whose
    // origin is selfish itself.
    val ProcessMessageError(origin, original) = received.head
    assertSame(selfish, origin)
    assertEquals("bad", original.message)
    assertEquals("good", received(1))
    val text = dump.toString
    assertTrue(text.contains("LogSubscriber Name : selfish"), text)
    assertTrue(text.contains("java.lang.IllegalStateException: report failed"), text)
    // The report on "worse" also threw, so the dump shows the subscriber name, the second
    // exception, and the original level and message.
    assertTrue(text.contains("Log Level   : INFO") && text.contains("Log Message : worse"), text)
  }

  @Test def rendererGivesTheLineAndTheCause(): Unit = {
    val manager = new LogManager()
    val collector = new Collector("collector")
    val node = manager.getLogNode("Render")
    node.subscribe(collector, INFO)
    manager.start()
    node.info("plain")
    node.error("with cause", new RuntimeException("boom"))
    manager.shutdown()

    // An anonymous instance uses the trait's own render.
    val renderer = new LogMessageTextRenderer {}
    // A rendered line is the timestamp followed by "LEVEL - node: message".
    assertTrue(renderer.render(collector.messages.get(0)).matches(Stamp + "INFO - Render: plain"))
    // The cause's stack trace follows after the first line separator, so only that first split is
    // made.
    val lines = renderer.render(collector.messages.get(1)).split(System.lineSeparator(), 2)
    assertTrue(lines(0).matches(Stamp + "ERROR - Render: with cause"), lines(0))
    assertTrue(lines(1).startsWith("java.lang.RuntimeException: boom\n\tat "), lines(1))
  }
}
