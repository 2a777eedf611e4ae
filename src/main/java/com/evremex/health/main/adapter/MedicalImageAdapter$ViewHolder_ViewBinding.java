/*
 * Binds MedicalImageAdapter.ViewHolder's single RatioImageView from the row and clears it in
 * unbind, which throws on a second call.
 */
package com.evremex.health.main.adapter;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evremex.health.R;
import com.evremex.health.main.view.RatioImageView;

public class MedicalImageAdapter$ViewHolder_ViewBinding implements Unbinder {
  private MedicalImageAdapter.ViewHolder target;

  public MedicalImageAdapter$ViewHolder_ViewBinding(MedicalImageAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view is not a RatioImageView.
    target.imageViewMedical = Utils.findRequiredViewAsType(source, R.id.image_view_medical, "field 'imageViewMedical'", RatioImageView.class);
  }

  @Override
  public void unbind() {
    MedicalImageAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageViewMedical = null;
  }
}
