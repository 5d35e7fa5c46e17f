package com.zenvilio.sdk.android.scribasdk;

/**
 * Some click types that will be reported back through
 * {@link ScribaStylusManagerCallbacks#clickWithDevice}
 *
 */

public enum ClickType {

    SINGLE(1),

    DOUBLE(2),

    TRIPLE(3);

    /**
     * The number of clicks for this constant, fixed at 1, 2 or 3 when the constant is built.
     */
    private int numberOfClicks;

    ClickType(int numberOfClicks) {
        this.numberOfClicks = numberOfClicks;
    }

    public int getNumberOfClicks() {
        return numberOfClicks;
    }
}
