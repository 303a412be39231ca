package org.dormetra.core.service;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.dormetra.core.dao.EntityDao;
import org.dormetra.core.query.Page;
import org.dormetra.core.query.QueryParameter;
import org.dormetra.core.util.ReflectUtils;

/**
 * 提供基础的entity管理
 */
public abstract class BaseEntityManager<T, PK extends Serializable> extends BaseService {

	protected EntityDao<T, PK> entityDao;

	/**
	 * Subclasses implement this to receive the session factory; entityDao stays null until
	 * setEntityDao is called.
	 */
	public abstract void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory);

	public Class<T> getEntityClass() {
		// Resolved from the generic superclass of the runtime subclass, so a concrete subclass has
		// to bind T in its declaration.
		return ReflectUtils.getSuperClassGenricType(getClass());
	}

	/** 
	 * 初始化的时候 放进来
	 * Set the dao for communication with the database.
	 * 
	 * @param dao
	 */
	public void setEntityDao(EntityDao<T, PK> dao) {
		this.entityDao = dao;
	}

	/**
	 * Every delegating method goes through this check, so a missing dao fails on first use rather
	 * than at construction.
	 */
	public EntityDao<T, PK> getEntityDao() {
		if (entityDao == null)
			throw new IllegalArgumentException("'sessionFactory' or 'entityDao' is required");
		return entityDao;
	}

	/**
	 * 返回实体类全名
	 */
	public String getEntityName() {
		return getEntityDao().getEntityName();
	}

	/**
	 * 返回实体类名
	 */
	public String getEntitySimpleName() {
		return getEntityDao().getEntitySimpleName();
	}

	/**
	 * 返回主键属性名
	 */
	public String getIdName() {
		return getEntityDao().getIdName();
	}

	/**
	 * 取得主键ID值
	 * 
	 * @param obj
	 */
	public PK getId(Object obj) {
		return getEntityDao().getId(obj);
	}

	/**
	 * 实体类总数
	 */
	public long count() {
		return getEntityDao().count();
	}

	/**
	 * 保存对象<br>
	 * 
	 * @param obj
	 */
	public PK save(Object obj) {
		// Passes ignoreNull=false, so null properties are sent as parameters rather than skipped.
		return save(obj, false);
	}

	/**
	 * 保存对象<br>
	 * 
	 * @param obj
	 * @param ignoreNull 如果属性为null，作为参数进行传递，采用默认参数还是忽略参数
	 */
	public PK save(Object obj, boolean ignoreNull) {
		return getEntityDao().save(obj, ignoreNull);
	}

	/**
	 * 批量保存对象<br>
	 * 
	 * @param objs
	 */
	public void saveAll(Collection<T> objs) {
		// Saves one element per call with no batching; an empty collection does nothing, and a
		// later failure leaves earlier elements already handed to the dao.
		for (T obj : objs)
			save(obj);
	}

	
	/**
	 * 保存或更新对象<br>
	 * 
	 * @param obj
	 */
	public void saveOrUpdate(Object obj) {
		saveOrUpdate(obj, false);
	}

	/**
	 * 保存或更新对象<br>
	 * 
	 * @param obj
	 * @param ignoreNull 如果属性为null，作为参数进行传递，采用默认参数还是忽略参数
	 */
	public void saveOrUpdate(Object obj, boolean ignoreNull) {
		getEntityDao().saveOrUpdate(obj, ignoreNull);
	}

	/**
	 * 批量保存或更新对象<br>
	 * 
	 * @param objs
	 */
	public void saveOrUpdateAll(Collection<T> objs) {
		for (T obj : objs)
			saveOrUpdate(obj);
	}

	/**
	 * 删除指定ID的对象
	 * 
	 * @param id
	 */
	public void deleteById(PK id) {
		getEntityDao().deleteById(id);
	}

	/**
	 * 删除指定的实体<br>
	 * 
	 * @param obj
	 */
	public void delete(Object obj) {
		// Passes checkPK=false to the dao.
		delete(obj, false);
	}

	/**
	 * 删除指定的对象
	 * 
	 * @param baseModel
	 */
	public void deleteById(T baseModel) {
		getEntityDao().deleteById(baseModel);
	}

	/**
	 * 删除指定的实体<br>
	 * 
	 * @param obj
	 * @param checkPK
	 */
	public void delete(Object obj, boolean checkPK) {
		getEntityDao().delete(obj, checkPK);
	}

	/**
	 * 批量删除指定的实体<br>
	 * 
	 * @param objs
	 */
	public void deleteAll(Collection<T> objs) {
		for (T obj : objs)
			delete(obj);
	}

	/**
	 * 批量删除指定的实体<br>
	 * 
	 * @param objs
	 */
	public void deleteAllById(Collection<T> objs) {
		// Each element goes to the deleteById(T) overload, which takes the entity itself rather
		// than its primary key.
		for (T obj : objs)
			deleteById(obj);
	}

	/**
	 * 更新指定的实体
	 * 
	 * @param obj
	 */
	public void update(Object obj) {
		update(obj, false);
	}

	/**
	 * 更新指定的实体<br>
	 * 
	 * @param obj
	 * @param ignoreNull
	 */
	public void update(Object obj, boolean ignoreNull) {
		getEntityDao().update(obj, ignoreNull);
	}

	public T get(PK id) {
		return getEntityDao().get(id);
	}

	/**
	 * 获取实体对象<br>
	 * 根据实体类主键获取实体
	 * 
	 * @param baseModel
	 */
	public T get(T baseModel) {
		// Only the primary key is read from baseModel; the result is loaded again by id rather
		// than returning the passed instance.
		return get(getId(baseModel));
	}

	/**
	 * 获取所有的实体
	 */
	public List<T> findAll() {
		return getEntityDao().findAll();
	}

	/**
	 * 获取所有的实体并分页显示
	 * 
	 * @param page
	 */
	public Page findAll(Page page) {
		// Same call as find(Page).
		return getEntityDao().find(page);
	}

	/**
	 * 根据属性获取对象集合
	 * 
	 * @param propertyName
	 * @param value
	 * @param isBlur
	 */
	public List<T> findByProperty(String propertyName, Object value, boolean isBlur) {
		return getEntityDao().findByProperty(propertyName, value, isBlur);
	}

	public List<T> findByProperty(String propertyName, Object value) {
		return getEntityDao().findByProperty(propertyName, value);
	}

	/**
	 * 根据唯一性属性获取对象
	 * 
	 * @param propertyName
	 * @param value
	 */
	public T findUniqueByProperty(String propertyName, Object value) {
		return getEntityDao().findUniqueByProperty(propertyName, value);
	}

	/**
	 * 使用example方式获取全部匹配的对象集合<br>
	 * 
	 * @param entity
	 */
	public List<T> findByExample(T entity) {
		return getEntityDao().findByExample(entity);
	}

	/**
	 * 使用example方式获取全部匹配的对象集合<br>
	 * 
	 * @param entity
	 * @param isBlur 采取精确匹配还是模糊匹配
	 */
	public List<T> findByExample(T entity, boolean isBlur) {
		return getEntityDao().findByExample(entity, isBlur);
	}

	/**
	 * 使用example方式获取分页匹配的对象集合<br>
	 * 
	 * @param page
	 * @param entity
	 * @param isBlur 采取精确匹配还是模糊匹配
	 */
	public Page findByExample(Page page, T entity, boolean isBlur) {
		return getEntityDao().findByExample(page, entity, isBlur);
	}

	/**
	 * 分页获得实体列表
	 * 
	 * @param page
	 * @param entity
	 */
	public Page findByExample(Page page, T entity) {
		return getEntityDao().findByExample(page, entity);
	}

	/**
	 * 获得唯一实体<br>
	 * example方式
	 * 
	 * @param entity
	 */
	public T findUniqueByExample(T entity) {
		return getEntityDao().findUniqueByExample(entity);
	}

	/**
	 * @param queryParam
	 */
	public List<T> find(QueryParameter queryParam) {
		return getEntityDao().find(queryParam);
	}

	/**
	 * 分页查询
	 * 
	 * @param page
	 * @param queryParam
	 */
	public Page find(Page page, QueryParameter queryParam) {
		return getEntityDao().find(page, queryParam);
	}

	/**
	 * 分页查询
	 * 
	 * @param page
	 */
	public Page find(Page page) {
		return getEntityDao().find(page);
	}

	/**
	 * 通过原生SQL语句获得唯一实体<br>
	 * 
	 * @param sql
	 * @param values
	 */
	public Object findUniqueBySql(String sql, Object... values) {
		return getEntityDao().findUniqueBySql(sql, values);
	}

	/**
	 * 通过原生SQL语句获得唯单列唯一值以int方式返回<br>
	 * 
	 * @param sql
	 * @param values
	 */
	public Integer findInt(String sql, Object... values) {
		return getEntityDao().findInt(sql, values);
	}

	/**
	 * 通过原生SQL语句获得唯单列唯一值以long方式返回<br>
	 * 
	 * @param sql
	 * @param values
	 */
	public Long findLong(String sql, Object... values) {
		return getEntityDao().findLong(sql, values);
	}

	/**
	 * 是否存在此实体
	 * 
	 * @param obj
	 */
	public boolean exists(Object obj) {
		return getEntityDao().exists(obj);
	}

	public boolean isPropertyUnique(String propertyName, Object newValue, Object orgValue) {
		return getEntityDao().isPropertyUnique(propertyName, newValue, orgValue);
	}

	/**
	 * 分页查询，这里的sql，必须用表名，不能用POJO实体名
	 * 
	 * @param page
	 * @param sql
	 * @param values
	 */
	public Page findBySql(Page page, String sql, Object... values) {
		// The SQL must name tables, not POJO entity names.
		return getEntityDao().findBySql(page, sql, values);
	}

	/**
	 * 直接根据sql语句查询，返回list，这里的sql，必须用表名，不能用POJO实体名
	 * 
	 * @param sql
	 * @param values
	 */
	public List<?> findBySql(String sql, Object... values) {
		return getEntityDao().findBySql(sql, values);
	}

	/**
	 * sql更新或删除
	 * 
	 * @param sql
	 * @param values
	 */
	public Integer excuteSql(String sql, Object... values) {
		return getEntityDao().excuteSql(sql, values);
	}

	public void flush() {
		getEntityDao().flush();
	}

	public void attachClean(T entity) {
		getEntityDao().attachClean(entity);
	}

	public T merge(T obj) {
		return getEntityDao().merge(obj);
	}

}
