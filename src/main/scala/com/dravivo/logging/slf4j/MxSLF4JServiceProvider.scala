/*
 * Plugs into SLF4J as a service provider whose logger factory lives in a mutable companion field,
 * so code can swap it at any time. The field starts as a no-op factory, and the provider reads it
 * on every request. Markers come from SLF4J's basic factory, and the MDC is a no-op adapter.
 */
package com.dravivo.logging.slf4j

import org.slf4j.helpers.{BasicMarkerFactory, NOPLoggerFactory, NOPMDCAdapter}
import org.slf4j.spi.{MDCAdapter, SLF4JServiceProvider}
import org.slf4j.{ILoggerFactory, IMarkerFactory}

object MxSLF4JServiceProvider {
  private val MaxSupportedSLF4JVersion = "2.0.99"

  /**
   * Until setLoggerFactory or the setter is called, all logging goes to this no-op factory.
   */
  private var _loggerFactory: ILoggerFactory = new NOPLoggerFactory()

  def loggerFactory: ILoggerFactory                            = _loggerFactory
  def loggerFactory_=(loggerFactory: ILoggerFactory): Unit     = _loggerFactory = loggerFactory

  def setLoggerFactory(loggerFactory: ILoggerFactory): Unit = this.loggerFactory = loggerFactory
}

class MxSLF4JServiceProvider extends SLF4JServiceProvider {

  /**
   * This is a def rather than a val, so each call returns the factory that is current at that
   * moment.
   */
  override def getLoggerFactory(): ILoggerFactory              = MxSLF4JServiceProvider.loggerFactory
  override val getMarkerFactory: IMarkerFactory                = new BasicMarkerFactory()
  override val getMDCAdapter: MDCAdapter                       = new NOPMDCAdapter()

  // Nothing to set up here
  override def initialize(): Unit                              = ()

  // Reports the highest SLF4J API version this provider supports
  override def getRequestedApiVersion(): String                = MxSLF4JServiceProvider.MaxSupportedSLF4JVersion
}
