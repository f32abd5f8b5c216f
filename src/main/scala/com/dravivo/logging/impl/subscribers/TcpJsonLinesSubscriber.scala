/*
 * Builds a log subscriber that writes JSON lines to a TCP socket, with its settings read from a
 * JSON object. The companion parses the config and supplies a function that opens the socket and
 * wraps its output stream in a PrintWriter. It also supplies numbered retry delays and a
 * warn-then-sleep step. The class hands JsonLinesSubscriber a connect-or-throw factory, a retrying
 * reconnect built from these pieces, and a give-up action that unregisters the subscriber and
 * closes its writer.
 */
package com.dravivo.logging.impl.subscribers

import java.io.{IOException, PrintWriter}
import java.net.Socket

import cats.implicits._
import com.dravivo.logging.impl.Logging.{ErrorOr, RichErrorOr}
import com.dravivo.logging._
import com.dravivo.logging.impl.subscribers.JsonLinesSubscriber._
import com.dravivo.logging.impl.{LogManager, Logging}
import com.dravivo.thirdparty.org.json.JSONObject

private[impl] object TcpJsonLinesSubscriber {
  def fromJson(
                name: String,
                autoSubscribeLevel: LogLevel,
                logManager: LogManager,
                logger: ILogNode,
                params: JSONObject): LogSubscriber = {
    val exceptionOrSubscriber = for {
      config <- TcpJsonLinesConfig.fromJson(params)
    } yield new TcpJsonLinesSubscriber(
      name,
      autoSubscribeLevel,
      logManager,
      logger,
      config,
      toPrintWriter)
    // A config parse failure is thrown here, so construction fails instead of yielding a
    // subscriber.
    exceptionOrSubscriber.getOrThrow
  }

  private def toPrintWriter(tcpJsonLinesConfig: TcpJsonLinesConfig): ErrorOr[PrintWriter] = {
    try {
      val socket = new Socket(tcpJsonLinesConfig.host, tcpJsonLinesConfig.port)
      // Nagle's algorithm is turned off only when the config asks for it; otherwise the socket
      // keeps its default.
      if (tcpJsonLinesConfig.tcpNoDelay) {
        socket.setTcpNoDelay(true)
      }
      new PrintWriter(socket.getOutputStream).asRight
    } catch {
      // Only IOException becomes a Left; any other exception from opening the socket propagates.
      case e: IOException => new LoggingException(s"Unable to open TCP Socket for TcpJsonLinesSubscriber " +
        s"(host: ${tcpJsonLinesConfig.host}, port:${tcpJsonLinesConfig.port})", e).asLeft
    }
  }

  private def retryIntervals(schedule: LazyList[Long]): LazyList[(RetryCount, RetryTimeOut)] = {
    // Numbers retries from 1 against the schedule's delays, e.g. a schedule of 100, 500 gives
    // (1,100), (2,500); zip stops at the shorter list, so a finite schedule caps the retry count.
    LazyList.from(1).zip(schedule)
  }

  private def warnAndWait(name: String, config: TcpJsonLinesConfig)(count: Int, timeout: Long): Unit = {
    println(s"Warning: TCP log subscriber '$name' could not connect to TCP port ${config.port} on ${config.host}. Retrying in $timeout ms (retry #$count).")

    // A zero or negative delay retries at once after the warning.
    if (timeout > 0) {
      try Thread.sleep(timeout) catch {
        case _: InterruptedException =>
        // ignore
      }
    }
  }
}

private class TcpJsonLinesSubscriber(
                      override val name: String,
                      override val autoSubscribeLevel: LogLevel,
                      val logManager: LogManager,
                      override val logger: ILogNode,
                      override val config: TcpJsonLinesConfig,
                      val toTcpPrintWriter: TcpJsonLinesConfig => ErrorOr[PrintWriter]
                    ) extends JsonLinesSubscriber(
  name,
  autoSubscribeLevel,
  logger,
  config,
  () => toTcpPrintWriter(config).getOrThrow,
  retry(
    name,
    TcpJsonLinesSubscriber.retryIntervals(config.retrySchedule),
    TcpJsonLinesSubscriber.warnAndWait(name, config),
    () => toTcpPrintWriter(config)
  ) _,
  writer => {
    Logging.systemErrPrintln(s"Log subscriber: stopping to retry connecting to TCP port, removing log subscriber '$name'")

    // The subscriber removes itself from the manager by name before closing the writer.
    logManager.removeLogSubscriber(name)
    writer.close()
  }
) {
  override def getDescription(): String = {
    super.getDescription + " to TCP, host: " + config.host.getHostAddress + ":" + config.port +"}"
  }
}
