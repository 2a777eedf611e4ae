/*
 * Runs local ECG analysis on a batch of stored records in the background and announces completion
 * through a local broadcast. Each intent carries a list of record ids. For each id the record is
 * loaded, its body-status JSON is parsed into CollectStatus and the owner's age is looked up. The
 * shared WxCoreInterface then analyzes the record file under a lock, and heart-rate, rhythm,
 * blood-pressure and glucose diagnoses are gathered into a LocalAnalysisResult whose string form
 * is saved on the record.
 */
package com.evremex.health.main.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.blankj.utilcode.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.orm.query.Select;
import com.evremex.health.util.AppLogger;
import com.evremex.health.core.CollectStatus;
import com.evremex.health.core.DiagnoseResult;
import com.evremex.health.core.ExerciseState;
import com.evremex.health.core.LocalAnalysisResult;
import com.evremex.health.core.WxCoreInterface;
import com.evremex.health.core.algorithm.LabResultDiagnoser;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * service for auto analysis record
 */
public class AutoAnalyzeService extends IntentService {

    private static final String TAG = "AutoAnalyzeService";

    /**
     * Holds the ids of the intent being handled; each intent overwrites it, and the result
     * broadcast echoes it back.
     */
    private ArrayList<String> recordIds;

    private LocalBroadcastManager localBroadcastManager;
    private WxCoreInterface coreInterface;

    public AutoAnalyzeService() {
        super("Auto Analyze Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        coreInterface = WxCoreInterface.getInstance();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent() called with: intent = [" + (intent != null ? intent.getExtras() : null) + "]");
        if (intent == null) {
            return;
        }
        recordIds = intent.getStringArrayListExtra("record_ids");

        if (recordIds != null && recordIds.size() > 0) {
            startAnalyze();
        }

        // Sent for every non-null intent, even when no ids were given, so listeners always hear
        // back; the list is then empty or null.
        sendResult();
    }

    private void sendResult() {
        Intent intent = new Intent("com.evremex.health.AutoAnalysisService.Result");
        intent.putStringArrayListExtra("Auto Analyze Finished for Record Id List", recordIds);
        localBroadcastManager.sendBroadcast(intent);
    }


    private void startAnalyze() {
        Log.d(TAG, "startAnalyze() called");

        for (String recordId : recordIds) {
            Log.d(TAG, "startAnalyze: record_id = " + recordId);
            analyzeRecordById(recordId);
        }
    }

