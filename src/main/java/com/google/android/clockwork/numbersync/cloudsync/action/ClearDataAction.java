/*
 * Wipes the messages and notifications tables and all stored attachments on the database task's
 * background thread, then reports done on the UI thread.
 */
package com.google.android.clockwork.numbersync.cloudsync.action;

import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.clockwork.numbersync.cloudsync.AttachmentsUtil;

/**
 * Deletes all messages and notifications from the db, and all attachments.
 */
public class ClearDataAction extends Action {

  public static final Parcelable.Creator<ClearDataAction> CREATOR
      = new Parcelable.Creator<ClearDataAction>() {
    @Override
    public ClearDataAction createFromParcel(Parcel in) {
      return new ClearDataAction(in);
    }

    @Override
    public ClearDataAction[] newArray(int size) {
      return new ClearDataAction[size];
    }
  };

  public ClearDataAction() {
    super("ClearDataAction");
  }

  @Override
  public void execute() {
    mActionContext.executeDatabaseTask(this, new DatabaseAccessTask<Void>() {
      @Override
      protected Void doInBackground(SQLiteDatabase db) {
        // Both deletes share one transaction, and a null where clause removes every row of each
        // table.
        db.beginTransaction();
        try {
          db.delete("messages", null, null);
          db.delete("notifications", null, null);

          AttachmentsUtil.removeAllAttachments(mActionContext.getApplicationContext());

          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        return null;
      }

      @Override
      public void onPostExecute(Void aVoid) {
        // onPostExecute runs on the UI thread after the transaction has ended, so completion is
        // reported only once the wipe has been committed.
        onDone();
      }
    });
  }

  private ClearDataAction(Parcel in) {
    super("ClearDataAction", in);
  }
}
