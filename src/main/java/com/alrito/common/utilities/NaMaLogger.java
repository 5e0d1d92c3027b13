/*
 * Writes log messages through one SLF4J logger, formatting patterns with MessageFormat before they
 * are logged. The error overload for a Throwable logs its message together with the stack trace.
 */
package com.alrito.common.utilities;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs through SLF4J; patterns are java.text.MessageFormat patterns such as "Port {0}".
 */
public class NaMaLogger {
  private static final Logger LOGGER = LoggerFactory.getLogger(NaMaLogger.class);

  public static void info(String pattern, Object... arguments) {
    // The level check comes first so that a disabled INFO level skips the formatting work.
    if (LOGGER.isInfoEnabled()) LOGGER.info(MessageFormat.format(pattern, arguments));
  }

  public static void error(String pattern, Object... arguments) {
    LOGGER.error(MessageFormat.format(pattern, arguments));
  }

  public static void error(Throwable throwable) {
    // String.valueOf turns a null message into the text "null".
    LOGGER.error(String.valueOf(throwable.getMessage()), throwable);
  }
}
