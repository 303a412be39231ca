/*
 * Exposes MyBatis's SqlRunner in this package, running statements on the one connection given at
 * construction.
 */
package org.dormetra.core.mybatis;

import java.sql.Connection;

/**
 * 在一个连接上直接执行带参数的SQL
 */
public class SqlRunner extends org.apache.ibatis.jdbc.SqlRunner {

	public SqlRunner(Connection connection) {
		super(connection);
	}
}
