/*
 * Runs the login screen: it checks an account-or-phone and a password, sends them through
 * SessionService on a background thread, and on result code 10000 stores the account in
 * AccountManager and the returned users in the local database before opening the EULA or main
 * screen. A WeChat path instead hands off to WechatApiManager and waits for string-keyed messages
 * on a static Handler; those messages may ask for a phone number and then a verification code
 * before binding. showLoading swaps the form and a progress bar around each request. onInit must
 * run before any request, because it creates the shared static sessionService and registers the
 * handler; onDestroy unregisters the handler only if this instance still owns it.
 */
package com.evremex.health.main.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.evremex.health.R;
import com.evremex.health.WxHealthApp;
import com.evremex.health.util.FormValidator;
import com.evremex.health.bean.User;
import com.evremex.health.core.data.AccountManager;
import com.evremex.health.core.data.CurrentUserManager;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.view.ClearableEditText;
import com.evremex.health.server.HttpResponse;
import com.evremex.health.server.RetrofitClient;
import com.evremex.health.server.api.SessionService;
import com.evremex.health.server.entity.LoginResponseData;
import com.evremex.health.server.entity.ResponseAccount;
import com.evremex.health.server.handler.SimpleSubscriber;
import com.evremex.health.wxapi.WechatApiManager;

import java.util.List;

