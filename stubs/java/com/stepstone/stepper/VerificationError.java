/*
 * Stand-in for the material-stepper library, which is not served: a small working replacement with
 * only what the setup wizard calls. See README.md.
 */
package com.stepstone.stepper;

/** Why a step may not be left yet. */
public class VerificationError {
    private final String errorMessage;

    public VerificationError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
