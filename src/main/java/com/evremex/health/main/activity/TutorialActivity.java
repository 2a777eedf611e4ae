/*
 * Shows one help topic chosen by the "title" extra of the launching intent. initView reads the
 * extra, makes the content text scroll and passes the title to showTutorialContent. That method
 * compares the title with string resources and a few fixed keys to pick a heading and a body. The
 * heading fills both the screen title and the title view.
 */
package com.evremex.health.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.TextView;

import butterknife.BindView;

import com.evremex.health.R;
import com.evremex.health.main.BaseActivity;

public class TutorialActivity extends BaseActivity {

    @BindView(R.id.tv_tutorial_title)
    TextView tvTitle;
    @BindView(R.id.tv_tutorial_content)
    TextView tvContent;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tutorial;
    }

    @Override
    protected boolean isDisplayHomeAsUp() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        final Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        Log.d("TutorialActivity", "initView: title = " + title);
        // Lets long content scroll inside the TextView itself.
        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        showTutorialContent(title);
    }

    private void showTutorialContent(String title) {
        String head = getString(R.string.tutorial_get_started);
        String content = getString(R.string.tutorial_get_started_info);
        // Matching ignores case, except for the tutorial_trace and tutorial_diagnose_hr
        // alternatives, which must match exactly. A title that matches nothing keeps the
        // get-started defaults set above.
        if (title.equalsIgnoreCase(getString(R.string.tutorial_get_started))) {
            head = getString(R.string.tutorial_get_started);
            content = getString(R.string.tutorial_get_started_info);
        } else if (title.equalsIgnoreCase(getString(R.string.tutorial_pair_device))) {
            head = getString(R.string.tutorial_pair_device);
            content = getString(R.string.tutorial_pair_device_info);
        } else if (title.equalsIgnoreCase(getString(R.string.tutorial_recording))
                || title.equals(getString(R.string.tutorial_trace))) {
            head = getString(R.string.tutorial_recording_title);
            content = getString(R.string.tutorial_recording_info);
        } else if (title.equalsIgnoreCase(getString(R.string.tutorial_overview))) {
            head = getString(R.string.tutorial_overview);
            content = getString(R.string.tutorial_overview_info);
        } else if (title.equalsIgnoreCase(getString(R.string.tutorial_hr))
                || title.equals(getString(R.string.tutorial_diagnose_hr))) {
            head = getString(R.string.tutorial_hr_title);
            content = getString(R.string.tutorial_diagnose_hr_info);
        } else {
            // Not chained to the checks below, so a title equal to this resource is still replaced
            // if it also equals one of the fixed keys.
            if (title.equalsIgnoreCase(getString(R.string.tutorial))) {
                head = getString(R.string.tutorial);
                content = getString(R.string.tutorial_info);
            }

            // our_story and ecg_pcg are compared as literal keys rather than resource strings, so
            // callers must pass these exact words, in any case.
            if (title.equalsIgnoreCase("our_story")) {
                head = getString(R.string.tutorial_our_story);
                content = getString(R.string.tutorial_our_story_info);
            } else if (title.equalsIgnoreCase("ecg_pcg")) {
                head = getString(R.string.ecg_pcg);
                content = getString(R.string.tutorial_diagnose_ecg_pcg_info);
            }
        }
        setTitleText(head);
        tvTitle.setText(head);
        tvContent.setText(content);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
