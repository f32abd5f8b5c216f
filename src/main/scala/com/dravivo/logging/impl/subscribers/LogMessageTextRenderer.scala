/*
 * Renders a log message as one line of text (local timestamp, level, prefix, message), followed by
 * the cause's exception text on a new line when a cause is present; the companion supplies the
 * shared timestamp formatter.
 */
package com.dravivo.logging.impl.subscribers

import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneId}

import com.dravivo.logging
import com.dravivo.logging.impl.ExceptionBuilder.buildException

trait LogMessageTextRenderer {

  def render(logMessage: logging.LogMessage): String = {
    val time = LogMessageTextRenderer.DatetimeFormatter.format(Instant.ofEpochMilli(logMessage.timestamp))
    // A null cause yields an empty suffix, so no trailing line separator is added.
    val causeText = Option(logMessage.cause)
      .fold("")(t => {
        val sb = new java.lang.StringBuilder(System.lineSeparator())
        buildException(sb, t)
        sb.toString()
      })
    s"$time ${logMessage.level} - ${logMessage.prefix}: ${logMessage.message}$causeText"
  }

}

object LogMessageTextRenderer {

  /**
   * The zone is required because an Instant carries none, and formatting these date fields without
   * one would throw.
   */
  val DatetimeFormatter: DateTimeFormatter = DateTimeFormatter
    .ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
    .withZone(ZoneId.systemDefault)

}
