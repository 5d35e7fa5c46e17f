/*
 * Blocking wizard step that scans for a stylus with ScribaStylusManager and connects to the first
 * device found. Tapping Next does not advance the stepper: onNextClicked shows progress, registers
 * cb and starts scanning; an empty result restarts the scan, and a non-empty one leads to
 * tryToConnect on the first device. When connectedDevice fires, the device is saved and buzzed,
 * and on the UI thread the scan is stopped and the stepper moves one page forward. Back cancels
 * the scan, onStop disconnects and stops scanning, and a failed verification sends the user back
 * to the step whose requirement is missing.
 */
package com.soltenia.artflow.input.scriba.setup;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltenia.artflow.input.scriba.AbstractStylusManagerCallbacks;
import com.soltenia.artflow.input.scriba.R;
import com.soltenia.artflow.input.scriba.Utils;
import com.zenvilio.sdk.android.scribasdk.Buzz;
import com.zenvilio.sdk.android.scribasdk.ScribaStylusDevice;
import com.zenvilio.sdk.android.scribasdk.ScribaStylusManager;
import com.zenvilio.sdk.android.scribasdk.ScribaStylusManagerCallbacks;
import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import java.util.List;

public class StepScanAndConnect extends Fragment implements BlockingStep {

    private ScribaStylusManager manager;
    private StepperLayout stepperLayout;
    /**
     * Registered only while a scan runs: added in onNextClicked and removed in stopScan.
     */
    private ScribaStylusManagerCallbacks cb = new AbstractStylusManagerCallbacks() {
        @Override
        public void foundDevices(List<ScribaStylusDevice> devices) {
            if (devices==null || devices.isEmpty()) {
                // nothing found, restart scanning
                try {
                    // Stopping first lets a fresh scan begin; if either call throws, the error is
                    // ignored and the progress indicator stays until Back is pressed.
                    manager.stopScan();
                    manager.startScan();
                } catch (Throwable e) {}
            } else {
                // Only the first device in the list is tried.
                manager.tryToConnect(devices.get(0));
            }
        }

        @Override
        public void connectedDevice(ScribaStylusDevice device) {
            Utils.saveDevice(getActivity(), device);
            manager.hapticsBuzz(Buzz.DOUBLE_BUZZ);
            final DeviceSetupActivity activity = (DeviceSetupActivity) getActivity();

            // getActivity returns null once the fragment is detached, and the stepper is then left
            // unchanged.
            if (activity!=null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopScan();
                        // PAGES ends with StepDone right after this page, so this moves to the
                        // completion page.
                        stepperLayout.setCurrentStepPosition(stepperLayout.getCurrentStepPosition()+1);
                    }
                });
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_step, container, false);

        ((TextView) view.findViewById(R.id.title)).setText(R.string.step_scan_and_connect_title);
        ((TextView) view.findViewById(R.id.content)).setText(Html.fromHtml(getString(R.string.step_scan_and_connect_desc)));
        view.findViewById(R.id.action).setVisibility(View.INVISIBLE);

        return view;
    }

    @Nullable
    @Override
    public VerificationError verifyStep() {
        if (Utils.isBleEnabled(getActivity()) && Utils.hasLocationPermission(getActivity())) {
            return null;
        }
        // Any failure leads the stepper to onError, which chooses the page to return to from the
        // current Bluetooth and permission state.
        return new VerificationError(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // manager is set only here; onStop, onNextClicked, stopScan and the callbacks use it, so
        // they rely on this having run.
        manager = ScribaStylusManager.getInstance(getActivity());
        manager.setUpGattCallBacks();
    }

    @Override
    public void onStop() {
        super.onStop();
        manager.disconnectDevice();
        stopScan();
    }

    @Override
    public void onSelected() {
        DeviceSetupActivity activity = (DeviceSetupActivity)getActivity();
        if (activity!=null) {
            // stepperLayout is set only here, so onNextClicked needs onSelected to have run first.
            stepperLayout = activity.getStepperLayout();
            // Back stays disabled until a scan starts; onNextClicked enables it so the scan can be
            // cancelled.
            stepperLayout.setBackButtonEnabled(false);
        }
    }

    @Override
    public void onError(@NonNull VerificationError error) {
        DeviceSetupActivity activity = (DeviceSetupActivity)getActivity();
        if (activity!=null) {
            // Both checks run in turn. Example: on an M device with Bluetooth off and location
            // denied, the second goTo overrides the first and the user lands on the location step.
            if (!Utils.isBleEnabled(getActivity())) {
                activity.goTo(StepEnableBleAction.class);
            }
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && !Utils.hasLocationPermission(getActivity()))
                activity.goTo(StepGrantLocationPermissionAction.class);
        }
    }

    @Override
    public void onNextClicked(StepperLayout.OnNextClickedCallback callback) {
        // The callback is not invoked, so the stepper stays on this page; moving on happens only
        // in connectedDevice.
        stepperLayout.showProgress(getString(R.string.step_scan_and_connect_busy));
        stepperLayout.setNextButtonEnabled(false);
        stepperLayout.setBackButtonEnabled(true);
        manager.addCallbackInterface(cb);
        manager.startScan();
    }

    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
        stopScan();
    }

    @Override
    public void onCompleteClicked(final StepperLayout.OnCompleteClickedCallback callback) {}

    private void stopScan() {
        // When onSelected has not run, stepperLayout is still null and only the scanner is
        // stopped.
        if (stepperLayout!=null) {
            stepperLayout.hideProgress();
            stepperLayout.setBackButtonEnabled(false);
            stepperLayout.setNextButtonEnabled(true);
        }
        // The callback is removed before the scan stops; errors from either call are ignored so
        // this can run from onStop, Back or a connection in any state.
        try {
            manager.removeCallbackInterface(cb);
            manager.stopScan();
        } catch (Throwable e) {}
    }
}
