/*
 * Shows a caller-supplied message with a single OK button that dismisses the dialog. The window is
 * non-cancelable and 70% of the screen width.
 */
package com.evremex.health.main.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;
import com.evremex.health.R;

public class TextConfirmDialog extends AlertDialog {

    /**
     * Set once in the constructor and applied in onCreate; a null value shows as empty text.
     */
    private String message;

    private TextView messageView;
    private Button okButton;

    public TextConfirmDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_text_confirm);
        messageView = findViewById(R.id.confirmMessage);
        okButton = findViewById(R.id.okButton);

        messageView.setText(message);

        okButton.setOnClickListener(v -> dismiss());

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // For example, a 1080-pixel-wide screen gives 756 pixels.
        lp.width = (int)(ScreenUtils.getScreenWidth() * 0.7);
        dialogWindow.setAttributes(lp);

        // With back and outside taps blocked, the OK button is the only exit.
        setCancelable(false);
    }
}
