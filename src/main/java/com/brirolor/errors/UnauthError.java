/*
 * Unchecked error for missing or expired authorization, raised from controllers or services; it
 * defaults to an empty message.
 */
package com.brirolor.errors;

/**
 * 未授权异常。<p>没有授权或授权过期引起的错误，用于Controller映射方法上被抛出或从Service向外抛出。
 */
public class UnauthError extends PlainError {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	public UnauthError() {
		super("");
	}

	public UnauthError(String msg) {
		super(msg);
	}
}
