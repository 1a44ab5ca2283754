/*
 * Works through the rows of the messages table one at a time. A background database task picks a
 * row whose status is 0, sets it to 1 and returns its id, resource URL and action code, and the
 * main-thread callback then calls the NMS API method for that code. A success, and also a 401 or a
 * 404 on fetch, deletes the row and hands off to a fresh ProcessPendingMessageAction without
 * clear_pending, so the chain goes on until no status-0 row is left. Any other error puts the row
 * back to 0, schedules the "action.retry.process" intent and ends the action.
 */
package com.google.android.clockwork.numbersync.cloudsync.action;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.VolleyError;
import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.api.NmsObject;
import com.google.android.clockwork.numbersync.api.Relationship;
import com.google.android.clockwork.numbersync.data.NumberSyncDatabaseHelper;
import com.google.android.clockwork.numbersync.requests.Listener;

import java.util.Arrays;

/**
 * Processes the pending messages stored in the DB, one at a time.
 *
 * <h2>Message processing</h2>
 *
 * <p>Here is the workflow we follow:
 *
 * <ul>
 * <li>If one is in processing:
 *   <ul>
 *   <li>If clear_pending isn't set: abort
 *   <li>Update the status to pending
 *   </ul>
 * <li>Get the next pending message. If
 *   <ul>
 *   <li>None: Call |onDone|.
 *   <li>One: Mark it in progress and call the NMS API matching its action.
 *   </ul>
 * <li>If success:
 *   <ul>
 *   <li>Delete the message from the DB
 *   <li>Hand off the command to a new instance of ProcessPendingMessageAction
 *   </ul>
 * <li>If error:
 *   <ul>
 *   <li>Update status to pending
 *   <li>Schedule a retry
 *   <li>Call |onDone|
 *   </ul>
 * </ul>
 */
public class ProcessPendingMessageAction extends Action {

  private static final String TAG = "ProcessPendingMessage";

  /**
   * With clearInProgress true, a row left at status 1 is reset to 0 and processing goes on; with
   * false, finding such a row stops the run.
   */
  public ProcessPendingMessageAction(boolean clearInProgress) {
    super(TAG);
    mActionParameters.putBoolean("clear_pending", clearInProgress);
  }

  public ProcessPendingMessageAction(Intent serviceIntent) {
    super(TAG, serviceIntent);
  }

  @Override
  public void execute() {
    // Any retry still scheduled from a failed run is dropped because this run will reach the same
    // rows; a new one is scheduled only if this run fails again.
    cancelRetry("action.retry.process");
    mActionContext.executeDatabaseTask(this,
        new DatabaseAccessTask<MessageInfo>() {
          @Override
          protected MessageInfo doInBackground(SQLiteDatabase db) {
            int inProgressId = getInProgressMessageId(db);
            // A status-1 row means a request for it may still be outstanding; returning null makes
            // processMessage call onDone without touching that row.
            if (inProgressId != -1) {
              if (!mActionParameters.getBoolean("clear_pending", false)) {
                LogUtil.d(TAG, "Ongoing query, aborting");
                return null;
              }
              // Reset to 0 so the query below can pick the row up again, possibly in this same
              // run.
              updateStatus(db, inProgressId, 0);
            }
            Cursor cursor = null;
            try {
              // There is no ORDER BY, so the row handled next is whichever one the query returns
              // first.
              cursor = db.query("messages",
                  NumberSyncDatabaseHelper.MESSAGES_PROJECTION,
                  "status = 0",
                  null,
                  null,
                  null,
                  null);

              if (cursor.moveToNext()) {
                // Columns 0, 1 and 2 of MESSAGES_PROJECTION are read as id, resource URL and
                // action code.
                int id = cursor.getInt(0);
                int action = cursor.getInt(2);
                String resourceUrl = cursor.getString(1);
                // Marking the row 1 before the network call is what lets a later run see it as in
                // progress and abort.
                updateStatus(db, id, 1);
                // The count still includes the row being processed now.
                LogUtil.d(
                    TAG, "Processing %s for %d, left: %d",
                    resourceUrl, action, cursor.getCount());

                return new MessageInfo(id, resourceUrl, action);
              } else {
                LogUtil.d(TAG, "No more action to process");
              }

            } finally {
              if (cursor != null) {
                cursor.close();
              }
            }
            return null;
          }

          @Override
          protected void onPostExecute(MessageInfo messageInfo) {
            // Runs after the background task, so a null result, whether nothing was pending or the
            // run aborted, still ends the action through processMessage.
            processMessage(messageInfo);
          }
        });
  }

