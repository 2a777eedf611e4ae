/*
 * Shows the saved account name, phone number and email from AccountPrefs in read-only fields, and
 * offers logout behind a yes/no dialog. Logout calls apiService.logout off the main thread. A
 * success code, or an HTTP 403, clears the stored account and the User table and restarts at
 * AccountSignInActivity in a fresh task. onResume sends the user to the same sign-in path whenever
 * the stored cookie is empty.
 */
package com.evremex.health.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.StringUtils;
import com.orm.SugarRecord;
import com.evremex.health.R;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.server.ErrorCode;
import com.evremex.health.util.RxSchedulers;
import com.evremex.health.util.ToastHelper;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import retrofit2.HttpException;

public class AccountInfoActivity extends BaseActivity {

  private static final String TAG = "AccountInfoActivity";

  @BindView(R.id.toolbar)
  Toolbar toolbar;

  @BindView(R.id.et_account_name)
  EditText etAccountName;

  @BindView(R.id.et_account_phone)
  EditText etAccountPhone;

  @BindView(R.id.et_account_email)
  EditText etAccountEmail;

  @BindView(R.id.btn_account_logout)
  Button btnAccountLogout;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_account_info;
  }

  /**
   * Cached in initView and used only to read the three account values.
   */
  private AccountPrefs userManager;

  @Override
  protected void initView(Bundle savedInstanceState) {
    setTitleText(getString(2131820574));
    userManager = AccountPrefs.getInstance();
    String account_name = userManager.getAccountName();
    Log.d(TAG, "initView: account_name = " + account_name);
    // Text and black colour are set only for a non-empty value; StringUtils.isEmpty also treats
    // null as empty. The field is disabled either way, so it only displays.
    if (!StringUtils.isEmpty(account_name)) {
      etAccountName.setText(account_name);
      etAccountName.setTextColor(ContextCompat.getColor(this, R.color.black));
    }
    etAccountName.setEnabled(false);
    String phone_number = userManager.getAccountPhoneNumber();
    Log.d(TAG, "initView: phone_number = " + phone_number);
    if (!StringUtils.isEmpty(phone_number)) {
      etAccountPhone.setText(phone_number);
      etAccountPhone.setTextColor(ContextCompat.getColor(this, R.color.black));
    }
    etAccountPhone.setEnabled(false);
    String email = userManager.getAccountEmailAddress();
    Log.d(TAG, "initView: email = " + email);
    if (!StringUtils.isEmpty(email)) {
      etAccountEmail.setText(email);
      etAccountEmail.setTextColor(ContextCompat.getColor(this, R.color.black));
    }
    etAccountEmail.setEnabled(false);
  }

  @Override
  protected boolean isDisplayHomeAsUp() {
    return true;
  }

  @OnClick({R.id.btn_account_logout})
  public void onClick(View view) {
    int id = view.getId();
    // Only the logout button is routed here by the binding, so every other id is ignored.
    switch (id) {
      case R.id.btn_account_logout:
        showAccountExitDialog();
        break;
    }
  }

  private void showAccountExitDialog() {
    // The top, buttons and title take raw resource ids. Only the yes button runs logout; no is
    // given a null listener.
    new LovelyStandardDialog(this)
        .setTopColorRes(2131099655)
        .setButtonsColorRes(2131099656)
        .setIcon(R.drawable.ic_logout)
        .setTitle(2131820572)
        .setMessage(2131820573)
        .setTopTitleColor(R.color.colorPrimary)
        .setPositiveButton(
            R.string.dialog_button_yes,
            v -> {
              logout();
            })
        .setNegativeButton(R.string.dialog_button_no, null)
        .show();
  }

  /**
   * 登出账号.
   */
  private void logout() {
    Log.d(TAG, "doLogout() called");
    // With no connection, a loading dialog is shown and no logout request is sent.
    if (!NetworkUtils.isConnected()) {
      showLoadingDialog();
    } else {
      // 显示登出progressDialog.
      apiService
          .logout()
          .compose(RxSchedulers.ioToMainSingle())
          .doOnSubscribe(disposable -> showProgressDialog(getString(R.string.text_logging_out)))
          .doFinally(this::dismissProgressDialog)
          .subscribe(r -> {
            Log.d(TAG, "onNext: logout response is: " + r.toString());
            // Only ERROR_SUCCESS leads to sign-in. Any other result code logs its message, shows
            // an error toast, and leaves the user on this screen.
            if (ErrorCode.ERROR_SUCCESS == r.getResultCode()) {
              //logout success.
              jumpToLogin();
            } else {
              // 处理其他情况.
              Log.d(TAG, "onNext: login failed: " + r.getResultMessage());
              ToastHelper.showLong(getString(R.string.error_login_account));
            }
          }, t -> {
            // A 403 is handled like a failed token: the local account is cleared and the method
            // returns without a toast. Other HTTP codes fall through to the toast without logging.
            // Non-HTTP errors print a stack trace before the toast.
            if (t instanceof HttpException) {
              if (((HttpException) t).code() == 403) {
                // token验证失败.
                jumpToLogin();
                return;
              }
            } else {
              // 解析其他错误.
              Log.e(TAG, "onError: logout exception happens.");
              t.printStackTrace();
            }
            ToastHelper.showLong(getString(R.string.error_login_account));
          });
    }
  }

  /**
   * 跳转到登录界面
   */
  private void jumpToLogin() {
    Log.d(TAG, "jumpToLogin() called");
    // The getInstance result is not used; the static clear wipes the stored account values.
    AccountPrefs.getInstance();
    AccountPrefs.clear();
    //clear database
    SugarRecord.deleteAll(User.class);
    Intent intent = new Intent();
    intent.setClass(this, AccountSignInActivity.class);
    // NEW_TASK together with CLEAR_TASK drops the whole back stack, so back cannot return to any
    // signed-in screen. finish also ends this activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intent);
    finish();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Checked on every return to the foreground, not only on first launch.
    String user_cookie = AccountPrefs.getInstance().getWxCookie();
    if (StringUtils.isEmpty(user_cookie)) {
      // cookie 已经过期或者丢失,跳转到登录界面.
      jumpToLogin();
    }
  }

}
