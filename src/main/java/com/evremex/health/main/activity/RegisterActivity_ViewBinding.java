/*
 * Connects RegisterActivity's annotated fields and click handler to views found under the given
 * source view. The constructor looks up and casts each required view. The three clickable views
 * get a debouncing listener that forwards to target.onClick, and they are kept in fields so unbind
 * can detach those listeners. unbind nulls every bound field and may run only once.
 */
package com.evremex.health.main.activity;

import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evremex.health.R;
import com.evremex.health.main.view.ClearableEditText;

public class RegisterActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses null here to detect a second call.
   */
  private RegisterActivity target;

  /**
   * These three views are kept only so unbind can remove their click listeners.
   */
  private View btnRegisterView;
  private View imgLoginWechatView;
  private View tvLoginView;

  public RegisterActivity_ViewBinding(final RegisterActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent, and the quoted text names the field in that
    // error.
    target.registerForm = Utils.findRequiredView(source, R.id.register_form, "field 'registerForm'");
    target.etAccount = Utils.findRequiredViewAsType(source, R.id.et_account, "field 'etAccount'", ClearableEditText.class);
    target.etPhone = Utils.findRequiredViewAsType(source, R.id.et_phone, "field 'etPhone'", AppCompatEditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'etPassword'", AppCompatEditText.class);
    view = Utils.findRequiredView(source, R.id.btn_register, "field 'btnRegister' and method 'onClick'");
    target.btnRegister = Utils.castView(view, R.id.btn_register, "field 'btnRegister'", Button.class);
    btnRegisterView = view;
    // DebouncingOnClickListener ignores clicks that arrive while an earlier one is still being
    // handled, so a quick double tap triggers onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.login_wechat, "field 'imgLoginWechat' and method 'onClick'");
    target.imgLoginWechat = Utils.castView(view, R.id.login_wechat, "field 'imgLoginWechat'", ImageView.class);
    imgLoginWechatView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_login, "field 'tvLogin' and method 'onClick'");
    target.tvLogin = Utils.castView(view, R.id.tv_login, "field 'tvLogin'", TextView.class);
    tvLoginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.accountTextInputLayout = Utils.findRequiredViewAsType(source, R.id.account_text_input_layout, "field 'accountTextInputLayout'", TextInputLayout.class);
    target.phoneTextInputLayout = Utils.findRequiredViewAsType(source, R.id.phone_text_input_layout, "field 'phoneTextInputLayout'", TextInputLayout.class);
    target.passwordTextInputLayout = Utils.findRequiredViewAsType(source, R.id.password_text_input_layout, "field 'passwordTextInputLayout'", TextInputLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.register_progress, "field 'progressBar'", ProgressBar.class);
    target.socialSplitLine = Utils.findRequiredViewAsType(source, R.id.social_split_line, "field 'socialSplitLine'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    RegisterActivity target = this.target;
    // A second unbind throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.registerForm = null;
    target.etAccount = null;
    target.etPhone = null;
    target.etPassword = null;
    target.btnRegister = null;
    target.imgLoginWechat = null;
    target.tvLogin = null;
    target.accountTextInputLayout = null;
    target.phoneTextInputLayout = null;
    target.passwordTextInputLayout = null;
    target.progressBar = null;
    target.socialSplitLine = null;

    // Listeners are cleared because each one holds the activity through target.
    btnRegisterView.setOnClickListener(null);
    btnRegisterView = null;
    imgLoginWechatView.setOnClickListener(null);
    imgLoginWechatView = null;
    tvLoginView.setOnClickListener(null);
    tvLoginView = null;
  }
}
