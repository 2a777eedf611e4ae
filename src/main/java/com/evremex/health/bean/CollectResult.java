package com.evremex.health.bean;

import com.google.gson.GsonBuilder;
import com.evremex.health.R;
import com.evremex.health.WxHealthApp;

/**
 * Public fields with no setters. Callers fill them directly after construction.
 */
public class CollectResult {
    public int icon;
    public int resultType;
    public String resultDesc;
    public int resultDiagnose;// -1 means no diagnosis
    public String resultHistory;

    public CollectResult(int type) {
        resultType = type;
        // Reads a string resource through WxHealthApp.getAppContext(), so the application instance
        // must exist before any CollectResult is built.
        resultDesc = WxHealthApp.getAppContext().getString(R.string.value_unknown);
        resultDiagnose = -1;
    }

    @Override
    public String toString() {
        return new GsonBuilder().create().toJson(this, CollectResult.class);
    }
}
