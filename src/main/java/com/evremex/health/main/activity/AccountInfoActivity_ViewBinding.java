/*
 * Wires AccountInfoActivity's annotated fields to views in a given layout and forwards
 * logout-button clicks to its onClick. The constructor fills the fields, and unbind clears them
 * again along with the click listener. Calling unbind a second time throws.
 */
package com.evremex.health.main.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evremex.health.R;

public class AccountInfoActivity_ViewBinding implements Unbinder {
  private AccountInfoActivity target;

  /**
   * Kept so unbind can remove the click listener even after the target's button field is nulled.
   */
  private View logoutButtonView;

  public AccountInfoActivity_ViewBinding(final AccountInfoActivity target, View source) {
    this.target = target;

    View view;
    // The required lookup fails with an exception naming the quoted field when the id is missing
    // or the view has another type.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.etAccountName = Utils.findRequiredViewAsType(source, R.id.et_account_name, "field 'etAccountName'", EditText.class);
    target.etAccountPhone = Utils.findRequiredViewAsType(source, R.id.et_account_phone, "field 'etAccountPhone'", EditText.class);
    target.etAccountEmail = Utils.findRequiredViewAsType(source, R.id.et_account_email, "field 'etAccountEmail'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_account_logout, "field 'btnAccountLogout' and method 'onClick'");
    target.btnAccountLogout = Utils.castView(view, R.id.btn_account_logout, "field 'btnAccountLogout'", Button.class);
    logoutButtonView = view;
    // The debouncing listener filters rapid repeat taps, so one burst of taps opens only one
    // logout dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    AccountInfoActivity target = this.target;
    // target doubles as the bound flag: null means the bindings were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.etAccountName = null;
    target.etAccountPhone = null;
    target.etAccountEmail = null;
    target.btnAccountLogout = null;

    // Removing the listener drops its reference to the activity, so the view no longer keeps the
    // activity reachable.
    logoutButtonView.setOnClickListener(null);
    logoutButtonView = null;
  }
}
