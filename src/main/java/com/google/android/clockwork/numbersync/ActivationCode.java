/*
 * Holds an activation code string together with its absolute expiry time in epoch milliseconds.
 */
package com.google.android.clockwork.numbersync;

public class ActivationCode {

  private String mValue;
  private long mExpirationMillis;

  public ActivationCode(String value, long expirationMillis) {
    mValue = value;
    mExpirationMillis = expirationMillis;
  }

  public String getValue() {
    return mValue;
  }

  public long getExpirationMillis() {
    return mExpirationMillis;
  }

  public boolean isExpired() {
    // Expiry is strict: at exactly the expiry millisecond the code still counts as valid.
    return mExpirationMillis < System.currentTimeMillis();
  }
}
