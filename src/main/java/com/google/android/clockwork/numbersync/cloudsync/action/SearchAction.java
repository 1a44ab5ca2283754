/*
 * Pages through server messages with searchObjects and forwards recent ones to the cloud sync
 * sender, keeping progress in GeneralPreferences as an initial sync status and a cursor. execute
 * uses that status to start over, resume from a saved cursor or stop; search writes status 3,
 * requests a page and splits the results into messages sent right away and messages whose single
 * text attachment must be fetched first. downloadTextAttachment fetches those texts one after
 * another and then requests the next page, or sets status 1 and hands off to
 * ProcessNotificationsAction. A failed page stores status 2 with its cursor and schedules a retry.
 */
package com.google.android.clockwork.numbersync.cloudsync.action;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.google.android.clockwork.numbersync.GeneralPreferences;
import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.api.NmsApi;
import com.google.android.clockwork.numbersync.api.NmsObject;
import com.google.android.clockwork.numbersync.api.Relationship;
import com.google.android.clockwork.numbersync.requests.Listener;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the messages on the server page by page, continuing from the saved
 * cursor when retrying, and sends the recent enough ones.
 *
 * If this query fails, a retry is scheduled with the current cursor.
 *
 * Note that the text of messages with a single text attachment is downloaded
 * separately, one message after the other, before those messages are sent.
 */
public class SearchAction extends Action {

  /**
   * force true restarts from the first page even after an earlier sync finished.
   */
  public SearchAction(boolean force) {
    super(TAG);
    mActionParameters.putBoolean("force_search", force);
  }

  public SearchAction(Intent serviceIntent) {
    super(TAG, serviceIntent);
  }

  private static final String TAG = "SearchAction";

  @Override
  public void execute() {
    String cursor = null;
    GeneralPreferences pref = mActionContext.getApiContext().getGeneralPreferences();

    // Examples: with force set, the status becomes 0 and the cursor stays null, so search starts
    // over; with status 2 the cursor comes from preferences; with status 1 or 3 onDone is called
    // and no request is made.
    if (mActionParameters.getBoolean("force_search", false)) {
      // Reset the initial sync status
      pref.setInitialSyncStatus(0);
    } else if (pref.getInitialSyncStatus() == 2) {
      // Continue the sync using the last cursor value
      cursor = pref.getInitialSyncCursor();
    }

    int initialSyncStatus = pref.getInitialSyncStatus();
    // Status 3 is written at the start of every search call, so a second run started while a page
    // is outstanding stops here.
    if (initialSyncStatus == 1 ||
        initialSyncStatus == 3) {
      LogUtil.d(TAG, "Search: No need to sync again: %d", initialSyncStatus);
      onDone();
    } else {
      search(cursor);
    }
  }

  private void search(final String cursor) {
    // Cancelled for every page, so a pending retry never repeats a page this run is already
    // requesting.
    cancelRetry("action.retry.search");
    final Relationship startRelationship =
        mActionContext.getApiContext().getRefreshables().getCachedRelationship();
    // Without a relationship, results could not be checked against one, so the search ends before
    // any status is written.
    if (startRelationship == null) {
      LogUtil.w("Search: No relationship");
      onDone();
      return;
    }
    final GeneralPreferences pref = mActionContext.getApiContext().getGeneralPreferences();
    pref.setInitialSyncStatus(3);
    mActionContext.getApiContext().getNmsApi().searchObjects(
        new NmsApi.SearchCriteria(100,
            cursor),
        new Listener<NmsApi.SearchResponse>() {
          @Override
          public void onSuccessfulResponse(final NmsApi.SearchResponse response) {

            Relationship endRelationship =
                mActionContext.getApiContext().getRefreshables().getCachedRelationship();
            // Results are dropped if the cached relationship is now null or, per sameAttInstance,
            // no longer matches the one read before the request.
            if (endRelationship == null ||
                !Relationship.sameAttInstance(startRelationship, endRelationship)) {
              // The relationship changed while waiting for the results.
              LogUtil.d(TAG, "Search: Relationship has changed, skipped results");
              onDone();
              return;
            }

            List<NmsObject> messages = response.getMessages();
            String nextCursor = response.getCursor();
            final List<NmsObject> messagesNeedingTextRetrieval = new ArrayList<NmsObject>();

            // The loop stops at the first message that is too old and clears nextCursor, so the
            // rest of this page and all further pages are skipped.
            if (messages != null && !messages.isEmpty()) {
              List<NmsObject> messagesToSend = new ArrayList<NmsObject>();
              for (NmsObject message : messages) {
                if (!message.isRecentEnough(pref)) {
                  // Stop the search at the first message that isn't recent enough.
                  nextCursor = null;
                  break;
                }
                if (message.shouldIgnore()) {
                  LogUtil.d(TAG, "Object ignored %s", message.getResourceUrl());
                } else if (message.hasOnlyOneTextAttachment()) {
                  messagesNeedingTextRetrieval.add(message);
                } else {
                  messagesToSend.add(message);
                }
              }
              Relationship endRelationshipSent =
                  mActionContext.getApiContext().getRefreshables().getCachedRelationship();
              // Messages without a single text attachment are sent now in one batch, with the
              // relationship read before the request and the one current at send time.
              mActionContext.getCloudSyncSender()
                  .sendMessages(messagesToSend, startRelationship, endRelationshipSent);
            }
            // The history length is passed as read now so that downloadTextAttachment can tell
            // whether it grew in the meantime.
            downloadTextAttachment(
                messagesNeedingTextRetrieval, 0, nextCursor, startRelationship,
                pref.getHistoryLengthDays());
          }

          @Override
          public void onGenericError(VolleyError error) {
            LogUtil.w("Search failed: " + error);
            // An auth failure also clears the stored NMS credentials before the retry is
            // scheduled.
            if (error instanceof AuthFailureError) {
              mActionContext.getApiContext()
                  .getRefreshables().getNmsCredentials().setObject(null, 0);
            }
            // Retries with the cursor this page was requested with, so the same page is asked for
            // again.
            scheduleRetrySearch(cursor);
            onDone();
          }
        });
  }

