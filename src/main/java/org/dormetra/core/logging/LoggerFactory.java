/*
 * Static entry point that hands out Logger instances from one shared AbstractLogFactory. The class
 * initializer installs a Log4j-backed factory and falls back to a JDK-logging one.
 * forceJavaLogging and setLogFactory can later replace the factory, but loggers already returned
 * keep the instances they were built with.
 */
package org.dormetra.core.logging;

public class LoggerFactory
{
  private static AbstractLogFactory logFactory;

  static
  {
    // If building the Log4j-backed factory throws an Exception, the JDK factory is installed
    // instead.
    try
    {
      logFactory = new Log4jLoggingLogFactory();
    }
    catch (Exception ex)
    {
      logFactory = new JdkLoggingLogFactory();
    }
  }

  public static Logger getLogger(Class<?> clazz)
  {
    try
    {
      return logFactory.getLogger(clazz);
    }
    catch (Throwable t)
    {
      // Any Throwable from the factory, an Error included, is rethrown unchecked with the class
      // name and cause message appended.
      throw new RuntimeException("RuntimeError.21" + clazz.getName() + t.getMessage(), t);
    }
  }

  public static synchronized void forceJavaLogging()
  {
    logFactory = new JdkLoggingLogFactory();
  }

  private static class JdkLoggingLogFactory
    implements AbstractLogFactory
  {
    public Logger getLogger(Class<?> clazz)
    {
      return new LoggerJdkImpl(clazz);
    }

    public Logger getLogger(String name)
    {
      return new LoggerJdkImpl(name);
    }
  }

  private static class Log4jLoggingLogFactory
    implements AbstractLogFactory
  {
    public Logger getLogger(Class<?> clazz)
    {
      return new Logger4jImpl(clazz);
    }

    public Logger getLogger(String name)
    {
      return new Logger4jImpl(name);
    }
  }

  public static void setLogFactory(AbstractLogFactory logFactory)
  {
    LoggerFactory.logFactory = logFactory;
  }
}
