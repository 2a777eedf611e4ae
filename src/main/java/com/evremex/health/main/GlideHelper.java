/*
 * Wraps Glide.with for a Context or a Fragment and casts the returned request manager to
 * GlideRequests, which throws ClassCastException if Glide returns another type.
 */
package com.evremex.health.main;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

public final class GlideHelper {

    public static GlideRequests with(Context context) {
        return (GlideRequests) Glide.with(context);
    }

    public static GlideRequests with(Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }
}
