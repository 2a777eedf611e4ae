/*
 * Supplies RequestManagers to Glide's RequestManagerRetriever, always as the app's GlideRequests
 * subclass, so callers get its added request methods.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.evremex.health.main.GlideRequests;

/**
 * What Glide's annotation processor generates: makes each RequestManager a GlideRequests.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
    @Override
    public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode,
            Context context) {
        // All four arguments pass through unchanged, and build keeps no state, so each call yields
        // a fresh instance.
        return new GlideRequests(glide, lifecycle, treeNode, context);
    }
}
