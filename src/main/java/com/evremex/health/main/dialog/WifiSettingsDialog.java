/*
 * Offers to open the system Wi-Fi settings screen or to close via an icon. Both actions dismiss
 * the dialog, while back and outside taps do not. The window is 80% of the screen width with a
 * transparent background.
 */
package com.evremex.health.main.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.evremex.health.R;

public class WifiSettingsDialog extends AlertDialog {

    private Button settingsButton;
    private ImageView closeIcon;

    public WifiSettingsDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_wifi_settings);
        settingsButton = findViewById(R.id.settingsButton);
        closeIcon = findViewById(R.id.closeIcon);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // For example, a 1080-pixel-wide screen gives 864 pixels.
        lp.width = (int)(ScreenUtils.getScreenWidth() * 0.8);
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));

        settingsButton.setOnClickListener(v -> {
            // Settings.ACTION_WIFI_SETTINGS is the platform action for the Wi-Fi settings screen;
            // the dialog is dismissed right after so it is gone when the user comes back.
            ActivityUtils.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            dismiss();
        });

        // The close icon is the other exit, since the dialog cannot be cancelled.
        closeIcon.setOnClickListener(v -> dismiss());


        setCancelable(false);
    }
}
