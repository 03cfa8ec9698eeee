/*
 * Base unchecked error for this package; the no-argument form uses an empty message.
 */
package com.brirolor.errors;

/**
 * 基础运行时错误，消息默认为空串
 */
public class PlainError extends RuntimeException {

	public PlainError() {
		super("");
	}

	public PlainError(String msg) {
		super(msg);
	}

}
