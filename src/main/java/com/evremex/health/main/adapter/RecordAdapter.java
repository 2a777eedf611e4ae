/*
 * Fills a RecyclerView with one expandable row per measurement Record. onCreateViewHolder inflates
 * a row, binds its views through ViewHolder and wires the replay button and collapse icon.
 * onBindViewHolder fills the row from the record at its position, from a Feedback row read from
 * the database by record id, and from JSON fields parsed with Gson. Each measurement section picks
 * a DiagnoseResult, taking the feedback first and the local analysis second, and copies that
 * result's text, background and colour resources into a result label. The context field is set
 * each time a holder is created, and later binds and clicks read it.
 */
package com.evremex.health.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.evremex.health.R;
import com.evremex.health.core.CollectPosition;
import com.evremex.health.core.CollectPositionCHD;
import com.evremex.health.core.CollectPositionLung;
import com.evremex.health.core.CollectStatus;
import com.evremex.health.core.DiagnoseResult;
import com.evremex.health.core.ExerciseState;
import com.evremex.health.core.LocalAnalysisResult;
import com.evremex.health.core.SymptomType;
import com.evremex.health.core.measurement.OximeterData;
import com.evremex.health.data.bean.Feedback;
import com.evremex.health.data.bean.Record;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.activity.ReplayActivity;
import com.evremex.health.main.activity.ReplayLung8KActivity;
import com.evremex.health.main.dialog.CollectValuesDialog;
import com.evremex.health.util.AppLogger;
import com.evremex.health.util.MathUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Row count and order come straight from the list given to the constructor; each bind reads
 * records.get(position) with no sorting or filtering.
 */
