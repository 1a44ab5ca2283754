/*
 * Runs an action's background work on an AsyncTask while the worker thread is renamed to the
 * action's tag, then restores the old name afterward so pooled threads do not keep it.
 */
package com.google.android.clockwork.numbersync.cloudsync.action;

import android.os.AsyncTask;

public abstract class ActionAsyncTask<Result> extends AsyncTask<Void, Void, Result> {

  private Action mAction;

  public void execute(Action action) {
    mAction = action;
    execute((Void) null);
  }

  @Override
  protected final Result doInBackground(Void... params) {
    Thread thread = Thread.currentThread();
    String oldThreadName = thread.getName();
    thread.setName(mAction.getTag());
    try {
      return doInBackground();
    } finally {
      thread.setName(oldThreadName);
    }
  }

  protected abstract Result doInBackground();
}
