/*
 * Lets the user pick one of eleven lung collection positions spread over three tabs (front, left
 * and right), shows the picked position's image in the visible tab, and launches a collection
 * screen on start. A static map ties each radio button id to its position. selectPosition uses
 * that map to keep exactly one button checked, update the position field and load the image into
 * the current tab's view. Tab clicks swap the visible layout and preselect a default position, and
 * start builds an intent from the position and the isTrial flag.
 */
package com.evremex.health.main.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ActivityUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evremex.health.R;
import com.evremex.health.app.info.DevicePrefs;
import com.evremex.health.core.CollectPositionLung;
import com.evremex.health.main.activity.BleCollectActivity;
import com.evremex.health.main.activity.CollectActivity;
import com.evremex.health.main.activity.CollectLungActivity;
import com.evremex.health.main.GlideHelper;

import java.util.HashMap;
import java.util.Map;

public class CollectLungDialog extends AlertDialog {

    /**
     * Filled once per process with eleven entries. Its key set drives both the single-selection
     * pass in selectPosition and the listener setup at the end of onCreate, so a new position
     * button needs an entry here to take part in either.
     */
    private static Map<Integer, CollectPositionLung> positionsById = new HashMap<>();

    static {

        positionsById.put(R.id.lung_position_id_1, CollectPositionLung.FRONT_THROAT);
        positionsById.put(R.id.lung_position_id_6, CollectPositionLung.FRONT_LEFT_TOP);
        positionsById.put(R.id.lung_position_id_5, CollectPositionLung.FRONT_LEFT_MIDDLE);
        positionsById.put(R.id.lung_position_id_4, CollectPositionLung.FRONT_LEFT_BOTTOM);
        positionsById.put(R.id.lung_position_id_8, CollectPositionLung.FRONT_RIGHT_TOP);
        positionsById.put(R.id.lung_position_id_7, CollectPositionLung.FRONT_RIGHT_MIDDLE);
        positionsById.put(R.id.lung_position_id_13, CollectPositionLung.FRONT_RIGHT_BOTTOM);
        positionsById.put(R.id.lung_position_id_2, CollectPositionLung.BACK_LEFT_BOTTOM);
        positionsById.put(R.id.lung_position_id_3, CollectPositionLung.BACK_RIGHT_BOTTOM);
        positionsById.put(R.id.lung_position_id_9, CollectPositionLung.ARMPIT_LEFT);
        positionsById.put(R.id.lung_position_id_10, CollectPositionLung.ARMPIT_RIGHT);
    }

    /**
     * Set only by the constructor; when start is tapped it chooses between the general collect
     * screens and CollectLungActivity.
     */
    private boolean isTrial = false;
    /**
     * 0 is front, 1 is left and 2 is right; selectPosition uses it to choose which image view
     * receives the picture.
     */
    private int tabIndex = 0;
    private CollectPositionLung position = CollectPositionLung.FRONT_THROAT;
    private DevicePrefs settings = DevicePrefs.getInstance();
    private Context context;

    Button frontTab;
    Button leftTab;
    Button rightTab;
    Button startButton;
    Button closeButton;

    ImageView frontImage;
    ImageView leftImage;
    ImageView rightImage;

    RelativeLayout frontLayout;
    RelativeLayout leftLayout;
    RelativeLayout rightLayout;

    public CollectLungDialog(Context context, boolean isTrial) {
        super(context);
        this.context = context;
        this.isTrial = isTrial;
    }

