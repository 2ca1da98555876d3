// Stand-in for Material's CarouselLayoutManager, with refreshKeylineState.
package com.google.android.material.carousel;

/**
 * Lays a carousel out along keylines computed for the current size.
 */
public class CarouselLayoutManager {
    public Object keylineStateList;
    public boolean layoutRequested;

    /**
     * Drops the keylines so the next layout computes them again, and asks for
     * that layout.
     */
    public void refreshKeylineState() {
        this.keylineStateList = null;
        this.layoutRequested = true;
    }
}
