/*
 * Generic Hibernate DAO that gives one entity type its CRUD, counting and query operations, built
 * on Spring's HibernateDaoSupport and the current session. Queries come in four forms: Criteria
 * built from Criterion arrays or QueryParameter filters, Query-by-Example, positional-parameter
 * HQL, and native SQL. Paged variants share one pattern: when the Page asks for it, count the
 * total rows first, then apply the start row and page size, list the rows, and store both count
 * and rows back into the same Page. Hibernate failures are mostly rethrown as DaoException, though
 * a few lookups return null or zero instead.
 */
package org.dormetra.core.dao.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.impl.CriteriaImpl;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.transform.ResultTransformer;
import org.dormetra.core.dao.EntityDao;
import org.dormetra.core.exception.DaoException;
import org.dormetra.core.query.Page;
import org.dormetra.core.query.PropertyFilter;
import org.dormetra.core.query.QueryParameter;
import org.dormetra.core.query.SortInfo;
import org.dormetra.core.util.BeanUtils;
import org.dormetra.core.util.ReflectUtils;
import org.dormetra.core.util.SqlUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;
import org.springframework.util.Assert;

/**
 * 实体Dao层实现类，声明了对所有Model的基础操作
 * 
 * @param <T> 实体
 * @param <PK> 实体主键
 */
@SuppressWarnings("unchecked")
public class EntityDaoHibernate<T, PK extends Serializable> extends HibernateDaoSupport implements EntityDao<T, PK> {
	/**
	 * Shared by every DAO subclass; only debug and error messages about saves, attaches, merges
	 * and failed count bookkeeping are written here.
	 */
	private static final Log logger = LogFactory.getLog(EntityDaoHibernate.class);
	
	
	//泛型T对应的类
	protected Class<T> entityClass;

	/** 获取当前Dao对应的实体类型 */
	@SuppressWarnings("unchecked")
	@Override
	public Class<T> getEntityClass() {
		// Set once by a constructor; every entity-name lookup, Criteria and session.get call in
		// this class derives from it.
		return entityClass;
	}

	/** 获取当前Dao对应的实体名, 如:com.app.domain.User */
	@Override
	public String getEntityName() {
		return getEntityClass().getName();
	}

	/** 获取当前Dao对应的实体简单名，如:com.app.domain.User为User */
	@Override
	public String getEntitySimpleName() {
		return getEntityClass().getSimpleName();
	}
	
	/** 无参构造器 */
	public EntityDaoHibernate() {
		//使用反射技术得到T的真实类型
		this.entityClass = ReflectUtils.getSuperClassGenricType(getClass());
	}

	/** 构造器传入当前实体对象 */
	public EntityDaoHibernate(final Class<T> entityClass) {
		//使用构造器给entityClass赋值
		this.entityClass = entityClass;
	}


	/** 获取对应entityClass的主键名 */
	@Override
	public String getIdName(Class<T> clazz) {
		// Assert.notNull throws IllegalArgumentException for a null class before the session
		// factory is consulted.
		Assert.notNull(clazz);
		ClassMetadata meta = getSessionFactory().getClassMetadata(clazz);
		// A class that is not mapped in the session factory yields null metadata and fails here
		// rather than later inside a query.
		Assert.notNull(meta, "Class " + clazz + " not define in hibernate session factory.");
		String idName = meta.getIdentifierPropertyName();
		// Entities mapped without an identifier property get a null or empty name, which is
		// rejected here.
		Assert.hasText(idName, clazz.getSimpleName() + " has no identifier property define.");
		return idName;
	}

	/** 获取对应Dao类的主键名 */
	@Override
	public String getIdName() {
		return getIdName(getEntityClass());
	}
	
	/** 根据实体类型和实体对象获取主键值，获取失败时返回null */
	@Override
	public PK getId(Class<T> entityClass, Object entity) {
		try {
			// The identifier is read as a bean property named after the mapped id, so the entity
			// needs a matching getter.
			return (PK) PropertyUtils.getProperty(entity, getIdName(entityClass)); 
		} catch (Exception e) {
			// Any failure, including the IllegalArgumentException thrown by the asserts in
			// getIdName, is turned into null, so callers cannot tell an unmapped class from an
			// unset id.
			return null;
		}
	}
	
	/** 通过entity对象获取ID */
	@Override
	public PK getId(Object entity) {
		return getId(getEntityClass(), entity);
	}

	/** 判断实体是否存在库中 */
	@Override
	public boolean exists(Object entity) {
		// Existence needs both a non-null id and a row found by session.get; an entity whose id is
		// null reports false without querying.
		PK pk = getId(entity);
		//判断id是否存在
		if (pk != null) {
			if (get(pk) != null) {
				return true;
			}
		}
		return false;
	}

