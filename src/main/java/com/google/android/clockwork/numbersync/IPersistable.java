package com.google.android.clockwork.numbersync;

import android.content.SharedPreferences;

public interface IPersistable {
  /**
   * Fill all persisted keys to {@code SharedPreferences}.
   */
  void saveToSharedPrefs(String keyPrefix, SharedPreferences.Editor editor);

  /**
   * Remove all persisted keys from {@code SharedPreferences}.
   */
  void removeFromSharedPrefs(String keyPrefix, SharedPreferences.Editor editor);

  /**
   * Fills this object with data from {@code SharedPreferences}.
   * @return {@code true} if the object has been filled with data successfully,
   * {@code false} otherwise.
   */
  boolean fillFromSharedPrefs(String keyPrefix, SharedPreferences sharedPreferences);
}
