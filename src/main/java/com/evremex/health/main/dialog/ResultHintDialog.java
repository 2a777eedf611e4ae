/*
 * Shows a success or failure hint. The flag picks the icon and the default string, and a non-empty
 * custom message replaces that default. The window is 64% of the screen width and uses the
 * DialogAnimation style. It is non-cancelable and no view in it calls dismiss, so closing it is
 * left to the code that holds the dialog.
 */
package com.evremex.health.main.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.StringUtils;
import com.evremex.health.R;

public class ResultHintDialog extends AlertDialog {

    private ImageView iconView;
    private TextView messageView;
    /**
     * Kept so that onCreate can resolve the default strings.
     */
    private Context context;
    private boolean success = true;
    /**
     * Empty unless the three-argument constructor is used, which makes the default string apply.
     */
    private String message = "";

    public ResultHintDialog(Context context, boolean success) {
        super(context);

        this.context = context;
        this.success = success;
    }

    public ResultHintDialog(Context context, boolean success, String message) {
        super(context);

        this.context = context;
        this.success = success;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_result_hint);
        iconView = findViewById(R.id.resultIcon);
        messageView = findViewById(R.id.resultMessage);
        if (success) {
            iconView.setImageResource(R.drawable.ic_sync_hint_success);
            // StringUtils.isEmpty treats both null and "" as empty, so a null message also falls
            // back to the default.
            if (!StringUtils.isEmpty(message)) {
                messageView.setText(message);
            } else {
                messageView.setText(context.getString(R.string.sync_success));
            }
        } else {
            iconView.setImageResource(R.drawable.ic_sync_hint_failure);
            if (!StringUtils.isEmpty(message)) {
                messageView.setText(message);
            } else {
                messageView.setText(context.getString(R.string.sync_failure));
            }
        }

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // For example, a 1000-pixel-wide screen gives a 640-pixel dialog.
        lp.width = (int)(ScreenUtils.getScreenWidth() * 0.64);
        dialogWindow.setAttributes(lp);
        dialogWindow.setWindowAnimations(R.style.DialogAnimation);

        setCancelable(false);
    }
}
