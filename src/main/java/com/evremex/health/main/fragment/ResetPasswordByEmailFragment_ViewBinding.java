/*
 * Connects the views of the email reset layout to the fields of ResetPasswordByEmailFragment and
 * sends reset button clicks to its onViewClicked. The constructor does all the lookups and
 * attaches the listener. unbind reverses this once, clearing the fields and removing the listener.
 */
package com.evremex.health.main.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.evremex.health.R;
import com.evremex.health.main.view.ClearableEditText;

public class ResetPasswordByEmailFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null here marks the binding as already cleared.
   */
  private ResetPasswordByEmailFragment target;

  private View btnResetView;

  /**
   * Every lookup is done against the same inflated source view. The description string names the
   * field in the error raised when an id is missing or has the wrong type.
   */
  public ResetPasswordByEmailFragment_ViewBinding(final ResetPasswordByEmailFragment target,
      View source) {
    this.target = target;

    View view;
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'etEmail'", ClearableEditText.class);
    target.tvEmailErrorMsg = Utils.findRequiredViewAsType(source, R.id.tv_email_error_msg, "field 'tvEmailErrorMsg'", TextView.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'etPassword'", TextInputEditText.class);
    target.tvPasswordErrorMsg = Utils.findRequiredViewAsType(source, R.id.tv_password_error_msg, "field 'tvPasswordErrorMsg'", TextView.class);
    target.etPassword2 = Utils.findRequiredViewAsType(source, R.id.et_password2, "field 'etPassword2'", TextInputEditText.class);
    target.tvPasswordErrorMsg2 = Utils.findRequiredViewAsType(source, R.id.tv_password_error_msg2, "field 'tvPasswordErrorMsg2'", TextView.class);
    // The button is fetched as a plain View so it can be cast into the fragment's field and also
    // kept in btnResetView, which unbind needs to detach the listener.
    view = Utils.findRequiredView(source, R.id.btn_reset, "field 'btnReset' and method 'onViewClicked'");
    target.btnReset = Utils.castView(view, R.id.btn_reset, "field 'btnReset'", Button.class);
    btnResetView = view;
    // ButterKnife's debouncing listener filters rapid repeated taps, so a burst of taps does not
    // start several checks or requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    ResetPasswordByEmailFragment target = this.target;
    // A second call to unbind throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etEmail = null;
    target.tvEmailErrorMsg = null;
    target.etPassword = null;
    target.tvPasswordErrorMsg = null;
    target.etPassword2 = null;
    target.tvPasswordErrorMsg2 = null;
    target.btnReset = null;

    // Removing the listener stops the button from keeping a reference to this binding and, through
    // it, to the fragment.
    btnResetView.setOnClickListener(null);
    btnResetView = null;
  }
}
