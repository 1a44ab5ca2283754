/*
 * A callback base for receiving a value later; dispatch lets producers deliver a result without
 * first checking whether a caller supplied a getter.
 */
package com.google.android.clockwork.numbersync;

/**
 * Used to get a value asynchronously. Allows calling code to provide only an anonymous class of
 * this type, which does both the access and running the code to work with the value.
 */
public abstract class AsyncGetter<T> {
  public abstract void onResult(T value);

  /**
   * Utility method to call onResult() on the getter if it is non-null.
   */
  public static <T> void dispatch(AsyncGetter<T> getter, T value) {
    // A null getter means nobody wants the value, so it is dropped.
    if (getter != null) {
      getter.onResult(value);
    }
  }
}
