/*
 * Connects a CollectStatusFragment to the views of its inflated layout. Each required view is
 * looked up in source, cast to the field type and assigned to the fragment. Clickable views also
 * get a listener that forwards the clicked view to the fragment's onViewClicked. Views that carry
 * a listener are also kept in this object's own fields so unbind can detach them later. The
 * constructor runs once after the layout exists, and unbind must be called once when the
 * fragment's view goes away, because a second unbind throws.
 */
package com.evremex.health.main.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evremex.health.R;

public class CollectStatusFragment_ViewBinding implements Unbinder {
    /**
     * Bound fragment; unbind sets it to null, and that is how unbind detects a repeat call.
     */
    private CollectStatusFragment fragment;

    /**
     * Views that received click listeners, held only so unbind can remove those listeners; there
     * are eighteen, and eight of them (the cs ids) have no matching field on the fragment.
     */
    private View afterExerciseView;
    private View afterRestView;
    private View littleExerciseView;
    private View comfortView;
    private View chestDiscomfortView;
    private View heartDiscomfortView;
    private View headDiscomfortView;
    private View addBpView;
    private View auxiliaryExamEditView;
    private View othersView;
    private View sugarView;
    private View hemoglobinView;
    private View randomSugarView;
    private View biochemicalView;
    private View ogttView;
    private View electrocardiographyView;
    private View urineKetoneView;
    private View postExerciseView;

