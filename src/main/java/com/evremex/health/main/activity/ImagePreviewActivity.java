/*
 * createIntent turns the MedicalImage list into a list of paths plus a start index, and initView
 * reads both back to build the pager. Each page gets its path and a flag marking whether it is the
 * page the user opened. Pulling back closes the screen through the callback set first in initView.
 */
package com.evremex.health.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evremex.health.R;
import com.evremex.health.data.bean.MedicalImage;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.fragment.ImagePreviewFragment;
import com.evremex.health.main.widget.PullBackLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through a user's medical-history images, one ImagePreviewFragment each, starting at the
 * tapped one. Pulling the page down closes it; imageNone shows when there is no image.
 */
public class ImagePreviewActivity extends BaseActivity {

    private static final String EXTRA_POSITION = "position";
    private static final String EXTRA_IMAGE_PATHS = "image_paths";

    ViewPager imagePreviewPager;
    PullBackLayout pullBackLayout;
    RelativeLayout imageNone;

    public static Intent createIntent(Context context, int position, List<MedicalImage> images) {
        ArrayList<String> paths = new ArrayList<>();
        // A null list gives an empty path list, which initView shows as the no-image state.
        if (images != null) {
            for (MedicalImage image : images) {
                paths.add(image.getPath());
            }
        }
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putStringArrayListExtra(EXTRA_IMAGE_PATHS, paths);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image_preview;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        pullBackLayout.setCallback(this::finish);

        final ArrayList<String> paths = getIntent().getStringArrayListExtra(EXTRA_IMAGE_PATHS);
        if (paths == null || paths.isEmpty()) {
            imagePreviewPager.setVisibility(View.GONE);
            imageNone.setVisibility(View.VISIBLE);
            return;
        }
        imageNone.setVisibility(View.GONE);
        imagePreviewPager.setVisibility(View.VISIBLE);

        // Clamps the start index into 0..size-1. With 3 paths, a position of 5 becomes 2 and -1
        // becomes 0.
        final int position = Math.max(0, Math.min(getIntent().getIntExtra(EXTRA_POSITION, 0), paths.size() - 1));
        // With a state pager adapter, pages off screen are destroyed with their state saved, and
        // only the visible page is resumed.
        imagePreviewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int i) {
                // The flag is true only for the page at the starting index, whichever page is
                // current later.
                return ImagePreviewFragment.newInstance(paths.get(i), i == position);
            }

            @Override
            public int getCount() {
                return paths.size();
            }
        });
        // Jumps to the start page after the adapter is set; without this the pager opens at page
        // 0.
        imagePreviewPager.setCurrentItem(position);
    }
}
