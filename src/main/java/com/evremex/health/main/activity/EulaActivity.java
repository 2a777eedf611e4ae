package com.evremex.health.main.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evremex.health.R;
import com.evremex.health.main.BaseActivity;

/**
 * Shows the end-user licence agreement. Opened from sign-in it asks the user to accept or decline
 * and stores the answer; opened from settings (from_login=false) it only shows the text.
 */
public class EulaActivity extends BaseActivity {

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    protected boolean isDisplayHomeAsUp() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_eula;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setTitleText(getString(R.string.eula_title));
        TextView eulaText = findViewById(R.id.tv_eula_text);
        eulaText.setText(R.string.eula_full_text);

        boolean fromLogin = getIntent().getBooleanExtra("from_login", true);
        View buttons = findViewById(R.id.layout_eula_buttons);
        if (!fromLogin) {
            buttons.setVisibility(View.GONE);
            return;
        }
        buttons.setVisibility(View.VISIBLE);
        findViewById(R.id.btn_eula_accept).setOnClickListener(v -> {
            dataManager.setLicenseAgreed(true);
            finish();
        });
        findViewById(R.id.btn_eula_decline).setOnClickListener(v -> {
            dataManager.setLicenseAgreed(false);
            finish();
        });
    }
}
