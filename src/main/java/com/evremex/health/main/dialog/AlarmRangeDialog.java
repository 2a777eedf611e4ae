/*
 * Lets the user turn a range warning on or off and edit its lower and upper bounds, reading and
 * writing both through the shared DevicePrefs singleton. onCreate first fills the controls from
 * the stored values. It then wires the switch to save the enabled flag at once, and the confirm
 * button to validate the two bounds and save them. Because the dialog is non-cancelable, confirm
 * is the only way to close it.
 */
package com.evremex.health.main.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;

import com.blankj.utilcode.util.ToastUtils;
import com.evremex.health.R;
import com.evremex.health.app.info.DevicePrefs;

public class AlarmRangeDialog extends AlertDialog {

    /**
     * Fetched when the dialog is constructed; every read and write below goes through this one
     * instance.
     */
    private final DevicePrefs settings = DevicePrefs.getInstance();

    private SwitchCompat enableSwitch;
    private AppCompatEditText minInput;
    private AppCompatEditText maxInput;
    private Button confirmButton;

    public AlarmRangeDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alarm_range);
        enableSwitch = findViewById(R.id.enableSwitch);
        minInput = findViewById(R.id.minInput);
        maxInput = findViewById(R.id.maxInput);
        confirmButton = findViewById(R.id.confirmButton);

        // The inputs follow the stored flag, so bounds can only be edited while the warning is
        // enabled.
        enableSwitch.setChecked(settings.isHrWarningEnabled());
        minInput.setEnabled(settings.isHrWarningEnabled());
        maxInput.setEnabled(settings.isHrWarningEnabled());
        minInput.setText(String.valueOf(settings.getHrWarningLower()));
        maxInput.setText(String.valueOf(settings.getHrWarningUpper()));

        // The flag is saved on every toggle, so the stored value changes even before confirm is
        // pressed.
        enableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            settings.setHrWarningEnabled(isChecked);
            minInput.setEnabled(isChecked);
            maxInput.setEnabled(isChecked);
        });

        confirmButton.setOnClickListener(v -> {
            settings.setHrWarningEnabled(enableSwitch.isChecked());
            // When disabled, the stored bounds stay as they were and any typed text is discarded.
            if (!enableSwitch.isChecked()) {
                dismiss();
                return;
            }
            int min;
            int max;
            // Empty, non-numeric or out-of-int-range text throws here; the dialog stays open with
            // a toast and nothing is saved.
            try {
                min = Integer.valueOf(minInput.getText().toString().trim());
                max = Integer.valueOf(maxInput.getText().toString().trim());
            } catch (NumberFormatException ne) {
                ToastUtils.showShort("请输入正确的上，下限数值，并注意顺序。");
                return;
            }
            // Checks run in order (lower, upper, gap) and the first failure returns without
            // saving. With min 15 and max 16, 16-15=1 fails the gap check; with min 100 and max
            // 90, the negative gap also fails, so reversed bounds are rejected.
            if (min < 15) {
                ToastUtils.showLong("下限不应低于15。");
                return;
            }
            if (max > 300) {
                ToastUtils.showLong("上限不应超过300。");
                return;
            }

            if (max - min < 2) {
                ToastUtils.showLong("上下限间隔过小。");
                return;
            }
            // Both bounds are written only after every check has passed.
            settings.setHrWarningLower(min);
            settings.setHrWarningUpper(max);

            dismiss();
        });


        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setAttributes(lp);
        // A fully transparent ARGB colour replaces the default window background.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        setCancelable(false);
    }

}