	/** 统计全部记录条数 */
	@Override
	public long count() {
		try {
			// Counts every row of the mapped entity with an unfiltered HQL count(*).
			Query query = getSession().createQuery("select count(*) as count from " + this.getEntityName());
			return (Long)query.uniqueResult();
		} catch (HibernateException e) {
			// A failed count reports zero instead of raising DaoException, so an error looks the
			// same as an empty table.
			return 0L;
		}
	}

	/** 统计QueryParameter记录条数 */
	@Override
	public long count(QueryParameter parameter) {
		// Each filter becomes one top-level Criterion, and Criteria.add joins them with AND.
		Criterion[] criterions = buildQueryParameterCriterions(parameter);
		Criteria c = createCriteria(criterions);
		return getResultCount(c);
	}

	
	/** 根据example的参数查询相似的数量，如果传true则查询字段精确，false则模糊查询*/
	@Override
	public long count(T entity, boolean isBlur) {
		Example example = Example.create(entity).ignoreCase();
		final DetachedCriteria detachedCrit = DetachedCriteria.forClass(this.getEntityClass());
		if (!isBlur) { // 非精确查询,模糊查询
			example.enableLike(MatchMode.ANYWHERE);
		}
		detachedCrit.add(example);
		// The count runs inside a HibernateTemplate callback because a DetachedCriteria only
		// becomes executable when it is bound to a session.
		Long total = (Long) getHibernateTemplate().execute(new HibernateCallback() {
						public Object doInHibernate(Session session) throws HibernateException {
							Criteria criteria = detachedCrit.getExecutableCriteria(session);
							return Long.valueOf(getResultCount(criteria));
						}
					 });
		return total;
	}
	
	/** 根据example的参数查询相似的数量 */
	@Override
	public long count(T entity) {
		return count(entity,false);
	}

	/** 更新实体,selective为true时，只更新实体中不为null的字段，界面上已编辑的 */
	@Override
	public void update(Object entity, boolean selective) {
		if (selective) {
			// Selective update loads the persistent row by the entity's id, so the entity must
			// carry an id of a stored row.
			Object o = getSession().get(getEntityClass(), getId(entity));
			// Only non-null values are copied onto the loaded instance; for example an entity with
			// name set and everything else null changes only name.
			BeanUtils.copyNotNullProperties(o, entity);
			// Calls the one-argument overload, which passes selective false, so the loaded
			// instance goes straight to session.update without recursing into this branch again.
			update(o);
		}
		else
			getSession().update(entity);
	}
	
	/** 更新实体 */
	@Override
	public void update(Object entity) { 
		update(entity,false);
	}
	
	
	/** 保存新增对象 */
	@Override
	public PK save(Object entity, boolean selective) {
		//把实体放入session
        try {
            // Session.save returns the identifier Hibernate assigned, which is cast to PK
            // unchecked.
            Serializable identity = getSession().save(entity);
            logger.debug("save entity: {" + entity + "}");
            return (PK) identity;
            
        } catch (HibernateException e) {
            throw new DaoException(e);
        }
	}
	
	/** 保存新增对象 */
	@Override
	public PK save(Object entity) { 
		return save(entity,false);
	}
	
	
	/** 添加或者更新 */
	@Override
	public void saveOrUpdate(Object entity, boolean selective) {
		try {
			// Hibernate picks insert or update from the entity's identifier and version state.
			getSession().saveOrUpdate(entity);
			logger.debug("saveOrUpdate " + entity + " successful");
		} catch (HibernateException e) {
			logger.error("saveOrUpdate " + entity + " failed", e);
			throw new DaoException(e);
		}
	}
	
	/** 添加或者更新,主要用于不清楚对象是否needSave或needUpdate的情况 */
	@Override
	public void saveOrUpdate(Object entity) {
		saveOrUpdate(entity,false);

	}

	/** 批量添加或者更新 */
	@Override
	public void saveOrUpdateAll(Collection<T> entities) {
		try {
			for (Iterator<T> it = entities.iterator(); it.hasNext();) {
				T t = it.next();
				// All entities go through the same session; a failure partway leaves the earlier
				// ones already scheduled, and the whole call reports a single DaoException.
				getSession().saveOrUpdate(t);
			}
		} catch (HibernateException e) {
			logger.error("batch saveOrUpdate " + entities + " failed", e);
			throw new DaoException(e);
		}
	}

	/** 删除实体 */
	@Override
	public void delete(Object entity) {
		//从session中删除该实体对象
        try {
            // Deletion is scheduled on the session and normally reaches the database on flush or
            // commit.
            getSession().delete(entity);
            
        } catch (HibernateException e) {
            logger.debug("delete entity: {" + entity + "}");
            throw new DaoException(e);
        }
	}

