/*
 * Shows a form for creating or editing one User profile, validates the entries, sends them to the
 * server and saves locally only after the server accepts them. initView looks up a User by the
 * "user_id" intent extra and fills the form. Whether the user field is null then decides if
 * doSaveUser takes the create path (addUserToServer) or the update path (updateUserToServer). Age,
 * profession and exercise habit are picked from single-choice dialogs backed by the bound string
 * arrays. Age is shown as a range label but stored as a number. Server callbacks run on the main
 * thread, and the subscription is kept in saveDisposable so onDestroy can cancel it.
 */
package com.evremex.health.main.activity;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import butterknife.BindArray;
import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.evremex.health.R;
import com.evremex.health.WxHealthApp;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.ToastHelper;
import com.evremex.health.core.BleConstants;
import com.evremex.health.core.Gender;
import com.evremex.health.core.JsonSerializers;
import com.evremex.health.core.SyncStatus;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.server.ErrorCode;
import com.evremex.health.server.HttpResponse;
import com.evremex.health.server.RetrofitClient;
import com.evremex.health.server.api.UserService;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.regex.Pattern;

public class UserAddActivity extends BaseActivity {

    @BindView(R.id.et_user_name)
    EditText etUserName;
    @BindView(R.id.et_user_age)
    EditText etUserAge;
    @BindView(R.id.et_user_height)
    EditText etUserHeight;
    @BindView(R.id.et_user_weight)
    EditText etUserWeight;
    @BindView(R.id.et_user_profession)
    EditText etUserProfession;
    @BindView(R.id.et_user_exercise_habit)
    EditText etUserExerciseHabit;
    @BindView(R.id.et_user_medical_history)
    EditText etUserMedicalHistory;
    @BindView(R.id.et_user_drug_use)
    EditText etUserDrugUse;
    @BindView(R.id.et_user_admitting_diagnose)
    EditText etUserAdmittingDiagnose;
    @BindView(R.id.et_user_ecg_status)
    EditText etUserEcgStatus;
    @BindView(R.id.radio_male)
    RadioButton radioMale;
    @BindView(R.id.radio_female)
    RadioButton radioFemale;

    /**
     * Bound from the same array resource that showAgeDialog passes to items(), so a dialog index
     * always picks the matching label here. getAgeRange and parseAgeValue assume at least nine
     * entries, indexes 0 to 8.
     */
    @BindArray(2130903040)
    String[] resAge;
    /**
     * Same array resource that showExerciseDialog lists, so its selection index reads this array
     * directly.
     */
    @BindArray(2130903041)
    String[] resExercise;
    /**
     * Same array resource that showProfessionDialog lists, so its selection index reads this array
     * directly.
     */
    @BindArray(2130903042)
    String[] resProfession;

    /**
     * Null until initView finds a stored row or doSaveUser creates one, and doSaveUser treats null
     * as create. Once doSaveUser has assigned a new User, later saves in this screen take the
     * update path with that same object.
     */
    private User user;
    private UserService userService = RetrofitClient.getInstance().create(UserService.class);
    /**
     * Holds the latest server call so onDestroy can dispose it; onSubscribe overwrites it for each
     * add or update, including the add that updateUserToServer falls back to.
     */
    private Disposable saveDisposable;

    @Override
    protected int getLayoutId() {
        return 2131492918;
    }

