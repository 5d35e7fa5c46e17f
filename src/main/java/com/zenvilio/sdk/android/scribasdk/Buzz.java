/*
 * Defines the buzz counts 1 to 3 that ScribaStylusManager.hapticsBuzz takes, plus a plain holder
 * for one chosen count.
 */
package com.zenvilio.sdk.android.scribasdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Class to help create type of buzz
 */

public class Buzz {

    /**
     * hapticsBuzz counts this one down before posting, so 3 runs three buzzes 200 ms apart.
     */
    public static final int SINGLE_BUZZ = 1;

    public static final int DOUBLE_BUZZ = 2;

    public static final int TRIPLE_BUZZ = 3;

    @Retention(RetentionPolicy.SOURCE)
    @interface BuzzType {
    }

    private int buzzType;

    public void setBuzzType(int buzzType) {
        this.buzzType = buzzType;
    }

    public int getBuzzType() {
        return buzzType;
    }
}
