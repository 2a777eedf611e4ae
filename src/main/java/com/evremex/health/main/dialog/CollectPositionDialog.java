/*
 * Lets the user pick one of six collection positions split across a front and a back radio group,
 * shows the picture for the pick, and remembers it in CurrentUserPrefs. On start it launches a
 * collection screen chosen from the firmware settings. Each group's listener clears the other
 * group so only one of the six stays checked, then updates the position field, the image and the
 * saved value. onCreate registers these listeners before restoring the saved position, so the
 * restore runs through the same path, and startCollect picks the target by Bluetooth type and loop
 * mode or shows a not-connected notice.
 */
package com.evremex.health.main.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.ActivityUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evremex.health.R;
import com.evremex.health.app.info.CurrentUserPrefs;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.core.CollectPosition;
import com.evremex.health.main.activity.BleCollectActivity;
import com.evremex.health.main.activity.BleCollectLoopActivity;
import com.evremex.health.main.activity.CollectActivity;
import com.evremex.health.main.activity.CollectLoopActivity;
import com.evremex.health.main.activity.SettingsActivity;
import com.evremex.health.main.GlideHelper;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

public class CollectPositionDialog extends AlertDialog {

    // Guards against handling the change caused by clearing the other group
    private volatile boolean checkEnabled = true;
    /**
     * Stays P when the saved value matches none of the six, since the restore below then checks
     * nothing.
     */
    private CollectPosition position = CollectPosition.P;
    private DevicePrefs settings = DevicePrefs.getInstance();
    /**
     * The constructor's context; startCollect shows the notice with it, while the intent's class
     * is set with getContext().
     */
    private Context context;

    private ImageView frontImage;
    private ImageView closeImage;

    private RadioGroup frontGroup;
    private RadioGroup backGroup;
    private RadioButton mButton;
    private RadioButton pButton;
    private RadioButton aButton;
    private RadioButton eButton;
    private RadioButton tButton;
    private RadioButton oButton;
    private Button startButton;

    public CollectPositionDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void startCollect() {
        Intent intent = new Intent();
        intent.putExtra("is_trial", false);
        // The launched screen is told this is not a trial and gets the position's value under
        // collect_pos.
        intent.putExtra("collect_pos", this.position.getValue());
        Context context = this.getContext();
        // Type 1 uses the plain collect screens and type 2 the Ble ones, and in each case
        // infinitely mode picks the loop screen. For example, type 1 with loop mode off opens
        // CollectActivity.
        if (this.settings.getFirmwareBluetoothType() == 1) {
            if (this.settings.isFirmwareSwitchToInfinitelyMode()) {
                intent.setClass(context, CollectLoopActivity.class);
            } else {
                intent.setClass(context, CollectActivity.class);
            }
        } else if (this.settings.getFirmwareBluetoothType() == 2) {
            if (this.settings.isFirmwareSwitchToInfinitelyMode()) {
                intent.setClass(context, BleCollectLoopActivity.class);
            } else {
                intent.setClass(context, BleCollectActivity.class);
            }

        } else {
            new LovelyStandardDialog(this.context)
                    .setCancelable(false)
                    .setTopColorRes(R.color.green)
                    .setButtonsColorRes(R.color.colorInfo)
                    .setIcon(R.drawable.ic_baseline_info_24)
                    .setTitle(R.string.usb_device_not_connected)
                    .setTitleGravity(Gravity.CENTER_HORIZONTAL)
                    .setMessage(R.string.tip)
                    .setPositiveButton(R.string.goto_settings, view -> ActivityUtils.startActivity(SettingsActivity.class))
                    .show();
            // Any other type launches nothing and leaves the notice up, whose button opens
            // settings; the start handler still dismisses this dialog.
            return;
        }

        ActivityUtils.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_collect_position);

        this.frontImage = findViewById(R.id.collect_position_image);
        this.closeImage = findViewById(R.id.cancel_collect_image);
        this.frontGroup = findViewById(R.id.front_position_group);
        this.backGroup = findViewById(R.id.back_position_group);

        this.mButton = findViewById(R.id.collect_position_m);
        this.pButton = findViewById(R.id.collect_position_p);
        this.aButton = findViewById(R.id.collect_position_a);
        this.eButton = findViewById(R.id.collect_position_e);
        this.tButton = findViewById(R.id.collect_position_t);
        this.oButton = findViewById(R.id.collect_position_o);
        this.startButton = findViewById(R.id.start_collect_button);

