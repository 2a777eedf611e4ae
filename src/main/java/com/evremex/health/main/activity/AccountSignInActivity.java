/*
 * Signs a user in to the cloud account, either with an account name, phone number or email plus a
 * password, or through WeChat authorization, and then stores the account's user list and opens the
 * next screen. The password path runs onViewClicked → tryToLogin → checkAndLogin →
 * doLoginWenxinServer → fetchUserList → saveUserList → goToMainPage. The WeChat path starts in
 * tryToLoginWechatServer and continues through broadcasts handled by wechatResultReceiver, which
 * chains auth code, access token, account info and a background login. The outcome of that login
 * comes back as a SimpleTextHolder event to onMessageEvent, which either fetches the user list or
 * starts the phone-bind dialogs, which share phoneNumber and verifyCode. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.evremex.health.main.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.StringUtils;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.evremex.health.R;
import com.evremex.health.WxHealthApp;
import com.evremex.health.event.SimpleTextHolder;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.FrameEncoder;
import com.evremex.health.util.IntTypeAdapter;
import com.evremex.health.util.RxSchedulers;
import com.evremex.health.util.ToastHelper;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.core.Gender;
import com.evremex.health.core.SyncStatus;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.dialog.ClearableInputDialog;
import com.evremex.health.main.dialog.SearchDialog;
import com.evremex.health.main.view.ClearableEditText;
import com.evremex.health.main.widget.SimpleTextWatcher;
import com.evremex.health.server.ErrorCode;
import com.evremex.health.server.ErrorConsumer;
import com.evremex.health.server.HttpResponse;
import com.evremex.health.server.entity.LoginResponseData;
import com.evremex.health.server.entity.ResponseAccount;
import com.evremex.health.server.entity.UserListResponse;
import com.evremex.health.wxapi.WechatApiWrapper;
import com.evremex.health.wxapi.WechatCredentials;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.HttpException;

/**
 * 账号登录页面，支持登录到云端服务器或者微信服务器
 */
public class AccountSignInActivity extends BaseActivity {

    private static final String TAG = "SignInActivity";

    // 本页面接收的微信事件：认证码结果、访问令牌结果、微信账号信息结果
    private static final String EVENT_WECHAT_AUTH_RESULT = "wechat_auth_result";
    private static final String EVENT_WECHAT_ACCESS_TOKEN_RESULT = "wechat_access_token_result";
    private static final String EVENT_WECHAT_USER_INFO_RESULT = "wechat_user_info_result";

    /**
     * Accepts an account name, a phone number or an email address; its view tag, read in initView,
     * decides whether phone or email logins are allowed.
     */
    @BindView(R.id.et_account)
    ClearableEditText etAccount;
    @BindView(R.id.et_password)
    TextInputEditText etPassword;
    @BindView(R.id.tv_error_account)
    TextView tvErrorAccount;
    @BindView(R.id.tv_error_password)
    TextView tvErrorPassword;
    /**
     * Its checked state is mirrored into dataManager's license-agreed flag by the listener set in
     * initView.
     */
    @BindView(R.id.checkbox_eula)
    CheckBox checkBoxEula;
    @BindView(R.id.tv_signin_eula)
    TextView tvEula;
    @BindView(R.id.tv_signin_to_signup)
    TextView tvRedirectToSignup;
    @BindView(R.id.img_wechat)
    ImageView imgWechat;
    @BindView(R.id.btn_signin)
    Button btnSignin;

    /**
     * Opens a collection screen in trial mode, chosen by the firmware bluetooth type in
     * onViewClicked.
     */
    @BindView(R.id.btn_trial)
    Button btnTrial;

    /**
     * Kept so that reopening a dialog first dismisses the previous instance instead of stacking a
     * second one.
     */
    private SearchDialog phoneBindDialog;
    private ClearableInputDialog verifyCodeDialog;

    /**
     * Set by the phone-bind dialog and read later by the verify-code dialog, so the bind step must
     * run before the code step.
     */
    private String phoneNumber;
    private String verifyCode;