    /**
     * Runs the lookups in layout order; if one throws, the fields bound before it stay set on the
     * fragment and no binding object is returned to clear them.
     */
    public CollectStatusFragment_ViewBinding(final CollectStatusFragment fragment, View source) {
        this.fragment = fragment;
        // Each lookup throws IllegalStateException if the id is not in source, and the description
        // string names the field and method so the message shows which part of the layout is
        // missing.
        View view = Utils.findRequiredView(source, R.id.tv_after_exercise, "field 'tvAfterExercise' and method 'onViewClicked'");
        // castView throws IllegalStateException if the view is not a TextView, so a change of
        // widget type in the layout fails here at bind time.
        fragment.tvAfterExercise = Utils.castView(view, R.id.tv_after_exercise, "field 'tvAfterExercise'", TextView.class);
        this.afterExerciseView = view;
        // Every handler in this class calls the same onViewClicked, which has to tell the sources
        // apart by the view passed in. DebouncingOnClickListener drops further clicks, on this or
        // any other debouncing view, until a reset it has posted runs on the main thread.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                fragment.onViewClicked(p0);
            }
        });
        // Same field-plus-listener step; the local view variable is reused for every lookup, so
        // each field and listener must be set before the next lookup overwrites it.
        view = Utils.findRequiredView(source, R.id.tv_after_rest, "field 'tvAfterRest' and method 'onViewClicked'");
        fragment.tvAfterRest = Utils.castView(view, R.id.tv_after_rest, "field 'tvAfterRest'", TextView.class);
        afterRestView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                fragment.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_little_exercise, "field 'tvLittleExercise' and method 'onViewClicked'");
        fragment.tvLittleExercise = Utils.castView(view, R.id.tv_little_exercise, "field 'tvLittleExercise'", TextView.class);
        littleExerciseView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                fragment.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_comfort, "field 'tvComfort' and method 'onViewClicked'");
        fragment.tvComfort = Utils.castView(view, R.id.tv_comfort, "field 'tvComfort'", TextView.class);
        comfortView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                fragment.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_chest_discomfort, "field 'tvChestDiscomfort' and method 'onViewClicked'");
        fragment.tvChestDiscomfort = Utils.castView(view, R.id.tv_chest_discomfort, "field 'tvChestDiscomfort'", TextView.class);
        chestDiscomfortView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                fragment.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_heart_discomfort, "field 'tvHeartDiscomfort' and method 'onViewClicked'");
        fragment.tvHeartDiscomfort = Utils.castView(view, R.id.tv_heart_discomfort, "field 'tvHeartDiscomfort'", TextView.class);
        heartDiscomfortView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                fragment.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_head_discomfort, "field 'tvHeadDiscomfort' and method 'onViewClicked'");
        fragment.tvHeadDiscomfort = Utils.castView(view, R.id.tv_head_discomfort, "field 'tvHeadDiscomfort'", TextView.class);
        headDiscomfortView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                fragment.onViewClicked(p0);
            }
        });
        // Same pattern, but the clickable view is a RelativeLayout, so the whole row is the tap
        // target.
        view = Utils.findRequiredView(source, R.id.rl_collect_status_add_bp, "field 'rlCollectStatusAddBp' and method 'onViewClicked'");
        fragment.rlCollectStatusAddBp = Utils.castView(view, R.id.rl_collect_status_add_bp, "field 'rlCollectStatusAddBp'", RelativeLayout.class);
        addBpView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                fragment.onViewClicked(p0);
            }
        });
        // These display-only views get a typed lookup and no listener, so unbind only has to clear
        // their fields.
        fragment.tvCollectStatusBp = Utils.findRequiredViewAsType(source, R.id.tvCollectStatusBp, "field 'tvCollectStatusBp'", AppCompatTextView.class);
        fragment.tvCollectStatusSugarTitle = Utils.findRequiredViewAsType(source, R.id.tvCollectStatusSugarTitle, "field 'tvCollectStatusSugarTitle'", AppCompatTextView.class);
        fragment.tvCollectStatusSugar = Utils.findRequiredViewAsType(source, R.id.tvCollectStatusSugar, "field 'tvCollectStatusSugar'", AppCompatTextView.class);
        fragment.tvCollectStatusGhb = Utils.findRequiredViewAsType(source, R.id.tvCollectStatusGhb, "field 'tvCollectStatusGhb'", AppCompatTextView.class);
        fragment.tvCollectStatusBodyWeight = Utils.findRequiredViewAsType(source, R.id.tvCollectStatusBodyWeight, "field 'tvCollectStatusBodyWeight'", AppCompatTextView.class);
        // The edit control for the auxiliary examination section is clickable, while the container
        // bound right after it only gets a field.
        view = Utils.findRequiredView(source, R.id.tv_auxiliary_exam_edit, "field 'tvAuxiliaryExamEdit' and method 'onViewClicked'");
        fragment.tvAuxiliaryExamEdit = Utils.castView(view, R.id.tv_auxiliary_exam_edit, "field 'tvAuxiliaryExamEdit'", TextView.class);
        auxiliaryExamEditView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                fragment.onViewClicked(p0);
            }
        });
        // Section containers for auxiliary examination and blood pressure, bound as RelativeLayout
        // fields with no listeners.
        fragment.rlCollectStatusAuxiliaryExamination = Utils.findRequiredViewAsType(source, R.id.rlCollectStatusAuxiliaryExamination, "field 'rlCollectStatusAuxiliaryExamination'", RelativeLayout.class);
        fragment.rlCollectStatusBp = Utils.findRequiredViewAsType(source, R.id.rlCollectStatusBp, "field 'rlCollectStatusBp'", RelativeLayout.class);
        // Last view that gets both a fragment field and a listener; ten views follow that pattern.
        view = Utils.findRequiredView(source, R.id.tv_others, "field 'tvOthers' and method 'onViewClicked'");
        fragment.tvOthers = Utils.castView(view, R.id.tv_others, "field 'tvOthers'", TextView.class);
        othersView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                fragment.onViewClicked(p0);
            }
        });
        // The EditText cast means a plain TextView at this id would fail binding.
        fragment.etRemark = Utils.findRequiredViewAsType(source, R.id.et_remark, "field 'etRemark'", EditText.class);
        // From here on each view gets a listener but no fragment field: the description names only
        // the method, and afterwards the view is reachable only through this object's field.
        view = Utils.findRequiredView(source, R.id.csSugar, "method 'onViewClicked'");
        sugarView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                fragment.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.csHemoglobin, "method 'onViewClicked'");
        hemoglobinView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                fragment.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.csRandomSugar, "method 'onViewClicked'");
        randomSugarView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                fragment.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.csBiochemical, "method 'onViewClicked'");
        biochemicalView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                fragment.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.csOgtt, "method 'onViewClicked'");
        ogttView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                fragment.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.csElectrocardiography, "method 'onViewClicked'");
        electrocardiographyView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                fragment.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.csUrineKetone, "method 'onViewClicked'");
        urineKetoneView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                fragment.onViewClicked(p0);
            }
        });
        // Last binding; the eighteen stored listener views match the eighteen detach steps in
        // unbind.
        view = Utils.findRequiredView(source, R.id.csPostExercise, "method 'onViewClicked'");
        postExerciseView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                fragment.onViewClicked(p0);
            }
        });
    }

    @Override
    public void unbind() {
        // The reference is copied first so the field can be nulled before clearing, making a
        // second unbind fail fast instead of clearing twice.
        CollectStatusFragment fragmentTmp = this.fragment;
        if(fragmentTmp == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.fragment = null;
            // Clearing the fragment's view fields lets the old view hierarchy be collected while
            // the fragment instance lives on.
            fragmentTmp.tvAfterExercise = null;
            fragmentTmp.tvAfterRest = null;
            fragmentTmp.tvLittleExercise = null;
            fragmentTmp.tvComfort = null;
            fragmentTmp.tvChestDiscomfort = null;
            fragmentTmp.tvHeartDiscomfort = null;
            fragmentTmp.tvHeadDiscomfort = null;
            fragmentTmp.rlCollectStatusAddBp = null;
            fragmentTmp.tvCollectStatusBp = null;
            fragmentTmp.tvCollectStatusSugarTitle = null;
            fragmentTmp.tvCollectStatusSugar = null;
            fragmentTmp.tvCollectStatusGhb = null;
            fragmentTmp.tvCollectStatusBodyWeight = null;
            fragmentTmp.tvAuxiliaryExamEdit = null;
            fragmentTmp.rlCollectStatusAuxiliaryExamination = null;
            fragmentTmp.rlCollectStatusBp = null;
            fragmentTmp.tvOthers = null;
            fragmentTmp.etRemark = null;
            // Listeners are detached because each one captures the fragment, so the old views
            // would keep it reachable otherwise; each stored view is then dropped.
            this.afterExerciseView.setOnClickListener(null);
            afterExerciseView = null;
            afterRestView.setOnClickListener(null);
            afterRestView = null;
            littleExerciseView.setOnClickListener(null);
            littleExerciseView = null;
            comfortView.setOnClickListener(null);
            comfortView = null;
            chestDiscomfortView.setOnClickListener(null);
            chestDiscomfortView = null;
            heartDiscomfortView.setOnClickListener(null);
            heartDiscomfortView = null;
            headDiscomfortView.setOnClickListener(null);
            headDiscomfortView = null;
            addBpView.setOnClickListener(null);
            addBpView = null;
            auxiliaryExamEditView.setOnClickListener(null);
            auxiliaryExamEditView = null;
            othersView.setOnClickListener(null);
            othersView = null;
            // These eight views had no fragment field, so detaching the listener and dropping the
            // view is all the cleanup they get.
            sugarView.setOnClickListener(null);
            sugarView = null;
            hemoglobinView.setOnClickListener(null);
            hemoglobinView = null;
            randomSugarView.setOnClickListener(null);
            randomSugarView = null;
            biochemicalView.setOnClickListener(null);
            biochemicalView = null;
            ogttView.setOnClickListener(null);
            ogttView = null;
            electrocardiographyView.setOnClickListener(null);
            electrocardiographyView = null;
            urineKetoneView.setOnClickListener(null);
            urineKetoneView = null;
            postExerciseView.setOnClickListener(null);
            postExerciseView = null;
        }
    }
}
