/*
 * Lists the current account's feedback entries in a RecyclerView, newest first, with a placeholder
 * image when nothing matches. setupRecyclerView runs on view setup and on every resume. It
 * installs a fresh adapter and then runs LoadFeedbackTask synchronously, which queries the
 * database and toggles which of the two views is visible.
 */
package com.evremex.health.main.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.orm.query.Condition;
import com.orm.query.Select;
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
    protected void initView(Bundle args) {
        setupRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupRecyclerView();
    }

    /**
     * This runs from both initView and onResume, replacing the adapter and reloading the data each
     * time.
     */
    private void setupRecyclerView() {
        rvFeedback.setHasFixedSize(true);
        rvFeedback.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new FeedbackAdapter(feedbacks);
        rvFeedback.setAdapter(adapter);
        new LoadFeedbackTask().run();
    }
    /**
     * Runs on whatever thread calls run(); here that is the thread running setupRecyclerView.
     */
    private class LoadFeedbackTask implements Runnable {

        @Override
        public void run() {
            Select<Feedback> feedbackBuilder = Select.from(Feedback.class);
            // The three conditions are combined with AND: record_id must be set and not equal to
            // "fake", and account_id must match the current account, so rows with a null or "fake"
            // record_id are never listed.
            Condition recordIdSet = Condition.prop("record_id");
            recordIdSet.isNotNull();
            Condition recordIdNotFake = Condition.prop("record_id");
            recordIdNotFake.notEq("fake");
            Condition accountCondition = Condition.prop("account_id");
            accountCondition.eq(AccountPrefs.getInstance().getAccountId());
            feedbackBuilder.where(recordIdSet, recordIdNotFake, accountCondition);
            feedbackBuilder.orderBy("received_time DESC");
            List<Feedback> feedbackList = feedbackBuilder.list();
            // The list and the placeholder are switched together, so after each load exactly one
            // of them is visible.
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