    /**
     * Fills the form only when a matching local User exists. Otherwise the fields keep their
     * layout defaults and user stays null, which makes doSaveUser take the create path.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        setTitleText(getString(2131821103));

        String userId = getIntent().getStringExtra("user_id");
        Log.d("UserAddActivity", "initView: user_id = " + userId);

        // A missing or empty id leaves the form in create mode with user still null.
        if (!StringUtils.isEmpty(userId)) {
            // When several rows share the user_id, only the first one returned is used.
            List<User> users = SugarRecord.find(User.class, "user_id = ? ", userId);
            if (users != null && users.size() > 0) {
                user = users.get(0);
                Log.d("UserAddActivity", "initView: user = " + user.toString());

                // Replaces the title set above, marking edit mode.
                setTitleText(getString(2131821109));

                etUserName.setText(user.getUserName());
                // Each setSelection with the text length puts the cursor at the end of the filled
                // text.
                etUserName.setSelection(user.getUserName().length());

                // Turns the stored number back into a range label; getAgeRange explains why stored
                // values map back to the same label.
                String userAge = getAgeRange(user.getAge());
                etUserAge.setText(userAge);
                etUserAge.setSelection(userAge.length());

                // A gender code that matches neither constant leaves both radio buttons as the
                // layout set them.
                if (user.getGender() == Gender.FEMALE.getCode()) {
                    radioFemale.setChecked(true);
                    radioMale.setChecked(false);
                } else if (user.getGender() == Gender.MALE.getCode()) {
                    radioFemale.setChecked(false);
                    radioMale.setChecked(true);
                }

                // Non-positive heights are shown as an empty field, so the -1 that doSaveUser
                // stores for a blank height round-trips as blank.
                if (user.getHeight() > 0) {
                    String height = String.valueOf(user.getHeight());
                    etUserHeight.setText(height);
                    etUserHeight.setSelection(height.length());
                }

                if (user.getWeight() > 0) {
                    String weight = String.valueOf(user.getWeight());
                    etUserWeight.setText(weight);
                    etUserWeight.setSelection(weight.length());
                }

                etUserProfession.setText(user.getProfession());
                etUserProfession.setSelection(user.getProfession().length());

                etUserExerciseHabit.setText(user.getExerciseHabit());
                etUserExerciseHabit.setSelection(user.getExerciseHabit().length());

                etUserMedicalHistory.setText(user.getMedicalHistory());
                etUserMedicalHistory.setSelection(user.getMedicalHistory().length());

                etUserDrugUse.setText(user.getDrugUseStatus());
                etUserDrugUse.setSelection(user.getDrugUseStatus().length());

                etUserAdmittingDiagnose.setText(user.getAdmittingDiagnose());
                etUserAdmittingDiagnose.setSelection(user.getAdmittingDiagnose().length());

                etUserEcgStatus.setText(user.getEcgStatus());
                etUserEcgStatus.setSelection(user.getEcgStatus().length());
            }
        }
    }

    /**
     * Maps a stored age to one of resAge[0] to resAge[8] by bands; an age of 0 or below matches no
     * branch and yields resAge[1]. Example: 35 falls in 30 to 39 and gives resAge[3]. Each value
     * parseAgeValue returns (5, 10, 15, 30, 40, 50, 60, 70, 81) lands back on the index it came
     * from, so save and reload keep the same label.
     */
    private String getAgeRange(int age) {
        String age_range = resAge[1];
        if (age > 0 && age < 6) {
            age_range = resAge[0];
        } else if (age >= 6 && age < 15) {
            age_range = resAge[1];
        } else if (age >= 15 && age < 30) {
            age_range = resAge[2];
        } else if (age >= 30 && age < 40) {
            age_range = resAge[3];
        } else if (age >= 40 && age < 50) {
            age_range = resAge[4];
        } else if (age >= 50 && age < 60) {
            age_range = resAge[5];
        } else if (age >= 60 && age < 70) {
            age_range = resAge[6];
        } else if (age >= 70 && age < 80) {
            age_range = resAge[7];
        } else if (age >= 80) {
            age_range = resAge[8];
        }
        return age_range;
    }

    // an age range that matches no entry maps to 15
    private int parseAgeValue(String age_range) {
        // Converts a label to a representative age for storage, ignoring case: 5, 10, the lower
        // bound of each later band, and 81 for the last. Example: resAge[3] gives 30, which
        // getAgeRange turns back into resAge[3].
        int age = 15;
        if (age_range.equalsIgnoreCase(resAge[0])) {
            age = 5;
        } else if (age_range.equalsIgnoreCase(resAge[1])) {
            age = 10;
        } else if (age_range.equalsIgnoreCase(resAge[2])) {
            age = 15;
        } else if (age_range.equalsIgnoreCase(resAge[3])) {
            age = 30;
        } else if (age_range.equalsIgnoreCase(resAge[4])) {
            age = 40;
        } else if (age_range.equalsIgnoreCase(resAge[5])) {
            age = 50;
        } else if (age_range.equalsIgnoreCase(resAge[6])) {
            age = 60;
        } else if (age_range.equalsIgnoreCase(resAge[7])) {
            age = 70;
        } else if (age_range.equalsIgnoreCase(resAge[8])) {
            age = 81;
        }
        return age;
    }

