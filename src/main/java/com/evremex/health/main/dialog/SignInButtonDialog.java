/*
 * Shows a sign-in button that starts AccountSignInActivity, in a window 70% of the screen width.
 * The dialog is non-cancelable and the button does not dismiss it, so it stays up after the
 * activity starts until the code holding it calls dismiss.
 */
package com.evremex.health.main.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.evremex.health.R;
import com.evremex.health.main.activity.AccountSignInActivity;

public class SignInButtonDialog extends AlertDialog {

    private Button signInButton;

    public SignInButtonDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_sign_in_button);
        signInButton = findViewById(R.id.signInButton);
        // Unlike the other sign-in prompt, this listener leaves the dialog open.
        signInButton.setOnClickListener(v -> {
            ActivityUtils.startActivity(AccountSignInActivity.class);
        });

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // For example, a 720-pixel-wide screen gives 720 * 0.7 = 504 pixels.
        lp.width = (int)(ScreenUtils.getScreenWidth() * 0.7);
        dialogWindow.setAttributes(lp);

        setCancelable(false);
    }
}
