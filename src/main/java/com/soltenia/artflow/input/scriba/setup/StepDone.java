/*
 * Final wizard page that only shows the completion title and HTML description; its action button
 * is made invisible but still takes its place in the layout. Verification always passes, so
 * completing the stepper here is never blocked, and the selection and error callbacks do nothing.
 */
package com.soltenia.artflow.input.scriba.setup;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltenia.artflow.input.scriba.R;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

public class StepDone extends Fragment implements Step {

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_step, container, false);

        ((TextView) view.findViewById(R.id.title)).setText(R.string.step_done_title);
        ((TextView) view.findViewById(R.id.content)).setText(Html.fromHtml(getString(R.string.step_done_desc)));
        view.findViewById(R.id.action).setVisibility(View.INVISIBLE);

        return view;
    }

    @Nullable
    @Override
    public VerificationError verifyStep() {
        // Null means verified; the complete button then reaches DeviceSetupActivity's listener,
        // which finishes with RESULT_OK.
        return null;
    }

    @Override
    public void onSelected() {

    }

    @Override
    public void onError(@NonNull VerificationError error) {

    }
}
