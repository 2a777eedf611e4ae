/*
 * Collects the code sent by text message to a new account's phone, submits it together with the
 * stored phone number, and limits requests for a new code with a 120-second countdown on the
 * resend button. initView adds a text watcher that gates the verify button and starts the first
 * countdown. Clicks go through onViewClicked to either the verify request or the resend request,
 * and a successful resend restarts the countdown. Each countdown or request is held in its own
 * Disposable field so that onDestroyView can cancel whichever are still active.
 */
package com.evremex.health.main.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.evremex.health.R;
import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.util.RxSchedulers;
import com.evremex.health.util.FrameEncoder;
import com.evremex.health.util.AppLogger;
import com.evremex.health.main.BaseFragment;
import com.evremex.health.main.dialog.SignInButtonDialog;
import com.evremex.health.main.view.ClearableEditText;
import com.evremex.health.main.widget.SimpleTextWatcher;
import com.evremex.health.server.ErrorCode;
import com.evremex.health.server.ErrorConsumer;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class SignUpVerifyPhoneFragment extends BaseFragment {

    @BindView(R.id.et_code)
    ClearableEditText etCode;
    @BindView(R.id.tv_error_msg)
    TextView tvErrorMsg;
    @BindView(R.id.btn_resend)
    Button btnResend;
    @BindView(R.id.btn_verify)
    Button btnVerify;

    private Disposable countDownDisposable;
    private Disposable verifyDisposable;
    private Disposable resendDisposable;

    public static SignUpVerifyPhoneFragment newInstance() {
        return new SignUpVerifyPhoneFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sign_up_verify_phone;
    }

    @Override
    protected void initData() {
        // empty
    }

    /**
     * Verify starts disabled and the watcher re-evaluates it on each edit: for example, 123 keeps
     * it off and 1234 turns it on. The first countdown begins as soon as the view is set up, so a
     * new code cannot be requested during the first 120 seconds.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        // disable button verification
        btnVerify.setEnabled(false);

        // listen text change event
        etCode.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvErrorMsg.setText("");
                // Length 4 or more enables verify. The format is checked again by
                // FrameEncoder.isValidVerifyCode on click.
                if (!StringUtils.isEmpty(s) && s.length() >= 4) {
                    btnVerify.setEnabled(true);
                    return;
                }

                // Reached for an empty field or for fewer than four characters, including after
                // digits are deleted from a longer code.
                btnVerify.setEnabled(false);
            }
        });

        // start resend count down
        startCountDown();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All three are cancelled so that no countdown tick or server response updates buttons or
        // opens dialogs for a destroyed view. Each null check skips work that never started.
        if (countDownDisposable != null && !countDownDisposable.isDisposed()) {
            countDownDisposable.dispose();
        }
        if (verifyDisposable != null && !verifyDisposable.isDisposed()) {
            verifyDisposable.dispose();
        }
        if (resendDisposable != null && !resendDisposable.isDisposed()) {
            resendDisposable.dispose();
        }
    }

    @OnClick({R.id.btn_resend, R.id.btn_verify})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_resend:
                requestResendVerifyCode();
                break;
            case R.id.btn_verify:
                checkAndVerify();
                break;
        }
    }

    private void checkAndVerify() {
        Log.d("VerifyPhoneFragment", "checkAndVerify() called");
        final String phoneNumber = AccountPrefs.getInstance().getAccountPhoneNumber();

        final String verifyCode = etCode.getText().toString().trim();

        // A code can pass the four-character gate yet still fail here, and the request is then
        // never sent.
        if (!FrameEncoder.isValidVerifyCode(verifyCode)) {
            showWarningDialog(getString(R.string.hint_error_verify_code_invalid_format));
            return;
        }

        Log.d("VerifyPhoneFragment", "checkAndVerify: phoneNumber = " + phoneNumber);
        // Only ERROR_SUCCESS opens the sign-in dialog; any other result code shows the failure
        // warning, and thrown errors are handed to ErrorConsumer. The progress dialog appears on
        // subscribe and is dismissed in doFinally however the call ends.
        verifyDisposable = apiService.registerVerifyPhone(phoneNumber, verifyCode)
                .compose(RxSchedulers.ioToMainSingle())
                .doOnSubscribe(f -> showProgressDialog(getString(R.string.verify_running)))
                .doFinally(() -> dismissProgressDialog())
                .subscribe(r -> {
                            Log.d("VerifyPhoneFragment", "checkAndVerify: response = " + r.toString());
                            if (r.getResultCode() == ErrorCode.ERROR_SUCCESS) {
                                new SignInButtonDialog(getActivity()).show();
                            } else {
                                showWarningDialog(getString(R.string.error_verify_failed));
                            }
                        },
                        new ErrorConsumer()
                );
    }

    private void requestResendVerifyCode() {
        Log.d("VerifyPhoneFragment", "requestSendVerifyCodeAgain() called");
        final String phoneNumber = AccountPrefs.getInstance().getAccountPhoneNumber();
        resendDisposable = apiService.registerResendVerificationCodeSms(phoneNumber)
                .compose(RxSchedulers.ioToMainSingle())
                .doOnSubscribe(f -> showProgressDialog(getString(R.string.resend_verify_code_running)))
                .doFinally(() -> dismissProgressDialog())
                .subscribe(r -> {
                            Log.d("VerifyPhoneFragment", "requestSendVerifyCodeAgain: response = " + r.toString());
                            // Restarting the countdown disables the button again in onSubscribe
                            // for another 120 seconds.
                            if (r.getResultCode() == ErrorCode.ERROR_SUCCESS) {
                                startCountDown();
                            } else {
                                AppLogger.errorTag("VerifyPhoneFragment", "requestSendVerifyCodeAgain failed: " + r.getResultMessage());
                                ToastUtils.showLong(R.string.resend_verify_code_failed);
                                // After a failure the button is left clickable with the plain
                                // resend label so the user can retry at once.
                                btnResend.setEnabled(true);
                                btnResend.setText(getString(R.string.hint_resend));
                            }
                        },
                        new ErrorConsumer()
                );
    }

    /**
     * Ticks every second on the io scheduler until a 120-second timer completes the stream, and
     * updates are observed on the main thread. The first tick carries 0, so the label reads 120 at
     * subscribe, still 120 after one second, then 119, 118 and so on; onComplete then re-enables
     * the button.
     */
    private void startCountDown() {
        // start count down
        final long period = 120;

        Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .takeUntil(Observable.timer(period, TimeUnit.SECONDS))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // onSubscribe runs during the subscribe call, so the disposable is stored
                        // and the button disabled before the first tick arrives.
                        countDownDisposable = d;
                        btnResend.setEnabled(false);
                        btnResend.setText(String.format(getString(R.string.hint_resend_countdown), String.valueOf(period)));
                    }

                    @Override
                    public void onNext(Long l) {
                        // Shows the seconds left as period minus the tick index; for example, tick
                        // 30 shows 90.
                        btnResend.setText(String.format(getString(R.string.hint_resend_countdown), String.valueOf(period - l)));
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        Log.d("VerifyPhoneFragment", "run: startCountDown finished.");
                        btnResend.setEnabled(true);
                        btnResend.setText(getString(R.string.hint_resend));
                    }
                });
    }
}