  private void scheduleRetrySearch(String cursor) {
    GeneralPreferences pref = mActionContext.getApiContext().getGeneralPreferences();
    // Status 2 is what makes the next execute read this cursor back instead of starting over.
    pref.setInitialSyncStatus(2);
    pref.setInitialSyncCursor(cursor);
    scheduleRetry(new Intent("action.retry.search"));
  }

  private void downloadTextAttachment(
      final List<NmsObject> messages,
      final int index,
      final String nextCursor,
      final Relationship startRelationship,
      final int historyLengthDays) {
    LogUtil.d(TAG, "Downloading text: %d/%d", index, messages.size());

    // Example: snapshot 7 days and preference now 30 gives 7 < 30, so everything gathered so far
    // is dropped and the search restarts from the first page.
    GeneralPreferences pref = mActionContext.getApiContext().getGeneralPreferences();
    if (historyLengthDays < pref.getHistoryLengthDays()) {
      // User changed the history length, start over.
      search(null);
      return;
    }

    // Each call handles one index and the download callback makes the call for the next, so texts
    // are fetched one at a time; the walk stops at the end of the list or at the first message
    // that is no longer recent enough.
    if (index != messages.size() && messages.get(index).isRecentEnough(pref)) {
      final String href = messages.get(index).getParts()[0].getHref();
      mActionContext.getApiContext().getNmsApi().downloadTextPart(
          href,
          new Listener<String>() {
            @Override
            protected void onSuccessfulResponse(String responseObject) {
              NmsObject message = messages.get(index);
              message.replaceTextAttachmentByContent(responseObject);
              downloadTextAttachment(
                  messages, index + 1, nextCursor, startRelationship, historyLengthDays);
            }

            @Override
            protected void onGenericError(VolleyError error) {
              LogUtil.e("Couldn't download group text message", error);
              // Jumping to the end means clearNotRecentEnoughMessages removes nothing, so every
              // message is sent, including those whose text was not fetched.
              downloadTextAttachment(
                  messages, messages.size(), nextCursor, startRelationship, historyLengthDays);

            }
          });
    } else {
      // Example: five messages with index 3 too old, so entries 3 and 4 are removed and entries 0
      // to 2 are sent.
      clearNotRecentEnoughMessages(messages, index);

      if (messages.size() > 0) {
        Relationship endRelationshipSent =
            mActionContext.getApiContext().getRefreshables().getCachedRelationship();
        mActionContext.getCloudSyncSender()
            .sendMessages(
                messages, startRelationship, endRelationshipSent);
      }

      // A non-empty cursor means there is another page; otherwise status 1 marks the sync
      // finished, which makes later non-forced runs stop in execute.
      if (!TextUtils.isEmpty(nextCursor)) {
        search(nextCursor);
      } else {
        LogUtil.d(TAG, "Search done");
        mActionContext.getApiContext().getGeneralPreferences().setInitialSyncStatus(1);
        handOffTo(new ProcessNotificationsAction());
      }
    }
  }

  private void clearNotRecentEnoughMessages(List<NmsObject> messages, int startIndex) {
    // Removes every message from |startIndex| to the end of the list.
    for (int i = messages.size() - 1; i >= startIndex; --i) {
      messages.remove(i);
    }
  }

  /** Parcelable stuff */
  public static final Parcelable.Creator<SearchAction> CREATOR =
      new Parcelable.Creator<SearchAction>() {

    @Override
    public SearchAction createFromParcel(Parcel source) {
      return new SearchAction(source);
    }

    @Override
    public SearchAction[] newArray(int size) {
      return new SearchAction[size];
    }
  };

  private SearchAction(Parcel in) {
    super(TAG, in);
  }
}
