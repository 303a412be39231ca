/*
 * Contract for producing Logger instances looked up by a class or by a name.
 */
package org.dormetra.core.logging;

public interface AbstractLogFactory
{
  public Logger getLogger(Class<?> clazz);

  public Logger getLogger(String name);
}
