// Stand-in for LovelyStandardDialog of the LovelyDialog library, under the obfuscated class name
// "d_2" that some callers use; it is the same dialog.
package com.yarolegovich.lovelydialog;

import android.content.Context;

public class d_2 extends LovelyStandardDialog {

    public d_2(Context context) {
        super(context);
    }
}
