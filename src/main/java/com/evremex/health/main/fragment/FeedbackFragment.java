package com.evremex.health.main.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.orm.f.a;
import com.orm.f.b;
import com.evremex.health.R;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.data.bean.Feedback;
import com.evremex.health.main.BaseFragment;
import com.evremex.health.main.adapter.FeedbackAdapter;

import java.util.ArrayList;
import java.util.List;

public class FeedbackFragment extends BaseFragment {

    @BindView(R.id.img_feedback_none)
    ImageView imgFeedbackNone;
    @BindView(R.id.rv_feedback)
    RecyclerView rvFeedback;

    private FeedbackAdapter adapter;
    private List<Feedback> feedbacks = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_feedback_list;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView2(Bundle args) {
        setupRecyclerView();
    }

    @Override
    public void y0() {
        super.y0();
        setupRecyclerView();
    }

    /**
     * This runs from both initView2 and y0, replacing the adapter and reloading the data each
     * time.
     */
    private void setupRecyclerView() {
        rvFeedback.setHasFixedSize(true);
        rvFeedback.setLayoutManager(new LinearLayoutManager(e()));
        adapter = new FeedbackAdapter(feedbacks);
        rvFeedback.setAdapter(adapter);
        // Called directly, not on a new thread, so the query and the view updates share the
        // caller's thread.
        new LoadFeedbackTask().run();
    }
    private class LoadFeedbackTask implements Runnable {

        @Override
        public void run() {
            b<Feedback> feedbackBuilder = b.b(Feedback.class);
            // Three conditions go to the builder together: two on record_id, one of them with the
            // literal "fake", and one on account_id with the current account's id.
            a recordIdSet = a.l("record_id");
            recordIdSet.g();
            a recordIdNotFake = a.l("record_id");
            recordIdNotFake.k("fake");
            a accountCondition = a.l("account_id");
            accountCondition.a(AccountPrefs.getInstance().getAccountId());
            feedbackBuilder.g(recordIdSet, recordIdNotFake, accountCondition);
            feedbackBuilder.f("received_time DESC");
            List<Feedback> feedbackList = feedbackBuilder.d();
            // An empty result shows the placeholder image instead of the list.
            if (feedbackList.size() == 0) {
                rvFeedback.setVisibility(View.GONE);
                imgFeedbackNone.setVisibility(View.VISIBLE);
            } else {
                rvFeedback.setVisibility(View.VISIBLE);
                imgFeedbackNone.setVisibility(View.GONE);
                adapter.updateFeedbacks(feedbackList);
            }
        }
    }
}
