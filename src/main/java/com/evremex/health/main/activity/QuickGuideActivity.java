/*
 * Shows a five-page swipeable guide and then opens MainActivity. initView reads the from_login
 * extra and makes the window draw behind a transparent status bar. It then attaches an adapter
 * that inflates one layout per entry of guideLayoutIds. The page listener and the Next/Skip click
 * handler both compare positions against that same array, so its length decides both the page
 * count and which page is the last. fromLogin picks the final button label and decides whether the
 * guide finishes itself after opening MainActivity.
 */
package com.evremex.health.main.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.ActivityUtils;
import com.evremex.health.R;
import com.evremex.health.main.BaseActivity;

/**
 * 快速引导页 Activity.
 * <p>
 * 分为 5 页，点击跳过或在最后一页点击按钮后导航到 MainActivity。
 */
public class QuickGuideActivity extends BaseActivity {

    private static final String TAG = "QuickGuideActivity";

    @BindView(R.id.btnSkip)
    Button btnSkip;
    @BindView(R.id.btnNext)
    Button btnNext;

    @BindView(R.id.vpQuickGuide)
    ViewPager vpQuickGuide;

    private GuidePagerAdapter guideAdapter;
    /**
     * Layout resource ids, one per page; they must be set in initView before the adapter is
     * attached, because getCount, instantiateItem and the page listener all read this array.
     */
    private int[] guideLayoutIds;

    /**
     * Read from the from_login intent extra; stays false when the extra is absent.
     */
    private boolean fromLogin = false;

    /** 页面切换监听. */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // On the last index (4 with five layouts), Next gets one of two labels chosen by
            // fromLogin and Skip is hidden; every other page restores the shared label and shows
            // Skip again.
            if (position == guideLayoutIds.length - 1) {
                btnNext.setText(getString(fromLogin ? 2131820779 : 2131820817));
                btnSkip.setVisibility(View.GONE);
            } else {
                btnNext.setText(getString(2131820946));
                btnSkip.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return 2131492913;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // The flag is cleared as soon as the guide opens, before any page is viewed, so leaving
        // the guide early still counts as having seen it.
        dataManager.setFirstTimeLogin(false);
        fromLogin = getIntent().getBooleanExtra("from_login", false);
        Log.d(TAG, "initView: isFromLogin = " + fromLogin);

        // Lay out the content behind the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(uiOptions);
        }

        // 5 个引导页布局
        this.guideLayoutIds = new int[]{
                2131493070,
                2131493071,
                2131493072,
                2131493073,
                2131493074
        };

        // Adds the flag that lets the window paint the system bar background, then makes that
        // background transparent; together with the layout flags above, the page content shows
        // through the status bar on API 21 and above.
        setTransparentStatusBar();

        this.guideAdapter = new GuidePagerAdapter();
        this.vpQuickGuide.setAdapter(guideAdapter);
        this.vpQuickGuide.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    private void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @OnClick({R.id.btnNext, R.id.btnSkip})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btnNext:
                // Next advances one page from the current item; e.g. from page 2 it moves to page
                // 3, while from page 4 the index 5 reaches guideLayoutIds.length, so it leaves for
                // MainActivity instead.
                int nextPageIndex = getPageIndexOffset(1);
                if (nextPageIndex < guideLayoutIds.length) {
                    vpQuickGuide.setCurrentItem(nextPageIndex);
                    return;
                }
                // 已是最后一页
                navigateToMain();
                break;
            case R.id.btnSkip:
                navigateToMain();
                break;
        }
    }

    private int getPageIndexOffset(int offset) {
        return vpQuickGuide.getCurrentItem() + offset;
    }

    private void navigateToMain() {
        ActivityUtils.startActivity(MainActivity.class);
        // The guide finishes only when it was launched from login; otherwise it remains on the
        // back stack beneath MainActivity.
        if (fromLogin) {
            finish();
        }
    }

    /**
     * Supplies the ViewPager with one inflated layout per page and uses that View itself as the
     * page key.
     */
    private class GuidePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public GuidePagerAdapter() {
        }

        @Override
        public void destroyItem(ViewGroup viewGroup, int position, Object view) {
            viewGroup.removeView((View) view);
        }

        @Override
        public int getCount() {
            return guideLayoutIds.length;
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            // Inflates without attaching and then adds the view by hand, so the same View object
            // is both the pager's child and the returned key that isViewFromObject and destroyItem
            // rely on.
            inflater = (LayoutInflater) QuickGuideActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View resultView = inflater.inflate(guideLayoutIds[position], viewGroup, false);
            viewGroup.addView(resultView);
            return resultView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
