/*
 * Binds FeedbackFragment's empty-state image and RecyclerView from the layout, throwing
 * IllegalStateException for a missing id or wrong view type. On unbind it nulls both fields along
 * with its own fragment reference, so a second unbind throws.
 */
package com.evremex.health.main.fragment;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evremex.health.R;

public class FeedbackFragment_ViewBinding implements Unbinder {
    private FeedbackFragment fragment;

    public FeedbackFragment_ViewBinding(FeedbackFragment fragment, View source) {
        this.fragment = fragment;
        fragment.imgFeedbackNone = Utils.findRequiredViewAsType(source, R.id.img_feedback_none, "field 'imgFeedbackNone'", ImageView.class);
        fragment.rvFeedback = Utils.findRequiredViewAsType(source, R.id.rv_feedback, "field 'rvFeedback'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        FeedbackFragment fragmentTmp = this.fragment;
        if(fragmentTmp == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.fragment = null;
            fragmentTmp.imgFeedbackNone = null;
            fragmentTmp.rvFeedback = null;
        }
    }
}
