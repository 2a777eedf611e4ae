/*
 * Home screen. It shows the current user's name, or the app name when none is set, in a header
 * that opens UserListActivity. It also starts AutoSyncService and builds four tabs that stay in
 * step with a pager: tab clicks move the pager by the tab's list index, and page changes move the
 * tab highlight. An EventBus BadgeEvent sets the badge of the messages tab at index 2. Back must
 * be pressed twice within one second to leave.
 */
package com.evremex.health.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.AppUtils;
import com.evremex.health.R;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.event.BadgeEvent;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.adapter.MainPagerAdapter;
import com.evremex.health.main.fragment.CollectStatusFragment;
import com.evremex.health.main.fragment.MessageFragment;
import com.evremex.health.main.fragment.MyFragment;
import com.evremex.health.main.fragment.RecordListFragment;
import com.evremex.health.main.service.AutoSyncService;
import com.evremex.health.main.widget.NoScrollViewPager;
import com.evremex.health.main.widget.tablayout.TabItem;
import com.evremex.health.main.widget.tablayout.TabLayout;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.ToastHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements TabLayout.OnTabClickListener {
  private static final String TAG = "MainActivity";

  @BindView(R.id.tabLayout)
  TabLayout tabLayout;
  @BindView(R.id.view_pager)
  NoScrollViewPager viewPager;
  @BindView(R.id.tv_current_user)
  TextView tvCurrentUser;
  private MainPagerAdapter pagerAdapter;
  private ArrayList<TabItem> tabItems;
  /**
   * Set at creation time, so a back press within the first second after the activity is created
   * exits at once.
   */
  private long lastBackPressTime = System.currentTimeMillis();

  @Override
  protected int getLayoutId() {
    return R.layout.activity_main;
  }

  @Override
  protected void initView(Bundle savedInstanceState) {
    Log.d(TAG, "initView: in.");
    String currentUserName = CurrentUserPrefs.getInstance().getCurrentUserName();
    // An empty or null name falls back to the app name. onResume repeats this check.
    if (!TextUtils.isEmpty(currentUserName)) {
      tvCurrentUser.setText(currentUserName);
    } else {
      tvCurrentUser.setText(getString(R.string.app_name));
    }

    setTitle("");

    startAutoSync();
    // setup tabs.
    initTabs();

    // A launch from a notification opens the messages tab, index 2. This must come after initTabs,
    // which supplies the tab data and the pager adapter.
    String from = getIntent().getStringExtra("from");
    if (!TextUtils.isEmpty(from) && from.equals("notification")) {
      tabLayout.setCurrentTab(2);
      viewPager.setCurrentItem(2);
    }

    AppLogger.debugTag(TAG, "initView: current app version  = " + AppUtils.getAppVersionName());
  }

  private void startAutoSync() {
    Intent intent = new Intent(this, AutoSyncService.class);
    startService(intent);
  }

  /**
   * The order of tabItems fixes each page index. onTabClick depends on it through indexOf, and the
   * badge and notification code depend on messages being at index 2.
   */
  private void initTabs() {
    tabItems = new ArrayList<>();
    tabItems.add(new TabItem(R.drawable.tab_ic_1, R.string.device_status, 0, CollectStatusFragment.class));
    tabItems.add(new TabItem(R.drawable.tab_ic_3, R.string.tab_records, 0, RecordListFragment.class));
    tabItems.add(new TabItem(R.drawable.tab_ic_5, R.string.tab_messages, 0, MessageFragment.class));
    tabItems.add(new TabItem(R.drawable.tab_ic_7, R.string.tab_my_center, 0, MyFragment.class));
    tabLayout.initData(tabItems, this);
    // set the current tab.
    tabLayout.setCurrentTab(0);

    pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
    viewPager.setAdapter(pagerAdapter);
    // Pages within two positions of the current one are kept. From tab 0, pages 0 to 2 stay alive
    // and page 3 is built only when reached.
    viewPager.setOffscreenPageLimit(2);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        // Keeps the tab highlight matched to the page, whatever changed the page.
        tabLayout.setCurrentTab(position);
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
  }

  @Override
  public void onBackPressed() {
    // For example, presses at 5000 ms and 5800 ms are 800 ms apart, so the second one exits.
    // Presses at 5000 ms and 6200 ms are too far apart, so the second one only restarts the window
    // and shows the toast again.
    if (System.currentTimeMillis() - lastBackPressTime < 1000) {
      super.onBackPressed();
    } else {
      lastBackPressTime = System.currentTimeMillis();
      ToastHelper.showLong(getString(R.string.press_two_times_to_exit));
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onBadgeUpdateEvent(BadgeEvent badgeEvent) {
    Log.d(TAG, "onBadgeUpdateEvent() called with: badgeEvent = [" + badgeEvent + "]");
    // Runs on the main thread because it touches views. The badge always goes to index 2, the
    // messages tab.
    tabLayout.setTabBadge(2, badgeEvent.value);
  }

  @OnClick(R.id.tv_current_user)
  public void onClick() {
    Intent intent = new Intent();
    intent.setClass(this, UserListActivity.class);
    startActivity(intent);
  }

  @Override
  public void onResume() {
    Log.d(TAG, "onResume() called");
    // The name is read again on every resume, so a change to the current user made while this
    // screen was hidden shows on return.
    String currentUserName = CurrentUserPrefs.getInstance().getCurrentUserName();
    if (!TextUtils.isEmpty(currentUserName)) {
      tvCurrentUser.setText(currentUserName);
    } else {
      tvCurrentUser.setText(getString(R.string.app_name));
    }
    super.onResume();
  }

  @Override
  public void onTabClick(TabItem tabItem) {
    // The tab's position in tabItems is used as the page index, so tabs and pager pages must stay
    // in the same order.
    viewPager.setCurrentItem(tabItems.indexOf(tabItem));
  }
}
