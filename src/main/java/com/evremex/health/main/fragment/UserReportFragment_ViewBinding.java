/*
 * Binds UserReportFragment's empty-state image and report list from the inflated layout by id.
 * With no click handlers, unbind only clears those two fields and throws if the bindings were
 * already cleared.
 */
package com.evremex.health.main.fragment;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evremex.health.R;

public class UserReportFragment_ViewBinding implements Unbinder {

    private UserReportFragment target;

    public UserReportFragment_ViewBinding(UserReportFragment target, View source) {
        this.target = target;
        // Each lookup throws if the id is missing or the view has a different type.
        target.imgUserReportNone = Utils.findRequiredViewAsType(source, R.id.img_user_report_none, "field 'imgUserReportNone'", ImageView.class);
        target.rvUserReport = Utils.findRequiredViewAsType(source, R.id.rv_user_report, "field 'rvUserReport'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        UserReportFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;
        target.imgUserReportNone = null;
        target.rvUserReport = null;
    }

}
