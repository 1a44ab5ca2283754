/*
 * Queues a batch of resource URLs for later processing by inserting one row per URL into the
 * messages table, each with the given sync action and status 0. All inserts happen in one
 * transaction on the database task's thread. When the sync action is 0, the local payload parts
 * for each URL are removed as well. Once the background step finishes, the action hands off to a
 * ProcessPendingMessageAction.
 */
package com.google.android.clockwork.numbersync.cloudsync.action;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.cloudsync.AttachmentsUtil;

/**
 * Takes a list of message / notification resource urls and inserts them into
 * the messages table, so the {@link ProcessPendingMessageAction} can handle them.
 */
public class AddMessagesToProcessAction extends Action {

  public static final Parcelable.Creator<AddMessagesToProcessAction> CREATOR
      = new Parcelable.Creator<AddMessagesToProcessAction>() {
    @Override
    public AddMessagesToProcessAction createFromParcel(Parcel in) {
      return new AddMessagesToProcessAction(in);
    }

    @Override
    public AddMessagesToProcessAction[] newArray(int size) {
      return new AddMessagesToProcessAction[size];
    }
  };
  /**
   * Both inputs live in the parameter bundle so they survive parceling. The array is used as
   * given, so duplicate URLs produce duplicate rows.
   */
  public AddMessagesToProcessAction(int syncAction, String[] resourceUrls) {
    super("AddMessagesToProcess");
    mActionParameters.putInt("action", syncAction);
    mActionParameters.putStringArray("resource_urls", resourceUrls);
  }

  @Override
  public void execute() {
    mActionContext.executeDatabaseTask(this, new DatabaseAccessTask<Void>() {
      @Override
      protected Void doInBackground(SQLiteDatabase db) {
        String[] resourceUrls = mActionParameters.getStringArray("resource_urls");
        final int action = mActionParameters.getInt("action");

        // One transaction covers the whole batch, so either every row commits or, if anything
        // throws, none do.
        db.beginTransaction();
        try {
          // A single ContentValues is reused: action and status stay fixed, and only resource_url
          // is overwritten on each pass.
          ContentValues values = new ContentValues();
          values.put("action", action);
          values.put("status", 0);

          // Action 0 is a delete.
          final boolean isDelete = (action == 0);
          for (String resourceUrl : resourceUrls) {
            LogUtil.d("AddMessagesToProcess", "Adding %s for %d", resourceUrl, action);

            values.put("resource_url", resourceUrl);
            db.insert("messages", null, values);

            if (isDelete) {
              AttachmentsUtil.removePayloadParts(mActionContext.getApplicationContext(),
                  resourceUrl);
            }
          }
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // This runs on the UI thread after the transaction has ended. An empty URL array inserts
        // nothing but still hands off.
        handOffTo(new ProcessPendingMessageAction(false));
      }
    });
  }

  private AddMessagesToProcessAction(Parcel in) {
    super("AddMessagesToProcess", in);
  }
}