import retrofit2.adapter.rxjava.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginActivity extends BaseActivity {

    private final static String TAG = "LoginActivity";

    @BindView(R.id.et_account) ClearableEditText etAccount;
    @BindView(R.id.et_password) AppCompatEditText etPassword;
    @BindView(R.id.btn_login) Button btnLogin;
    @BindView(R.id.tv_forget_password) TextView tvForgetPassword;
    @BindView(R.id.login_wechat) ImageView imgLoginWechat;
    @BindView(R.id.tv_register) TextView tvRegister;
    @BindView(R.id.tv_trial) TextView tvTrial;
    @BindView(R.id.account_text_input_layout) TextInputLayout accountTextInputLayout;
    @BindView(R.id.password_text_input_layout) TextInputLayout passwordTextInputLayout;
    @BindView(R.id.login_progress) ProgressBar progressBar;
    @BindView(R.id.login_form) View loginForm;
    @BindView(R.id.social_split_line) LinearLayout socialSplitLine;

    /**
     * Enables the login button only when both the password and the account text are non-empty. It
     * is attached only to etPassword in onInit, so the state is recomputed when the password
     * changes, not when only the account text changes.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if( FormValidator.isEmpty((CharSequence) editable.toString()) ||
                    FormValidator.isEmpty((CharSequence) etAccount.getText().toString())) {
                btnLogin.setEnabled(false);
            } else {
                btnLogin.setEnabled(true);
            }
        }
    };

    /**
     * Static and shared by every instance; it is created in onInit, so login and
     * requestVerificationCode must not run before that.
     */
    private static SessionService sessionService;


    /**
     * Static so WechatApiManager can reach the current screen's handler; each onInit replaces it
     * with a new one.
     */
    private static Handler wechatHandler = null;

    /**
     * Remembers which handler this instance created, so onDestroy can tell whether a newer
     * instance has since taken over the static slot.
     */
    private Handler ownWechatHandler;

    /**
     * Set by the phone-number confirm callback and read later by showVerifyCodeDialog and the bind
     * call, so it must be filled before a verification code is requested.
     */
    private String phoneNumber;
    /**
     * Written by the verification-code checker each time it tests input; the bind callback reads
     * this field rather than its own text argument.
     */
    private String verifyCode;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    /**
     * Order matters: the handler is built first so that ownWechatHandler captures this instance's
     * handler, and the button starts disabled until inputWatcher sees text.
     */
    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.setTitle(R.string.login);
        initWechatHandler();
        ownWechatHandler = wechatHandler;
        sessionService = RetrofitClient.getInstance().create(SessionService.class);
        btnLogin.setEnabled(false);
        etPassword.addTextChangedListener(inputWatcher);
        tvRegister.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvRegister.getPaint().setAntiAlias(true);
        WechatApiManager.getInstance().setHandler(wechatHandler);
    }

    /**
     * Copies id, type, name and phone from the server reply into the AccountManager singleton;
     * responseAccount must be non-null.
     */
    private void saveAccount(ResponseAccount responseAccount) {
        AccountManager accountManager = AccountManager.getInstance();
        accountManager.setAccountId(responseAccount.getAccount_id());
        accountManager.setAccountType(responseAccount.getAccount_type());
        accountManager.setAccountName(responseAccount.getAccount_name());
        accountManager.setPhoneNumber(responseAccount.getPhoneNumber());
    }

    /**
     * Asks the server to send a code to the given number, with the reply observed on the main
     * thread so UI calls are allowed. Result code 10000 opens the code-entry step; any other code,
     * or a transport error, only shows a toast.
     */
    private void requestVerificationCode(String phonenumber) {
        sessionService.getVerificationCode(phonenumber)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber<HttpResponse<JsonObject>>() {
                    @Override
                    public void onNext(HttpResponse<JsonObject> response) {
                        Log.d(TAG, "onNext: login response is: " + response.toString());
                        showLoading(false);

                        if(10000 == response.getResultCode()) {

                            /**
                             * 输入验证码
                             */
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
                        // HttpException carries the HTTP status, which is logged here; any other
                        // failure only gets a stack trace.
                        if(e instanceof HttpException) {
                            HttpException he = (HttpException) e;
                            Log.e(TAG, "onError: getVerificationCode returns (" + he.code() + ": " + he.message() + ")");
                        } else {
                            Log.e(TAG, "onError: getVerificationCode exception happens.");
                            e.printStackTrace();
                        }
                        ToastUtils.showShort(getString(R.string.get_verify_code_fail));
                        showLoading(false);
                    }
                });
    }

    /**
     * type is always 1. If FormValidator.isPhoneNumber accepts user, it is sent as phone with
     * account empty; otherwise it is sent as account with phone empty. For input accepted as a
     * phone number the call is login(1, "", input, passwd).
     */
    private void login(String user, String passwd) {
        int type = 1;
        String account = "";
        String phone = "";
        if(FormValidator.isPhoneNumber(user)) {
            phone = user;
        } else {
            account = user;
        }

        sessionService.login(type, account, phone, passwd)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber<HttpResponse<JsonObject>>() {
                    @Override
                    public void onNext(HttpResponse<JsonObject> response) {
                        Log.d(TAG, "onNext: login response is: " + response.toString());

                        // On 10000 the data object is parsed with Gson into LoginResponseData; if
                        // parsing throws, the exception is logged and the freshly constructed
                        // object is used instead.
                        if(10000 == response.getResultCode()) {
                            showLoading(false);
                            LoginResponseData responseData = new LoginResponseData();
                            try {
                                JsonObject data = response.getData();
                                Log.d(TAG, "onNext: response data = " + data.toString());
                                Gson gson = new Gson();
                                responseData = gson.fromJson(data, LoginResponseData.class);
                            } catch(JsonSyntaxException je) {
                                Log.e(TAG, "onNext: json exception: " + je.toString());
                                je.printStackTrace();
                            } catch(Exception e) {
                                e.printStackTrace();
                            }

                            // The account must be stored before saveUsers, because the fallback
                            // lookup there queries by AccountManager's account id.
                            saveAccount(responseData.getAccount());
                            saveUsers(responseData.getUsers());
                            navigateAfterLogin();

                        } else {
                            Log.d(TAG, "onNext: login failed: " + response.getResultMessage());
                            // Non-success codes map to a toast in showLoginError and the password
                            // is cleared; inputWatcher then disables the login button because the
                            // password is empty.
                            showLoginError(response.getResultCode());
                            etPassword.setText("");
                            showLoading(false);
                        }
                    }

                    @Override
                    public void onCompleted() {
                        showLoading(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        if(e instanceof HttpException) {
                            HttpException he = (HttpException) e;
                            Log.e(TAG, "onError: login returns (" + he.code() + ": " + he.message() + ")");
                        } else {
                            Log.e(TAG, "onError: login exception happens.");
                            e.printStackTrace();
                        }
                        ToastUtils.showShort(getString(R.string.error_msg_login_fail_network));
                        showLoading(false);
                    }
                });
    }

    /**
     * Marks every server user with sync status 1, flags as current the one whose id equals the
     * remembered current user id, and saves each. If none matched, or no id was remembered, the
     * first stored user with this account's id becomes current; if there is none, the current user
     * is cleared.
     */
    private void saveUsers(List<User> serverUsers) {
        boolean currentSet = false;
        String currentUserId = CurrentUserManager.getInstance().getCurrentUserId();

        for(User u : serverUsers) {
            u.setSyncStatus(1);

            if( !FormValidator.isEmpty((CharSequence) currentUserId)) {
                if (u.getUserId().equals(currentUserId)) {
                    u.setCurrentUser(true);
                    currentSet = true;
                    CurrentUserManager.getInstance().setCurrentUserName(u.getUserName());
                } else {
                    u.setCurrentUser(false);
                }
            } else {
                u.setCurrentUser(false);
            }

            String gender = "";
            // Gender 2 maps to the female string, 1 to the male string, and any other value to an
            // empty string.
            if(u.getGender() == 2) {
                gender = WxHealthApp.getInstance().getString(R.string.female);
            } else if(u.getGender() == 1) {
                gender = WxHealthApp.getInstance().getString(R.string.male);
            }

            // 用户的数据存储在注册手机本地存储“WxHealth/data/”目录下，文件夹名字为“name_gender_age”。
            if(FormValidator.isEmpty((CharSequence) u.getDataFolder()) || u.getDataFolder().toLowerCase().equals("null")) {
                // Built only when the stored folder is empty or the text "null" in any letter
                // case. For userName "u1", the female string and age 30, the path ends in
                // /WxHealth/data/u1_<female text>_30_/ under external storage; an empty gender
                // gives u1__30_/.
                String folderName = Environment.getExternalStorageDirectory() + "/WxHealth/data/" + u.getUserName() + "_" + gender + "_" + String.valueOf(u.getAge()) + "_/";
                u.setDataFolder(folderName);
            }

            u.save();
        }

        if(!currentSet) {
            // Runs after the loop's saves, so it can pick a user that was just written; limit 1
            // returns at most one row.
            List<User> users = Select.from(User.class)
                    .where(Condition.prop("account_id").eq((Object) AccountManager.getInstance().getAccountId())).limit("1").list();

            if(users != null && users.size() > 0) {
                users.get(0).setCurrentUser(true);
                users.get(0).save();
                CurrentUserManager.getInstance().setCurrentUserId(users.get(0).getUserId());
                CurrentUserManager.getInstance().setCurrentUserName(users.get(0).getUserName());
            } else {
                CurrentUserManager.getInstance().clearCurrentUser();
            }
        }
    }

    /**
     * Codes 10202 and 10203 share the missing-password text, while 10204 and 10205 each have their
     * own; any other code keeps the generic failure text.
     */
    private void showLoginError(int errorCode) {
        String errorMessage = getString(R.string.error_msg_login_fail);
        switch(errorCode) {
            case 10202:
            case 10203:
                errorMessage = getString(R.string.error_msg_password_miss);
                break;
            case 10204:
                errorMessage = getString(R.string.account_not_exist);
                break;
            case 10205:
                errorMessage = getString(R.string.passwd_not_correct);
                break;
            default:
                break;
        }
        ToastUtils.showShort(errorMessage);
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper; onInit calls this on the main
     * thread, so handleMessage may touch views.
     */
    private void initWechatHandler() {
        wechatHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                // Every message must carry a "Key" string, because a switch on a null String
                // throws NullPointerException. Unknown keys are ignored and leave the progress bar
                // as it was.
                String key = data.getString("Key");
                switch(key) {
                    case "WECHAT_LOGIN_SUCCESS":
                        showLoading(false);
                        navigateAfterLogin();
                        break;
                    case "WECHAT_PHONE_NOT_BOND":
                        showLoading(false);
                        showBindPhoneDialog();
                        break;
                    case "WECHAT_PHONE_NO_VERIFY_CODE":
                    case "WECHAT_PHONE_ERROR_VERIFY_CODE":
                        showLoading(false);
                        showBindFailDialog();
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

    /**
     * Reached when the handler reports a missing or wrong verification code for the phone binding.
     */
    private void showBindFailDialog() {

        final e failDialog = new e(this)
                .a(false)
                .g(R.color.ColorPrimary)
                .l(R.color.ColorPrimaryDark)
                .d(R.drawable.ic_verify_code)
                .b(R.string.wechat_phone_bind_fail)
                .a(R.string.wechat_phone_type_correct_code);
        failDialog.a(R.string.confirm, null).b();

    }

    /**
     * The f.b callback trims the entered text, stores it in phoneNumber, shows the spinner and
     * starts requestVerificationCode; the f.c callback returns whether FormValidator.isPhoneNumber
     * accepts the trimmed text.
     */
    private void showBindPhoneDialog() {
        final f.b confirmButtonCallback = new f.b() {
            @Override
            public void a(String text) {
                showLoading(true);
                phoneNumber = text.trim();
                requestVerificationCode(phoneNumber);
            }
        };
        final f.c phoneNumberFormatEvluator = new f.c() {
            @Override
            public boolean a(String text) {
                // This local shadows the field, so checking input does not change the stored
                // phoneNumber.
                String phoneNumber = text.trim();
                return FormValidator.isPhoneNumber(phoneNumber);
            }
        };
        final f phoneNumberDialog = new f(this)
                .a(false)
                .g(R.color.ColorPrimary)
                .d(R.drawable.ic_phone)
                .b(R.string.wechat_bind_phone)
                .c(R.color.TextHintPrimary);
        phoneNumberDialog.k(InputType.TYPE_CLASS_PHONE).a(R.string.promt_phonenumber_format, phoneNumberFormatEvluator).a(R.string.confirm, confirmButtonCallback).b();
    }

    /**
     * Reached only after the server accepted a code request. The f.c callback stores the trimmed
     * text in verifyCode while checking it, and the f.b callback passes the stored phoneNumber and
     * verifyCode to WechatApiManager.bindPhone, whose outcome arrives later as a message to
     * wechatHandler.
     */
    private void showVerifyCodeDialog() {
        final f.b confirmButtonCallback = new f.b() {
            @Override
            public void a(String text) {
                showLoading(true);
                WechatApiManager.getInstance().bindPhone(phoneNumber, verifyCode);
            }
        };
        final f.c verifyCodeFormatEvaluator = new f.c() {
            @Override
            public boolean a(String text) {
                verifyCode = text.trim();
                return FormValidator.isValidVerifyCode(verifyCode);
            }
        };
        final f verifyCodeDialog = new f(this)
                .a(false)
                .g(R.color.ColorPrimary)
                .d(R.drawable.ic_verify_code)
                .b(phoneNumber)
                .a(R.string.type_the_verification_code)
                .c(R.color.TextHintPrimary);
        verifyCodeDialog.k(InputType.TYPE_CLASS_NUMBER).a(R.string.promot_verificode_format, verifyCodeFormatEvaluator).a(R.string.bind, confirmButtonCallback).b();
    }

    /**
     * Returns early with a network error when offline. Otherwise both field checks run; the
     * account check runs second, so when both fail the account field gets focus. An invalid
     * password is also cleared from its field.
     */
    private void attemptLogin2() {
        // 无网络，不提交登录请求到服务器。
        Log.d(TAG, "attemptLogin() called");
        if( !NetworkUtils.isConnected() ) {
            showNetworkError();
            return;
        }

        // Clears errors left by a previous attempt before new ones are set.
        accountTextInputLayout.setErrorEnabled(false);
        passwordTextInputLayout.setErrorEnabled(false);

        // 表单条目
        String accountOrPhoneNumber = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        if(!FormValidator.isValidPassword(password)) {
            passwordTextInputLayout.setError(getString(R.string.passwd_not_correct));
            cancel = true;
            focusView = passwordTextInputLayout;
            etPassword.setText("");
        }

        if( !FormValidator.isValidAccount(accountOrPhoneNumber) && !FormValidator.isPhoneNumber(accountOrPhoneNumber)) {
            accountTextInputLayout.setError(getString(R.string.error_msg_phonenumber_not_correct));
            focusView = accountTextInputLayout;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // login to the server.
            showLoading(true);
            login(accountOrPhoneNumber, password);
        }
    }

    /**
     * If WechatApiManager.login returns false, the spinner is hidden at once; otherwise it stays
     * until wechatHandler receives a result message.
     */
    private void loginWithWechat() {
        showLoading(true);
        boolean result = WechatApiManager.getInstance().login();
        if( !result) {
            showLoading(false);
        }
        Log.d(TAG, "doLoginWechatServer: login wechat server finish...");
    }

    /**
     * finish removes this screen from the back stack, so Back on the next screen does not return
     * to login.
     */
    private void navigateAfterLogin() {
        Intent intent = new Intent();

        // 首次登录，跳转到EULA界面
        if(EulaChecker.needShowEula()) {
            intent.putExtra("from_login", true);
            intent.setClass(this, EulaActivity.class);
        } else {
            intent.setClass(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestcode=" + requestCode + ", resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Register also finishes this screen, while the forgotten-password and trial screens open on
     * top of it; the trial launch sets is_trial to true.
     */
    @OnClick({R.id.btn_login, R.id.tv_forget_password, R.id.login_wechat, R.id.tv_register, R.id.tv_trial})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                attemptLogin2();
                break;
            case R.id.tv_forget_password: {
                Intent intent = new Intent();
                intent.setClass(this, ResetPasswordActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.login_wechat:
                loginWithWechat();
                break;
            case R.id.tv_register: {
                Intent intent = new Intent();
                intent.setClass(this, RegisterActivity.class);
                startActivity(intent);
                finish();
            }
            break;
            case R.id.tv_trial: {
                Intent intent = new Intent();
                intent.setClass(this, CollectActivity.class);
                intent.putExtra("is_trial", true);
                startActivity(intent);
            }
            break;
            default:
                break;
        }
    }

    /**
     * When show is true, the form is hidden and the progress bar shown; when false, the reverse.
     * Visibility is set both before the fade and in onAnimationEnd so that the end state matches
     * show. The WeChat icon and the split line change only when the fade ends.
     */
    public void showLoading(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        loginForm.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Pending messages are dropped first so none reach this finishing instance. The static handler
     * and WechatApiManager's registration are cleared only while they still point to this
     * instance's handler, so a newer LoginActivity that has already registered keeps its own.
     */
    @Override
    protected void onDestroy() {
        if (ownWechatHandler != null) {
            ownWechatHandler.removeCallbacksAndMessages(null);
        }
        if (wechatHandler == ownWechatHandler) {
            wechatHandler = null;
            WechatApiManager.getInstance().setHandler(null);
        }
        ownWechatHandler = null;
        super.onDestroy();
    }
}
