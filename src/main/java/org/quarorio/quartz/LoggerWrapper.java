/*
 * Thin wrapper around an SLF4J logger that exposes only error logging with a throwable.
 */
package org.quarorio.quartz;

import org.slf4j.Logger;

class LoggerWrapper {

  private final Logger logger;

  LoggerWrapper(Logger logger) {
    this.logger = logger;
  }

  void error(String message, Throwable t) {
    logger.error(message, t);
  }
}
