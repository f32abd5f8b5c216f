package com.dravivo.logging.impl.subscribers

import java.io.{OutputStream, PrintWriter}
import java.time.Instant

import com.dravivo.logging
import com.dravivo.logging.impl.subscribers.ErrorSafeLogSubscriber.{ProcessMessageError, SelfErrorLogger}
import com.dravivo.logging.{LogSubscriber, ILogNode, LogMessage, LogLevel}

import scala.util.{Failure, Success, Try}

/**
  * A [[LogSubscriber]] which is error safe in the sense that any exception thrown within
  * [[ErrorSafeLogSubscriber#processMessageSafe(LogMessage)]] will be caught and handled properly.
  *
  * If an unexpected exception is thrown within [[ErrorSafeLogSubscriber#processMessageSafe(LogMessage)]],
  * the error will be dumped using the method [[ErrorSafeLogSubscriber#supplyErrorOutput(scala.Function1)]].
  * But note that the default implementation of this method delegates to [[Console#err]] which by default
  * outputs to [[System#err]]. This could potentially consume a lot of disk space if the error
  * is not due to a temporary glitch but caused by an issue that won't go away by itself.
  *
  * It is strongly recommended that you override at least [[ErrorSafeLogSubscriber#supplyErrorOutput(scala.Function1)]]
  * with an implementation that is more suitable in your situation. Good alternatives would be to output to an
  * actual file, or to the [[System#out]] stream.
  *
  * @param name               see parameter `name` of [[LogSubscriber#LogSubscriber]]
  * @param autoSubscribeLevel see parameter `autoSubscribeLevel` of [[LogSubscriber#LogSubscriber]]
  * @param errorLogger        a function which logs errors to a safe haven
  */
abstract class ErrorSafeLogSubscriber private (name: String, autoSubscribeLevel: LogLevel, errorLogger: ErrorSafeLogSubscriber.ErrorLogger)
  extends LogSubscriber(name, autoSubscribeLevel) {

  def this(name: String, autoSubscribeLevel: LogLevel, logger: ILogNode) = {
    this(name, autoSubscribeLevel, (pme, t) => logger.error(pme, t))
  }

  /**
    * Implements a [[ErrorSafeLogSubscriber]] which dumps any errors that might occur into [[System#err]] (see also
    * [[ErrorSafeLogSubscriber#supplyErrorOutput(scala.Function1)]]).
    *
    * @param name               see parameter `name` of [[LogSubscriber#LogSubscriber]]
    * @param autoSubscribeLevel see parameter `autoSubscribeLevel` of [[LogSubscriber#LogSubscriber]]
    */
  def this(name: String, autoSubscribeLevel: LogLevel) = {
    // The report is fed back into this subscriber as an ERROR message with a null node, so a
    // second failure reaches the direct dump.
    this(name, autoSubscribeLevel, SelfErrorLogger)
  }

  @throws[Exception]
  def processMessageSafe(message: logging.LogMessage): Unit

  final override def processMessage(log: logging.LogMessage): Unit = {
    try {
      processMessageSafe(log)
    } catch {
      // A failure while handling this subscriber's own error report is dumped directly instead of
      // reported again, which would otherwise recurse without end.
      case t: Throwable => log.message match {
        // Successfully logging this error can unfortunately not be guaranteed. We can just throw our best at it.
        case ProcessMessageError(origin, msg) if this.eq(origin) => dumpLogMessage(msg, t)
        // Tagging the report with this subscriber lets the check above recognise it if reporting
        // it fails here as well.
        case _                                                   => errorLogger(ProcessMessageError(this, log), t)
      }
    }
  }

  private def dumpLogMessage(msg: logging.LogMessage, error: Throwable): Unit = {
    supplyErrorOutput(outputStream => {
      try {
        // The writer is only flushed, never closed, because closing it would also close the
        // supplied stream.
        val printer: PrintWriter = new PrintWriter(outputStream)
        printer.println("--- Logging Error -------------------------------")
        printer.println(s"Timestamp          : ${Instant.now}")
        printer.println(s"LogSubscriber Name : $name")
        printer.println(s"LogSubscriber Type : ${this.getClass.getName}")
        printer.print("Error              : ")
        // Flushing before each risky step keeps the lines already written if a later step throws.
        printer.flush()
        error.printStackTrace(printer)
        printer.println()
        printer.println("--- LogMessage ----------------------------------")
        printer.println(s"Timestamp   : ${Instant.ofEpochMilli(msg.timestamp)}")
        printer.println(s"Log Level   : ${msg.level}")
        printer.flush()
        // The message object may itself be what failed, so its toString is guarded.
        val messageStr = Try(msg.message.toString) match {
          case Failure(exception) => s"Failed to convert to string: ${exception.getMessage}"
          case Success(value)     => value
        }
        printer.println(s"Log Message : $messageStr")
        Option(msg.cause).foreach(throwable => {
          printer.print("Cause       : ")
          throwable.printStackTrace(printer)
        })
        printer.flush()
      } catch {
        // Nothing may escape, because this runs inside processMessage's catch block.
        case ex: Throwable => ex.printStackTrace(Console.err)
      }
    })
  }

  /**
    * This method determines where to dump errors that were raised while processing log messages.
    * By default all output will be redirected to [[Console#err]].
    *
    * @note The default implementation can potentially consume a lot of disk space (see
    *       [[ErrorSafeLogSubscriber]]).
    * @param consumer a block which performs the actual dump relying on an [[OutputStream]] as provided by this method.
    */
  def supplyErrorOutput(consumer: OutputStream => Unit): Unit = {
    consumer(Console.err)
  }
}

private[subscribers] object ErrorSafeLogSubscriber {
  case class ProcessMessageError(origin: ErrorSafeLogSubscriber, msg: LogMessage) {
    override def toString: String = s"ProcessMessageError(${origin.getClass.getSimpleName}(${origin.getName}), ${formatLogMessage(msg)})"
  }

  def formatLogMessage(logMessage: LogMessage): String = {
    // A null value stays null and renders as null unquoted; otherwise it is quoted, so hello
    // becomes "hello".
    def wrap(any: Any): String = Option(any).map("\"" + _.toString + "\"").orNull

    "LogMessage(" +
      s"LogNode(${logMessage.node.name}), " +
      s"${logMessage.level}, " +
      s"${wrap(logMessage.message)}, " +
      s"${wrap(logMessage.cause)}, " +
      s"${Instant.ofEpochMilli(logMessage.timestamp)})"
  }

  private type ErrorLogger = (ProcessMessageError, Throwable) => Unit

  private val SelfErrorLogger: ErrorLogger = (pme, t)
    => pme.origin.processMessage(new LogMessage(null, LogLevel.ERROR, pme, t))
}
