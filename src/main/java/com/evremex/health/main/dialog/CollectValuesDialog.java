/*
 * Read-only dialog that shows three caller-supplied arrays, two int and one float, as
 * comma-separated text in three edit fields; it closes only through its close button. The setters
 * must run before the dialog is first shown, because onCreate reads the arrays once to fill the
 * fields.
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

import com.evremex.health.R;

import java.util.Arrays;

public class CollectValuesDialog extends AlertDialog {

    private AppCompatEditText firstEdit;
    private AppCompatEditText secondEdit;
    private AppCompatEditText thirdEdit;
    private Button closeButton;

    /**
     * Shown in the third field; the first and second fields show firstIntValues and
     * secondIntValues.
     */
    private float[] floatValues;
    private int[] secondIntValues;
    private int[] firstIntValues;

    public CollectValuesDialog(Context context) {
        super(context);
    }

    public void setFloatValues(float[] floatValues) {
        this.floatValues = floatValues;
    }

    public void setSecondIntValues(int[] secondIntValues) {
        this.secondIntValues = secondIntValues;
    }

    public void setFirstIntValues(int[] firstIntValues) {
        this.firstIntValues = firstIntValues;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_collect_values);

        this.firstEdit = findViewById(R.id.first_edit);
        this.secondEdit = findViewById(R.id.second_edit);
        this.thirdEdit = findViewById(R.id.third_edit);
        this.closeButton = findViewById(R.id.close_button);

        // Arrays.toString gives text such as "[1, 2, 3]", and stripping the brackets leaves "1, 2,
        // 3"; an array that was never set becomes the text "null".
        this.firstEdit.setText(Arrays.toString(this.firstIntValues)
                .replaceAll("\\[|\\]", ""));
        this.secondEdit.setText(Arrays.toString(this.secondIntValues)
                .replaceAll("\\[|\\]", ""));
        this.thirdEdit.setText(Arrays.toString(this.floatValues)
                .replaceAll("\\[|\\]", ""));

        this.closeButton.setOnClickListener(view -> this.dismiss());

        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(0));
        // Back presses and outside taps do not close it; only the close button does.
        this.setCancelable(false);
    }
}
