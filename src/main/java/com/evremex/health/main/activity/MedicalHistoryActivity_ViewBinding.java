/*
 * Butter Knife binding for MedicalHistoryActivity: it assigns the image list and sends clicks on
 * the take-photo view to onViewClicked through a debouncing listener. unbind clears the list field
 * and detaches that listener, and it throws if called a second time.
 */
package com.evremex.health.main.activity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evremex.health.R;

public class MedicalHistoryActivity_ViewBinding implements Unbinder {
  private MedicalHistoryActivity target;

  /**
   * Held only so unbind can detach the click listener, since the activity keeps no field for this
   * view.
   */
  private View takePhotoView;

  public MedicalHistoryActivity_ViewBinding(final MedicalHistoryActivity target, View source) {
    this.target = target;

    View view;
    target.rvMedicalHistory = Utils.findRequiredViewAsType(source, R.id.rv_medical_history, "field 'rvMedicalHistory'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.take_photo, "method 'onViewClicked'");
    takePhotoView = view;
    // Debouncing stops a quick double tap from launching the camera twice with two different
    // timestamps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    MedicalHistoryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvMedicalHistory = null;

    takePhotoView.setOnClickListener(null);
    takePhotoView = null;
  }
}
