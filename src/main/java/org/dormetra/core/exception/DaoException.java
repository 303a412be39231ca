package org.dormetra.core.exception;

/**
 * DAO异常类
 */
public class DaoException extends NestedRuntimeException {

	public DaoException(Exception e) {
		// Keeps e's message but chains e's cause, not e itself.
		super(e.getMessage(), e.getCause());
	}

	public DaoException(Throwable cause) {
		super(cause.getMessage(), cause.getCause());
	}
}
