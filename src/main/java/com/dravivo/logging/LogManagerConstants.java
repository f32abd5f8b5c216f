package com.dravivo.logging;

/**
 * The name of the manager's own node, and the subscriber types that LogManager.createSubscriber
 * reads from the "type" field.
 */
public interface LogManagerConstants {
  String LOGGING = "Logging";
  String CONSOLE = "console";
  String CONSOLEJSON = "consolejson";
  String TCPJSON = "tcpjson";
  String FILE = "file";
  String SYSLOG = "syslog";
  String HTTP = "http";
  String JAVA_LOGGER = "java_logger";
  String WEB_SERVICE = "webservice";
  String Metrics = "metrics";
}
