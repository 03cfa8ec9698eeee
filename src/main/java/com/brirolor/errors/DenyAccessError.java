/*
 * Unchecked error signalling that the caller may not perform an operation; the no-argument form
 * passes an empty message up to PlainError.
 */
package com.brirolor.errors;

/**
 * 无权访问异常，用于Controller映射方法或方法内部检测到无权访问时抛出。
 * <p>在Action层最大的异常捕获范围内捕获此异常，
 * 可统一返回并提示“无权进行该操作”一类的友好信息。
 */
public class DenyAccessError extends PlainError {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public DenyAccessError() {
		super("");
	}

	/**
	 * Constructor
	 */
	public DenyAccessError(String msg) {
		super(msg);
	}

    public String getMessage() {
        return super.getMessage();
    }
}
