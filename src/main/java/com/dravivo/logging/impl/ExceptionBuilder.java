package com.dravivo.logging.impl;

/**
 * Renders a throwable as text for the subscribers.
 */
public final class ExceptionBuilder {

  private ExceptionBuilder() {
  }

  /**
   * Appends the throwable, its stack trace and its causes, one per line, lines separated by "\n".
   */
  public static void buildException(StringBuilder sb, Throwable throwable) {
    Throwable current = throwable;
    while (current != null) {
      if (current != throwable) {
        sb.append("\nCaused by: ");
      }
      sb.append(current);
      for (StackTraceElement element : current.getStackTrace()) {
        sb.append("\n\tat ").append(element);
      }
      current = current.getCause();
    }
  }
}
