/*
 * Stand-in for the material-stepper library, which is not served: a small working replacement with
 * only what the setup wizard calls. See README.md.
 */
package com.stepstone.stepper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/** A page of the stepper, implemented by a support Fragment. */
public interface Step {
    /** @return null when the step may be left, else the reason it may not */
    @Nullable
    VerificationError verifyStep();

    /** Called each time the step is shown. */
    void onSelected();

    void onError(@NonNull VerificationError error);
}
