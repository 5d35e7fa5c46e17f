/*
 * Stand-in for the material-stepper library, which is not served: a small working replacement with
 * only what the setup wizard calls. See README.md.
 */
package com.stepstone.stepper.viewmodel;

import android.content.Context;
import android.support.annotation.DrawableRes;

/** How the stepper's buttons look on one step. */
public class StepViewModel {
    private final boolean backButtonVisible;
    @DrawableRes private final int backButtonStartDrawableResId;

    private StepViewModel(boolean backButtonVisible, int backButtonStartDrawableResId) {
        this.backButtonVisible = backButtonVisible;
        this.backButtonStartDrawableResId = backButtonStartDrawableResId;
    }

    public boolean isBackButtonVisible() {
        return backButtonVisible;
    }

    /** @return the icon before the Back label, or -1 for none */
    @DrawableRes
    public int getBackButtonStartDrawableResId() {
        return backButtonStartDrawableResId;
    }

    public static class Builder {
        private boolean backButtonVisible = true;
        @DrawableRes private int backButtonStartDrawableResId = -1;

        public Builder(Context context) {
        }

        public Builder setBackButtonVisible(boolean visible) {
            backButtonVisible = visible;
            return this;
        }

        public Builder setBackButtonStartDrawableResId(@DrawableRes int resId) {
            backButtonStartDrawableResId = resId;
            return this;
        }

        public StepViewModel create() {
            return new StepViewModel(backButtonVisible, backButtonStartDrawableResId);
        }
    }
}
