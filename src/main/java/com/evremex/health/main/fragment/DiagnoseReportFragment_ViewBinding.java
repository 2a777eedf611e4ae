/*
 * Assigns DiagnoseReportFragment's placeholder image and report list from the inflated layout and
 * clears both on unbind. Each lookup throws IllegalStateException if the id is missing or the view
 * has the wrong type. unbind throws the same exception on a second call, because the first call
 * nulls the fragment reference.
 */
package com.evremex.health.main.fragment;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evremex.health.R;

public class DiagnoseReportFragment_ViewBinding implements Unbinder {
    private DiagnoseReportFragment fragment;

    public DiagnoseReportFragment_ViewBinding(DiagnoseReportFragment fragment, View source) {
        this.fragment = fragment;
        fragment.imgDiagnoseReportNone = Utils.findRequiredViewAsType(source, R.id.img_diagnose_report_none, "field 'imgDiagnoseReportNone'", ImageView.class);
        fragment.rvDiagnoseReport = Utils.findRequiredViewAsType(source, R.id.rv_diagnose_report, "field 'rvDiagnoseReport'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        DiagnoseReportFragment fragmentTmp = this.fragment;
        if(fragmentTmp == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.fragment = null;
            fragmentTmp.imgDiagnoseReportNone = null;
            fragmentTmp.rvDiagnoseReport = null;
        }
    }
}
