/*
 * Connects ResetPasswordActivity to its layout. The constructor finds every bound view by ID,
 * casts it to the field's type and stores it, and hooks the phone and login buttons to the
 * activity's onClick. unbind clears all of it and may be called only once.
 */
package com.evremex.health.main.activity;

import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evremex.health.R;
import com.evremex.health.main.view.ClearableEditText;

public class ResetPasswordActivity_ViewBinding implements Unbinder {
  private ResetPasswordActivity target;

  /**
   * Kept alongside the activity fields so unbind can still reach the two buttons to remove their
   * listeners after those fields are nulled.
   */
  private View viewPhoneToReset;
  private View viewLogin;

  public ResetPasswordActivity_ViewBinding(final ResetPasswordActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the view is absent or of another type, and the error names the field
    // given in the text argument. A layout lacking one of these IDs therefore fails as soon as
    // binding runs.
    target.etPhone = Utils.findRequiredViewAsType(source, R.id.et_phone_to_reset, "field 'etPhone'", ClearableEditText.class);
    target.layoutPhone = Utils.findRequiredViewAsType(source, R.id.phone_to_reset_text_layout, "field 'layoutPhone'", TextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_phone_to_reset, "field 'btnPhone' and method 'onClick'");
    target.btnPhone = Utils.castView(view, R.id.btn_phone_to_reset, "field 'btnPhone'", Button.class);
    viewPhoneToReset = view;
    // Clicks on either button go to the same onClick, which tells them apart by view ID; the
    // debouncing listener filters out repeated rapid clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.etVerifyCode = Utils.findRequiredViewAsType(source, R.id.et_reset_verify_code, "field 'etVerifyCode'", ClearableEditText.class);
    target.layoutVerifyCode = Utils.findRequiredViewAsType(source, R.id.reset_verify_code_text_input_layout, "field 'layoutVerifyCode'", TextInputLayout.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_reset_password, "field 'etPassword'", AppCompatEditText.class);
    target.layoutPassword = Utils.findRequiredViewAsType(source, R.id.reset_password_text_input_layout, "field 'layoutPassword'", TextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'btnLogin' and method 'onClick'");
    target.btnLogin = Utils.castView(view, R.id.btn_login, "field 'btnLogin'", Button.class);
    viewLogin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.layoutReset = Utils.findRequiredViewAsType(source, R.id.layout_reset, "field 'layoutReset'", LinearLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.reset_progress, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ResetPasswordActivity target = this.target;
    // Setting target to null first makes a second unbind throw here instead of clearing the fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etPhone = null;
    target.layoutPhone = null;
    target.btnPhone = null;
    target.etVerifyCode = null;
    target.layoutVerifyCode = null;
    target.etPassword = null;
    target.layoutPassword = null;
    target.btnLogin = null;
    target.layoutReset = null;
    target.progressBar = null;

    // Listeners are detached so the buttons no longer call into the activity after unbinding.
    viewPhoneToReset.setOnClickListener(null);
    viewPhoneToReset = null;
    viewLogin.setOnClickListener(null);
    viewLogin = null;
  }
}
