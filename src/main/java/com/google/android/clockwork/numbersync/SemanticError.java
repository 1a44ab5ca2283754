/*
 * Describes a failed request for display: a string resource for the user, whether retrying makes
 * sense, an optional link with its label resource, and whether the error is critical.
 * fromGenericError turns a VolleyError into one. It first asks parseAttException to pull a message
 * id or security code out of the JSON body and maps that through fromAttError. If nothing is
 * recognised, it falls back to the HTTP status code. Instances travel as a Parcelable, so
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.google.android.clockwork.numbersync;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.api.TwinningApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Contains details on network errors (like attException info, how to retry etc.) */
public class SemanticError implements Parcelable {

  /**
   * Resource id of the message shown to the user, not the text itself.
   */
  private int mUserFacingString;
  private boolean mRetriable;
  private String mUrl;
  /**
   * Resource id of the label for mUrl; every construction in this class passes 0 whenever mUrl is
   * null.
   */
  private int mUrlLabel;
  /**
   * Set true only by the fromAttError mappings that also carry a link.
   */
  private boolean mCritical;
  /**
   * Shared instances; fromGenericError builds new equal objects instead of returning these.
   */
  public static final SemanticError GENERIC_RETRIABLE =
      new SemanticError(R.string.generic_retriable_error, true, null, 0, false);
  public static final SemanticError GENERIC_FATAL =
      new SemanticError(R.string.generic_fatal_error, false, null, 0, false);

  public SemanticError(int userFacingString, boolean retriable, String url, int urlLabel,
      boolean critical) {
    mUserFacingString = userFacingString;
    mRetriable = retriable;
    mUrl = url;
    mUrlLabel = urlLabel;
    mCritical = critical;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them: message, url, label, retriable,
   * critical. Booleans travel as ints, and any nonzero value means true.
   */
  private SemanticError(Parcel in) {
    mUserFacingString = in.readInt();
    mUrl = in.readString();
    mUrlLabel = in.readInt();
    mRetriable = (in.readInt() != 0);
    mCritical = (in.readInt() != 0);
  }

  public int getUserFacingString() {
    return mUserFacingString;
  }

  public boolean getRetriable() {
    return mRetriable;
  }

  public String getUrl() {
    return mUrl;
  }

  public int getUrlLabel() {
    return mUrlLabel;
  }

  public boolean getIsCritical() {
    return mCritical;
  }

  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<SemanticError> CREATOR = new Parcelable.Creator<SemanticError>() {
    public SemanticError createFromParcel(Parcel in) {
      return new SemanticError(in);
    }

    public SemanticError[] newArray(int size) {
      return new SemanticError[size];
    }
  };

  /**
   * This field order is the contract with the Parcel constructor; reordering either side shifts
   * every later value.
   */
  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(mUserFacingString);
    parcel.writeString(mUrl);
    parcel.writeInt(mUrlLabel);
    parcel.writeInt(mRetriable ? 1 : 0);
    parcel.writeInt(mCritical ? 1 : 0);
  }

  /**
   * Parses a VolleyError, looking for a policy / service exception, and extracting the contained
   * message id, or a security error code.
   */
  public static String parseAttException(VolleyError error) {
    // Failures with no response carry no body to parse, so they return null here.
    if (error == null || error.networkResponse == null) {
      return null;
    }
    try {
      // The body is decoded with the platform default charset. A body that is not a JSON object
      // throws JSONException and the method returns null.
      JSONObject data = new JSONObject(new String(error.networkResponse.data));
      JSONObject requestError = data.optJSONObject("RequestError");
      // Both capitalised and camel-case key spellings are accepted, and the capitalised one is
      // checked first.
      if (requestError == null) requestError = data.optJSONObject("requestError");
      if (requestError != null) {
        JSONObject exception = requestError.optJSONObject("ServiceException");
        if (exception == null) exception = requestError.optJSONObject("serviceException");
        if (exception == null) exception = requestError.optJSONObject("PolicyException");
        if (exception == null) exception = requestError.optJSONObject("policyException");
        // Once an exception object is found, its message id is returned directly and the ERROR
        // array below is never consulted.
        if (exception != null) {
          String messageId = exception.optString("MessageId");
          if (TextUtils.isEmpty(messageId)) messageId = exception.optString("messageId");
          return messageId;
        }
      }
      // Fall through to attempt to parse a security error from the ERROR array.
      // We look exclusively at the error code.
      JSONArray errorArray = data.optJSONArray("ERROR");
      // Only the single security code compared below is ever returned from this array; any other
      // code is skipped, and if none matches the method ends with null.
      if (errorArray != null) {
        for (int i = 0; i < errorArray.length(); i++) {
          JSONObject errorObj = errorArray.optJSONObject(i);
          if (errorObj != null) {
            String code = errorObj.optString("Code");
            if (code != null && code.equals("ENCOREESB.SECURITY-6014")) {
              return code;
            }
          }
        }
      }
    } catch (JSONException ignored) {
    }
    return null;
  }

