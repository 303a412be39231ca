/*
 * Unchecked DAO exception that keeps the cause and reuses its message.
 */
package org.dormetra.core.exception;

/**
 * DAO异常类
 */
public class DaoException extends NestedRuntimeException {

	public DaoException(Exception e) {
		super(e.getMessage(), e);
	}

	public DaoException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
