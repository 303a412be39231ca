/*
 * Generic MyBatis data access in which each call builds a statement id from an entity class name
 * and a fixed suffix, then runs that statement through the session from getSqlSession(). Query
 * paths first rewrite the filter and sort property names in a QueryParameter into column names
 * found in the entity's result maps. They then select rows, with optional RowBounds paging and a
 * row count stored in a Page. The raw SQL methods run through SqlRunner on the template's
 * connection, or on the connection of a session opened only for that call. Exceptions caught in
 * the data methods are logged and rethrown as DaoException.
 */
package org.dormetra.core.dao.impl;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.dormetra.core.exception.DaoException;
import org.dormetra.core.mybatis.SqlRunner;
import org.dormetra.core.mybatis.SqlSessionDaoSupport;
import org.dormetra.core.query.Page;
import org.dormetra.core.query.PageFactory;
import org.dormetra.core.query.PropertyFilter;
import org.dormetra.core.query.QueryParameter;
import org.dormetra.core.query.SortInfo;
import org.dormetra.core.util.ReflectUtils;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.SqlSessionUtils;

/**
 * 泛型Dao的MyBatis实现类
 */
public class GenericDaoMyBatis extends SqlSessionDaoSupport {
	/**
	 * Suffixes are appended to the class name to form statement ids; for example, class a.b.User
	 * with "insert" gives "a.b.User.insert".
	 */
	protected static final String POSTFIX_INSERT = "insert";
	protected static final String POSTFIX_INSERTSELECTIVE = "insertSelective";
	protected static final String POSTFIX_DELETE = "delete";
	protected static final String POSTFIX_DELETE_PRIAMARYKEY = "deleteByPrimaryKey";
	protected static final String POSTFIX_SELECT = "select";
	protected static final String POSTFIX_SELECT_PRIAMARYKEY = "selectByPrimaryKey";
	protected static final String POSTFIX_UPDATE_PRIAMARYKEY = "updateByPrimaryKey";
	protected static final String POSTFIX_UPDATE_PRIAMARYKEYSELECTIVE = "updateByPrimaryKeySelective";
	protected static final String POSTFIX_SELECTBYSQL = "selectBySql";
	protected static final String POSTFIX_SELECTBYPARAMETER = "selectByParameter";
	protected static final String POSTFIX_COUNT = "count";
	protected static final String POSTFIX_COUNTBYPARAMETER = "countByParameter";
	protected static final String POSTFIX_BASERESULTMAP = "BaseResultMap";

	private static final Log logger = LogFactory.getLog(GenericDaoMyBatis.class);

	/**
	 * 异常处理
	 * 
	 * @param e
	 * @return
	 */
	protected static DaoException handleDaoException(Exception e) {
		DaoException de = null;
		// An existing DaoException is returned as it is rather than wrapped again, but it is
		// logged on every pass through here.
		if (e instanceof DaoException) {
			de = (DaoException) e;
		} else {
			de = new DaoException(e);
		}
		logger.error(de.getMessage());
		return de;
	}

	/**
	 * 生成唯一的mapperid , 形式为: package.class.id
	 * @param clazz
	 * @param id
	 * @return
	 */
	protected String generateMapperId(Class<?> clazz, String id) {
		return new StringBuilder().append(clazz.getName()).append(".").append(id).toString();
	}

	/**
	 * 根据配置的ResultMap解析字段名称
	 * @param entityClass
	 * @param selectKey
	 * @param propertyName 字段名
	 * @return 无法解析时返回原参数值
	 */
	protected String convertPropertyName(Class<?> entityClass, String selectKey, String propertyName) {
		// Blank names return early, so no configuration lookup is made for them.
		if (StringUtils.isBlank(propertyName))
			return propertyName;
		Collection<ResultMap> maps = null;
		// Result maps of the named select statement are preferred, so a custom query's own column
		// mapping applies.
		if (!StringUtils.isBlank(selectKey)) {
			MappedStatement ms = getSqlSession().getConfiguration().getMappedStatement(generateMapperId(entityClass, selectKey));
			if (ms != null)
				maps = ms.getResultMaps();
		}

		if (maps == null || maps.size() == 0) {
			// 指定的自定义selectKey 没有获取到resultMap ，读取默认的BaseResultMap 进行处理
			ResultMap baseResultMap = getSqlSession().getConfiguration().getResultMap(generateMapperId(entityClass, POSTFIX_BASERESULTMAP));
			if (baseResultMap != null) {
				maps = new ArrayList<ResultMap>();
				maps.add(baseResultMap);
			}
		}
		// With a starting depth of 3, the top-level maps plus up to three levels of nested maps
		// are searched.
		return convertByNestedResultMappers(maps, propertyName, 3);
	}

