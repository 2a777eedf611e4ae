/*
 * Text-entry dialog that exposes its input and summary views as public fields, so the caller can
 * read and write them after the dialog is shown. Editing the input wipes the summary line. The
 * confirm button runs whatever listener the caller set beforehand, and because the dialog cannot
 * be cancelled, closing it is left to that listener.
 */
package com.evremex.health.main.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evremex.health.R;
import com.evremex.health.main.view.ClearableEditText;
import com.evremex.health.main.widget.SimpleTextWatcher;

public class ClearableInputDialog extends AlertDialog {
    public ClearableEditText input;
    public TextView summaryView;

    /**
     * Read only once, in onCreate, so it must be set before the dialog is first shown; a later
     * call never reaches the button, and null leaves the button without a click handler.
     */
    private View.OnClickListener confirmListener = null;
    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    public ClearableInputDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_input_clearable);
        this.input = this.findViewById(R.id.input_field);
        this.summaryView = this.findViewById(R.id.summary_view);
        this.input.addTextChangedListener(new SimpleTextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any message placed in summaryView disappears as soon as the user edits the text.
                ClearableInputDialog.this.summaryView.setText("");
            }
        });
        this.findViewById(R.id.confirm_button).setOnClickListener(this.confirmListener);
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(0));
        // Let the dialog take focus so the soft keyboard can show
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        this.setCancelable(false);
    }
}
