/*
 * Stand-in for the material-stepper library, which is not served: a small working replacement with
 * only what the setup wizard calls. See README.md.
 */
package com.stepstone.stepper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

/**
 * Shows one step's fragment at a time above a bar with Back, a progress message and Next, which
 * reads Complete on the last step. A step's verification error shows as a toast. Steps change through posted fragment transactions, and each
 * step gets onSelected once it is shown.
 */
public class StepperLayout extends LinearLayout {

    public interface StepperListener {
        void onCompleted(View completeButton);

        void onError(VerificationError verificationError);

        void onStepSelected(int newStepPosition);

        void onReturn();
    }

    /** Handed to a BlockingStep's onNextClicked. */
    public static final class OnNextClickedCallback {
    }

    /** Handed to a BlockingStep's onCompleteClicked. */
    public static final class OnCompleteClickedCallback {
    }

    /** Handed to a BlockingStep's onBackClicked. */
    public static final class OnBackClickedCallback {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameLayout stepContainer;
    private final Button backButton;
    private final TextView progressMessage;
    private final Button nextButton;
    private StepperListener listener;
    private AbstractFragmentStepAdapter adapter;
    private int currentPosition;
    private Fragment currentStep;

    public StepperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        stepContainer = new FrameLayout(context);
        stepContainer.setId(View.generateViewId());
        addView(stepContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        backButton = new Button(context);
        backButton.setText("Back");
        backButton.setOnClickListener(v -> onBackClicked());
        progressMessage = new TextView(context);
        progressMessage.setGravity(Gravity.CENTER);
        progressMessage.setVisibility(INVISIBLE);
        nextButton = new Button(context);
        nextButton.setOnClickListener(v -> onNextClicked());
        bar.addView(backButton);
        bar.addView(progressMessage, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(nextButton);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(StepperListener listener) {
        this.listener = listener;
    }

    public void setAdapter(AbstractFragmentStepAdapter adapter, int startPosition) {
        this.adapter = adapter;
        setCurrentStepPosition(startPosition);
    }

    public int getCurrentStepPosition() {
        return currentPosition;
    }

    public void setCurrentStepPosition(final int position) {
        final Fragment step = (Fragment) adapter.createStep(position);
        currentPosition = position;
        currentStep = step;
        adapter.getFragmentManager().beginTransaction()
                .replace(stepContainer.getId(), step)
                .commitAllowingStateLoss();

        StepViewModel viewModel = adapter.getViewModel(position);
        backButton.setVisibility(viewModel.isBackButtonVisible() ? VISIBLE : INVISIBLE);
        int icon = viewModel.getBackButtonStartDrawableResId();
        backButton.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
        nextButton.setText(isLastStep() ? "Complete" : "Next");
        setBackButtonEnabled(true);
        setNextButtonEnabled(true);
        hideProgress();

        // runs after the transaction above, once the step's view and activity are there
        handler.post(() -> {
            if (currentStep == step) {
                ((Step) step).onSelected();
                listener.onStepSelected(position);
            }
        });
    }

    /** Moves to the next step, or completes on the last one. */
    public void proceed() {
        if (isLastStep()) {
            listener.onCompleted(nextButton);
        } else {
            setCurrentStepPosition(currentPosition + 1);
        }
    }

    public void showProgress(String message) {
        progressMessage.setText(message);
        progressMessage.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        progressMessage.setVisibility(INVISIBLE);
    }

    public void setNextButtonEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    public void setBackButtonEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
    }

    private boolean isLastStep() {
        return currentPosition == adapter.getCount() - 1;
    }

    /**
     * The callbacks handed to a BlockingStep here have no methods, unlike the library's, which
     * offer goToNextStep, complete and goToPrevStep. A blocking step in this stub has to move the
     * stepper itself, through proceed or setCurrentStepPosition.
     */
    private void onNextClicked() {
        Step step = (Step) currentStep;
        VerificationError error = step.verifyStep();
        if (error != null) {
            if (error.getErrorMessage() != null) {
                Toast.makeText(getContext(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
            step.onError(error);
            listener.onError(error);
        } else if (!(step instanceof BlockingStep)) {
            proceed();
        } else if (isLastStep()) {
            ((BlockingStep) step).onCompleteClicked(new OnCompleteClickedCallback());
        } else {
            ((BlockingStep) step).onNextClicked(new OnNextClickedCallback());
        }
    }

    private void onBackClicked() {
        if (currentStep instanceof BlockingStep) {
            ((BlockingStep) currentStep).onBackClicked(new OnBackClickedCallback());
        } else if (currentPosition == 0) {
            listener.onReturn();
        } else {
            setCurrentStepPosition(currentPosition - 1);
        }
    }
}
