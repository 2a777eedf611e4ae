// Stand-in for LovelyStandardDialog of the LovelyDialog library, under the obfuscated class name
// "d" that some callers use; it is the same dialog.
package com.yarolegovich.lovelydialog;

import android.content.Context;

public class d extends LovelyStandardDialog {

    public d(Context context) {
        super(context);
    }
}
