/*
 * Shows one image in a TouchImageView inside an ImagePreviewActivity. newInstance packs the URL
 * and a first-image flag into the arguments, and initData reads the URL back. The view then uses
 * the URL both as its transition name and as the Glide load source.
 */
package com.evremex.health.main.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewCompat;

import butterknife.BindView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evremex.health.R;
import com.evremex.health.main.BaseFragment;
import com.evremex.health.main.GlideHelper;
import com.evremex.health.main.activity.ImagePreviewActivity;
import com.evremex.health.main.view.TouchImageView;

public class ImagePreviewFragment extends BaseFragment {
	@BindView(R.id.touchImageView)
	TouchImageView touchImageView;

	private String imageUrl;
	public static ImagePreviewFragment newInstance(String imageUrl, boolean isFirst) {
		Bundle bundle = new Bundle();
		bundle.putString("url", imageUrl);
		bundle.putBoolean("initial_shown", isFirst);
		ImagePreviewFragment fragment = new ImagePreviewFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The URL doubles as the transition name so a shared-element transition can match this
		// view to a view of the same name.
		ViewCompat.setTransitionName(touchImageView, imageUrl);
	}

	public TouchImageView getTouchImageView() {
		return touchImageView;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_image_preview;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads again on every resume; RESOURCE caches the decoded result on disk, and the
		// placeholder shows until the image arrives.
		GlideHelper.with(this)
				.load(imageUrl)
				.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
				.placeholder(R.drawable.ic_image_thumb_place_holder)
				.into(touchImageView);
	}

	@Override
	protected void initData() {
		// The cast throws ClassCastException unless the host activity is an ImagePreviewActivity.
		ImagePreviewActivity ac = (ImagePreviewActivity) getActivity();
		imageUrl = getArguments().getString("url");
		boolean initialShown = getArguments().getBoolean("initial_shown", false);
	}

	@Override
	protected void initView(Bundle args) {

	}
}
