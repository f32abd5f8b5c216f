package com.dravivo.logging.apache.commons

import com.dravivo.logging.ILogManager
import org.apache.commons.logging.LogFactory
import org.apache.commons.logging.impl.LogFactoryImpl
import org.osgi.service.component.annotations.{Activate, Component, Reference}
import org.osgi.service.event.{Event, EventHandler}

/**
 * On startup of M2EE, this component does initialization to enable or disable the Apache Commons logger.
 * On first activation, we configure the LogManager.
 * On every configuration update, we update the enabled state of the underlying logging library.
 * If another library already overrides the logger, we don't change anything.
 */
@Component(
  immediate = true,
  service = Array(classOf[ApacheCommonsLogSettings]),
  property = Array("event.topics:String=com/dravivo/events/configuration/updated")
)
class ApacheCommonsLogSettings @Activate() (
  @Reference logManager: ILogManager,
  @Reference configuration: ApacheCommonsLogConfiguration
) extends EventHandler {

  // Set in the constructor, so the log manager exists before any configuration event arrives.
  ApacheCommonsLog.setLogManager(logManager)

  private val logClass = "com.dravivo.logging.apache.commons.ApacheCommonsLog"
  private val noOpLogClass = "org.apache.commons.logging.impl.NoOpLog"

  override def handleEvent(event: Event): Unit = {
    // Drops cached factories and their logs so the attribute change below applies to logs created
    // afterwards.
    LogFactory.releaseAll()

    // ensure we only adjust the log implementation of the default LogFactory implementation
    // without touching other libraries that override the logger
    val logFactory = LogFactory.getFactory
    Option(logFactory.getAttribute(LogFactoryImpl.LOG_PROPERTY)) match {
      // A class set by another library is left alone; an unset attribute or one of ours is
      // overwritten.
      case Some(s: String) if s != logClass && s != noOpLogClass => return
      case _ => // fall through
    }

    logFactory.setAttribute(LogFactoryImpl.LOG_PROPERTY,
      if (configuration.enableApacheCommonsLogging) logClass else noOpLogClass)
  }

}
