/*
 * Describes a query by example around an entity object: which of its properties take part, whether
 * matching uses LIKE with a MatchMode, whether case is ignored, and the sort order. Fluent methods
 * adjust the PropertySelector, the excluded names and the flags. propValues then reads the
 * entity's fields by reflection and keeps each value that passes isIncluded. create starts every
 * example with the NOT_NULL selector.
 */
package org.dormetra.core.query;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dormetra.core.util.ReflectUtils;

public class Example implements SortSetable
{
  private final Object entity;
  /**
   * Holds names passed to excludeProperty; isIncluded checks this first, so an excluded name is
   * dropped whatever its value.
   */
  private final Set<Object> excludedProperties = new HashSet<Object>();
  private PropertySelector selector;
  private boolean isLikeEnabled;
  private boolean isIgnoreCaseEnabled;
  /**
   * Stays null until enableLike or setMatchMode sets it.
   */
  private MatchMode matchMode;
  /**
   * Starts empty, so sortSetted returns false until an order is given.
   */
  private SortInfo.SortInfos sortInfos = new SortInfo.SortInfos();
  private static final PropertySelector NOT_NULL = new NotNullPropertySelector();
  private static final PropertySelector ALL = new AllPropertySelector();
  private static final PropertySelector NOT_NULL_OR_ZERO = new NotNullOrZeroPropertySelector();

  public Example setPropertySelector(PropertySelector selector)
  {
    this.selector = selector;
    return this;
  }

  /**
   * Keeps only non-null values, and drops any Number whose longValue is zero.
   */
  public Example excludeZeroes()
  {
    setPropertySelector(NOT_NULL_OR_ZERO);
    return this;
  }

  /**
   * Switches to the selector that accepts every value that is not excluded by name.
   */
  public Example excludeNone()
  {
    setPropertySelector(ALL);
    return this;
  }

  public Example enableLike(MatchMode matchMode)
  {
    setLikeEnabled(true);
    setMatchMode(matchMode);
    return this;
  }

  /**
   * Uses MatchMode.EXACT as the match mode.
   */
  public Example enableLike()
  {
    return enableLike(MatchMode.EXACT);
  }

  public Example ignoreCase()
  {
    setIgnoreCaseEnabled(true);
    return this;
  }

  public Example excludeProperty(String name)
  {
    this.excludedProperties.add(name);
    return this;
  }

  /**
   * A null entity is rejected here because propValues later calls getClass on it.
   */
  public static Example create(Object entity)
  {
    if (entity == null)
    {
      throw new NullPointerException("null example");
    }

    return new Example(entity, NOT_NULL);
  }

  protected Example(Object entity, PropertySelector selector)
  {
    this.entity = entity;
    this.selector = selector;
  }

  public String toString()
  {
    return "example (" + this.entity + ')';
  }

  public boolean isIncluded(Object value, String name)
  {
    // The exclusion check runs first, so the selector is never consulted for an excluded name.
    return (!this.excludedProperties.contains(name)) && (this.selector.include(value, name));
  }

  public Map<String, Object> propValues()
  {
    // getDeclaredFields returns only fields declared on the entity's own class, so inherited
    // properties never reach the map.
    Field[] fields = this.entity.getClass().getDeclaredFields();
    Map<String, Object> map = new HashMap<String, Object>();
    for (Field f : fields)
    {
      if (f.getType().isArray()) {
        continue;
      }

      Object propertyValue = null;
      try {
        propertyValue = ReflectUtils.getProperty(this.entity, f.getName());
      }
      catch (Exception e)
      {
        // unreadable properties are skipped
      }

      // Null values are skipped here before the selector runs, so even the ALL selector never
      // yields null entries.
      if ((propertyValue == null) || (!isIncluded(propertyValue, f.getName()))) {
        continue;
      }

      map.put(f.getName(), propertyValue);
    }

    return map;
  }

  /**
   * Stores the parsed columns in the existing SortInfos object, while the other overload replaces
   * the object itself.
   */
  public void setSortInfos(String orderBy)
  {
    this.sortInfos.setSortInfoList(SortInfo.parseSortColumns(orderBy));
  }

  public void setSortInfos(SortInfo.SortInfos sortInfos)
  {
    this.sortInfos = sortInfos;
  }

  public SortInfo.SortInfos getSortInfos()
  {
    return this.sortInfos;
  }

  public boolean sortSetted()
  {
    return !this.sortInfos.isEmpty();
  }

  public boolean isLikeEnabled()
  {
    return this.isLikeEnabled;
  }

  public void setLikeEnabled(boolean isLikeEnabled)
  {
    this.isLikeEnabled = isLikeEnabled;
  }

  public boolean isIgnoreCaseEnabled()
  {
    return this.isIgnoreCaseEnabled;
  }

  public void setIgnoreCaseEnabled(boolean isIgnoreCaseEnabled)
  {
    this.isIgnoreCaseEnabled = isIgnoreCaseEnabled;
  }

  public MatchMode getMatchMode()
  {
    return this.matchMode;
  }

  public void setMatchMode(MatchMode matchMode)
  {
    this.matchMode = matchMode;
  }

  public interface PropertySelector
  {
    public boolean include(Object object, String propertyName);
  }

  static final class AllPropertySelector
    implements PropertySelector
  {
    public boolean include(Object object, String propertyName)
    {
      return true;
    }

    /**
     * If an instance is deserialized, this hook substitutes the shared constant so only that one
     * instance is used.
     */
    private Object readResolve()
    {
      return ALL;
    }
  }

  static final class NotNullOrZeroPropertySelector
    implements PropertySelector
  {
    public boolean include(Object object, String propertyName)
    {
      // Example: Integer 0 and Double 0.5 both have longValue 0 and are excluded, 1.5 has
      // longValue 1 and is kept, and non-numbers only need to be non-null.
      return (object != null) && ((!(object instanceof Number)) || (((Number)object).longValue() != 0L));
    }

    private Object readResolve()
    {
      return NOT_NULL_OR_ZERO;
    }
  }

  static final class NotNullPropertySelector
    implements PropertySelector
  {
    public boolean include(Object object, String propertyName)
    {
      return object != null;
    }

    private Object readResolve()
    {
      return NOT_NULL;
    }
  }
}
