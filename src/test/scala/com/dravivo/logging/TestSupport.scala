package com.dravivo.logging

import java.util.concurrent.CopyOnWriteArrayList

import com.dravivo.thirdparty.org.json.JSONObject

import scala.jdk.CollectionConverters._

/** A caller's own subscriber that keeps what it receives. */
class Collector(name: String, level: LogLevel = LogLevel.NONE) extends LogSubscriber(name, level) {
  val messages = new CopyOnWriteArrayList[LogMessage]()
  @volatile var destroyed = false

  override def processMessage(message: LogMessage): Unit = messages.add(message)
  override def getDescription: String = "collects messages"
  override def destroy(): Unit = { destroyed = true; super.destroy() }

  /** "LEVEL node: message", leaving out the manager's own debug lines. */
  def lines: Seq[String] = messages.asScala.toSeq
    .filterNot(m => m.prefix == "Logging" && m.level == LogLevel.DEBUG)
    .map(m => s"${m.level} ${m.prefix}: ${m.message}")
}

object TestSupport {
  /** The "date " that starts every rendered line. */
  val Stamp = """\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} """

  def config(entries: (String, Any)*): JSONObject =
    entries.foldLeft(new JSONObject())((json, entry) => json.put(entry._1, entry._2))
}
