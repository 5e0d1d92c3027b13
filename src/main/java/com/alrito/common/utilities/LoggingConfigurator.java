package com.alrito.common.utilities;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import org.slf4j.LoggerFactory;

public class LoggingConfigurator {
  /** Relative, so it is written in the working directory. */
  private static final String LOG_FILE = "printing-server.log";

  /**
   * Adds a file appender to the root logger, at DEBUG level when debug is true and INFO otherwise.
   */
  public static void configureUsingCode(boolean debug) {
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
    encoder.setContext(context);
    encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger{36} - %msg%n");
    // The encoder is started before the appender that uses it is started.
    encoder.start();

    FileAppender<ILoggingEvent> appender = new FileAppender<>();
    appender.setContext(context);
    appender.setName("FILE");
    appender.setFile(LOG_FILE);
    appender.setEncoder(encoder);
    appender.start();

    Logger root = context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    // This adds to the root logger's appenders rather than replacing them, so a second call adds
    // another appender on the same file.
    root.addAppender(appender);
    root.setLevel(debug ? Level.DEBUG : Level.INFO);
  }
}
