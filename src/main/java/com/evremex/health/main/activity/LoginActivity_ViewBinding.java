/*
 * Connects LoginActivity's annotated fields to views found by id in source, and routes clicks on
 * the login, forgotten-password, WeChat, register and trial views to target.onClick. Each lookup
 * is required: Butterknife's Utils throws IllegalStateException, quoting the given field
 * description, when a view is missing or has the wrong type. The clickable views are also kept in
 * fields here so that unbind can remove their listeners; unbind nulls every bound field and may
 * run only once.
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

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View btnLoginView;
  private View tvForgetPasswordView;
  private View imgLoginWechatView;
  private View tvRegisterView;
  private View tvTrialView;

  /**
   * Binds in a fixed order; a failed required lookup stops binding partway and leaves later fields
   * unset.
   */
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    target.etAccount = Utils.findRequiredViewAsType(source, R.id.et_account, "field 'etAccount'", ClearableEditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'etPassword'", AppCompatEditText.class);
    // Each clickable view is fetched once, stored both in the target's field and in a field here,
    // and then given its listener.
    View view;
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'btnLogin' and method 'onClick'");
    target.btnLogin = Utils.castView(view, R.id.btn_login, "field 'btnLogin'", Button.class);
    btnLoginView = view;
    // DebouncingOnClickListener ignores a click that arrives before the previous click's reset has
    // run on the main thread, then calls doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_forget_password, "field 'tvForgetPassword' and method 'onClick'");
    target.tvForgetPassword = Utils.castView(view, R.id.tv_forget_password, "field 'tvForgetPassword'", TextView.class);
    tvForgetPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.login_wechat, "field 'imgLoginWechat' and method 'onClick'");
    target.imgLoginWechat = Utils.castView(view, R.id.login_wechat, "field 'imgLoginWechat'", ImageView.class);
    imgLoginWechatView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_register, "field 'tvRegister' and method 'onClick'");
    target.tvRegister = Utils.castView(view, R.id.tv_register, "field 'tvRegister'", TextView.class);
    tvRegisterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_trial, "field 'tvTrial' and method 'onClick'");
    target.tvTrial = Utils.castView(view, R.id.tv_trial, "field 'tvTrial'", TextView.class);
    tvTrialView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    // Views without click handling are bound with a single typed lookup.
    target.accountTextInputLayout = Utils.findRequiredViewAsType(source, R.id.account_text_input_layout, "field 'accountTextInputLayout'", TextInputLayout.class);
    target.passwordTextInputLayout = Utils.findRequiredViewAsType(source, R.id.password_text_input_layout, "field 'passwordTextInputLayout'", TextInputLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.login_progress, "field 'progressBar'", ProgressBar.class);
    target.loginForm = Utils.findRequiredView(source, R.id.login_form, "field 'loginForm'");
    target.socialSplitLine = Utils.findRequiredViewAsType(source, R.id.social_split_line, "field 'socialSplitLine'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // A second call throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etAccount = null;
    target.etPassword = null;
    target.btnLogin = null;
    target.tvForgetPassword = null;
    target.imgLoginWechat = null;
    target.tvRegister = null;
    target.tvTrial = null;
    target.accountTextInputLayout = null;
    target.passwordTextInputLayout = null;
    target.progressBar = null;
    target.loginForm = null;
    target.socialSplitLine = null;

    // Listeners are removed so the views no longer hold the activity through these anonymous
    // classes.
    btnLoginView.setOnClickListener(null);
    btnLoginView = null;
    tvForgetPasswordView.setOnClickListener(null);
    tvForgetPasswordView = null;
    imgLoginWechatView.setOnClickListener(null);
    imgLoginWechatView = null;
    tvRegisterView.setOnClickListener(null);
    tvRegisterView = null;
    tvTrialView.setOnClickListener(null);
    tvTrialView = null;
  }
}
