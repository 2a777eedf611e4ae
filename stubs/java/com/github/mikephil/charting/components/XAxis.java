// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, v3.0.3 API), which the registry does
// not serve: only the members the app calls, under the same names.
package com.github.mikephil.charting.components;

/** The x axis; its labels go below the content area when the position is BOTTOM. */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    private boolean mAvoidFirstLastClipping;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }

    /** Keeps the first and last label inside the chart's width. */
    public void setAvoidFirstLastClipping(boolean enabled) {
        mAvoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return mAvoidFirstLastClipping;
    }
}
