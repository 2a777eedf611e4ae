// Stand-in for GravityEnum of material-dialogs (com.afollestad.material-dialogs:core), whose served
// build needs the old support library beside AndroidX.
package com.afollestad.materialdialogs;

import android.view.Gravity;

public enum GravityEnum {
    CENTER(Gravity.CENTER_HORIZONTAL);

    final int gravity;

    GravityEnum(int gravity) {
        this.gravity = gravity;
    }
}
