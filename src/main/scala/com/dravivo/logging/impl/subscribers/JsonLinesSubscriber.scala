package com.dravivo.logging.impl.subscribers

import com.dravivo.logging
import com.dravivo.logging.ILogNode
import com.dravivo.logging.LogLevel
import com.dravivo.logging.LogMessage
import com.dravivo.logging.impl.ExceptionBuilder.buildException
import com.dravivo.logging.impl.Logging.ErrorOr
import com.dravivo.logging.impl.Logging.systemErrPrintln
import com.dravivo.thirdparty.org.json.JSONException
import com.dravivo.thirdparty.org.json.JSONObject

import java.io.IOException
import java.io.PrintWriter
import java.util
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import scala.annotation.tailrec
import scala.concurrent.duration.Deadline
import scala.concurrent.duration.DurationInt
import scala.concurrent.duration.FiniteDuration

private[subscribers] object JsonLinesSubscriber {

  private[subscribers] type QueueSize        = Int
  private[subscribers] type BufferSizeConfig = Int
  private[subscribers] type TimeOutConfig    = Long
  private[subscribers] type RetryCount       = Int
  private[subscribers] type RetryTimeOut     = Long

  /**
   * PrintWriter swallows IOExceptions, so a failed write only shows through checkError; the writer
   * is then closed and false tells the caller to reconnect.
   */
  def tryWrite(out: PrintWriter, logLine: String): Boolean = try {
    out.write(logLine + "\n")
    out.flush()
    if (out.checkError()) {
      out.close()
      false
    } else {
      true
    }
  } catch {
    case _: IOException => false
  }
  @tailrec
  def retry(
      name: String,
      intervals: LazyList[(RetryCount, RetryTimeOut)],
      errorHandler: (RetryCount, RetryTimeOut) => Unit,
      toPrintWriter: () => ErrorOr[PrintWriter]
  )(logLine: String): Option[PrintWriter] = intervals match {
    // The error handler runs before each attempt with that attempt's count and timeout. Tail
    // recursion keeps a long or endless LazyList of intervals from growing the stack.
    case (count, timeout) #:: tail =>
      errorHandler(count, timeout)
      // The failed line is written on the new writer, so a successful reconnect loses no message.
      val maybePrintWriter = toPrintWriter().toOption.filter(out => tryWrite(out, logLine))
      if (maybePrintWriter.isEmpty) {
        retry(name, tail, errorHandler, toPrintWriter)(logLine)
      } else {
        systemErrPrintln(s"TCP JSON Lines log subscriber '$name' reconnected, stopped retries")
        maybePrintWriter
      }
    // Intervals used up without a working writer: give up.
    case LazyList() => None
  }

  private def toJson(msg: LogMessage): JSONObject = {
    val logLine = new JSONObject
    try {
      logLine.put("timestamp", msg.timestamp)
      logLine.put("node", msg.prefix)
      logLine.put("level", msg.level.toString)
      if (msg.message != null) logLine.put("message", msg.message.toString)
      if (msg.cause != null) {
        val cause: java.lang.StringBuilder = new java.lang.StringBuilder
        buildException(cause, msg.cause)
        logLine.put("cause", cause.toString)
      }
    } catch {
      // On a JSON error the partly filled object is still returned and sent.
      case e: JSONException => systemErrPrintln(s"Unable to generate JSON log line! ${e.getMessage}")
    }
    logLine
  }
}

import logging.impl.subscribers.JsonLinesSubscriber._

private[subscribers] class JsonLinesSubscriber(
    val name: String,
    val autoSubscribeLevel: LogLevel,
    val logger: ILogNode,
    val config: TcpJsonLinesConfig,
    acquire: () => PrintWriter,
    retry: String => Option[PrintWriter],
    release: PrintWriter => Unit
) extends ErrorSafeLogSubscriber(name, autoSubscribeLevel, logger) {
  logger.debug(getDescription())

  /**
   * Capacity is bufferSize, so it must be positive.
   */
  private val queue                        = new LinkedBlockingQueue[String](config.bufferSize)
  private val initialOut                   = acquire()
  private val handleQueueFullError: () => Unit = QueueFullErrorHandler(name, queue, config, 10.seconds)

  /*
   * Run consumer inside a thread. The consumer will consume the buffered queue
   * and pass the log messages to a TCP socket. If the TCP socket fails, attempt
   * reconnects and stop logging if reconnects fail. A daemon thread, so its wait on the queue
   * does not keep the JVM alive.
   * */
  private val consumer = new Thread(() => consume(initialOut))
  consumer.setDaemon(true)
  consumer.start()

  /*
   * Add a log message to the buffered queue so that the consumer can pick it up.
   * */
  override def processMessageSafe(msg: LogMessage): Unit = if (!(msg.message == null && msg.cause == null)) {
    val logLine = toJson(msg).toString
    // Blocks up to timeOut milliseconds when the buffer is full; if still full, the line is
    // dropped.
    val offered = queue.offer(logLine, config.timeOut, TimeUnit.MILLISECONDS)
    if (!offered)
      handleQueueFullError()
  }

  override def getDescription(): String = s"Logging JSON lines with subscriber $name"

  /*
   * Consumer: reads the queue when a log message becomes available and puts
   * the message on the TCP socket.
   * */
  @tailrec
  private def consume(out: PrintWriter): Unit = {
    val logLine = queue.take()
    if (tryWrite(out, logLine)) {
      consume(out)
    } else {
      // The line that just failed is handed to retry.
      retry(logLine) match {
        // If the retries returned an out (Some(out)) the log line was successful,
        // so we can consume with the new out. If the retries did not return a new out (None),
        // stop logging.
        case None             =>
          // The consumer thread ends here, so later messages fill the queue and then time out in
          // processMessageSafe.
          release(out)
        case Some(newOut)  =>
          consume(newOut)
      }
    }
  }
}

private object QueueFullErrorHandler {
  def apply(
      name: String,
      queue: util.Queue[_],
      config: TcpJsonLinesConfig,
      pause: FiniteDuration
  ): () => Unit =
    new QueueFullErrorHandler(
      name,
      () => queue.size(),
      config.bufferSize,
      config.timeOut,
      pause,
      systemErrPrintln
    ).handle
}
private class QueueFullErrorHandler(
    name: String,
    queueSize: () => QueueSize,
    bufferSize: BufferSizeConfig,
    timeout: TimeOutConfig,
    pause: FiniteDuration,
    write: String => Unit
) {
  /**
   * Limits the warning to at most one per pause (10 seconds from the factory) during a run of
   * full-queue timeouts.
   */
  private var printQueueFullErrorDeadline: Option[Deadline] = None

  final def handle(): Unit = {
    printQueueFullErrorDeadline match {
      // Still inside the pause, so the warning is skipped.
      case Some(d) if d.hasTimeLeft() => // Possible spammy loop - do nothing at this point
      case _                          =>
        printQueueFullErrorDeadline = Some(pause.fromNow)
        write(
          s"Warning: log subscriber '$name' failed to log messages to TCP: buffer is full and time out waiting to be added to queue expired. Either increase time out or buffer size, if these fail decrease logging. Messages in queue: ${queueSize()}, queue size: $bufferSize, time out $timeout millis."
        )
    }
  }
}
