/*
 * Processes push notifications that carry an NmsEventList JSON object. While the initial sync is
 * unfinished or a send is in progress, it queues them in the "notifications" table; otherwise it
 * applies them to the local message store. execute runs a database task that inspects the first
 * pending row and chooses to start a large-content download, wait, store, or drain the whole
 * table, then hands the resulting list to processCurrentNotifications. Large notifications carry
 * only a channel URL: the downloaded event list is written back into the row at status 0, and a
 * fresh action is handed off to pick it up. Event lists are checked against the cached NMS
 * subscription and the mailbox cursor's expected index before their changed, deleted and expired
 * objects are forwarded to the cloud sync sender.
 */
package com.google.android.clockwork.numbersync.cloudsync.action;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.google.android.clockwork.numbersync.GeneralPreferences;
import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.SyncObjectHolder;
import com.google.android.clockwork.numbersync.api.ApiContext;
import com.google.android.clockwork.numbersync.api.MailboxCursor;
import com.google.android.clockwork.numbersync.api.NmsObject;
import com.google.android.clockwork.numbersync.api.Subscription;
import com.google.android.clockwork.numbersync.data.NumberSyncDatabaseHelper;
import com.google.android.clockwork.numbersync.requests.Listener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This occurs in response to a notification. Notifications come in the form of an NmsEventList json
 * object.
 */
public class ProcessNotificationsAction extends Action {

    /**
     * Immutable snapshot of one notifications row, or of the incoming notification with id -1 when
     * it has no row. As the code uses status, 0 holds an event list ready to apply, 1 needs its
     * large content downloaded, 2 has a download in progress, and 3 had its download answered with
     * a 404.
     */
    private static class NotificationInfo {
        public final int mId;
        public final String mContent;
        public final int mStatus;

        public NotificationInfo(Cursor cursor) {
            // Reads columns by position, so it depends on NOTIFICATIONS_PROJECTION listing id,
            // content and status in that order.
            this(cursor.getInt(0), cursor.getString(1), cursor.getInt(2));
        }

        public NotificationInfo(int id, String content, int status) {
            mId = id;
            mContent = content;
            mStatus = status;
        }
    }

    public ProcessNotificationsAction() {
        super("ProcessNotifications");
    }

    /**
     * A boot run makes execute treat a row left at status 2 as needing its download started again.
     */
    public ProcessNotificationsAction(boolean onBoot) {
        this();
        mActionParameters.putBoolean("on_boot", onBoot);
    }

    /**
     * The notification is kept as a JSON string; largeContent marks one whose event list must
     * first be fetched from its channelURL.
     */
    public ProcessNotificationsAction(JSONObject notification, boolean largeContent) {
        this();
        mActionParameters.putString("content", notification.toString());
        mActionParameters.putBoolean("large_notification", largeContent);
    }