  private void processMessage(MessageInfo messageInfo) {
    if (messageInfo == null) {
      onDone();
      return;
    }

    // Action 0 deletes the object on the server, 1 marks it read and 2 fetches it so it can be
    // forwarded; any other code sends no request, so no listener runs.
    switch (messageInfo.mAction) {
      case 0:
        mActionContext.getApiContext().getNmsApi().deleteObject(messageInfo.mResourceUrl,
            getDeleteOrUpdateListener(messageInfo.mId, messageInfo.mResourceUrl));
        break;
      case 1:
        mActionContext.getApiContext().getNmsApi().markAsRead(messageInfo.mResourceUrl,
            getDeleteOrUpdateListener(messageInfo.mId, messageInfo.mResourceUrl));
        break;
      case 2:
        mActionContext.getApiContext().getNmsApi().getObject(messageInfo.mResourceUrl,
            getNmsObjectListener(messageInfo.mId, messageInfo.mResourceUrl));
        break;
      default:
        break;
    }
  }

  /**
   * Delete and mark-as-read share one listener because their response body is not used; the
   * outcome only chooses between deleting the row and a retry.
   */
  private Listener getDeleteOrUpdateListener(final int messageId, final String resourceUrl) {
    return new Listener() {
      @Override
      protected void onSuccessfulResponse(Object response) {
        handleSuccess(messageId, resourceUrl);
      }

      @Override
      protected void onGenericError(VolleyError error) {
        handleError(messageId, resourceUrl, error);
      }
    };
  }

  private Listener<NmsObject> getNmsObjectListener(
      final int messageId, final String resourceUrl) {
    // Read before the request and paired with a second read at send time, so the sender gets the
    // relationship as it was before and after the fetch.
    final Relationship startRelationship =
        mActionContext.getApiContext().getRefreshables().getCachedRelationship();

    return new Listener<NmsObject>() {
      @Override
      protected void onSuccessfulResponse(final NmsObject message) {
        // Sanitized first; a message that is too old or flagged to ignore counts as done, so its
        // row is deleted without the message being sent.
        message.sanitize(mActionContext.getApiContext().getContext());
        if (!isRecentEnough(message) || message.shouldIgnore()) {
          handleSuccess(messageId, resourceUrl);
          return;
        }

        // When the only attachment is text, the text at the first part's href replaces the
        // attachment before sending; if that download fails the message is still sent unchanged.
        if (message.hasOnlyOneTextAttachment()) {
          mActionContext.getApiContext().getNmsApi().downloadTextPart(
              message.getParts()[0].getHref(),
              new Listener<String>() {
                @Override
                protected void onSuccessfulResponse(String responseObject) {
                  message.replaceTextAttachmentByContent(responseObject);
                  sendMessage(message);
                }

                @Override
                public void onGenericError(VolleyError error) {
                  LogUtil.w("Couldn't load text content");
                  sendMessage(message);
                }
              });
        } else {
          sendMessage(message);
        }
      }

      @Override
      protected void onGenericError(VolleyError error) {
        if (error.networkResponse != null &&
            error.networkResponse.statusCode == 404) {
          // Message has been deleted already.
          handleSuccess(messageId, resourceUrl);
        } else {
          handleError(messageId, resourceUrl, error);
        }
      }

      private void sendMessage(NmsObject message) {
        // Recency is checked again because a text download may have run in between and
        // isRecentEnough reads the current general preferences.
        if (isRecentEnough(message)) {
          Relationship endRelationship =
              mActionContext.getApiContext().getRefreshables().getCachedRelationship();
          mActionContext.getCloudSyncSender()
              .sendMessages(
                  Arrays.asList(message), startRelationship, endRelationship);
        }
        // The row is deleted whether or not the message was sent.
        handleSuccess(messageId, resourceUrl);
      }

      private boolean isRecentEnough(NmsObject message) {
        boolean isRecentEnough = message.isRecentEnough(
            mActionContext.getApiContext().getGeneralPreferences());
        if (!isRecentEnough) {
          LogUtil.d(TAG, "Message ignored, too old");
        }
        return isRecentEnough;
      }
    };
  }

