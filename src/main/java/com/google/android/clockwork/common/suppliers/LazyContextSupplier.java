/*
 * A lazily created, process-wide instance. The first get builds it from the application context
 * of whatever context is passed; later calls, from any thread, return that same instance.
 */
package com.google.android.clockwork.common.suppliers;

import android.content.Context;
import android.util.Log;

public class LazyContextSupplier<T> {
    /** Creates the instance from the application context. */
    public interface InstanceCreator<T> {
        T createNewInstance(Context appContext);
    }

    private final InstanceCreator<T> mCreator;
    private final String mName;
    private volatile T mInstance;

    public LazyContextSupplier(InstanceCreator<T> creator, String name) {
        mCreator = creator;
        mName = name;
    }

    public T get(Context context) {
        T instance = mInstance;
        if (instance == null) {
            synchronized (this) {
                instance = mInstance;
                if (instance == null) {
                    Log.d("LazyContextSupplier", "Creating " + mName);
                    instance = mCreator.createNewInstance(context.getApplicationContext());
                    mInstance = instance;
                }
            }
        }
        return instance;
    }
}
