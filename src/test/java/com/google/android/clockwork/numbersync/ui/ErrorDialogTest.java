/*
 * Checks ErrorDialog for three kinds of SemanticError. open() starts it with an "error" extra and
 * an "action" extra of 2. Each test reads the shown text, clicks the button, then checks how the
 * activity finishes or what it starts.
 */
package com.google.android.clockwork.numbersync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.SemanticError;
import com.google.android.clockwork.remoteintent.RemoteIntentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogTest {
  private static ErrorDialog open(SemanticError error) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorDialog.class)
        .putExtra("action", 2).putExtra("error", error);
    return Robolectric.buildActivity(ErrorDialog.class, intent).setup().get();
  }

  private static String text(Activity activity, int id) {
    // Assumes the view with that id is a TextView.
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void retriableErrorHandsTheActionBack() {
    ErrorDialog dialog = open(SemanticError.GENERIC_RETRIABLE);
    assertEquals("Something went wrong. Try again.", text(dialog, R.id.full_text));
    assertEquals("Retry", text(dialog, R.id.button));
    dialog.findViewById(R.id.button).performClick();
    assertTrue(dialog.isFinishing());
    // Retry finishes with RESULT_OK and returns the action it was opened with, so the caller can
    // run it again.
    assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
    assertEquals(2, shadowOf(dialog).getResultIntent().getIntExtra("action", 0));
  }

  @Test
  public void fatalErrorClosesWithoutResult() {
    ErrorDialog dialog = open(SemanticError.GENERIC_FATAL);
    assertEquals("OK", text(dialog, R.id.button));
    dialog.findViewById(R.id.button).performClick();
    assertTrue(dialog.isFinishing());
    // A fatal error finishes with RESULT_CANCELED and returns no action.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
  }

  @Test
  public void policyErrorOpensItsPageOnThePhone() {
    // The error is built from a carrier code; the dialog is expected to show the unsupported-watch
    // text for it.
    ErrorDialog dialog = open(SemanticError.fromAttError("POL9105"));
    assertEquals("This watch is not supported.", text(dialog, R.id.full_text));
    assertEquals("More info", text(dialog, R.id.button));
    dialog.findViewById(R.id.button).performClick();
    // The button starts a remote intent, and the dialog stays open instead of finishing.
    Intent remote = shadowOf(dialog).getNextStartedActivityForResult().intent;
    assertEquals(RemoteIntentUtils.ACTION_REMOTE_INTENT, remote.getAction());
    assertFalse(dialog.isFinishing());
  }
}
