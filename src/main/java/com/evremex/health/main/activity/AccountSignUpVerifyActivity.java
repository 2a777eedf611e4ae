/*
 * Shows the step after sign-up by reading the "account_tag" extra and adding the phone
 * verification fragment for "cn" or the email one for "en" into the container. Any other tag
 * leaves the container empty.
 */
package com.evremex.health.main.activity;

import android.os.Bundle;

import com.blankj.utilcode.util.FragmentUtils;
import com.evremex.health.R;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.BaseFragment;
import com.evremex.health.main.fragment.SignUpVerifyEmailFragment;
import com.evremex.health.main.fragment.SignUpVerifyPhoneFragment;

public class AccountSignUpVerifyActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_sign_up_verify;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setTitleText(getString(R.string.title_signup_verify));

        // 从 AccountSignUpActivity 获取当前的账户标签
        String accountTag = getIntent().getStringExtra("account_tag");

        BaseFragment fragment;
        if (accountTag.equalsIgnoreCase("cn")) {
            fragment = SignUpVerifyPhoneFragment.newInstance();

        } else if (accountTag.equalsIgnoreCase("en")) {
            fragment = SignUpVerifyEmailFragment.newInstance();

        } else {
            // With an unknown tag the screen shows only its title and no fragment.
            return;
        }
        FragmentUtils.add(getSupportFragmentManager(), fragment, R.id.fram_layout_container);
    }

    @Override
    protected boolean isDisplayHomeAsUp() {
        return true;
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }
}