    /**
     * Walks every mapped id, checking the matching button and unchecking the rest, so one
     * selection holds across all three tabs. An id missing from the map unchecks everything and
     * leaves the position and image unchanged. Checking a button that was off fires its listener,
     * which calls this method again for the same id. That nested pass finds the button already
     * checked, and setChecked on an unchanged button raises no event, so the recursion stops after
     * one level.
     */
    private void selectPosition(int id) {
        for (Integer selectedId : positionsById.keySet()) {
            // selectedId is unboxed here because id is an int, so this compares values rather than
            // Integer references.
            if (selectedId == id) {
                RadioButton radioButton = this.findViewById(id);
                radioButton.setChecked(true);
                this.position = positionsById.get(selectedId);
                // The picture goes into the image view of the tab that is showing. For example,
                // after the right tab sets tabIndex to 2, picking ARMPIT_RIGHT loads into
                // rightImage.
                if (this.tabIndex == 0) {
                    GlideHelper.with(this.context)
                            .load(this.position.getImgResId())
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .into(this.frontImage);
                } else if (1 == this.tabIndex) {
                    GlideHelper.with(this.context)
                            .load(this.position.getImgResId())
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .into(this.leftImage);
                } else if (2 == this.tabIndex) {
                    GlideHelper.with(this.context)
                            .load(this.position.getImgResId())
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .into(this.rightImage);
                }
            } else {
                RadioButton radioButton = this.findViewById(selectedId);
                radioButton.setChecked(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_collect_position_lung);

        this.frontTab = findViewById(R.id.front_position_tab);
        this.leftTab = findViewById(R.id.left_position_tab);
        this.rightTab = findViewById(R.id.right_position_tab);
        this.startButton = findViewById(R.id.lung_start_collect_button);
        this.closeButton = findViewById(R.id.lung_close_button);

        this.frontImage = findViewById(R.id.front_position_image);
        this.leftImage = findViewById(R.id.left_position_image);
        this.rightImage = findViewById(R.id.right_position_image);

        this.frontLayout = findViewById(R.id.front_position_layout);
        this.leftLayout = findViewById(R.id.left_position_layout);
        this.rightLayout = findViewById(R.id.right_position_layout);


        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        this.frontTab.setOnClickListener(view -> {
            // Tapping the tab that is already shown does nothing, so the current pick survives.
            if (this.tabIndex != 0) {
                this.frontLayout.setVisibility(View.VISIBLE);
                this.leftLayout.setVisibility(View.GONE);
                this.rightLayout.setVisibility(View.GONE);

                this.frontTab.setTextColor(ContextCompat.getColor(this.context, R.color.green));
                this.leftTab.setTextColor(ContextCompat.getColor(this.context, R.color.white));
                this.rightTab.setTextColor(ContextCompat.getColor(this.context, R.color.white));

                // tabIndex is updated before selectPosition, so the default position's image lands
                // in this tab's view rather than the previous tab's.
                this.tabIndex = 0;

                // Switching to the front tab always resets the selection to FRONT_THROAT,
                // replacing any earlier pick.
                selectPosition(R.id.lung_position_id_1);
            }
        });

        this.leftTab.setOnClickListener(view -> {
            if (this.tabIndex != 1) {
                this.frontLayout.setVisibility(View.GONE);
                this.leftLayout.setVisibility(View.VISIBLE);
                this.rightLayout.setVisibility(View.GONE);

                this.frontTab.setTextColor(ContextCompat.getColor(this.context, R.color.white));
                this.leftTab.setTextColor(ContextCompat.getColor(this.context, R.color.green));
                this.rightTab.setTextColor(ContextCompat.getColor(this.context, R.color.white));

                this.tabIndex = 1;

                // The left tab defaults to BACK_LEFT_BOTTOM.
                selectPosition(R.id.lung_position_id_2);
            }
        });

        this.rightTab.setOnClickListener(view -> {
            if (this.tabIndex != 2) {
                this.frontLayout.setVisibility(View.GONE);
                this.leftLayout.setVisibility(View.GONE);
                this.rightLayout.setVisibility(View.VISIBLE);

                this.frontTab.setTextColor(ContextCompat.getColor(this.context, R.color.white));
                this.leftTab.setTextColor(ContextCompat.getColor(this.context, R.color.white));
                this.rightTab.setTextColor(ContextCompat.getColor(this.context, R.color.green));

                this.tabIndex = 2;

                // The right tab defaults to ARMPIT_LEFT.
                selectPosition(R.id.lung_position_id_9);
            }
        });

        this.closeButton.setOnClickListener(view -> {
            this.dismiss();
        });

        this.startButton.setOnClickListener(view -> {
            Intent intent;
            Context context;
            // With isTrial set, Bluetooth type 1 opens CollectActivity and any other type opens
            // BleCollectActivity; both branches send is_trial as false. Without it,
            // CollectLungActivity opens with lung_sample_rate fixed at 4000.
            if (isTrial) {
                intent = new Intent();
                intent.putExtra("is_trial", false);
                intent.putExtra("collect_pos", this.position.getValue());
                context = this.getContext();
                if (this.settings.getFirmwareBluetoothType() == 1) {
                    intent.setClass(context, CollectActivity.class);
                } else {
                    intent.setClass(context, BleCollectActivity.class);
                }

            } else {
                intent = new Intent();
                intent.putExtra("is_trial", false);
                intent.putExtra("collect_pos", this.position.getValue());
                intent.putExtra("lung_sample_rate", 4000);
                context = this.getContext();
                intent.setClass(context, CollectLungActivity.class);
            }
            ActivityUtils.startActivity(intent);
            this.dismiss();
        });

        for (Integer rid : positionsById.keySet()) {
            RadioButton radioButton = this.findViewById(rid);
            // Only the transition to checked is handled, so the unchecked events that
            // selectPosition itself causes on the other buttons are ignored. The loop variable is
            // captured per iteration, so each listener selects its own id.
            radioButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    selectPosition(rid);
                }
            });
        }
    }
}
