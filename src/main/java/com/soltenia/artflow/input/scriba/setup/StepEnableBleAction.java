/*
 * Wizard step that asks the system to turn Bluetooth on: the action button launches the standard
 * enable-Bluetooth request, and the result decides whether the button stays usable. Verification
 * passes only while Utils.isBleEnabled reports true, which also lets AbstractActionStep skip the
 * step on selection.
 */
package com.soltenia.artflow.input.scriba.setup;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.soltenia.artflow.input.scriba.R;
import com.soltenia.artflow.input.scriba.Utils;
import com.stepstone.stepper.VerificationError;

public class StepEnableBleAction extends AbstractActionStep {
    /**
     * Matched in onActivityResult to pick out this request's result from others delivered to the
     * fragment.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 256;

    public StepEnableBleAction() {
        super(R.string.step_enable_ble_title, R.string.step_enable_ble_desc,
                R.string.step_enable_ble_action_label);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepting (RESULT_OK) disables the button; a refusal enables it for another try.
        if (REQUEST_ENABLE_BLUETOOTH==requestCode)
            setActionButtonEnabled(Activity.RESULT_OK!=resultCode);
    }

    @Override
    void onAction() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);

    }

    @Nullable
    @Override
    public VerificationError verifyStep() {
        if (Utils.isBleEnabled(getActivity()))
            return null;
        else
            return new VerificationError(getString(R.string.step_enable_ble_error));
    }
}
