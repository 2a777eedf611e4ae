/*
 * Connects RegisterVerifyActivity to its layout. The constructor looks up each view by ID, stores
 * it in the activity's fields, and routes clicks on both buttons to the activity's onClick; unbind
 * reverses all of that, once.
 */
package com.evremex.health.main.activity;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evremex.health.R;

public class RegisterVerifyActivity_ViewBinding implements Unbinder {
  private RegisterVerifyActivity target;

  /**
   * The two button views are kept here as well as in the activity fields, so unbind can still
   * detach their click listeners after the activity fields are cleared.
   */
  private View viewSendVerify;
  private View viewFinishVerify;

  public RegisterVerifyActivity_ViewBinding(final RegisterVerifyActivity target, View source) {
    this.target = target;

    View view;
    // A missing view, or one of the wrong type, throws an exception that names the field and
    // method given in the text argument.
    target.etVerifyCode = Utils.findRequiredViewAsType(source, R.id.et_verify_code, "field 'etVerifyCode'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_send_verify, "field 'btnSendVerify' and method 'onClick'");
    target.btnSendVerify = Utils.castView(view, R.id.btn_send_verify, "field 'btnSendVerify'", Button.class);
    viewSendVerify = view;
    // Both buttons share the activity's single onClick, which tells them apart by view ID; the
    // debouncing listener filters out repeated rapid clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_finish_verify, "field 'btnFinishVerify' and method 'onClick'");
    target.btnFinishVerify = Utils.castView(view, R.id.btn_finish_verify, "field 'btnFinishVerify'", Button.class);
    viewFinishVerify = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.verifyInputLayout = Utils.findRequiredViewAsType(source, R.id.verify_code_text_input_layout, "field 'verifyInputLayout'", TextInputLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.verify_progress, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    RegisterVerifyActivity target = this.target;
    // A second call fails here because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etVerifyCode = null;
    target.btnSendVerify = null;
    target.btnFinishVerify = null;
    target.verifyInputLayout = null;
    target.progressBar = null;

    viewSendVerify.setOnClickListener(null);
    viewSendVerify = null;
    viewFinishVerify.setOnClickListener(null);
    viewFinishVerify = null;
  }
}
