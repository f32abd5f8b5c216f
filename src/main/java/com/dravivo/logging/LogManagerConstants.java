package com.dravivo.logging;

/**
 * LogManager.createSubscriber compares the subscriber "type" field against these same literal
 * strings.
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
