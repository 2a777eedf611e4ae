// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, v3.0.3 API), which the registry does
// not serve: only the members the app calls, under the same names.
package com.github.mikephil.charting.components;

/** The legend below the chart: one entry (form + label) per data set, unless its form is NONE. */
public class Legend extends ComponentBase {

    public enum LegendForm {
        NONE, LINE
    }

    private LegendForm form = LegendForm.LINE;

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public LegendForm getForm() {
        return form;
    }
}
