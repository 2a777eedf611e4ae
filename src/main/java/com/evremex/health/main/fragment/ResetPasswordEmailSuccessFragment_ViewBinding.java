/*
 * Connects a ResetPasswordEmailSuccessFragment to its inflated layout. The constructor looks up
 * the email label, the resend button and the return-to-login label by id and stores them in the
 * fragment's fields. Clicks on the two clickable views are routed to the fragment's onViewClicked.
 * Those two views are also kept here, so unbind, which may run only once, can detach their
 * listeners as well as clear the fragment's fields.
 */
package com.evremex.health.main.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evremex.health.R;

public class ResetPasswordEmailSuccessFragment_ViewBinding implements Unbinder {
    private ResetPasswordEmailSuccessFragment target;

    private View btnResendView;
    private View returnLoginView;

    public ResetPasswordEmailSuccessFragment_ViewBinding(final ResetPasswordEmailSuccessFragment target, View source) {
        this.target = target;

        View view;
        target.tvResetPasswordEmailEmail = Utils.findRequiredViewAsType(source, R.id.tv_reset_password_email__email, "field 'tvResetPasswordEmailEmail'", TextView.class);
        // The same view serves as both the field and the click source, so it is looked up once and
        // then cast. A missing id makes the required lookup throw with the quoted description.
        view = Utils.findRequiredView(source, R.id.btn_resend, "field 'btnResend' and method 'onViewClicked'");
        target.btnResend = Utils.castView(view, R.id.btn_resend, "field 'btnResend'", Button.class);
        btnResendView = view;
        // Debouncing listeners filter out rapid repeated taps before forwarding to the fragment.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_reset_password_email__return_login, "field 'tvResetPasswordEmailReturnLogin' and method 'onViewClicked'");
        target.tvResetPasswordEmailReturnLogin = Utils.castView(view, R.id.tv_reset_password_email__return_login, "field 'tvResetPasswordEmailReturnLogin'", TextView.class);
        returnLoginView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        ResetPasswordEmailSuccessFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvResetPasswordEmailEmail = null;
        target.btnResend = null;
        target.tvResetPasswordEmailReturnLogin = null;

        btnResendView.setOnClickListener(null);
        btnResendView = null;
        returnLoginView.setOnClickListener(null);
        returnLoginView = null;
    }
}