	/** 删除实体 */
	@Override
	public void delete(Object entity, boolean checkPK) {
		if (checkPK) {
			// With checkPK set, an entity whose id cannot be read or is null is skipped silently
			// instead of being handed to the session.
			PK pk = getId(entity);
			if (pk == null)
				return;
		}
        // This path does not wrap HibernateException in DaoException, unlike delete(Object).
        getSession().delete(entity);
	}
	
	/** 根据PK id删除实体 */
	@Override
	public void deleteById(PK id) {
		// Loads the instance first, so deleting by id costs a select before the delete.
		delete(get(id));
	}
	
	/** 根据实体的主键删除实体 */
	@Override
	public void deleteById(T entity) {
		// Reads the id from the given object and reloads it, so only the id of the passed entity
		// matters, not its other fields.
		deleteById(getId(entity));
	}
	

	/** 根据ID批量删除实体 */
	@Override
	public void deleteAllById(Collection<T> entities) {
		// 直接循环删除
		try {
			for (Iterator<T> it = entities.iterator(); it.hasNext();) {
				T o = it.next();
				// Each element goes through deleteById, meaning one get and one delete per entity.
				deleteById(o);
			}
		} catch (HibernateException e) {
			logger.error("batch delete " + entities + " failed", e);
			throw new DaoException(e);
		}

	}

	/** 批量删除实体 */
	@Override
	public void deleteAll(Collection<T> entities) {
		// 直接循环删除
		try {
			for (Iterator<T> it = entities.iterator(); it.hasNext();) {
				T t = it.next();
				// Unlike deleteAllById, the passed instances themselves are deleted without
				// reloading them by id.
				getSession().delete(t);
			}
		} catch (HibernateException e) {
			logger.error("batch delete " + entities + " failed", e);
			throw new DaoException(e);
		}
	}
	
	/**
	 * 根据id加载数据项
	 * 
	 * @see org.hibernate.Session#get(Class, Serializable)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T get(PK id) {
		 try {
	            // Session.get returns null when no row has this id, so callers must handle null
	            // rather than an exception.
	            return (T) getSession().get(getEntityClass(), id);
	            
	        } catch (HibernateException e) {
	            throw new DaoException(e);
	        }
	}

	/**
	 * 把经过修改的实体但没有保存到数据库里面的实体添加到session当中，但不对该实体进行任何操作
	 * 
	 * @see org.hibernate.Session#lock(Object, LockMode)
	 */
	@Override
	public void attachClean(T entity) {
		try {
			// LockMode.NONE reassociates the detached instance with the session without taking a
			// database lock.
			getSession().lock(entity, LockMode.NONE);
			logger.debug("attach " + getEntityName() + " successful");
		} catch (HibernateException e) {
			logger.error("attach " + getEntityName() + " failed", e);
			throw new DaoException(e);
		}
	}

	/**
	 * merge实体，返回一个新的实体. 假如没有相同的实体，hibernate就加载这个实体
	 * 
	 * @see org.hibernate.Session#merge(Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T merge(T entity) {
		 try {
	            // Merge copies the state onto a managed instance and returns that instance; the
	            // argument itself stays detached.
	            return (T) getSession().merge(entity);
	            
	        } catch (HibernateException e) {
	            logger.error("merge异常", e);
	            throw new DaoException(e);
	        }

	}

	/** 执行SQL更新语句，返回受影响的行数 */
	@Override
	public Integer excuteSql(String sql, Object... values) {
		try {
			// Positional values are bound in order by createSQLQuery; the return value is the row
			// count reported by executeUpdate.
			return createSQLQuery(sql, values).executeUpdate();
		} catch (HibernateException e) {
			throw new DaoException(e);
		}
	}

	/** 查询出全部的entity记录 */
	@Override
	public List<T> findAll() { 
		//使用不带参数的find方法
		return find();
	}
	
	/** 分页查询出全部的entity记录 */
	@Override
	public Page find(Page page) { 
		// Passes no Criterion, so the page covers every row of the entity.
		return findByCriteria(page); 
	}

	/** 根据实体属性进行查询,isBlur true模糊查询，false精确查询 */
	@Override
	public List<T> findByProperty(String propertyName, Object value, boolean isBlur) {
		Assert.hasText(propertyName, "propertyName不能为空");
		// The like branch passes value unchanged, so any % wildcards have to be part of value.
		Criterion criterion = isBlur ? Restrictions.like(propertyName, value) : Restrictions.eq(propertyName, value);
		return find(criterion);
	}
	
	/** 根据实体属性进行查询,默认精确查找 */
	@Override
	public List<T> findByProperty(String propertyName, Object value) { 
		return findByProperty(propertyName,value,false);
	}
	

