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
import com.evremex.health.data.bean.UserReport;
import com.evremex.health.main.adapter.UserReportAdapter;
import com.evremex.health.main.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the reports stored for the current account, or shows a placeholder image when there are
 * none.
 */
public class UserReportFragment extends BaseFragment {


    @BindView(R.id.rv_user_report)
    RecyclerView rvUserReport;
    @BindView(R.id.img_user_report_none)
    ImageView imgUserReportNone;

    private UserReportAdapter reportAdapter;
    private List<UserReport> reports = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_report;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setupRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume as well as in initView, so reports saved while the screen was away
        // show up. Each run builds a new adapter over the reports list.
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        rvUserReport.setHasFixedSize(true);

        // use a linear layout manager
        rvUserReport.setLayoutManager(new LinearLayoutManager(getActivity()));

        // specify an adapter and pass in our data model list
        reportAdapter = new UserReportAdapter(reports);
        rvUserReport.setAdapter(reportAdapter);

        // load the reports synchronously on the calling thread
        new LoadUserReportTask().run();
    }

    private class LoadUserReportTask implements Runnable {

        @Override
        public void run() {
            Select<UserReport> query = Select.from(UserReport.class);
            // The condition is built on the account_id column with the current account id from
            // AccountPrefs.
            Condition accountCondition = Condition.prop("account_id");
            accountCondition.eq(AccountPrefs.getInstance().getAccountId());
            query.where(new Condition[]{accountCondition});
            query.orderBy("received_time DESC");
            final List<UserReport> userReports = query.list();

            Log.d("LoadUserReportRunnable", "run:userReports = " + userReports);
            // A null or empty result hides the list and shows the placeholder; the adapter is left
            // with the items it already had.
            if (userReports == null || userReports.size() == 0) {
                rvUserReport.setVisibility(View.GONE);
                imgUserReportNone.setVisibility(View.VISIBLE);
            } else {
                rvUserReport.setVisibility(View.VISIBLE);
                imgUserReportNone.setVisibility(View.GONE);
                // Only this branch passes rows to the adapter.
                reportAdapter.setReports(userReports);
            }
        }
    }
}
