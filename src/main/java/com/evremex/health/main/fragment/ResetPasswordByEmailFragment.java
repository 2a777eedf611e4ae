/*
 * Collects an email plus a new password typed twice, checks them on the device, and sends a reset
 * request to the server. A tap on the reset button passes a connectivity check first, then
 * checkAndResetPassword writes any error text beside its field and calls resetPasswordByEmail only
 * when every check passes. On success the email and password are stored in AccountPrefs and a
 * PasswordResetEvent is posted on the default EventBus. A failing result code is turned into a
 * MessageDialog. The pending request is held in resetDisposable so that onDestroyView can cancel
 * it.
 */
package com.evremex.health.main.fragment;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.evremex.health.R;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.event.PasswordResetEvent;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.FrameEncoder;
import com.evremex.health.util.RxSchedulers;
import com.evremex.health.main.BaseFragment;
import com.evremex.health.main.dialog.MessageDialog;
import com.evremex.health.main.dialog.WifiSettingsDialog;
import com.evremex.health.main.view.ClearableEditText;
import com.evremex.health.main.widget.SimpleTextWatcher;
import com.evremex.health.server.ErrorCode;
import com.evremex.health.server.ErrorConsumer;
import com.evremex.health.server.HttpResponse;

import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;

public class ResetPasswordByEmailFragment extends BaseFragment {

  /**
   * These views are filled in by ResetPasswordByEmailFragment_ViewBinding and set back to null
   * when it unbinds, so they are only usable while the view exists.
   */
  @BindView(R.id.et_email) ClearableEditText etEmail;
  @BindView(R.id.tv_email_error_msg) TextView tvEmailErrorMsg;
  @BindView(R.id.et_password) TextInputEditText etPassword;
  @BindView(R.id.tv_password_error_msg) TextView tvPasswordErrorMsg;
  @BindView(R.id.et_password2) TextInputEditText etPassword2;
  @BindView(R.id.tv_password_error_msg2) TextView tvPasswordErrorMsg2;
  @BindView(R.id.btn_reset) Button btnReset;

  /**
   * Holds the subscription of the most recent reset request, so onDestroyView can dispose it and
   * no callback reaches views that have already been unbound.
   */
  private Disposable resetDisposable;

  public static ResetPasswordByEmailFragment newInstance() {
    return new ResetPasswordByEmailFragment();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_reset_password_by_email;
  }

  /**
   * Left empty because this fragment reads no arguments.
   */
  @Override
  protected void initData() {

  }