	/** 唯一查找 */
	@Override
	public T findUniqueByProperty(String propertyName, Object value) {
		List<T> list = findByProperty(propertyName, value);
		// Returns the first match and ignores the rest; zero matches give null.
		if(list.size() > 0){
			return list.get(0);
		}
		return null;
	}
	
	
	/** 根据example的参数查询相似数据,默认使用精确查找
	 * 	例如：精确传入字段名"B"，会查询字段名为"B"的数据
	 *       isBlur是模糊查询，传入字段名"B"，能查询字段名为"BMBH"的数据
	 */
	@Override
	public List<T> findByExample(T entity) {
		return findByExample(entity,false);
	}
	
	/** 根据example的参数查询相似数据，参数true为模糊查询，false为精确查询 */
	@Override
	public List<T> findByExample(T entity, boolean isBlur) {
		List<T> list = null;
		DetachedCriteria detachedCrit = DetachedCriteria.forClass(this.getEntityClass());
		// Example matching skips null properties by default and ignoreCase makes string
		// comparisons case-insensitive.
		Example example = Example.create(entity).ignoreCase();
		if (isBlur) { // 非精确查询,模糊查询
			// With isBlur true every string property matches anywhere in the column, as in the
			// example in the comment above.
			example.enableLike(MatchMode.ANYWHERE);
		}
		detachedCrit.add(example);
		try {
			// HibernateTemplate translates Hibernate errors into Spring DataAccessException, which
			// is then wrapped in DaoException.
			list = this.getHibernateTemplate().findByCriteria(detachedCrit);
		} catch (DataAccessException e) {
			throw new DaoException(e);
		}
		return list;
		
	}

	
	/** 根据example的参数查询相似数据,page分页查询只需要传page和entity
	 * 如果isBlur传入true则是精确查询，否则是模糊查询
	 */
	@Override
	public Page findByExample(Page page, T entity, boolean isBlur) {
		Example example = Example.create(entity).ignoreCase();
		DetachedCriteria detachedCrit = DetachedCriteria.forClass(getEntityClass());
		if (!isBlur) { // 非精确查询,模糊查询
			example.enableLike(MatchMode.ANYWHERE);
		}
		detachedCrit.add(example);
		// findByCriteria counts and lists inside one session callback and fills the same Page.
		page = findByCriteria(page, detachedCrit); // 自动分页查询
		return page;
	}
	
	
	/** 根据example的参数分页查询,参数只需传入page和entity */
	@Override
	public Page findByExample(Page page, T entity) {
		return findByExample(page,entity,false);
	}
	
	/** 根据SQL进行查询,没有泛型 */
	@Override
	public List<Object> findBySql(String sql, Object... values) {
		try {
			// Rows come back as Object arrays for multi-column selects or single values for one
			// column, not as mapped entities.
			return createSQLQuery(sql, values).list();
		} catch (HibernateException e) {
			throw new DaoException(e);
		}
	}
	
	/** 根据SQL进行唯一查询,没有泛型 */
	@Override
	public Object findUniqueBySql(String sql, Object... values) {
		try {
			// uniqueResult returns null for no row.
			return createSQLQuery(sql, values).uniqueResult();
		} catch (HibernateException e) {
			throw new DaoException(e);
		}
	}
	
	/** 查找唯一实体 */
	@Override
	public T findUniqueByExample(T entity) {
		//多个entity查询结果
		List<T> list = findByExample(entity);
		//判断list大小
		if(list.size() > 0){
			return list.get(0);
		}
		return null;
	}
	
	/** 查找唯一Integer */
	@Override
	public Integer findInt(String hql, Object... values) {
		// Casts whatever the HQL selects; a result of another numeric type causes a
		// ClassCastException here.
		return (Integer) findUniqueByHql(hql, values);
	}
	
	/** 查找唯一Long */
	@Override
	public Long findLong(String hql, Object... values) {
		return (Long) findUniqueByHql(hql, values);
	}
	
	
	/** 判断对象某个属性的值在数据库中是否唯一，唯一则返回true */
	@Override
	public boolean isPropertyUnique(String propertyName, Object newValue, Object orgValue) {
		// A null new value, or one unchanged from the original, counts as unique without a query;
		// for example editing a record while keeping its value is accepted.
		if (newValue == null || newValue.equals(orgValue))
			return true;
		// Exact match through findByProperty; any existing row with the value makes it non-unique,
		// including the row being edited if orgValue was passed wrong.
		List<T> list = this.findByProperty(propertyName, newValue);
		if (list.size() == 0) {
			return true;
		}
		return false;
	}

	/** 按照查询条件查询 */
	@Override
	public List<T> find(QueryParameter parameter) {
		//参数转化为数组
		Criterion[] criterions = buildQueryParameterCriterions(parameter);
		//转化为列表返回
		return findByCriteria(parameter, criterions);
	}
	
