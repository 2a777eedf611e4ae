/*
 * Runs a two-step password reset for a phone number. First the phone field is validated and sent
 * to AccountService.forgetPassword. Only after result code 10000 does the hidden layoutReset,
 * holding the code and new-password fields, become visible. Submitting that form validates both
 * fields and calls resetPassword with the phone number kept from step one, so the steps must run
 * in that order. Success shows a prompt whose confirm button leads to LoginActivity.
 */
package com.evremex.health.main.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.OnClick;

import com.b.a.e;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.JsonObject;
import com.evremex.health.R;
import com.evremex.health.util.FormValidator;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.view.ClearableEditText;
import com.evremex.health.server.HttpResponse;
import com.evremex.health.server.RetrofitClient;
import com.evremex.health.server.api.AccountService;
import com.evremex.health.server.handler.SimpleSubscriber;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * FilePath: com.evremex.health.main.activity.ResetPasswordActivity.java
 */

public class ResetPasswordActivity extends BaseActivity {
    private static final String TAG = "ResetPasswordActivity";

    @BindView(R.id.et_phone_to_reset)
    ClearableEditText etPhone;
    @BindView(R.id.phone_to_reset_text_layout)
    TextInputLayout layoutPhone;
    @BindView(R.id.btn_phone_to_reset)
    Button btnPhone;
    @BindView(R.id.et_reset_verify_code)
    ClearableEditText etVerifyCode;
    @BindView(R.id.reset_verify_code_text_input_layout)
    TextInputLayout layoutVerifyCode;
    @BindView(R.id.et_reset_password)
    AppCompatEditText etPassword;
    @BindView(R.id.reset_password_text_input_layout)
    TextInputLayout layoutPassword;
    @BindView(R.id.btn_login)
    Button btnLogin;
    @BindView(R.id.layout_reset)
    LinearLayout layoutReset;
    @BindView(R.id.reset_progress)
    ProgressBar progressBar;

    private String phoneNumber;
    /**
     * verifyCode and password hold the trimmed field values from the last submit; phoneNumber is
     * set in the first step and reused in the second.
     */
    private String verifyCode;
    private String password;

    @Override
    protected boolean isHideToolbar() {
        return true;
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(getString(R.string.reset_password));
        // 先隐藏输入框部分，只显示手机号输入框
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // layoutReset becomes visible again in sendForgetPasswordRequest on result code 10000, and
        // also whenever showProgress(false) runs.
        layoutReset.setVisibility(View.GONE);
    }

