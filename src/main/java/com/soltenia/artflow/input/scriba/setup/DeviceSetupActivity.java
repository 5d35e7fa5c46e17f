/*
 * Hosts the device setup wizard: a StepperLayout whose pages are the fragment classes in PAGES,
 * created by reflection through their no-argument constructors. Before building the layout it
 * requires the Bluetooth permissions reported by Utils.hasBlePermissions, clears the stored device
 * and computes a start position that skips pages whose requirements already hold. Completing the
 * stepper finishes with RESULT_OK; returning from it finishes with RESULT_CANCELED. Steps reach
 * the layout through getStepperLayout and jump to another page with goTo.
 */
package com.soltenia.artflow.input.scriba.setup;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.soltenia.artflow.input.scriba.R;
import com.soltenia.artflow.input.scriba.Utils;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

import java.util.ArrayList;
import java.util.List;

public class DeviceSetupActivity extends AppCompatActivity {

    /**
     * Page positions depend on the API level, because the location page is added only from M, so
     * pages should be found by class (see goTo) rather than by a fixed index.
     */
    private static final List<Class> PAGES = new ArrayList<>();

    static {
        PAGES.add(StepEnableBleAction.class);
        // Runtime location permission exists only from Android 6.0 (M), so earlier devices never
        // show that page.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            PAGES.add(StepGrantLocationPermissionAction.class);
        PAGES.add(StepScanAndConnect.class);
        PAGES.add(StepDone.class);
    }

    private StepperLayout stepperLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops startup with a RuntimeException when Utils.hasBlePermissions reports false.
        if (!Utils.hasBlePermissions(this))
            throw new RuntimeException("Add BLUETOOTH nad BLUETOOTH_ADMIN permission to manifest");

        Utils.clearDevice(this);

        setContentView(R.layout.activity_setup);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        stepperLayout = findViewById(R.id.stepper);
        stepperLayout.setListener(new StepperLayout.StepperListener() {
            @Override
            public void onCompleted(View completeButton) {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(VerificationError verificationError) {

            }

            @Override
            public void onStepSelected(int newStepPosition) {

            }

            @Override
            public void onReturn() {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // skip steps whose requirements are already met
        int start = 0;
        // The location check is nested, so it counts only when Bluetooth is on. Example: on an M
        // device with Bluetooth on and location granted, start is 2 and the stepper opens on
        // StepScanAndConnect; with Bluetooth off, start stays 0 even when location is granted.
        if (Utils.isBleEnabled(this)) {
            start++;
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                if (Utils.hasLocationPermission(this)) {
                    start++;
                }
            }
        }

        stepperLayout.setAdapter(new AbstractFragmentStepAdapter(getSupportFragmentManager(), this) {
            @Override
            public int getCount() {
                return PAGES.size();
            }

            @Override
            public Step createStep(int position) {
                try {
                    // Each page class needs an accessible no-argument constructor; a reflection
                    // failure becomes a RuntimeException naming the class.
                    return (Step) PAGES.get(position).newInstance();
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new RuntimeException("Cannot instantiate " + PAGES.get(position));
                }
            }

            @NonNull
            @Override
            public StepViewModel getViewModel(int position) {
                // Back is hidden on every page except StepScanAndConnect, where it cancels a
                // running scan.
                StepViewModel.Builder builder = new StepViewModel.Builder(context)
                        .setBackButtonVisible(false)
                        .setBackButtonStartDrawableResId(-1);
                Object step = PAGES.get(position);
                if (StepScanAndConnect.class==step) {
                    builder.setBackButtonVisible(true);
                }
                return builder.create();
            }

        }, start);

    }

    @NonNull
    public StepperLayout getStepperLayout() {
        return stepperLayout;
    }

    /**
     * A class not in PAGES, such as the location page on pre-M devices, gives -1 from indexOf and
     * is ignored.
     */
    public void goTo(Class step) {
        int position = PAGES.indexOf(step);
        if (position>=0)
            getStepperLayout().setCurrentStepPosition(position);
    }
}
