/*
 * Holds one tab's data: icon and label resource ids, a starting badge count and an optional
 * fragment class. TabLayout turns a zero icon id into a text-only tab.
 */
package com.evremex.health.main.widget.tablayout;

import com.evremex.health.main.BaseFragment;

public class TabItem {
  public int imageResId;
  public int lableResId;
  public int badge;
  public Class<? extends BaseFragment> tagFragmentClz;

  public TabItem(int imageResId, int lableResId, int badge) {
    this.imageResId = imageResId;
    this.lableResId = lableResId;
    this.badge = badge;
  }

  public TabItem(int imageResId, int lableResId, int badge, Class<? extends BaseFragment> clz) {
    this.imageResId = imageResId;
    this.lableResId = lableResId;
    this.badge = badge;
    tagFragmentClz = clz;
  }
}
