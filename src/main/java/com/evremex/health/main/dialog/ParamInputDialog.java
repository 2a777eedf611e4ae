/*
 * Form dialog holding five text fields and a two-option radio group, all exposed as public fields
 * so the caller can prefill them and read them back. The caller registers a confirm listener
 * before showing the dialog, and onCreate binds the views and hands that listener to the confirm
 * button. Because the dialog cannot be cancelled, closing it is up to the caller's code.
 */
package com.evremex.health.main.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.evremex.health.R;

public class ParamInputDialog extends AlertDialog {
    /**
     * All view fields stay null until onCreate runs on the first show, so callers should touch
     * them only after show().
     */
    public AppCompatEditText firstEdit;
    public AppCompatEditText secondEdit;
    public RadioGroup typeGroup;
    public RadioButton optionA;
    public RadioButton optionB;
    public AppCompatEditText thirdEdit;
    public AppCompatEditText fourthEdit;
    public AppCompatEditText fifthEdit;
    public Button confirmButton;

    /**
     * Captured once in onCreate; setting it after the first show leaves the button with the
     * earlier listener, or with none if that was null.
     */
    private View.OnClickListener confirmListener = null;
    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    public ParamInputDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_param_input);
        this.firstEdit = this.findViewById(R.id.first_input_edit);
        this.secondEdit = this.findViewById(R.id.second_input_edit);
        this.typeGroup = this.findViewById(R.id.input_type_group);
        this.optionA = this.findViewById(R.id.option_a_radio_button);
        this.optionB = this.findViewById(R.id.option_b_radio_button);
        this.thirdEdit = this.findViewById(R.id.third_input_edit);
        this.fourthEdit = this.findViewById(R.id.fourth_input_edit);
        this.fifthEdit = this.findViewById(R.id.fifth_input_edit);
        this.confirmButton = this.findViewById(R.id.param_confirm_button);
        this.confirmButton.setOnClickListener(this.confirmListener);

        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(0));
        // Let the dialog take focus so the soft keyboard can show
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Asks for the soft keyboard to be visible once the window has input focus, so the user
        // can type straight away.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        this.setCancelable(false);
    }
}
