// Stand-in for Material's CarouselLayoutManager, with refreshKeylineState under the R8 name n0.
package com.google.android.material.carousel;

/**
 * Lays a carousel out along keylines computed for the current size.
 */
public class CarouselLayoutManager {
    public Object keylineStateList;
    public boolean layoutRequested;

    /**
     * refreshKeylineState: drops the keylines so the next layout computes them again, and asks for
     * that layout.
     */
    public void n0() {
        this.keylineStateList = null;
        this.layoutRequested = true;
    }
}