    private WechatApiWrapper wechatApi = WechatApiWrapper.getInstance();
    /**
     * Region tag taken from the account field: "cn" lets doLoginWenxinServer use phone login, "en"
     * email login; it is also handed to the reset-password screen.
     */
    private String accountTag;

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_signin_layout;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Prefill order is name, then phone, then email, and each branch also needs a saved
        // password; with no saved password both fields stay empty.
        String accountName = AccountPrefs.getInstance().getAccountName();
        String accountPhoneNumber = AccountPrefs.getInstance().getAccountPhoneNumber();
        String accountEmailAddress = AccountPrefs.getInstance().getAccountEmailAddress();
        String password = AccountPrefs.getInstance().getAccountPassword();
        if (!StringUtils.isEmpty(accountName) && !StringUtils.isEmpty(password)) {
            etAccount.setText(accountName);
            etPassword.setText(password);
        } else if (!StringUtils.isEmpty(accountPhoneNumber) && !StringUtils.isEmpty(password)) {
            etAccount.setText(accountPhoneNumber);
            etPassword.setText(password);
        } else if (!StringUtils.isEmpty(accountEmailAddress) && !StringUtils.isEmpty(password)) {
            etAccount.setText(accountEmailAddress);
            etPassword.setText(password);
        }
        // Each edit clears the matching error label, so a message from the last failed check does
        // not stay next to changed text.
        etAccount.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvErrorAccount.setText("");
            }
        });
        etPassword.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvErrorPassword.setText("");
            }
        });

        // The layout must give et_account a tag; getTag() returning null would make toString()
        // throw here.
        accountTag = etAccount.getTag().toString();
        Log.d(TAG, "initView: currentAccountTag = " + accountTag);

        // The whole EULA text is underlined; tapping it is handled in onViewClicked and opens
        // EulaActivity.
        SpannableString spannableString = new SpannableString(getString(R.string.eula));
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvEula.setText(spannableString);

        // The agreement flag is reset on every initView, so the user must tick the box again each
        // time this screen is built.
        dataManager.setLicenseAgreed(false);
        checkBoxEula.setChecked(false);
        checkBoxEula.setOnCheckedChangeListener((buttonView, isChecked) -> dataManager.setLicenseAgreed(isChecked));
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // The receiver listens for the three WeChat result actions; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps from reaching it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(EVENT_WECHAT_AUTH_RESULT);
        intentFilter.addAction(EVENT_WECHAT_ACCESS_TOKEN_RESULT);
        intentFilter.addAction(EVENT_WECHAT_USER_INFO_RESULT);
        registerReceiver(wechatResultReceiver, intentFilter,
                Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the call is guarded.
        try {
            unregisterReceiver(wechatResultReceiver);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Validates the typed number with FrameEncoder.isPhoneNumber; an invalid number only shows an
     * error and keeps the dialog open, a valid one is stored and a bind verification code is
     * requested.
     */
    private void showPhoneBindDialog() {
        if (phoneBindDialog != null) {
            phoneBindDialog.dismiss();
            phoneBindDialog = null;
        }
        phoneBindDialog = new SearchDialog(AccountSignInActivity.this);
        phoneBindDialog.setConfirmListener(v -> {
            String number = phoneBindDialog.searchInput.getText().toString().trim();
            if (!FrameEncoder.isPhoneNumber(number)) {
                phoneBindDialog.resultText.setText(R.string.wrong_phone_number);
            } else {
                phoneNumber = number;
                requestVerifyCodeForBind(phoneNumber);
                phoneBindDialog.dismiss();
            }
        });
        phoneBindDialog.show();
    }

    /**
     * A valid code starts the background login with the stored phoneNumber and this code; its
     * result arrives later in onMessageEvent, which dismisses the progress dialog shown here.
     */
    private void showVerifyCodeDialog() {
        if (verifyCodeDialog != null) {
            verifyCodeDialog.dismiss();
            verifyCodeDialog = null;
        }
        verifyCodeDialog = new ClearableInputDialog(AccountSignInActivity.this);
        verifyCodeDialog.setConfirmListener(v -> {
            String code = verifyCodeDialog.input.getText().toString().trim();
            if (!FrameEncoder.isVerifyCode(code)) {
                verifyCodeDialog.summaryView.setText(R.string.wrong_verify_code);
            } else {
                verifyCode = code;
                showProgressDialog(getString(R.string.signing_in));
                WechatApiWrapper.getInstance().loginInBackground(phoneNumber, verifyCode);
                verifyCodeDialog.dismiss();
            }
        });
        verifyCodeDialog.show();
    }

    private void checkAndLogin() {
        Log.d(TAG, "checkAndLogin() called");

        // Both values are trimmed, and the trimmed values are what the login request sends.
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        boolean isError = false;
        // Both fields are checked before anything returns, so both error texts can show at once.
        // Only an account name, a phone number or an email address reaches the server call.
        if (StringUtils.isEmpty(account)) {
            tvErrorAccount.setText(getString(R.string.enter_account));
            isError = true;
        } else if (!FrameEncoder.isAccountName(account) && !FrameEncoder.isPhoneNumber(account)
                && !FrameEncoder.isEmail(account)) {
            tvErrorAccount.setText(getString(R.string.account_error));
            isError = true;
        }

        if (StringUtils.isEmpty(password)) {
            tvErrorPassword.setText(getString(R.string.enter_password));
            isError = true;
        } else if (!FrameEncoder.isValidPassword(password)) {
            tvErrorPassword.setText(getString(R.string.password_error));
            isError = true;
        }

        if (!isError) {
            doLoginWenxinServer(account, password);
        }
    }

    /**
     * Picks one of three login endpoints from the account's form and accountTag. An all-digit
     * account never goes to the name endpoint because isNumeric excludes it; with tag "cn" it goes
     * to loginByPhone if it is a phone number, and with tag "en" only an email can match.
     */
    private void doLoginWenxinServer(String account, String password) {
        Log.d(TAG, "doLoginWenxinServer() called with: [" + account + "]");

        // Without a push registration id there is no device token to send, so the request is never built.
        if (StringUtils.isEmpty(dataManager.getJiguangPushRegistrationId())) {
            showWarningDialog(getString(R.string.wxcloud_not_setup_yet));
            return;
        }

        String host = dataManager.getJiguangPushRegistrationId();

        Single<HttpResponse<JsonObject>> loginSingle = null;
        if (!FrameEncoder.isNumeric(account) && FrameEncoder.isAccountName(account)) {
            Log.d(TAG, "doLoginWenxinServer: using account name");
            loginSingle = apiService.loginByAccountName(host, 1, account, password);
        } else if (accountTag.equalsIgnoreCase("cn") && FrameEncoder.isPhoneNumber(account)) {
            Log.d(TAG, "doLoginWenxinServer: using phone number");
            loginSingle = apiService.loginByPhone(host, 1, account, password);
        } else if (accountTag.equalsIgnoreCase("en") && FrameEncoder.isEmail(account)) {
            Log.d(TAG, "doLoginWenxinServer: using email");
            loginSingle = apiService.loginByEmail(host, 1, account, password);
        }

        // Reached when checkAndLogin accepted the account but no branch matched, for example an
        // email address typed while the tag is "cn".
        if (loginSingle == null) {
            Log.d(TAG, "doLoginWenxinServer: loginSingle is null");
            showWarningDialog(getString(2131821007));
            return;
        }

        // There is no doFinally here, so after a successful login the progress dialog is left up
        // for fetchUserList, whose doFinally calls dismissProgressDialog.
        loginSingle.compose(RxSchedulers.ioToMainSingle())
                .doOnSubscribe(disposable -> showProgressDialog(getString(R.string.signing_in)))
                .subscribe(response -> {
                            if (ErrorCode.ERROR_SUCCESS == response.getResultCode()) {
                                LoginResponseData responseData = null;
                                try {
                                    // A parse failure is only logged; fetchUserList still runs,
                                    // then using whatever account id AccountPrefs already held.
                                    responseData = new Gson().fromJson(response.getData(), LoginResponseData.class);
                                } catch (Exception e) {
                                    AppLogger.errorTag(TAG, "onNext: " + Log.getStackTraceString(e));
                                }

                                if (responseData != null) {
                                    ResponseAccount responseAccount = responseData.getAccount();
                                    AccountPrefs accountPrefs = AccountPrefs.getInstance();
                                    accountPrefs.setAccountId(responseAccount.getAccountId());
                                    accountPrefs.setAccountType(responseAccount.getAccountType());
                                    accountPrefs.setAccountName(responseAccount.getAccountName());
                                    accountPrefs.setAccountPhoneNumber(responseAccount.getPhoneNumber());
                                    accountPrefs.setAccountEmailAddress(responseAccount.getEmail());
                                }

                                fetchUserList();
                            } else {
                                AppLogger.errorTag(TAG, "onNext: login failed: " + response.getResultMessage());
                                // A rejected login clears the password field and maps the server's
                                // result code to a message in showLoginErrorMessage.
                                etPassword.setText("");
                                showLoginErrorMessage(response.getResultCode());
                            }
                        }, throwable -> {
                            // HttpException failures log the HTTP status and message, others the
                            // stack trace; both show the same generic request-failed warning.
                            String errorMessage;
                            if (throwable instanceof HttpException) {
                                HttpException httpException = (HttpException) throwable;
                                errorMessage = "login error, returns (" + httpException.code() + ": " + httpException.message() + ")";
                            } else {
                                errorMessage = "login exception: " + Log.getStackTraceString(throwable);
                            }
                            AppLogger.errorTag(TAG, errorMessage);

                            showWarningDialog(getString(R.string.request_failed));
                        }
                );
    }

    /**
     * Writes the server's user list to the local store and settles which user is current, keeping
     * CurrentUserPrefs in step with the stored users.
     */
    private void saveUserList(List<User> users) {
        Log.d(TAG, "doSaveUserList() called with: users = [" + users + "]");

        // The saved password is cleared once login has gone through, so the next initView finds no
        // password and leaves both fields empty.
        AccountPrefs.getInstance().setAccountPassword(null);

        // An empty or null list means the account has no users, so no current user can stay
        // selected.
        if (users == null || users.size() == 0) {
            CurrentUserPrefs.getInstance();
            CurrentUserPrefs.clear();
        } else {
            boolean isExistingCurrentUser = false;
            String currentUserId = CurrentUserPrefs.getInstance().getCurrentUserId();
            for (User user : users) {
                // Users that come from the server are marked as synced before being saved.
                user.setSyncStatus(SyncStatus.SYNCED.getValue());

                // 更新当前用户
                if (!StringUtils.isEmpty(currentUserId) && user.getUserId().equals(currentUserId)) {
                    user.setCurrentUser(true);
                    CurrentUserPrefs.getInstance().setCurrentUserName(user.getUserName());
                    isExistingCurrentUser = true;
                } else {
                    user.setCurrentUser(false);
                }

                // 创建默认保存数据文件夹
                String userGenderName = "";
                // Gender codes other than female and male leave the name part empty.
                if (user.getGender() == Gender.FEMALE.getCode()) {
                    userGenderName = WxHealthApp.getAppContext().getString(R.string.gender_female);
                } else if (user.getGender() == Gender.MALE.getCode()) {
                    userGenderName = WxHealthApp.getAppContext().getString(R.string.gender_male);
                }

                // A folder is built only when the stored value is empty or the text "null" in any
                // case. Example: user "Ann", female, age 30 gets external storage path +
                // "/WxHealth/data/Ann_" + the localized female label + "_30_/".
                if (StringUtils.isEmpty(user.getDataFolder())
                        || user.getDataFolder().toLowerCase().equals("null")) {
                    String storagePath = Environment.getExternalStorageDirectory().getPath() + "/WxHealth/data/";
                    String folder = storagePath + user.getUserName() + "_" + userGenderName + "_" + String.valueOf(user.getAge()) + "_/";
                    user.setDataFolder(folder);
                }

                user.save();
            }

            // 如果没有找到之前保存过的当前用户，选择本账号的第一个用户为当前用户
            if (!isExistingCurrentUser) {
                // Looks up users stored locally under the signed-in account id, which includes the
                // users just saved when their account_id matches; no ordering is given, so "first"
                // is whichever row the query returns.
                List<User> appUser = com.orm.query.Select.from(User.class)
                        .where(com.orm.query.Condition.prop("account_id")
                                .eq(AccountPrefs.getInstance().getAccountId()))
                        .limit("1")
                        .list();
                if (appUser != null && appUser.size() > 0) {
                    appUser.get(0).setCurrentUser(true);
                    appUser.get(0).save();
                    // Id, name and gender are all copied so CurrentUserPrefs describes the newly
                    // chosen user.
                    CurrentUserPrefs.getInstance().setCurrentUserId(appUser.get(0).getUserId());
                    CurrentUserPrefs.getInstance().setCurrentUserName(appUser.get(0).getUserName());
                    CurrentUserPrefs.getInstance().setCurrentUserGender(appUser.get(0).getGender());
                } else {
                    CurrentUserPrefs.getInstance();
                    CurrentUserPrefs.clear();
                }
            }
        }
    }

    /**
     * Success parses and saves the list, then opens the next screen; ERROR_USER_DOES_NOT_EXIST
     * opens the next screen directly; any other code shows a warning and stays here. A list that
     * fails to parse returns without navigating, and transport errors go to ErrorConsumer.
     */
    private void fetchUserList() {
        Log.d(TAG, "getUserList: ");

        String accountId = AccountPrefs.getInstance().getAccountId();
        apiService.getUserList(accountId)
                .compose(RxSchedulers.ioToMainSingle())
                .doOnSubscribe(disposable -> showProgressDialog(getString(R.string.fetching_user_list)))
                .doFinally(this::dismissProgressDialog)
                .subscribe(response -> {
                    Log.d(TAG, "getUserList: response = " + response.getResultMessage());
                    if (ErrorCode.ERROR_SUCCESS == response.getResultCode()) {
                        // 存储用户列表
                        UserListResponse userListResponse = null;

                        // Both int and Integer fields of the user list are read through
                        // IntTypeAdapter instead of Gson's default number handling.
                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(int.class, new IntTypeAdapter())
                                .registerTypeAdapter(Integer.class, new IntTypeAdapter())
                                .create();

                        try {
                            userListResponse = gson.fromJson(response.getData(), UserListResponse.class);
                        } catch (Exception e) {
                            AppLogger.errorTag(TAG, "onNext: " + Log.getStackTraceString(e));
                        }
                        if (userListResponse == null) {
                            return;
                        }
                        saveUserList(userListResponse.getUsers());
                    } else if (ErrorCode.ERROR_USER_DOES_NOT_EXIST == response.getResultCode()) {
                        // 没有用户列表，直接进入主页面
                    } else {
                        // 获取用户列表失败
                        Log.e(TAG, "get user list failed.");
                        showWarningDialog(getString(R.string.access_cloud_failed));
                        return;
                    }
                    // Reached only on success or when the account has no users; the other branches
                    // return before this.
                    goToMainPage();
                    finish();
                }, new ErrorConsumer());
    }

    /**
     * A first-time login opens QuickGuideActivity with the from_login extra set to true; otherwise
     * MainActivity opens.
     */
    private void goToMainPage() {
        Class<?> targetActivity;
        Intent intent = new Intent();
        if (dataManager.isFirstTimeLogin()) {
            targetActivity = QuickGuideActivity.class;
            intent.putExtra("from_login", true);
        } else {
            targetActivity = MainActivity.class;
        }

        intent.setClass(this, targetActivity);
        startActivity(intent);
        finish();
    }

    /**
     * Falls back to the generic login-failed text for any result code not listed; several codes
     * share one message.
     */
    private void showLoginErrorMessage(int resultCode) {
        String text = getString(R.string.login_failed);

        // 根据服务器返回的错误码显示提示
        switch (resultCode) {
            case ErrorCode.ERROR_SESSION_PLAIN_PASSWORD_MISS:
            case ErrorCode.ERROR_SESSION_PLAIN_PASSWORD_LENGTH_ERROR:
                text = getString(2131820790);
                break;
            case ErrorCode.ERROR_SESSION_ACCOUNT_NOT_EXIST:
                text = getString(2131820578);
                break;
            case ErrorCode.ERROR_SESSION_PASSWORD_NOT_MATCH:
                text = getString(2131820959);
                break;
            case ErrorCode.ERROR_SESSION_ACCOUNT_LOCKED:
                text = getString(2131820781);
                break;
            case ErrorCode.ERROR_SESSION_ACCOUNT_NAME_MISS:
            case ErrorCode.ERROR_SESSION_ACCOUNT_PHONE_NUMBER_MISS:
            case ErrorCode.ERROR_SESSION_ACCOUNT_EMAIL_MISS:
                text = getString(R.string.enter_account);
                break;
            case ErrorCode.ERROR_SESSION_ACCOUNT_NAME_FORMAT_ERROR:
                text = getString(R.string.login_account_name_invalid);
                break;
            case ErrorCode.ERROR_SESSION_ACCOUNT_PHONE_NUMBER_FORMAT_ERROR:
                text = getString(R.string.wrong_phone_number);
                break;
            case ErrorCode.ERROR_SESSION_ACCOUNT_EMAIL_FORMAT_ERROR:
            case ErrorCode.ERROR_SESSION_ACCOUNT_EMAIL_LEMGTH_TOO_LONG:
                text = getString(R.string.login_email_address_invalid);
                break;
            case ErrorCode.ERROR_SESSION_ACCOUNT_NOT_ACTIVATED:
                text = getString(2131820577);
                break;
        }

        showWarningDialog(text);
    }

    /**
     * A success code opens the verify-code dialog; any other code or a transport error shows the
     * same failure warning, so the bind flow stops there.
     */
    private void requestVerifyCodeForBind(String phoneNumber) {
        apiService.requestVerifyCodeForBindWechatAccount(phoneNumber)
                .compose(RxSchedulers.ioToMainSingle())
                .doOnSubscribe(disposable -> showProgressDialog(getString(R.string.sending_verification_code)))
                .doFinally(this::dismissProgressDialog)
                .subscribe(response -> {
                    AppLogger.infoTag(TAG, "request verification code success for " + phoneNumber + ", response = " + response.toString());
                    if (ErrorCode.ERROR_SUCCESS == response.getResultCode()) {
                        showVerifyCodeDialog();
                    } else {
                        showWarningDialog(getString(R.string.request_verification_code_failed));
                    }
                }, throwable -> {
                    AppLogger.errorTag(TAG, "request verification code failed: " + phoneNumber);
                    AppLogger.errorTag(TAG, Log.getStackTraceString(throwable));
                    showWarningDialog(getString(R.string.request_verification_code_failed));
                });
    }

    /**
     * Not cancelable, so the user has to press OK; pressing it only closes the dialog and does not
     * retry.
     */
    private void showRetryDialog() {
        new LovelyStandardDialog(this)
                .setCancelable(false)
                .setTopColorRes(R.color.colorPrimary)
                .setButtonsColorRes(R.color.black)
                .setIcon(R.drawable.ic_error_black_24dp)
                .setTitle(R.string.login_save_to_cloud_failed)
                .setMessage(R.string.login_hint_try_again_later)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Without a network connection the login checks never run.
     */
    private void tryToLogin() {
        Log.d(TAG, "tryToLogin() called");

        if (!NetworkUtils.isConnected()) {
            showLoadingDialog();
            return;
        }

        checkAndLogin();
    }

    private void tryToLoginWechatServer() {
        Log.d(TAG, "tryToLoginWechatServer() called");

        if (!NetworkUtils.isConnected()) {
            showLoadingDialog();
            return;
        }

        // Shows the progress dialog on subscribe and dismisses it when the 20-second timer ends,
        // so the dialog does not stay up indefinitely if no result broadcast arrives.
        Observable.timer(20, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showProgressDialog(getString(R.string.requesting_login)))
                .doFinally(this::dismissProgressDialog)
                .subscribe();

        // Without WeChat installed, the progress dialog just shown is dismissed at once and no
        // authorization request is sent.
        if (!WechatApiWrapper.isWechatInstalled()) {
            dismissProgressDialog();
            // 微信未安装
            showWarningDialog(getString(R.string.wechat_not_installed));
            return;
        }

        // From here the flow continues only in wechatResultReceiver, which handles the three
        // result actions.
        WechatApiWrapper.requestWechatLogin();
    }

    /**
     * Handles the three WeChat steps in order: the auth result asks for an access token, the token
     * result asks for account info, and the account-info result starts the background login.
     */
    private BroadcastReceiver wechatResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");

            String action = intent.getAction();
            if (EVENT_WECHAT_AUTH_RESULT.equalsIgnoreCase(action)) {
                // 获取微信授权认证码的结果
                dismissProgressDialog();

                // The auth code is stored in the shared static field before the error code is
                // checked, so every auth result overwrites it, with null if the extra is missing.
                WechatCredentials.authCode = intent.getStringExtra("wechat_auth_code");
                // 微信返回的错误码
                switch (intent.getIntExtra("wechat_error_code", -3)) {
                    case 0:
                        // 授权成功，获取访问令牌
                        wechatApi.requestAccessToken();
                        break;
                    case -4:
                        showWarningDialog(getString(R.string.wechat_login_denied));
                        break;
                    case -3:
                        showWarningDialog(getString(R.string.wechat_request_error));
                        break;
                    case -2:
                        showWarningDialog(getString(2131821137));
                        break;
                }
            } else if (EVENT_WECHAT_ACCESS_TOKEN_RESULT.equalsIgnoreCase(action)) {
                String token = intent.getStringExtra("wechat_access_token");
                Log.d(TAG, "onReceive: token empty = " + TextUtils.isEmpty(token));

                // An empty token ends the WeChat flow with a warning; a non-empty one moves on to
                // fetching the account info.
                if (!TextUtils.isEmpty(token)) {
                    // 获取微信账号信息
                    wechatApi.fetchAccountInfo();
                    showProgressDialog("获取帐号信息...");
                } else {
                    dismissProgressDialog();

                    // 登陆失败，无法获取微信访问令牌
                    showWarningDialog("登陆失败，无法获取微信访问令牌。");
                }
            } else if (EVENT_WECHAT_USER_INFO_RESULT.equalsIgnoreCase(action)) {
                // 获取微信用户信息后，尝试登录
                dismissProgressDialog();
                // The first login attempt sends empty phone and code values; if the result is
                // "phone has not been bond", onMessageEvent starts the bind dialogs, which repeat
                // this call with real values.
                wechatApi.loginInBackground("", "");
            }
        }
    };

    /**
     * Receives the text result of a background login on the main thread, matched
     * case-insensitively; text that matches none of the four cases only dismisses the progress
     * dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SimpleTextHolder msgEvent) {
        Log.d(TAG, "onMessageEvent() called with: msgEvent = [" + msgEvent.getText() + "]");

        dismissProgressDialog();
        String result = msgEvent.getText();
        if (result.equalsIgnoreCase("success")) {
            fetchUserList();
        } else if (result.equalsIgnoreCase("phone has not been bond")) {
            showPhoneBindDialog();
        } else if (result.equalsIgnoreCase("phone has no verify code")
                || result.equalsIgnoreCase("verify code is not correct")) {
            // A missing or wrong verification code shows a dialog with only an OK button; the user
            // restarts the WeChat login to try again.
            showRetryDialog();
        } else if (result.equalsIgnoreCase("failed")) {
            showWarningDialog(getString(R.string.login_failed));
        }
    }

    /**
     * Cases that return handle their click themselves; the rest set either intent or
     * targetActivity, and one of them is launched at the end.
     */
    @OnClick({R.id.tv_err_signin_password_forget, R.id.btn_signin, R.id.tv_signin_eula, R.id.tv_signin_to_signup, R.id.img_wechat, R.id.btn_trial})
    public void onViewClicked(View view) {
        Intent intent = null;
        Class<? extends Activity> targetActivity = null;
        switch (view.getId()) {
            case R.id.btn_signin:
                tryToLogin();
                return;
            case R.id.tv_err_signin_password_forget:
                intent = new Intent();
                intent.setClass(this, AccountResetPasswordActivity.class);
                // The reset-password screen gets the same region tag, so it applies the same
                // phone-or-email rule.
                intent.putExtra("account_tag", accountTag);
                break;
            case R.id.tv_signin_to_signup:
                targetActivity = AccountSignUpActivity.class;
                break;
            case R.id.tv_signin_eula:
                targetActivity = EulaActivity.class;
                break;
            case R.id.img_wechat:
                // Same device-token check as the password path, made before WeChat is contacted.
                if (StringUtils.isEmpty(dataManager.getJiguangPushRegistrationId())) {
                    showWarningDialog(getString(R.string.wxcloud_not_setup_yet));
                    return;
                }
                tryToLoginWechatServer();
                return;
            case R.id.btn_trial:
                Log.d(TAG, "onClick: " + dataManager.getFirmwareBluetoothType());
                // 0：无试用模块；1：采集模块试用；2：蓝牙采集模块试用
                if (dataManager.getFirmwareBluetoothType() == 0) {
                    ToastHelper.showLong(getString(R.string.app_no_trial_module));
                    return;
                } else {
                    intent = new Intent();
                    if (dataManager.getFirmwareBluetoothType() == 1) {
                        intent.setClass(this, CollectActivity.class);
                    } else if (dataManager.getFirmwareBluetoothType() == 2) {
                        intent.setClass(this, BleCollectActivity.class);
                    }
                    intent.putExtra("is_trial", true);
                }
                break;
            default:
                return;
        }

        // Each case that falls through to this point sets exactly one of intent or targetActivity.
        if (intent != null) {
            ActivityUtils.startActivity(intent);
        } else {
            ActivityUtils.startActivity(targetActivity);
        }
    }
}
