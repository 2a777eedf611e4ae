/*
 * Stores one person's health profile as a Sugar ORM row in table wxhealth_user and converts it to
 * JSON with Gson. The constructor is the only place defaults are set: sync status starts as newly
 * created, record count 0, not the current user, gender and marital status at their not-clear
 * codes, empty free-text fields, and an id built from the device id and creation time. Age, height
 * and weight stay 0, and userName and dataFolder stay null, until they are set. toString
 * serializes through the SerializedName keys, and fields without one use their Java names.
 */
package com.evremex.health.data.bean;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.core.Gender;
import com.evremex.health.core.MaritalStatus;
import com.evremex.health.core.SyncStatus;
import com.evremex.health.util.DateFormatter;

import java.util.Date;

@Table(name = "wxhealth_user")
public class User extends SugarRecord {

    /**
     * Declared unique in the table, so two rows whose device id and formatted creation time match
     * would clash on this column.
     */
    @Unique
    @SerializedName("user_id")
    private String userId;
    @SerializedName("account_id")
    private String accountId;

    @SerializedName("user_name")
    private String userName;
    @SerializedName("age")
    private int age;
    @SerializedName("gender")
    private int gender;
    @SerializedName("height")
    private int height;
    @SerializedName("weight")
    private int weight;
    /**
     * Holds a MaritalStatus code as an int rather than a flag, which is why the getter named
     * isMarried returns int.
     */
    @SerializedName("is_married")
    private int isMarried;
    @SerializedName("profession")
    private String profession;
    @SerializedName("exercise_habit")
    private String exerciseHabit;
    @SerializedName("drug_use_status")
    private String drugUseStatus;
    @SerializedName("medical_history")
    private String medicalHistory;
    /**
     * The JSON key admission_diagnosis differs from this field's name, and Gson reads and writes
     * that key.
     */
    @SerializedName("admission_diagnosis")
    private String admittingDiagnose;

    @SerializedName("ecg_status")
    private String ecgStatus;

    /**
     * Has no SerializedName, so Gson uses the key dataFolder; the constructor leaves it null.
     */
    private String dataFolder;

    /**
     * Holds a SyncStatus value; new records start at NEW_CREATED.
     */
    private int syncStatus;
    private int recordNumber;
    private boolean isCurrentUser;

    public User() {
        super();
        setSyncStatus(SyncStatus.NEW_CREATED.getValue());
        setRecordNumber(0);
        setCurrentUser(false);

        setGender(Gender.NOT_CLEAR.getCode());
        setMarried(MaritalStatus.NOT_CLEAR.getCode());
        setProfession("");
        setExerciseHabit("");
        setDrugUseStatus("");
        setMedicalHistory("");
        setAdmittingDiagnose("");
        setEcgStatus("");

        // User id is the device id followed by the formatted creation time
        Date createdDate = new Date();
        // Plain concatenation with no separator: device id "dev7" and formatted time "T1" give
        // "dev7T1". A null device id would become the text "null" at the start.
        setUserId(DevicePrefs.getInstance().getDeviceId() + DateFormatter.formatDate(createdDate));
        // The account id is captured once, at construction, so a User built while a different
        // account is stored keeps that account's id.
        setAccountId(AccountPrefs.getInstance().getAccountId());
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAdmittingDiagnose() {
        return admittingDiagnose;
    }

    public int getAge() {
        return age;
    }

    public String getDataFolder() {
        return dataFolder;
    }

    public String getDrugUseStatus() {
        return drugUseStatus;
    }

    public String getEcgStatus() {
        return ecgStatus;
    }

    public String getExerciseHabit() {
        return exerciseHabit;
    }

    public int getGender() {
        return gender;
    }

    public int getHeight() {
        return height;
    }

    public String getMedicalHistory() {
        return medicalHistory;
    }

    public String getProfession() {
        return profession;
    }

    public int getRecordNumber() {
        return recordNumber;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isCurrentUser() {
        return isCurrentUser;
    }

    public int isMarried() {
        return isMarried;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setAdmittingDiagnose(String admittingDiagnose) {
        this.admittingDiagnose = admittingDiagnose;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setCurrentUser(boolean currentUser) {
        isCurrentUser = currentUser;
    }

    public void setDataFolder(String dataFolder) {
        this.dataFolder = dataFolder;
    }

    public void setDrugUseStatus(String drugUseStatus) {
        this.drugUseStatus = drugUseStatus;
    }

    public void setEcgStatus(String ecgStatus) {
        this.ecgStatus = ecgStatus;
    }

    public void setExerciseHabit(String exerciseHabit) {
        this.exerciseHabit = exerciseHabit;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMarried(int married) {
        this.isMarried = married;
    }

    public void setMedicalHistory(String medicalHistory) {
        this.medicalHistory = medicalHistory;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public void setRecordNumber(int recordNumber) {
        this.recordNumber = recordNumber;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        // Builds a fresh Gson on each call. The output uses the SerializedName keys, e.g. user_id
        // rather than userId.
        return new GsonBuilder().create().toJson(this, User.class);
    }
}
