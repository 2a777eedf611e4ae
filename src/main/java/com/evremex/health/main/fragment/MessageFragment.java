/*
 * Builds the three message pages once, binds them to the tab bar, and asks ServerPushHandler to
 * post the unread count each time the fragment resumes.
 */
package com.evremex.health.main.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evremex.health.R;
import com.evremex.health.main.BaseFragment;
import com.evremex.health.server.handler.ServerPushHandler;
import com.google.android.material.tabs.TabLayout;

/**
 * The messages tab: diagnosis reports, doctors' feedback and user reports, one page each. Each
 * time it is shown the tab badge is set to the count still unread.
 */
public class MessageFragment extends BaseFragment {

    /**
     * The order must match getItem: index 0 is diagnosis reports, 1 is feedback and 2 is user
     * reports. The array's length sets the page count.
     */
    private static final int[] TITLES = {
            R.string.message_tab_reports, R.string.message_tab_feedback, R.string.message_tab_user_reports
    };

    private ViewPager viewPager;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_message;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // When initView runs again on the same instance, a non-null pager means the adapter and
        // tabs are already set, so it returns.
        if (viewPager != null) {
            return;
        }
        viewPager = rootView.findViewById(R.id.vp_message);
        TabLayout tabLayout = rootView.findViewById(R.id.tab_message);
        // The child fragment manager makes the pages belong to this fragment.
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach onResume.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 1:
                        return new FeedbackFragment();
                    case 2:
                        return new UserReportFragment();
                    default:
                        // Position 0, and any position other than 1 and 2, gives the diagnosis
                        // reports page.
                        return new DiagnoseReportFragment();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
        // The tab titles come from getPageTitle, so no tabs are added by hand.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onResume() {
        super.onResume();
        ServerPushHandler.postUnreadCount();
    }
}
