/*
 * Base activity for a settings screen that shows a header above a wheel of setting rows. A
 * subclass calls initializeLayout with its layout, which must hold the header and wheel ids, and
 * its adapter, and then receives row taps through onClick. Taps above the first row do nothing.
 */
package com.google.android.clockwork.numbersync;

import android.app.Activity;
import android.support.wearable.view.WearableListView;
import android.widget.TextView;

import com.google.android.apps.wearable.numbersync.R;

public abstract class TitledSettingsActivity extends Activity
    implements WearableListView.ClickListener {
  /** The header shown above the wheel. */
  protected TextView mHeader;

  /** The wheel that shows the setting rows. */
  protected WearableListView mWheel;

  protected void initializeLayout(int layoutRes, SettingsAdapter<?> adapter) {
    setContentView(layoutRes);
    mHeader = (TextView) findViewById(R.id.header);
    mWheel = (WearableListView) findViewById(R.id.wheel);
    mWheel.setAdapter(adapter);
    mWheel.setClickListener(this);
  }

  @Override
  public void onTopEmptyRegionClick() {
    // no-op
  }
}
