/*
 * Collects the user's status before a measurement and hands it to the measurement screens. Each
 * resume builds a new CollectStatus, and refreshUI draws it: the body state picks one of three
 * exercise icon sets, the feelings bit set drives the comfort and discomfort icons, and the exam
 * block shows either the entered values or only an add button. Icon clicks and the exam input
 * dialog write straight into collectStatus. Before any measurement dialog or activity opens, the
 * remark is copied in and the object is put into BleConstants.collectStatusByDevice under userId.
 * Five of the eight measurement buttons do this only after storage write permission is granted.
 */
package com.evremex.health.main.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.evremex.health.R;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.util.ToastHelper;
import com.evremex.health.core.CollectStatus;
import com.evremex.health.core.ExerciseState;
import com.evremex.health.core.BleConstants;
import com.evremex.health.core.SymptomType;
import com.evremex.health.main.activity.CollectCHDActivity;
import com.evremex.health.main.activity.CollectLungActivity;
import com.evremex.health.main.BaseFragment;
import com.evremex.health.main.dialog.BoCollectDialog;
import com.evremex.health.main.dialog.CollectPositionDialog;
import com.evremex.health.main.dialog.CollectLiteDialog;
import com.evremex.health.main.dialog.CollectLungDialog;
import com.evremex.health.main.dialog.ParamInputDialog;
import com.evremex.health.main.widget.SimpleTextWatcher;

import java.text.DecimalFormat;

public class CollectStatusFragment extends BaseFragment {

  private static final String TAG = "CollectStatusFragment";
  @BindView(R.id.tv_after_exercise)
  TextView tvAfterExercise;
  @BindView(R.id.tv_after_rest)
  TextView tvAfterRest;
  @BindView(R.id.tv_little_exercise)
  TextView tvLittleExercise;
  @BindView(R.id.tv_comfort)
  TextView tvComfort;
  /**
   * Id of the current user, read again on every resume by loadCollectStatus. It is the key under
   * which collectStatus is put into BleConstants.collectStatusByDevice before a measurement
   * starts.
   */
  private String userId;

  @BindView(R.id.tv_chest_discomfort)
  TextView tvChestDiscomfort;
  @BindView(R.id.tv_heart_discomfort)
  TextView tvHeartDiscomfort;
  @BindView(R.id.tv_head_discomfort)
  TextView tvHeadDiscomfort;
  @BindView(R.id.tv_others)
  TextView tvOthers;
  @BindView(R.id.rl_collect_status_add_bp)
  RelativeLayout rlCollectStatusAddBp;
  @BindView(R.id.rlCollectStatusAuxiliaryExamination)
  RelativeLayout rlCollectStatusAuxiliaryExamination;
  @BindView(R.id.rlCollectStatusBp)
  RelativeLayout rlCollectStatusBp;
  @BindView(R.id.tvCollectStatusSugarTitle)
  AppCompatTextView tvCollectStatusSugarTitle;

  @BindView(R.id.tvCollectStatusBp)
  AppCompatTextView tvCollectStatusBp;
  @BindView(R.id.tvCollectStatusSugar)
  AppCompatTextView tvCollectStatusSugar;
  @BindView(R.id.tvCollectStatusGhb)
  AppCompatTextView tvCollectStatusGhb;
  @BindView(R.id.tvCollectStatusBodyWeight)
  AppCompatTextView tvCollectStatusBodyWeight;
  @BindView(R.id.tv_auxiliary_exam_edit)
  TextView tvAuxiliaryExamEdit;
  @BindView(R.id.et_remark)
  EditText etRemark;

