package com.google.android.clockwork.numbersync;

import com.google.android.clockwork.numbersync.cloudsync.action.Action;

/**
 * Allows routines that send network requests to perform some bookkeeping.
 */
public interface IRequestBookkeeper {
  void startAction(Action action);
  void startingRequest(String key);
  void finishedRequest(String key);
}