	/**
	 * 根据ResultMap进行递归解析参数名，最大深度为3
	 * @param maps
	 * @param propertyName
	 * @return 无法解析时返回原参数值
	 */
	private String convertByNestedResultMappers(Collection<?> maps, String propertyName, int depth) {
		if (maps == null)
			return propertyName;
		ResultMap resultMap = null;
		// The first call holds ResultMap objects, while recursive calls hold nested map id strings
		// that are resolved through the configuration.
		for (Object map : maps) {
			if (map == null)
				continue;
			if (map instanceof ResultMap) {
				resultMap = (ResultMap) map;
			} else {
				resultMap = getSqlSession().getConfiguration().getResultMap(map.toString());
			}
			if (resultMap == null)
				continue;
			List<ResultMapping> list = resultMap.getPropertyResultMappings();
			List<String> ids = new ArrayList<String>();
			for (ResultMapping rm : list) {
				String nestedResultMapId = rm.getNestedResultMapId();
				if (nestedResultMapId != null) {
					ids.add(nestedResultMapId);
				}
				// The match is exact and case-sensitive, and the first mapping whose property
				// equals the name supplies the column.
				if (rm.getProperty() != null && propertyName.equals(rm.getProperty())) {
					return rm.getColumn();
				}
			}
			// Recursion returns straight from inside the loop, so later maps in the same
			// collection are not searched after one with nested maps. Tracing depth 3 gives nested
			// calls at 2, 1 and 0, and at 0 maps are searched but not descended.
			if (!ids.isEmpty() && depth > 0) {
				// 在当前Resultmap中找到了嵌套的ResultMap，并且当前深度大于0，则进行递归
				return convertByNestedResultMappers(ids, propertyName, --depth);
			}
		}
		// With no match, the name is passed on unchanged and used as the column name.
		return propertyName;
	}

	/**
	 * 根据Bean中配置的result map 来使sort 和filter 中的字段名与数据库中的字段名一致
	 * 
	 * @param entityClass
	 * @param parameter
	 * @return
	 */
	protected QueryParameter setQueryParameter(Class<?> entityClass, QueryParameter parameter) {
		return setQueryParameter(entityClass, parameter, null);
	}

	/**
	 * The parameter is changed in place and the same object is returned, so callers see the
	 * converted names.
	 */
	protected QueryParameter setQueryParameter(Class<?> entityClass, QueryParameter parameter, String selectKey) {

		// 转换filter
		for (PropertyFilter pf : parameter.getFilters()) {
			// Each property name of a filter is converted by index, because one filter can cover
			// several properties.
			for (int i = 0; i < pf.getPropertyNames().length; i++) {
				pf.setPropertyNames(i, convertPropertyName(entityClass, selectKey, pf.getPropertyNames(i)));
			}
		}

		// 转换 sortinfo
		for (SortInfo si : parameter.getSortInfoList()) {
			si.setPropertyName(convertPropertyName(entityClass, selectKey, si.getPropertyName()));
		}
		return parameter;
	}

	protected String getPrimaryKeyName(Class<?> entityClass) {
		try {
			// The key property comes from the entity's insert statement. When that is null, the
			// statement's key generator is read by reflection for a keyStatement and its
			// keyProperty, and null is returned if neither is set.
			MappedStatement mst = getSqlSession().getConfiguration().getMappedStatement(generateMapperId(entityClass, POSTFIX_INSERT));
			String keyName = mst.getKeyProperty();
			if (keyName == null) {
				Object statement = ReflectUtils.getFieldValue(mst.getKeyGenerator(), "keyStatement");
				if (statement != null)
					keyName = (String) ReflectUtils.getFieldValue(statement, "keyProperty");
			}
			return keyName;
		} catch (Exception e) {
			throw handleDaoException(e);
		}

	}

