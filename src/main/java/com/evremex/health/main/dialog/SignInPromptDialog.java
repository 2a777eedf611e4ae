/*
 * Shows a sign-in prompt whose message view acts as a link. Tapping it starts
 * AccountSignInActivity and then dismisses the dialog. The window is 80% of the screen width with
 * a transparent background, and because it is non-cancelable, the link is the only way to close
 * it.
 */
package com.evremex.health.main.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.evremex.health.R;
import com.evremex.health.main.activity.AccountSignInActivity;

public class SignInPromptDialog extends AlertDialog {

    private TextView signInLink;

    public SignInPromptDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_sign_in_prompt);
        // The clickable link is the layout's messageView; the field name differs from the id.
        signInLink = findViewById(R.id.messageView);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int)(ScreenUtils.getScreenWidth() * 0.8);
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));

        // The activity is started first, then the dialog is dismissed, so the prompt is gone when
        // the user returns.
        signInLink.setOnClickListener(v -> {
            ActivityUtils.startActivity(AccountSignInActivity.class);
            dismiss();
        });


        setCancelable(false);
    }
}
