/*
 * Shows the settings screen. It restores four toggles from dataManager and saves each change
 * straight back, and it shows the stored serial number, firmware version and app version. Four
 * tappable rows are handled in one click method. The update row fetches the latest release over
 * Retrofit and RxJava, compares its version code with the installed one and may offer a download
 * link. The device-list row first removes matching system bonds for Bluetooth type 1 devices, then
 * wipes the stored device identity and hands over to DeviceListActivity. The only state kept
 * between calls is versionDisposable, which onDestroy disposes so a late reply cannot reach a
 * finished screen.
 */
package com.evremex.health.main.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.evremex.health.R;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.dialog.AlarmRangeDialog;
import com.evremex.health.server.api.CheckUpdateService;
import com.evremex.health.server.entity.FirImVersionAPI;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.RxSchedulers;
import com.evremex.health.util.ToastHelper;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.lang.reflect.Method;
import java.util.Set;

import io.reactivex.disposables.Disposable;

public class SettingsActivity extends BaseActivity {

    private static final String TAG = "SettingsActivity";

    @BindView(R.id.tv_setting_sn)
    TextView tvSettingSn;
    @BindView(R.id.tv_setting_app_current_version)
    TextView tvSettingAppCurrentVersion;
    @BindView(R.id.tv_setting_app_latest_version)
    TextView tvSettingAppLatestVersion;
    @BindView(R.id.tv_setting_fw_version)
    TextView tvSettingFwVersion;

    @BindView(R.id.tv_settings_8k_mode)
    TextView tv8kMode;
    @BindView(R.id.tv_settings_collect_infinitely)
    TextView tvCollectInfinitely;
    @BindView(R.id.tv_settings_ecg_filter)
    TextView tvECGFilter;

    @BindView(R.id.switch_settings_data_connect)
    SwitchMaterial switchDataConnect;
    @BindView(R.id.switch_settings_8k_mode)
    SwitchMaterial switchCollect8k;
    @BindView(R.id.switch_settings_collect_infinitely)
    SwitchMaterial switchCollectInfinitely;
    @BindView(R.id.switch_settings_ecg_filter)
    SwitchMaterial switchEcgFilter;
    @BindView(R.id.tv_settings_hr_warning)
    TextView tvHrWarning;

    /**
     * Holds the running version check so onDestroy can cancel it; each new check overwrites it.
     */
    private Disposable versionDisposable;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setTitleText(getString(R.string.settings_title));
        // Switch states are restored before the listeners below are attached, so restoring them
        // does not write the same values back into DevicePrefs.
        switchDataConnect.setChecked(dataManager.isSyncDuringDataConnect());
        switchCollect8k.setChecked(dataManager.isFirmwareSwitchToEightKMode());
        switchCollectInfinitely.setChecked(dataManager.isFirmwareSwitchToInfinitelyMode());
        switchEcgFilter.setChecked(dataManager.isEnableEcgFilter());

        // Each toggle writes through to DevicePrefs at once; there is no separate save step.
        switchDataConnect.setOnCheckedChangeListener((buttonView, isChecked) -> dataManager.setSyncDuringDataConnect(isChecked));
        switchCollect8k.setOnCheckedChangeListener((buttonView, isChecked) -> dataManager.setFirmwareSwitchToEightKMode(isChecked));
        switchCollectInfinitely.setOnCheckedChangeListener((buttonView, isChecked) -> dataManager.setFirmwareSwitchToInfinitelyMode(isChecked));
        switchEcgFilter.setOnCheckedChangeListener((buttonView, isChecked) -> dataManager.setEnableEcgFilter(isChecked));

        // Shows the identity saved when a device was last chosen; the device-list row resets these
        // values to empty strings.
        tvSettingSn.setText(dataManager.getFirmwareSerialNumber());
        tvSettingFwVersion.setText(dataManager.getFirmwareVersion());

