/*
 * Hosts the password-reset flow. It picks a phone-based or email-based reset fragment from the
 * intent's account_tag, then swaps in a success fragment when an email reset event arrives. Both
 * fragments share one container id, so the success screen replaces the email form in place.
 */
package com.evremex.health.main.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.blankj.utilcode.util.FragmentUtils;
import com.evremex.health.R;
import com.evremex.health.event.PasswordResetEvent;
import com.evremex.health.main.BaseActivity;
import com.evremex.health.main.fragment.ResetPasswordByEmailFragment;
import com.evremex.health.main.fragment.ResetPasswordByPhoneFragment;
import com.evremex.health.main.fragment.ResetPasswordEmailSuccessFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 重设密码界面
 */
public class AccountResetPasswordActivity extends BaseActivity {
  @Override
  protected int getLayoutId() {
    return 2131492893;
  }

  @Override
  protected void initView(Bundle savedInstanceState) {
    setTitleText(getString(R.string.text_reset_password));
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    // Each setSoftInputMode call sets the window's adjust mode, so the second one, ADJUST_PAN, is
    // the one in effect.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    String account_type = getIntent().getStringExtra("account_tag");
    // The intent must carry a non-null account_tag. "cn" (any case) loads the phone-based reset,
    // "en" loads the email-based one, and any other value adds no fragment and leaves the
    // container empty.
    if (account_type.equalsIgnoreCase("cn")) {
      // 中国账号，通过手机号重设密码
      FragmentUtils.add(getSupportFragmentManager(), ResetPasswordByPhoneFragment.newInstance(), 2131296452);
    } else if (account_type.equalsIgnoreCase("en")) {
      // 国际版本，通过用户邮箱重新设置密码
      FragmentUtils.add(getSupportFragmentManager(), ResetPasswordByEmailFragment.newInstance(), 2131296452);
    }
  }

  @Override
  protected boolean isDisplayHomeAsUp() {
    return true;
  }

  @Override
  protected boolean isLoginRequired() {
    // Returns false, unlike the base default this overrides, because a user resetting a password
    // is not signed in.
    return false;
  }

  /**
   * Runs on the main thread, which the fragment transaction below needs. Events of any other type
   * are logged and otherwise ignored.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onResetSuccess(PasswordResetEvent event) {
    Log.d("ResetPasswordActivity", "onResetSuccess() called with: event = [" + event + "]");
    if (event.getType().equalsIgnoreCase("reset_password_by_email_success")) {
      // 通过邮箱重设密码成功.
      String email_address = event.getEmailAddress();
      String password = event.getPassword();
      // The email and password carried by the event are passed to the success fragment, which
      // replaces whatever the container holds.
      FragmentUtils.replace(getSupportFragmentManager(), ResetPasswordEmailSuccessFragment.newInstance(email_address, password), 2131296452);
    }
  }
}