  /**
   * Working status for this visit, replaced by a new object on every resume. Click handlers and
   * the exam dialog change it in place, and this same reference is what gets stored in the shared
   * map. Every click handler dereferences it, so it must be set before any click is handled.
   */
  private CollectStatus collectStatus;
  /**
   * Exam input dialog, kept between opens. showCollectStatusDialog(true) drops it and builds a new
   * one, while showCollectStatusDialog(false) reuses it if present.
   */
  private ParamInputDialog statusDialog = null;

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_collect_status;
  }

  @Override
  protected void initData() {

  }

  @Override
  protected void initView(Bundle savedInstanceState) {
    // The watcher only swaps the remark background and warns. It never trims or blocks input, so
    // text over 100 characters stays in the field, and the toast repeats on every further change,
    // once for the 101st character and again for the 102nd.
    etRemark.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // s and the field's text hold the same content here, so this is a plain non-empty test.
        // Any text gives the top background, and clearing the field restores the edit background.
        if (!TextUtils.isEmpty(s.toString()) && !TextUtils.isEmpty(etRemark.getText().toString())) {
          etRemark.setBackgroundResource(R.drawable.bg_collect_status_remark_top);
          if (etRemark.getText().toString().length() > 100) {
            ToastHelper.showLong(getString(R.string.add_summary_too_long));
          }
        } else {
          etRemark.setBackgroundResource(R.drawable.bg_collect_status_remark_top_edit);
        }
      }
    });
  }

  @Override
  public void onResume() {
    Log.d(TAG, "onResume() called");
    // loadCollectStatus must run before refreshUI, because refreshUI reads the collectStatus it
    // creates. Both run before super.onResume().
    loadCollectStatus();
    refreshUI();
    super.onResume();
  }

  /**
   * Used when the chest bit is set: turns the comfort icon to its opt variant and the chest icon
   * to its ref variant. The heart, head and others icons are left as they are, so several set bits
   * can be shown by calling several of these per-symptom methods in turn.
   */
  private void applyComfortChestIcons() {
    tvComfort.setCompoundDrawablesWithIntrinsicBounds(null,
        ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_comfort_opt), null, null);
    tvChestDiscomfort
        .setCompoundDrawablesWithIntrinsicBounds(null,
            ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_discomfort_chest_ref), null, null);
  }

  /**
   * Comfort state: the comfort icon gets its ref variant and all four discomfort icons get their
   * opt variants. It is the only method that resets every feeling icon, so it is used whenever the
   * feelings value becomes the comfort value.
   */
  private void applyDiscomfortIcons() {
    tvComfort.setCompoundDrawablesWithIntrinsicBounds(null,
        ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_comfort_ref), null, null);
    tvChestDiscomfort
        .setCompoundDrawablesWithIntrinsicBounds(null,
            ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_discomfort_chest_opt), null, null);
    tvHeartDiscomfort
        .setCompoundDrawablesWithIntrinsicBounds(null,
            ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_discomfort_heart_opt), null, null);
    tvHeadDiscomfort
        .setCompoundDrawablesWithIntrinsicBounds(null,
            ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_discomfort_head_opt), null, null);
    tvOthers.setCompoundDrawablesWithIntrinsicBounds(null,
        ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_discomfort_other_opt), null, null);
  }


  /**
   * Head counterpart of applyComfortChestIcons: the comfort icon goes to opt and the head icon to
   * its refl variant. The other discomfort icons are untouched.
   */
  private void applyHeadIcons() {
    tvComfort.setCompoundDrawablesWithIntrinsicBounds(null,
        ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_comfort_opt), null, null);
    tvHeadDiscomfort
        .setCompoundDrawablesWithIntrinsicBounds(null,
            ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_discomfort_head_refl), null, null);
  }

  /**
   * Heart counterpart of applyComfortChestIcons: the comfort icon goes to opt and the heart icon
   * to its refl variant. The chest, head and others icons are untouched.
   */
  private void applyHeartIcons() {
    tvComfort.setCompoundDrawablesWithIntrinsicBounds(null,
        ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_comfort_opt), null, null);
    tvHeartDiscomfort
        .setCompoundDrawablesWithIntrinsicBounds(null,
            ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_discomfort_heart_refl), null, null);

  }

  /**
   * Others counterpart: the comfort icon goes to opt and the others icon to the other_refl
   * drawable. The remaining discomfort icons are untouched.
   */
  private void applyOthersIcons() {
    tvComfort.setCompoundDrawablesWithIntrinsicBounds(null,
        ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_comfort_opt), null, null);
    tvOthers.setCompoundDrawablesWithIntrinsicBounds(null,
        ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_other_refl), null, null);
  }

  /**
   * Each of the three exercise icon methods sets all three exercise icons and puts the opt variant
   * on exactly one of them, so a single call fully replaces the previous selection. Here the
   * exercise icon gets opt, and rest and little exercise get ref.
   */
  private void applyAfterExerciseIcons() {
    tvAfterExercise
        .setCompoundDrawablesWithIntrinsicBounds(null,
            ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_exercise_opt), null, null);
    tvAfterRest.setCompoundDrawablesWithIntrinsicBounds(null,
        ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_rest_ref), null, null);
    tvLittleExercise
        .setCompoundDrawablesWithIntrinsicBounds(null,
            ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_little_exercise_ref), null, null);
  }


  /**
   * Little exercise gets opt; exercise and rest get ref.
   */
  private void applyLittleExerciseIcons() {
    tvAfterExercise
        .setCompoundDrawablesWithIntrinsicBounds(null,
            ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_exercise_ref), null, null);
    tvAfterRest.setCompoundDrawablesWithIntrinsicBounds(null,
        ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_rest_ref), null, null);
    tvLittleExercise
        .setCompoundDrawablesWithIntrinsicBounds(null,
            ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_little_exercise_opt), null, null);
  }

  /**
   * Rest gets opt; exercise and little exercise get ref. applyBodyStatus also uses this set for
   * unknown codes.
   */
  private void applyAfterRestIcons() {
    tvAfterExercise
        .setCompoundDrawablesWithIntrinsicBounds(null,
            ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_exercise_ref), null, null);
    tvAfterRest.setCompoundDrawablesWithIntrinsicBounds(null,
        ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_rest_opt), null, null);
    tvLittleExercise
        .setCompoundDrawablesWithIntrinsicBounds(null,
            ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_little_exercise_ref), null, null);
  }

  /**
   * Starts every visit with a fresh collect status for the current user.
   */
  private void loadCollectStatus() {
    // userId is read again on every resume, so changing the current user between visits changes
    // the map key used by the measurement buttons.
    userId = CurrentUserPrefs.getInstance().getCurrentUserId();
    Log.d(TAG, "loadCollectStatus: curUserId  = " + userId);
    Log.d(TAG, "loadCollectStatus: curUserName  = " + CurrentUserPrefs.getInstance().getCurrentUserName());
    // The field is cleared and then rebuilt, so each call leaves a new CollectStatus holding its
    // constructor defaults. Body state, feelings, exam values and remark from the previous visit
    // are not carried into it, and refreshUI then draws those defaults.
    collectStatus = null;
    if (collectStatus == null) {
      collectStatus = new CollectStatus();
      Log.d(TAG, "loadCollectStatus: collectStatus  = " + collectStatus.toString());
    }
  }

  /**
   * Redraws every control from collectStatus: first the body state and feelings icons, then the
   * exam block, then the remark. The same visibility rule and formatting for the exam block appear
   * again in the exam dialog's confirm listener, so a change to one should be matched in the
   * other.
   */
  private void refreshUI() {
    Log.d(TAG, "refreshUI: collectStatus = " + (collectStatus == null ? "" : collectStatus.toString()));
    // A null status falls back to clearUI, which resets every control to its empty form.
    if (null == collectStatus) {
      clearUI();
      return;
    }

    applyBodyStatus(collectStatus.getBodyStatus());

    applyFeelings(collectStatus.getFeelings());

    // The exam block shows only when high pressure, pre-meal glucose, post-meal glucose, glycated
    // hemoglobin or weight is positive. Low pressure alone does not count, and when nothing counts
    // only the add button is shown.
    if (collectStatus.getBpHigh() <= 0 && !(collectStatus.getGlucosePreMeal() > 0)
        && !(collectStatus.getGlucosePostMeal() > 0) && !(collectStatus.getGlucoseGlycosylatedHemoglobin() > 0)
        && !(collectStatus.getBodyWeight() > 0)) {
      rlCollectStatusAuxiliaryExamination.setVisibility(View.GONE);
      rlCollectStatusAddBp.setVisibility(View.VISIBLE);
      tvAuxiliaryExamEdit.setVisibility(View.GONE);
    } else {
      rlCollectStatusAuxiliaryExamination.setVisibility(View.VISIBLE);
      // Each half of the pressure pair that is not positive shows the none string. High 120 with
      // low 0 gives 120, a slash, then the none text.
      String bpHighStr = collectStatus.getBpHigh() > 0 ? String.valueOf(collectStatus.getBpHigh()) : getString(R.string.none);
      String bpLowStr = collectStatus.getBpLow() > 0 ? String.valueOf(collectStatus.getBpLow()) : getString(R.string.none);
      tvCollectStatusBp.setText(bpHighStr + "/" + bpLowStr);

      // Only one glucose value is shown, and the title says which one. Pre-meal wins when both are
      // positive, and the default title and none text show when neither is.
      if (collectStatus.getGlucosePreMeal() > 0) {
        tvCollectStatusSugarTitle.setText(R.string.pre_meal);
        tvCollectStatusSugar.setText(collectStatus.getGlucosePreMeal() + getString(R.string.mol_per_liter));
      } else if (collectStatus.getGlucosePostMeal() > 0) {
        tvCollectStatusSugarTitle.setText(R.string.post_meal);
        tvCollectStatusSugar.setText(collectStatus.getGlucosePostMeal() + getString(R.string.mol_per_liter));
      } else {
        tvCollectStatusSugarTitle.setText(R.string.glucostaticrate_empty);
        tvCollectStatusSugar.setText(R.string.none);
      }

      // The stored value is a fraction. The .00% pattern multiplies by 100 and keeps two decimals,
      // so a stored 0.065 shows as 6.50%.
      if (collectStatus.getGlucoseGlycosylatedHemoglobin() > 0) {
        float ghbF = collectStatus.getGlucoseGlycosylatedHemoglobin();
        DecimalFormat decimalFormat = new DecimalFormat(".00%");
        String ghbStr = decimalFormat.format(ghbF);
        tvCollectStatusGhb.setText(ghbStr);
      } else {
        tvCollectStatusGhb.setText(R.string.none);
      }

      // The weight float is joined with the unit string in its default text form; 0 or less shows
      // the none text instead.
      String weightStr =
          collectStatus.getBodyWeight() > 0 ? collectStatus.getBodyWeight() + getString(R.string.unit_kg) : getString(R.string.none);
      tvCollectStatusBodyWeight.setText(weightStr);

      rlCollectStatusAddBp.setVisibility(View.GONE);
      tvAuxiliaryExamEdit.setVisibility(View.VISIBLE);
    }

    // An empty stored remark clears the field rather than leaving text typed earlier.
    if (!TextUtils.isEmpty(collectStatus.getRemark())) {
      etRemark.setText(collectStatus.getRemark());
    } else {
      etRemark.setText("");
    }

  }

  /**
   * Passing 0 to both icon methods shows the comfort icons. It also shows the after-rest icons
   * unless 0 is one of the exercise codes.
   */
  private void clearUI() {
    applyBodyStatus(0);
    applyFeelings(0);
    tvCollectStatusBp.setText("");
    tvCollectStatusSugar.setText("");
    tvCollectStatusGhb.setText("");
    tvCollectStatusBodyWeight.setText("");
    rlCollectStatusAuxiliaryExamination.setVisibility(View.GONE);
    rlCollectStatusAddBp.setVisibility(View.VISIBLE);
    tvAuxiliaryExamEdit.setVisibility(View.GONE);
    etRemark.setText("");
  }

  /**
   * Shows the feeling icons.
   *
   * @param feelings bit set: bit0 chest, bit1 heart, bit2 head, bit3 others; 0 means comfortable
   */
  private void applyFeelings(int feelings) {
    // Zero resets every icon through applyDiscomfortIcons. Otherwise each set bit calls its own
    // icon method, and icons of clear bits are not touched, so they keep whatever drawable they
    // had before. For example, 5 (binary 0101) runs only the chest and head methods.
    if (feelings == 0) {
      applyDiscomfortIcons();
    } else {
      if (((feelings >>> 0) & 1) == 1) {
        applyComfortChestIcons();
      }
      if (((feelings >>> 1) & 1) == 1) {
        applyHeartIcons();
      }
      if (((feelings >>> 2) & 1) == 1) {
        applyHeadIcons();
      }
      if (((feelings >>> 3) & 1) == 1) {
        applyOthersIcons();
      }
    }
  }

  /**
   * Shows the body status icons; unknown values show the after-rest state.
   *
   * @param bodyState body status code
   */
  private void applyBodyStatus(int bodyState) {
    if (bodyState == ExerciseState.AFTER_EXERCISE.getCode()) {
      applyAfterExerciseIcons();
    } else if (bodyState == ExerciseState.AFTER_REST.getCode()) {
      applyAfterRestIcons();
    } else if (bodyState == ExerciseState.LITTLE_EXERCISE.getCode()) {
      applyLittleExerciseIcons();
    } else {
      applyAfterRestIcons();
    }

  }

  /**
   * Picks the position dialog from the app's version name, compared after lowercasing. Names
   * starting with v2.1 get CollectPositionDialog and names starting with v2.0 get
   * CollectLiteDialog, so V2.0.3 opens the lite dialog. Any other version name returns without
   * showing anything, although the caller has already stored the status by then.
   */
  private void showCollectPosition() {
    Dialog dialog = null;
    String versionName = AppUtils.getAppVersionName();
    Log.d(TAG, "showCollectPosition: versionName = " + versionName);
    if (versionName.toLowerCase().startsWith("v2.1")) {
      dialog = new CollectPositionDialog(getActivity());
    } else if (versionName.toLowerCase().startsWith("v2.0")) {
      dialog = new CollectLiteDialog(getActivity());
    } else {
      return;
    }
    dialog.show();
  }

  /**
   * Returns -1 for text that is not a number. Every caller's range check rejects -1, because the
   * lowest accepted values are 0 or 1. Unparsable input therefore gets the same out-of-range toast
   * as a value that is too large.
   */
  private static float parseOrInvalid(String text) {
    try {
      return Float.parseFloat(text);
    } catch (NumberFormatException e) {
      return -1f;
    }
  }

  /**
   * Opens the exam input dialog; addValue true forces a new dialog and false reuses the last one.
   * The confirm listener is set again on each call. When every check passes, it writes the values
   * into collectStatus, updates the exam block and dismisses the dialog. Any failed check shows a
   * toast, focuses the field at fault and returns with the dialog still open.
   */
  private void showCollectStatusDialog(boolean addValue) {
    Log.d(TAG, "showCollectStatusDialog() called");
    if (statusDialog != null && addValue){
      statusDialog = null;
    }
    if (statusDialog == null) {
      statusDialog = new ParamInputDialog(getActivity());
    }
    // Fields are checked in a fixed order: pressure, glucose, hemoglobin, weight. Each one is
    // written into collectStatus as soon as it passes, so when a later field fails, the earlier
    // values have already changed on collectStatus even though the dialog stays open.
    statusDialog.setConfirmListener(confirmView -> {
      int bpHigh = 0;
      int bpLow = 0;
      float gap = 0.0f;
      float gba = 0.0f;
      float ghb = 0.0f;
      float weight = 0.0f;

      String highStr = statusDialog.firstEdit.getText().toString().trim();
      String lowStr = statusDialog.secondEdit.getText().toString().trim();
      // High and low pressure must both be given or both be left empty; either one alone is
      // rejected before any parsing.
      if (!TextUtils.isEmpty(highStr) && TextUtils.isEmpty(lowStr)) {
        ToastHelper.showLong(getString(R.string.bo_collect_high_blood_pressure_null_toast));
        statusDialog.secondEdit.requestFocus();
        return;
      }
      if (TextUtils.isEmpty(highStr) && !TextUtils.isEmpty(lowStr)) {
        ToastHelper.showLong(getString(R.string.bo_collect_low_blood_pressure_null_toast));
        statusDialog.firstEdit.requestFocus();
        return;
      }
      if (!TextUtils.isEmpty(highStr)) {
        // The text is parsed as a float and then truncated, so 120.7 is stored as 120. The
        // accepted range is 0 to 300 inclusive, and an empty field stores 0.
        bpHigh = (int) parseOrInvalid(highStr);
        if (bpHigh < 0 || bpHigh > 300) {
          ToastHelper.showLong(getString(R.string.bo_collect_invalid_high_blood_pressure) + "0, 300)");
          statusDialog.firstEdit.requestFocus();
          return;
        }
      }
      collectStatus.setBpHigh(bpHigh);
      if (!TextUtils.isEmpty(lowStr)) {
        // Low pressure accepts 0 to 200 inclusive. bpHigh has already been written by the time
        // this check can fail.
        bpLow = (int) parseOrInvalid(lowStr);
        if (bpLow < 0 || bpLow > 200) {
          ToastHelper.showLong(getString(R.string.bo_collect_invalid_low_blood_pressure) + "0, 200)");
          statusDialog.secondEdit.requestFocus();
          return;
        }
      }
      collectStatus.setBpLow(bpLow);

      String gapStr = statusDialog.thirdEdit.getText().toString().trim();
      // Glucose accepts 1 to 20 inclusive. Both glucose values are written on every confirm, so an
      // empty field clears any earlier glucose entry to 0.
      if (!TextUtils.isEmpty(gapStr)) {
        gap = parseOrInvalid(gapStr);
        if (gap < 1 || gap > 20) {
          ToastHelper.showLong(getString(R.string.collect_invalid_glucose_range) + 1.0f + ", " + 20.0f + ")");
          statusDialog.thirdEdit.requestFocus();
          return;
        } else {
          // One field feeds both glucose values. Option A keeps the entry as pre-meal, option B
          // moves it to post-meal, and with no option checked both are stored as 0. For example,
          // 6.5 with option B stores pre-meal 0 and post-meal 6.5.
          if (statusDialog.typeGroup.getCheckedRadioButtonId() == R.id.option_a_radio_button) {
            gba = 0.0f;
          } else if (statusDialog.typeGroup.getCheckedRadioButtonId() == R.id.option_b_radio_button) {
            gba = gap;
            gap = 0.0f;
          } else {
            gap = 0.0f;
            gba = 0.0f;
          }
        }
      }
      collectStatus.setGlucosePreMeal(gap);
      collectStatus.setGlucosePostMeal(gba);

      // glycated hemoglobin is entered in percent and stored as a fraction
      String ghbStr = statusDialog.fourthEdit.getText().toString().trim();
      if (!TextUtils.isEmpty(ghbStr)) {
        // Accepted input is 1 to 20 inclusive, so an entry of 6.5 is stored as 0.065. An empty
        // field stores 0, which clears an earlier value.
        ghb = parseOrInvalid(ghbStr);
        if (ghb < 1 || ghb > 20) {
          ToastHelper.showLong(getString(R.string.collect_invalid_ghb));
          statusDialog.fourthEdit.requestFocus();
          return;
        }
      }
      collectStatus.setGlucoseGlycosylatedHemoglobin(ghb / 100);

      String weightStr = statusDialog.fifthEdit.getText().toString().trim();
      if (!TextUtils.isEmpty(weightStr)) {
        // Weight accepts 0 to 200 inclusive. An entry of 0 is accepted but counts as absent, so it
        // shows the none text.
        weight = parseOrInvalid(weightStr);
        if (weight < 0 || weight > 200) {
          ToastHelper.showLong(getString(R.string.collect_invalid_weight));
          statusDialog.fifthEdit.requestFocus();
          return;
        }
      }
      collectStatus.setBodyWeight(weight);

      // Same emptiness rule as refreshUI, applied to the local values just validated. If nothing
      // positive was entered, the exam block is hidden, the add button comes back and the dialog
      // closes.
      if (bpHigh <= 0 && !(gap > 0) && !(gba > 0) && !(ghb > 0) && !(weight > 0)) {
        rlCollectStatusAuxiliaryExamination.setVisibility(View.GONE);
        rlCollectStatusAddBp.setVisibility(View.VISIBLE);
        tvAuxiliaryExamEdit.setVisibility(View.GONE);
        statusDialog.dismiss();
        return;
      }
      rlCollectStatusAuxiliaryExamination.setVisibility(View.VISIBLE);
      // The display below mirrors refreshUI. The one difference is that hemoglobin is formatted
      // from the percent input divided by 100, which gives the same text as the stored fraction:
      // 6.5 shows 6.50%.
      String bpHighStr = bpHigh > 0 ? String.valueOf(bpHigh) : getString(R.string.none);
      String bpLowStr = bpLow > 0 ? String.valueOf(bpLow) : getString(R.string.none);
      tvCollectStatusBp.setText(bpHighStr + "/" + bpLowStr);

      if (gap > 0) {
        tvCollectStatusSugarTitle.setText(R.string.pre_meal);
        tvCollectStatusSugar.setText(gap + getString(R.string.mol_per_liter));
      } else if (gba > 0) {
        tvCollectStatusSugarTitle.setText(R.string.post_meal);
        tvCollectStatusSugar.setText(gba + getString(R.string.mol_per_liter));
      } else {
        tvCollectStatusSugarTitle.setText(R.string.glucostaticrate_empty);
        tvCollectStatusSugar.setText(R.string.none);
      }

      if (ghb > 0) {
        DecimalFormat decimalFormat = new DecimalFormat(".00%");
        String ghbText = decimalFormat.format(ghb / 100);
        tvCollectStatusGhb.setText(ghbText);
      } else {
        tvCollectStatusGhb.setText(R.string.none);
      }

      String weightText = weight > 0 ? weight + getString(R.string.unit_kg) : getString(R.string.none);
      tvCollectStatusBodyWeight.setText(weightText);

      rlCollectStatusAddBp.setVisibility(View.GONE);
      tvAuxiliaryExamEdit.setVisibility(View.VISIBLE);

      Log.d(TAG, "showCollectStatusDialog: collect_status = " + collectStatus);
      statusDialog.dismiss();
    });

    statusDialog.show();
    // prefill the dialog with the values already entered
    if (collectStatus != null && collectStatus.getBpHigh() > 0 && collectStatus.getBpLow() > 0){
      statusDialog.firstEdit.setText(String.valueOf(collectStatus.getBpHigh()));
      statusDialog.secondEdit.setText(String.valueOf(collectStatus.getBpLow()));
    }
    if (collectStatus != null && collectStatus.getGlucosePreMeal() > 0){
      statusDialog.optionA.setChecked(true);
      statusDialog.thirdEdit.setText(String.valueOf(collectStatus.getGlucosePreMeal()));
    } else if (collectStatus != null && collectStatus.getGlucosePostMeal() > 0){
      statusDialog.optionB.setChecked(true);
      statusDialog.thirdEdit.setText(String.valueOf(collectStatus.getGlucosePostMeal()));
    }
    if (collectStatus != null && collectStatus.getGlucoseGlycosylatedHemoglobin() > 0){
      statusDialog.fourthEdit.setText(String.valueOf(collectStatus.getGlucoseGlycosylatedHemoglobin() * 100));
    }
    if (collectStatus != null && collectStatus.getBodyWeight() > 0){
      statusDialog.fifthEdit.setText(String.valueOf(collectStatus.getBodyWeight()));
    }
  }

  /**
   * Single click entry for the status icons, the exam controls and the measurement buttons.
   * Exercise icons set the body status, feeling icons toggle bits in the feelings value, the exam
   * controls open the input dialog, and each measurement button stores collectStatus in the shared
   * map before its dialog or activity opens.
   */
  @OnClick({R.id.tv_after_exercise, R.id.tv_after_rest, R.id.tv_little_exercise, R.id.tv_comfort,
      R.id.tv_chest_discomfort, R.id.tv_heart_discomfort, R.id.tv_head_discomfort, R.id.rl_collect_status_add_bp,
      R.id.tv_auxiliary_exam_edit, R.id.tv_others, R.id.csSugar, R.id.csHemoglobin,
      R.id.csRandomSugar, R.id.csElectrocardiography, R.id.csOgtt, R.id.csBiochemical,
      R.id.csUrineKetone,
      R.id.csPostExercise})
  public void onViewClicked(View view) {
    // Shared error listener for the permission requests below; it shows the Dexter error's enum
    // name in a toast.
    PermissionRequestErrorListener permissionRequestErrorListener =
        error -> ToastUtils.showLong(error.name());

    switch (view.getId()) {
      case R.id.tv_after_exercise:
        // Each exercise icon redraws and stores only when its code differs from the current one,
        // so tapping the already-chosen icon changes nothing.
        if (collectStatus.getBodyStatus() != ExerciseState.AFTER_EXERCISE.getCode()) {
          applyAfterExerciseIcons();
          collectStatus.setBodyStatus(ExerciseState.AFTER_EXERCISE.getCode());
        }
        break;
      case R.id.tv_after_rest:
        if (collectStatus.getBodyStatus() != ExerciseState.AFTER_REST.getCode()) {
          applyAfterRestIcons();
          collectStatus.setBodyStatus(ExerciseState.AFTER_REST.getCode());
        }
        break;
      case R.id.tv_little_exercise:
        if (collectStatus.getBodyStatus() != ExerciseState.LITTLE_EXERCISE.getCode()) {
          applyLittleExerciseIcons();
          collectStatus.setBodyStatus(ExerciseState.LITTLE_EXERCISE.getCode());
        }
        break;
      case R.id.tv_comfort:
        // Comfort replaces the whole value with the COMFORT code, dropping every discomfort bit at
        // once.
        if (collectStatus.getFeelings() != SymptomType.COMFORT.getCode()) {
          applyDiscomfortIcons();
          collectStatus.setFeelings(SymptomType.COMFORT.getCode());
        }
        break;
      case R.id.tv_chest_discomfort:
        // chest discomfort is bit0
        int feelingsChest = collectStatus.getFeelings();
        // Tapping toggles bit 0. Setting it ORs into the existing value, so other discomfort bits
        // stay, and clearing it with ~1 also keeps the others: 3 (chest and heart) becomes 2. All
        // icons are reset only when the result equals the COMFORT code. Otherwise just the chest
        // icon goes back to its opt variant.
        int chestBit = (feelingsChest >>> 0) & 1;
        if (chestBit == 0) {
          feelingsChest |= (1 << 0);
          collectStatus.setFeelings(feelingsChest);
          applyComfortChestIcons();
        } else {
          feelingsChest &= (~1);
          collectStatus.setFeelings(feelingsChest);
          if (feelingsChest == SymptomType.COMFORT.getCode()) {
            applyDiscomfortIcons();
          } else {
            tvChestDiscomfort.setCompoundDrawablesWithIntrinsicBounds(null,
                ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_discomfort_chest_opt), null, null);
          }
        }
        break;
      case R.id.tv_heart_discomfort:
        // heart discomfort is bit1
        int feelingsHeart = collectStatus.getFeelings();
        // Same toggle for bit 1 with mask ~2: 6 (heart and head) becomes 4 when heart is cleared,
        // and only the heart icon is switched back.
        int heartBit = (feelingsHeart >>> 1) & 1;
        if (heartBit == 0) {
          feelingsHeart |= (1 << 1);
          collectStatus.setFeelings(feelingsHeart);
          applyHeartIcons();
        } else {
          feelingsHeart &= (~2);
          collectStatus.setFeelings(feelingsHeart);
          if (feelingsHeart == SymptomType.COMFORT.getCode()) {
            applyDiscomfortIcons();
          } else {
            tvHeartDiscomfort.setCompoundDrawablesWithIntrinsicBounds(null,
                ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_discomfort_heart_opt), null, null);
          }
        }
        break;
      case R.id.tv_head_discomfort:
        // head discomfort is bit2
        int feelingsHead = collectStatus.getFeelings();
        // Same toggle for bit 2 with mask ~4: 7 becomes 3 when head is cleared.
        int headBit = (feelingsHead >>> 2) & 1;
        if (headBit == 0) {
          feelingsHead |= (1 << 2);
          collectStatus.setFeelings(feelingsHead);
          applyHeadIcons();
        } else {
          feelingsHead &= (~4);
          collectStatus.setFeelings(feelingsHead);
          if (feelingsHead == SymptomType.COMFORT.getCode()) {
            applyDiscomfortIcons();
          } else {
            tvHeadDiscomfort.setCompoundDrawablesWithIntrinsicBounds(null,
                ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_discomfort_head_opt), null, null);
          }
        }
        break;
      case R.id.tv_others:
        // other discomfort is bit3
        int feelingsOther = collectStatus.getFeelings();
        // Same toggle for bit 3 with mask ~8: 9 becomes 1 when others is cleared.
        int otherBit = (feelingsOther >>> 3) & 1;
        if (otherBit == 0) {
          feelingsOther |= (1 << 3);
          collectStatus.setFeelings(feelingsOther);
          applyOthersIcons();
        } else {
          feelingsOther &= (~8);
          collectStatus.setFeelings(feelingsOther);
          if (feelingsOther == SymptomType.COMFORT.getCode()) {
            applyDiscomfortIcons();
          } else {
            tvOthers.setCompoundDrawablesWithIntrinsicBounds(null,
                ContextCompat.getDrawable(getContext(), R.drawable.icon_collect_status_discomfort_other_opt), null, null);
          }
        }
        break;
      case R.id.rl_collect_status_add_bp:
        // The add button forces a fresh dialog, while the edit link in the next case reuses the
        // existing one.
        showCollectStatusDialog( true);
        break;
      case R.id.tv_auxiliary_exam_edit:
        showCollectStatusDialog(false);
        break;
      case R.id.csSugar:
        // Storage write permission is requested first. Only on grant is the flag recorded, the
        // trimmed remark copied into collectStatus and the status stored under userId, before the
        // position dialog chosen by app version opens. A denial shows a toast and records the flag
        // as false without storing anything.
        Dexter.withContext(getActivity())
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(new PermissionListener() {
              @Override
              public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                // dataManager is inherited; the permission result is recorded on it before the
                // status is stored.
                dataManager.setHasWriteExternalStoragePermission(true);
                collectStatus.setRemark(etRemark.getText().toString().trim());
                // The map entry is written before the dialog is created, so it is in place when
                // the next step opens.
                BleConstants.collectStatusByDevice.put(userId, collectStatus);
                showCollectPosition();
              }

              @Override
              public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                Log.d(TAG, "onPermissionDenied() called with: permissionDeniedResponse = [" +
                    permissionDeniedResponse + "]");
                ToastUtils.showShort(R.string.app_permission_denied);
                dataManager.setHasWriteExternalStoragePermission(false);
              }

              @Override
              public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest,
                  PermissionToken permissionToken) {

                Log.d(TAG, "onPermissionRationaleShouldBeShown() called with: permissionRequest = [" +
                    permissionRequest + "], permissionToken = [" + permissionToken + "]");

                // The rationale dialog settles the Dexter token on each of its exits. OK continues
                // the request, while Cancel and dismissing the dialog by back both cancel it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.app_permission_title);
                builder.setMessage(R.string.app_permission_rationale_message);
                builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                  dialog.dismiss();
                  permissionToken.cancelPermissionRequest();
                });
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                  dialog.dismiss();
                  permissionToken.continuePermissionRequest();
                });
                builder.setOnCancelListener(dialog -> permissionToken.cancelPermissionRequest());
                builder.show();
              }
            })
            .withErrorListener(permissionRequestErrorListener)
            .check();
        break;
      // Opens BoCollectDialog without any permission request, after storing the status the same
      // way.
      case R.id.csHemoglobin:
        collectStatus.setRemark(etRemark.getText().toString().trim());
        BleConstants.collectStatusByDevice.put(userId, collectStatus);
        new BoCollectDialog(getActivity()).show();
        break;
      case R.id.csRandomSugar:
        // Same permission flow as csSugar; on grant it stores the status and opens
        // CollectLungDialog with true.
        Dexter.withContext(getActivity())
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(new PermissionListener() {
              @Override
              public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                dataManager.setHasWriteExternalStoragePermission(true);
                collectStatus.setRemark(etRemark.getText().toString().trim());
                BleConstants.collectStatusByDevice.put(userId, collectStatus);
                new CollectLungDialog(getActivity(), true).show();
              }

              @Override
              public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                Log.d(TAG, "onPermissionDenied() called with: permissionDeniedResponse = [" +
                    permissionDeniedResponse + "]");
                ToastUtils.showShort(R.string.app_permission_denied);
                dataManager.setHasWriteExternalStoragePermission(false);
              }

              @Override
              public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest,
                  PermissionToken permissionToken) {

                Log.d(TAG, "onPermissionRationaleShouldBeShown() called with: permissionRequest = [" +
                    permissionRequest + "], permissionToken = [" + permissionToken + "]");

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.app_permission_title);
                builder.setMessage(R.string.app_permission_rationale_message);
                builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                  dialog.dismiss();
                  permissionToken.cancelPermissionRequest();
                });
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                  dialog.dismiss();
                  permissionToken.continuePermissionRequest();
                });
                builder.setOnCancelListener(dialog -> permissionToken.cancelPermissionRequest());
                builder.show();
              }
            })
            .withErrorListener(permissionRequestErrorListener)
            .check();
        break;
      // Both ids share one flow ending in CollectLungDialog with false. It differs from the
      // csRandomSugar case only in that flag.
      case R.id.csElectrocardiography:
      case R.id.csOgtt:
        Dexter.withContext(getActivity())
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(new PermissionListener() {
              @Override
              public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                dataManager.setHasWriteExternalStoragePermission(true);
                collectStatus.setRemark(etRemark.getText().toString().trim());
                BleConstants.collectStatusByDevice.put(userId, collectStatus);
                new CollectLungDialog(getActivity(), false).show();
              }

              @Override
              public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                Log.d(TAG, "onPermissionDenied() called with: permissionDeniedResponse = [" +
                    permissionDeniedResponse + "]");
                ToastUtils.showShort(R.string.app_permission_denied);
                dataManager.setHasWriteExternalStoragePermission(false);
              }

              @Override
              public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest,
                  PermissionToken permissionToken) {

                Log.d(TAG, "onPermissionRationaleShouldBeShown() called with: permissionRequest = [" +
                    permissionRequest + "], permissionToken = [" + permissionToken + "]");

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.app_permission_title);
                builder.setMessage(R.string.app_permission_rationale_message);
                builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                  dialog.dismiss();
                  permissionToken.cancelPermissionRequest();
                });
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                  dialog.dismiss();
                  permissionToken.continuePermissionRequest();
                });
                builder.setOnCancelListener(dialog -> permissionToken.cancelPermissionRequest());
                builder.show();
              }
            })
            .withErrorListener(permissionRequestErrorListener)
            .check();
        break;
      // No permission request here. The two CollectLungActivity cases differ only in the
      // lung_sample_rate extra: 2000 here and 8000 for csUrineKetone.
      case R.id.csBiochemical: {
        collectStatus.setRemark(etRemark.getText().toString().trim());
        BleConstants.collectStatusByDevice.put(userId, collectStatus);
        Intent intent = new Intent();
        intent.putExtra("lung_sample_rate", 2000);
        intent.setClass(getActivity(), CollectLungActivity.class);
        ActivityUtils.startActivity(intent);
        break;
      }
      case R.id.csUrineKetone: {
        collectStatus.setRemark(etRemark.getText().toString().trim());
        BleConstants.collectStatusByDevice.put(userId, collectStatus);
        Intent intent = new Intent();
        intent.putExtra("lung_sample_rate", 8000);
        intent.setClass(getActivity(), CollectLungActivity.class);
        ActivityUtils.startActivity(intent);
        break;
      }
      case R.id.csPostExercise:
        // Same permission flow; on grant it stores the status and starts CollectCHDActivity by
        // class, with no extras.
        Dexter.withContext(getActivity())
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(new PermissionListener() {
              @Override
              public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                dataManager.setHasWriteExternalStoragePermission(true);
                collectStatus.setRemark(etRemark.getText().toString().trim());
                BleConstants.collectStatusByDevice.put(userId, collectStatus);
                ActivityUtils.startActivity(CollectCHDActivity.class);
              }

              @Override
              public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                Log.d(TAG, "onPermissionDenied() called with: permissionDeniedResponse = [" +
                    permissionDeniedResponse + "]");
                ToastUtils.showShort(R.string.app_permission_denied);
                dataManager.setHasWriteExternalStoragePermission(false);
              }

              @Override
              public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest,
                  PermissionToken permissionToken) {

                Log.d(TAG, "onPermissionRationaleShouldBeShown() called with: permissionRequest = [" +
                    permissionRequest + "], permissionToken = [" + permissionToken + "]");

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.app_permission_title);
                builder.setMessage(R.string.app_permission_rationale_message);
                builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                  dialog.dismiss();
                  permissionToken.cancelPermissionRequest();
                });
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                  dialog.dismiss();
                  permissionToken.continuePermissionRequest();
                });
                builder.setOnCancelListener(dialog -> permissionToken.cancelPermissionRequest());
                builder.show();
              }
            })
            .withErrorListener(permissionRequestErrorListener)
            .check();
        break;
      default:
        break;
    }
  }

}
