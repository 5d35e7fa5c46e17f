/*
 * Stand-in for the material-stepper library, which is not served: a small working replacement with
 * only what the setup wizard calls. See README.md.
 */
package com.stepstone.stepper;

/** A step that handles Next, Complete and Back itself instead of the stepper moving on. */
public interface BlockingStep extends Step {
    void onNextClicked(StepperLayout.OnNextClickedCallback callback);

    void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback);

    void onBackClicked(StepperLayout.OnBackClickedCallback callback);
}
