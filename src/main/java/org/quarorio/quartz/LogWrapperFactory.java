/*
 * Builds LoggerWrappers around SLF4J loggers; the private constructor blocks instances.
 */
package org.quarorio.quartz;

import org.slf4j.LoggerFactory;

final class LogWrapperFactory {

  private LogWrapperFactory() {
  }

  static LoggerWrapper getLogger(Class<?> c) {
    return new LoggerWrapper(LoggerFactory.getLogger(c));
  }
}
