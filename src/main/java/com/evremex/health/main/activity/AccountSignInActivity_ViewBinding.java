/*
 * Wires the sign-in screen's views into the activity's fields and sends clicks on six views to the
 * activity's single onViewClicked handler, passing the clicked view so the handler can branch on
 * its id. The constructor looks up each view under the given source root, casts it to its declared
 * widget type and installs a debouncing click listener. Each view that got a listener is also kept
 * in a private field so unbind can detach it later. unbind clears the activity's fields and all
 * listeners, and a second call throws.
 */
package com.evremex.health.main.activity;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.evremex.health.R;
import com.evremex.health.main.view.ClearableEditText;

public class AccountSignInActivity_ViewBinding implements Unbinder {
    /**
     * Held from construction until unbind; nulling it is what marks the bindings as cleared.
     */
    private AccountSignInActivity target;

    /**
     * Each of these holds a view that got a click listener, so unbind can remove the listener even
     * for a view with no field on the activity, such as the forgot-password link.
     */
    private View btnSigninView;
    private View tvEulaView;
    private View tvRedirectToSignupView;
    private View imgWechatView;
    private View btnTrialView;
    private View tvPasswordForgetView;

    public AccountSignInActivity_ViewBinding(AccountSignInActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is not found under source or the view is not of
        // the given class; the quoted text only names the field in that error message.
        target.etAccount = Utils.findRequiredViewAsType(source, R.id.et_login_username, "field 'etAccount'", ClearableEditText.class);
        target.tvErrorAccount = Utils.findRequiredViewAsType(source, R.id.tv_err_signin_account, "field 'tvErrorAccount'", TextView.class);
        target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_login_password, "field 'etPassword'", TextInputEditText.class);
        target.tvErrorPassword = Utils.findRequiredViewAsType(source, R.id.tv_err_signin_password, "field 'tvErrorPassword'", TextView.class);
        // The view is found once as a plain View so the same reference can both be cast into the
        // field and carry the listener.
        View view = Utils.findRequiredView(source, R.id.btn_signin, "field 'btnSignin' and method 'onViewClicked'");
        target.btnSignin = Utils.castView(view, R.id.btn_signin, "field 'btnSignin'", Button.class);
        btnSigninView = view;
        // The debouncing listener ignores a click that arrives before the previous one has been
        // released on the main thread, so a quick double tap calls onViewClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.checkBoxEula = Utils.findRequiredViewAsType(source, R.id.checkbox_signin_eula, "field 'checkBoxEula'", CheckBox.class);
        view = Utils.findRequiredView(source, R.id.tv_signin_eula, "field 'tvEula' and method 'onViewClicked'");
        target.tvEula = Utils.castView(view, R.id.tv_signin_eula, "field 'tvEula'", TextView.class);
        tvEulaView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_signin_to_signup, "field 'tvRedirectToSignup' and method 'onViewClicked'");
        target.tvRedirectToSignup = Utils.castView(view, R.id.tv_signin_to_signup, "field 'tvRedirectToSignup'", TextView.class);
        tvRedirectToSignupView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.img_wechat, "field 'imgWechat' and method 'onViewClicked'");
        target.imgWechat = Utils.castView(view, R.id.img_wechat, "field 'imgWechat'", ImageView.class);
        imgWechatView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_trial, "field 'btnTrial' and method 'onViewClicked'");
        target.btnTrial = Utils.castView(view, R.id.btn_trial, "field 'btnTrial'", Button.class);
        btnTrialView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // The forgot-password text has no field on the activity, only the handler, so it is
        // reachable here only through tvPasswordForgetView.
        view = Utils.findRequiredView(source, R.id.tv_err_signin_password_forget, "method 'onViewClicked'");
        tvPasswordForgetView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        AccountSignInActivity target = this.target;
        // Calling unbind a second time lands here, because the first call nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The local copy keeps the activity available for the clearing below after the field is
        // nulled.
        this.target = null;

        target.etAccount = null;
        target.tvErrorAccount = null;
        target.etPassword = null;
        target.tvErrorPassword = null;
        target.btnSignin = null;
        target.checkBoxEula = null;
        target.tvEula = null;
        target.tvRedirectToSignup = null;
        target.imgWechat = null;
        target.btnTrial = null;

        // Removing each listener drops the anonymous class's reference to the activity, which the
        // view would otherwise keep reachable after the activity is gone.
        btnSigninView.setOnClickListener(null);
        btnSigninView = null;
        tvEulaView.setOnClickListener(null);
        tvEulaView = null;
        tvRedirectToSignupView.setOnClickListener(null);
        tvRedirectToSignupView = null;
        imgWechatView.setOnClickListener(null);
        imgWechatView = null;
        btnTrialView.setOnClickListener(null);
        btnTrialView = null;
        tvPasswordForgetView.setOnClickListener(null);
        tvPasswordForgetView = null;
    }
}