    @Override
    public void execute() {
        // Sync and sending state are sampled here, before the database task, and are checked again
        // in processCurrentNotifications because they can change while the task runs.
        final boolean syncDone = mActionContext.getApiContext().getGeneralPreferences()
                .getInitialSyncStatus() == 1;
        final boolean isSending = mActionContext.isSending();
        // The task decides what to do on the database thread and returns a list for onPostExecute;
        // null or an empty list means nothing to process.
        mActionContext.executeDatabaseTask(this, new DatabaseAccessTask<List<NotificationInfo>>() {
            @Override
            protected List<NotificationInfo> doInBackground(SQLiteDatabase db) {
                Cursor cursor = null;
                try {
                    // Pending rows are those with a non-zero status, that is large notifications
                    // at some stage of download.
                    cursor = db.query(
                            "notifications",
                            NumberSyncDatabaseHelper.NOTIFICATIONS_PROJECTION,
                            "status != 0",
                            null, null, null, null);

                    boolean wasLargeNotification = false;
                    // Only the first pending notification is looked at
                    if (cursor.moveToNext()) {
                        NotificationInfo notificationInfo = new NotificationInfo(cursor);
                        switch (notificationInfo.mStatus) {
                            case 1:
                                // The incoming notification is queued first so it is kept while
                                // the older large row is downloaded. The row moves to status 2,
                                // but the returned copy still says 1, which makes
                                // processCurrentNotifications start the download.
                                insertCurrentNotification(db);
                                updateStatus(db, notificationInfo.mId, 2);
                                return Arrays.asList(notificationInfo);
                            case 2:
                                // A download is already underway, so the incoming notification is
                                // only queued, and the returned status 2 copy makes
                                // processCurrentNotifications finish without further work.
                                insertCurrentNotification(db);

                                if (mActionParameters.getBoolean("on_boot", false)) {
                                    // Started at boot: download the content again
                                    notificationInfo = new NotificationInfo(notificationInfo.mId,
                                            notificationInfo.mContent, 1);
                                }
                                return Arrays.asList(notificationInfo);
                            case 3:
                                // A row that got a 404 does not block: control falls through to
                                // queue or drain the table, and draining turns that row into a
                                // subscription restart.
                                wasLargeNotification = true;
                                break;
                            default:
                                break;
                        }
                    }

                    cursor.close();
                    // With no download pending, a new large notification gets its own row at
                    // status 2 and is returned at status 1 to start its download. Example: insert
                    // returns row 7, so (7, content, 1) is returned, and later updates target _id
                    // 7.
                    if (!wasLargeNotification &&
                            mActionParameters.getBoolean("large_notification")) {
                        int notificationId = (int) insertCurrentNotification(db, 2);
                        NotificationInfo notificationInfo = new NotificationInfo(notificationId,
                                mActionParameters.getString("content"), 1);
                        return Arrays.asList(notificationInfo);
                    }

                    // Before initial sync, or while sending, the incoming notification is only
                    // queued; null makes processCurrentNotifications finish.
                    if (!syncDone || isSending) {
                        // Initial Sync not completed => Store and retrieve later
                        if (!wasLargeNotification) {
                            insertCurrentNotification(db);
                        }
                        return null;
                    }

                    // Drains the table: every row is read and then all rows are deleted, so from
                    // here on they exist only in the returned list. storeNotifications re-inserts
                    // them if processing must be deferred.
                    cursor = db.query(
                            "notifications",
                            NumberSyncDatabaseHelper.NOTIFICATIONS_PROJECTION, null, null, null,
                            null, null);
                    List<NotificationInfo> notifications = new ArrayList<>();
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            notifications.add(new NotificationInfo(cursor));
                        }
                        db.delete("notifications", null, null);
                    }

                    if (!wasLargeNotification) {
                        String content = mActionParameters.getString("content");
                        if (!TextUtils.isEmpty(content)) {
                            // The incoming notification has no row, hence id -1; it is appended
                            // last so it is applied after the queued ones.
                            notifications.add(new NotificationInfo(-1, content, 0));
                        }
                    }
                    return notifications;
                } finally {
                    // Covers the second query and any exception thrown before the explicit close.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(List<NotificationInfo> notifications) {
                processCurrentNotifications(notifications);
            }
        });
    }

    /**
     * Only the first element's status picks the branch: null or empty ends the action, 2 means a
     * download is already running, 1 starts one, and anything else applies the whole list in
     * order.
     */
    private void processCurrentNotifications(final List<NotificationInfo> notifications) {
        if (notifications == null || notifications.size() == 0) {
            int syncStatus = mActionContext.getApiContext().getGeneralPreferences()
                    .getInitialSyncStatus();
            LogUtil.d("ProcessNotifications", "No notification to process, sync status: %d",
                    syncStatus);
            onDone();
        } else if (notifications.get(0).mStatus == 2) {
            LogUtil.d("ProcessNotifications", "Large content downloading");
            onDone();
        } else if (notifications.get(0).mStatus == 1) {
            LogUtil.d("ProcessNotifications", "Starting large content downloading");
            downloadLargeContent(notifications.get(0));
        } else {
            GeneralPreferences preferences = mActionContext.getApiContext().getGeneralPreferences();
            boolean syncDone = preferences.getInitialSyncStatus() == 1;
            boolean isSending = mActionContext.isSending();
            // State is re-checked here because it may have changed while the database task ran.
            // The drained rows are already deleted, so a deferral must write them back.
            if (!syncDone || isSending) {
                storeNotifications(notifications);
            } else {
                try {
                    for (NotificationInfo notificationInfo : notifications) {
                        LogUtil.d("ProcessNotifications", "Process %s", notificationInfo.mContent);
                        switch (notificationInfo.mStatus) {
                            case 0:
                                // The boolean result is not consulted here.
                                handleNmsEventList(notificationInfo.mContent);
                                break;
                            case 3:
                                // A status 3 entry stands for a large notification whose content
                                // could not be fetched, so the subscription is restarted instead
                                // of events being applied.
                                mActionContext.getApiContext().getRefreshables()
                                        .restartNmsSubscription();
                                break;
                            default:
                                break;
                        }
                    }
                } catch (JSONException e) {
                    // Malformed stored content aborts the action with an unchecked exception, and
                    // onDone is not reached.
                    throw new RuntimeException(e);
                }
                onDone();
            }
        }
    }

    /**
     * The stored content of a large notification holds only a channelURL; the response's
     * notificationList.nmsEventList is what later gets applied. Success and failure both finish
     * through another database task, so this action stays open until then.
     */
    private void downloadLargeContent(final NotificationInfo notificationInfo) {
        try {
            JSONObject notificationJson = new JSONObject(notificationInfo.mContent);
            mActionContext.getApiContext().getChannelApi().getLargeNotificationContent(
                    notificationJson.getString("channelURL"),
                    new Listener<JSONObject>() {
                        @Override
                        protected void onSuccessfulResponse(JSONObject content) {
                            LogUtil.d("ProcessNotifications", "got large content", content);
                            JSONObject data = content.optJSONObject("notificationList");
                            storeLargeContent(notificationInfo,
                                    data.optJSONObject("nmsEventList").toString());
                        }

                        @Override
                        public void onGenericError(VolleyError error) {
                            handleLargeContentDownloadError(notificationInfo, error);
                        }
                    });
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Overwrites the row's content with the fetched event list and resets it to status 0, so the
     * next run no longer sees it as pending and drains it with the rest. The handed-off action has
     * no content of its own, so it only processes what is in the table.
     */
    private void storeLargeContent(final NotificationInfo notificationInfo,
            final String largeContent) {
        mActionContext.executeDatabaseTask(this, new DatabaseAccessTask<Void>() {
            @Override
            protected Void doInBackground(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put("status", 0);
                values.put("content", largeContent);
                db.update("notifications", values,
                        "_id =?",
                        new String[]{Integer.toString(notificationInfo.mId)});
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                handOffTo(new ProcessNotificationsAction());
            }
        });
    }

    private void handleLargeContentDownloadError(final NotificationInfo notificationInfo,
            VolleyError error) {
        LogUtil.e("Large content downloading failed", error);
        // A 404 marks the row status 3 and hands off at once, without scheduling a retry; the next
        // run drains the row and restarts the subscription.
        if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
            mActionContext.executeDatabaseTask(this, new DatabaseAccessTask<Void>() {
                @Override
                protected Void doInBackground(SQLiteDatabase db) {
                    ContentValues values = new ContentValues();
                    values.put("status", 3);
                    db.update("notifications", values,
                            "_id =?",
                            new String[]{Integer.toString(notificationInfo.mId)});
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    handOffTo(new ProcessNotificationsAction());
                }
            });
        } else {
            // Any other failure, including one without a network response, puts the row back to
            // status 1, so the scheduled retry downloads it again.
            mActionContext.executeDatabaseTask(this, new DatabaseAccessTask<Void>() {
                @Override
                protected Void doInBackground(SQLiteDatabase db) {
                    ContentValues values = new ContentValues();
                    values.put("status", 1);
                    db.update("notifications", values,
                            "_id =?",
                            new String[]{Integer.toString(notificationInfo.mId)});
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    scheduleRetry(new Intent("action.retry.notifications"));
                    onDone();
                }
            });
        }
    }

    /**
     * Re-inserts drained notifications with their statuses in one transaction, so either all are
     * queued again or none are. Rows get new ids, and the incoming notification with id -1 gets a
     * real row.
     */
    private void storeNotifications(final List<NotificationInfo> notifications) {
        LogUtil.d("ProcessNotifications", "Storing notifications back");
        mActionContext.executeDatabaseTask(this, new DatabaseAccessTask<Void>() {
            @Override
            protected Void doInBackground(SQLiteDatabase db) {
                db.beginTransaction();
                try {
                    for (NotificationInfo notificationInfo : notifications) {
                        insertNotification(db, notificationInfo.mContent, notificationInfo.mStatus);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                onDone();
            }
        });
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails.
     */
    private long insertNotification(SQLiteDatabase db, String content, int status) {
        ContentValues values = new ContentValues();
        values.put("content", content);
        values.put("status", status);
        return db.insert("notifications", null, values);
    }

    /**
     * Nothing is queued when the action carries no content, as with boot runs and handed-off
     * actions; -1 is returned then.
     */
    private long insertCurrentNotification(SQLiteDatabase db, int status) {
        String content = mActionParameters.getString("content");
        if (!TextUtils.isEmpty(content)) {
            return insertNotification(db, content, status);
        }
        return -1L;
    }

    private long insertCurrentNotification(SQLiteDatabase db) {
        // Large notifications are queued at status 1 so a later run downloads them; ordinary ones
        // go in at status 0, ready to apply.
        int status = mActionParameters.getBoolean("large_notification") ? 1 : 0;
        return insertCurrentNotification(db, status);
    }

    private void updateStatus(SQLiteDatabase db, int notificationId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        db.update("notifications", values,
                "_id =?",
                new String[]{Integer.toString(notificationId)});
    }

    /**
     * Handles the content of a notification, an NmsEventList json object.
     */
    private boolean handleNmsEventList(String notificationContent) throws JSONException {
        // Returns false when no valid subscription exists, when an index gap forces a subscription
        // restart, or when a resetBox event cuts the list short. Returns true when the list was
        // applied or deliberately ignored.
        JSONObject nmsEventList = new JSONObject(notificationContent);

        ApiContext apiContext = mActionContext.getApiContext();
        Subscription currentSubscription =
                apiContext.getRefreshables().getNmsSubscription().getCachedObjectIfValid();
        if (currentSubscription == null) {
            LogUtil.w("There is no valid NMS subscription");
            return false;
        }

        String notificationSubscriptionUrl = getSubscriptionUrlFrom(nmsEventList);
        if (notificationSubscriptionUrl == null) {
            LogUtil.w("Notification not associated with a subscription");
            return true;
        }

        // A notification for a subscription other than the cached one is dropped, and that
        // subscription is deleted on the server; the request bookkeeper tracks the delete until
        // onCompleted.
        if (!notificationSubscriptionUrl.equals(currentSubscription.getResourceUrl())) {
            LogUtil.w("Got notification from an unknown subscription");
            apiContext.getRequestBookkeeper().startingRequest("deleteUnknownNmsSubscription");
            apiContext.getNmsNotificationApi().deleteSubscription(notificationSubscriptionUrl,
                    new Listener() {
                        @Override
                        protected void onCompleted() {
                            apiContext.getRequestBookkeeper().finishedRequest(
                                    "deleteUnknownNmsSubscription");
                        }

                        @Override
                        protected void onSuccessfulResponse(Object response) {
                        }
                    });
            return true;
        }

        // -1 is the fallback for a missing index, so any negative value rejects the list.
        int currentIndex = nmsEventList.optInt("index", -1);
        if (currentIndex < 0) {
            LogUtil.w("Missing index in event list");
            return true;
        }

        String restartToken = nmsEventList.optString("restartToken", null);
        if (restartToken == null) {
            LogUtil.w("Missing restart token in event list");
            return true;
        }

        SyncObjectHolder<MailboxCursor> mailboxCursorHolder = apiContext.getRefreshables()
                .getMailboxCursor();
        MailboxCursor mailboxCursor = mailboxCursorHolder.getObject();
        // The index must equal the cursor's expected index. Example: with expected 5, index 5 is
        // accepted and cursor (token, 6) is stored; 4 is a stale repeat and is ignored; 7 means 5
        // and 6 were missed, so the subscription is restarted and nothing is applied. With no
        // cursor yet, any non-negative index is accepted.
        if (mailboxCursor != null) {
            int expectedIndex = mailboxCursor.getExpectedIndex();
            if (currentIndex < expectedIndex) {
                LogUtil.w("Got old notification, current:" + currentIndex
                        + ", expected:" + expectedIndex);
                return true;
            } else if (currentIndex > expectedIndex) {
                LogUtil.d("ProcessNotifications", "Missed a notification, current: %d, expected: %d",
                        currentIndex, expectedIndex);
                apiContext.getRefreshables().restartNmsSubscription();
                return false;
            }
        }
        // The cursor advances before the events are applied, so the index counts as consumed even
        // if a resetBox event cuts processing short.
        mailboxCursorHolder.setObject(new MailboxCursor(restartToken, currentIndex + 1));
        JSONArray nmsEvents = nmsEventList.optJSONArray("nmsEvent");
        // A list without an event array still counts as handled.
        return nmsEvents == null || handleNmsEvents(nmsEvents);
    }

    /**
     * Returns the decoded href of the first link whose rel is "subscription", so it can be
     * compared with the subscription's resource URL. Returns null when there is no link array or
     * no such link.
     */
    private String getSubscriptionUrlFrom(JSONObject nmsEventList) {
        JSONArray links = nmsEventList.optJSONArray("link");
        if (links == null) {
            LogUtil.w("Missing link array in notification");
            return null;
        }

        for (int i = 0; i < links.length(); ++i) {
            JSONObject link = links.optJSONObject(i);
            if ("subscription".equals(link.optString("rel"))) {
                String href = link.optString("href");
                if (href != null) {
                    return Uri.decode(href);
                }
            }
        }

        return null;
    }

    /**
     * Changed objects that match a pending send are reported as send successes; the rest are
     * batched and applied after the loop, deletions before changes. Expired objects are handled
     * exactly like deleted ones.
     */
    private boolean handleNmsEvents(JSONArray nmsEvents) {
        List<NmsObject> changedObjects = new ArrayList<>();
        List<NmsObject> deletedObjects = new ArrayList<>();
        for (int i = 0; i < nmsEvents.length(); ++i) {
            JSONObject nmsEvent = nmsEvents.optJSONObject(i);
            if (nmsEvent == null) {
                continue;
            }

            if (nmsEvent.has("changedObject")) {
                JSONObject changedObjectJson = nmsEvent.optJSONObject("changedObject");
                NmsObject changedObject = new NmsObject(changedObjectJson, false, true);

                PendingIntent pendingIntent = null;
                // correlationId is tried before correlationTag; the boolean passed to
                // getPendingSendIntent tells which of the two was used.
                String correlationId = changedObjectJson.optString("correlationId");
                if (!TextUtils.isEmpty(correlationId)) {
                    pendingIntent = mActionContext.getPendingSendIntent(correlationId, true);
                } else {
                    correlationId = changedObjectJson.optString("correlationTag");
                    if (!TextUtils.isEmpty(correlationId)) {
                        pendingIntent = mActionContext.getPendingSendIntent(correlationId, false);
                    }
                }

                LogUtil.d("ProcessNotifications", "Changed object: %s, hasPendingIntent: %b",
                        correlationId, pendingIntent != null);
                if (pendingIntent != null) {
                    mActionContext.getCloudSyncSender()
                            .sendSendMessageSuccess(pendingIntent, changedObject);
                } else {
                    changedObjects.add(changedObject);
                }
            } else if (nmsEvent.has("deletedObject")) {
                JSONObject deletedObjectJson = nmsEvent.optJSONObject("deletedObject");
                deletedObjects.add(new NmsObject(deletedObjectJson, false, false));
            } else if (nmsEvent.has("expiredObject")) {
                JSONObject expiredObjectJson = nmsEvent.optJSONObject("expiredObject");
                deletedObjects.add(new NmsObject(expiredObjectJson, false, false));
            } else if (nmsEvent.has("resetBox")) {
                // A resetBox clears the stored messages and starts a new search, then returns at
                // once, so later events and any changes or deletions collected so far are not
                // applied.
                mActionContext.getCloudSyncSender().clearMessages(new Date());
                mActionContext.startAction(new SearchAction(true));
                return false;
            }
        }

        if (deletedObjects.size() > 0) {
            mActionContext.getCloudSyncSender().deleteMessages(deletedObjects);
        }

        if (changedObjects.size() > 0) {
            mActionContext.getCloudSyncSender().changeMessages(changedObjects);
        }
        return true;
    }

    /**
     * Passes the parcel to the base constructor under the same action name used by the public
     * constructors.
     */
    private ProcessNotificationsAction(Parcel in) {
        super("ProcessNotifications", in);
    }

    /**
     * Lets the action be recreated from a parcel through the private constructor.
     */
    public static final Parcelable.Creator<ProcessNotificationsAction> CREATOR =
            new Parcelable.Creator<ProcessNotificationsAction>() {
                @Override
                public ProcessNotificationsAction createFromParcel(Parcel in) {
                    return new ProcessNotificationsAction(in);
                }

                @Override
                public ProcessNotificationsAction[] newArray(int size) {
                    return new ProcessNotificationsAction[size];
                }
            };
}
