/*
 * Collects a new account's name, a phone number or email, and a password entered twice, checks
 * them locally and asks the server to register the account. The tag on the username view picks the
 * region: "cn" expects a phone number and uses registerByPhone, "en" expects an email and uses
 * registerByEmail. Each input's text watcher clears that input's error label, so an error set by
 * checkAndRegister stays only until the user edits. On a success result code the name, password
 * and contact go into AccountPrefs and the verification screen opens with the same tag; other
 * codes map to a warning dialog.
 */
package com.evremex.health.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;
import com.evremex.health.R;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.view.ClearableEditText;
import com.evremex.health.main.widget.SimpleTextWatcher;
import com.evremex.health.server.ErrorCode;
import com.evremex.health.server.ErrorConsumer;
import com.evremex.health.server.HttpResponse;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.FrameEncoder;
import com.evremex.health.util.RxSchedulers;

import io.reactivex.Single;

public class AccountSignUpActivity extends BaseActivity {
    @BindView(R.id.et_register_username)
    ClearableEditText etAccount;

    @BindView(R.id.et_register_phone_email)
    ClearableEditText etPhoneEmail;

    @BindView(R.id.et_register_password)
    TextInputEditText etPassword;

    @BindView(R.id.et_register_password2)
    TextInputEditText etPassword2;

    @BindView(R.id.tv_err_signup_account)
    TextView tvErrorAccount;

    @BindView(R.id.tv_err_signup_phone_email)
    TextView tvErrorPhoneOrEmail;

    @BindView(R.id.tv_err_signup_password)
    TextView tvErrorPassword;

    @BindView(R.id.tv_err_signup_password2)
    TextView tvErrorPassword2;

    /**
     * Read once in initView; later branches compare it case-insensitively with "cn" and "en", and
     * any other value skips the phone and email format checks and makes doRegister stop without
     * sending.
     */
    private String accountTag;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_sign_up;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setTitleText(getString(R.string.title_signup));

        // The layout must give this view a tag; a null tag makes toString throw here and the
        // screen fails to start.
        accountTag = etAccount.getTag().toString();

        Log.d("SignUpActivity", "initView: currentAccountTag = " + accountTag);

