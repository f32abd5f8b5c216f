package org.slf4j.impl;

import com.dravivo.logging.ILogManager;

/**
 * Registers a log manager with the SLF4J bridge.
 */
public final class StaticLoggerBinder {

  private StaticLoggerBinder() {
  }

  /**
   * Creates the SLF4J logger factory for logManager; the factory hands itself to
   * MxSLF4JServiceProvider, so org.slf4j.LoggerFactory loggers log into its nodes.
   */
  public static void init(ILogManager logManager) {
    new com.dravivo.logging.slf4j.MxLoggerFactory(logManager);
  }
}