	/** 按照查询条件分页查询 */
	@Override
	public Page find(Page page, QueryParameter parameter) {
		Criterion[] criterions = buildQueryParameterCriterions(parameter);
		// Sort order from the parameter replaces the page's own sort only when the parameter has
		// at least one entry.
		if (!parameter.getSortInfos().isEmpty()) {	//看是否需要排序
			page.setSortInfos(parameter.getSortInfos());
		}
		return findByCriteria(page, criterions);
	}

	/** 分页查找 */
	@Override
	public Page findBySql(Page page, String sql, Object... values) {
		// Assert rejects a null page with IllegalArgumentException.
		Assert.notNull(page, "page不能为空");
		// 创建查询
		Query query = createSQLQuery(sql, values); 
		// 记录数
		if (page.autoCount()) {	//查找记录数
			// The SQL names tables, not entities, so it is always counted through the query, not
			// rewritten as HQL.
			page.setRowsCount(getResultCount(query)); 	//对query直接查询
		} 
		// 查询
		setPageParameter(query, page); 
		//转化为链表
		try {
			// Paging is applied after the count, so the count covers the whole result and only the
			// listed rows are limited to one page.
			List result = query.list();	//查询结果
			page.setData(result);
		} catch (HibernateException e) {
			throw new DaoException(e);
		}
		//返回page,结果放到了Page的data中
		return page;
	}
	
	/** 刷新session提交会话 */
	@Override
	public void flush() {
		// Writes pending inserts, updates and deletes of this session to the database without
		// committing.
		getSession().flush();
	}
	
	
	
	//====================分页查找、页条件设置<-->query、criterions通用化===========================/
	
	/** 设置分页参数到Query对象,辅助函数 */
	protected Query setPageParameter(Query q, Page page) {
		// The start row and page size come from the Page; the Query itself is changed and returned
		// for chaining.
		q.setFirstResult(page.startRow()); //起始行号
		q.setMaxResults(page.getPageSize()); //页面包含行数
		return q;
	}

	
	
	/** 创建Criteria对象 */
	public Criteria createCriteria(Criterion... criterions) {
		// Criteria created here are bound to the current session, so they must be listed within
		// that session's lifetime.
		Criteria criteria = getSession().createCriteria(getEntityClass());
		for (Criterion c : criterions) {
			// Criteria.add joins each criterion with AND; an empty array leaves the query
			// unrestricted.
			criteria.add(c);
		}
		return criteria;
	}
	
	/** 根据Criterion条件创建Criteria, 与find()函数可进行更加灵活的操作 */
	public List<T> find(Criterion... criterions) {
        try {
            // The result is every matching entity, unpaged and in the database's order.
            return createCriteria(criterions).list();
        } catch (HibernateException e) {
        	//抛出异常
            throw new DaoException(e);
        }
    }
	
	/** 直接使用HQL查询，列表直接返回 */
	public List find(String hql, Object... values) {
        try {
            return createQuery(hql, values).list();
        } catch (HibernateException e) {
            throw new DaoException(e);
        }
    }

	/** 直接创建Query对象 */
	public Query createQuery(String queryString, Object... values) {
		// Assert.hasText rejects null or blank HQL before a session query is created.
		Assert.hasText(queryString, "queryString不能为空");
		Query query = getSession().createQuery(queryString);
		if (values != null) {
			// Parameters bind to zero-based positional ? markers in array order; a null array
			// binds nothing.
			for (int i = 0; i < values.length; i++)
				query.setParameter(i, values[i]);
		}
		return query;
	}
	
	/** 直接创建SQLQuery对象 */
	public SQLQuery createSQLQuery(String queryString, Object... values) {
		Assert.hasText(queryString, "queryString不能为空");
		// Same binding rules as createQuery, but the text is native SQL passed to the database
		// through the session.
		SQLQuery query = getSession().createSQLQuery(queryString);
		if (values != null) {
			for (int i = 0; i < values.length; i++)
				query.setParameter(i, values[i]);
		}
		return query;
	}
	
