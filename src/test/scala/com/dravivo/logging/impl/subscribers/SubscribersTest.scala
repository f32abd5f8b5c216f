/*
 * Tests each built-in subscriber type that LogManager.createSubscriber builds: console, rotating
 * file, UDP syslog, TCP JSON streaming and java.util.logging. Output goes to real sinks so it can
 * be checked as written: swapped System streams, a temporary directory, loopback sockets and a JUL
 * handler. Each swapped global is restored in a finally block, and output is read only after
 * shutdown.
 */
package com.dravivo.logging.impl.subscribers

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.net.{DatagramPacket, DatagramSocket, InetAddress, ServerSocket, SocketTimeoutException}
import java.nio.file.{Files, Path}
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.{Handler, Level, LogRecord, Logger}

import com.dravivo.logging.LogLevel._
import com.dravivo.logging.LoggingException
import com.dravivo.logging.TestSupport.{Stamp, config}
import com.dravivo.logging.impl.LogManager
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import scala.jdk.CollectionConverters._

class SubscribersTest {
  private val loopback = InetAddress.getByName("127.0.0.1")

  @Test def consoleWritesBelowErrorToOutAndTheRestToErr(): Unit = {
    val (out, err) = (new ByteArrayOutputStream(), new ByteArrayOutputStream())
    val (oldOut, oldErr) = (System.out, System.err)
    // Auto-flushing streams replace stdout and stderr and are restored in finally, so other output
    // is not captured.
    System.setOut(new PrintStream(out, true))
    System.setErr(new PrintStream(err, true))
    try {
      val manager = new LogManager()
      manager.createSubscriber(config("name" -> "console", "type" -> "console", "autosubscribe" -> "INFO"))
      manager.start()
      val shop = manager.getLogNode("Shop")
      shop.warn("low stock")
      // ERROR goes to stderr only, and the cause's first line is written as a stamped line of its
      // own.
      shop.error("payment failed", new RuntimeException("boom"))
      manager.shutdown()
    } finally {
      System.setOut(oldOut)
      System.setErr(oldErr)
    }
    assertTrue(out.toString.linesIterator.exists(_.matches(Stamp + "WARNING - Shop: low stock")), out.toString)
    val errLines = err.toString.linesIterator.toSeq
    assertTrue(errLines.exists(_.matches(Stamp + "ERROR - Shop: payment failed")), err.toString)
    assertTrue(errLines.exists(_.matches(Stamp + "ERROR - Shop: java.lang.RuntimeException: boom")), err.toString)
    assertFalse(out.toString.contains("payment failed"))
  }

  @Test def fileAppendsAndRotatesUpToMaxRotate(@TempDir dir: Path): Unit = {
    val manager = new LogManager()
    val path = dir.resolve("app.log")
    // A file subscriber without "filename" is rejected.
    assertThrows(classOf[LoggingException], () => manager.createSubscriber(config("name" -> "nofile", "type" -> "file")))
    // each line below is 44 bytes: the file rotates before every fourth line
    val file = manager.createSubscriber(config("name" -> "file", "type" -> "file", "filename" -> path.toString,
      "max_size" -> 100, "max_rotate" -> 1))
    val rotated = new CopyOnWriteArrayList[AnyRef]()
    // The observer is called once per rotation with the newly rotated file, here three times with
    // app.log.0.
    file.addObserver((_, rotatedFile) => rotated.add(rotatedFile))
    val node = manager.getLogNode("Log")
    node.subscribe(file, INFO)
    manager.start()
    (1 to 12).foreach(i => node.info(f"line-$i%02d"))
    manager.shutdown()

    // drop(24) strips the 24-character timestamp and its trailing space.
    def lines(name: String) = Files.readAllLines(dir.resolve(name)).asScala.map(_.drop(24)).toSeq
    assertEquals(Seq("INFO - Log: line-10", "INFO - Log: line-11", "INFO - Log: line-12"), lines("app.log"))
    assertEquals(Seq("INFO - Log: line-07", "INFO - Log: line-08", "INFO - Log: line-09"), lines("app.log.0"))
    assertEquals(Seq("INFO - Log: line-04", "INFO - Log: line-05", "INFO - Log: line-06"), lines("app.log.1"))
    assertFalse(Files.exists(dir.resolve("app.log.2")))
    assertEquals(Seq.fill(3)(new File(path.toFile.getCanonicalPath + ".0")), rotated.asScala.toSeq)
  }

