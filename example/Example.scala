/*
 * Sets up a LogManager with a console subscriber auto-subscribed at DEBUG and a file subscriber at
 * INFO, both built from JSON configs, and starts it. It then logs through two of its own nodes and
 * through the SLF4J, Jetty and Apache Commons Logging entry points before shutting down.
 */
package example

import com.dravivo.logging.apache.commons.{ApacheCommonsLogConfiguration, ApacheCommonsLogSettings}
import com.dravivo.logging.impl.LogManager
import com.dravivo.thirdparty.org.json.JSONObject
import org.osgi.service.event.Event

/** A caller's use of the library: subscribers from configs, two nodes, the three bridges. */
object Example {
  def main(args: Array[String]): Unit = {
    val manager = new LogManager()
    manager.createSubscriber(new JSONObject().put("name", "console").put("type", "console").put("autosubscribe", "DEBUG"))
    manager.createSubscriber(new JSONObject().put("name", "file").put("type", "file")
      .put("autosubscribe", "INFO").put("filename", "target/example.log"))
    manager.start()

    val orders = manager.getLogNode("Orders")
    val payments = manager.getLogNode("Payments")
    orders.info("Order 42 received")
    orders.debug("Order 42 has 3 lines")
    payments.warn("Payment 7 is late")
    payments.error("Payment 7 failed", new IllegalStateException("card declined"))

    org.slf4j.LoggerFactory.getLogger("Shipping").info("Parcel {} sent", 42)
    org.eclipse.jetty.util.log.Log.getLogger("server").info("Server started on port", 8080)

    val configuration = new ApacheCommonsLogConfiguration()
    // The setting alone changes nothing: the Commons bridge is applied only when handleEvent
    // receives the configuration-updated event below, so the getLog call must come after it.
    configuration.update("EnableApacheCommonsLogging", true)
    new ApacheCommonsLogSettings(manager, configuration)
      .handleEvent(new Event("com/dravivo/events/configuration/updated", java.util.Map.of[String, AnyRef]()))
    org.apache.commons.logging.LogFactory.getLog("Billing").info("Invoice 9 written")

    // Shutdown comes before the message about the file, so that the queued messages have reached
    // the file subscriber.
    manager.shutdown()
    println("File subscriber lines are in target/example.log")
  }
}