	/** 创建QBC属性条件对象，用于复杂的查询。 */
	protected Criterion buildPropertyCriterion(final String propertyName, final Object propertyValue,
			PropertyFilter filter) {
		Assert.hasText(propertyName, "propertyName不能为空");
		Criterion criterion = null;
		// The match type from the filter selects which Restrictions factory builds the criterion.
		PropertyFilter.MatchType matchType = filter.getMatchType();
		try {
			// LK always matches against propertyValue.toString(); NL and NN do not use the value.
			if (PropertyFilter.MatchType.EQ == matchType) {
				// EQ and NE compare the raw value, so its type must match the mapped property
				// type.
				criterion = Restrictions.eq(propertyName, propertyValue); 
			} else if (PropertyFilter.MatchType.NE == matchType) {
				criterion = Restrictions.ne(propertyName, propertyValue);
			} else if (PropertyFilter.MatchType.NL == matchType) {
				criterion = Restrictions.isNull(propertyName);
			} else if (PropertyFilter.MatchType.NN == matchType) {
				criterion = Restrictions.isNotNull(propertyName);
			} else if (PropertyFilter.MatchType.LK == matchType) {
				//匹配模式
				if (filter.getMatchMode().toString().equals(MatchMode.EXACT.toString())) {
					criterion = Restrictions.like(propertyName, propertyValue.toString(), MatchMode.EXACT);
					
				} else if (filter.getMatchMode().toString().equals(MatchMode.END.toString())) {
					criterion = Restrictions.like(propertyName, propertyValue.toString(), MatchMode.END);
					
				} else if (filter.getMatchMode().toString().equals(MatchMode.START.toString())) {
					criterion = Restrictions.like(propertyName, propertyValue.toString(), MatchMode.START);
				} else {
					criterion = Restrictions.like(propertyName, propertyValue.toString(), MatchMode.ANYWHERE);
				}
				
			} else if (PropertyFilter.MatchType.LE == matchType) {
				criterion = Restrictions.le(propertyName, propertyValue);
			} else if (PropertyFilter.MatchType.LT == matchType) {
				criterion = Restrictions.lt(propertyName, propertyValue);
			} else if (PropertyFilter.MatchType.GE == matchType) {
				criterion = Restrictions.ge(propertyName, propertyValue);
			} else if (PropertyFilter.MatchType.GT == matchType) {
				criterion = Restrictions.gt(propertyName, propertyValue);
			}
			
			// A match type that none of the branches handle leaves criterion null.
			return criterion;
		} catch (Exception e) {
			// Any exception is rethrown unchecked through
			// ReflectUtils.convertReflectionExceptionToUnchecked.
			throw ReflectUtils.convertReflectionExceptionToUnchecked(e);
		}
	}

	/** 将一个QueryParameter中所有的filter转换成Hibernate的Criterions. */
	protected Criterion[] buildQueryParameterCriterions(QueryParameter parameter) {
		// Result size equals the number of filters; no filters gives an empty array and therefore
		// no restriction.
		List<Criterion> criterionList = new ArrayList<Criterion>();	//条件列表
		//parameter的filter转化为list形式的criterion，再转化为array返回
		for (PropertyFilter filter : parameter.getFilters()) {
			// logic function
			Disjunction disjunction = Restrictions.disjunction();
			// A filter with several property names ORs them together, so matching on any one
			// property is enough.
			for (String propertyName : filter.getPropertyNames()) {
				// property name ,multi property with same value.
				Object[] valueArray = filter.getPropertyValues();	//值列表
				// The values of one property are also ORed; for example names {name, code} with
				// values {a, b} under EQ give (name=a or name=b) or (code=a or code=b).
				Disjunction valueDisjunction = Restrictions.disjunction();
				for (Object propertyValue : valueArray) {
					// value
					//自定义的过滤器转化为本质使用的条件
					Criterion criterion = buildPropertyCriterion(propertyName, propertyValue, filter);
					// The property-level disjunction is added whatever the match type, so NL and
					// NN still add one criterion per value.
					valueDisjunction.add(criterion);
				}
				disjunction.add(valueDisjunction);
			}

			// Separate filters become separate criteria that createCriteria ANDs together.
			criterionList.add(disjunction);
		}

		return criterionList.toArray(new Criterion[criterionList.size()]);
	}

	
	
	/** 设置分页参数到Criteria对象 */
	protected Criteria setPageParameter(Criteria c, Page page) {
		// The Criteria is changed in place and returned for chaining.
		c.setFirstResult(page.startRow());
		c.setMaxResults(page.getPageSize());
		// Orders are added only when the page reports a sort, in the order of its sort list.
		if (page.sortSetted()) {
			for (SortInfo si : page.getSortInfos().getSortInfoList()) {
				if (si.isAscending())
					c.addOrder(Order.asc(si.getPropertyName()));
				else
					c.addOrder(Order.desc(si.getPropertyName()));
			}
		}
		return c;
	}
	@SuppressWarnings("deprecation")
	protected int getResultCount(Criteria c) {
		int totalCount = 0;	//总记录数目
		// The cast requires a Criteria created by session.createCriteria; other implementations
		// fail with ClassCastException.
		CriteriaImpl impl = (CriteriaImpl) c;
		// 先把Projection、ResultTransformer、OrderBy取出来,清空三者后再执行Count操作
		Projection projection = impl.getProjection();
		ResultTransformer transformer = impl.getResultTransformer();
		List<CriteriaImpl.OrderEntry> orderEntries = null;
		try {
			// Order entries are read and cleared through reflection on a private field so the
			// row-count query runs without ORDER BY.
			orderEntries = (List) ReflectUtils.getFieldValue(impl, "orderEntries"); //排序部分
			ReflectUtils.setFieldValue(impl, "orderEntries", new ArrayList()); //清除排序部分
		} catch (Exception e) {
			// A reflection failure is only logged; the count then runs with the orders still
			// present.
			logger.error("不可能抛出的异常:{" + e.getMessage() + "}");
			
		}
		// 执行Count查询
		totalCount = ((Long) c.setProjection(Projections.rowCount())
				.uniqueResult()).intValue();
		// 将之前的Projection,ResultTransformer和OrderBy条件重新设回去
		c.setProjection(projection);	//投影映射
		// Setting a projection switches the Criteria to return projection values, so with no
		// original projection the root-entity transformer is put back so list returns entities.
		if (projection == null) {
			c.setResultTransformer(CriteriaSpecification.ROOT_ENTITY);
		}
		// An explicit transformer set before the count overrides the root-entity default restored
		// just above.
		if (transformer != null) {
			c.setResultTransformer(transformer);
		}
		try {
			// Orders are put back after the count so the later paged list keeps its sorting.
			ReflectUtils.setFieldValue(impl, "orderEntries", orderEntries);
		} catch (Exception e) {
			logger.error("不可能抛出的异常:{" + e.getMessage() + "}");
		}

		return totalCount;
	}
	
