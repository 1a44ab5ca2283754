/*
 * Checks the history-length picker. It shows three choices and marks the one stored in
 * GeneralPreferences. Tapping a different choice finishes with RESULT_OK and a "duration" extra.
 * Tapping the marked choice, or navigating out, also finishes the activity.
 */
package com.google.android.clockwork.numbersync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.GeneralPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryLengthSettingsActivityTest {
  private static HistoryLengthSettingsActivity open() {
    return Robolectric.buildActivity(HistoryLengthSettingsActivity.class).setup().get();
  }

  @Test
  public void showsChoicesWithTheStoredOneSelectedAndReturnsANewChoice() {
    // Stored before the activity is built, so it reads 60 during setup.
    new GeneralPreferences(RuntimeEnvironment.getApplication()).setHistoryLengthDays(60);
    HistoryLengthSettingsActivity activity = open();
    assertEquals("Message history",
        ((TextView) activity.findViewById(R.id.header)).getText().toString());
    ViewGroup wheel = activity.findViewById(R.id.wheel);
    assertEquals(3, wheel.getChildCount());
    String[] labels = {"30 days", "60 days", "90 days"};
    for (int i = 0; i < 3; i++) {
      View row = wheel.getChildAt(i);
      assertEquals(labels[i],
          ((TextView) row.findViewById(R.id.item_text)).getText().toString());
      // Only the stored choice shows its inner circle: row 1, "60 days".
      assertEquals(i == 1 ? View.VISIBLE : View.GONE,
          row.findViewById(R.id.radio_circle_inner).getVisibility());
    }

    // Tapping row 0 returns a duration of 30.
    wheel.getChildAt(0).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(30, shadowOf(activity).getResultIntent().getIntExtra("duration", 0));
  }

  @Test
  public void tappingTheSelectedChoiceOrNavigatingOutCancels() {
    HistoryLengthSettingsActivity activity = open();
    ((ViewGroup) activity.findViewById(R.id.wheel)).getChildAt(2).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

    activity = open();
    // onKeyDown is called directly; the test checks only that the activity finishes, not its
    // result.
    activity.onKeyDown(KeyEvent.KEYCODE_NAVIGATE_OUT,
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NAVIGATE_OUT));
    assertTrue(activity.isFinishing());
  }
}
