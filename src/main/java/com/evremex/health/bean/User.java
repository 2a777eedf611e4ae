/*
 * Represents one person whose profile and habits are stored in the "wxhealth_user" table via Sugar
 * ORM and exchanged as JSON via Gson. The constructor derives userId from the DevicePrefs device
 * id plus the formatted current date, and takes accountId from AccountPrefs. Both singletons must
 * therefore be ready before any User is built, including when Gson parses one. Profile fields move
 * through getters and setters, while syncStatus, recordNumber, isCurrentUser and dataFolder track
 * local state.
 */
package com.evremex.health.bean;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.evremex.health.util.DateFormatter;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.DevicePrefs;

import java.util.Date;

@Table(name = "wxhealth_user")
public class User extends SugarRecord {
    /**
     * Sugar ORM adds a unique constraint on this column. The constructor's id varies only with the
     * formatted date, so two Users created when DateFormatter returns the same string share one
     * id.
     */
    @SerializedName("user_id")
    @Unique
    private String userId;

    @SerializedName("account_id")
    private String accountId;

    @SerializedName("user_name")
    private String userName;
    @SerializedName("gender")
    private int gender;
    @SerializedName("age")
    private int age;
    @SerializedName("profession")
    private String profession;
    /**
     * Stored as an int, read through isMarried() and written through setMarried(int).
     */
    @SerializedName("is_married")
    private int isMarried;
    @SerializedName("height")
    private int height;
    @SerializedName("weight")
    private int weight;
    @SerializedName("drug_use_status")
    private String drugUseStatus;
    @SerializedName("exercise_habit")
    private String exerciseHabit;
    @SerializedName("medical_history")
    private String medicalHistory;
    private int syncStatus;
    private int recordNumber;
    private boolean isCurrentUser;
    private String dataFolder;

    /**
     * Starts with syncStatus 2, no records, not current, gender 0 and married 0. Gson overwrites
     * any of these that the JSON names.
     */
    public User() {
        setSyncStatus(2);
        setRecordNumber(0);
        setCurrentUser(false);
        setGender(0);
        setMarried(0);
        Date date = new Date();
        String dateStr = DateFormatter.format(date);
        // The device id is followed directly by the date string, with no separator and no
        // truncation, unlike the id built by Record.
        String userId = DevicePrefs.getInstance().getDeviceId() + dateStr;
        setUserId(userId);
        // Reads the account id at construction time, so the User keeps whatever AccountPrefs
        // returned then until setAccountId is called.
        setAccountId(AccountPrefs.getInstance().getAccountId());
    }

    public String getAccountId() {
        return accountId;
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

    public void setAge(int age) {
        this.age = age;
    }

    public void setCurrentUser(boolean isCurrentUser) {
        this.isCurrentUser = isCurrentUser;
    }

    public void setDataFolder(String dataFolder) {
        this.dataFolder = dataFolder;
    }

    public void setDrugUseStatus(String drugUseStatus) {
        this.drugUseStatus = drugUseStatus;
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
        isMarried = married;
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
        return new GsonBuilder().create().toJson(this, User.class);
    }
}
