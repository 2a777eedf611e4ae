/*
 * Launch screen that asks for storage and fine-location permissions, writes each outcome into the
 * shared dataManager, and then routes onward. When storage is granted, it first runs a background
 * pass while a progress dialog is shown. That pass gives the current account id to stored Feedback
 * and DiagnoseReport rows that lack one, and makes sure the app's data folder exists. The next
 * screen depends only on the location flag: DeviceListActivity if granted, otherwise
 * CheckUpdateActivity. This screen declares that no login is required.
 */
package com.evremex.health.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.FileUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.evremex.health.R;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.data.bean.DiagnoseReport;
import com.evremex.health.data.bean.Feedback;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.RxSchedulers;

import io.reactivex.Single;

import java.util.List;

public class LaunchActivity extends BaseActivity {
  private static final String TAG = "LaunchActivity";

  @Override
  protected boolean isLoginRequired() {
    return false;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_launch;
  }

  @Override
  protected void initView(Bundle savedInstanceState) {
    // Both permissions go into one Dexter request, which delivers a single combined report to
    // onPermissionsChecked.
    Dexter.withContext(this)
        .withPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION")
        .withListener(new MultiplePermissionsListener() {
          @Override
          public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
            Log.d(TAG, "onPermissionRationaleShouldBeShown() called with: list = [" + list + "], permissionToken = [" + permissionToken + "]");
            // The request is cancelled instead of showing a rationale. Dexter then reports the
            // permissions as denied through onPermissionsChecked, which goes on.
            permissionToken.cancelPermissionRequest();
          }

          @Override
          public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
            // Denied and granted lists are walked separately, and names are matched
            // case-insensitively. A permission that appears in neither list keeps whatever flag
            // dataManager already held.
            List<PermissionDeniedResponse> permissionDeniedResponses = multiplePermissionsReport.getDeniedPermissionResponses();
            for (PermissionDeniedResponse permissionDeniedResponse : permissionDeniedResponses) {
              Log.d(TAG, "Permission Denied: " + permissionDeniedResponse.getPermissionName() + ", isPermanentlyDenied() = " + permissionDeniedResponse.isPermanentlyDenied());
              if (permissionDeniedResponse.getPermissionName().equalsIgnoreCase("android.permission.WRITE_EXTERNAL_STORAGE")) {
                dataManager.setHasWriteExternalStoragePermission(false);
              }
              if (permissionDeniedResponse.getPermissionName().equalsIgnoreCase("android.permission.ACCESS_FINE_LOCATION")) {
                dataManager.setHasFineLocationPermission(false);
              }
            }

            List<PermissionGrantedResponse> permissionGrantedResponses = multiplePermissionsReport.getGrantedPermissionResponses();
            for (PermissionGrantedResponse permissionGrantedResponse : permissionGrantedResponses) {
              Log.d(TAG, "Permission Granted: " + permissionGrantedResponse.getPermissionName());
              if (permissionGrantedResponse.getPermissionName().equalsIgnoreCase("android.permission.WRITE_EXTERNAL_STORAGE")) {
                dataManager.setHasWriteExternalStoragePermission(true);
              }
              if (permissionGrantedResponse.getPermissionName().equalsIgnoreCase("android.permission.ACCESS_FINE_LOCATION")) {
                dataManager.setHasFineLocationPermission(true);
              }
            }
            // Routing starts only after both flags are written, because validatePermissions and
            // gotoNextPage read them back from dataManager.
            validatePermissions();
          }
        })
        .withErrorListener(new PermissionRequestErrorListener() {
          @Override
          public void onError(DexterError dexterError) {
            // This path only logs; it does not call validatePermissions.
            AppLogger.error("dexterError: " + dexterError.name());
          }
        })
        .check();
  }

  /**
   * Reads the storage flag just stored. Without storage, the data pass is skipped and routing
   * happens at once.
   */
  private void validatePermissions() {
    final boolean isWriteExternalStorageGranted = dataManager.hasWriteExternalStoragePermission();
    Log.d(TAG, "validatePermissions() called with: isWriteExternalStorageGranted = " + isWriteExternalStorageGranted);
    if (isWriteExternalStorageGranted) {    // update records without account and create the data folder in the background.
      // The callable does all database and file work; compose applies RxSchedulers.ioToMainSingle
      // to the chain before the dialog and result handlers.
      Single.fromCallable(() -> {
        // set the account_id to current user id (if account_id is empty).
        List<Feedback> feedbacks = Select.from(Feedback.class)
            .whereOr(Condition.prop("account_id").isNull(), Condition.prop("account_id").eq(""))
            .list();
        // The null checks let an empty or missing query result skip the loop.
        if (feedbacks != null) {
          for (Feedback feedback : feedbacks) {
            // Every row whose account_id is null or an empty string gets the same id from
            // AccountPrefs and is saved one at a time. The DiagnoseReport block below repeats this
            // for its own table.
            feedback.setAccountId(AccountPrefs.getInstance().getAccountId());
            feedback.save();
          }
        }
        // DiagnoseReport
        List<DiagnoseReport> reports = Select.from(DiagnoseReport.class)
            .whereOr(Condition.prop("account_id").isNull(), Condition.prop("account_id").eq(""))
            .list();
        if (reports != null) {
          for (DiagnoseReport report : reports) {
            report.setAccountId(AccountPrefs.getInstance().getAccountId());
            report.save();
          }
        }

        // creating the data folder.
        return FileUtils.createOrExistsDir(Environment.getExternalStorageDirectory().getPath() + "/WxHealth/data/");
      }).compose(RxSchedulers.ioToMainSingle())
          .doOnSubscribe(disposable -> showProgressDialog(getString(R.string.preparing_application_data)))
          .doFinally(() -> dismissProgressDialog())
          .subscribe(dirCreated -> {
            // The folder result dirCreated is not checked. Both success and error go to
            // gotoNextPage, so a failed data pass still moves on.
            gotoNextPage();
          }, throwable -> {
            AppLogger.error("prepare application data error: " + throwable.getMessage());
            gotoNextPage();
          });
    } else {
      gotoNextPage();
    }
  }

  private void gotoNextPage() {
    // For example, if storage was granted and location denied, the data pass runs first and this
    // then opens CheckUpdateActivity.
    final boolean isLocationPermissionGranted = dataManager.hasFineLocationPermission();
    Log.d(TAG, "gotoNextPage() called with: isLocationPermissionGranted = " + isLocationPermissionGranted);

    if (isLocationPermissionGranted) {
      Intent intent = new Intent();
      intent.setClass(this, DeviceListActivity.class);
      // The from_launch extra tells DeviceListActivity that it was started from this screen.
      intent.putExtra("from_launch", true);
      ActivityUtils.startActivity(intent);
    } else {
      ActivityUtils.startActivity(CheckUpdateActivity.class);
    }
    // finish drops the launch screen from the back stack, so pressing back on the next screen does
    // not return here.
    finish();
  }
}