    /**
     * Must run with the core locked, because setDataFile and analyzeEx set state that the getters
     * below read back.
     */
    private void analyzeRecord(Record record, CollectStatus collectStatus, int age) {
        Log.d(TAG, "startAnalyzeRecord() called with: record = [" + record.getRecordId() + "], collectStatus = [" + collectStatus + "], age = [" + age + "]");

        coreInterface.setDataFile(record.getRecordPath().trim(), record.isEcgFiltered());
        coreInterface.analyzeEx();

        int[] rrArray = coreInterface.getRRArray();
        // ecgValidArray is indexed alongside rrArray below, so it is expected to be at least as
        // long; a value of 1 marks a valid period.
        int[] ecgValidArray = coreInterface.getEcgValidArray();

        LocalAnalysisResult localResult = new LocalAnalysisResult();
        localResult.setAlgorithmVersion(coreInterface.getCoreAlgorithmVersion());
        localResult.setMeanHeartRate(coreInterface.getMeanHeartRate());
        localResult.setRrArray(Arrays.toString(rrArray));
        localResult.setEcgValidArray(Arrays.toString(ecgValidArray));

        String strArRange = coreInterface.getStrArRange().trim();
        // the range is only stored when it carries a trailing ';'
        if (!StringUtils.isEmpty(strArRange) && strArRange.endsWith(";")) {
            // For example "a;b;" is stored as "a;b".
            localResult.setArRange(strArRange.substring(0, strArRange.length() - 1));
        }

        int totalPeriod = 0;
        for (int i = 0; i < ecgValidArray.length; i++) {
            if (ecgValidArray[i] == 1) {
                totalPeriod++;
            }
        }

        int numArrhythmia = 0;
        // Counts adjacent valid RR pairs whose intervals differ by more than 120. For example, 800
        // then 950 differs by 150 and counts, while 800 then 900 does not; two or fewer intervals
        // give zero.
        if (rrArray.length > 2) {
            for (int j = 1; j < rrArray.length; j++) {
                if (ecgValidArray[j] == 1 && ecgValidArray[j - 1] == 1) {
                    if (Math.abs(rrArray[j] - rrArray[j - 1]) > 120) {
                        numArrhythmia += 1;
                    }
                }
            }
        }

        // The heart-rate diagnosis code is stored before the rhythm check, because that check
        // depends on it.
        DiagnoseResult diagnoseHR = LabResultDiagnoser.diagnoseUricAcid(localResult.getMeanHeartRate());
        localResult.setDiagnoseHR(diagnoseHR.getDiagnose());

        localResult.setNumArrhythmia(numArrhythmia);
        localResult.setTotalPeriod(totalPeriod);

        DiagnoseResult diagnoseRR = DiagnoseResult.NORMAL;
        // The ratio is computed only when the heart-rate diagnosis is known and there are at least
        // two valid periods. For example, 3 flagged pairs over 20 periods gives 0.15, which is
        // above 0.1 and turns ABNORMAL only when the body status is after rest; otherwise it stays
        // NORMAL.
        if (localResult.getDiagnoseHR() != DiagnoseResult.UNKNOWN.getDiagnose() && totalPeriod >= 2) {
            localResult.setArrhythmiaRatio(numArrhythmia * 1.0f / totalPeriod);
            if (localResult.getArrhythmiaRatio() > 0.1f && collectStatus != null && collectStatus.getBodyStatus() == ExerciseState.AFTER_REST.getCode()) {
                diagnoseRR = DiagnoseResult.ABNORMAL;
            }
        } else {
            localResult.setArrhythmiaRatio(0.0f);
            diagnoseRR = DiagnoseResult.UNKNOWN;
        }
        localResult.setDiagnoseRR(diagnoseRR.getDiagnose());


        DiagnoseResult diagnoseBP = DiagnoseResult.UNKNOWN;
        // A zero in either pressure counts as not measured and leaves the diagnosis UNKNOWN.
        if (collectStatus != null &&
                collectStatus.getBpHigh() != 0 && collectStatus.getBpLow() != 0) {
            diagnoseBP = LabResultDiagnoser.diagnoseBloodPressure(age,
                    collectStatus.getBpHigh(), collectStatus.getBpLow());
        }
        localResult.setDiagnoseBP(diagnoseBP.getDiagnose());

        // Glucose and hemoglobin diagnoses are set only when the body status parsed; otherwise
        // those fields keep whatever LocalAnalysisResult starts with.
        if (collectStatus != null) {
            DiagnoseResult diagnoseBSPre = LabResultDiagnoser.diagnoseFastingGlucose(collectStatus.getGlucosePreMeal());
            localResult.setDiagnoseBSPre(diagnoseBSPre.getDiagnose());

            DiagnoseResult diagnoseBSPost = LabResultDiagnoser.diagnosePostprandialGlucose(collectStatus.getGlucosePostMeal());
            localResult.setDiagnoseBSPost(diagnoseBSPost.getDiagnose());

            DiagnoseResult diagnoseHemoglobin = LabResultDiagnoser.diagnoseRatio(collectStatus.getGlucoseGlycosylatedHemoglobin());
            localResult.setDiagnoseHemoglobin(diagnoseHemoglobin.getDiagnose());
        }
        Log.d(TAG, "startAnalyzeRecord: local analysis result = " + localResult);
        // The record's analysis result is replaced with the string form of the whole result and
        // saved.
        record.setAnalysisResult(localResult.toString());
        record.save();
    }


    private void analyzeRecordById(String recordId) {
        Log.d(TAG, "startAnalyzeRecord() called with: recordId = [" + recordId + "]");

        // Empty ids and ids with no matching record are skipped without a log, and the batch goes
        // on to the next id.
        if (StringUtils.isEmpty(recordId)) {
            return;
        }

        Record record = queryRecord(recordId);
        if (record == null) {
            return;
        }

        CollectStatus collectStatus = null;
        String strBodyStatus = record.getBodyStatus();
        try {
            Gson gson = new GsonBuilder().create();
            // A null body-status string yields a null CollectStatus, and so does malformed JSON
            // once the error is logged; the analysis still runs with it.
            collectStatus = gson.fromJson(strBodyStatus, CollectStatus.class);
        } catch (JsonSyntaxException e) {
            AppLogger.error("JsonSyntaxException: " + e.toString());
        }

        Select selectUser = Select.from(User.class);
        com.orm.query.Condition userIdCondition = com.orm.query.Condition.prop("user_id");
        userIdCondition.eq(record.getUserId());
        selectUser.where(userIdCondition);
        List<User> users = selectUser.list();
        // The age defaults to 30 when no user row matches the record's user id; when several
        // match, the first is used.
        int age = 30;
        if (users != null && users.size() > 0) {
            age = users.get(0).getAge();
        }

        // The core is shared with the heart-rate threads of the other screens.
        synchronized (coreInterface) {
            analyzeRecord(record, collectStatus, age);
        }
    }


    /**
     * record_id must be non-null, differ from "fake" and equal the given id. The first row
     * returned is used, or null when none matches.
     */
    private Record queryRecord(String recordId) {
        Log.d(TAG, "queryRecord() called with: recordId = [" + recordId + "]");
        Select select = Select.from(Record.class);
        com.orm.query.Condition notNullCondition = com.orm.query.Condition.prop("record_id");
        notNullCondition.isNotNull();
        com.orm.query.Condition notFakeCondition = com.orm.query.Condition.prop("record_id");
        notFakeCondition.notEq("fake");
        com.orm.query.Condition idCondition = com.orm.query.Condition.prop("record_id");
        idCondition.eq(recordId);
        select.where(notNullCondition, notFakeCondition, idCondition);
        List<Record> records = select.list();
        if (records != null && records.size() > 0) {
            return records.get(0);
        }

        return null;
    }

}
