/*
 * Implements EntityDao on top of GenericDaoMyBatis, fixing the entity class once and passing it to
 * the inherited insert, update, remove, get, count and find calls. Convenience overloads delegate
 * to a fuller form with default flags, so the behaviour lives in a few methods. getId reads the id
 * property by reflection, exists combines getId with get, and saveOrUpdate branches on exists.
 * Example and property searches are turned into a QueryParameter and run through find. The unique,
 * int and long lookups take the first row of a list query.
 */
package org.dormetra.core.dao.impl;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.session.SqlSessionFactory;
import org.dormetra.core.dao.EntityDao;
import org.dormetra.core.query.Example;
import org.dormetra.core.query.MatchMode;
import org.dormetra.core.query.Page;
import org.dormetra.core.query.PropertyFilter;
import org.dormetra.core.query.QueryParameter;
import org.dormetra.core.util.ReflectUtils;

@SuppressWarnings("unchecked")
public class EntityDaoMyBatis<T,PK extends Serializable> extends GenericDaoMyBatis implements EntityDao<T, PK> {
	protected static final Log logger = LogFactory.getLog(EntityDaoMyBatis.class);
	
	private Class<T> entityClass;
	
	public EntityDaoMyBatis() {
		// The no-argument form derives entityClass from the runtime class through
		// ReflectUtils.getSuperClassGenricType; the other constructor takes the class and the
		// session factory directly.
		this.entityClass = ReflectUtils.getSuperClassGenricType(getClass());
	}
	
	public EntityDaoMyBatis(Class<T> entityClass,SqlSessionFactory sqlSessionFactory) {
		this.entityClass = entityClass;
		setSqlSessionFactory(sqlSessionFactory);
	}
	
	@Override
	public Class<T> getEntityClass() {
		return this.entityClass;
	}

	@Override
	public String getEntityName() {
		return getEntityClass().getName();
	}

	@Override
	public String getEntitySimpleName() {
		return getEntityClass().getSimpleName();
	}

	@Override
	public String getIdName(Class<T> entityClass) {
		return super.getPrimaryKeyName(entityClass);
	}
	
	@Override
	public String getIdName() {
		return getIdName(getEntityClass());
	}

	@Override
	public PK getId(Class<T> entityClass,Object entity) {
		try {
			// Reads the property named by getPrimaryKeyName through commons-beanutils; any
			// failure, such as a missing getter, is rethrown as whatever handleDaoException
			// returns.
			return (PK)PropertyUtils.getProperty(entity, getIdName(entityClass));
		} catch(Exception e) {
			throw handleDaoException(e);
		}
	}
	
	@Override
	public PK getId(Object entity) {
		return getId(getEntityClass(), entity);
	}
	
	@Override
	public long count() {
		return super.count(getEntityClass());
	}
	
	@Override
	public long count(QueryParameter parameter) {
		return super.countByParameter(getEntityClass(), parameter);
	}
	
	@Override
	public long count(T entity, boolean isLike) {
		Example example = Example.create(entity);
		if (isLike) {
			example.enableLike(MatchMode.ANYWHERE);
		}
		return count(createQueryParameter(example));
	}

	@Override
	public long count(T entity) {
		return count(entity, false);
	}
	
	@Override
	public boolean exists(Object entity) { //判断该实体是否存在
		PK pk = getId(entity); 
		// A null id answers false without querying; otherwise a single lookup by id decides.
		return pk != null && get(pk) != null;
	}

	@Override
	public PK save(Object entity) {
		return save(entity, false);
	}

	@Override
	public PK save(Object entity,boolean selective) {
		// The id is read back from the entity only when the insert reports at least one affected
		// row; otherwise the caller gets null.
		if (super.insert(entity, selective) > 0) {
			return getId(entity);
		}
		return null;
	}
	
	@Override
	public void saveOrUpdate(Object entity) {
		saveOrUpdate(entity,false);
	}

	@Override
	public void saveOrUpdate(Object entity,boolean selective) {
		// Costs one select before the write, and an entity with a null id always goes to save.
		if (exists(entity)) {
			update(entity,selective);
		} else {
			save(entity,selective);
		}
	}
	
	@Override
	public void saveOrUpdateAll(Collection<T> entities) {
		for (T o : entities) {
			// Each entity is written with non-selective writes.
			saveOrUpdate(o);
		}
	}
	
	@Override
	public void update(Object entity) {
		update(entity, false);
	}
	
	@Override
	public void update(Object entity,boolean selective) {
		super.update(getEntityClass(), entity,selective);
	}
	
	@Override
	public void delete(Object entity) {
		delete(entity, false);
	}
	
	@Override
	public void delete(Object entity,boolean checkPK) {
		// With checkPK set, an entity lacking an id is skipped silently instead of being passed to
		// remove.
		if (checkPK) {
			PK pk = getId(entity);
			if (pk == null) {
				return;
			}
		}
		super.remove(entity);
	}
	
	@Override
	public void deleteById(PK id) {
		super.removeById(getEntityClass(), id);
	}

	@Override
	public void deleteById(T entity) {
		PK pk = getId(entity);
		deleteById(pk);
	}
	
	@Override
	public void deleteAll(Collection<T> entities) {
		for (T o : entities) {
			delete(o);
		}
	}
	
