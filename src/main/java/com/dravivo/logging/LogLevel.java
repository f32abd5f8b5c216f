package com.dravivo.logging;

/**
 * Log levels from least to most severe. Subscribers compare levels by declaration order, so the
 * order matters; NONE comes last and means "not subscribed".
 */
public enum LogLevel {
  TRACE,
  DEBUG,
  INFO,
  WARNING,
  ERROR,
  CRITICAL,
  NONE
}
