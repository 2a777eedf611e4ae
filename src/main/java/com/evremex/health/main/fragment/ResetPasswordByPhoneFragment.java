/*
 * Resets a password in two steps through the phone number. The send button checks the phone number
 * and asks the server for an SMS code. When that succeeds, the send button is disabled and the
 * password layout, hidden by initView, becomes visible. The reset button checks the phone number,
 * the code and both password fields, then sends them. On success it shows a SignInPromptDialog and
 * stores the phone number and password in AccountPrefs. Each request has its own disposable,
 * cancelled in onDestroyView, and failing result codes become warning or message dialogs.
 */
package com.evremex.health.main.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.NetworkUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.evremex.health.R;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.util.FrameEncoder;
import com.evremex.health.util.RxSchedulers;
import com.evremex.health.util.ToastHelper;
import com.evremex.health.util.AppLogger;
import com.evremex.health.main.BaseFragment;
import com.evremex.health.main.dialog.MessageDialog;
import com.evremex.health.main.dialog.SignInPromptDialog;
import com.evremex.health.main.view.ClearableEditText;
import com.evremex.health.main.widget.SimpleTextWatcher;
import com.evremex.health.server.ErrorCode;
import com.evremex.health.server.ErrorConsumer;
import com.evremex.health.server.HttpResponse;

import io.reactivex.disposables.Disposable;

public class ResetPasswordByPhoneFragment extends BaseFragment {

  /**
   * These views are filled in by ResetPasswordByPhoneFragment_ViewBinding and set to null when it
   * unbinds.
   */
  @BindView(R.id.et_phone) ClearableEditText etPhone;
  @BindView(R.id.tv_phone_error_msg) TextView tvPhoneErrorMsg;
  @BindView(R.id.btn_smd_send) Button btnSmdSend;
  @BindView(R.id.et_verifyCode) ClearableEditText etVerifyCode;
  @BindView(R.id.tv_verifyCode_error_msg) TextView tvVerifyCodeErrorMsg;
  @BindView(R.id.et_password) TextInputEditText etPassword;
  @BindView(R.id.tv_password_error_msg) TextView tvPasswordErrorMsg;
  @BindView(R.id.et_password2) TextInputEditText etPassword2;
  @BindView(R.id.tv_password_error_msg2) TextView tvPasswordErrorMsg2;
  @BindView(R.id.btn_reset_by_phone) Button btnReset;
  @BindView(R.id.layout_password) RelativeLayout layoutPassword;

  /**
   * Two separate fields let a running code request and a running reset request be held and
   * cancelled at the same time.
   */
  private Disposable verifyCodeDisposable;
  private Disposable resetDisposable;

