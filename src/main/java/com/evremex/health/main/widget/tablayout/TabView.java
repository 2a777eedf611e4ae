/*
 * Draws one tab cell. It inflates one of two layouts depending on whether the tab has an icon,
 * then shows a TabItem's icon, label and badge. TabLayout creates it and calls initData once.
 * Afterwards TabLayout changes selection through setSelected and showIndicator, and the badge
 * through setTabBadge.
 */
package com.evremex.health.main.widget.tablayout;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evremex.health.R;
import com.evremex.health.main.view.MaterialBadgeTextView;

public class TabView extends LinearLayout implements View.OnClickListener {

  private static final String TAG = "TabView";

  private boolean hasIcon;
  private MaterialBadgeTextView tabBadge;
  private TextView tabLabel;
  private View tabIndicator;
  private ImageView tabImage;

  /**
   * hasIcon is assigned before initView because it decides which layout is inflated and which
   * child views exist.
   */
  public TabView(Context context, boolean hasIcon) {
    super(context);
    this.hasIcon = hasIcon;
    initView(context);
  }

  private void initView(Context context) {
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER);
    boolean hasIcon = this.hasIcon;
    LayoutInflater inflater = LayoutInflater.from(context);
    if (hasIcon) {
      // Inflating with attachToRoot true adds the layout's views under this LinearLayout, so the
      // findViewById calls search them.
      inflater.inflate(R.layout.main_tab_buttom, this, true);
      tabImage = findViewById(R.id.tab_image);
      tabLabel = findViewById(R.id.tab_label);
      tabBadge = findViewById(R.id.tab_badge);
    } else {
      // In this branch tabImage stays null, and in the icon branch tabIndicator stays null.
      // initData and showIndicator check hasIcon before touching either one.
      inflater.inflate(R.layout.main_tab_top, this, true);
      tabLabel = findViewById(R.id.tab_label);
      tabBadge = findViewById(R.id.tab_badge);
      tabIndicator = findViewById(R.id.tab_indicator);
    }
  }

  public void initData(TabItem tabItem) {
    Log.d(TAG, "initData() called with: tabItem = [" + tabItem + "]");
    if (hasIcon) {
      tabImage.setImageResource(tabItem.imageResId);
    }
    tabLabel.setText(tabItem.lableResId);
    tabBadge.setBadgeCount(tabItem.badge, true);
  }


  @Override public void onClick(View v) {

  }


  public void onDataChanged(int score) {

  }

  public void setTabBadge(int count) {
    Log.d(TAG, "setTabBadge() called with: badge = [" + count + "]");
    tabBadge.setBadgeCount(count, true);
  }

  /**
   * Only text tabs react. The selected tab gets the primary-colored indicator and the purple
   * label; the others get the divider color and light text.
   */
  public void showIndicator(boolean select) {
    if (hasIcon) {
      return;
    }
    if (select) {
      tabIndicator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
      tabLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextPurple));
    } else {
      tabIndicator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.divide));
      tabLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.textLight));
    }
  }
}
