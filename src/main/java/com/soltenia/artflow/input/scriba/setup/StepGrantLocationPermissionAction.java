/*
 * Wizard step for the coarse location runtime permission. The action button either shows the
 * system permission dialog or, once asking is no longer possible, opens this app's settings screen
 * so the user can grant it there. Whether asking is possible comes from a stored flag that starts
 * true and is cleared after the first permission result, combined with
 * shouldShowRequestPermissionRationale. updateGrantPermissionActionButton keeps the button's state
 * and label in step with this on resume, on selection and after each permission result.
 */
package com.soltenia.artflow.input.scriba.setup;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soltenia.artflow.input.scriba.R;
import com.soltenia.artflow.input.scriba.Utils;
import com.stepstone.stepper.VerificationError;

public class StepGrantLocationPermissionAction extends AbstractActionStep {
    private static final int REQUEST_PERMISSION_LOCATION = 512;
    /**
     * Missing from the settings until the first result, so canAsk's default of true makes the
     * first tap always show the system dialog.
     */
    private static final String KEY_FIRST_PERMISSION_REQUEST = "first_permission_request";
    private static final String KEY_FIRST_PERMISSION_WAS_GRANTED = "permission_was_granted";


    public StepGrantLocationPermissionAction() {
        super(R.string.step_grant_permission_title,
                R.string.step_grant_permission_desc,
                R.string.step_grant_permission_action_label);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (REQUEST_PERMISSION_LOCATION==requestCode) {
            // Recording that the dialog has been shown lets canAsk tell a first request apart from
            // a permanent denial.
            Utils.getSettings(getActivity()).edit()
                    .putBoolean(KEY_FIRST_PERMISSION_REQUEST, false)
                    .putBoolean(KEY_FIRST_PERMISSION_WAS_GRANTED, Utils.hasLocationPermission(getActivity()))
                    .apply();
            updateGrantPermissionActionButton();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateGrantPermissionActionButton();
    }

    @Override
    public void onSelected() {
        // super may already advance the stepper when the permission is held; the button is
        // refreshed either way.
        super.onSelected();
        updateGrantPermissionActionButton();
    }

    @Override
    void onAction() {
        if (canAsk()) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_PERMISSION_LOCATION);
        } else {
            // permission was permanently denied, let the user grant it in app settings
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Builds a package: URI so the settings screen opens on the named package's details.
            Uri uri = Uri.fromParts("package", "com.soltenia.artflow.input.scriba", null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    @Nullable
    @Override
    public VerificationError verifyStep() {
        if (Utils.hasLocationPermission(getActivity()))
            return null;
        else
            return new VerificationError(getString(R.string.step_grant_permission_error));
    }

    private void updateGrantPermissionActionButton() {
        // Once granted, the button is disabled, since there is nothing left to ask for.
        if (Utils.hasLocationPermission(getActivity()))
            setActionButtonEnabled(false);
        else {
            setActionButtonEnabled(true);
            if (canAsk())
                setActionButtonLabel(R.string.step_grant_permission_action_label);
            else {
                setActionButtonLabel(R.string.step_grant_permission_open_settings_action_label);
            }
        }
    }

    /**
     * Worked cases: before any request the stored flag is true, so this returns true; after a
     * first denial the flag is false but the rationale check is true, so asking continues; after a
     * denial with "don't ask again" both are false, and the button switches to opening settings.
     */
    private boolean canAsk() {
        return Utils.getSettings(getActivity()).getBoolean(KEY_FIRST_PERMISSION_REQUEST, true)
                || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}
