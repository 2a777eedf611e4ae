/*
 * Supplies the four fragments of the main screen's pager. They are created once in the constructor
 * and returned by position, so each page keeps the same fragment instance for the adapter's
 * lifetime.
 */
package com.evremex.health.main.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evremex.health.main.fragment.CollectStatusFragment;
import com.evremex.health.main.fragment.MessageFragment;
import com.evremex.health.main.fragment.MyFragment;
import com.evremex.health.main.fragment.RecordListFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Must match the number of cases in getItem, where positions 0 to 3 map to distinct fragments.
     */
    private static final int PAGE_COUNT = 4;

    private CollectStatusFragment collectStatusFragment;

    private RecordListFragment recordListFragment;

    private MessageFragment messageFragment;

    private MyFragment myFragment;

    public MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        collectStatusFragment = new CollectStatusFragment();
        recordListFragment = new RecordListFragment();
        messageFragment = new MessageFragment();
        myFragment = new MyFragment();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the ViewPager, on each notifyDataSetChanged, that every page may
        // have moved, so it removes and re-adds them instead of keeping them in place.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return collectStatusFragment;
            case 1:
                return recordListFragment;
            case 2:
                return messageFragment;
            case 3:
                return myFragment;
            default:
                // Any position outside 0 to 3 falls back to the first page's fragment instead of
                // throwing.
                return collectStatusFragment;
        }
    }
}
