/*
 * Shows the current account's diagnose reports in a RecyclerView, newest first, or a placeholder
 * image when there are none. Each time the view is set up or the fragment resumes,
 * setupRecyclerView installs a new adapter and then runs LoadDiagnoseReportsTask. That task
 * queries the local database, hands any results to the adapter and switches visibility between the
 * list and the placeholder.
 */
package com.evremex.health.main.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.evremex.health.R;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.data.bean.DiagnoseReport;
import com.evremex.health.main.BaseFragment;
import com.evremex.health.main.adapter.DiagnoseReportAdapter;

import java.util.ArrayList;
import java.util.List;

public class DiagnoseReportFragment extends BaseFragment {

    @BindView(R.id.img_diagnose_report_none)
    ImageView imgDiagnoseReportNone;
    @BindView(R.id.rv_diagnose_report)
    RecyclerView rvDiagnoseReport;

    private DiagnoseReportAdapter adapter;
    /**
     * List handed to each new adapter; query results reach the adapter through updateReports, not
     * through this list.
     */
    private List<DiagnoseReport> reports = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_diagnose_report_list;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView(Bundle args) {
        setupRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupRecyclerView();
    }

    /**
     * This runs from both initView and onResume. Each call builds a fresh adapter over the reports
     * list and reloads the data.
     */
    private void setupRecyclerView() {
        rvDiagnoseReport.setHasFixedSize(true);
        rvDiagnoseReport.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new DiagnoseReportAdapter(reports);
        rvDiagnoseReport.setAdapter(adapter);
        new LoadDiagnoseReportsTask().run();
    }

    /**
     * Called through run() directly, so the query and the view changes happen on the calling
     * thread, not a background one.
     */
    private class LoadDiagnoseReportsTask implements Runnable {

        @Override
        public void run() {
            Select<DiagnoseReport> builder = Select.from(DiagnoseReport.class);
            // Matches account_id against the id AccountPrefs holds when the query runs, so after
            // an account switch the next resume shows the new account's reports; received_time
            // DESC puts the latest first.
            Condition accountCondition = Condition.prop("account_id");
            accountCondition.eq(AccountPrefs.getInstance().getAccountId());
            builder.where(accountCondition);
            builder.orderBy("received_time DESC");
            List<DiagnoseReport> diagnoseReports = builder.list();
            Log.d("DiagnoseReportFragment", "run:diagnoseReports = " + diagnoseReports);
            if (diagnoseReports == null || diagnoseReports.size() == 0) {
                rvDiagnoseReport.setVisibility(View.GONE);
                imgDiagnoseReportNone.setVisibility(View.VISIBLE);
            } else {
                rvDiagnoseReport.setVisibility(View.VISIBLE);
                imgDiagnoseReportNone.setVisibility(View.GONE);
                adapter.updateReports(diagnoseReports);
            }
        }
    }
}