	public Object get(Class<?> entityClass, Serializable id) {
		try {
			// selectOne expects at most one row for the key.
			return getSqlSession().selectOne(generateMapperId(entityClass, POSTFIX_SELECT_PRIAMARYKEY), id);
		} catch (Exception e) {
			throw handleDaoException(e);
		}
	}

	public int insert(Object o, boolean selective) {
		String id = selective ? POSTFIX_INSERTSELECTIVE : POSTFIX_INSERT;
		try {
			// The statement id uses the runtime class of o, so a subclass instance resolves to its
			// own namespace.
			return getSqlSession().insert(generateMapperId(o.getClass(), id), o);
		} catch (Exception e) {
			throw handleDaoException(e);
		}
	}

	public int update(Class<?> entityClass, Object o, boolean selective) {
		String id = selective ? POSTFIX_UPDATE_PRIAMARYKEYSELECTIVE : POSTFIX_UPDATE_PRIAMARYKEY;
		try {
			// The id is built from o.getClass(), and the entityClass argument does not take part.
			return getSqlSession().update(generateMapperId(o.getClass(), id), o);
		} catch (Exception e) {
			throw handleDaoException(e);
		}
	}

	public int remove(Object o) {
		try {
			// The whole object is passed as the delete statement's parameter.
			return getSqlSession().delete(generateMapperId(o.getClass(), POSTFIX_DELETE), o);
		} catch (Exception e) {
			throw handleDaoException(e);
		}
	}

	public int removeById(Class<?> entityClass, Serializable id) {
		try {
			return getSqlSession().delete(generateMapperId(entityClass, POSTFIX_DELETE_PRIAMARYKEY), id);
		} catch (Exception e) {
			throw handleDaoException(e);
		}
	}

	public List<?> findAll(Class<?> entityClass) {
		try {
			return getSqlSession().selectList(generateMapperId(entityClass, POSTFIX_SELECT));
		} catch (Exception e) {
			throw handleDaoException(e);
		}
	}

	public Page findAll(Class<?> entityClass, Page page) {
		// An empty QueryParameter routes the plain paged listing through the selectByParameter and
		// countByParameter statements.
		return findByParameter(entityClass, new QueryParameter(), page);
	}

	public Page findByParameter(Class<?> entityClass, QueryParameter param, Page page) {
		return findByParameter(entityClass, param, page, POSTFIX_SELECTBYPARAMETER, POSTFIX_COUNTBYPARAMETER);
	}

	public List<?> findByParameter(Class<?> entityClass, QueryParameter param) {
		return findByParameter(entityClass, param, POSTFIX_SELECTBYPARAMETER);
	}

	/**
	 * 根据参数查询Bean 的方法 ，分页显示
	 * 
	 * @param param
	 * @param page
	 * @return
	 */
	protected Page findByParameter(Class<?> entityClass, QueryParameter param, Page page, String selectKey, String countKey) {

		// The page's sort order is copied only when the parameter has none of its own, so a sort
		// on the parameter takes precedence.
		if (page != null && param != null && page.sortSetted() && !param.sortSetted()) {
			param.setSortInfos(page.getSortInfos());
		}
		if (param != null)
			setQueryParameter(entityClass, param, selectKey);
		List<?> list = null;
		try {
			// 如果page 参数是有效的分页查询，则使用分页查询方式
			if (PageFactory.isValidPage(page)) {
				// RowBounds skips startRow rows and returns at most pageSize; for example,
				// startRow 20 with pageSize 10 yields rows 21 to 30.
				list = getSqlSession().selectList(generateMapperId(entityClass, selectKey), param, new RowBounds(page.startRow(), page.getPageSize()));
			} else {
				list = getSqlSession().selectList(generateMapperId(entityClass, selectKey), param);
			}

		} catch (Exception e) {
			throw handleDaoException(e);
		}

		if (page == null) {
			// A null page is replaced by a new one from PageFactory, so callers must use the
			// returned page.
			page = PageFactory.buildPage();
		}
		page.setData(list);
		if (page.autoCount()) {
			// The count goes through countByParameter, which converts names again against
			// BaseResultMap only; names already turned into columns stay as they are unless they
			// also match a property.
			page.setRowsCount(countByParameter(entityClass, param, countKey));
		}
		if (logger.isDebugEnabled())
			logger.debug(String.valueOf(param));
		return page;

	}

