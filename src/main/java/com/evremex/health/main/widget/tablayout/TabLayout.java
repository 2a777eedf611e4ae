/*
 * Builds a horizontal bar of equal-width tabs from a list of TabItem values. initData must run
 * first. It stores the click listener, records the tab count and adds one TabView per item in list
 * order, so a child index equals the item's list index. setCurrentTab, setTabBadge and
 * onDataChanged use that count to ignore out-of-range indexes. setCurrentTab keeps the one
 * selected TabView in selectView.
 */
package com.evremex.health.main.widget.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class TabLayout extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "TabLayout";


    private ArrayList<TabItem> tabs;
    private OnTabClickListener listener;
    private int tabCount;
    private TabView selectView;

    public TabLayout(Context context) {
        super(context);
        initView();
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setOrientation(HORIZONTAL);
    }

    public void initData(ArrayList<TabItem> tabs, OnTabClickListener listener) {
        this.tabs = tabs;
        this.listener = listener;
        // Width 0 with weight 1 splits the bar evenly, so with four tabs each gets a quarter of
        // the width. The same params object is passed to every addView call.
        LinearLayout.LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        // Null or empty input throws, but only after tabs and listener have already been assigned.
        if (tabs == null || tabs.size() <= 0) {
            throw new IllegalArgumentException("tabs can not be empty");
        }
        tabCount = tabs.size();
        for (int i = 0; i < tabs.size(); i++) {
            // A nonzero icon id picks the icon layout; zero picks the text layout with an
            // underline indicator.
            TabView tabView = new TabView(getContext(), tabs.get(i).imageResId != 0);
            // The item is stored as the view's tag so onClick can hand the same TabItem back to
            // the listener.
            tabView.setTag(tabs.get(i));
            tabView.initData(tabs.get(i));
            tabView.setOnClickListener(this);
            addView(tabView, layoutParams);
        }
    }


    @Override
    public void onClick(View tab) {
        listener.onTabClick((TabItem) tab.getTag());
    }


    public void onDataChanged(int i, int score) {

        if (i >= tabCount || i < 0) {
            return;
        }
        TabView childAt = (TabView) getChildAt(i);
        childAt.onDataChanged(score);
    }

    public void setCurrentTab(int i) {
        Log.d(TAG, "setCurrentTab() called with: i = [" + i + "]");
        if (i >= tabCount || i < 0) {
            return;
        }
        TabView childAt = (TabView) getChildAt(i);
        // Reselecting the current tab returns here, so the branch below never clears the tab that
        // is being selected.
        if (selectView == childAt) {
            return;
        }
        childAt.setSelected(true);
        if (selectView != null) {
            selectView.setSelected(false);
            selectView.showIndicator(false);
        }
        selectView = childAt;
        childAt.showIndicator(true);
    }

    public void setTabBadge(int index, int count) {
        if (index >= tabCount || index < 0) {
            return;
        }
        TabView childAt = (TabView) getChildAt(index);
        childAt.setTabBadge(count);
    }

    public interface OnTabClickListener {
        void onTabClick(TabItem tab);
    }
}
