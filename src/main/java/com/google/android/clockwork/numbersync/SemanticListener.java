/*
 * Callback pair for async results: the value on success, or a SemanticError on failure.
 */
package com.google.android.clockwork.numbersync;

public interface SemanticListener<T> {
  void onSuccess(T result);
  void onFailure(SemanticError error);
}
