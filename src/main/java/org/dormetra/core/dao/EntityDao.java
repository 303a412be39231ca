/*
 * Declares generic CRUD and query operations for one entity type T with id type PK. It covers
 * metadata about the entity and its id, counting, existence tests, insert, update, delete and
 * lookup by id. It also covers searches by QueryParameter, by property, by example entity or by
 * raw SQL. Paged variants take a Page and return one. Boolean flags choose selective writes, like
 * matching, or an id check before deleting.
 */
package org.dormetra.core.dao;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.dormetra.core.query.Page;
import org.dormetra.core.query.QueryParameter;

/**
 * 对实体（Entity）对象进行操作的DAO接口
 * @param <T> 实体类
 * @param <PK> 主键类
 */
public interface EntityDao<T,PK extends Serializable> {
	public Class<T> getEntityClass();
	
	public String getEntityName();
	
	public String getEntitySimpleName();
	
	public String getIdName(Class<T> entityClass);
	
	public String getIdName();
	
	public PK getId(Class<T> entityClass,Object entity);
	
	public PK getId(Object entity);
	
	public long count();
	
	public long count(QueryParameter parameter);
	
	/**
	 * In EntityDaoMyBatis, isBlur turns on like matching anywhere within each property value of
	 * the example.
	 */
	public long count(T entity,boolean isBlur);
	
	public long count(T entity);
	
	public boolean exists(Object entity);
	
	public void update(Object entity);
	
	public void update(Object entity,boolean selective);
	
	public PK save(Object entity);
	
	/**
	 * selective is handed on to the underlying insert; in EntityDaoMyBatis the returned id is null
	 * when no row was inserted.
	 */
	public PK save(Object entity,boolean selective);

	public void saveOrUpdate(Object entity);
	
	public void saveOrUpdate(Object entity,boolean selective);

	public void saveOrUpdateAll(Collection<T> entities);
	
	public void delete(Object entity);
	
	public void delete(Object entity,boolean checkPK);

	public void deleteById(PK id);

	public void deleteById(T entity);
	
	public void deleteAll(Collection<T> entities);
	
	public void deleteAllById(Collection<T> entities);

	public T get(PK id);

	public void attachClean(T entity);

	public T merge(T entity);
	
	public List<T> findAll();
	
	public Page find(Page page);

	public List<T> find(QueryParameter parameter);

	public Page find(Page page, QueryParameter parameter);
	
	public List<T> findByProperty(String propertyName, Object value,boolean islike);
	
	public List<T> findByProperty(String propertyName, Object value);

	public T findUniqueByProperty(String propertyName, Object value);

	public T findUniqueByExample(T entity);
	
	public Object findUniqueBySql(String sql,Object... values);

	public List<T> findByExample(T entity);
	
	public List<T> findByExample(T entity,boolean islike);
	
	public Page findByExample(Page page,T entity,boolean islike);

	public Page findByExample(Page page,T entity);
	
	public Integer findInt(final String sql, final Object... values);

	public Long findLong(final String sql, final Object... values);
	
	/**
	 * oldValue lets an unchanged value pass as unique, as when editing a record that already holds
	 * it; EntityDaoMyBatis returns true for an equal value without querying.
	 */
	public boolean isPropertyUnique(String propertyName, Object newValue,Object oldValue);

	public Page findBySql(Page page, String sql, Object... values);
	
	public List<?> findBySql(String sql,Object ... values);

	public Integer excuteSql(String sql,Object ... values);
	
	public void flush();
}
