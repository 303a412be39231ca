/*
 * Abstract unchecked exception base; its only constructor takes a message together with the
 * underlying cause.
 */
package org.dormetra.core.exception;

/**
 * 带原因的运行时异常基类
 */
public abstract class NestedRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NestedRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
