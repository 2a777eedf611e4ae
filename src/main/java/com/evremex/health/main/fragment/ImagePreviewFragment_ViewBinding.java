/*
 * Assigns ImagePreviewFragment's TouchImageView from the layout, throwing IllegalStateException if
 * it is missing or of another type. unbind clears it together with the fragment reference, so a
 * second unbind throws.
 */
package com.evremex.health.main.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evremex.health.R;
import com.evremex.health.main.view.TouchImageView;

public class ImagePreviewFragment_ViewBinding implements Unbinder {
    private ImagePreviewFragment fragment;

    public ImagePreviewFragment_ViewBinding(ImagePreviewFragment fragment, View source) {
        this.fragment = fragment;
        fragment.touchImageView = Utils.findRequiredViewAsType(source, R.id.touchImageView, "field 'touchImageView'", TouchImageView.class);
    }

    @Override
    public void unbind() {
        ImagePreviewFragment fragmentTmp = this.fragment;
        if(fragmentTmp == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.fragment = null;
            fragmentTmp.touchImageView = null;
        }
    }
}
