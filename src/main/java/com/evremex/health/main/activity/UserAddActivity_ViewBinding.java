/*
 * Wires UserAddActivity's fields and click handling to a view hierarchy. The constructor looks up
 * each required view under source, casts it to its field type and assigns it straight into the
 * activity, then loads the three string arrays from the same source's resources. The age,
 * profession, exercise-habit and save views all forward clicks to the single onClick method, which
 * tells them apart by view id. unbind clears every field and listener and may be called only once
 * per instance.
 */
package com.evremex.health.main.activity;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evremex.health.R;

public class UserAddActivity_ViewBinding implements Unbinder {
  private UserAddActivity target;

  private View viewUserAge;

  private View viewUserExerciseHabit;

  private View viewUserProfession;

  private View viewSave;

  /**
   * The required-view lookups fail when an id is absent from source, so every bound view must
   * exist in the layout; the quoted strings only name the field in that failure.
   */
  public UserAddActivity_ViewBinding(final UserAddActivity target, View source) {
    this.target = target;

    View view;
    target.etUserName = Utils.findRequiredViewAsType(source, R.id.et_user_name, "field 'etUserName'", EditText.class);
    view = Utils.findRequiredView(source, R.id.et_user_age, "field 'etUserAge' and method 'onClick'");
    target.etUserAge = Utils.castView(view, R.id.et_user_age, "field 'etUserAge'", EditText.class);
    viewUserAge = view;
    // DebouncingOnClickListener drops a click that follows another too quickly, so a double tap
    // cannot open two pickers or start two saves.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.etUserHeight = Utils.findRequiredViewAsType(source, R.id.et_user_height, "field 'etUserHeight'", EditText.class);
    target.etUserWeight = Utils.findRequiredViewAsType(source, R.id.et_user_weight, "field 'etUserWeight'", EditText.class);
    view = Utils.findRequiredView(source, R.id.et_user_profession, "field 'etUserProfession' and method 'onClick'");
    target.etUserProfession = Utils.castView(view, R.id.et_user_profession, "field 'etUserProfession'", EditText.class);
    viewUserProfession = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.et_user_exercise_habit, "field 'etUserExerciseHabit' and method 'onClick'");
    target.etUserExerciseHabit = Utils.castView(view, R.id.et_user_exercise_habit, "field 'etUserExerciseHabit'", EditText.class);
    viewUserExerciseHabit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.etUserMedicalHistory = Utils.findRequiredViewAsType(source, R.id.et_user_medical_history, "field 'etUserMedicalHistory'", EditText.class);
    target.etUserDrugUse = Utils.findRequiredViewAsType(source, R.id.et_user_drug_use, "field 'etUserDrugUse'", EditText.class);
    target.etUserAdmittingDiagnose = Utils.findRequiredViewAsType(source, R.id.et_user_admitting_diagnose, "field 'etUserAdmittingDiagnose'", EditText.class);
    target.etUserEcgStatus = Utils.findRequiredViewAsType(source, R.id.et_user_ecg_status, "field 'etUserEcgStatus'", EditText.class);
    target.radioMale = Utils.findRequiredViewAsType(source, R.id.radio_male, "field 'radioMale'", RadioButton.class);
    target.radioFemale = Utils.findRequiredViewAsType(source, R.id.radio_female, "field 'radioFemale'", RadioButton.class);
    // This id has no field; the view is kept only so unbind can remove its listener.
    view = Utils.findRequiredView(source, 2131297224, "method 'onClick'");
    viewSave = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });

    Context context = source.getContext();
    Resources res = context.getResources();
    // These array ids match the BindArray annotations and the items() resources used by the
    // activity's dialogs.
    target.resProfession = res.getStringArray(2130903042);
    target.resExercise = res.getStringArray(2130903041);
    target.resAge = res.getStringArray(2130903040);
  }

  @Override
  public void unbind() {
    UserAddActivity target = this.target;
    // Clearing target first makes a second unbind throw instead of touching the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etUserName = null;
    target.etUserAge = null;
    target.etUserHeight = null;
    target.etUserWeight = null;
    target.etUserProfession = null;
    target.etUserExerciseHabit = null;
    target.etUserMedicalHistory = null;
    target.etUserDrugUse = null;
    target.etUserAdmittingDiagnose = null;
    target.etUserEcgStatus = null;
    target.radioMale = null;
    target.radioFemale = null;

    // Listeners are detached so the views no longer hold the activity through these callbacks.
    viewUserAge.setOnClickListener(null);
    viewUserAge = null;
    viewUserProfession.setOnClickListener(null);
    viewUserProfession = null;
    viewUserExerciseHabit.setOnClickListener(null);
    viewUserExerciseHabit = null;
    viewSave.setOnClickListener(null);
    viewSave = null;
  }
}
