/*
 * Binds SignUpVerifyPhoneFragment's code field, error label, resend button and verify button from
 * the inflated layout. Only the two buttons get debouncing click listeners, both forwarding to the
 * fragment's onViewClicked, which tells them apart by id; the code field and the error label are
 * only looked up and type-checked. unbind clears the four fields, detaches both listeners and
 * throws if it is called again.
 */
package com.evremex.health.main.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evremex.health.R;
import com.evremex.health.main.view.ClearableEditText;

public class SignUpVerifyPhoneFragment_ViewBinding implements Unbinder {
    private SignUpVerifyPhoneFragment target;

    private View btnResendView;
    private View btnVerifyView;

    public SignUpVerifyPhoneFragment_ViewBinding(final SignUpVerifyPhoneFragment target, View source) {
        this.target = target;

        View view;
        // The view under this id must be the project's ClearableEditText, so a layout holding
        // another view type there fails when binding.
        target.etCode = Utils.findRequiredViewAsType(source, R.id.et_code, "field 'etCode'", ClearableEditText.class);
        target.tvErrorMsg = Utils.findRequiredViewAsType(source, R.id.tv_error_msg, "field 'tvErrorMsg'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_resend, "field 'btnResend' and method 'onViewClicked'");
        target.btnResend = Utils.castView(view, R.id.btn_resend, "field 'btnResend'", Button.class);
        btnResendView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_verify, "field 'btnVerify' and method 'onViewClicked'");
        target.btnVerify = Utils.castView(view, R.id.btn_verify, "field 'btnVerify'", Button.class);
        btnVerifyView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        SignUpVerifyPhoneFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etCode = null;
        target.tvErrorMsg = null;
        target.btnResend = null;
        target.btnVerify = null;

        // The button references are kept in this class because the fragment's fields, nulled just
        // above, can no longer reach them.
        btnResendView.setOnClickListener(null);
        btnResendView = null;
        btnVerifyView.setOnClickListener(null);
        btnVerifyView = null;
    }
}
