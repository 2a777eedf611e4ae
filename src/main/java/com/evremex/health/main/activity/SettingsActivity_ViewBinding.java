/*
 * Connects SettingsActivity's annotated fields and click handler to the inflated layout. The
 * constructor looks up each view by ID, casts it to the field's type and stores it on the target;
 * a required view that is missing or of the wrong type throws at once. Four rows get debounced
 * click listeners that forward to onViewClicked. Their views are kept here so unbind can later
 * detach those listeners and null every field.
 */
package com.evremex.health.main.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.evremex.health.R;

public class SettingsActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null target marks the bindings as already released.
   */
  private SettingsActivity target;

  /**
   * Held only so unbind can remove the listener; the other three view fields work the same way.
   */
  private View viewHrWarning;

  private View viewCheckUpdate;

  private View viewEula;

  private View viewDeviceList;

  public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
    this.target = target;

    View view;
    target.tvSettingSn = Utils.findRequiredViewAsType(source, R.id.tv_setting_sn, "field 'tvSettingSn'", TextView.class);
    target.tvSettingAppCurrentVersion = Utils.findRequiredViewAsType(source, R.id.tv_setting_app_current_version, "field 'tvSettingAppCurrentVersion'", TextView.class);
    target.tvSettingAppLatestVersion = Utils.findRequiredViewAsType(source, R.id.tv_setting_app_latest_version, "field 'tvSettingAppLatestVersion'", TextView.class);
    target.tvSettingFwVersion = Utils.findRequiredViewAsType(source, R.id.tv_setting_fw_version, "field 'tvSettingFwVersion'", TextView.class);
    target.tv8kMode = Utils.findRequiredViewAsType(source, R.id.tv_settings_8k_mode, "field 'tv8kMode'", TextView.class);
    target.tvCollectInfinitely = Utils.findRequiredViewAsType(source, R.id.tv_settings_collect_infinitely, "field 'tvCollectInfinitely'", TextView.class);
    target.tvECGFilter = Utils.findRequiredViewAsType(source, R.id.tv_settings_ecg_filter, "field 'tvECGFilter'", TextView.class);
    target.switchDataConnect = Utils.findRequiredViewAsType(source, R.id.switch_settings_data_connect, "field 'switchDataConnect'", SwitchMaterial.class);
    target.switchCollect8k = Utils.findRequiredViewAsType(source, R.id.switch_settings_8k_mode, "field 'switchCollect8k'", SwitchMaterial.class);
    target.switchCollectInfinitely = Utils.findRequiredViewAsType(source, R.id.switch_settings_collect_infinitely, "field 'switchCollectInfinitely'", SwitchMaterial.class);
    target.switchEcgFilter = Utils.findRequiredViewAsType(source, R.id.switch_settings_ecg_filter, "field 'switchEcgFilter'", SwitchMaterial.class);
    // This row is both a bound field and a click source, so it is found once as a plain View and
    // then cast for the field.
    view = Utils.findRequiredView(source, R.id.tv_settings_hr_warning, "field 'tvHrWarning' and method 'onViewClicked'");
    target.tvHrWarning = Utils.castView(view, R.id.tv_settings_hr_warning, "field 'tvHrWarning'", TextView.class);
    viewHrWarning = view;
    // DebouncingOnClickListener drops a click that arrives right after another, so a double tap
    // cannot start two checks or two activity launches.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // These three rows are not fields on the activity; only their click wiring and the held view
    // exist for them.
    view = Utils.findRequiredView(source, R.id.tv_settings_check_update, "method 'onViewClicked'");
    viewCheckUpdate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_settings_eula, "method 'onViewClicked'");
    viewEula = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_settings_device_list, "method 'onViewClicked'");
    viewDeviceList = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    // unbind may run only once; a second call throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvSettingSn = null;
    target.tvSettingAppCurrentVersion = null;
    target.tvSettingAppLatestVersion = null;
    target.tvSettingFwVersion = null;
    target.tv8kMode = null;
    target.tvCollectInfinitely = null;
    target.tvECGFilter = null;
    target.switchDataConnect = null;
    target.switchCollect8k = null;
    target.switchCollectInfinitely = null;
    target.switchEcgFilter = null;
    target.tvHrWarning = null;

    // Removing the listeners stops these views from calling back into an activity whose fields are
    // now null.
    viewHrWarning.setOnClickListener(null);
    viewHrWarning = null;
    viewCheckUpdate.setOnClickListener(null);
    viewCheckUpdate = null;
    viewEula.setOnClickListener(null);
    viewEula = null;
    viewDeviceList.setOnClickListener(null);
    viewDeviceList = null;
  }
}
