/*
 * Shows one message, taken from a string resource, in a transparent window 80% of the screen
 * width. Only a tap on the icon closes it.
 */
package com.evremex.health.main.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;
import com.evremex.health.R;

public class MessageDialog extends AlertDialog {

    private ImageView iconView;
    private TextView messageView;

    /**
     * Zero means no resource was given, and the layout's own text is kept.
     */
    private int messageResId;

    public MessageDialog(Context context, int messageResId) {
        super(context);

        this.messageResId = messageResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_message);
        iconView = findViewById(R.id.iconView);
        messageView = findViewById(R.id.messageView);

        if (messageResId != 0) {
            messageView.setText(messageResId);
        }

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // For example, on a 1080-pixel-wide screen this gives 1080 * 0.8 = 864 pixels; the cast
        // drops any fraction.
        lp.width = (int)(ScreenUtils.getScreenWidth() * 0.8);
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));

        // The icon is the only way out, because setCancelable(false) blocks the back key and
        // outside taps.
        iconView.setOnClickListener(v -> dismiss());

        setCancelable(false);
    }
}
