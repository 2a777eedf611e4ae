/*
 * Subclasses AppGlideModule with no overrides, so Glide's inherited defaults apply.
 */
package com.evremex.health.main;

import com.bumptech.glide.module.AppGlideModule;

public final class WxHealthAppGlideModule extends AppGlideModule {
}
