/*
 * Logging facade with error, warn, info and debug levels, each taking a message and optionally a
 * throwable; isDebugEnabled and isInfoEnabled let callers check a level before building a message.
 */
package org.dormetra.core.logging;

public interface Logger
{
  public void error(String message);

  public void error(String message, Throwable throwable);

  public boolean isDebugEnabled();

  public void debug(String message);

  public void debug(String message, Throwable throwable);

  public boolean isInfoEnabled();

  public void warn(String message);

  public void warn(String message, Throwable throwable);

  public void info(String message);

  public void info(String message, Throwable throwable);
}
