/*
 * Gives the app's screens a shared skeleton. onCreate sets the layout, fetches the prefs and a
 * Retrofit API proxy, locks portrait, binds views, sets up the toolbar and creates the progress
 * dialog before handing over to the subclass's initView. The resumed flag tracks whether the
 * screen is in front, and the error and progress dialogs consult it. onResume checks the stored
 * login cookie on screens that require login and forces a logout when it is missing. EventBus
 * registration spans onStart to onStop, so a CloseAllEvent finishes each registered screen.
 */
package com.evremex.health.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.StringUtils;
import com.evremex.health.R;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.data.bean.User;
import com.evremex.health.event.CloseAllEvent;
import com.evremex.health.main.activity.AccountSignInActivity;
import com.evremex.health.main.activity.UserAddActivity;
import com.evremex.health.main.dialog.TextConfirmDialog;
import com.evremex.health.main.dialog.WifiSettingsDialog;
import com.evremex.health.server.ApiService;
import com.evremex.health.server.RetrofitClient;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * One dialog per activity, reused for every message by showProgressDialog and hidden by
     * dismissProgressDialog.
     */
    protected ProgressDialog progressDialog;
    protected DevicePrefs dataManager;
    protected ApiService apiService;
    private Toolbar toolbar;
    private TextView titleView;
    /**
     * Starts true so that dialogs requested from onCreate or initView, before the first onResume,
     * pass the foreground check.
     */
    private boolean resumed = true;

    /**
     * The dialog cannot be cancelled, so the positive button is the only way out. It wipes the
     * stored account info and every User row, then opens sign-in as a fresh task and finishes this
     * screen.
     */
    private void showLogoutDialog() {
        new LovelyStandardDialog(this)
                .setCancelable(false)
                .setTopColorRes(2131099655)
                .setButtonsColorRes(2131099656)
                .setIcon(2131230870)
                .setTopTitleColor(2131099673)
                .setTitle(2131820857)
                .setMessage(2131820990)
                .setPositiveButton(2131820606, view -> {
                    // Clean up stored account info and users in app
                    AccountPrefs.getInstance().clear();
                    // deleteAll removes the users of every account, not only those of the
                    // signed-in one.
                    SugarRecord.deleteAll(User.class);

                    // Let user to re-login
                    Intent intent = new Intent();
                    intent.setClass(BaseActivity.this, AccountSignInActivity.class);
                    // start up the activity with a new task stack
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Clear any existing task
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // No transition animation
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // With NEW_TASK set, CLEAR_TASK drops every activity in the task, so Back
                    // cannot return to a signed-in screen.
                    startActivity(intent);

                    finish();
                }).show();
    }

    /**
     * Dismisses any progress dialog first so it does not sit over this one. The button opens the
     * system Bluetooth settings and finishes this screen, so returning from settings lands on the
     * screen before it.
     */
    protected void showBluetoothDialog() {
        dismissProgressDialog();
        new LovelyStandardDialog(this)
                .setCancelable(false)
                .setTopColorRes(2131099655)
                .setButtonsColorRes(2131099656)
                .setIcon(2131230979)
                .setTitle(getString(2131820592))
                .setTitleGravity(Gravity.CENTER_HORIZONTAL)
                .setMessage(getString(2131820778))
                .setPositiveButton(2131820735, view -> {
                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(intent);
                    finish();
                })
                .show();
    }

    /**
     * Can be called at any time: it does nothing when the dialog was never created or is already
     * hidden.
     */
    protected void dismissProgressDialog() {
        Log.d("BaseActivity", "dismissProgressDialog() called");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected abstract int getLayoutId();

    /**
     * If the layout has no view with id toolbar, action bar setup is skipped but the title text is
     * still applied. The action bar's own title is switched off, so the title appears only through
     * the title_text view.
     */
    protected void setupToolbar(String title) {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                // When enabled, the up arrow reaches onOptionsItemSelected as android.R.id.home
                // and acts as Back.
                if (isDisplayHomeAsUp()) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                } else {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }
        setTitleText(title);
    }

    protected abstract void initView(Bundle savedInstanceState);

    /**
     * True from onResume to onPause, and also before the first onResume because of the field's
     * initial value.
     */
    public boolean isActivityForeground() {
        return resumed;
    }

    protected boolean isDisplayHomeAsUp() {
        return false;
    }

    /**
     * Screens that work without sign-in override this to return false, so onResume never forces a
     * logout on them.
     */
    protected boolean isLoginRequired() {
        return true;
    }

    /**
     * Selects User rows whose account_id matches the stored account and whose user_id matches the
     * stored current user, and returns the first. When none match, it shows the non-cancelable
     * add-user dialog and returns null, so callers must check for null.
     */
    protected User getCurrentUser() {
        String accountId = AccountPrefs.getInstance().getAccountId();
        String currentUserId = CurrentUserPrefs.getInstance().getCurrentUserId();

        Select<User> query = Select.from(User.class);
        Condition accountCondition = Condition.prop("account_id");
        accountCondition.eq(accountId);
        Condition userCondition = Condition.prop("user_id");
        userCondition.eq(currentUserId);
        query.where(accountCondition, userCondition);

        List<User> users = query.list();

        if (users != null && users.size() > 0) {
            return users.get(0);
        } else {
            showUserAddDialog();
            return null;
        }
    }

    /**
     * Runs on the main thread. EventBus delivers it only to screens registered when the event is
     * posted, that is, between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseAll(CloseAllEvent event) {
        Log.d("BaseActivity", "CloseAllEvent: " + this.getClass().getSimpleName());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("BaseActivity", "onCreate: " + this.getClass().getSimpleName());
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind and setupToolbar look up views in it.
        setContentView(getLayoutId());

        dataManager = DevicePrefs.getInstance();
        // Each activity builds its own proxy from the shared Retrofit instance.
        apiService = RetrofitClient.getInstance().create(ApiService.class);

        // Set the screen orientation to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ButterKnife.bind(this);

        setupToolbar(getString(R.string.app_name));

        // Created before initView. showProgressDialog rebuilds it if it has become null.
        progressDialog = new ProgressDialog(this);
        initView(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        Log.d("BaseActivity", "onDestroy(): " + this.getClass().getSimpleName());
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Log.d("BaseActivity", "onPause(): " + this.getClass().getSimpleName());
        super.onPause();
        // Cleared after super.onPause, so error and progress dialogs are skipped from here until
        // the next onResume.
        resumed = false;
    }

    @Override
    public void onResume() {
        Log.d("BaseActivity", "onResume(): " + this.getClass().getSimpleName());
        super.onResume();
        resumed = true;

        if (isLoginRequired()) {
            // Checked on every resume. A missing or empty cookie shows the logout dialog, which
            // blocks the screen until the user signs in again.
            if (StringUtils.isEmpty(AccountPrefs.getInstance().getWxCookie())) {
                showLogoutDialog();
            }
        }
    }

    @Override
    public void onStart() {
        Log.d("BaseActivity", "onStart(): " + this.getClass().getSimpleName());
        super.onStart();
        // Must stay paired with the unregister call in onStop, because EventBus throws if the same
        // subscriber registers twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        Log.d("BaseActivity", "onStop(): " + this.getClass().getSimpleName());
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    protected void setTitleText(String title) {
        titleView = findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * When the screen is not in front, the message is dropped rather than queued. The only button
     * finishes the screen.
     */
    protected void showErrorDialog(String errorMessage) {
        if (!isActivityForeground()) {
            return;
        }
        dismissProgressDialog();

        new LovelyStandardDialog(this)
                .setCancelable(false)
                .setTopColorRes(2131099655)
                .setButtonsColorRes(2131099739)
                .setIcon(2131230979)
                .setMessage(errorMessage)
                .setMessageGravity(Gravity.CENTER_HORIZONTAL)
                .setNeutralButton(2131820735, view -> finish())
                .show();
    }

    protected void showTitledErrorDialog(String title, String errorMessage) {
        if (!isActivityForeground()) {
            return;
        }
        dismissProgressDialog();

        new LovelyStandardDialog(this)
                .setCancelable(false)
                .setTopColorRes(2131099655)
                .setButtonsColorRes(2131099656)
                .setIcon(2131230979)
                .setTitle(title)
                .setTitleGravity(Gravity.CENTER_HORIZONTAL)
                .setMessage(errorMessage)
                .setPositiveButton(2131820735, view -> finish())
                .show();
    }

    /**
     * Cannot be cancelled; its button starts UserAddActivity and finishes this screen.
     */
    protected void showUserAddDialog() {
        new LovelyStandardDialog(this)
                .setCancelable(false)
                .setTopColorRes(2131099655)
                .setButtonsColorRes(2131099656)
                .setIcon(2131230979)
                .setTitle(2131821084)
                .setMessage(2131820903)
                .setPositiveButton(2131820735, view -> {
                    ActivityUtils.startActivity(UserAddActivity.class);
                    finish();
                })
                .show();
    }

    protected void showLoadingDialog() {
        // Creates and shows a new dialog on each call and keeps no reference, so this class cannot
        // dismiss it.
        WifiSettingsDialog dlg = new WifiSettingsDialog(BaseActivity.this);
        dlg.show();
    }

    protected void showProgressDialog(String msg) {
        Log.d("BaseActivity", "showProgressDialog() called with: msg = [" + msg + "]");
        // Skipped and only logged when the screen is not in front or is finishing. The dialog is
        // not cancelable, so it stays up until dismissProgressDialog is called.
        if (isActivityForeground() && !isFinishing()) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            Log.d("BaseActivity", "showProgressDialog: isActivityForeground return false.");
        }
    }

    protected void showWarningDialog(String warningMessage) {
        Log.d("BaseActivity", "showWarningDialog() called with: message = [" + warningMessage + "]");
        dismissProgressDialog();
        TextConfirmDialog dlg = new TextConfirmDialog(this, warningMessage);
        dlg.show();
    }
}