  /**
   * Creates a SemanticError from a VolleyError
   * @param error VolleyError
   * @return A filled out SemanticError
   */
  public static SemanticError fromGenericError(VolleyError error) {
    // A recognised body code wins over the status code, so a 503 whose body names a known policy
    // code yields that policy error, not a generic retry.
    if (error.networkResponse != null) {
      String attException = parseAttException(error);
      if (attException != null) {
        SemanticError semanticAtt = fromAttError(attException);
        if (semanticAtt != null) {
          return semanticAtt;
        }
      }
      // Only 500 and 503 count as transient; any other status, e.g. 404, falls through to the
      // fatal result, as does an error with no response.
      switch (error.networkResponse.statusCode) {
        case 500:
        case 503:
          return new SemanticError(R.string.generic_retriable_error, true, null, 0, false);
      }
    }
    // Everything else is fatal
    return new SemanticError(R.string.generic_fatal_error, false, null, 0, false);
  }

  /**
   * Creates a SemanticError from an extracted ATT error string
   * @param error ATT error (e.g. POL9101)
   * @return A filled out SemanticError or null if the error is not recognized
   */
  public static SemanticError fromAttError(String error) {
    // Policy codes map to non-retriable, critical errors carrying a help link and label, except
    // POL9113, which is retriable and has no link.
    if (error.equals("POL9101")) {
      return new SemanticError(R.string.policy_error_account_not_active,
          false, "http://myatt.com/", R.string.visit_myatt, true);
    } else if (error.equals("POL9102")
        || error.equals("POL9108")
        || error.equals("POL9109")) {
      return new SemanticError(R.string.policy_error_incompatible_services,
          false, "http://att.com/NumberSync", R.string.more_info, true);
    } else if (error.equals("POL9103")
        || error.equals("POL9104")
        || error.equals("POL9106")
        || error.equals("POL9110")) {
      return new SemanticError(R.string.policy_error_incompatible_account,
          false, "http://att.com/NumberSync", R.string.more_info, true);
    } else if (error.equals("POL9105")) {
      return new SemanticError(R.string.policy_error_incompatible_device,
          false, "http://att.com/NumberSync", R.string.more_info, true);
    } else if (error.equals("POL9111")) {
      return new SemanticError(R.string.policy_error_numbersync_blocked,
          false, "http://myatt.com/", R.string.visit_myatt, true);
    } else if (error.equals("POL9113")) {
      return new SemanticError(R.string.policy_twinning_updated_too_recently, true, null, 0,
          false);
    } else if (error.equals("ENCOREESB.SECURITY-6014")) {
      return new SemanticError(R.string.error_need_cloud_messaging, false,
          "http://att.com/NumberSync", R.string.more_info, true);
    } else {
      // Codes not matched above are looked up in TwinningApi.RETRIABLE_ERRORS, and an exact string
      // match gives the generic retriable error.
      for (int i = 0; i < TwinningApi.RETRIABLE_ERRORS.length; i++) {
        if (TwinningApi.RETRIABLE_ERRORS[i].equals(error)) {
          return new SemanticError(R.string.generic_retriable_error, true, null, 0, false);
        }
      }
    }
    // Null tells fromGenericError to fall back to the HTTP status code.
    return null;
  }
}
