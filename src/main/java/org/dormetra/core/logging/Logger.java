package org.dormetra.core.logging;

/**
 * Backend-neutral logging API. isDebugEnabled and isInfoEnabled let callers check the level before
 * building costly messages.
 */
public abstract interface Logger
{
  public abstract void error(String message);

  public abstract void error(String message, Throwable throwable);

  public abstract boolean isDebugEnabled();

  public abstract void debug(String message);

  public abstract void debug(String message, Throwable throwable);

  public abstract boolean isInfoEnabled();

  public abstract void warn(String message);

  public abstract void warn(String message, Throwable throwable);

  public abstract void info(String message);

  public abstract void info(String message, Throwable throwable);
}
