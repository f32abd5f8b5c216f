package com.dravivo.logging.apache.commons

import com.dravivo.logging.ILogManager
import org.apache.commons.logging.Log

/**
  * Apache Commons Log implementation that forwards to the Dravivo log node with the same name.
  *
  * The companion object has a "logManager" variable that needs to be filled on startup; this is done
  * by ApacheCommonsLogSettings when it is activated.
  */
class ApacheCommonsLog(name: String) extends Log {
  import ApacheCommonsLog._

  /**
   * Looked up on every call rather than cached, so it throws IllegalStateException until
   * setLogManager has run.
   */
  private def logger = logManager.getLogNode(name)

  override def debug(message: Any): Unit = logger.debug(message)

  override def debug(message: Any, t: Throwable): Unit = logger.debug(message, t)

  override def error(message: Any): Unit = logger.error(message)

  override def error(message: Any, t: Throwable): Unit = logger.error(message, t)

  /**
   * Commons fatal maps to the Dravivo critical level.
   */
  override def fatal(message: Any): Unit = logger.critical(message)

  override def fatal(message: Any, t: Throwable): Unit = logger.critical(message, t)

  override def info(message: Any): Unit = logger.info(message)

  override def info(message: Any, t: Throwable): Unit = logger.info(message, t)

  /**
   * Only debug and trace consult the log node; error, fatal, info and warn always report enabled.
   */
  override def isDebugEnabled(): Boolean = logger.isDebugEnabled

  override def isErrorEnabled(): Boolean = true

  override def isFatalEnabled(): Boolean = true

  override def isInfoEnabled(): Boolean = true

  override def isTraceEnabled(): Boolean = logger.isTraceEnabled

  override def isWarnEnabled(): Boolean = true

  override def trace(message: Any): Unit = logger.trace(message)

  override def trace(message: Any, t: Throwable): Unit = logger.trace(message, t)

  override def warn(message: Any): Unit = logger.warn(message)

  override def warn(message: Any, t: Throwable): Unit = logger.warn(message, t)
}

object ApacheCommonsLog {
  /**
   * Volatile so unsynchronized reads in logManager see the value once set.
   */
  @volatile private var _logManager: Option[ILogManager] = None
  def setLogManager(logManager: ILogManager): Unit = {
    synchronized {
      _logManager = Some(logManager)
    }
  }
  def logManager: ILogManager = _logManager.getOrElse {
    throw new IllegalStateException("LogManager not available yet")
  }
}
