/*
 * Holds a diagnosis category, a result string and a diagnose result in final fields set once by
 * the constructor and exposed only through getters.
 */
package com.evremex.health.core;

import androidx.annotation.Keep;

@Keep
public final class CollectResult {
    private final DiagnoseCategory category;
    private final DiagnoseResult diagnose;
    private final String result;

    /**
     * Arguments come in the order category, result, diagnose, with the string in the middle.
     */
    public CollectResult(DiagnoseCategory category, String result, DiagnoseResult diagnose) {
        super();
        this.category = category;
        this.result = result;
        this.diagnose = diagnose;
    }

    public final DiagnoseCategory getCategory() {
        return category;
    }

    public final DiagnoseResult getDiagnose() {
        return diagnose;
    }

    public final String getResult() {
        return result;
    }

}