    /**
     * Swaps the reset form and the progress bar: true fades the form out and the bar in, and false
     * does the reverse. Visibility is set at once and again when each fade ends, over the system
     * short animation time.
     */
    public void showProgress(final boolean isVisible) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        layoutReset.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        layoutReset.animate().setDuration(shortAnimTime).alpha(
                isVisible ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                layoutReset.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            }
        });

        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime).alpha(
                isVisible ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_reset_password;
    }

    @OnClick({R.id.btn_phone_to_reset, R.id.btn_login})
    public void onClick(View view) {
        switch (view.getId()) {
            // Both buttons run a network check first; the phone button then requests a code, and
            // the login button submits the new password.
            case R.id.btn_phone_to_reset:
                requestVerifyCode2();
                break;
            case R.id.btn_login:
                resetPassword2();
                break;
            default:
                break;
        }
    }

    private void requestVerifyCode2() {
        Log.d(TAG, "requestVerifyCode() called");
        // 检查网络状态,无网络时弹出提示框
        if (!NetworkUtils.isConnected()) {
            showNoNetworkDialog();
        } else {
            layoutPhone.setErrorEnabled(false);
            phoneNumber = etPhone.getText().toString().trim();
            // Inner spaces are removed after trimming, so a number typed as "12 34 56" is
            // validated and sent as "123456".
            phoneNumber = phoneNumber.replaceAll(" ", "");
            Log.d(TAG, "requestVerifyCode: phoneNumber = " + phoneNumber);
            // A bad format puts an error under the phone field and moves focus there, with no
            // request made.
            if (!FormValidator.isValidPhoneNumber(phoneNumber)) {
                Log.d(TAG, "requestVerifyCode: phone number format not correct.");
                layoutPhone.setError(getString(R.string.promt_phonenumber_format));
                layoutPhone.requestFocus();
            } else {
                // 开始请求服务器发送重置密码请求
                sendForgetPasswordRequest();
            }
        }
    }

    private void sendForgetPasswordRequest() {
        Log.d(TAG, "requestServerResend() called");
        // The button is greyed out, disabled and relabelled before the request so it cannot be
        // pressed again while waiting; the failure branches below re-enable it and restore the
        // get-code label.
        btnPhone.setText(R.string.sms_sent);
        btnPhone.setBackground(getDrawable(R.drawable.shape_btn_grey));
        btnPhone.setEnabled(false);
        AccountService accountService = RetrofitClient.getInstance().create(AccountService.class);
        accountService.forgetPassword(phoneNumber)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber<HttpResponse<JsonObject>>() {
                    @Override
                    public void onNext(HttpResponse<JsonObject> jsonObjectHttpResponse) {
                        Log.d(TAG, "onNext: register response is: " + jsonObjectHttpResponse.toString());
                        // Result 10000 reveals the code and password form, 10114 shows the
                        // account_not_exist toast, and any other code shows fail_send. In both
                        // failure cases the phone button becomes usable again.
                        if (jsonObjectHttpResponse.getResultCode() == 10000) {
                            layoutReset.setVisibility(View.VISIBLE);
                        } else if (jsonObjectHttpResponse.getResultCode() == 10114) {
                            ToastUtils.showShort(getString(R.string.account_not_exist));
                            btnPhone.setText(R.string.get_verify_code);
                            btnPhone.setEnabled(true);
                        } else {
                            ToastUtils.showShort(getString(R.string.fail_send));
                            btnPhone.setText(R.string.get_verify_code);
                            btnPhone.setEnabled(true);
                        }
                    }
                });
    }

    private void resetPassword2() {
        Log.d(TAG, "resetPassword() called");
        // 检查网络状态,无网络时弹出提示框
        if (!NetworkUtils.isConnected()) {
            showNoNetworkDialog();
        } else {
            layoutVerifyCode.setErrorEnabled(false);
            layoutPassword.setErrorEnabled(false);
            verifyCode = etVerifyCode.getText().toString().trim();
            password = etPassword.getText().toString().trim();

            // Both checks run even if the first fails, so every bad field shows its error at once.
            // Because the code check comes second, focus goes to the code field when both fail.
            boolean cancel = false;
            View focusView = null;

            if (!FormValidator.isValidPassword(password)) {
                layoutPassword.setError(getString(R.string.password_too_short));
                focusView = layoutPassword;
                cancel = true;
            }
            if (!FormValidator.isValidVerifyCode(verifyCode)) {
                layoutVerifyCode.setError(getString(R.string.error_msg_verification_code_format));
                focusView = layoutVerifyCode;
                cancel = true;
            }
            // cancel is true only when focusView has also been set, so requestFocus never runs on
            // null.
            if (cancel) {
                // 有表项未填写,填写后上传
                focusView.requestFocus();
            } else {
                // The form is swapped for the progress bar before the request; onNext, onCompleted
                // and onError each swap it back.
                showProgress(true);
                submitResetPassword();
            }
        }
    }

    private void submitResetPassword() {
        Log.d(TAG, "requestServerResend() called");
        AccountService accountService = RetrofitClient.getInstance().create(AccountService.class);
        // phoneNumber is the value saved in the first step, not re-read from the field, so editing
        // the phone field after the code was sent does not change which number is reset.
        accountService.resetPassword(phoneNumber, phoneNumber, verifyCode, password)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResponse<JsonObject>>() {
                    @Override
                    public void onCompleted() {
                        showProgress(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        showProgress(false);
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(HttpResponse<JsonObject> jsonObjectHttpResponse) {
                        Log.d(TAG, "onNext: register response is: " + jsonObjectHttpResponse.toString());
                        showProgress(false);
                        Log.d(TAG, "onNext: response.getResultCode() =  " + jsonObjectHttpResponse.getResultCode());
                        // 10112 and 10113 both show the mismatch toast, and any other non-success
                        // code shows reset_fail. Either way the phone button is re-enabled so a
                        // new code can be requested while the filled-in form stays visible.
                        if (jsonObjectHttpResponse.getResultCode() == 10000) {
                            showResetSuccess();
                        } else if (jsonObjectHttpResponse.getResultCode() == 10112 ||
                                jsonObjectHttpResponse.getResultCode() == 10113) {
                            ToastUtils.showShort(getString(R.string.verify_code_mismatch));
                            btnPhone.setText(R.string.get_verify_code);
                            btnPhone.setEnabled(true);
                        } else {
                            ToastUtils.showShort(getString(R.string.reset_fail));
                            btnPhone.setText(R.string.get_verify_code);
                            btnPhone.setEnabled(true);
                        }
                    }
                });
    }

    private void showResetSuccess() {
        new e(this).a(false)
                .g(R.color.ColorPrimary)
                .l(R.color.ColorPrimaryDark)
                .d(R.drawable.ic_warning_white_36dp)
                .b(R.string.reset_success)
                .a(R.string.back_to_login)
                .a(R.string.confirm, new View.OnClickListener() {
                    // Starts LoginActivity and finishes this activity, so back navigation does not
                    // return to the reset form.
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(ResetPasswordActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .b();
    }
}
