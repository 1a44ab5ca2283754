/*
 * Narrows ObjectHolder to persistable values, making getObject public and adding a one-argument
 * setObject that always passes 0 as the second argument.
 */
package com.google.android.clockwork.numbersync;

import android.content.Context;

/**
 * Keeps track of a global persistable object.
 */
public abstract class SyncObjectHolder<T extends IPersistable> extends ObjectHolder<T> {

  public SyncObjectHolder(Context context, String name) {
    super(context, name);
  }

  @Override
  public T getObject() {
    return super.getObject();
  }

  public void setObject(T value) {
    setObject(value, DEFAULT_MODE);
  }
}