  /**
   * Collects datagrams until none arrives for one second, reading each into a fresh 4096-byte
   * buffer.
   */
  private def receiveAll(socket: DatagramSocket): Seq[String] = {
    socket.setSoTimeout(1000)
    Iterator.continually {
      val packet = new DatagramPacket(new Array[Byte](4096), 4096)
      try { socket.receive(packet); Some(new String(packet.getData, 0, packet.getLength)) }
      catch { case _: SocketTimeoutException => None }
    }.takeWhile(_.isDefined).flatten.toSeq
  }

  private def syslogConfig(name: String, socket: DatagramSocket, facility: String, prefix: String) =
    config("name" -> name, "type" -> "syslog", "host" -> "127.0.0.1", "port" -> socket.getLocalPort,
      "facility" -> facility, "prefix" -> prefix)

  @Test def syslogSendsNumberedChunkedDatagrams(): Unit = {
    val socket = new DatagramSocket(0, loopback)
    try {
      val manager = new LogManager()
      val syslog = manager.createSubscriber(syslogConfig("syslog", socket, "LOCAL0", "shop"))
      val net = manager.getLogNode("Net")
      net.subscribe(syslog, TRACE)
      manager.start()
      net.error("one line")
      // A message with line breaks is sent as one datagram per line, each numbered "(i/n)".
      net.info("first\nsecond")
      // With a null message and a cause, the stack-trace lines are sent as numbered datagrams.
      net.warn(null, new RuntimeException("boom"))
      net.info("x" * 1500)
      manager.shutdown()

      val datagrams = receiveAll(socket)
      // The leading number follows syslog's facility times 8 plus severity: LOCAL0 is 16, so ERROR
      // gives 128 + 3 = 131, WARNING 132 and INFO 134.
      assertEquals(Seq("<131> shop: ERROR - Net: one line", "<134> shop: INFO - Net: (1/2) first",
        "<134> shop: INFO - Net: (2/2) second"), datagrams.take(3))
      val trace = datagrams.filter(_.startsWith("<132> shop: WARNING - Net: ("))
      assertTrue(trace.head.matches("""<132> shop: WARNING - Net: \(1/\d+\) java.lang.RuntimeException: boom"""), trace.head)
      assertTrue(trace.last.startsWith(s"<132> shop: WARNING - Net: (${trace.size}/${trace.size}) \tat "), trace.last)
      // 1500 characters are split into chunks of at most 1024, giving 1024 and 476.
      assertEquals(Seq(1024, 476), datagrams.filter(_.contains("xxx")).map(_.length - "<134> shop: INFO - Net: ".length))
    } finally socket.close()
  }

  @Test def syslogFacilityRules(): Unit = {
    val socket = new DatagramSocket(0, loopback)
    try {
      val manager = new LogManager()
      val syslog = manager.createSubscriber(syslogConfig("syslog", socket, "LOG_USER", "p"))
      // An unknown facility name makes createSubscriber throw.
      assertThrows(classOf[LoggingException], () => manager.createSubscriber(syslogConfig("bad", socket, "LOG_NOPE", "p")))
      val node = manager.getLogNode("N")
      node.subscribe(syslog, TRACE)
      manager.start()
      node.trace("t"); node.critical("c")
      manager.shutdown()
      // For LOG_USER (facility 1, base 8), TRACE gives 8 + 7 = 15 and CRITICAL 8 + 2 = 10.
      assertEquals(Seq("<15> p: TRACE - N: t", "<10> p: CRITICAL - N: c"), receiveAll(socket))
    } finally socket.close()
  }

  @Test def tcpJsonStreamsOneObjectPerMessage(): Unit = {
    val server = new ServerSocket(0, 1, loopback)
    try {
      val manager = new LogManager()
      val tcp = manager.createSubscriber(config("name" -> "tcp", "type" -> "tcpjson", "host" -> "127.0.0.1",
        "port" -> server.getLocalPort))
      // The subscriber connects when it is created, so the connection can be accepted before
      // start.
      val client = server.accept()
      val api = manager.getLogNode("Api")
      api.subscribe(tcp, INFO)
      manager.start()
      api.info("hello")
      api.error("bad", new RuntimeException("boom"))
      manager.shutdown()

      client.setSoTimeout(500)
      val received = new ByteArrayOutputStream()
      try Iterator.continually(client.getInputStream.read()).takeWhile(_ >= 0).foreach(received.write)
      catch { case _: SocketTimeoutException => }
      val text = received.toString
      // The stream opens with "{loglines:[" and ends each object with a comma without ever
      // closing, so the test wraps the objects in brackets to parse them.
      assertTrue(text.startsWith("{loglines:[") && text.endsWith("},"), text)
      val objects = new org.json.JSONArray("[" + text.stripPrefix("{loglines:[").stripSuffix(",") + "]")
      val hello = objects.getJSONObject(0)
      assertEquals(("Api", "INFO", "hello"), (hello.getString("node"), hello.getString("level"), hello.getString("message")))
      // "timestamp" is "timestampmillis" in whole seconds.
      assertEquals(hello.getLong("timestampmillis") / 1000, hello.getLong("timestamp"))
      // The "cause" key appears only when the message has a cause.
      assertFalse(hello.has("cause"))
      val bad = objects.getJSONObject(1)
      assertEquals("ERROR", bad.getString("level"))
      assertTrue(bad.getString("cause").startsWith("java.lang.RuntimeException: boom\n\tat "))
      client.close()
    } finally server.close()
  }

