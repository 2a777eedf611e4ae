/*
 * Start-up gate that compares the installed version code with the latest one returned by a remote
 * version API, then routes the user on. No network, an unparsable version, a failed request, a
 * background activity or no newer version all lead straight to startNextActivity. Only a newer
 * version while the screen is in the foreground brings up a non-cancelable update dialog with a
 * download link. startNextActivity picks AccountSignInActivity or MainActivity from the stored
 * login cookie and its expiry, and finishes this screen in every branch.
 */
package com.evremex.health.main.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.StringUtils;
import com.evremex.health.R;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.server.api.CheckUpdateService;
import com.evremex.health.server.cookie.WxCookieStore;
import com.evremex.health.server.entity.FirImVersionAPI;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.RxSchedulers;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Locale;

import io.reactivex.disposables.Disposable;
import okhttp3.Cookie;

public class CheckUpdateActivity extends BaseActivity {
    private static final String TAG = "CheckUpdateActivity";
    private Disposable versionDisposable;

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_check_update;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Offline starts skip the version check entirely and go on to routing.
        if (NetworkUtils.isConnected()) {
            Log.d(TAG, "initView: start to check latest app version.");
            checkAppVersion();
        } else {
            startNextActivity();
        }
    }

    private void checkAppVersion() {
        Log.d(TAG, "checkAppVersion() called");
        String apiToken = "YOUR_FIR_IM_API_TOKEN";
        CheckUpdateService checkUpdateService = CheckUpdateService.retrofit.create(CheckUpdateService.class);
        versionDisposable = checkUpdateService.checkAppVersion(apiToken)
                .compose(RxSchedulers.ioToMainSingle())
                .doOnSubscribe(disposable -> showProgressDialog(getString(R.string.please_wait)))
                .doFinally(() -> dismissProgressDialog())
                .subscribe(
                        firImVersionAPI -> {
                            Log.d(TAG, "checkAppVersion: firImVersionAPI = " + firImVersionAPI.toString());
                            // 获取 FirImVersionAPI 根据其中 versionCode 和 当前的 versionCode 来判断，
                            // 是否需要更新
                            int latestVersionCode = 0;
                            try {
                                // The version field must be a plain integer build number after
                                // trimming: " 12 " gives 12, while "1.2" throws and the user goes
                                // on without an update prompt.
                                latestVersionCode = Integer.valueOf(firImVersionAPI.version.trim());
                            } catch (NumberFormatException e) {
                                AppLogger.errorTag(TAG, "NumberFormatException: fir.im versionCode = "
                                        + firImVersionAPI.version);
                                startNextActivity();
                                return;
                            }
                            int currentVersionCode = AppUtils.getAppVersionCode();
                            AppLogger.debugTag(TAG,"App Current version: " + currentVersionCode);
                            AppLogger.debugTag(TAG,"App Latest version(fir.im): " + latestVersionCode);
                            // Example: installed 11 and latest 12 shows the dialog, while
                            // installed 12 and latest 12 goes on. The foreground check keeps the
                            // dialog from being built while the screen is not visible.
                            if (isActivityForeground() && currentVersionCode < latestVersionCode) {
                                // 已经在前台即要进行UI操作!
                                showUpdateDialog(firImVersionAPI, this);
                            } else {
                                startNextActivity();
                            }
                        },
                        error -> {
                            // A request error is treated like "no update", so start-up still
                            // continues.
                            startNextActivity();
                        }
                );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Disposing here stops a late response from showing a dialog or starting another activity
        // after this screen is gone.
        if (versionDisposable != null && !versionDisposable.isDisposed()) {
            versionDisposable.dispose();
        }
        super.onDestroy();
    }

    private void showUpdateDialog(FirImVersionAPI firImVersionAPI, Context context) {
        Log.d(TAG, "showUpdateDialog: versionAPI = " + firImVersionAPI.toString());
        final String updateTitle = context.getString(R.string.local_app_name)
                + " " + firImVersionAPI.name
                + ", " + context.getString(R.string.app_latest_version)
                + firImVersionAPI.versionShort;
        final String changelog = firImVersionAPI.changelog;

        final String downloadUrl = firImVersionAPI.updateUrl;
        LovelyStandardDialog dialog = new LovelyStandardDialog(CheckUpdateActivity.this);
        // The dialog cannot be dismissed, and its only button opens the download page. This path
        // does not call startNextActivity.
        dialog.setCancelable(false);
        dialog.setTopColorRes(2131099655);
        dialog.setButtonsColorRes(2131099656);
        dialog.setIcon(R.drawable.ic_update);
        dialog.setTopTitleColor(2131099673);
        dialog.setTitle(updateTitle);
        dialog.setMessage(changelog);
        dialog.setPositiveButton(R.string.ok, v -> {
                    // 打开系统自带的浏览器, 去下载对应的安装包
                    Uri uri = Uri.parse(downloadUrl);
                    Intent it = new Intent();
                    it.setAction(Intent.ACTION_VIEW);
                    it.setData(uri);
                    // ACTION_VIEW with the update URL lets the system choose the app that handles
                    // the link, usually a browser.
                    context.startActivity(it);

                    dismissProgressDialog();
                });
        dialog.show();
    }

    /**
     * 启动下一个 Activity
     */

    private void startNextActivity() {
        // 登录账户的cookie没有过期就直接进入 MainActivity, 过期了就重新登录 AccountSignInActivity
        String cookieStr = AccountPrefs.getInstance().getWxCookie();
        // Three cases lead to sign-in: no stored cookie, a cookie that WxCookieStore cannot
        // decode, or one that has already expired.
        if (StringUtils.isEmpty(cookieStr)) {
            // 启动登录界面
            ActivityUtils.startActivity(AccountSignInActivity.class);
            finish();
        } else {
            // 如果 cookie 没有过期的话, 直接显示 MainActivity
            WxCookieStore wxCookieStore = new WxCookieStore();
            Cookie cookie = wxCookieStore.decodeCookie(cookieStr);
            if (cookie == null) {
                ActivityUtils.startActivity(AccountSignInActivity.class);
                finish();
                return;
            }
            // The formatter is used only for the two log lines that print the expiry and the
            // current time.
            final Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            AppLogger.infoTag(TAG,"cookie.expiresAt() = "+format.format(cookie.expiresAt()));
            long currentTimeMillis = System.currentTimeMillis();
            AppLogger.infoTag(TAG,"System.currentTimeMillis() = "+format.format(currentTimeMillis));
            // expiresAt and the clock are both epoch milliseconds, and a cookie that expires
            // exactly now counts as expired. Each branch finishes this screen, so Back does not
            // return to it.
            if (cookie.expiresAt() <= currentTimeMillis) {
                // 启动登录界面
                ActivityUtils.startActivity(AccountSignInActivity.class);
                finish();
            } else {
                ActivityUtils.startActivity(MainActivity.class);
                finish();
            }
        }
    }
}