  /**
   * Returns the id of the first status-1 row or -1 if there is none; only one such row is looked
   * at, so only one is reset per run.
   */
  private int getInProgressMessageId(SQLiteDatabase db) {
    Cursor cursor = null;
    try {
      cursor = db.query(
          "messages",
          new String[] { "_id" },
          "status = 1",
          null,
          null,
          null,
          null);

      if (!cursor.moveToNext()) {
        return -1;
      }
      return cursor.getInt(0);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  private void handleError(final int messageId, String resourceUrl, VolleyError error) {
    LogUtil.e("Error for " + resourceUrl, error);

    if (error.networkResponse != null &&
        error.networkResponse.statusCode == 401) {
      // An unauthorized response removes the message from the pending list.
      handleSuccess(messageId, resourceUrl);
      return;
    }

    // The row goes back to 0 before the retry is scheduled, so the run started by that retry finds
    // it pending and picks it again.
    mActionContext.executeDatabaseTask(this,
        new DatabaseAccessTask<Void>() {
          @Override
          protected Void doInBackground(SQLiteDatabase db) {
            updateStatus(db, messageId, 0);
            return null;
          }

          @Override
          protected void onPostExecute(Void aVoid) {
            // The retry is scheduled only after the status update has run, and onDone ends the
            // chain, so no other rows are tried until the retry fires.
            scheduleRetry(new Intent("action.retry.process"));
            onDone();
          }
        });
  }

  private void handleSuccess(final int messageId, final String resourceUrl) {
    LogUtil.d(TAG, "Success: %s",resourceUrl);
    mActionContext.executeDatabaseTask(this,
        new DatabaseAccessTask<Void>() {
          @Override
          protected Void doInBackground(SQLiteDatabase db) {
            // Deleting by id removes nothing if the row is already gone, so a repeated success for
            // the same id is harmless.
            db.delete("messages",
                "_id = ?",
                new String[] { Integer.toString(messageId) });
            return null;
          }

          @Override
          protected void onPostExecute(Void aVoid) {
            // Passed false, so the new action stops rather than resets if it finds a row at status
            // 1.
            handOffTo(new ProcessPendingMessageAction(false));
          }
        });
  }

  /**
   * Updates by _id only; an id that no longer exists changes nothing.
   */
  private void updateStatus(SQLiteDatabase db, int id, int status) {
    ContentValues values = new ContentValues();
    values.put("status", status);
    db.update("messages",
        values,
        "_id =?",
        new String[] { Integer.toString(id) });
  }

  /**
   * Carries the picked row from the background task to the main-thread callback.
   */
  private static class MessageInfo {
    public final int mId;
    public final String mResourceUrl;
    public final int mAction;

    public MessageInfo(int id, String resourceUrl, int action) {
      mId = id;
      mResourceUrl = resourceUrl;
      mAction = action;
    }
  }

  /**
   * Rebuilds the action from a Parcel through the private constructor, which passes the parcel to
   * the base class.
   */
  public static final Parcelable.Creator<ProcessPendingMessageAction> CREATOR =
      new Parcelable.Creator<ProcessPendingMessageAction>() {

        @Override
        public ProcessPendingMessageAction createFromParcel(Parcel source) {
          return new ProcessPendingMessageAction(source);
        }

        @Override
        public ProcessPendingMessageAction[] newArray(int size) {
          return new ProcessPendingMessageAction[size];
        }
      };

  private ProcessPendingMessageAction(Parcel in) {
    super(TAG, in);
  }

}
