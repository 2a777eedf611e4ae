/*
 * Lets the user pick one of two collection positions, shows that position's picture, and on start
 * opens a collection screen chosen from the saved firmware settings. The radio listener keeps the
 * position field and the image in step. startCollect reads that field, builds an intent with it,
 * and picks the target by Bluetooth type and loop mode. When the type is neither 1 nor 2, it shows
 * a not-connected notice with a shortcut to settings instead of launching anything.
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
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.core.CollectPositionLite;
import com.evremex.health.main.activity.BleCollectActivity;
import com.evremex.health.main.activity.BleCollectLoopActivity;
import com.evremex.health.main.activity.CollectActivity;
import com.evremex.health.main.activity.CollectLoopActivity;
import com.evremex.health.main.activity.SettingsActivity;
import com.evremex.health.main.GlideHelper;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

public class CollectLiteDialog extends AlertDialog {

    /**
     * Cleared while the radio listener runs and set back at its end, so a nested change event
     * raised during handling skips the position update.
     */
    private volatile boolean checkEnabled = true;
    /**
     * The default that start uses if no radio change has been handled yet.
     */
    private CollectPositionLite position = CollectPositionLite.P;
    private DevicePrefs settings = DevicePrefs.getInstance();
    private Context context;

    private ImageView frontImage;
    private ImageView closeImage;
    private RadioGroup positionGroup;
    private Button startButton;

    public CollectLiteDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void startCollect() {
        Intent intent = new Intent();
        // Every launch from here is marked non-trial, and the target screen gets the chosen
        // position's value under collect_pos.
        intent.putExtra("is_trial", false);
        intent.putExtra("collect_pos", this.position.getValue());
        Context context = this.getContext();

        // Type 1 picks the plain collect screens and type 2 the Ble ones; within each, infinitely
        // mode chooses the loop variant. For example, type 2 with loop mode on opens
        // BleCollectLoopActivity.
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
            // Nothing is launched here. The start handler still dismisses this dialog, which
            // leaves only the notice on screen.
            return;
        }

        ActivityUtils.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_collect_position_lite);

        this.frontImage = findViewById(R.id.lite_collect_position_image);
        this.closeImage = findViewById(R.id.lite_cancel_collect_image);
        this.positionGroup = findViewById(R.id.lite_position_group);

        RadioButton mButton = findViewById(R.id.lite_position_m);
        RadioButton pButton = findViewById(R.id.lite_position_p);


        this.startButton = findViewById(R.id.lite_start_collect_button);

        this.positionGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            // An id of -1 means the group was cleared; that case and re-entrant calls both leave
            // the position as it was.
            if (i != -1 && this.checkEnabled) {
                this.checkEnabled = false;
                if (i == R.id.lite_position_m) {
                    this.position = CollectPositionLite.M;
                } else if (i == R.id.lite_position_p) {
                    this.position = CollectPositionLite.P;
                }
            }
            // The image load sits outside the guard, so it also runs when the group is cleared and
            // simply redraws the current position. Caching is off, so each change decodes the
            // drawable afresh.
            GlideHelper.with(this.context)
                    .load(this.position.getImgResId())
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(this.frontImage);
            this.checkEnabled = true;
        });


        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        this.closeImage.setOnClickListener(view -> {
            this.dismiss();
        });

        this.startButton.setOnClickListener(view -> {
            // Dismissal happens whether or not startCollect launched anything.
            this.startCollect();
            this.dismiss();
        });
    }
}
