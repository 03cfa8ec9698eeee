/*
 * Unchecked business-rule error that carries a message plus an arbitrary variant object, such as a
 * custom error code, which can be read or replaced after construction.
 */
package com.brirolor.errors;

/**
 * 定制错误，用于业务流程异常检测的预期错误。
 * <p>提供一个错误码Object来支持定制错误码，支持定制语义。
 */
@SuppressWarnings("serial")
public final class MyBusError extends PlainError {

    private Object variant;

    public Object getVariant() {
        return variant;
    }

    public void setVariant(Object variant) {
        this.variant = variant;
    }
    
    public MyBusError(String msg) {
        super(msg);
    }

    public MyBusError(String msg, Object variant) {
        super(msg);
        this.variant = variant;
    }

    public String getMessage() {
        return super.getMessage();
    }
    
    /**
     * 只返回错误消息
     */
    public String toString() {
        // Gives the bare message without the class-name prefix, so concatenating the error into
        // text shows only its message.
        return getMessage();
    }
}
