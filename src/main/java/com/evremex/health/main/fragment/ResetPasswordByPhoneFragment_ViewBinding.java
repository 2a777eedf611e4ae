/*
 * Connects the views of the phone reset layout to the fields of ResetPasswordByPhoneFragment. Both
 * the SMS send button and the reset button are routed to its onViewClicked, which tells them apart
 * by id. The constructor does every lookup and attaches two debouncing listeners. unbind, which
 * may run only once, nulls the fields, detaches both listeners and drops the saved button views.
 * Fields and listeners must be changed here together with the @BindView and @OnClick annotations
 * in the fragment.
 */
package com.evremex.health.main.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.evremex.health.R;
import com.evremex.health.main.view.ClearableEditText;

public class ResetPasswordByPhoneFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null here means the binding has already been cleared.
   */
  private ResetPasswordByPhoneFragment target;

  /**
   * The two button views are kept only so unbind can remove their listeners.
   */
  private View btnSmdSendView;

  private View btnResetView;

  public ResetPasswordByPhoneFragment_ViewBinding(final ResetPasswordByPhoneFragment target,
      View source) {
    this.target = target;

    View view;
    // Each lookup is done against the same source view. The description string names the field in
    // the error raised when an id is missing or has the wrong type.
    target.etPhone = Utils.findRequiredViewAsType(source, R.id.et_phone, "field 'etPhone'", ClearableEditText.class);
    target.tvPhoneErrorMsg = Utils.findRequiredViewAsType(source, R.id.tv_phone_error_msg, "field 'tvPhoneErrorMsg'", TextView.class);
    // Fetched as a plain View so it can be cast into btnSmdSend and also kept in btnSmdSendView
    // for unbind.
    view = Utils.findRequiredView(source, R.id.btn_smd_send, "field 'btnSmdSend' and method 'onViewClicked'");
    target.btnSmdSend = Utils.castView(view, R.id.btn_smd_send, "field 'btnSmdSend'", Button.class);
    btnSmdSendView = view;
    // The clicked view is passed on so the fragment's single onViewClicked can branch on its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.etVerifyCode = Utils.findRequiredViewAsType(source, R.id.et_verifyCode, "field 'etVerifyCode'", ClearableEditText.class);
    target.tvVerifyCodeErrorMsg = Utils.findRequiredViewAsType(source, R.id.tv_verifyCode_error_msg, "field 'tvVerifyCodeErrorMsg'", TextView.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'etPassword'", TextInputEditText.class);
    target.tvPasswordErrorMsg = Utils.findRequiredViewAsType(source, R.id.tv_password_error_msg, "field 'tvPasswordErrorMsg'", TextView.class);
    target.etPassword2 = Utils.findRequiredViewAsType(source, R.id.et_password2, "field 'etPassword2'", TextInputEditText.class);
    target.tvPasswordErrorMsg2 = Utils.findRequiredViewAsType(source, R.id.tv_password_error_msg2, "field 'tvPasswordErrorMsg2'", TextView.class);
    // The reset button uses its own id, btn_reset_by_phone, but is stored in the field btnReset.
    // The fragment's switch compares against this id.
    view = Utils.findRequiredView(source, R.id.btn_reset_by_phone, "field 'btnReset' and method 'onViewClicked'");
    target.btnReset = Utils.castView(view, R.id.btn_reset_by_phone, "field 'btnReset'", Button.class);
    btnResetView = view;
    // A separate listener instance is created for each button; both call the same fragment method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // layoutPassword is bound last, but the order does not matter because each lookup is
    // independent and uses the same source.
    target.layoutPassword = Utils.findRequiredViewAsType(source, R.id.layout_password, "field 'layoutPassword'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    ResetPasswordByPhoneFragment target = this.target;
    // A second call to unbind throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etPhone = null;
    target.tvPhoneErrorMsg = null;
    target.btnSmdSend = null;
    target.etVerifyCode = null;
    target.tvVerifyCodeErrorMsg = null;
    target.etPassword = null;
    target.tvPasswordErrorMsg = null;
    target.etPassword2 = null;
    target.tvPasswordErrorMsg2 = null;
    target.btnReset = null;
    target.layoutPassword = null;

    // Both listeners are removed so neither button keeps a reference to this binding or to the
    // fragment.
    btnSmdSendView.setOnClickListener(null);
    btnSmdSendView = null;
    btnResetView.setOnClickListener(null);
    btnResetView = null;
  }
}
