package org.dormetra.core.mybatis;

import org.mybatis.spring.SqlSessionTemplate;

/**
 * MyBatis DAO 支持类, 可取得 getSqlSession 所返回的 SqlSessionTemplate
 */
public abstract class SqlSessionDaoSupport extends org.mybatis.spring.support.SqlSessionDaoSupport {

	public SqlSessionTemplate getSqlSessionTemplate() {
		return (SqlSessionTemplate) getSqlSession();
	}
}