        this.frontGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            // Clearing backGroup raises a second callback with id -1 inside this one, and that
            // callback is dropped, so the front pick stands. For example, tapping T while P is
            // checked clears the back group, sets the position to T, loads T's image and saves T's
            // value.
            if (i != -1 && this.checkEnabled) {
                this.checkEnabled = false;
                this.backGroup.clearCheck();
                if (i == R.id.collect_position_m) {
                    this.position = CollectPosition.M;
                } else if (i == R.id.collect_position_a) {
                    this.position = CollectPosition.A;
                } else if (i == R.id.collect_position_t) {
                    this.position = CollectPosition.T;
                }
                GlideHelper.with(this.context)
                        .load(this.position.getImgResId())
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(this.frontImage);
                // Saved on every pick, so reopening the dialog starts from the last chosen
                // position.
                CurrentUserPrefs.getInstance().setCollectPosition(position.getValue());
            }
            // Reset outside the if. The nested -1 call from clearCheck therefore sets it back to
            // true before the outer handler continues, and the outer handler raises no further
            // group events after clearCheck.
            this.checkEnabled = true;
        });

        // Mirrors the front listener for P, E and O, clearing the front group instead.
        this.backGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (i != -1 && this.checkEnabled) {
                this.checkEnabled = false;
                this.frontGroup.clearCheck();
                if (i == R.id.collect_position_p) {
                    this.position = CollectPosition.P;
                } else if (i == R.id.collect_position_e) {
                    this.position = CollectPosition.E;
                } else if (i == R.id.collect_position_o) {
                    this.position = CollectPosition.O;
                }
                GlideHelper.with(this.context)
                        .load(this.position.getImgResId())
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(this.frontImage);
                CurrentUserPrefs.getInstance().setCollectPosition(position.getValue());
            }
            this.checkEnabled = true;
        });

        // Restores the last saved position, compared ignoring case. Checking the matching button
        // fires its group's listener registered above, which clears the other group, reloads the
        // image and writes the same value back.
        String pos = CurrentUserPrefs.getInstance().getCollectPosition();
        if (pos.equalsIgnoreCase(CollectPosition.M.getValue())) {
            this.position = CollectPosition.M;
            // Each branch sets all six buttons explicitly, checking exactly one.
            this.mButton.setChecked(true);
            this.pButton.setChecked(false);
            this.aButton.setChecked(false);
            this.eButton.setChecked(false);
            this.tButton.setChecked(false);
            this.oButton.setChecked(false);
        } else if (pos.equalsIgnoreCase(CollectPosition.P.getValue())) {
            this.position = CollectPosition.P;
            this.mButton.setChecked(false);
            this.pButton.setChecked(true);
            this.aButton.setChecked(false);
            this.eButton.setChecked(false);
            this.tButton.setChecked(false);
            this.oButton.setChecked(false);
        } else if (pos.equalsIgnoreCase(CollectPosition.A.getValue())) {
            this.position = CollectPosition.A;
            this.mButton.setChecked(false);
            this.pButton.setChecked(false);
            this.aButton.setChecked(true);
            this.eButton.setChecked(false);
            this.tButton.setChecked(false);
            this.oButton.setChecked(false);
        } else if (pos.equalsIgnoreCase(CollectPosition.E.getValue())) {
            this.position = CollectPosition.E;
            this.mButton.setChecked(false);
            this.pButton.setChecked(false);
            this.aButton.setChecked(false);
            this.eButton.setChecked(true);
            this.tButton.setChecked(false);
            this.oButton.setChecked(false);
        } else if (pos.equalsIgnoreCase(CollectPosition.T.getValue())) {
            this.position = CollectPosition.T;
            this.mButton.setChecked(false);
            this.pButton.setChecked(false);
            this.aButton.setChecked(false);
            this.eButton.setChecked(false);
            this.tButton.setChecked(true);
            this.oButton.setChecked(false);

        } else if (pos.equalsIgnoreCase(CollectPosition.O.getValue())) {
            this.position = CollectPosition.O;
            this.mButton.setChecked(false);
            this.pButton.setChecked(false);
            this.aButton.setChecked(false);
            this.eButton.setChecked(false);
            this.tButton.setChecked(false);
            this.oButton.setChecked(true);
        }

        // A color of 0 is fully transparent, so only the layout's own drawing shows.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        this.closeImage.setOnClickListener(view -> {
            this.dismiss();
        });

        // Dismisses even when startCollect only showed the notice.
        this.startButton.setOnClickListener(view -> {
            this.startCollect();
            this.dismiss();
        });
    }
}
