/*
 * Shown after an email reset request. It displays the email stored in AccountPrefs and offers two
 * actions. One resends the reset using the email and password passed in through newInstance. The
 * other opens AccountSignInActivity and finishes the host activity. A successful resend shows a
 * ResultHintDialog that closes itself after two seconds. Failure codes are mapped to a
 * MessageDialog in the same way as in ResetPasswordByEmailFragment.
 */
package com.evremex.health.main.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.evremex.health.R;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.RxSchedulers;
import com.evremex.health.main.activity.AccountSignInActivity;
import com.evremex.health.main.BaseFragment;
import com.evremex.health.main.dialog.ResultHintDialog;
import com.evremex.health.main.dialog.WifiSettingsDialog;
import com.evremex.health.main.dialog.MessageDialog;
import com.evremex.health.server.ErrorCode;
import com.evremex.health.server.ErrorConsumer;
import com.evremex.health.server.HttpResponse;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class ResetPasswordEmailSuccessFragment extends BaseFragment {

  /**
   * Bundle keys shared by newInstance, which writes them, and initData, which reads them.
   */
  private static final String PARAM_EMAIL = "param_email";
  private static final String PARAM_PASSWORD = "param_password";
  private String email;
  private String password;
  /**
   * Holds the latest resend request so onDestroyView can cancel it.
   */
  private Disposable resetDisposable;

  @BindView(R.id.tv_reset_password_email__email) TextView tvResetPasswordEmailEmail;
  @BindView(R.id.tv_reset_password_email__return_login) TextView tvResetPasswordEmailReturnLogin;
  @BindView(R.id.btn_resend) Button btnResend;

  /**
   * 创建 ResetPasswordEmailSuccess 的新实例。
   *
   * @param email 邮箱地址。
   * @param password 密码。
   * @return 一个 ResetPasswordEmailSuccess 实例。
   */
  public static ResetPasswordEmailSuccessFragment newInstance(String email, String password) {
    // Storing the values as fragment arguments, instead of in fields only, lets Android restore
    // them when it recreates the fragment.
    ResetPasswordEmailSuccessFragment fragment = new ResetPasswordEmailSuccessFragment();
    Bundle args = new Bundle();
    args.putString(PARAM_EMAIL, email);
    args.putString(PARAM_PASSWORD, password);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_reset_password_email_success;
  }

  @Override
  protected void initData() {
    // Assumes the fragment was created through newInstance. Without arguments getArguments()
    // returns null and this line throws.
    email = getArguments().getString(PARAM_EMAIL);
    password = getArguments().getString(PARAM_PASSWORD);
  }

  @Override
  protected void initView(final Bundle savedInstanceState) {
    // Shows the address stored in AccountPrefs, not the email argument. The resend button uses the
    // argument.
    tvResetPasswordEmailEmail.setText(AccountPrefs.getInstance().getAccountEmailAddress());
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (resetDisposable != null && !resetDisposable.isDisposed()) {
      resetDisposable.dispose();
    }
  }

  @OnClick({R.id.btn_resend, R.id.tv_reset_password_email__return_login})
  public void onViewClicked(View view) {
    switch (view.getId()) {
      case R.id.btn_resend:
        Log.d("ResetPasswdEmailSuccess", "onViewClicked: email = " + email);
        // When offline, the resend is not attempted and the WifiSettingsDialog is shown instead.
        if (!NetworkUtils.isConnected()) {
          new WifiSettingsDialog(getActivity()).show();
        } else {
          resetPasswordByEmail(email, password);
        }
        break;
      case R.id.tv_reset_password_email__return_login:
        // The host activity is finished right after the sign-in screen starts, so going back from
        // sign-in does not return to this screen.
        ActivityUtils.startActivity(AccountSignInActivity.class);
        getActivity().finish();
        break;
    }
  }

  /**
   * 根据邮箱重置密码
   */
  private void resetPasswordByEmail(String email, String password) {
    Log.d("ResetPasswdEmailSuccess", "reResetPassword() called with: email = [" + email + "], password = [***]");
    // Sends the same request as the first reset. The progress dialog is shown on subscribe and
    // dismissed in doFinally after success, error or disposal.
    resetDisposable = apiService
        .resetPasswordByEmail(email, password)
        .compose(RxSchedulers.<HttpResponse>ioToMainSingle())
        .doOnSubscribe(disposable -> showProgressDialog(getString(R.string.resetting_password)))
        .doFinally(() -> dismissProgressDialog())
        .subscribe(response -> {
          AppLogger.infoTag(
              "ResetPasswdEmailSuccess",
              "onNext: reset password response is: " + response.toString());
          if (ErrorCode.ERROR_SUCCESS == response.getResultCode()) {
            AppLogger.infoTag("ResetPasswdEmailSuccess", "onNext: reset password success for: " + email);
            // A successful resend only shows a hint dialog; unlike the first reset it posts no
            // event and writes no preferences.
            showTipDialog(true, getActivity().getString(R.string.tip_get_link_again));
          } else {
            AppLogger.infoTag(
                "ResetPasswdEmailSuccess",
                "onNext: reset password failed for: " + email +
                    " response = " + response.getResultMessage());
            handlePasswordResetFail(response.getResultCode());
          }
        }, new ErrorConsumer());
  }

  /**
   * Uses the same mapping as ResetPasswordByEmailFragment. Codes not listed reach the default
   * branch, which builds the dialog with 0 instead of a string resource.
   */
  private void handlePasswordResetFail(int resultCode) {
    Log.d("ResetPasswdEmailSuccess", "handlePasswordResetFail() called with: resultCode = [" + resultCode + "]");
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
    dialog.show();
  }

  /**
   * Show dialog for showing tip message.
   */
  private void showTipDialog(boolean isSuccess,String message) {
    // The first argument selects the success or failure style of ResultHintDialog; the only caller
    // passes true.
    ResultHintDialog dialog = new ResultHintDialog(getActivity(),isSuccess, message);
    dialog.show();
    // 2 秒后自动关闭提示框
    Observable.timer(2, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(
        aLong -> {
          // The timer fires once, two seconds later, on the main thread. The isShowing check skips
          // the dismiss call if the user has already closed the dialog.
          if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
          }
        });
  }

}
