/*
 * Base fragment for setup steps that show a title, an HTML-formatted description and one action
 * button, all taken from string resources passed to the constructor. onCreateView inflates the
 * shared step layout, fills the three views through the overridable getters and routes button
 * clicks to the subclass's onAction. When the stepper selects the step, verifyStep runs, and a
 * null result advances the stepper of the hosting DeviceSetupActivity at once, so a step whose
 * requirement already holds is passed over. On a verification error the button shakes and becomes
 * usable again.
 */
package com.soltenia.artflow.input.scriba.setup;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.soltenia.artflow.input.scriba.R;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

abstract class AbstractActionStep extends Fragment implements Step {

    @StringRes private int titleResId;
    @StringRes private int contentResId;
    @StringRes private  int actionLabelResId;
    /**
     * Assigned in onCreateView; onError and the setActionButton helpers dereference these, so they
     * may only be called once the view exists.
     */
    TextView title;
    TextView content;
    Button action;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_step, container, false);

        title = view.findViewById(R.id.title);
        content = view.findViewById(R.id.content);
        action = view.findViewById(R.id.action);

        title.setText(getTitle());
        content.setText(getContent());
        action.setText(getActionLabel());
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });
        return view;
    }

    @Override
    public void onSelected() {
        // Relies on the host being a DeviceSetupActivity; any other host makes this cast throw.
        if (verifyStep() == null)
            ((DeviceSetupActivity) getActivity()).getStepperLayout().proceed();
    }

    @Override
    public void onError(@NonNull VerificationError error) {
        action.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake_error));
        // Enabled again so the user can retry the action that failed verification.
        setActionButtonEnabled(true);
    }

    AbstractActionStep(@StringRes int titleResId, @StringRes int contentResId, @StringRes int actionLabelResId) {
        this.titleResId = titleResId;
        this.contentResId = contentResId;
        this.actionLabelResId = actionLabelResId;
    }

    CharSequence getTitle() {
        return getString(titleResId);
    }

    CharSequence getContent() {
        // Description strings may carry HTML markup, which is rendered as styled text.
        return  Html.fromHtml(getString(contentResId));
    }

    CharSequence getActionLabel() {
        return getString(actionLabelResId);
    }

    void setActionButtonEnabled(boolean enabled) {
        action.setEnabled(enabled);
    }

    void setActionButtonLabel(@StringRes int labelResId) {
        action.setText(labelResId);
    }

    void setActionButtonLabel(CharSequence label) {
        action.setText(label);
    }

    /**
     * Called on each tap of the action button; subclasses start the system request that meets the
     * step's requirement.
     */
    abstract void onAction();
}
