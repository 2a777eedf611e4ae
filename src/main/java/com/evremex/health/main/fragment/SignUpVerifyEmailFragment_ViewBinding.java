/*
 * Binds SignUpVerifyEmailFragment's email label, finish button and return-to-login label from the
 * inflated layout, sending clicks on the latter two to the fragment's onViewClicked. The clicked
 * views are held here as well, so unbind can remove their listeners after it clears the fragment's
 * fields.
 */
package com.evremex.health.main.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evremex.health.R;

public class SignUpVerifyEmailFragment_ViewBinding implements Unbinder {
    private SignUpVerifyEmailFragment target;

    private View btnFinishView;
    private View returnToLoginView;

    public SignUpVerifyEmailFragment_ViewBinding(final SignUpVerifyEmailFragment target, View source) {
        this.target = target;

        View view;
        target.tvEmail = Utils.findRequiredViewAsType(source, R.id.tv_email, "field 'tvEmail'", TextView.class);
        // Looked up once as a plain view, so the same instance can be cast into the field, kept
        // for unbinding and given the click listener.
        view = Utils.findRequiredView(source, R.id.btn_finish, "field 'btnFinish' and method 'onViewClicked'");
        target.btnFinish = Utils.castView(view, R.id.btn_finish, "field 'btnFinish'", Button.class);
        btnFinishView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_return_to_login, "field 'tvReturnToLogin' and method 'onViewClicked'");
        target.tvReturnToLogin = Utils.castView(view, R.id.tv_return_to_login, "field 'tvReturnToLogin'", TextView.class);
        returnToLoginView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        SignUpVerifyEmailFragment target = this.target;
        // Clearing target first makes a second unbind throw here rather than reach the listener
        // views, which are already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvEmail = null;
        target.btnFinish = null;
        target.tvReturnToLogin = null;

        btnFinishView.setOnClickListener(null);
        btnFinishView = null;
        returnToLoginView.setOnClickListener(null);
        returnToLoginView = null;
    }
}
