/*
 * Shows a fixed prompt whose single button opens BoCollectActivity and then closes the dialog. The
 * window background is made transparent, and back presses and outside taps cannot cancel it, so
 * that button is the only way out shown here.
 */
package com.evremex.health.main.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.ActivityUtils;
import com.evremex.health.R;
import com.evremex.health.main.activity.BoCollectActivity;

public class BoCollectDialog extends AlertDialog {
    private Button collectButton;

    public BoCollectDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dialog_collect_bo);

        this.collectButton = findViewById(R.id.collect_button);

        this.collectButton.setOnClickListener(view -> {
            // The activity is started before dismissing, and dismissing only hides this dialog; it
            // does not cancel the launch.
            ActivityUtils.startActivity(BoCollectActivity.class);
            this.dismiss();
        });

        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(0));
        this.setCancelable(false);
    }
}
