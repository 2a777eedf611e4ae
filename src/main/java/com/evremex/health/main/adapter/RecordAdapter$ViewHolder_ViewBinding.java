/*
 * Binds a RecordAdapter.ViewHolder to its row layout and later releases it. The constructor looks
 * up each child view of the given row by resource id and casts it to the field's type. It then
 * stores each view in the matching holder field, so the holder can be used as soon as construction
 * returns. unbind reverses this by nulling every field, and it can succeed only once per binding
 * object. Views and ids pair one to one, and the quoted field name is carried into the error
 * raised when a lookup fails.
 */
package com.evremex.health.main.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evremex.health.R;

public class RecordAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields this binding fills; it stays non-null until unbind, which sets it to null
   * so a second unbind can be detected.
   */
  private RecordAdapter.ViewHolder target;

  /**
   * source must be the inflated row that contains every id listed below. findRequiredViewAsType
   * throws when an id is absent, so adding a holder field needs both a matching id in the layout
   * and a matching line here and in unbind.
   */
  public RecordAdapter$ViewHolder_ViewBinding(RecordAdapter.ViewHolder target, View source) {
    this.target = target;

    target.tvRecordNone = Utils.findRequiredViewAsType(source, R.id.tv_record_none, "field 'tvRecordNone'", TextView.class);
    target.tvCollectTime = Utils.findRequiredViewAsType(source, R.id.tv_collect_time, "field 'tvCollectTime'", TextView.class);
    target.imgSyncStatus = Utils.findRequiredViewAsType(source, R.id.img_sync_status, "field 'imgSyncStatus'", ImageView.class);
    target.imgCollectPos = Utils.findRequiredViewAsType(source, R.id.img_collect_pos, "field 'imgCollectPos'", ImageView.class);
    target.tvCollectPos = Utils.findRequiredViewAsType(source, R.id.tv_collect_pos, "field 'tvCollectPos'", TextView.class);
    target.imgCollapse = Utils.findRequiredViewAsType(source, R.id.img_collapse, "field 'imgCollapse'", ImageView.class);
    target.layoutDateTime = Utils.findRequiredViewAsType(source, R.id.layout_date_time, "field 'layoutDateTime'", RelativeLayout.class);
    target.layoutDetail = Utils.findRequiredViewAsType(source, R.id.layout_detail, "field 'layoutDetail'", LinearLayout.class);
    target.imgCollectStatus = Utils.findRequiredViewAsType(source, R.id.img_collect_status, "field 'imgCollectStatus'", ImageView.class);
    target.imgFeelingComfort = Utils.findRequiredViewAsType(source, R.id.img_feeling_comfort, "field 'imgFeelingComfort'", ImageView.class);
    target.imgFeelingChestDisComfort = Utils.findRequiredViewAsType(source, R.id.img_feeling_chest_discomfort, "field 'imgFeelingChestDisComfort'", ImageView.class);
    target.imgFeelingHeartDisComfort = Utils.findRequiredViewAsType(source, R.id.img_feeling_heart_discomfort, "field 'imgFeelingHeartDisComfort'", ImageView.class);
    target.imgFeelingHeadDisComfort = Utils.findRequiredViewAsType(source, R.id.img_feeling_head_discomfort, "field 'imgFeelingHeadDisComfort'", ImageView.class);
    target.imgFeelingOthers = Utils.findRequiredViewAsType(source, R.id.img_feeling_others, "field 'imgFeelingOthers'", ImageView.class);
    target.tvHr = Utils.findRequiredViewAsType(source, R.id.tv_hr, "field 'tvHr'", TextView.class);
    target.tvHrResult = Utils.findRequiredViewAsType(source, R.id.tv_hr_result, "field 'tvHrResult'", TextView.class);
    target.tvRR = Utils.findRequiredViewAsType(source, R.id.tv_rr, "field 'tvRR'", TextView.class);
    target.tvRRResult = Utils.findRequiredViewAsType(source, R.id.tv_rr_result, "field 'tvRRResult'", TextView.class);
    target.tvSound1 = Utils.findRequiredViewAsType(source, R.id.tv_sound_1, "field 'tvSound1'", TextView.class);
    target.tvSound1Result = Utils.findRequiredViewAsType(source, R.id.tv_sound_1_result, "field 'tvSound1Result'", TextView.class);
    target.tvSound2 = Utils.findRequiredViewAsType(source, R.id.tv_sound_2, "field 'tvSound2'", TextView.class);
    target.tvSound2Result = Utils.findRequiredViewAsType(source, R.id.tv_sound_2_result, "field 'tvSound2Result'", TextView.class);
    target.layoutBp = Utils.findRequiredViewAsType(source, R.id.layout_record_bp, "field 'layoutBp'", RelativeLayout.class);
    target.tvBp = Utils.findRequiredViewAsType(source, R.id.tv_bp, "field 'tvBp'", TextView.class);
    target.tvBpResult = Utils.findRequiredViewAsType(source, R.id.tv_bp_result, "field 'tvBpResult'", TextView.class);
    target.layoutGlucose = Utils.findRequiredViewAsType(source, R.id.layout_record_glucose, "field 'layoutGlucose'", RelativeLayout.class);
    target.tvGlucose = Utils.findRequiredViewAsType(source, R.id.tv_glucose, "field 'tvGlucose'", TextView.class);
    target.tvGlucoseResult = Utils.findRequiredViewAsType(source, R.id.tv_glucose_result, "field 'tvGlucoseResult'", TextView.class);
    target.layoutGlucoseHemoglobin = Utils.findRequiredViewAsType(source, R.id.layout_glucose_hemoglobin, "field 'layoutGlucoseHemoglobin'", RelativeLayout.class);
    target.tvGlucoseHemoglobin = Utils.findRequiredViewAsType(source, R.id.tv_glucose_hemoglobin, "field 'tvGlucoseHemoglobin'", TextView.class);
    target.tvGlucoseHemoglobinResult = Utils.findRequiredViewAsType(source, R.id.tv_glucose_hemoglobin_result, "field 'tvGlucoseHemoglobinResult'", TextView.class);
    target.layoutRecordBo = Utils.findRequiredViewAsType(source, R.id.layout_record_bo, "field 'layoutRecordBo'", RelativeLayout.class);
    // tvBo takes the view with id tv_record_bo_result and tvBoResult the one with tv_bo_result;
    // the holder's BindView annotations use the same pairing, so change both together.
    target.tvBo = Utils.findRequiredViewAsType(source, R.id.tv_record_bo_result, "field 'tvBo'", TextView.class);
    target.tvBoResult = Utils.findRequiredViewAsType(source, R.id.tv_bo_result, "field 'tvBoResult'", TextView.class);
    target.layoutDiagnose = Utils.findRequiredViewAsType(source, R.id.layout_record_diagnose, "field 'layoutDiagnose'", LinearLayout.class);
    // tvDiagnose is bound to the view whose id is tv_diagnose_comment, matching the holder's
    // annotation.
    target.tvDiagnose = Utils.findRequiredViewAsType(source, R.id.tv_diagnose_comment, "field 'tvDiagnose'", TextView.class);
    target.btnReplay = Utils.findRequiredViewAsType(source, R.id.btn_replay, "field 'btnReplay'", Button.class);
    // findRequiredView does no cast here because the field is declared as a plain View.
    target.viewBottomLine = Utils.findRequiredView(source, R.id.view_bottom_line, "field 'viewBottomLine'");
  }

  @Override
  public void unbind() {
    // The field is read into a local and cleared before the holder's fields are nulled, so any
    // later call finds null and throws instead of clearing twice.
    RecordAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the holder's references to the row's views; any code that reads
    // these fields after unbind gets null.
    target.tvRecordNone = null;
    target.tvCollectTime = null;
    target.imgSyncStatus = null;
    target.imgCollectPos = null;
    target.tvCollectPos = null;
    target.imgCollapse = null;
    target.layoutDateTime = null;
    target.layoutDetail = null;
    target.imgCollectStatus = null;
    target.imgFeelingComfort = null;
    target.imgFeelingChestDisComfort = null;
    target.imgFeelingHeartDisComfort = null;
    target.imgFeelingHeadDisComfort = null;
    target.imgFeelingOthers = null;
    target.tvHr = null;
    target.tvHrResult = null;
    target.tvRR = null;
    target.tvRRResult = null;
    target.tvSound1 = null;
    target.tvSound1Result = null;
    target.tvSound2 = null;
    target.tvSound2Result = null;
    target.layoutBp = null;
    target.tvBp = null;
    target.tvBpResult = null;
    target.layoutGlucose = null;
    target.tvGlucose = null;
    target.tvGlucoseResult = null;
    target.layoutGlucoseHemoglobin = null;
    target.tvGlucoseHemoglobin = null;
    target.tvGlucoseHemoglobinResult = null;
    target.layoutRecordBo = null;
    target.tvBo = null;
    target.tvBoResult = null;
    target.layoutDiagnose = null;
    target.tvDiagnose = null;
    target.btnReplay = null;
    // The field list here must stay in step with the constructor, or a view bound there would be
    // left referenced after unbind.
    target.viewBottomLine = null;
  }
}
