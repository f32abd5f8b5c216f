package com.dravivo.logging;

/**
 * Thrown when the logging system is used or configured wrongly.
 */
public class LoggingException extends RuntimeException {

  public LoggingException(String message) {
    super(message);
  }

  public LoggingException(String message, Throwable cause) {
    super(message, cause);
  }
}
