/*
 * Verifies a newly registered phone number by SMS code. On start it reads the phone number from
 * AccountManager and starts a two-minute WxTimer countdown that locks the send button. It also
 * listens for edits so field errors clear while the user types. The send button asks
 * AccountService to resend a code and, on success, restarts the countdown. The finish button
 * checks the typed code's format locally, then checks it with the server, and on result code 10000
 * offers a way back to LoginActivity. Each request shows the progress bar first, every callback
 * path hides it again, and Rx callbacks are observed on the main thread so they can update views.
 */
package com.evremex.health.main.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.OnClick;

import com.b.a.e;
import com.google.gson.JsonObject;
import com.evremex.health.R;
import com.evremex.health.util.FormValidator;
import com.evremex.health.core.account.AccountManager;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.widget.WxTimer;
import com.evremex.health.server.HttpResponse;
import com.evremex.health.server.RetrofitClient;
import com.evremex.health.server.api.AccountService;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * FilePath: com.evremex.health.main.activity.RegisterVerifyActivity.java
 */

public class RegisterVerifyActivity extends BaseActivity {
    private static final String TAG = "RegisterVerifyActivity";

    @BindView(R.id.et_verify_code)
    EditText etVerifyCode;
    @BindView(R.id.btn_send_verify)
    Button btnSendVerify;
    @BindView(R.id.btn_finish_verify)
    Button btnFinishVerify;
    @BindView(R.id.verify_code_text_input_layout)
    TextInputLayout verifyInputLayout;
    @BindView(R.id.verify_progress)
    ProgressBar progressBar;


    /**
     * A new instance replaces this one on each successful resend, and createTimer sets each new
     * instance to 120000 ms.
     */
    private WxTimer timer = null;
    /**
     * Read once in initData and sent with both the resend request and the check request.
     */
    private String phone;
    private AccountService accountService;

    /**
     * Any change to the code text hides the error under the field, so a message from the last
     * failed attempt goes away once the user edits the code.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            verifyInputLayout.setErrorEnabled(false);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    private WxTimer.TimeListener timeListener = new WxTimer.TimeListener() {
        @Override
        public void onFinish() {
            // When the countdown ends, the typed code is cleared and only resending is possible:
            // the send button becomes clickable and reads resend, while the finish button stops
            // responding.
            etVerifyCode.setText(null);
            btnSendVerify.setClickable(true);
            btnSendVerify.setText(getString(R.string.resend));
            btnFinishVerify.setClickable(false);
        }

        @Override
        public void onInterval(long time) {
            // Integer division drops the milliseconds, e.g. time 45999 becomes 45, shown between
            // the sms_sent text and the seconds unit.
            btnSendVerify.setText(getString(R.string.sms_sent) + " " + time / 1000 + getString(R.string.second));
        }
    };

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.verify_title);
        AccountManager.getInstance().refresh();
        phone = AccountManager.getInstance().getPhone();
        accountService = RetrofitClient.getInstance().create(AccountService.class);
        // A code is treated as already sent on entry, so the send button is locked and the
        // countdown starts at once rather than after a first click.
        btnSendVerify.setClickable(false);
        createTimer();
        timer.start();
        btnSendVerify.setText(R.string.sms_sent);
        etVerifyCode.addTextChangedListener(textWatcher);
    }

    /**
     * Builds a 120000 ms countdown ticking every 1000 ms and wires it to timeListener; start must
     * not be called before this, as timer is null until then.
     */
    private void createTimer() {
        timer = new WxTimer();
        timer.setTotalTime(120000);
        timer.setIntervalTime(1000);
        timer.setTimerLiener(timeListener);
    }

