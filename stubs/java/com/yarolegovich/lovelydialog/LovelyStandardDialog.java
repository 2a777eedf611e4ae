// Stand-in for LovelyStandardDialog of the LovelyDialog library (com.yarolegovich:lovely-dialog), which
// the registry does not serve.
package com.yarolegovich.lovelydialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a coloured top band holding the icon and title, a message below it and up to three
 * buttons. The views carry the framework ids android.R.id.icon, title, message, button1 (positive),
 * button2 (negative) and button3 (neutral). A click runs the button's listener, if any, and then
 * dismisses the dialog.
 */
public class LovelyStandardDialog {

    private final Context context;
    private final Dialog dialog;
    private final LinearLayout topView;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView messageView;
    private final Button positiveButton;
    private final Button negativeButton;
    private final Button neutralButton;

    public LovelyStandardDialog(Context context) {
        this.context = context;
        int pad = dp(16);

        topView = new LinearLayout(context);
        topView.setOrientation(LinearLayout.VERTICAL);
        topView.setGravity(Gravity.CENTER_HORIZONTAL);
        topView.setPadding(pad, pad, pad, pad);

        iconView = new ImageView(context);
        iconView.setId(android.R.id.icon);
        iconView.setVisibility(View.GONE);
        topView.addView(iconView, new LinearLayout.LayoutParams(dp(48), dp(48)));

        titleView = new TextView(context);
        titleView.setId(android.R.id.title);
        titleView.setTextSize(18);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setVisibility(View.GONE);
        topView.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setId(android.R.id.message);
        messageView.setPadding(pad, pad, pad, pad);
        messageView.setVisibility(View.GONE);

        LinearLayout buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setGravity(Gravity.END);
        neutralButton = addButton(buttonBar, android.R.id.button3);
        negativeButton = addButton(buttonBar, android.R.id.button2);
        positiveButton = addButton(buttonBar, android.R.id.button1);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.addView(topView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(messageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(buttonBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    private Button addButton(LinearLayout bar, int id) {
        Button button = new Button(context);
        button.setId(id);
        button.setBackgroundColor(0);
        button.setVisibility(View.GONE);
        bar.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private LovelyStandardDialog setButton(Button button, int textRes, View.OnClickListener listener) {
        button.setText(textRes);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
            dialog.dismiss();
        });
        return this;
    }

    public LovelyStandardDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    /** Background of the band with the icon and title. */
    public LovelyStandardDialog setTopColorRes(int colorRes) {
        topView.setBackgroundColor(context.getColor(colorRes));
        return this;
    }

    /** Text colour of the buttons. */
    public LovelyStandardDialog setButtonsColorRes(int colorRes) {
        int color = context.getColor(colorRes);
        positiveButton.setTextColor(color);
        negativeButton.setTextColor(color);
        neutralButton.setTextColor(color);
        return this;
    }

    /** Text colour of the title, given as a colour resource. */
    public LovelyStandardDialog setTopTitleColor(int colorRes) {
        titleView.setTextColor(context.getColor(colorRes));
        return this;
    }

    /** The icon, a drawable resource. */
    public LovelyStandardDialog setIcon(int iconRes) {
        iconView.setImageResource(iconRes);
        iconView.setVisibility(View.VISIBLE);
        return this;
    }

    /** The title, a string resource. */
    public LovelyStandardDialog setTitle(int titleRes) {
        return setTitle(context.getString(titleRes));
    }

    public LovelyStandardDialog setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    /** The message, a string resource. */
    public LovelyStandardDialog setMessage(int messageRes) {
        return setMessage(context.getString(messageRes));
    }

    public LovelyStandardDialog setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        return this;
    }

    public LovelyStandardDialog setTitleGravity(int gravity) {
        titleView.setGravity(gravity);
        return this;
    }

    public LovelyStandardDialog setMessageGravity(int gravity) {
        messageView.setGravity(gravity);
        return this;
    }

    public LovelyStandardDialog setPositiveButton(int textRes, View.OnClickListener listener) {
        return setButton(positiveButton, textRes, listener);
    }

    public LovelyStandardDialog setNegativeButton(int textRes, View.OnClickListener listener) {
        return setButton(negativeButton, textRes, listener);
    }

    public LovelyStandardDialog setNeutralButton(int textRes, View.OnClickListener listener) {
        return setButton(neutralButton, textRes, listener);
    }

    /** Shows the dialog and returns it. */
    public Dialog show() {
        dialog.show();
        return dialog;
    }
}