	@Override
	public void deleteAllById(Collection<T> entities) {
		for (T o : entities) {
			deleteById(o);
		}
	}
	
	@Override
	public T get(PK id) {
		return (T)super.get(getEntityClass(), id);
	}
	
	@Override
	public void attachClean(T entity) {
		// The entity argument is ignored; the session's local cache is cleared so that later reads
		// go back to the database.
		getSqlSession().clearCache();
	}
	
	@Override
	public T merge(T entity) {
		// Writes all properties; when a row changed it returns a fresh copy loaded by id,
		// otherwise it returns the same object unchanged.
		if (super.update(getEntityClass(),entity,false) > 0) {
			return get(getId(entity));
		}
		return entity;
	}
	
	@Override
	public List<T> findAll() {
		return (List<T>)super.findAll(getEntityClass());
	}

	@Override
	public Page find(Page page) {
		return super.findAll(getEntityClass(), page);
	}
	
	@Override
	public List<T> find(QueryParameter parameter) {
		return (List<T>)super.findByParameter(getEntityClass(),parameter);
	}

	@Override
	public Page find(Page page, QueryParameter parameter) {
		return super.findByParameter(getEntityClass(),parameter, page);
	}

	@Override
	public List<T> findByProperty(String propertyName, Object value, boolean islike) {
		// Matching is EQ by default and is replaced by LK when islike is true.
		PropertyFilter pf = new PropertyFilter(propertyName, value, PropertyFilter.MatchType.EQ);
		if (islike) {
			pf = new PropertyFilter(propertyName, value, PropertyFilter.MatchType.LK);
		}
		return find(new QueryParameter().put(pf));
	}

	@Override
	public List<T> findByProperty(String propertyName, Object value) {
		return findByProperty(propertyName, value,false);
	}
	
	@Override
	public List<T> findByExample(T entity) {
		return findByExample(entity, false);
	}
	
	@Override
	public List<T> findByExample(T entity, boolean islike) {
		Example example = Example.create(entity);
		if(islike) {
			example.enableLike(MatchMode.ANYWHERE);
		}
		return find(createQueryParameter(example));
	}

	protected QueryParameter createQueryParameter(Example example) {
		return QueryParameter.create(example);
	}
	
	@Override
	public Page findByExample(Page page, T entity, boolean islike) {
		Example example = Example.create(entity);
		if (islike) {
			example.enableLike(MatchMode.ANYWHERE);
		}
		return super.findByParameter(getEntityClass(),createQueryParameter(example),page);
	}
	
	@Override
	public Page findByExample(Page page, T entity) {
		return findByExample(page, entity, false);
	}
	
	@Override
	public List<?> findBySql(String sql,Object ... values) {
		return super.findBySql(sql, values);
	}
	
	@Override
	public Object findUniqueBySql(String sql,Object... values) {
		List<?> list = findBySql(sql, values);
		// Only the first row is used; an empty result gives null, and any further rows are
		// ignored.
		if (list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	@Override
	public T findUniqueByExample(T entity) {
		List<T> list = findByExample(entity);
		if (list.size() > 0) {
			return list.get(0);
		}
		return null;
	}
	
	@Override
	public T findUniqueByProperty(String propertyName, Object value) {
		List<T> list = findByProperty(propertyName,value);
		if (list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	@Override
	public Integer findInt(final String sql, final Object... values) {
		Object o = findUniqueBySql(sql, values);
		// The row is expected as a column-to-value Map whose first value is a number of any type.
		if (o instanceof Map) {
			// A non-Map row, an empty row, or a first value that is not a Number all give null;
			// for example, a count returned as 42L becomes 42.
			try {
				Iterator<?> it = ((Map)o).values().iterator();
				if (it.hasNext()) {
					return ((Number)it.next()).intValue();
				}
			} catch (Exception e) {}
		}
		return null;
	}

	@Override
	public Long findLong(final String sql, final Object... values) {
		Object o = findUniqueBySql(sql, values);
		if (o instanceof Map) {
			// Follows the same rules as findInt but keeps the full long value.
			try {
				Iterator<?> it = ((Map)o).values().iterator();
				if (it.hasNext()) {
					return ((Number)it.next()).longValue();
				}
			} catch (Exception e) {}
		}
		return null;
	}

	@Override
	public boolean isPropertyUnique(String propertyName, Object newValue,Object orgValue) {
		// A null new value, or one equal to the original, counts as unique with no query.
		// Otherwise any row whose property equals newValue makes it non-unique: renaming to 'a'
		// when one row already has 'a' gives false.
		if (newValue == null || newValue.equals(orgValue)) {
			return true;
		}
		List<T> list = findByProperty(propertyName,newValue);
		if (list.size() == 0) {
			return true;
		}
		return false;
	}

	@Override
	public Page findBySql(Page page, String sql, Object... values) {
		// Runs the whole query and hands every row to page.setData, returning whatever that call
		// returns.
		List<?> list = findBySql(sql, values);
		return page.setData(list);
	}

	@Override
	public Integer excuteSql(String sql,Object ... values) {
		return super.excuteSql(sql,values);
	}
	
	@Override
	public void flush() {
		// Only clears the session's local cache; nothing is written to the database here.
		getSqlSession().clearCache();
	}
}