	/** 取得查询的结果集 */
	public Page findByCriteria(final Page page, final DetachedCriteria detachedCriteria) {
        return (Page)this.getHibernateTemplate().execute(
            new HibernateCallback() {
                public Object doInHibernate(Session session) throws HibernateException {
                    Criteria criteria = detachedCriteria.getExecutableCriteria(session);
                    
                    // The total is taken before paging so it counts every matching row, not one
                    // page.
                    long totalCount = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
                    criteria.setProjection(null);
                    List items;
                    try {
                        // setPageParameter adds the page's start row, size and any sort before
                        // listing.
                        items = setPageParameter(criteria, page).list();
                        page.setData(items);
                        page.setRowsCount(totalCount);
                        return page;
                    } catch (HibernateException e1) {
                        throw new DaoException(e1);
                    }
                 }
             }
         );
    }
	
	/** 按QueryParameter条件查询.*/
	public List<T> findByCriteria(QueryParameter parameter, Criterion... criterions) {
		Criteria c = createCriteria(criterions);	//插入条件
		// Sorts from the parameter are applied in list order; with none, the database order is
		// kept.
		if (parameter.getSortInfoList().size() > 0) {
			for (SortInfo si : parameter.getSortInfoList()) {
				if (!si.isAscending())
					c.addOrder(Order.desc(si.getPropertyName()));
				else
					c.addOrder(Order.asc(si.getPropertyName()));
			}
		}
		try {
			return c.list();
		} catch (HibernateException e) {
			throw new DaoException(e);
		}
	}
	

	/**
	 * 按Criterion条件分页查询.
	 */
	public Page findByCriteria(Page page, Criterion... criterions) {
		Assert.notNull(page, "pager不能为空");
		Criteria c = createCriteria(criterions);
		// Counting goes through getResultCount so the same Criteria can be reused for the page
		// listing afterwards.
		if (page.autoCount()) {
			long rowsCount = getResultCount(c); 	//获取总记录数
			page.setRowsCount(rowsCount);
		}
		try {
			// Paging and sort are set after the count so the count is neither limited to one page
			// nor affected by the page's ordering.
			setPageParameter(c, page); //设置定位页、取得的数目
			List result = c.list(); //查询结果列表
			page.setData(result); //装配进page
		} catch (HibernateException e) {
			throw new DaoException(e);
		}
		return page;
	}
	
	//=================基于HQL的操作方式===================
	/**
	 * 按HQL查询对象列表.
	 * 
	 * @param values
	 *            数量可变的参数,按顺序绑定.
	 */
	public List<T> findByHql(String hql, Object... values) {
		try {
			return createQuery(hql, values).list();
		} catch (HibernateException e) {
			throw new DaoException(e);
		}
	}

	/** 按HQL分页查询 */

	public Page findByHql(Page page, String hql, Object... values) {
		Assert.notNull(page, "page不能为空");
		//创建查询
		Query query = createQuery(hql, values);
		//查询自动计算
		if (page.autoCount()) {
			long rowsCount = 0;
			// Without bound values the HQL can be rewritten into a count(*) query, which is
			// created without parameters; with values, the bound query itself is scrolled so the
			// parameters still apply.
			if (values == null || values.length == 0) {
				rowsCount = getResultCount(hql);
			} else {
				rowsCount = getResultCount(query);
			}
			page.setRowsCount(rowsCount);
		}
		//查询页内容
		setPageParameter(query, page);
		try {
			List result = query.list(); //查询列表
			page.setData(result);
		} catch (HibernateException e) {
			throw new DaoException(e);
		}
		return page;
	}

