/*
 * Each row opens one activity. The medical-history row first looks up the current user in the
 * local database and passes that user's id and data folder on. The names at the top are read from
 * the account and current-user preferences when the view is built and again on each later resume.
 */
package com.evremex.health.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.evremex.health.R;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.data.bean.User;
import com.evremex.health.main.BaseFragment;
import com.evremex.health.main.activity.AccountInfoActivity;
import com.evremex.health.main.activity.DashboardSummaryActivity;
import com.evremex.health.main.activity.MedicalHistoryActivity;
import com.evremex.health.main.activity.SettingsActivity;
import com.evremex.health.main.activity.UserListActivity;
import com.evremex.health.main.activity.WebViewActivity;
import com.orm.query.Condition;
import com.orm.query.Select;

/**
 * The "my" tab: the signed-in account and current user, and the way to the account info, the
 * users, the current user's medical history, the health dashboard, the settings and the help.
 */
public class MyFragment extends BaseFragment {

    private TextView tvAccountName;
    private TextView tvCurrentUser;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        tvAccountName = rootView.findViewById(R.id.tv_my_account_name);
        tvCurrentUser = rootView.findViewById(R.id.tv_my_current_user);
        rootView.findViewById(R.id.tv_my_account_info).setOnClickListener(v -> open(AccountInfoActivity.class));
        rootView.findViewById(R.id.tv_my_users).setOnClickListener(v -> open(UserListActivity.class));
        rootView.findViewById(R.id.tv_my_medical_history).setOnClickListener(v -> openMedicalHistory());
        rootView.findViewById(R.id.tv_my_dashboard).setOnClickListener(v -> open(DashboardSummaryActivity.class));
        rootView.findViewById(R.id.tv_my_settings).setOnClickListener(v -> open(SettingsActivity.class));
        // The help row opens the web view with the category user_experience.
        rootView.findViewById(R.id.tv_my_help).setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("category", "user_experience");
            startActivity(intent);
        });
        showNames();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh is skipped while initView has not yet set the views, so showNames never
        // writes to null fields.
        if (tvAccountName != null) {
            showNames();
        }
    }

    private void showNames() {
        tvAccountName.setText(AccountPrefs.getInstance().getAccountName());
        tvCurrentUser.setText(CurrentUserPrefs.getInstance().getCurrentUserName());
    }

    private void open(Class<?> activity) {
        startActivity(new Intent(getContext(), activity));
    }

    private void openMedicalHistory() {
        // Matches both the signed-in account id and the current user id, so a user with the same
        // id under another account is not picked. first() returns the first match or null.
        User user = Select.from(User.class)
                .where(Condition.prop("account_id").eq(AccountPrefs.getInstance().getAccountId()),
                        Condition.prop("user_id").eq(CurrentUserPrefs.getInstance().getCurrentUserId()))
                .first();
        // When no user matches, a warning is shown and the history screen is not opened.
        if (user == null) {
            showWarningDialog(getString(R.string.my_no_current_user));
            return;
        }
        Intent intent = new Intent(getContext(), MedicalHistoryActivity.class);
        intent.putExtra("user_id", user.getUserId());
        intent.putExtra("user_data_folder", user.getDataFolder());
        startActivity(intent);
    }
}