        // This stored string is only displayed; the update check compares against the installed
        // version code from AppUtils instead.
        String currentVersionCode = dataManager.getAppVersion();
        tvSettingAppCurrentVersion.setText(currentVersionCode);

    }

    @Override
    protected boolean isDisplayHomeAsUp() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancelling also runs doFinally, so the progress dialog is dismissed even if the check
        // was still in flight.
        if (versionDisposable != null && !versionDisposable.isDisposed()) {
            versionDisposable.dispose();
        }
        super.onDestroy();
    }

    @OnClick({R.id.tv_settings_check_update, R.id.tv_settings_eula, R.id.tv_settings_device_list,
            R.id.tv_settings_hr_warning})
    public void onViewClicked(View view) {
        // Every case is reached through the debounced listeners set up in
        // SettingsActivity_ViewBinding.
        switch (view.getId()) {
            case R.id.tv_settings_check_update:
                if (!NetworkUtils.isConnected()) {
                    showLoadingDialog();
                } else {
                    checkAppVersion();
                }
                break;
            case R.id.tv_settings_eula:
                Intent eulaFromSettings = new Intent();
                eulaFromSettings.putExtra("from_login", false);
                eulaFromSettings.setClass(this, EulaActivity.class);
                startActivity(eulaFromSettings);
                break;
            case R.id.tv_settings_device_list:
                // Only stored type 1 needs system bonds cleared first; any other type goes
                // straight to the reset below.
                if (dataManager.getFirmwareBluetoothType() == 1) {
                    // bonded WX devices must be removed before another device can be chosen
                    if (!removeBondedWxDevice()) {
                        // If any matching bond could not be removed, the user is sent to the
                        // system Bluetooth settings to unpair by hand, and the return leaves the
                        // stored device untouched.
                        new LovelyStandardDialog(this)
                                .setCancelable(false)
                                .setTopColorRes(R.color.dialog_top_color)
                                .setButtonsColorRes(R.color.dialog_warning_color)
                                .setIcon(R.drawable.ic_bluetooth_bounded)
                                .setMessage(R.string.go_bluetooth_settings)
                                .setMessageGravity(Gravity.CENTER_HORIZONTAL)
                                .setPositiveButton(R.string.go_action,
                                        dialog -> startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS")))
                                .show();
                        return;
                    }
                }
                // Clears the stored identity and sets type 0, so the next device picked in
                // DeviceListActivity starts from a blank record. The finish call then removes
                // settings from the back stack.
                dataManager.setFirmwareBluetoothName("");
                dataManager.setFirmwareBluetoothAddress("");
                dataManager.setFirmwareSerialNumber("");
                dataManager.setFirmwareVersion("");
                dataManager.setFirmwareBluetoothType(0);
                Intent intent = new Intent();
                intent.setClass(this, DeviceListActivity.class);
                intent.putExtra("from_launch", false);
                ActivityUtils.startActivity(intent);
                finish();
                break;
            case R.id.tv_settings_hr_warning:
                showHrWarningSetting();
                break;
            default:
                break;
        }
    }

    private void showHrWarningSetting() {
        Log.d(TAG, "showHrWarningSetting() called");
        new AlarmRangeDialog(this).show();

    }

    private void checkAppVersion() {
        Log.d(TAG, "checkAppVersion() called");
        // A new Retrofit service is created from the shared CheckUpdateService.retrofit instance
        // on every check.
        CheckUpdateService service = CheckUpdateService.retrofit.create(CheckUpdateService.class);
        // The request runs on an I/O thread and delivers on the main thread; a progress dialog
        // covers it from subscription until success, error or disposal.
        versionDisposable = service.checkAppVersion("YOUR_FIR_IM_API_TOKEN")
                .compose(RxSchedulers.ioToMainSingle())
                .doOnSubscribe(d -> showProgressDialog(getString(R.string.checking)))
                .doFinally(() -> dismissProgressDialog())
                .subscribe(firImVersion -> {
                    // Stays 0 when the reported version is not an integer, such as "1.3", so the
                    // comparison below then never offers an update.
                    int lastVersionCode = 0;
                    try {
                        lastVersionCode = Integer.valueOf(firImVersion.version.trim());
                    } catch (NumberFormatException e) {
                        AppLogger.errorTag(TAG, "NumberFormatException: fir.im versionCode = " + firImVersion.version);
                    }
                    int currentVersionCode = AppUtils.getAppVersionCode();
                    AppLogger.debugTag(TAG, "App Current version: " + currentVersionCode);
                    AppLogger.debugTag(TAG, "App Latest version(fir.im): " + lastVersionCode);

                    // Compares integer version codes, not display names. An installed 12 against a
                    // reported " 13 " trims to 13, and 12 < 13 shows the dialog; an equal or lower
                    // code shows the up-to-date toast.
                    if (currentVersionCode < lastVersionCode) {
                        showUpdateDialog(firImVersion, this);
                    } else {
                        ToastHelper.showLong(getString(R.string.tips_latest_version));//version not need update
                    }
                }, throwable -> {//error
                    // Any failure of the request is shown as a connection problem, and nothing is
                    // retried.
                    ToastHelper.showLong(getString(R.string.check_net_connection));
                });
    }

    /**
     * Builds the title from two string resources, the reported name and the short version: name
     * "Health" with versionShort "1.3" gives "<new_version_found> Health, <tips_version>1.3". The
     * dialog cannot be cancelled, and its update button opens updateUrl with ACTION_VIEW so the
     * system chooses the app that handles it.
     */
    private void showUpdateDialog(FirImVersionAPI firImVersion, Context context) {
        StringBuilder builder = new StringBuilder();
        String versionMessage = builder.append(context.getString(R.string.new_version_found))
                .append(" ")
                .append(firImVersion.name)
                .append(", ")
                .append(context.getString(R.string.tips_version))
                .append(firImVersion.versionShort)
                .toString();

        final String updateUrl = firImVersion.updateUrl;

        new LovelyStandardDialog(this)
                .setCancelable(false)
                .setTopColorRes(R.color.dialog_top_color)
                .setButtonsColorRes(R.color.dialog_update_color)
                .setIcon(R.drawable.ic_update)
                .setTopTitleColor(R.color.dialog_update_title_color)
                .setTitle(versionMessage)
                .setMessage(firImVersion.changelog)
                .setPositiveButton(R.string.update_action, dialog -> {
                    Uri uri = Uri.parse(updateUrl);
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setData(uri);
                    context.startActivity(intent);
                })
                .show();

    }

    /**
     * Matches bonded devices by name only. A null device or an empty name gives false; otherwise
     * the lowercased name must equal the fixed name below or begin with "wx", so "WX-200" matches
     * and "AWX" does not.
     */
    private boolean isWxFirmWare(BluetoothDevice device) {
        Log.d(TAG, "isWxFirmWare() called with: device = [" + device.getName() + "]");
        if (device == null) {
            return false;
        }
        String deviceName = device.getName();
        return !StringUtils.isEmpty(deviceName) && (deviceName.toLowerCase().equals("amp'ed up!".toLowerCase()) ||
                deviceName.toLowerCase().startsWith("wx"));
    }

    /**
     * Returns true when there is no Bluetooth adapter, no bonded device, or when every matching
     * device was unbonded. It stops at the first failed removal and returns false, leaving any
     * later matches bonded.
     */
    private boolean removeBondedWxDevice() {
        Log.d(TAG, "removeBondedWxDevice() called");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return true;
        }
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        if (devices == null || devices.size() == 0) {
            return true;
        }
        for (BluetoothDevice device : devices) {
            if (isWxFirmWare(device)) {
                boolean result = removeBondedDevice(device);
                if (!result) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * removeBond is looked up by name at runtime because BluetoothDevice has no public method for
     * it. Any failure, whether the method is missing, access is refused or a null result fails to
     * unbox, is caught and returned as false.
     */
    private boolean removeBondedDevice(BluetoothDevice device) {
        Log.d(TAG, "removeBondedDevice() called with: device = [" + device + "]");
        try {
            Class<?> clazz = Class.forName("android.bluetooth.BluetoothDevice");
            Method method = clazz.getMethod("removeBond");
            boolean result = (Boolean) method.invoke(device);
            AppLogger.debugTag(TAG, "removeBond result = " + result);
            return result;
        } catch (Exception e) {
            AppLogger.errorTag(TAG, "cannot remove the bonded device:" + e.getMessage());
            return false;
        }
    }


}
