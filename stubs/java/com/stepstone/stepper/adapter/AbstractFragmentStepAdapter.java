/*
 * Stand-in for the material-stepper library, which is not served: a small working replacement with
 * only what the setup wizard calls. See README.md.
 */
package com.stepstone.stepper.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.viewmodel.StepViewModel;

/** Makes the stepper's steps, each a support Fragment shown through the given FragmentManager. */
public abstract class AbstractFragmentStepAdapter {
    private final FragmentManager fragmentManager;
    protected final Context context;

    public AbstractFragmentStepAdapter(@NonNull FragmentManager fragmentManager, @NonNull Context context) {
        this.fragmentManager = fragmentManager;
        this.context = context;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public abstract int getCount();

    /** @return a new step for the position; it must be a support Fragment */
    public abstract Step createStep(int position);

    @NonNull
    public abstract StepViewModel getViewModel(int position);
}