public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.ViewHolder> {

    private static final String TAG = "RecordAdapter";

    /**
     * Taken from the parent in onCreateViewHolder and read by onBindViewHolder and both click
     * listeners for strings, colours and drawables; it is null until a holder has been created.
     */
    private Context context;
    /**
     * The caller's list is kept by reference, so the caller's later changes show here once the
     * adapter is notified of them.
     */
    private List<Record> records;


    public RecordAdapter(List<Record> records) {
        this.records = records;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        // attachToRoot is false because RecyclerView adds the row view to the parent itself; the
        // parent is passed only for layout parameters.
        View view = LayoutInflater.from(parent.getContext()).inflate(2131492982,
                parent, false);
        ViewHolder holder = new ViewHolder(view);

        // The listener is attached once per holder, not once per bind, so it looks up the position
        // at click time; a recycled holder therefore acts on whatever record it currently shows,
        // and NO_POSITION during layout changes is ignored.
        holder.btnReplay.setOnClickListener((view1) -> {
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            Record record = records.get(position);

            // Records with oximeter data show their values in a dialog instead of a replay
            if (!StringUtils.isEmpty(record.getBoResult())) {
                OximeterData oximeterData = new Gson().fromJson(
                        record.getBoResult(), OximeterData.class);
                if (oximeterData != null) {
                    // The dialog receives the saturation series, the pulse-rate series and the
                    // perfusion index from the same parsed object the BO row averages.
                    CollectValuesDialog collectValuesDialog = new CollectValuesDialog(view1.getContext());

                    collectValuesDialog.setFirstIntValues(oximeterData.getSao2());
                    collectValuesDialog.setSecondIntValues(oximeterData.getPulseRate());
                    collectValuesDialog.setFloatValues(oximeterData.getPerfusionIndex());

                    collectValuesDialog.show();
                }
            }
            else {
                Log.d(TAG, "onCreateViewHolder: here");

                // Only the record id is passed, under the key record_id; the replay screen must
                // load everything else itself.
                Intent intent = new Intent();
                intent.putExtra("record_id", record.getRecordId());

                // A record flagged as 8k-only opens the lung replay screen and every other record
                // opens the default replay screen.
                if (record.isPcg8kOnly()) {
                    intent.setClass(view1.getContext(), ReplayLung8KActivity.class);
                } else {
                    intent.setClass(view1.getContext(), ReplayActivity.class);
                }

                // Started from the clicked view's context, so the replay screen opens on top of
                // whichever screen hosts the list.
                view1.getContext().startActivity(intent);
            }
        });

        // The icon's String tag records the current state. A tag equal to the first of two
        // resource strings opens the detail, swaps the drawable and sets the second string as tag.
        // A tag equal to the second closes the detail and sets the first, so each click
        // alternates. A tag matching neither changes nothing, and the icon is expected to carry a
        // String tag before the first click.
        holder.imgCollapse.setOnClickListener((view1) -> {
            String imgTag = (String) holder.imgCollapse.getTag();
            Log.d(TAG, "onClick: imgTag = " + imgTag);

            if (imgTag.equalsIgnoreCase(context.getString(2131821077))) {
                holder.imgCollapse.setImageDrawable(ContextCompat.getDrawable(context, 2131230934));
                holder.imgCollapse.setTag(context.getString(2131821078));

                holder.layoutDetail.setVisibility(View.VISIBLE);
            }
            else if (imgTag.equalsIgnoreCase(context.getString(2131821078))) {
                holder.imgCollapse.setImageDrawable(ContextCompat.getDrawable(context, 2131230935));
                holder.imgCollapse.setTag(context.getString(2131821077));

                holder.layoutDetail.setVisibility(View.GONE);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RecordAdapter.ViewHolder holder, int position) {
        // position indexes the list directly, so it must be below records.size(), which
        // getItemCount guarantees.
        Record currRecord = records.get(position);

        // Only the last row hides its divider; the else branch is needed because a recycled holder
        // keeps the visibility from its previous row.
        if (position == getItemCount() - 1) {
            holder.viewBottomLine.setVisibility(View.GONE);
        }
        else {
            holder.viewBottomLine.setVisibility(View.VISIBLE);
        }

        // Handle fake data
        if (StringUtils.isEmpty(currRecord.getRecordId())
                || currRecord.getRecordId().trim().contains("fake")) {
            holder.tvRecordNone.setVisibility(View.VISIBLE);

            holder.layoutDateTime.setVisibility(View.GONE);
            holder.layoutDetail.setVisibility(View.GONE);

            return;
        }

        // Reverses the placeholder state explicitly, since this holder may have shown a
        // placeholder row before being recycled.
        holder.tvRecordNone.setVisibility(View.GONE);

        holder.layoutDateTime.setVisibility(View.VISIBLE);
        holder.layoutDetail.setVisibility(View.VISIBLE);

        // Get current user
        String userId = currRecord.getUserId();
        User currUser;

        Select userSelect = Select.from(User.class);
        Condition userCondition = Condition.prop("user_id");
        userCondition.eq(userId);
        userSelect.where(new Condition[]{userCondition});
        List<User> currUsers = userSelect.list();
        if (currUsers != null && currUsers.size() > 0) {
            currUser = currUsers.get(0);
        }

        // Get local diagnostic result
        LocalAnalysisResult localAnalysisResult = null;
        // A malformed analysis string is logged and leaves the result null; Gson also returns null
        // for an empty string. A null result sends HR and RR to UNKNOWN and gives the BP, glucose
        // and HbA1c labels UNKNOWN.
        try {
            localAnalysisResult = new GsonBuilder()
                    .create()
                    .fromJson(currRecord.getAnalysisResult(), LocalAnalysisResult.class);
        } catch (JsonSyntaxException e) {
            AppLogger.error("JsonSyntaxException happens: " + e.toString());
        }

        // Get feedback
        Feedback feedback = null;

        // Only the first matching feedback row is used. When one exists it overrides the local
        // analysis for HR and RR and is the only source for S1, S2 and the diagnosis comment.
        Select feedbackSelect = Select.from(Feedback.class);
        Condition feedbackCondition = Condition.prop("record_id");
        feedbackCondition.eq(currRecord.getRecordId());
        feedbackSelect.where(new Condition[]{feedbackCondition});
        List<Feedback> matchFeedback = feedbackSelect.list();
        if (matchFeedback != null && matchFeedback.size() > 0) {
            feedback = matchFeedback.get(0);
        }

        // Collect status
        CollectStatus collectStatus = null;

        try {
            // A malformed status string leaves collectStatus null. That clears the status icons and
            // feelings, and hides the blood pressure, glucose and HbA1c rows.
            collectStatus = new Gson().fromJson(currRecord.getBodyStatus(), CollectStatus.class);
        } catch (JsonSyntaxException e) {
            AppLogger.error("JsonSyntaxException, collectStatus = " + collectStatus);
        }

        // Only the time of day is shown, formatted in the device's default time zone with US
        // digits; a record taken at 9:05:07 shows 09:05:07.
        long collectTime = currRecord.getCollectTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        String collectTimeStr = dateFormat.format(collectTime);

        holder.tvCollectTime.setText(collectTimeStr);
        // A sync status of exactly 1 selects one icon and any other value selects the other.
        holder.imgSyncStatus.setImageResource(currRecord.getSyncStatus() == 1
                ? 2131230966 : 2131230965);

        // The tint is reapplied on every bind so every row's collapse icon gets the same colour.
        holder.imgCollapse.setColorFilter(ContextCompat.getColor(context, 2131099653),
                PorterDuff.Mode.SRC_ATOP);

        // Collect position
        String collectPos = currRecord.getCollectPosition();

        // Both views are hidden first so that at most one branch below shows one of them. Heart
        // positions from CollectPosition and CollectPositionCHD use an icon, lung positions use a
        // text label, and a value that matches none of these leaves both hidden. Matching ignores
        // case.
        holder.imgCollectPos.setVisibility(View.GONE);
        holder.tvCollectPos.setVisibility(View.GONE);

        if (collectPos.equalsIgnoreCase(CollectPosition.P.getValue())) {
            holder.imgCollectPos.setVisibility(View.VISIBLE);
            holder.imgCollectPos.setImageResource(2131230901);
        }
        else if (collectPos.equalsIgnoreCase(CollectPosition.M.getValue())) {
            holder.imgCollectPos.setVisibility(View.VISIBLE);
            holder.imgCollectPos.setImageResource(2131230897);
        }
        else if (collectPos.equalsIgnoreCase(CollectPosition.T.getValue())) {
            holder.imgCollectPos.setVisibility(View.VISIBLE);
            holder.imgCollectPos.setImageResource(2131230903);
        }
        else if (collectPos.equalsIgnoreCase(CollectPosition.E.getValue())) {
            holder.imgCollectPos.setVisibility(View.VISIBLE);
            holder.imgCollectPos.setImageResource(2131230878);
        }
        else if (collectPos.equalsIgnoreCase(CollectPosition.A.getValue())) {
            holder.imgCollectPos.setVisibility(View.VISIBLE);
            holder.imgCollectPos.setImageResource(2131230871);
        }
        else if (collectPos.equalsIgnoreCase(CollectPosition.O.getValue())) {
            holder.imgCollectPos.setVisibility(View.VISIBLE);
            holder.imgCollectPos.setImageResource(2131230899);
        }
        else if (collectPos.equalsIgnoreCase(CollectPositionCHD.CHD_1.getValue())) {
            holder.imgCollectPos.setVisibility(View.VISIBLE);
            holder.imgCollectPos.setImageResource(2131230875);
        }
        else if (collectPos.equalsIgnoreCase(CollectPositionCHD.CHD_2.getValue())) {
            holder.imgCollectPos.setVisibility(View.VISIBLE);
            holder.imgCollectPos.setImageResource(2131230876);
        }
        else if (collectPos.equalsIgnoreCase(CollectPositionLung.FRONT_THROAT.getValue())) {
            holder.tvCollectPos.setVisibility(View.VISIBLE);
            holder.tvCollectPos.setText(2131820726);
        }
        else if (collectPos.equalsIgnoreCase(CollectPositionLung.FRONT_LEFT_TOP.getValue())) {
            holder.tvCollectPos.setVisibility(View.VISIBLE);
            holder.tvCollectPos.setText(2131820722);
        }
        else if (collectPos.equalsIgnoreCase(CollectPositionLung.FRONT_LEFT_MIDDLE.getValue())) {
            holder.tvCollectPos.setVisibility(View.VISIBLE);
            holder.tvCollectPos.setText(2131820721);
        }
        else if (collectPos.equalsIgnoreCase(CollectPositionLung.FRONT_LEFT_BOTTOM.getValue())) {
            holder.tvCollectPos.setVisibility(View.VISIBLE);
            holder.tvCollectPos.setText(2131820720);
        }
        else if (collectPos.equalsIgnoreCase(CollectPositionLung.FRONT_RIGHT_TOP.getValue())) {
            holder.tvCollectPos.setVisibility(View.VISIBLE);
            holder.tvCollectPos.setText(2131820725);
        }
        else if (collectPos.equalsIgnoreCase(CollectPositionLung.FRONT_RIGHT_MIDDLE.getValue())) {
            holder.tvCollectPos.setVisibility(View.VISIBLE);
            holder.tvCollectPos.setText(2131820724);
        }
        else if (collectPos.equalsIgnoreCase(CollectPositionLung.FRONT_RIGHT_BOTTOM.getValue())) {
            holder.tvCollectPos.setVisibility(View.VISIBLE);
            holder.tvCollectPos.setText(2131820723);
        }
        else if (collectPos.equalsIgnoreCase(CollectPositionLung.BACK_LEFT_BOTTOM.getValue())) {
            holder.tvCollectPos.setVisibility(View.VISIBLE);
            holder.tvCollectPos.setText(2131820717);
        }
        else if (collectPos.equalsIgnoreCase(CollectPositionLung.BACK_RIGHT_BOTTOM.getValue())) {
            holder.tvCollectPos.setVisibility(View.VISIBLE);
            holder.tvCollectPos.setText(2131820718);
        }
        else if (collectPos.equalsIgnoreCase(CollectPositionLung.ARMPIT_LEFT.getValue())) {
            holder.tvCollectPos.setVisibility(View.VISIBLE);
            holder.tvCollectPos.setText(2131820714);
        }
        else if (collectPos.equalsIgnoreCase(CollectPositionLung.ARMPIT_RIGHT.getValue())) {
            holder.tvCollectPos.setVisibility(View.VISIBLE);
            holder.tvCollectPos.setText(2131820715);
        }

        // Collect status
        if (collectStatus != null) {
            // Two exercise codes each get their own icon, and every other code, including
            // unexpected ones, falls to the third icon.
            if (collectStatus.getBodyStatus() == ExerciseState.AFTER_EXERCISE.getCode()) {
                holder.imgCollectStatus.setImageResource(2131230852);
            }
            else if (collectStatus.getBodyStatus() == ExerciseState.LITTLE_EXERCISE.getCode()) {
                holder.imgCollectStatus.setImageResource(2131230854);
            }
            else {
                holder.imgCollectStatus.setImageResource(2131230856);
            }

            // Feelings
            holder.imgFeelingComfort.setVisibility(View.GONE);
            holder.imgFeelingChestDisComfort.setVisibility(View.GONE);
            holder.imgFeelingHeartDisComfort.setVisibility(View.GONE);
            holder.imgFeelingHeadDisComfort.setVisibility(View.GONE);
            holder.imgFeelingOthers.setVisibility(View.GONE);

            int feelings = collectStatus.getFeelings();
            // The exact comfort code shows only the comfort icon. Any other value is read as a bit
            // mask: bit 0 is chest, bit 1 heart, bit 2 head, bit 3 others, and several may show at
            // once. For example, 5 (binary 0101), when it is not the comfort code, shows the chest
            // and head icons; bits above 3 are ignored.
            if (feelings == SymptomType.COMFORT.getCode()) {
                holder.imgFeelingComfort.setVisibility(View.VISIBLE);

                holder.imgFeelingChestDisComfort.setVisibility(View.GONE);
                holder.imgFeelingHeartDisComfort.setVisibility(View.GONE);
                holder.imgFeelingHeadDisComfort.setVisibility(View.GONE);
                holder.imgFeelingOthers.setVisibility(View.GONE);
            }
            else {
                holder.imgFeelingComfort.setVisibility(View.GONE);

                // chest discomfort
                if (((feelings >>> 0) & 0x1) == 1) {
                    holder.imgFeelingChestDisComfort.setVisibility(View.VISIBLE);
                }

                // heart discomfort
                if (((feelings >>> 1) & 0x1) == 1) {
                    holder.imgFeelingHeartDisComfort.setVisibility(View.VISIBLE);
                }

                // head discomfort
                if (((feelings >>> 2) & 0x1) == 1) {
                    holder.imgFeelingHeadDisComfort.setVisibility(View.VISIBLE);
                }

                // others
                if (((feelings >>> 3) & 0x1) == 1) {
                    holder.imgFeelingOthers.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            // Clearing the drawable and hiding every feeling keeps a recycled row from showing
            // another record's status.
            holder.imgCollectStatus.setImageDrawable(null);
            holder.imgFeelingComfort.setVisibility(View.GONE);
            holder.imgFeelingChestDisComfort.setVisibility(View.GONE);
            holder.imgFeelingHeartDisComfort.setVisibility(View.GONE);
            holder.imgFeelingHeadDisComfort.setVisibility(View.GONE);
            holder.imgFeelingOthers.setVisibility(View.GONE);
        }

        //===== HR ==========================================================
        DiagnoseResult diagnoseResultHR = DiagnoseResult.UNKNOWN;

        if (feedback != null) {
            if (!feedback.isEcgValid()) {
                diagnoseResultHR = DiagnoseResult.INEFFECTIVENESS;
                holder.tvHr.setText(context.getString(2131820834) + " "
                        + context.getString(2131821122));
            } else {
                diagnoseResultHR = DiagnoseResult.Companion.find(feedback.getDiagnoseHR());
                holder.tvHr.setText(context.getString(2131820834) + " "
                        + feedback.getHeartRate() + " " + context.getString(2131820671));
            }
        } else {
            if (localAnalysisResult == null ||
                    localAnalysisResult.getDiagnoseHR() == DiagnoseResult.UNKNOWN.getDiagnose()) {
                diagnoseResultHR = DiagnoseResult.UNKNOWN;
                holder.tvHr.setText(context.getString(2131820834) + " "
                        + context.getString(2131821122));
            } else {
                diagnoseResultHR = DiagnoseResult.Companion.find(localAnalysisResult.getDiagnoseHR());
                holder.tvHr.setText(context.getString(2131820834) + " "
                        + ((int) localAnalysisResult.getMeanHeartRate()) + " "
                        + context.getString(2131820671));
            }
        }

        // Each DiagnoseResult carries three resource ids, for label text, background and text
        // colour; all three are applied so a recycled label never mixes styles.
        holder.tvHrResult.setText(diagnoseResultHR.getResultResId());
        holder.tvHrResult.setBackgroundResource(diagnoseResultHR.getBgResId());
        holder.tvHrResult.setTextColor(
                ContextCompat.getColor(context, diagnoseResultHR.getTextColorResId()));

        //===== RR ==========================================================
        DiagnoseResult diagnoseResultRR = DiagnoseResult.UNKNOWN;

        if (feedback != null) {
            if (!feedback.isEcgValid()) {
                diagnoseResultRR = DiagnoseResult.INEFFECTIVENESS;
                holder.tvRR.setText(context.getString(2131820835) + ": "
                        + context.getString(2131821122));
            }
            else {
                holder.tvRR.setText(context.getString(2131820835) + ": "
                        + feedback.getNumArrhythmia() + "/" + feedback.getTotalPeriodsAnalyzed());
                diagnoseResultRR = DiagnoseResult.Companion.find(feedback.getDiagnoseRR());
            }
        }
        else {
            if (localAnalysisResult == null ||
                    localAnalysisResult.getDiagnoseRR() == DiagnoseResult.UNKNOWN.getDiagnose()) {
                holder.tvRR.setText(context.getString(2131820835) + ": "
                        + context.getString(2131821122));
                diagnoseResultRR = DiagnoseResult.UNKNOWN;
            }
            else {
                holder.tvRR.setText(context.getString(2131820835) + ": "
                        + localAnalysisResult.getNumArrhythmia() + "/"
                        + localAnalysisResult.getTotalPeriod());
                diagnoseResultRR = DiagnoseResult.Companion.find(localAnalysisResult.getDiagnoseRR());
            }
        }

        holder.tvRRResult.setText(diagnoseResultRR.getResultResId());
        holder.tvRRResult.setBackgroundResource(diagnoseResultRR.getBgResId());
        holder.tvRRResult.setTextColor(
                ContextCompat.getColor(context, diagnoseResultRR.getTextColorResId()));

        //===== Sound 1 =====================================================
        holder.tvSound1.setText(context.getString(2131820970)
                + ": " + context.getString(2131821122));
        DiagnoseResult diagnoseResultS1 = DiagnoseResult.WAIT_FOR_FEEDBACK;
        if (feedback != null) {
            diagnoseResultS1 = DiagnoseResult.Companion.find(feedback.getDiagnoseS1());
        }

        holder.tvSound1Result.setText(diagnoseResultS1.getResultResId());
        holder.tvSound1Result.setBackgroundResource(diagnoseResultS1.getBgResId());
        holder.tvSound1Result.setTextColor(
                ContextCompat.getColor(context, diagnoseResultS1.getTextColorResId()));

        //===== Sound 2 =====================================================
        holder.tvSound2.setText(context.getString(2131820971)
                + ": " + context.getString(2131821122));
        // S2 follows the same rule as S1, using the feedback's S2 code.
        DiagnoseResult diagnoseResultS2 = DiagnoseResult.WAIT_FOR_FEEDBACK;
        if (feedback != null) {
            diagnoseResultS2 = DiagnoseResult.Companion.find(feedback.getDiagnoseS2());
        }

        holder.tvSound2Result.setText(diagnoseResultS2.getResultResId());
        holder.tvSound2Result.setBackgroundResource(diagnoseResultS2.getBgResId());
        holder.tvSound2Result.setTextColor(
                ContextCompat.getColor(context, diagnoseResultS2.getTextColorResId()));

        // BP
        if (collectStatus != null
                && collectStatus.getBpHigh() != 0.0f && collectStatus.getBpLow() != 0.0f) {

            holder.layoutBp.setVisibility(View.VISIBLE);

            holder.tvBp.setText(context.getString(2131820614) + ": "
                    + collectStatus.getBpHigh() + "  "
                    + context.getString(2131820615) + ": "
                    + collectStatus.getBpLow());

            DiagnoseResult diagnoseResult = localAnalysisResult == null ? DiagnoseResult.UNKNOWN
                    : DiagnoseResult.Companion.find(localAnalysisResult.getDiagnoseBP());

            holder.tvBpResult.setText(diagnoseResult.getResultResId());
            holder.tvBpResult.setBackgroundResource(diagnoseResult.getBgResId());
            holder.tvBpResult.setTextColor(
                    ContextCompat.getColor(context, diagnoseResult.getTextColorResId()));
        }
        else {
            holder.layoutBp.setVisibility(View.GONE);
        }

        // Glucose
        if (collectStatus != null
                && (collectStatus.getGlucosePreMeal() != 0.0f || collectStatus.getGlucosePostMeal() != 0.0f)) {

            DiagnoseResult diagnoseResult = null;

            // The pre-meal value takes precedence: with pre 5.6 and post 7.8 only 5.6 is shown,
            // with the pre-meal result. The post-meal branch runs only when the pre-meal value is
            // not positive.
            if (collectStatus.getGlucosePreMeal() > 0.0f) {
                holder.layoutGlucose.setVisibility(View.VISIBLE);
                holder.tvGlucose.setText(context.getString(2131820623)
                        + " " + collectStatus.getGlucosePreMeal());

                diagnoseResult = localAnalysisResult == null ? DiagnoseResult.UNKNOWN
                        : DiagnoseResult.Companion.find(localAnalysisResult.getDiagnoseBSPre());
            }
            else if (collectStatus.getGlucosePostMeal() > 0.0f) {
                holder.layoutGlucose.setVisibility(View.VISIBLE);
                holder.tvGlucose.setText(context.getString(2131820621)
                        + " " + collectStatus.getGlucosePostMeal());

                diagnoseResult = localAnalysisResult == null ? DiagnoseResult.UNKNOWN
                        : DiagnoseResult.Companion.find(localAnalysisResult.getDiagnoseBSPost());
            }

            // Only negative values are set: leave the glucose row untouched
            if (diagnoseResult != null) {
                holder.tvGlucoseResult.setText(diagnoseResult.getResultResId());
                holder.tvGlucoseResult.setBackgroundResource(diagnoseResult.getBgResId());
                holder.tvGlucoseResult.setTextColor(
                        ContextCompat.getColor(context, diagnoseResult.getTextColorResId()));
            }
        }
        else {
            holder.layoutGlucose.setVisibility(View.GONE);
        }

        // Glycosylated hemoglobin (HbA1c)
        if (collectStatus != null
                && !(collectStatus.getGlucoseGlycosylatedHemoglobin() <= 0.0f)) {
            holder.layoutGlucoseHemoglobin.setVisibility(View.VISIBLE);
            holder.tvGlucoseHemoglobin.setText(context.getString(2131820831)
                    + " " + new DecimalFormat(".00").format(
                            collectStatus.getGlucoseGlycosylatedHemoglobin() * 100) + "%");

            // Feedback plays no part here; with no local analysis the label shows UNKNOWN.
            DiagnoseResult diagnoseResult
                    = localAnalysisResult == null ? DiagnoseResult.UNKNOWN
                    : DiagnoseResult.Companion.find(localAnalysisResult.getDiagnoseHemoglobin());

            holder.tvGlucoseHemoglobinResult.setText(diagnoseResult.getResultResId());
            holder.tvGlucoseHemoglobinResult.setBackgroundResource(diagnoseResult.getBgResId());
            holder.tvGlucoseHemoglobinResult.setTextColor(
                    ContextCompat.getColor(context, diagnoseResult.getTextColorResId()));
        }
        else {
            holder.layoutGlucoseHemoglobin.setVisibility(View.GONE);
        }

        // BO
        if (StringUtils.isEmpty(currRecord.getBoResult())) {
            holder.layoutRecordBo.setVisibility(View.GONE);
        }
        else {
            // The row is shown whenever the oximeter string is non-empty. The text shows the
            // averages of the saturation and pulse-rate series.
            holder.layoutRecordBo.setVisibility(View.VISIBLE);

            Gson gson = new Gson();
            OximeterData oximeterData = gson.fromJson(currRecord.getBoResult(), OximeterData.class);

            // Both series are reduced to one int each by MathUtils.average before display.
            int plusAvg = MathUtils.average(oximeterData.getSao2());
            int prAvg = MathUtils.average(oximeterData.getPulseRate());

            // These labels are read through StringUtils.getString rather than the adapter's
            // context field.
            String boText = StringUtils.getString(2131820654) + plusAvg
                    + ", " + StringUtils.getString(2131820652) + prAvg;
            holder.tvBo.setText(boText);

            // The BO result label is fixed at WAIT_FOR_FEEDBACK whatever the data; no analysis or
            // feedback value feeds it.
            DiagnoseResult boDiagnoseResult = DiagnoseResult.WAIT_FOR_FEEDBACK;

            holder.tvBoResult.setText(boDiagnoseResult.getResultResId());
            holder.tvBoResult.setBackgroundResource(boDiagnoseResult.getBgResId());
            holder.tvBoResult.setTextColor(
                    ContextCompat.getColor(context, boDiagnoseResult.getTextColorResId()));
        }

        // Diagnose comment
        if (feedback == null || StringUtils.isEmpty(feedback.getDiagnoseContent())) {
            holder.layoutDiagnose.setVisibility(View.GONE);
        }
        else {
            holder.layoutDiagnose.setVisibility(View.VISIBLE);
            holder.tvDiagnose.setText(feedback.getDiagnoseContent());
        }
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Fields are package-private so the binding class can assign them. ButterKnife.bind fills them
     * in the constructor, and RecordAdapter$ViewHolder_ViewBinding throws if any id is missing
     * from the row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_record_none) TextView tvRecordNone;
        @BindView(R.id.tv_collect_time) TextView tvCollectTime;
        @BindView(R.id.img_sync_status) ImageView imgSyncStatus;
        @BindView(R.id.img_collect_pos) ImageView imgCollectPos;
        @BindView(R.id.tv_collect_pos) TextView tvCollectPos;
        @BindView(R.id.img_collapse) ImageView imgCollapse;
        @BindView(R.id.layout_date_time) RelativeLayout layoutDateTime;
        @BindView(R.id.layout_detail) LinearLayout layoutDetail;            // Detail info, hidden or shown by the collapse button
        @BindView(R.id.img_collect_status) ImageView imgCollectStatus;
        @BindView(R.id.img_feeling_comfort) ImageView imgFeelingComfort;
        @BindView(R.id.img_feeling_chest_discomfort) ImageView imgFeelingChestDisComfort;
        @BindView(R.id.img_feeling_heart_discomfort) ImageView imgFeelingHeartDisComfort;
        @BindView(R.id.img_feeling_head_discomfort) ImageView imgFeelingHeadDisComfort;
        @BindView(R.id.img_feeling_others) ImageView imgFeelingOthers;
        @BindView(R.id.tv_hr) TextView tvHr;
        @BindView(R.id.tv_hr_result) TextView tvHrResult;
        @BindView(R.id.tv_rr) TextView tvRR;
        @BindView(R.id.tv_rr_result) TextView tvRRResult;
        @BindView(R.id.tv_sound_1) TextView tvSound1;
        @BindView(R.id.tv_sound_1_result) TextView tvSound1Result;
        @BindView(R.id.tv_sound_2) TextView tvSound2;
        @BindView(R.id.tv_sound_2_result) TextView tvSound2Result;
                                                                            // bp
        @BindView(R.id.layout_record_bp) RelativeLayout layoutBp;
        @BindView(R.id.tv_bp) TextView tvBp;
        @BindView(R.id.tv_bp_result) TextView tvBpResult;
                                                                            // glucose
        @BindView(R.id.layout_record_glucose) RelativeLayout layoutGlucose;
        @BindView(R.id.tv_glucose) TextView tvGlucose;
        @BindView(R.id.tv_glucose_result) TextView tvGlucoseResult;
                                                                            // glucose hemoglobin
        @BindView(R.id.layout_glucose_hemoglobin) RelativeLayout layoutGlucoseHemoglobin;
        @BindView(R.id.tv_glucose_hemoglobin) TextView tvGlucoseHemoglobin;
        @BindView(R.id.tv_glucose_hemoglobin_result) TextView tvGlucoseHemoglobinResult;
                                                                            // bo
        @BindView(R.id.layout_record_bo) RelativeLayout layoutRecordBo;
        @BindView(R.id.tv_record_bo_result) TextView tvBo;
        @BindView(R.id.tv_bo_result) TextView tvBoResult;
                                                                            // Diagnose comments
        @BindView(R.id.layout_record_diagnose) LinearLayout layoutDiagnose;
        @BindView(R.id.tv_diagnose_comment) TextView tvDiagnose;
                                                                            // Replay
        @BindView(R.id.btn_replay) Button btnReplay;
                                                                            // Bottom Line
        @BindView(R.id.view_bottom_line) View viewBottomLine;               // 底部分隔线

        public ViewHolder(View itemView) {
            super(itemView);
            // Binding must finish before onCreateViewHolder attaches listeners, because those
            // calls read btnReplay and imgCollapse straight after construction.
            ButterKnife.bind(this, itemView);
        }
    }

}
