/*
 * Binds the row views of a user list item to the holder's fields by resource id, and clears them
 * again on unbind; each instance serves one holder and can be unbound only once.
 */
package com.evremex.health.main.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evremex.health.R;

public class UserAdapter$ViewHolder_ViewBinding implements Unbinder {
  private UserAdapter.ViewHolder target;

  public UserAdapter$ViewHolder_ViewBinding(UserAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws an IllegalStateException naming the field when the view is missing or of
    // another type, so the row layout must contain all seven ids.
    target.tvUserName = Utils.findRequiredViewAsType(source, R.id.tv_user_name, "field 'tvUserName'", TextView.class);
    target.tvUserGender = Utils.findRequiredViewAsType(source, R.id.tv_user_gender, "field 'tvUserGender'", TextView.class);
    target.tvUserAge = Utils.findRequiredViewAsType(source, R.id.tv_user_age, "field 'tvUserAge'", TextView.class);
    target.btnSetCurrent = Utils.findRequiredViewAsType(source, R.id.btn_set_current, "field 'btnSetCurrent'", Button.class);
    target.btnEdit = Utils.findRequiredViewAsType(source, R.id.btn_edit, "field 'btnEdit'", Button.class);
    target.btnMedicalHistory = Utils.findRequiredViewAsType(source, R.id.btn_medical_history, "field 'btnMedicalHistory'", Button.class);
    target.btnDelete = Utils.findRequiredViewAsType(source, R.id.btn_delete, "field 'btnDelete'", Button.class);
  }

  @Override
  public void unbind() {
    UserAdapter.ViewHolder target = this.target;
    // A second unbind fails here because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the holder's references to the views so they can be collected with
    // the row.
    target.tvUserName = null;
    target.tvUserGender = null;
    target.tvUserAge = null;
    target.btnSetCurrent = null;
    target.btnEdit = null;
    target.btnMedicalHistory = null;
    target.btnDelete = null;
  }
}