        // 当“用户名称”输入框的文字发生变化时的监听器
        etAccount.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvErrorAccount.setText("");
            }
        });

        // 当“手机号码”或邮箱输入框的文字发生变化时的监听器
        etPhoneEmail.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvErrorPhoneOrEmail.setText("");
            }
        });

        // 当“密码”输入框的文字发生变化时的监听器
        etPassword.addTextChangedListener(new SimpleTextWatcher() {
            // Both password labels are cleared because editing either box can resolve an empty or
            // mismatch error shown on either label.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvErrorPassword.setText("");
                tvErrorPassword2.setText("");
            }
        });

        // 当“重复密码”输入框的文字发生变化时的监听器
        etPassword2.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvErrorPassword.setText("");
                tvErrorPassword2.setText("");
            }
        });
    }

    @Override
    protected boolean isDisplayHomeAsUp() {
        return true;
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    /**
     * Both ids share this handler, and the switch picks the action by the clicked view's id.
     */
    @OnClick({R.id.btn_register, R.id.tv_signup_to_signin})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_register:
                tryToRegister();
                break;

            case R.id.tv_signup_to_signin:
                // finish removes the sign-up screen, so going back from sign-in does not return to
                // it.
                ActivityUtils.startActivity(AccountSignInActivity.class);
                finish();
                break;
        }
    }

    private void tryToRegister() {
        Log.d("SignUpActivity", "tryToRegister: ");
        // Registration is attempted only when NetworkUtils reports a connection.
        if (NetworkUtils.isConnected()) {
            checkAndRegister();
        } else {
            showLoadingDialog();
        }
    }

    private void checkAndRegister() {
        Log.d("SignUpActivity", "checkAndRegister() called, currentAccountTag = " + accountTag);
        // Every input is trimmed, passwords included, so "  bob " is checked and sent as "bob" and
        // a value of only spaces counts as empty.
        String account = etAccount.getText().toString().trim();
        String phoneEmail = etPhoneEmail.getText().toString().trim();
        String pw1 = etPassword.getText().toString().trim();
        String pw2 = etPassword2.getText().toString().trim();

        Log.d("SignUpActivity", "checkAndRegister: input read");

        // All three groups are checked before deciding, so every faulty field shows its error at
        // once rather than only the first one found.
        boolean hasError = false;

        // 检查输入的内容：用户名称
        if (StringUtils.isEmpty(account)) {
            tvErrorAccount.setText(getString(R.string.err_account_name_empty));
            hasError = true;
        } else if (!FrameEncoder.isAccountNameValid(account)) {
            tvErrorAccount.setText(getString(R.string.err_account_name_invalid_fmt));
            hasError = true;
        }

        // 检查输入的内容：手机号码或邮箱
        if (StringUtils.isEmpty(phoneEmail)) {
            tvErrorPhoneOrEmail.setText(getString(R.string.phone_or_email_empty));
            hasError = true;
        } else if (accountTag.equalsIgnoreCase("cn") && !FrameEncoder.isPhoneValid(phoneEmail)) {
            tvErrorPhoneOrEmail.setText(getString(R.string.err_phone_fmt_invalid));
            hasError = true;
        } else if (accountTag.equalsIgnoreCase("en") && !FrameEncoder.isEmailValid(phoneEmail)) {
            tvErrorPhoneOrEmail.setText(getString(R.string.err_email_fmt_invalid));
            hasError = true;
        }

        // 检查输入的内容：密码
        if (StringUtils.isEmpty(pw1) || StringUtils.isEmpty(pw2)) {
            tvErrorPassword.setText(R.string.err_password_empty);
            hasError = true;
        } else {
            if (pw1.equals(pw2)) {
                if (!FrameEncoder.isPasswordValid(pw1)) {
                    tvErrorPassword.setText(getString(R.string.err_password_invalid_fmt));
                    hasError = true;
                }
            } else {
                tvErrorPassword2.setText(R.string.err_pw_not_equal);
                hasError = true;
            }
        }

        // 如果没有发生错误，很好，开始准备注册
        if (!hasError) {
            doRegister(account, phoneEmail, pw1);
        }
    }

    /**
     * 尝试让服务器用这些信息进行注册账户
     *
     * @param accountName 用户名称
     * @param phoneEmail  手机号码或邮箱
     * @param password    密码
     */
    private void doRegister(String accountName, String phoneEmail, String password) {
        Log.d("SignUpActivity", "doRegister() called");
        Single<HttpResponse<JsonObject>> observable;
        // The contact is checked again against the tag so the request matches the kind of value
        // entered; if neither branch matches, nothing is sent.
        if (accountTag.equalsIgnoreCase("cn") && FrameEncoder.isPhoneValid(phoneEmail)) {
            observable = apiService.registerByPhone(1, accountName, phoneEmail, password);
        } else if (accountTag.equalsIgnoreCase("en") && FrameEncoder.isEmailValid(phoneEmail)) {
            observable = apiService.registerByEmail(1, accountName, phoneEmail, password);
        } else {
            AppLogger.errorTag("SignUpActivity", "输入检查发生错误，无法注册。");
            return;
        }
        // The request runs on an io thread and delivers on the main thread; the progress dialog
        // opens on subscribe and doFinally closes it after success or failure alike. A transport
        // error goes to ErrorConsumer, not to showRegisterError.
        observable.compose(RxSchedulers.ioToMainSingle()).doOnSubscribe(disposable -> showProgressDialog(getString(R.string.tips_register_working))).doFinally(this::dismissProgressDialog).subscribe(response -> {
            AppLogger.infoTag("SignUpActivity", "onNext: register response is: " + response.toString());
            // A response that arrives normally can still carry a failure code; only ERROR_SUCCESS
            // moves on to saving and verification.
            if (ErrorCode.ERROR_SUCCESS == response.getResultCode()) {
                AppLogger.infoTag("SignUpActivity", "onNext: register success");
                saveAccountAndOpenVerify(accountName, phoneEmail, password);
            } else {
                AppLogger.infoTag("SignUpActivity", "onNext: register response msg = " + response.getResultMessage());
                showRegisterError(response.getResultCode());
            }
        }, new ErrorConsumer());
    }

    /**
     * Maps a server result code to one warning message; several codes share a message, for example
     * the three verification-code codes all show the same text, and any code not listed falls to
     * the busy-now message.
     */
    private void showRegisterError(int errorCode) {
        int tipsResId;
        switch (errorCode) {
            case ErrorCode.ERROR_ACCOUNT_NAME_MISS:
                tipsResId = R.string.err_account_name_empty;
                break;
            case ErrorCode.ERROR_ACCOUNT_NAME_ALREADY_EXISTS:
                tipsResId = R.string.err_register_name_exist;
                break;
            case ErrorCode.ERROR_ACCOUNT_NAME_FORMAT_ERROR:
                tipsResId = R.string.err_account_name_invalid_fmt;
                break;
            case ErrorCode.ERROR_ACCOUNT_PHONE_NUMBER_MISS:
                tipsResId = R.string.phone_or_email_empty;
                break;
            case ErrorCode.ERROR_ACCOUNT_PHONE_EXISTS:
                tipsResId = R.string.err_phone_exist;
                break;
            case ErrorCode.ERROR_ACCOUNT_PHONE_FORMAT_ERROR:
                tipsResId = R.string.err_register_phone_fmt_invalid;
                break;
            case ErrorCode.ERROR_ACCOUNT_PLAIN_PASSWORD_MISS:
                tipsResId = R.string.err_password_empty;
                break;
            case ErrorCode.ERROR_ACCOUNT_PASSWORD_LENGTH_ERROR:
                tipsResId = R.string.err_register_password_invalid_fmt;
                break;
            case ErrorCode.ERROR_ACCOUNT_VERCODE_SEND_ERROR:
                tipsResId = R.string.err_sign_up_verify_expiring;
                break;
            case ErrorCode.ERROR_ACCOUNT_VERCODE_MISS:
            case ErrorCode.ERROR_ACCOUNT_VERCODE_MISMATCH:
            case ErrorCode.ERROR_ACCOUNT_VERCODE_NOT_EXIST:
                tipsResId = R.string.err_resetpw_link_expired;
                break;
            case ErrorCode.ERROR_ACCOUNT_DOES_NOT_EXIST:
                tipsResId = R.string.err_account_no_priv;
                break;
            case ErrorCode.ERROR_ACCOUNT_PASSWORD_MIX_ALPHABET_NUMBER:
                tipsResId = R.string.err_access_token_timeout;
                break;
            case ErrorCode.ERROR_ACCOUNT_REGISTER_FUSED:
                tipsResId = R.string.err_server_busy_again;
                break;
            case ErrorCode.ERROR_ACCOUNT_EMAIL_MISS:
                tipsResId = 2131821020;
                break;
            case ErrorCode.ERROR_ACCOUNT_EMAIL_ALREADY_EXISTS:
                tipsResId = 2131821019;
                break;
            case ErrorCode.ERROR_ACCOUNT_EMAIL_FORMAT_ERROR:
            case ErrorCode.ERROR_ACCOUNT_EMAIL_LEMGTH_TOO_LONG:
                tipsResId = R.string.err_email_fmt_invalid;
                break;
            default:
                tipsResId = R.string.err_server_busy_now;
                break;
        }
        showWarningDialog(getString(tipsResId));
    }

    /**
     * Runs only after a successful server result, so nothing is stored for a failed registration.
     */
    private void saveAccountAndOpenVerify(String name, String phoneEmail, String password) {
        // 保存用户注册后的账户名称和密码
        AccountPrefs.getInstance().setAccountName(name);
        AccountPrefs.getInstance().setAccountPassword(password);

        // The contact is stored as a phone number for "cn" and as an email for "en"; any other tag
        // stores neither.
        if (accountTag.equalsIgnoreCase("cn")) {
            AccountPrefs.getInstance().setAccountPhoneNumber(phoneEmail);
        } else if (accountTag.equalsIgnoreCase("en")) {
            AccountPrefs.getInstance().setAccountEmailAddress(phoneEmail);
        }

        Intent intent = new Intent();
        intent.setClass(this, AccountSignUpVerifyActivity.class);
        // The "account_tag" key must match the one AccountSignUpVerifyActivity reads to choose its
        // fragment.
        intent.putExtra("account_tag", accountTag);
        ActivityUtils.startActivity(intent);
        // finish removes this screen, so going back from verification does not show the filled
        // form again.
        finish();
    }
}
