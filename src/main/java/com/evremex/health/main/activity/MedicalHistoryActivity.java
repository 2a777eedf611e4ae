/*
 * Shows one user's stored medical images in a two-column staggered grid and lets the user take new
 * ones with the camera. The user id and data folder come from the launching intent. Each photo is
 * written to a file in that folder through a FileProvider uri, and a successful result saves a
 * MedicalImage row that points at the file. onResume reloads the user's rows so the grid shows the
 * new photo. The pending capture's timestamp and path survive activity recreation through the
 * saved instance state.
 */
package com.evremex.health.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.evremex.health.R;
import com.evremex.health.data.bean.MedicalImage;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.adapter.MedicalImageAdapter;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.DateFormatter;

import java.io.File;
import java.util.Date;
import java.util.List;

public class MedicalHistoryActivity extends BaseActivity {
  private static final String TAG = "MedicalHistoryActivity";

  @BindView(R.id.rv_medical_history)
  RecyclerView rvMedicalHistory;

  private List<MedicalImage> medicalImages;
  private MedicalImageAdapter imageAdapter;

  private String userId;
  private String dataFolder;
  private String timestamp;
  private String imagePath;
  /**
   * Starts false and is set true only when every requested permission is granted. The take-photo
   * button checks it before opening the camera.
   */
  private boolean cameraPermissionGranted = false;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_medical_history;
  }

  @Override
  protected void initView(Bundle savedInstanceState) {
    setTitleText(getString(R.string.show_medical_images));

    Intent intent = getIntent();
    // dataFolder is used as a plain path prefix with no separator added, so it must end with one
    // for photos to land inside it.
    userId = intent.getStringExtra("user_id");
    dataFolder = intent.getStringExtra("user_data_folder");
    // Restores the pending capture's timestamp and path, so a result that arrives after recreation
    // can still build its row.
    if (savedInstanceState != null) {
      timestamp = savedInstanceState.getString("timestamp");
      imagePath = savedInstanceState.getString("image_path");
    }
    Log.d(TAG, "initView: user_data_folder = " + dataFolder);
    // A failure here is only logged, and the screen still loads.
    boolean success = FileUtils.createOrExistsDir(dataFolder);
    if (!success) {
      AppLogger.errorTag(TAG, "cannot create the data folder: " + dataFolder);
    }

    Dexter.withContext(this)
        .withPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA")
        .withListener(new MultiplePermissionsListener() {
          @Override
          public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
            // OK continues the system request, while Cancel or dismissing the dialog cancels it,
            // so every path resolves the token.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MedicalHistoryActivity.this);
            dialogBuilder.setTitle(R.string.dialog_title_permission_denied);
            dialogBuilder.setMessage(R.string.dialog_content_camera_permission_denied);
            dialogBuilder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
              dialogInterface.dismiss();
              permissionToken.cancelPermissionRequest();
            });
            dialogBuilder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
              dialogInterface.dismiss();
              permissionToken.continuePermissionRequest();
            });
            dialogBuilder.setOnCancelListener(dialogInterface -> {
              permissionToken.cancelPermissionRequest();
            });
            dialogBuilder.show();
          }

          @Override
          public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
            // A denial that is not permanent leaves the flag unchanged, which means it stays false
            // unless a grant set it earlier.
            if (multiplePermissionsReport.areAllPermissionsGranted()) {
              cameraPermissionGranted = true;
            } else if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
              cameraPermissionGranted = false;
            }
          }
        })
        .withErrorListener(new PermissionRequestErrorListener() {
          @Override
          public void onError(DexterError dexterError) {
            ToastUtils.showLong(dexterError.name());
          }
        })
        .check();

    // The images load before the list is built, because the adapter is created with that list.
    loadMedicalImages();
    initMedicalHistoryList();
  }

  @Override
  protected boolean isLoginRequired() {
    return false;
  }

  @Override
  protected boolean isDisplayHomeAsUp() {
    return true;
  }

  private void loadMedicalImages() {
    // load the images by using user_id
    medicalImages = Select.from(MedicalImage.class)
        .where(Condition.prop("user_id").eq(userId))
        .list();
    Log.d(TAG, "initData: medicalImageList = " + medicalImages);
  }

  private void initMedicalHistoryList() {
    Log.d(TAG, "initMedicalHistoryList() called");
    rvMedicalHistory.setHasFixedSize(true);

    final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
    rvMedicalHistory.setLayoutManager(layoutManager);
    // Gives 6 dp on the left, right and bottom of each item; see SpacingItemDecoration.
    rvMedicalHistory.addItemDecoration(new SpacingItemDecoration(SizeUtils.dp2px(6)));
    imageAdapter = new MedicalImageAdapter(medicalImages);
    rvMedicalHistory.setAdapter(imageAdapter);
  }

  @Override
  protected void onActivityResult(int reqCode, int resultCode, Intent data) {
    super.onActivityResult(reqCode, resultCode, data);
    // Request code 1 matches the startActivityForResult call in onViewClicked. The id joins the
    // user id and capture timestamp; for example, user u1 and timestamp T give u1_T.
    if (Activity.RESULT_OK == resultCode && 1 == reqCode) {
      final String imgId = userId + "_" + timestamp;
      MedicalImage image = new MedicalImage();
      image.setImgId(imgId);
      image.setUserId(userId);
      image.setPath(imagePath);
      // The grid is not refreshed here. onResume runs after the result and reloads the rows.
      image.save();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("timestamp", timestamp);
    outState.putString("image_path", imagePath);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Queries the database again instead of reusing the field, so rows saved since the last load,
    // such as a new photo, appear.
    final List<MedicalImage> medicalImages = Select.from(MedicalImage.class)
        .where(Condition.prop("user_id").eq(userId))
        .list();
    imageAdapter.updateImages(medicalImages);
  }

  @OnClick(R.id.take_photo)
  public void onViewClicked() {
    // Stops here unless the permission callback has set the flag.
    if (!cameraPermissionGranted) {
      ToastUtils.showLong(R.string.show_camera_permission_denied);
      return;
    }
    // launch the camera.
    timestamp = DateFormatter.toTimestamp(new Date());
    // For example, folder /d/, user 7 and timestamp T give /d/ss_7_T.jpg.
    imagePath = dataFolder + "ss_" + userId + "_" + timestamp + ".jpg";
    // The authority must match a FileProvider configured for this path; otherwise getUriForFile
    // throws.
    final Uri imageUri = FileProvider.getUriForFile(this, "com.evremex.health.provider", new File(imagePath));
    Log.d(TAG, "onViewClicked: imageUri = " + imageUri.getPath().toString());
    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // With EXTRA_OUTPUT the camera writes the full image to the uri, so the result handler uses
    // the stored path rather than the returned data.
    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
    startActivityForResult(captureIntent, 1);
  }

  // Adds the same spacing to the left, right and bottom of every item.
  private class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public SpacingItemDecoration(int spacing) {
      this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      // No top offset is set. Neighbouring columns each add their own side spacing, so the gap
      // between two columns is twice the value: 6 dp gives 12 dp.
      outRect.left = spacing;
      outRect.right = spacing;
      outRect.bottom = spacing;
    }
  }
}
