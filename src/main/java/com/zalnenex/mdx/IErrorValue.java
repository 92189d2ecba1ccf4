package com.zalnenex.mdx;

/**
 * An interface for error values, messages.
 *
 */
public interface IErrorValue {
    /**
     * Message describing this error value.
     */
    public String getErrorMsg();
}
