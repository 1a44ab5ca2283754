/*
 * Synchronous action that asks the cloud sync sender to clear messages older than the history
 * cut-off date held in general preferences, then reports itself done at once.
 */
package com.google.android.clockwork.numbersync.cloudsync.action;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Deletes messages/notifications before the current history length cut off date.
 */
public class DeleteOldMessagesAction extends Action {

  public static final Parcelable.Creator<DeleteOldMessagesAction> CREATOR
      = new Parcelable.Creator<DeleteOldMessagesAction>() {
    @Override
    public DeleteOldMessagesAction createFromParcel(Parcel in) {
      return new DeleteOldMessagesAction(in);
    }

    @Override
    public DeleteOldMessagesAction[] newArray(int size) {
      return new DeleteOldMessagesAction[size];
    }
  };

  public DeleteOldMessagesAction() {
    super("DeleteOldMsgAction");
  }

  @Override
  public void execute() {
    // The cut-off is read when the action runs, so a length just saved by
    // ChangeHistoryLengthAction is the one applied.
    mActionContext.getCloudSyncSender().clearMessages(
        mActionContext.getApiContext().getGeneralPreferences().getHistoryCutOffDate());
    onDone();
  }

  private DeleteOldMessagesAction(Parcel in) {
    super("DeleteOldMsgAction", in);
  }
}
