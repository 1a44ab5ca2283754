/*
 * Keeps the downloaded media parts of messages as files of the app, under files/attachments. A
 * part's file is named by a hash of its message's resource URL, which holds characters no file
 * name may, and the part's index, with an extension taken from its image type. The companion gets
 * a content URI of the file from the app's FileProvider.
 */
package com.google.android.clockwork.numbersync.cloudsync;

import android.content.Context;
import android.support.v4.content.FileProvider;

import com.google.android.clockwork.numbersync.LogUtil;
import com.google.android.clockwork.numbersync.api.NmsObject;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class AttachmentsUtil {
  /** Authority of the FileProvider declared in the manifest. */
  private static final String AUTHORITY = "com.google.android.apps.wearable.numbersync.attachments";
  private static final String DIRECTORY = "attachments";

  private AttachmentsUtil() {}

  /** Returns the URI of the saved part, or null when it has not been saved. */
  public static String getAttachmentUri(Context context, NmsObject object, int index) {
    File file = getFile(context, object, index);
    return file.exists() ? getUri(context, file) : null;
  }

  /** Writes the part and returns its URI. A failed write is logged, and the URI still names it. */
  public static String saveMediaPartLocally(Context context, NmsObject object, byte[] data,
      int index) {
    File file = getFile(context, object, index);
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(data);
    } catch (IOException e) {
      LogUtil.e("Could not save part " + index + " of " + object.getResourceUrl(), e);
    }
    return getUri(context, file);
  }

  public static void removePayloadParts(Context context, String resourceUrl) {
    File[] files = getDirectory(context).listFiles();
    if (files != null) {
      String prefix = hash(resourceUrl) + "_";
      for (File file : files) {
        if (file.getName().startsWith(prefix)) {
          file.delete();
        }
      }
    }
  }

  public static void removeAllAttachments(Context context) {
    File[] files = getDirectory(context).listFiles();
    if (files != null) {
      for (File file : files) {
        file.delete();
      }
    }
  }

  private static File getDirectory(Context context) {
    return new File(context.getFilesDir(), DIRECTORY);
  }

  private static File getFile(Context context, NmsObject object, int index) {
    String type = object.getParts()[index].getContentType();
    String extension = type.substring(type.indexOf('/') + 1).toLowerCase();
    return new File(getDirectory(context),
        hash(object.getResourceUrl()) + "_" + index + "." + extension);
  }

  private static String hash(String resourceUrl) {
    return Hashing.sha256().hashString(resourceUrl, StandardCharsets.UTF_8).toString();
  }

  private static String getUri(Context context, File file) {
    return FileProvider.getUriForFile(context, AUTHORITY, file).toString();
  }
}