  @Test def tcpJsonRemovesItselfWhenTheStreamBreaks(): Unit = {
    val server = new ServerSocket(0, 1, loopback)
    val manager = new LogManager()
    manager.createSubscriber(config("name" -> "tcp", "type" -> "tcpjson", "host" -> "127.0.0.1",
      "port" -> server.getLocalPort, "autosubscribe" -> "INFO"))
    // The connection is accepted and closed at once, and the server then closed, so later writes
    // fail.
    server.accept().close()
    server.close()
    // With the server gone, creating another tcpjson subscriber fails because the connection
    // cannot be made.
    assertThrows(classOf[LoggingException], () => manager.createSubscriber(config("name" -> "none", "type" -> "tcpjson",
      "host" -> "127.0.0.1", "port" -> server.getLocalPort)))
    manager.start()
    val node = manager.getLogNode("Api")
    val deadline = System.currentTimeMillis() + 5000
    // Keeps logging for up to five seconds until the broken subscriber has removed itself from the
    // manager.
    while (manager.getLogSubscriber("tcp") != null && System.currentTimeMillis() < deadline) {
      node.info("into the void")
      Thread.sleep(20)
    }
    manager.shutdown()
    assertNull(manager.getLogSubscriber("tcp"))
  }

  @Test def tcpJsonLinesConsumerDoesNotKeepTheJvmAlive(): Unit = {
    val server = new ServerSocket(0, 1, loopback)
    try {
      val manager = new LogManager()
      // Threads are snapshotted so that those started by fromJson can be told apart and checked to
      // be daemons.
      val before = Thread.getAllStackTraces.keySet.asScala.toSet
      val lines = TcpJsonLinesSubscriber.fromJson("lines", INFO, manager, manager.getLogNode("Logging"),
        config("host" -> "127.0.0.1", "port" -> server.getLocalPort))
      val consumers = Thread.getAllStackTraces.keySet.asScala.toSet -- before
      assertTrue(consumers.nonEmpty && consumers.forall(_.isDaemon), consumers.toString)
      lines.destroy()
    } finally server.close()
  }

  @Test def javaLoggerMapsLevels(): Unit = {
    val logger = Logger.getLogger("M2EE")
    val records = new CopyOnWriteArrayList[LogRecord]()
    val handler = new Handler {
      override def publish(record: LogRecord): Unit = records.add(record)
      override def flush(): Unit = ()
      override def close(): Unit = ()
    }
    val oldLevel = logger.getLevel
    logger.setLevel(Level.ALL)
    // Parent handlers are turned off so the records are not printed as well, and restored in
    // finally.
    logger.setUseParentHandlers(false)
    logger.addHandler(handler)
    try {
      val manager = new LogManager()
      val jul = manager.createSubscriber(config("name" -> "jul", "type" -> "java_logger"))
      val node = manager.getLogNode("Jul")
      node.subscribe(jul, TRACE)
      manager.start()
      node.critical("c"); node.error("e"); node.warn("w"); node.info("i"); node.debug("d"); node.trace("t")
      manager.shutdown()
    } finally {
      logger.removeHandler(handler)
      logger.setUseParentHandlers(true)
      logger.setLevel(oldLevel)
    }
    // CRITICAL and ERROR both become SEVERE; DEBUG becomes FINER and TRACE becomes FINEST.
    assertEquals(Seq(Level.SEVERE, Level.SEVERE, Level.WARNING, Level.INFO, Level.FINER, Level.FINEST),
      records.asScala.map(_.getLevel).toSeq)
    // The record's message is the fully rendered, timestamped line.
    assertTrue(records.get(0).getMessage.matches(Stamp + "CRITICAL - Jul: c"), records.get(0).getMessage)
  }
}