	/**
	 * 根据参数查询Bean 的方法，不分页显式
	 *
	 * @param param
	 * @return
	 */
	protected List<?> findByParameter(Class<?> entityClass, QueryParameter param, String selectKey) {

		// The unpaged variant converts names in the same way, but it neither applies RowBounds nor
		// counts rows.
		if (param != null)
			setQueryParameter(entityClass, param, selectKey);

		try {
			return getSqlSession().selectList(generateMapperId(entityClass, selectKey), param);
		} catch (Exception e) {
			throw handleDaoException(e);
		}
	}

	public List<?> findByMap(Class<?> entityClass, Map<?, ?> map) {
		// The plain "select" statement receives the map as its parameter, and no name conversion
		// is done.
		return findByMap(entityClass, map, POSTFIX_SELECT);
	}

	/**
	 * 根据一个Map 来查找的方法
	 * 
	 * @param map
	 * @return
	 */
	protected List<?> findByMap(Class<?> entityClass, Map<?, ?> map, String selectKey) {
		try {
			return getSqlSession().selectList(generateMapperId(entityClass, selectKey), map);
		} catch (Exception e) {
			throw handleDaoException(e);
		}
	}

	public long count(Class<?> entityClass, Object entity) {
		try {
			// The count statement must return a Long, otherwise the cast or the unboxing fails and
			// the error is rethrown as DaoException.
			return (Long) getSqlSession().selectOne(generateMapperId(entityClass, POSTFIX_COUNT), entity);
		} catch (Exception e) {
			throw handleDaoException(e);
		}
	}

	public long countByParameter(Class<?> entityClass, QueryParameter param) {
		return countByParameter(entityClass, param, POSTFIX_COUNTBYPARAMETER);
	}

	protected long countByParameter(Class<?> entityClass, QueryParameter param, String countKey) {

		// No selectKey is passed here, so conversion falls back to the entity's BaseResultMap.
		if (param != null)
			setQueryParameter(entityClass, param);

		try {
			return (Long) getSqlSession().selectOne(generateMapperId(entityClass, countKey), param);
		} catch (Exception e) {
			throw handleDaoException(e);
		}
	}

	public long count(Class<?> entityClass) {
		// A null entity is passed, so the count statement runs with no parameter object.
		return count(entityClass, null);
	}

	public List<?> findBySql(String sql, Object... params) {
		List<Map<String, Object>> list = null;
		SqlSession session = null;
		try {
			// getSqlSession() must return a SqlSessionTemplate here, otherwise the cast fails.
			SqlSessionTemplate st = (SqlSessionTemplate) getSqlSession();
			Connection connection = st.getConnection();
			if (connection == null || connection.isClosed()) {
				// When the template gives no open connection, one is taken from a session obtained
				// with the template's factory, executor type and exception translator.
				// The session is closed once the SQL has run.
				session = SqlSessionUtils.getSqlSession(st.getSqlSessionFactory(), st.getExecutorType(), st.getPersistenceExceptionTranslator());
				connection = session.getConnection();
			}
			SqlRunner sr = new SqlRunner(connection);
			list = sr.selectAll(sql, params);
		} catch (Exception e) {
			throw handleDaoException(e);
		} finally {
			// Only a session opened by this method is closed, while a connection from the template
			// is left to the template.
			if (session != null) SqlSessionUtils.closeSqlSession(session, getSqlSessionTemplate().getSqlSessionFactory());
		}
		return list;
	}

	public Integer excuteSql(String sql, Object... params) {
		SqlSession session = null;
		try {
			// This follows the same connection fallback as findBySql and returns the update count
			// from SqlRunner.
			SqlSessionTemplate st = getSqlSessionTemplate();
			Connection connection = st.getConnection();
			if (connection == null || connection.isClosed()) {
				session = SqlSessionUtils.getSqlSession(st.getSqlSessionFactory(), st.getExecutorType(), st.getPersistenceExceptionTranslator());
				connection = session.getConnection();
			}
			SqlRunner sr = new SqlRunner(connection);
			return sr.update(sql, params);
		} catch (Exception e) {
			throw handleDaoException(e);
		} finally {
			// The temporary session is released through the template's factory after the statement
			// has run, including when it fails.
			if (session != null) SqlSessionUtils.closeSqlSession(session, getSqlSessionTemplate().getSqlSessionFactory());
		}
	}
}
