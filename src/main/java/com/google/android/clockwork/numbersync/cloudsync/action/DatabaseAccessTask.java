/*
 * Variant of ActionAsyncTask that hands a database to the background step; only the two-argument
 * execute sets that database, so that is the entry point to use.
 */
package com.google.android.clockwork.numbersync.cloudsync.action;

import android.database.sqlite.SQLiteDatabase;

/**
 * Executes database queries
 */
public abstract class DatabaseAccessTask<Result> extends ActionAsyncTask<Result> {
  private SQLiteDatabase mDatabase;

  public void execute(Action action, SQLiteDatabase db) {
    mDatabase = db;
    execute(action);
  }

  @Override
  protected final Result doInBackground() {
    return doInBackground(mDatabase);
  }

  protected abstract Result doInBackground(SQLiteDatabase database);
}
