/*
 * Drives account registration and WeChat sign-in from one form screen. A register tap validates
 * the trimmed account, phone and password, then posts them through AccountService on a new thread
 * and handles the reply on the main thread. Result code 10000 stores the account in AccountManager
 * and moves to RegisterVerifyActivity; other codes become toast messages. The WeChat path hands
 * control to WechatLoginHelper, which replies through the static messageHandler set in initData.
 * That handler may open a phone-bind dialog, which requests an SMS code through SessionService and
 * then submits phone and code back to the helper. showLoading swaps the form and spinner around
 * each network step.
 */
package com.evremex.health.main.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.b.a.e;
import com.b.a.f;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.JsonObject;
import com.evremex.health.R;
import com.evremex.health.core.account.AccountManager;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.view.ClearableEditText;
import com.evremex.health.server.HttpResponse;
import com.evremex.health.server.RetrofitClient;
import com.evremex.health.server.api.AccountService;
import com.evremex.health.server.api.SessionService;
import com.evremex.health.server.handler.SimpleSubscriber;
import com.evremex.health.util.InputValidator;
import com.evremex.health.wxapi.WechatLoginHelper;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RegisterActivity extends BaseActivity {
    private static final String TAG = "RegisterActivity";

    /**
     * Static, so it is shared across instances. It is assigned in initData, which must have run
     * before requestVerifyCode uses it.
     */
    private static SessionService sessionService;

    @BindView(R.id.et_account)
    ClearableEditText etAccount;

    @BindView(R.id.et_phone)
    AppCompatEditText etPhone;

    @BindView(R.id.et_password)
    AppCompatEditText etPassword;

    @BindView(R.id.btn_register)
    Button btnRegister;

    @BindView(R.id.login_wechat)
    ImageView imgLoginWechat;

    @BindView(R.id.tv_login)
    TextView tvLogin;

    @BindView(R.id.account_text_input_layout)
    TextInputLayout accountTextInputLayout;

    @BindView(R.id.phone_text_input_layout)
    TextInputLayout phoneTextInputLayout;

    @BindView(R.id.password_text_input_layout)
    TextInputLayout passwordTextInputLayout;

    @BindView(R.id.register_progress)
    ProgressBar progressBar;

    @BindView(R.id.register_form)
    View registerForm;

    @BindView(R.id.social_split_line)
    LinearLayout socialSplitLine;

    /**
     * Trimmed phone number from the bind dialog. It becomes the verify dialog's title and is sent
     * with verifyCode to WechatLoginHelper.bindPhone.
     */
    private String bindPhone;
    /**
     * Overwritten each time the verify dialog's first callback runs, so it holds the last checked
     * text when the bind action fires.
     */
    private String verifyCode;

    /**
     * Public and static so it can be passed to WechatLoginHelper.setHandler. It is reassigned on
     * every initData, so the latest instance's handler is the one installed.
     */
    public static Handler messageHandler;

    /**
     * Request verification code
     *
     * @param phone phone number
     */
    private void requestVerifyCode(String phone) {

        // The request runs on a fresh thread, and callbacks are delivered on the main thread
        // because they touch views and show toasts.
        sessionService.getVerificationCode(phone).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber() {
                    public void handleResponse(HttpResponse<JsonObject> response) {
                        Log.d(TAG, "onNext: login response is: " + response.toString());
                        showLoading(false);
                        // 10000 counts as success here, as in register2. Any other code ends the
                        // flow with a generic failure toast rather than a code-specific message.
                        if (10000 == response.getResultCode()) {
                            // send code succeed, plz check sms.
                            showVerifyCodeDialog();
                        } else {
                            ToastUtils.showShort(getString(R.string.get_verify_code_fail));
                        }
                    }

                    @Override
                    public void onCompleted() {
                        showLoading(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An HttpException supplies an HTTP status and message for the log; any
                        // other throwable has its stack trace printed. Both paths show the same
                        // toast and hide the spinner.
                        if (e instanceof HttpException) {
                            HttpException exception = (HttpException) e;
                            Log.e(TAG, "onError: getVerificationCode returns (" + exception.code() + ": " + exception.message() + ")");
                        } else {
                            Log.e(TAG, "onError: getVerificationCode exception happens.");
                            e.printStackTrace();
                        }

                        ToastUtils.showShort(getString(R.string.get_verify_code_fail));
                        showLoading(false);
                    }

                    @Override
                    public void onNext(Object o) {
                        // Each emitted item is cast to HttpResponse<JsonObject> before it is
                        // handled, so the stream must emit that type.
                        handleResponse((HttpResponse<JsonObject>) o);
                    }
                });

    }

    /**
     * Empties the session id and token and sets account type and user id to -1, so AccountManager
     * keeps only the new name and phone. The activity then opens RegisterVerifyActivity and
     * finishes, so Back does not return to the form.
     */
    private void goToVerify(String account, String phoneNumer) {

        AccountManager.getInstance().setAccountName(account);
        AccountManager.getInstance().setPhoneNumber(phoneNumer);
        AccountManager.getInstance().setSessionId("");
        AccountManager.getInstance().setToken("");
        AccountManager.getInstance().setAccountType(-1);
        AccountManager.getInstance().setUserId(-1);

        Intent intent = new Intent();
        intent.setClass(this, RegisterVerifyActivity.class);
        startActivity(intent);
        this.finish();

    }

    private void register2(String account, String phoneNumber, String password) {

        AccountService service = RetrofitClient.getInstance().create(AccountService.class);
        // Creates its own AccountService instance instead of reusing the static sessionService.
        // Threading matches requestVerifyCode.
        service.register(1, account, phoneNumber, password)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {

                    @Override
                    public void onCompleted() {
                        showLoading(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof HttpException) {
                            HttpException exception = (HttpException) e;
                            Log.e(TAG, "onError: register" + " returns (" + exception.code() + ": "
                                    + exception.message() + ")");
                        } else {
                            Log.e(TAG, "onError: register exception happens.");
                            e.printStackTrace();
                        }

                        ToastUtils.showShort(getString(R.string.register_fail_network));
                        showLoading(false);
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResponse((HttpResponse<JsonObject>) o);
                    }

                    public void handleResponse(HttpResponse<JsonObject> response) {
                        Log.d(TAG, "onNext: register response is: " + response.toString());
                        showLoading(false);
                        // On success the same trimmed account and phone go to goToVerify. Any
                        // other code goes through showErrorMsg, so the user sees a code-specific
                        // reason.
                        if (10000 == response.getResultCode()) {
                            goToVerify(account, phoneNumber);
                        } else {
                            Log.d(TAG, "onNext: register response msg = " + response.getResultMessage());
                            showErrorMsg(response.getResultCode());
                        }
                    }

                });
    }

    /**
     * Show error message according the result code of the response
     *
     * @param resultCode result code of response
     */
    private void showErrorMsg(int resultCode) {
        // Maps result codes to string resources. For example, 10103 shows the account-exists text,
        // and 10111 through 10113 all share the mismatch text. An unlisted code such as 10115
        // falls to the generic register_fail message.
        String msg;
        switch (resultCode) {
            case 10102:
                msg = getString(R.string.error_msg_account_name_miss);
                break;
            case 10103:
                msg = getString(R.string.error_msg_account_name_already_exists);
                break;
            case 10104:
                msg = getString(R.string.error_msg_account_name_format);
                break;
            case 10105:
                msg = getString(R.string.error_msg_phonenumber_miss);
                break;
            case 10106:
                msg = getString(R.string.error_msg_phonenumber_exists);
                break;
            case 10107:
                msg = getString(R.string.error_msg_phonenumber_not_correct);
                break;
            case 10108:
                msg = getString(R.string.error_msg_password_miss);
                break;
            case 10109:
                msg = getString(R.string.error_msg_password_length);
                break;
            case 10110:
                msg = getString(R.string.verify_code_send_error);
                break;
            case 10111:
            case 10112:
            case 10113:
                msg = getString(R.string.verify_code_missmatch);
                break;
            case 10114:
                msg = getString(R.string.account_not_exist);
                break;
            default:
                msg = getString(R.string.register_fail);
                break;
        }

        ToastUtils.showShort(msg);
    }

    private void initHandler() {
        // The no-argument Handler binds to the looper of the thread calling initHandler, and
        // handleMessage runs on that thread.
        messageHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // Each message carries a string under the bundle key "Key". Every recognised value
                // first hides the spinner and then picks the next step; unrecognised values do
                // nothing.
                String key = msg.getData().getString("Key");
                switch (key) {
                    case "WECHAT_LOGIN_SUCCESS":
                        // do login
                        showLoading(false);
                        goToNextPage();
                        break;
                    case "WECHAT_PHONE_NOT_BOND":
                        // show bind dialog
                        showLoading(false);
                        showBindPhoneDialog();
                        break;
                    // A missing code and a wrong code both open the same error dialog, not a new
                    // entry dialog.
                    case "WECHAT_PHONE_NO_VERIFY_CODE":
                    case "WECHAT_PHONE_ERROR_VERIFY_CODE":
                        // show next verify code dialog
                        showLoading(false);
                        showBindCodeErrorDialog();
                        break;
                    case "WECHAT_LOGIN_FAIL":
                        showLoading(false);
                        ToastUtils.showShort(getString(R.string.error_msg_login_fail));
                        break;
                    default:
                        break;
                }

            }
        };
    }

    private void showBindCodeErrorDialog() {
        new e(this).a(false).g(R.color.ColorPrimary).l(R.color.ColorPrimaryDark)
                .d(R.drawable.ic_verify_code).b(R.string.wechat_phone_bind_fail)
                .a(R.string.wechat_phone_type_correct_code)
                .a(R.string.confirm, null).b();
    }

    /**
     * The first callback returns whether the trimmed text is a valid phone number. The second
     * stores the trimmed text in bindPhone, shows the spinner and requests an SMS code for it. On
     * success, showVerifyCodeDialog reads bindPhone.
     */
    private void showBindPhoneDialog() {

        new f(this).a(false).g(R.color.ColorPrimary).d(R.drawable.ic_phone)
                .b(R.string.wechat_bind_phone).c(R.color.TextHintPrimary)
                .a(R.string.promt_phonenumber_format, new f.c() {
                    @Override
                    public boolean a(String text) {
                        return InputValidator.isValidPhoneNumber(text.trim());
                    }
                }).a(R.string.confirm, new f.b() {
            @Override
            public void a(String text) {

                showLoading(true);
                bindPhone = text.trim();
                requestVerifyCode(bindPhone);

            }
        }).b();

    }

    private void showVerifyCodeDialog() {

        new f(this).a(false).g(R.color.ColorPrimary).d(R.drawable.ic_verify_code)
                .b(bindPhone).a(getString(R.string.type_the_verification_code))
                .c(R.color.TextHintPrimary)
                .a(R.string.promot_verificode_format, new f.c() {
                    @Override
                    public boolean a(String text) {

                        // Stored before validation because the bind callback reads this field, not
                        // its own text argument.
                        verifyCode = text.trim();

                        return InputValidator.isValidVerifyCode(verifyCode);
                    }
                }).a(R.string.bind, new f.b() {
            @Override
            public void a(String text) {
                showLoading(true);
                // The outcome arrives later as a message on messageHandler, and each handled case
                // hides the spinner.
                WechatLoginHelper.getInstance().bindPhone(bindPhone, verifyCode);
            }
        }).b();

    }

    private void attemptRegister() {

        // Checked first, so no field errors are cleared or set while offline.
        if (!NetworkUtils.isConnected()) {
            showNoNetworkTip();
            return;
        }

        // Reset errors.
        accountTextInputLayout.setErrorEnabled(false);
        phoneTextInputLayout.setErrorEnabled(false);
        passwordTextInputLayout.setErrorEnabled(false);

        // Store values at the time of the register attempt.
        String account = etAccount.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        // Empty fields skip their format check, so an all-empty form passes this step and still
        // reaches register2.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid account, if the user entered one.
        if (!InputValidator.isEmpty((CharSequence) account) && !InputValidator.isValidAccount(account)) {
            accountTextInputLayout.setError(getString(R.string.promt_account_format));
            focusView = accountTextInputLayout;
            cancel = true;
        }

        // Check for a valid phone, if the user entered one.
        if (!InputValidator.isEmpty((CharSequence) phone) && !InputValidator.isValidPhoneNumber(phone)) {
            phoneTextInputLayout.setError(getString(R.string.promt_phonenumber_format));
            focusView = phoneTextInputLayout;
            cancel = true;
        }

        // Check for a valid password, if the user entered one.
        if (!InputValidator.isEmpty((CharSequence) password) && !InputValidator.isValidPassword(password)) {
            passwordTextInputLayout.setError(getString(R.string.promot_password_format));
            focusView = passwordTextInputLayout;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt registration and focus the last form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user registration attempt.
            showLoading(true);
            register2(account, phone, password);
        }

    }

    private void loginWithWechat() {

        showLoading(true);

        // If login() returns false, the spinner is hidden at once. Otherwise it stays until
        // messageHandler handles a result.
        if (!WechatLoginHelper.getInstance().login()) {
            showLoading(false);

        }

    }

    private void goToNextPage() {
        Intent intent = new Intent();
        // EulaChecker decides the next screen: either EulaActivity, flagged with the from_register
        // extra, or MainActivity. In both cases this screen finishes.
        if (EulaChecker.shouldShowEula()) {
            intent.putExtra("from_register", true);
            intent.setClass(this, EulaActivity.class);
        } else {
            intent.setClass(this, MainActivity.class);
        }
        startActivity(intent);
        this.finish();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        setTitle(R.string.register);
        // change tv_login to underline style for link effect
        tvLogin.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvLogin.getPaint().setAntiAlias(true);

        // The handler must exist before setHandler passes it to WechatLoginHelper, which is why
        // initHandler runs before that call.
        sessionService = RetrofitClient.getInstance().create(SessionService.class);

        initHandler();
        WechatLoginHelper.getInstance().setHandler(messageHandler);

    }

    /**
     * Shows the progress UI and hides the login form.
     */
    public void showLoading(final boolean show) {
        // Visibility is set before the fade and again when it ends, so the final state matches
        // show. The WeChat icon and split line change only when the form's fade ends.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        registerForm.setVisibility(show ? View.GONE : View.VISIBLE);
        registerForm.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                registerForm.setVisibility(show ? View.GONE : View.VISIBLE);
                socialSplitLine.setVisibility(show ? View.GONE : View.VISIBLE);
                imgLoginWechat.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    /**
     * The generated view binding forwards these three clicks here. tv_login opens LoginActivity
     * and finishes this screen.
     */
    @OnClick({R.id.btn_register, R.id.login_wechat, R.id.tv_login})
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btn_register:
                attemptRegister();
                break;

            case R.id.login_wechat:
                loginWithWechat();
                break;

            case R.id.tv_login:
                Intent intent = new Intent();
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
                this.finish();
                break;

            default:
                break;

        }

    }

}