	/** 执行某个HQL */
	public Integer excuteHql(String hql, Object... values) {
		try {
			// Returns the number of rows the bulk HQL update or delete changed.
			return createQuery(hql, values).executeUpdate();
		} catch (HibernateException e) {
			throw new DaoException(e);
		}
	}

	/** 按HQL查询唯一对象. */
	public T findUniqueByHql(String hql, Object... values) {
		try {
			// uniqueResult gives null for no row and throws NonUniqueResultException, wrapped as
			// DaoException, for more than one.
			return (T) createQuery(hql, values).uniqueResult();
		} catch (HibernateException e) {
			throw new DaoException(e);
		}
	}
	
	//只查询实体的部分属性，map中的键值作为等值查询条件
	public List<T> findEntityProperty(Map<String, Object> map, String... properties) {
		// Properties are joined with commas; for example {"id", "name"} gives "id,name".
		String props = "";
		//获取属性
		for(int i = 0; i < properties.length; i++){
			if(i == 0){
				props = properties[i];
			} else {
				props = props + "," + properties[i];
			}
		}
		String keys = "";
		//获取等值查询条件
		int i = 0;
		// Conditions are joined with " and "; for example keys status and type give "status=?  and
		// type=?".
		for (String key : map.keySet()) {
			if(i == 0){
				keys = key + "=? ";
			} else {
				keys = keys + " and " + key + "=?";
			}
			i++;
		}
		StringBuffer hql = new StringBuffer();
		
		// select new needs the entity to have a constructor taking exactly the listed properties
		// in this order.
		hql.append("select new "+getEntityName()+"(" + props + ") ");
		hql.append("from " + getEntityName() + " ");
		hql.append("where " + keys);
		//供查询的参数Object[]
		return this.findByHql(hql.toString(), map.values().toArray() );
		
	}
	
	
	
	/** 
	 * 分页查询实体的部分属性，map中的键值作为等值查询条件
	 */
	public List<T> findEntityProperty(Page page, Map<String, Object> map, String... properties) {
		// Same HQL as the unpaged variant; the difference is that the page controls counting and
		// the range of rows.
		String props = "";	//基础查询字段
		for(int i = 0; i < properties.length; i++){
			if(i == 0){
				props = properties[i];
			} else {
				props = props + "," + properties[i];
			}
		}
		String keys = "";	//查询条件字段
		int i = 0;
		for (String key : map.keySet()) {
			if(i == 0){
				keys = key + "=? ";
			} else {
				keys = keys + " and " + key + "=?";
			}
			i++;
		}
		StringBuffer hql = new StringBuffer();	//hql语句
		
		hql.append("select new "+getEntityName()+"(" + props + ") ");
		hql.append("from " + getEntityName() + " ");
		hql.append("where " + keys);
		//供查询的参数Object[]
		Page result = this.findByHql(page, hql.toString(), map.values().toArray() );
		// Only the row list is returned, although the count and data are also stored in the passed
		// Page.
		return result.getData();
		
	}
	
	//============================by HQL 方式结束 ================================
	/** 取得总记录数的hql语句 */
	protected long getResultCount(String hql) {
		try {
			// A failure while building or running the count is thrown as a DaoException.
			String countHql = " select count(*) " + SqlUtils.removeOrders(SqlUtils.removeSelect(hql));
			// removeSelect and removeOrders are applied to the HQL before count(*) is prefixed,
			// and the query is created without parameter values, so it suits only HQL with no ?
			// markers.
			return (Long) createQuery(countHql).uniqueResult();
		} catch (Exception e) {
			throw new DaoException(e);
		}
	}

	/**  取得总记录条数的Query */
    protected long getResultCount(Query query)
    {
        try
        {
            // Counting scrolls to the last row of the unpaged query instead of building a count
            // query, which also works for native SQL and HQL with bound parameters.
            ScrollableResults scrollableResults = query.scroll(ScrollMode.SCROLL_SENSITIVE);
            scrollableResults.last();
            // Row numbers are zero-based, so a last row numbered 41 gives 42 rows.
            long rowsCount = scrollableResults.getRowNumber() + 1;
            // Keeps the count from going negative when the row number is negative, as when there
            // is no row.
            rowsCount = rowsCount >= 0L ? rowsCount : 0L;
            scrollableResults.close();
            return rowsCount;
        } catch (Exception e)
        {
            // A failed scroll is printed and the count falls back to loading every row and taking
            // the list size.
            e.printStackTrace();
            try
            {
                return query.list().size();
            } catch (Exception re)
            {
                // If the fallback list fails too the count reports zero rather than throwing.
                return 0L;
            }
        }
    }

	
}
