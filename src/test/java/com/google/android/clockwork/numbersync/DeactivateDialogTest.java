/*
 * Drives DeactivateDialog through its layout. Its title reads Deactivate?, the confirm button
 * finishes it with RESULT_OK, and the cancel button leaves RESULT_CANCELED.
 */
package com.google.android.clockwork.numbersync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.google.android.apps.wearable.numbersync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeactivateDialogTest {
  @Test
  public void confirmReturnsOkAndCancelReturnsCanceled() {
    DeactivateDialog dialog = Robolectric.buildActivity(DeactivateDialog.class).setup().get();
    assertEquals("Deactivate?",
        ((TextView) dialog.findViewById(R.id.title)).getText().toString());
    dialog.findViewById(R.id.confirm).performClick();
    assertTrue(dialog.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

    // A new instance is built because the first one is already finishing after confirm.
    dialog = Robolectric.buildActivity(DeactivateDialog.class).setup().get();
    dialog.findViewById(R.id.cancel).performClick();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
  }
}
