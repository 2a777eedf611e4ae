/*
 * Connects UserListActivity to its layout: the constructor looks up the list and the empty-state
 * image by id and stores them in the activity's fields. unbind clears those fields again.
 * findRequiredViewAsType fails when a view is missing or of another type, naming the field in its
 * message.
 */
package com.evremex.health.main.activity;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evremex.health.R;

public class UserListActivity_ViewBinding implements Unbinder {
  private UserListActivity target;

  public UserListActivity_ViewBinding(UserListActivity target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.imgNone = Utils.findRequiredViewAsType(source, R.id.img_no_user, "field 'imgNone'", ImageView.class);
  }

  @Override
  public void unbind() {
    UserListActivity target = this.target;
    // The first unbind nulls target, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.imgNone = null;
  }
}
