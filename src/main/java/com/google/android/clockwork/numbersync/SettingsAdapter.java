/*
 * Backs a WearableListView with setting rows. Each row has a name, an icon, a data object of the
 * subclass's choosing and a progress flag. Rows are SettingsItem views, which inflate the item
 * layout given to the constructor; binding sets the row's name and icon, drawn in the primary
 * color. The icon view can spin a progress ring around the icon.
 */
package com.google.android.clockwork.numbersync;

import android.content.Context;
import android.support.wearable.view.ProgressSpinner;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.wearable.numbersync.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SettingsAdapter<T> extends WearableListView.Adapter {
  protected final List<Setting<T>> mSettings = new ArrayList<>();
  private final int mItemLayoutId;
  private final int mColorPrimary;

  public SettingsAdapter(Context context, int itemLayoutId, int colorPrimary) {
    mItemLayoutId = itemLayoutId;
    mColorPrimary = colorPrimary;
  }

  public Setting<T> get(int position) {
    return mSettings.get(position);
  }

  /** Appends a row; the caller redraws the list. */
  public void addSetting(CharSequence name, int iconId, T data) {
    mSettings.add(new Setting<>(name, iconId, data));
  }

  public int getForegroundColor() {
    return mColorPrimary;
  }

  @Override
  public int getItemCount() {
    return mSettings.size();
  }

  @Override
  public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new SettingsItemHolder(new SettingsItem(parent.getContext(), mItemLayoutId),
        mColorPrimary);
  }

  @Override
  public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
    SettingsItemHolder itemHolder = (SettingsItemHolder) holder;
    Setting<T> setting = get(position);
    itemHolder.nameView.setText(setting.name);
    itemHolder.iconView.setImageResource(setting.iconId);
  }

  /** One row: its name, icon, data and whether its action is in progress. */
  public static class Setting<T> {
    public final CharSequence name;
    public final int iconId;
    public final T data;
    public boolean inProgress;

    public Setting(CharSequence name, int iconId, T data) {
      this.name = name;
      this.iconId = iconId;
      this.data = data;
    }
  }

  /** The view of a row: an icon, the name and a summary line. */
  public static class SettingsItem extends LinearLayout {
    public SettingsItem(Context context) {
      this(context, R.layout.settings_item_with_summary);
    }

    public SettingsItem(Context context, int layoutId) {
      super(context);
      setOrientation(HORIZONTAL);
      setGravity(Gravity.CENTER_VERTICAL);
      setMinimumHeight((int) (56 * getResources().getDisplayMetrics().density));
      inflate(context, layoutId, this);
    }
  }

  /** Finds a row's icon and name views and draws the name in the primary color. */
  public static class SettingsItemHolder extends WearableListView.ViewHolder {
    public final IconView iconView;
    public final TextView nameView;

    public SettingsItemHolder(View itemView, int colorPrimary) {
      super(itemView);
      iconView = (IconView) itemView.findViewById(R.id.icon);
      nameView = (TextView) itemView.findViewById(R.id.name);
      nameView.setTextColor(colorPrimary);
    }
  }

  /** A row icon with a progress ring that spins around it while the row's action runs. */
  public static class IconView extends FrameLayout {
    private final ImageView mImage;
    private final ProgressSpinner mProgress;

    public IconView(Context context, AttributeSet attrs) {
      super(context, attrs);
      mImage = new ImageView(context);
      mImage.setScaleType(ImageView.ScaleType.CENTER);
      mProgress = new ProgressSpinner(context, null);
      mProgress.hide();
      addView(mImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      addView(mProgress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImageResource(int resId) {
      mImage.setImageResource(resId);
    }

    public void showIndeterminateProgress(boolean show) {
      if (show) {
        mProgress.showWithAnimation();
      } else {
        mProgress.hide();
      }
    }
  }
}
