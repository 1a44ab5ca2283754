/*
 * Identity conversion over ConvertingListener: each response, error and completion reaches the
 * target listener unchanged.
 */
package com.google.android.clockwork.numbersync.requests;

/**
 * Utility listener used to pass a response on unchanged to another listener of the same type
 */
public class ForwardingListener<T> extends ConvertingListener<T, T> {

    public ForwardingListener(Listener<T> forwardingTo) {
        super(forwardingTo);
    }

    @Override
    protected ConversionResult<T> convert(T value) {
        return ConversionResult.success(value);
    }

}