    /**
     * Shows or hides the progress bar at once and fades its alpha to 1 or 0 over the system short
     * animation time. The end callback sets the same visibility again, so the bar is left in the
     * state this call asked for once the fade finishes.
     */
    public void showProgress(boolean verifyInProgress) {
        int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        progressBar.setVisibility(verifyInProgress ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(animTime).alpha(verifyInProgress ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(verifyInProgress ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register_verify;
    }

    @Override
    protected void onDestroy() {
        // timer is null only if createTimer never ran; cancelling here stops the countdown when
        // the activity is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @OnClick({R.id.btn_send_verify, R.id.btn_finish_verify})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_send_verify:
                // The progress bar is shown before each request; every subscriber callback and the
                // local format failure hide it again.
                showProgress(true);
                resendVerifyCode();
                break;
            case R.id.btn_finish_verify:
                showProgress(true);
                submitVerifyCode();
                break;
            default:
                break;
        }
    }

    /**
     * Asks the server to send a new code to phone. The request runs on a new thread and its
     * callbacks run on the main thread, because they update views.
     */
    private void resendVerifyCode() {
        accountService.resendVerificationCode(phone)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResponse<JsonObject>>() {
                    @Override
                    public void onCompleted() {
                        showProgress(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An HttpException carries an HTTP status and message, so those are
                        // logged; any other failure gets its stack trace printed instead. Both
                        // cases end with the resend-failed message under the code field.
                        if (e instanceof HttpException) {
                            HttpException exception = (HttpException) e;
                            Log.e(TAG, "onError: reSendVerificationCode returns (" + exception.code() + ": " + exception.message() + ")");
                        } else {
                            Log.e(TAG, "onError: reSendVerificationCode exception happens.");
                            e.printStackTrace();
                        }
                        showProgress(false);
                        verifyInputLayout.setError(getString(R.string.error_msg_resend_failed));
                    }

                    @Override
                    public void onNext(HttpResponse<JsonObject> jsonObjectHttpResponse) {
                        Log.d(TAG, "onNext: checkVerificationCode response is: " + jsonObjectHttpResponse.toString());
                        showProgress(false);
                        // Only result code 10000 counts as success; any other code leaves the
                        // timer and buttons unchanged and shows the verify-code prompt.
                        if (10000 == jsonObjectHttpResponse.getResultCode()) {
                            // The old countdown is cancelled and replaced by a fresh 120-second
                            // one, the send button is locked again, and the finish button becomes
                            // usable for the new code.
                            timer.cancel();
                            createTimer();
                            timer.start();
                            btnSendVerify.setClickable(false);
                            btnFinishVerify.setClickable(true);
                        } else {
                            Log.d(TAG, "onNext: checkVerificationCode failed: " + jsonObjectHttpResponse.getResultMessage());
                            verifyInputLayout.setError(getString(R.string.promt_verify_code));
                        }
                    }
                });
    }

    /**
     * Checks the typed code in two stages: a local format check through FormValidator, then a
     * server check of the phone and code pair.
     */
    private void submitVerifyCode() {
        verifyInputLayout.setErrorEnabled(false);
        // Surrounding whitespace is trimmed, so " 1234 " is checked and sent as "1234".
        String otp = etVerifyCode.getText().toString().trim();
        if (FormValidator.isValidVerifyCode(otp)) {
            accountService.checkVerificationCode(phone, otp)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<HttpResponse<JsonObject>>() {
                        @Override
                        public void onCompleted() {
                            showProgress(false);
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e instanceof HttpException) {
                                HttpException exception = (HttpException) e;
                                Log.e(TAG, "onError: checkVerificationCode returns (" + exception.code() + ": " + exception.message() + ")");
                            } else {
                                Log.e(TAG, "onError: checkVerificationCode exception happens.");
                                e.printStackTrace();
                            }
                            // On an HTTP or transport failure, the countdown is stopped and the
                            // form returns to the resend state: the label reads resend, the send
                            // button is clickable and the finish button is not. The typed code is
                            // kept.
                            verifyInputLayout.setError(getString(R.string.error_msg_verify_fail));
                            timer.cancel();
                            btnSendVerify.setText(R.string.resend);
                            btnSendVerify.setClickable(true);
                            btnFinishVerify.setClickable(false);
                            showProgress(false);
                        }

                        @Override
                        public void onNext(HttpResponse<JsonObject> jsonObjectHttpResponse) {
                            Log.d(TAG, "onNext: checkVerificationCode response is: " + jsonObjectHttpResponse.toString());
                            showProgress(false);
                            // Success opens the register-success prompt; any other result code
                            // keeps the user here with the verify-code prompt under the field.
                            if (10000 == jsonObjectHttpResponse.getResultCode()) {
                                showRegisterSuccess();
                            } else {
                                Log.d(TAG, "onNext: checkVerificationCode failed: " + jsonObjectHttpResponse.getResultMessage());
                                verifyInputLayout.setError(getString(R.string.promt_verify_code));
                            }
                        }
                    });
        } else {
            // A malformed code never reaches the server, so the progress bar shown by onClick has
            // to be hidden here.
            showProgress(false);
            verifyInputLayout.setError(getString(R.string.error_msg_verification_code_format));
            verifyInputLayout.requestFocus();
        }
    }

    private void showRegisterSuccess() {
        Log.d(TAG, "handleRegisterSuccess() called");
        new e(this)
                .g(R.color.ColorPrimary)
                .l(R.color.ColorPrimaryDark)
                .d(R.drawable.ic_warning_white_36dp)
                .b(R.string.success)
                .a(R.string.register_success)
                .c(R.color.TextHintPrimary)
                .a(R.string.return_to_login, new View.OnClickListener() {
                    // Starts LoginActivity and finishes this activity, so back navigation does not
                    // return to verification.
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(RegisterVerifyActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .b();

    }
}