    private void showAgeDialog() {
        // The dialog starts on the first entry when the field text matches no label, for example
        // when the field is empty.
        int age_index = 0;

        String age_range = etUserAge.getText().toString().trim();
        for (int i = 0; i < resAge.length; i++) {
            if (age_range.equals(resAge[i])) {
                age_index = i;
                break;
            }
        }

        // The list uses the same resource as resAge, so which indexes resAge directly; the chosen
        // label is written into the field and the dialog is closed explicitly.
        new MaterialDialog.Builder(this).title(2131821083).titleGravity(GravityEnum.CENTER).titleColorRes(2131099656)
                .items(2130903040).itemsColorRes(2131099673).itemsCallbackSingleChoice(age_index, (dialog, view, which, text) -> {
            etUserAge.setText(resAge[which]);
            dialog.dismiss();
            return true;
        }).show();
    }

    private void showProfessionDialog() {
        // Same preselection rule as the age dialog: the index of the matching resProfession entry,
        // or 0 if none matches.
        int index = 0;

        String profession = etUserProfession.getText().toString().trim();
        for (int i = 0; i < resProfession.length; i++) {
            if (profession.equals(resProfession[i])) {
                index = i;
                break;
            }
        }

        new MaterialDialog.Builder(this).title(2131820687).titleGravity(GravityEnum.CENTER).titleColorRes(2131099656)
                .items(2130903042).itemsColorRes(2131099673).itemsCallbackSingleChoice(index, new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                etUserProfession.setText(resProfession[which]);
                dialog.dismiss();
                return true;
            }
        }).show();
    }

    private void showExerciseDialog() {
        // Same preselection rule as the age dialog, using resExercise.
        int index = 0;

        String exercise = etUserExerciseHabit.getText().toString().trim();
        for (int i = 0; i < resExercise.length; i++) {
            if (exercise.equals(resExercise[i])) {
                index = i;
                break;
            }
        }

        new MaterialDialog.Builder(this).title(2131820686).titleGravity(GravityEnum.CENTER).titleColorRes(2131099656)
                .items(2130903041).itemsColorRes(2131099673).itemsCallbackSingleChoice(index, new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                etUserExerciseHabit. setText(resExercise[which]);
                dialog.dismiss();
                return true;
            }
        }).show();
    }

    /**
     * The numeric id is the save view that the binding class stores as viewSave; the three field
     * ids open their picker dialogs.
     */
    @OnClick({2131297224, R.id.et_user_age, R.id.et_user_profession, R.id.et_user_exercise_habit})
    public void onClick(View view) {
        switch (view.getId()) {
            case 2131297224:
                doSaveUser();
                break;
            case R.id.et_user_age:
                showAgeDialog();
                break;
            case R.id.et_user_profession:
                showProfessionDialog();
                break;
            case R.id.et_user_exercise_habit:
                showExerciseDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean isDisplayHomeAsUp() {
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.d("UserAddActivity", "onBackPressed: ");
        // Back asks for confirmation first; only the positive button runs the default back
        // handling, and the negative button has no action of its own.
        com.yarolegovich.lovelydialog.LovelyStandardDialog dialog = new com.yarolegovich.lovelydialog.LovelyStandardDialog(this);
        dialog.setTopColorRes(2131099655);
        dialog.setButtonsColorRes(2131099656);
        dialog.setIcon(2131230979);
        dialog.setTitle(2131821110);
        dialog.setMessage(2131821111);
        dialog.setTopTitleColor(2131099673);
        dialog.setPositiveButton(2131820802, view -> super.onBackPressed());
        dialog.setNegativeButton(2131820605, null);
        dialog.show();
    }

    /**
     * Sends the user as JSON. On a success code it makes this user the current one, both in the
     * preferences and in the local table, before closing. Other result codes show a message and
     * leave the form open as entered.
     */
    private void addUserToServer(final User user) {
        Log.d("UserAddActivity", "addUserToServer() called with: user = [" + user + "]");

        // The request runs on the io scheduler and the callbacks on the main thread, because they
        // touch dialogs, toasts and finish().
        userService.addUser(JsonSerializers.gsonWithDates.toJson(user))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<HttpResponse<JsonObject>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so onDestroy can cancel a call still in flight.
                        saveDisposable = d;
                    }

                    @Override
                    public void onNext(HttpResponse<JsonObject> response) {
                        Log.d("UserAddActivity", "onNext() called with: response = [" + response + "]");

                        if (response.getResultCode() == ErrorCode.ERROR_SUCCESS) {
                            // 添加用户成功
                            // 设置当前用户为最近创建的用户
                            user.setCurrentUser(true);
                            CurrentUserPrefs.getInstance().setCurrentUserId(user.getUserId());
                            CurrentUserPrefs.getInstance().setCurrentUserName(user.getUserName());
                            CurrentUserPrefs.getInstance().setCurrentUserGender(user.getGender());

                            // 同时清除其他当前用户设置
                            List<User> users = Select.from(User.class)
                                    .where(Condition.prop("account_id").eq(AccountPrefs.getInstance().getAccountId()),
                                            Condition.prop("is_current_user").eq("1"))
                                    .list();
                            // Clears the current flag on every row of this account that has it.
                            // The query can return this user's own row when it already exists
                            // locally, so user.save() must come after this loop to leave its flag
                            // true.
                            for(User singleUser : users) {
                                singleUser.setCurrentUser(false);
                                singleUser.save();
                            }


                            // 设置已经同步到server成功
                            user.setSyncStatus(SyncStatus.SYNCED.getValue());
                            // For a user created in this screen this is the first save, so the
                            // local row appears only after the server has accepted it.
                            user.save();

                            BleConstants.enabled = true;

                            dismissProgressDialog();
                            // The activity closes only on success; the progress dialog is
                            // dismissed first on every branch of this observer.
                            finish();

                        } else if (response.getResultCode() == ErrorCode.ERROR_USER_DUPLICATED) {
                            dismissProgressDialog();
                            ToastHelper.showLong(getString(2131821112));
                        } else if (response.getResultCode() == ErrorCode.ERROR_USER_MEDICAL_HISTORY_TOO_LONG) {
                            dismissProgressDialog();
                            ToastHelper.showLong(getString(2131821118));
                        } else if (response.getResultCode() == ErrorCode.ERROR_USER_DRUG_USE_STATUS_TOO_LONG) {
                            dismissProgressDialog();
                            ToastHelper.showLong(getString(2131821107));
                        } else {
                            // Any other code shows the server's own message text.
                            AppLogger.errorTag("UserAddActivity", "onNext: sync failed: " + user.toString());
                            // 同步user信息到服务器失败
                            dismissProgressDialog();
                            ToastHelper.showLong(response.getResultMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed call, as opposed to a non-success result code, ends here with a
                        // generic message.
                        dismissProgressDialog();
                        ToastHelper.showLong(getString(2131820902));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Updates an existing user. It mirrors addUserToServer but does not touch the current-user
     * flags of other rows.
     */
    private void updateUserToServer(final User user) {
        // On success only this row changes, plus the cached name and gender if this is the current
        // user.
        Log.d("UserAddActivity", "updateUserToServer() called with: user = [" + user + "]");

        userService.updateUser(user.getUserId(), JsonSerializers.gsonWithDates.toJson(user))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<HttpResponse<JsonObject>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        saveDisposable = d;
                    }

                    @Override
                    public void onNext(HttpResponse<JsonObject> response) {
                        Log.d("UserAddActivity", "onNext() called with: response = [" + response + "]");

                        if (response.getResultCode() == ErrorCode.ERROR_SUCCESS) {
                            // 更新用户成功
                            // 设置同步服务器成功标志
                            user.setSyncStatus(SyncStatus.SYNCED.getValue());
                            user.save();

                            // 如果更新的是当前用户的信息，则需要同步更新当前用户设置
                            String currentUserId = CurrentUserPrefs.getInstance().getCurrentUserId();
                            if (currentUserId.equals(user.getUserId())) {
                                CurrentUserPrefs.getInstance().setCurrentUserName(user.getUserName());
                                CurrentUserPrefs.getInstance().setCurrentUserGender(user.getGender());
                            }

                            dismissProgressDialog();
                            finish();

                        } else if (response.getResultCode() == ErrorCode.ERROR_USER_DOES_NOT_EXIST) {
                            // 没有该用户
                            AppLogger.debugTag("UserAddActivity", "user does not exist in server, will add to server");
                            // Falls back to creating the user. The progress dialog stays up
                            // because addUserToServer dismisses it in each of its outcomes, and on
                            // success the fallback also makes this user current.
                            addUserToServer(user);
                        } else if (response.getResultCode() == ErrorCode.ERROR_USER_DUPLICATED) {
                            dismissProgressDialog();
                            ToastHelper.showLong(getString(2131821112));
                        } else if (response.getResultCode() == ErrorCode.ERROR_USER_MEDICAL_HISTORY_TOO_LONG) {
                            dismissProgressDialog();
                            ToastHelper.showLong(getString(2131821118));
                        } else if (response.getResultCode() == ErrorCode.ERROR_USER_DRUG_USE_STATUS_TOO_LONG) {
                            dismissProgressDialog();
                            ToastHelper.showLong(getString(2131821107));
                        } else if (response.getResultCode() == ErrorCode.ERROR_USER_ADMISSION_DIAGNOSIS_TOO_LONG) {
                            dismissProgressDialog();
                            ToastHelper.showLong(getString(2131821105));
                        } else if (response.getResultCode() == ErrorCode.ERROR_USER_ECG_STATUS_TOO_LONG) {
                            dismissProgressDialog();
                            ToastHelper.showLong(getString(2131821108));
                        } else {
                            AppLogger.errorTag("UserAddActivity", "onNext: sync failed: " + user.toString());
                            // 同步user信息到服务器失败
                            dismissProgressDialog();
                            ToastHelper.showLong(response.getResultMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        ToastHelper.showLong(getString(2131820902));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Validates the form top to bottom and stops at the first bad entry with a toast. Each value
     * is written into user as it passes, so a later failure leaves the earlier values set on the
     * in-memory object, though nothing is saved. Only when every check passes does it choose add
     * or update by bCreateUser.
     */
    private void doSaveUser() {
        Log.d("UserAddActivity", "doSaveUser() called");

        if (!NetworkUtils.isConnected()) {
            showLoadingDialog();
            return;
        }

        boolean bCreateUser = false;
        // The new User is assigned before validation. So even if validation fails, user stays
        // non-null and the next save goes through updateUserToServer, which falls back to add when
        // the server reports the user missing.
        if (user == null) {
            user = new User();
            bCreateUser = true;
        }

        String temp;

        // 姓名
        String userName = etUserName.getText().toString().trim();
        if (StringUtils.isEmpty(userName)) {
            temp = getString(2131821005);
            ToastHelper.showLong(temp);
            return;
        }
        // Accepts 1 to 20 characters drawn from ASCII letters, digits, underscore and CJK unified
        // ideographs, and the lookbehind rejects a trailing underscore. "Tom_1" passes; "Tom_" and
        // a 21-character name fail.
        if (!Pattern.compile("^[\\w\\u4e00-\\u9fa5]{1,20}(?<!_)$").matcher(userName).matches()) {
            temp = getString(2131820998);
            ToastHelper.showLong(temp);
            return;
        }
        user.setUserName(userName);

        // oldUserName is read from getCurrentUserId and compared with this user's id; on a match
        // the cached current name changes here, before the later fields are checked.
        String oldUserName = CurrentUserPrefs.getInstance().getCurrentUserId().trim();
        if (!StringUtils.isEmpty(oldUserName)
                && oldUserName.equals(user.getUserId())) {
            CurrentUserPrefs.getInstance().setCurrentUserName(userName);
        }

        // 年龄
        String age_range = etUserAge.getText().toString().trim();
        if (StringUtils.isEmpty(age_range)) {
            temp = getString(2131821003);
            ToastHelper.showLong(temp);
            return;
        }
        // Only emptiness is checked here; a label matching no resAge entry is stored as 15 by
        // parseAgeValue.
        user.setAge(parseAgeValue(age_range));

        // 身高
        String height = etUserHeight.getText().toString().trim();
        // A blank field is allowed and stored as -1. A non-blank value must parse as an integer
        // from 100 to 250 inclusive, so "99" and "1.7" get the same error toast.
        int userHeight = -1;
        if (!StringUtils.isEmpty(height)) {
            try {
                userHeight = Integer.valueOf(height);
                if (userHeight >= 100 && userHeight <= 250) {
                    // valid
                } else {
                    temp = getString(2131821000);
                    ToastHelper.showLong(temp);
                    return;
                }
            } catch (NumberFormatException e) {
                temp = getString(2131821000);
                ToastHelper.showLong(temp);
                return;
            }
        }
        user.setHeight(userHeight);

        // 体重
        String weight = etUserWeight.getText().toString().trim();
        // Same rule as height with bounds 20 to 200 inclusive; "201" is rejected, and a blank
        // field stores -1.
        int userWeight = -1;
        if (!StringUtils.isEmpty(weight)) {
            try {
                userWeight = Integer.valueOf(weight);
                if (userWeight >= 20 && userWeight <= 200) {
                    // valid
                } else {
                    temp = getString(2131821001);
                    ToastHelper.showLong(temp);
                    return;
                }
            } catch (NumberFormatException e) {
                temp = getString(2131821001);
                ToastHelper.showLong(temp);
                return;
            }
        }
        user.setWeight(userWeight);

        // Gender changes only when exactly one button is checked; otherwise the object keeps the
        // gender it already had.
        if (radioMale.isChecked() && !radioFemale.isChecked()) {
            user.setGender(Gender.MALE.getCode());
        } else if (!radioMale.isChecked() && radioFemale.isChecked()) {
            user.setGender(Gender.FEMALE.getCode());
        }

        // 职业
        String profession = etUserProfession.getText().toString();
        // These free-text fields are stored untrimmed, unlike name, age, height and weight.
        user.setProfession(profession);

        // 运动习惯
        String exercise = etUserExerciseHabit.getText().toString();
        user.setExerciseHabit(exercise);

        // 病史
        String medicalHistory = etUserMedicalHistory.getText().toString();
        user.setMedicalHistory(medicalHistory);

        // 服药史
        String drugUse = etUserDrugUse.getText().toString();
        user.setDrugUseStatus(drugUse);

        // 入院诊断
        String admittingDiagnose = etUserAdmittingDiagnose.getText().toString();
        user.setAdmittingDiagnose(admittingDiagnose);

        // 心电状态
        String ecgStatus = etUserEcgStatus.getText().toString();
        user.setEcgStatus(ecgStatus);

        String gender;
        // The gender part of the folder name is empty for an unmatched code; name Tom with no
        // matched gender gives a folder ending in "Tom__" followed by the age label and a slash.
        if (user.getGender() == Gender.FEMALE.getCode()) {
            gender = WxHealthApp.getAppContext().getString(2131820816);
        } else if (user.getGender() == Gender.MALE.getCode()) {
            gender = WxHealthApp.getAppContext().getString(2131820866);
        } else {
            gender = "";
        }
        // The path joins the external storage root, WxHealth/data/ and a name_gender_agelabel
        // part. It uses the age label from the form rather than the stored number, and this method
        // only records the path on the user.
        String dataFolder = Environment.getExternalStorageDirectory().getPath()
                + "/WxHealth/data/"
                + user.getUserName() + "_" + gender + "_" + age_range + "/";
        user.setDataFolder(dataFolder);

        // This progress dialog is dismissed by the server callbacks, not by this method.
        showProgressDialog(getString(2131821104));
        if (bCreateUser) {
            addUserToServer(user);
        } else {
            updateUserToServer(user);
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing stops callbacks that would toast, save or call finish() after the activity is
        // gone.
        if (saveDisposable != null && !saveDisposable.isDisposed()) {
            saveDisposable.dispose();
        }
        super.onDestroy();
    }
}