  public static ResetPasswordByPhoneFragment newInstance() {
    return new ResetPasswordByPhoneFragment();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_reset_password_by_phone;
  }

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
    // 手机号码改变后，移出提示信息
    etPhone.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each watcher clears only the message that belongs to its own field.
        tvPhoneErrorMsg.setText("");
      }
    });
    // 验证码重置后，移出提示信息
    etVerifyCode.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        tvVerifyCodeErrorMsg.setText("");
      }
    });
    // 重置密码后，移出提示信息
    etPassword.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both password watchers clear both messages, because the mismatch message refers to the
        // pair of fields. Editing either one makes it out of date.
        tvPasswordErrorMsg.setText("");
        tvPasswordErrorMsg2.setText("");
      }
    });

    // 重置密码2后，移出提示信息
    etPassword2.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        tvPasswordErrorMsg.setText("");
        tvPasswordErrorMsg2.setText("");
      }
    });

    // 隐藏密码
    layoutPassword.setVisibility(View.GONE);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Disposing a request also triggers its doFinally, which closes any progress dialog that is
    // still showing.
    if (verifyCodeDisposable != null && !verifyCodeDisposable.isDisposed()) {
      verifyCodeDisposable.dispose();
    }
    if (resetDisposable != null && !resetDisposable.isDisposed()) {
      resetDisposable.dispose();
    }
  }

  /**
   * One handler serves both buttons and chooses the branch by view id. Any other id does nothing.
   */
  @OnClick({R.id.btn_smd_send, R.id.btn_reset_by_phone})
  public void onViewClicked(View view) {
    switch (view.getId()) {
      case R.id.btn_smd_send:
        // 获取手机验证码
        checkAndRequestVerifyCode();
        break;
      case R.id.btn_reset_by_phone:
        checkAndResetPassword();
        break;
    }
  }

  /**
   * 检查输入的手机号码是否有效，并获取手机验证码
   */
  private void checkAndRequestVerifyCode() {
    Log.d("ResetPasswordByPhone", "checkAndRequestVerifyCode() called");
    String phone = etPhone.getText().toString().trim();
    // checkPhone has already shown its own error, so this method only needs to skip the request
    // when the check returns false.
    if (checkPhone(phone)) {
      requestVerifyCode(phone);
    }
  }

  /**
   * Shows the phone error and returns false when the number is empty or not valid.
   */
  private boolean checkPhone(String phone) {
    // The number arrives trimmed, so a number made only of spaces is reported as empty rather than
    // as a wrong format.
    if (TextUtils.isEmpty(phone)) {
      tvPhoneErrorMsg.setText(getString(R.string.enter_phone_number));
      return false;
    }
    else if (!FrameEncoder.isValidPhone(phone)) {
      tvPhoneErrorMsg.setText(getString(R.string.enter_correct_phone_number));
      return false;
    }
    return true;
  }

  /**
   * 获取短信验证码
   */
  private void requestVerifyCode(String phone) {
    Log.d("ResetPasswordByPhone", "requestVerifyCode() called with: phone = [" + phone + "]");
    // When offline, this calls showLoadingDialog and returns without sending anything.
    if (!NetworkUtils.isConnected()) {
      showLoadingDialog();
      return;
    }
    verifyCodeDisposable = apiService
        .requestToResetPasswordByPhone(phone)
        .compose(RxSchedulers.<HttpResponse>ioToMainSingle())
        .doOnSubscribe(disposable -> showProgressDialog(getString(R.string.verify_code_submitting)))
        .doFinally(() -> dismissProgressDialog())
        .subscribe(response -> {
          AppLogger.infoTag(
              "ResetPasswordByPhone",
              "onNext: get verify code response is: " + response.toString());
          int errorCode = response.getResultCode();
          // After a successful send the button is relabelled and disabled, so the same view cannot
          // request another code through it.
          if (ErrorCode.ERROR_SUCCESS == errorCode) {
            btnSmdSend.setText(R.string.send_success);
            btnSmdSend.setEnabled(false);
            ToastHelper.showLong("\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001\u81f3\u624b\u673a\u53f7\uff0c\u8bf7\u6ce8\u610f\u67e5\u6536\u77ed\u4fe1\u3002");
            // 显示新密码框
            layoutPassword.setVisibility(View.VISIBLE);
          } else if (ErrorCode.ERROR_ACCOUNT_DOES_NOT_EXIST == errorCode) {
            showWarningDialog(getString(R.string.error_server_error));
          } else if (ErrorCode.ERROR_ACCOUNT_PHONE_FORMAT_ERROR == errorCode) {
            showWarningDialog(getString(R.string.enter_correct_phone_number));
          } else if (ErrorCode.ERROR_ACCOUNT_PASSWORD_REST_FUSED == errorCode) {
            showWarningDialog(getString(R.string.phone_not_registered));
          } else {
            showWarningDialog(getString(R.string.message_error_failed_to_send_verify_code));
          }
        }, new ErrorConsumer());
  }

  /**
   * 检查输入的手机号码和密码是否有效
   */
  private void checkAndResetPassword() {
    Log.d("ResetPasswordByPhone", "checkAndResetPasswordByPhone() called");
    String phone = etPhone.getText().toString().trim();
    String verifyCode = etVerifyCode.getText().toString().trim();
    String password = etPassword.getText().toString().trim();
    String password2 = etPassword2.getText().toString().trim();
    // The phone check runs first and shows its own error. hasError starts from its result, so the
    // code and password checks still run and can show their errors in the same tap.
    boolean hasError = !checkPhone(phone);

    if (TextUtils.isEmpty(verifyCode)) {
      tvVerifyCodeErrorMsg.setText(getString(R.string.enter_correct_verify_code));
      hasError = true;
    }
    else if (!FrameEncoder.isValidVerifyCode(verifyCode)) {
      tvVerifyCodeErrorMsg.setText(getString(R.string.message_error_invalid_verify_code));
      hasError = true;
    }
    if (TextUtils.isEmpty(password)) {
      tvPasswordErrorMsg.setText(getString(R.string.enter_password));
      hasError = true;
    } else if (!password.equals(password2)) {
      tvPasswordErrorMsg2.setText(R.string.passwords_are_not_same);
      hasError = true;
    } else if (!FrameEncoder.isValidPassword(password)) {
      tvPasswordErrorMsg.setText(getString(R.string.tip_password_rule));
      hasError = true;
    }
    if (!hasError) {
      resetPasswordByPhone(phone, verifyCode, password);
    }
  }

  /**
   * 根据手机号码重置密码
   *
   * @param phone      手机号码
   * @param smsCode    短信验证码
   * @param password   密码
   */
  private void resetPasswordByPhone(String phone, String smsCode, String password) {
    Log.d("ResetPasswordByPhone",
        "resetPasswordByPhone() called with: phone = [" + phone + "], smsCode = [" + smsCode
            + "], password = [***]");
    // Connectivity is checked again at submit time, because it may have changed since the code was
    // requested.
    if (!NetworkUtils.isConnected()) {
      showLoadingDialog();
      return;
    }
    resetDisposable = apiService
        .resetPasswordByPhone(phone, smsCode, password)
        .compose(RxSchedulers.<HttpResponse>ioToMainSingle())
        .doOnSubscribe(disposable -> showProgressDialog(getString(R.string.resetting_password)))
        .doFinally(() -> dismissProgressDialog())
        .subscribe(response -> {
          AppLogger.infoTag(
              "ResetPasswordByPhone",
              "onNext: reset password by phone response is: " + response.toString());
          // Only ERROR_SUCCESS counts as success. The sign-in prompt is shown and the preferences
          // are written in the same callback, so both happen or neither does.
          if (ErrorCode.ERROR_SUCCESS == response.getResultCode()) {
            SignInPromptDialog signInPromptDialog = new SignInPromptDialog(getActivity());
            signInPromptDialog.show();
            // 保存账号及密码到首选项
            AccountPrefs.getInstance().setAccountPhoneNumber(phone);
            AccountPrefs.getInstance().setAccountPassword(password);
          } else {
            handleResetPasswordFail(response.getResultCode());
          }
        }, new ErrorConsumer());
  }

  /**
   * Groups the reset failure codes into three messages. Codes not listed fall to the default
   * branch, which builds the dialog with 0 instead of a string resource.
   */
  private void handleResetPasswordFail(int resultCode) {
    Log.d("ResetPasswordByPhone", "handleResetPasswordFail() called with: resultCode = [" + resultCode + "]");
    MessageDialog dialog;
    switch (resultCode) {
      case ErrorCode.ERROR_ACCOUNT_PASSWORD_MIX_ALPHABET_NUMBER:
      case ErrorCode.ERROR_ACCOUNT_PASSWORD_LENGTH_ERROR:
        dialog = new MessageDialog(getActivity(), R.string.tip_no_such_account);
        break;
      case ErrorCode.ERROR_ACCOUNT_VERCODE_MISS:
        dialog = new MessageDialog(getActivity(), R.string.message_error_invalid_verify_code);
        break;
      case ErrorCode.ERROR_ACCOUNT_VERCODE_NOT_EXIST:
      case ErrorCode.ERROR_ACCOUNT_VERCODE_MISMATCH:
        dialog = new MessageDialog(getActivity(), R.string.message_error_verify_code_expired);
        break;
      default:
        dialog = new MessageDialog(getActivity(), 0);
        break;
    }
    dialog.show();
  }

}
