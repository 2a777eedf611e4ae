/*
 * Binds the sign-up screen's four input views and four error labels into the activity's fields and
 * sends clicks on the register button and the sign-in link to onViewClicked with the clicked view.
 * Those two clickable views have no fields on the activity, so they are kept privately for unbind
 * to detach their listeners. unbind clears the activity's fields and both listeners, and a second
 * call throws.
 */
package com.evremex.health.main.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.evremex.health.R;
import com.evremex.health.main.view.ClearableEditText;

public class AccountSignUpActivity_ViewBinding implements Unbinder {
    private AccountSignUpActivity target;

    /**
     * The only references to these two views, since the activity binds them for clicks and not as
     * fields.
     */
    private View btnRegisterView;
    private View tvRedirectToSigninView;

    public AccountSignUpActivity_ViewBinding(AccountSignUpActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing from source or the view is not of the given
        // class, so a layout change that drops a view fails here at bind time.
        target.etAccount = Utils.findRequiredViewAsType(source, R.id.et_register_username, "field 'etAccount'", ClearableEditText.class);
        target.etPhoneEmail = Utils.findRequiredViewAsType(source, R.id.et_register_phone_email, "field 'etPhoneEmail'", ClearableEditText.class);
        target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_register_password, "field 'etPassword'", TextInputEditText.class);
        target.etPassword2 = Utils.findRequiredViewAsType(source, R.id.et_register_password2, "field 'etPassword2'", TextInputEditText.class);
        target.tvErrorAccount = Utils.findRequiredViewAsType(source, R.id.tv_err_signup_account, "field 'tvErrorAccount'", TextView.class);
        target.tvErrorPhoneOrEmail = Utils.findRequiredViewAsType(source, R.id.tv_err_signup_phone_email, "field 'tvErrorPhoneOrEmail'", TextView.class);
        target.tvErrorPassword = Utils.findRequiredViewAsType(source, R.id.tv_err_signup_password, "field 'tvErrorPassword'", TextView.class);
        target.tvErrorPassword2 = Utils.findRequiredViewAsType(source, R.id.tv_err_signup_password2, "field 'tvErrorPassword2'", TextView.class);
        // Only the handler is bound for this view, so its type is not checked.
        View view = Utils.findRequiredView(source, R.id.btn_register, "method 'onViewClicked'");
        btnRegisterView = view;
        // Debouncing means a fast double tap on register starts one registration, not two.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_signup_to_signin, "method 'onViewClicked'");
        tvRedirectToSigninView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        AccountSignUpActivity target = this.target;
        // Calling unbind a second time lands here, because the first call nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etAccount = null;
        target.etPhoneEmail = null;
        target.etPassword = null;
        target.etPassword2 = null;
        target.tvErrorAccount = null;
        target.tvErrorPhoneOrEmail = null;
        target.tvErrorPassword = null;
        target.tvErrorPassword2 = null;

        // Removing the listeners drops their reference to the activity held by the views.
        btnRegisterView.setOnClickListener(null);
        btnRegisterView = null;
        tvRedirectToSigninView.setOnClickListener(null);
        tvRedirectToSigninView = null;
    }
}
