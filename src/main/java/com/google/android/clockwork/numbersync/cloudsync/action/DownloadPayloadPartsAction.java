/*
 * Fetches an object by resource URL, then walks its payload parts one index at a time, with each
 * step starting the next. Text parts are downloaded and their content stored as the part value.
 * Image parts are saved locally, or reused if already saved, and their value is set to the local
 * URI; other types are skipped. After the last index it sends the object's attachments through the
 * stored PendingIntent. Any network error instead removes the saved parts, reports failure through
 * the same PendingIntent, and finishes.
 */
package com.google.android.clockwork.numbersync.cloudsync.action;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.VolleyError;
import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.api.NmsObject;
import com.google.android.clockwork.numbersync.api.NmsPayloadPart;
import com.google.android.clockwork.numbersync.cloudsync.AttachmentsUtil;
import com.google.android.clockwork.numbersync.requests.Listener;

/**
 * Downloads the part of a payload (images) from the cloud.
 *
 * This will recurse to download all of the payload parts
 * before sending it to the watch.
 */
public class DownloadPayloadPartsAction extends Action {

  public static final Parcelable.Creator<DownloadPayloadPartsAction> CREATOR
      = new Parcelable.Creator<DownloadPayloadPartsAction>() {
    @Override
    public DownloadPayloadPartsAction createFromParcel(Parcel in) {
      return new DownloadPayloadPartsAction(in);
    }

    @Override
    public DownloadPayloadPartsAction[] newArray(int size) {
      return new DownloadPayloadPartsAction[size];
    }
  };

  /**
   * The PendingIntent is kept in the parameter bundle so both the success path and the failure
   * path can reach it after parceling.
   */
  public DownloadPayloadPartsAction(String resourceUrl, PendingIntent requestedIntent) {
    super("DownloadPartsAction");
    mActionParameters.putString("resource_url", resourceUrl);
    mActionParameters.putParcelable("pending_intent", requestedIntent);
  }

  @Override
  public void execute() {
    final String resourceUrl = mActionParameters.getString("resource_url");

    LogUtil.d("DownloadPartsAction", "Getting: %s", resourceUrl);
    mActionContext.getApiContext().getNmsApi().getObject(
        resourceUrl,
        new Listener<NmsObject>() {
          @Override
          public void onSuccessfulResponse(NmsObject nmsObject) {
            downloadPayloadPart(nmsObject, 0);
          }

          @Override
          public void onGenericError(VolleyError error) {
            onError(error, resourceUrl);
          }
        });
  }

  /**
   * Trace for parts [text, cached image, audio]: index 0 downloads the text, index 1 reuses the
   * local file, index 2 is skipped, and index 3 reaches the end and sends.
   */
  private void downloadPayloadPart(final NmsObject nmsObject, final int index) {
    NmsPayloadPart[] parts = nmsObject.getParts();
    LogUtil.d("DownloadPartsAction", "Downloading part : %s, %d/%d",
        nmsObject.getResourceUrl(), index, parts == null ? 0 : parts.length);

    // A null part array counts as zero parts, so an object without parts is sent straight away.
    if (parts == null || parts.length <= index) {
      // All parts handled, send the attachments.
      PendingIntent pendingIntent =
          (PendingIntent) mActionParameters.getParcelable("pending_intent");
      mActionContext.getCloudSyncSender().sendAttachments(pendingIntent, nmsObject);
      onDone();
      return;
    }

    final NmsPayloadPart part = parts[index];
    String type = part.getContentType();

    if (NmsPayloadPart.isTextType(type)) {
      downloadTextPart(nmsObject, index);
    } else if (NmsPayloadPart.isImageType(type)) {
      String localUri =
          AttachmentsUtil.getAttachmentUri(mActionContext.getApplicationContext(), nmsObject, index);
      if (localUri == null) {
        downloadMediaPart(nmsObject, index);
      } else {
        LogUtil.d("DownloadPartsAction", "Part already downloaded: %s, %d",
            nmsObject.getResourceUrl(), index);
        onMediaPartDownloaded(nmsObject, index, localUri);
      }
    } else {
      // Skipped parts and cached images move on without waiting on the network, through direct
      // recursion, so a long run of them deepens the call stack.
      downloadPayloadPart(nmsObject, index + 1);
    }
  }

  private void downloadTextPart(final NmsObject object, final int index) {
    final NmsPayloadPart part = object.getParts()[index];
    mActionContext.getApiContext().getNmsApi().downloadTextPart(
        part.getHref(),
        new Listener<String>() {
          @Override
          public void onSuccessfulResponse(String response) {
            // The downloaded text becomes the part's value inside the NmsObject itself, and that
            // object is what sendAttachments later receives.
            part.setValue(response);
            downloadPayloadPart(object, index + 1);
          }

          @Override
          public void onGenericError(VolleyError error) {
            onError(error, object.getResourceUrl());
          }
        });
  }

  private void downloadMediaPart(final NmsObject object, final int index) {
    final NmsPayloadPart part = object.getParts()[index];
    mActionContext.getApiContext().getNmsApi().downloadMediaPart(
        part.getHref(),
        new Listener<byte[]>() {
          @Override
          public void onSuccessfulResponse(final byte[] response) {
            // The bytes are written to storage on a background task, and the next part is
            // requested from onPostExecute on the UI thread.
            new ActionAsyncTask<String>() {
              @Override
              protected String doInBackground() {
                return AttachmentsUtil.saveMediaPartLocally(mActionContext.getApplicationContext(),
                    object, response, index);
              }

              @Override
              protected void onPostExecute(String localUri) {
                onMediaPartDownloaded(object, index, localUri);
              }
            }.execute(DownloadPayloadPartsAction.this);
          }

          @Override
          public void onGenericError(VolleyError error) {
            onError(error, object.getResourceUrl());
          }
        });
  }

  private void onMediaPartDownloaded(NmsObject nmsObject, int index, String localUri) {
    NmsPayloadPart part = nmsObject.getParts()[index];
    // The part's value is switched to the local URI before the walk moves to the next index.
    part.setValue(localUri);
    downloadPayloadPart(nmsObject, index + 1);
  }

  private void onError(VolleyError error, final String resourceUrl) {
    LogUtil.e("Download attachment error", error);
    // Saved parts for the whole resource URL are removed on a background thread; the failure
    // report and onDone wait in onPostExecute until that removal finishes.
    new ActionAsyncTask<Void>() {
      @Override
      protected Void doInBackground() {
        AttachmentsUtil.removePayloadParts(mActionContext.getApplicationContext(), resourceUrl);
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        PendingIntent requestedIntent =
            (PendingIntent) mActionParameters.getParcelable("pending_intent");
        // The same PendingIntent that would have carried the attachments is used to report the
        // failure.
        mActionContext.getCloudSyncSender().sendDownloadAttachmentsFailure(requestedIntent, false);
        onDone();
      }
    }.execute(this);
  }

  private DownloadPayloadPartsAction(Parcel in) {
    super("DownloadPartsAction", in);
  }
}
