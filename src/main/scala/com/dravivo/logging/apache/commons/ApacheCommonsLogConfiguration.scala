package com.dravivo.logging.apache.commons

import com.dravivo.configuration.Configuration

/**
  * Configuration that controls whether Apache Commons logging is forwarded to the Dravivo log nodes.
  */
@org.osgi.service.component.annotations.Component(
  service = Array(classOf[ApacheCommonsLogConfiguration], classOf[Configuration])
)
class ApacheCommonsLogConfiguration extends Configuration {

  /**
   * Defaults to false, so Commons logging is not forwarded unless configured.
   */
  private val EnableApacheCommonsLoggingKey = register("EnableApacheCommonsLogging", Configuration.BooleanType, false)

  def enableApacheCommonsLogging: Boolean = EnableApacheCommonsLoggingKey.value()

}
