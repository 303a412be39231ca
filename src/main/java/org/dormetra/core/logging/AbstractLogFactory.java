package org.dormetra.core.logging;

/**
 * Supplies Logger instances; LoggerFactory holds one and delegates every lookup to it.
 */
public abstract interface AbstractLogFactory
{
  public abstract Logger getLogger(Class<?> clazz);

  public abstract Logger getLogger(String name);
}
