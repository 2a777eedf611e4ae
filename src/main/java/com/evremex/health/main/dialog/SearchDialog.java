/*
 * Presents a search input with a result line. The caller supplies the confirm action through
 * setConfirmListener, and the public views let that listener read the query and write a result.
 * Editing the query clears any earlier result. onCreate reads the listener only once, so it must
 * be set before the dialog is first shown.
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

public class SearchDialog extends AlertDialog {
    /**
     * Public so the confirm listener can reach it; null until onCreate runs.
     */
    public ClearableEditText searchInput;
    public TextView resultText;
    /**
     * If still null when onCreate runs, the confirm button gets no click action.
     */
    private View.OnClickListener confirmListener = null;

    public SearchDialog(Context context) {
        super(context);
    }

    public void setConfirmListener(View.OnClickListener l) {
        confirmListener = l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_health_record_search);
        searchInput = findViewById(R.id.searchInput);
        resultText = findViewById(R.id.resultText);

        searchInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the stale result as soon as the query changes.
                resultText.setText("");
            }
        });
        findViewById(R.id.searchConfirmButton).setOnClickListener(confirmListener);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        // Clearing both flags lets the window take focus and talk to the input method, so the
        // keyboard can serve the search field.
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Asks for the soft keyboard to appear when the window gains focus.
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        setCancelable(false);
    }
}
