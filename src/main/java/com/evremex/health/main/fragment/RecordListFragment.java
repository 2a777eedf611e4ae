/*
 * Keeps one record list that the adapter shares. loadRecords refills it in place from the local
 * database and switches between the list and the empty-state text. It runs when the view is built
 * and again on each later resume.
 */
package com.evremex.health.main.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.health.R;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.data.bean.Record;
import com.evremex.health.main.BaseFragment;
import com.evremex.health.main.adapter.RecordAdapter;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

/**
 * The records tab: the current user's records, newest first, reloaded whenever the tab is shown
 * again.
 */
public class RecordListFragment extends BaseFragment {

    private final List<Record> records = new ArrayList<>();
    private RecordAdapter adapter;
    private RecyclerView rvRecords;
    private TextView tvRecordsNone;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_record_list;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        rvRecords = rootView.findViewById(R.id.rv_record_list);
        tvRecordsNone = rootView.findViewById(R.id.tv_record_list_none);
        // The adapter is created once and kept across recreated views; it is attached again to
        // each new RecyclerView.
        if (adapter == null) {
            adapter = new RecordAdapter(records);
        }
        rvRecords.setLayoutManager(new LinearLayoutManager(getContext()));
        rvRecords.setAdapter(adapter);
        loadRecords();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped until initView has set the views. After that each resume reloads, so records
        // added elsewhere show when the tab returns.
        if (rvRecords != null) {
            loadRecords();
        }
    }

    private void loadRecords() {
        String userId = CurrentUserPrefs.getInstance().getCurrentUserId();
        // Filters on the current user id and sorts by collect_time descending. A user with no
        // records gives an empty list.
        List<Record> userRecords = Select.from(Record.class)
                .where(Condition.prop("user_id").eq(userId))
                .orderBy("collect_time DESC")
                .list();
        // The list is refilled in place rather than replaced, because the adapter holds this same
        // list object.
        records.clear();
        records.addAll(userRecords);
        adapter.notifyDataSetChanged();
        // Only one of the list and the empty text is visible at a time.
        boolean empty = records.isEmpty();
        rvRecords.setVisibility(empty ? View.GONE : View.VISIBLE);
        tvRecordsNone.setVisibility(empty ? View.VISIBLE : View.GONE);
    }
}