  /**
   * 初始化视图相关操作及事件绑定
   *
   * @param savedInstanceState the saved instance state
   */
  @Override
  protected void initView(final Bundle savedInstanceState) {
    // 重置邮箱后，移出提示信息
    etEmail.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Clears the email error on any edit, so a message only stays up until the user starts
        // correcting the field.
        tvEmailErrorMsg.setText("");
      }
    });
    // 重置密码后，移出提示信息
    etPassword.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the first password field has a watcher here; the mismatch message in
        // tvPasswordErrorMsg2 is instead cleared at the start of every check.
        tvPasswordErrorMsg.setText("");
      }
    });
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cancelling the request also runs its doFinally, which dismisses the progress dialog.
    if (resetDisposable != null && !resetDisposable.isDisposed()) {
      resetDisposable.dispose();
    }
  }

  @OnClick(R.id.btn_reset)
  public void onViewClicked() {
    // When offline, no validation runs; the user only sees the WifiSettingsDialog.
    if (!NetworkUtils.isConnected()) {
      new WifiSettingsDialog(getActivity()).show();
    } else {
      checkAndResetPassword();
    }
  }

  /**
   * 检查输入的邮箱和密码是否有效
   */
  private void checkAndResetPassword() {
    Log.d("ResetPasswordByEmail", "checkAndResetPassword() called");
    // Trimming means input made only of spaces counts as empty. For example "  " becomes "" and
    // shows enter_email.
    String email = etEmail.getText().toString().trim();
    String password = etPassword.getText().toString().trim();
    String repeatPassword = etPassword2.getText().toString().trim();
    boolean hasError = false;
    // This field has no text watcher in this class, so it is reset here to keep an old mismatch
    // message from staying up.
    tvPasswordErrorMsg2.setText("");
    // The email group and the password group are checked independently, so one tap can show both
    // errors. Within each group only the first rule that fails is reported.
    if (StringUtils.isEmpty(email)) {
      tvEmailErrorMsg.setText(getString(R.string.enter_email));
      hasError = true;
    }
    else if (!FrameEncoder.isValidEmail(email)) {
      tvEmailErrorMsg.setText(getString(R.string.tip_wrong_email_address));
      hasError = true;
    }
    if (StringUtils.isEmpty(password)) {
      tvPasswordErrorMsg.setText(getString(R.string.enter_password));
      hasError = true;
    } else if (!password.equals(repeatPassword)) {
      tvPasswordErrorMsg2.setText(R.string.passwords_are_not_same);
      hasError = true;
    } else if (!FrameEncoder.isValidPassword(password)) {
      tvPasswordErrorMsg.setText(getString(R.string.tip_password_rule));
      hasError = true;
    }
    if (!hasError) {
      resetPasswordByEmail(email, password);
    }
  }

  /**
   * 根据邮箱重置密码
   */
  private void resetPasswordByEmail(String email, String password) {
    Log.d("ResetPasswordByEmail", "resetPasswordByEmail() called with: " + email + ", ***");
    // doOnSubscribe shows the progress dialog when the request starts. doFinally dismisses it
    // after success, error or disposal.
    resetDisposable = apiService
        .resetPasswordByEmail(email, password)
        .compose(RxSchedulers.<HttpResponse>ioToMainSingle())
        .doOnSubscribe(disposable -> showProgressDialog(getString(R.string.resetting_password)))
        .doFinally(() -> dismissProgressDialog())
        .subscribe(response -> {
          AppLogger.infoTag(
              "ResetPasswordByEmail",
              "onNext: reset password response is: " + response.toString());
          // Only ERROR_SUCCESS counts as success; any other result code goes to
          // handlePasswordResetFail. Transport errors go to the ErrorConsumer instead.
          if (ErrorCode.ERROR_SUCCESS == response.getResultCode()) {
            AppLogger.infoTag("ResetPasswordByEmail", "onNext: reset password success for: " + email);
            // 保存账号及密码到首选项
            AccountPrefs.getInstance().setAccountEmailAddress(email);
            AccountPrefs.getInstance().setAccountPassword(password);
            // The event carries a fixed tag string together with the email and password that were
            // just sent.
            EventBus.getDefault().post(new PasswordResetEvent("reset_password_by_email_success", email, password));
          } else {
            AppLogger.infoTag(
                "ResetPasswordByEmail",
                "onNext: reset password failed for: " + email
                    + " response = " + response.getResultMessage());
            handlePasswordResetFail(response.getResultCode());
          }
        }, new ErrorConsumer());
  }

  /**
   * Several server codes share one message, for example all three email codes show
   * tip_wrong_email_address. Codes not listed reach the default branch, which builds the dialog
   * with 0 instead of a string resource.
   */
  private void handlePasswordResetFail(int resultCode) {
    Log.d("ResetPasswordByEmail", "handlePasswordResetFail() called with: resultCode = [" + resultCode + "]");
    MessageDialog dialog;
    switch (resultCode) {
      case ErrorCode.ERROR_ACCOUNT_EMAIL_MISS:
      case ErrorCode.ERROR_ACCOUNT_EMAIL_FORMAT_ERROR:
      case ErrorCode.ERROR_ACCOUNT_EMAIL_LEMGTH_TOO_LONG:
        dialog = new MessageDialog(getActivity(), R.string.tip_wrong_email_address);
        break;
      case ErrorCode.ERROR_ACCOUNT_PLAIN_PASSWORD_MISS:
      case ErrorCode.ERROR_ACCOUNT_PASSWORD_LENGTH_ERROR:
      case ErrorCode.ERROR_ACCOUNT_PASSWORD_MIX_ALPHABET_NUMBER:
        dialog = new MessageDialog(getActivity(), R.string.tip_no_such_account);
        break;
      case ErrorCode.ERROR_ACCOUNT_DOES_NOT_EXIST:
        dialog = new MessageDialog(getActivity(), R.string.error_request_failed);
        break;
      case ErrorCode.ERROR_ACCOUNT_EMAIL_NOT_EXIST:
          dialog = new MessageDialog(getActivity(), R.string.reset_password_error_password_length);
        break;

      default:
        dialog = new MessageDialog(getActivity(), 0);
        break;
    }
    // Shows exactly one dialog per failed response.
    dialog.show();
  }

}
