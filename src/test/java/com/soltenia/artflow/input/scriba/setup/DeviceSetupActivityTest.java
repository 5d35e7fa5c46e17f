/*
 * Opens DeviceSetupActivity with the intent DeviceServerService hands out and drives its stepper
 * by clicking visible labels. The steps are enabling Bluetooth at position 0, location permission
 * at 1, scan and connect at 2, and done at 3. Opening skips to the first step whose condition is
 * not yet met. Each test sets the adapter, permission and advertising state, opens the wizard, and
 * checks the step position, toasts, started intents or saved stylus. idle runs the main looper,
 * and close destroys the wizard after every test because the SDK's singletons persist.
 */
package com.soltenia.artflow.input.scriba.setup;

import static com.zenvilio.sdk.android.scribasdk.ScribaStylusManagerTest.nextAddress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltenia.artflow.input.IInputDeviceServer;
import com.soltenia.artflow.input.scriba.DeviceServerService;
import com.soltenia.artflow.input.scriba.R;
import com.soltenia.artflow.input.scriba.Utils;
import com.zenvilio.sdk.android.scribasdk.ScribaStylusDevice;
import com.zenvilio.sdk.android.scribasdk.ScribaStylusManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.StylusStandIn;

/** The wizard as the host opens it, with the intent the service hands out. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupActivityTest {
    private Application app;
    private StylusStandIn stylus;
    private ActivityController<DeviceSetupActivity> controller;
    private DeviceSetupActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        stylus = new StylusStandIn(nextAddress(), "Scriba");
    }

    /** The SDK's singletons outlive the test: close the wizard as Android would. */
    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /**
     * Closes any wizard already open, so a second open in one test starts a fresh activity. The
     * service is created without binding and onBind gets a null intent, since only getSetupIntent
     * is needed.
     */
    private void open() throws Exception {
        close();
        DeviceServerService service = Robolectric.buildService(DeviceServerService.class).create().get();
        Intent intent = IInputDeviceServer.Stub.asInterface(service.onBind(null)).getSetupIntent();
        controller = Robolectric.buildActivity(DeviceSetupActivity.class, intent).setup();
        activity = controller.get();
        idle(0);
    }

    /**
     * idleMainLooper advances the clock by millis and runs what falls due. The second idle runs
     * anything those tasks posted for the current time.
     */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView find(CharSequence text) {
        return find(activity.getWindow().getDecorView(), text.toString());
    }

    /** The shown TextView or Button below view that reads text, as a person finds it. */
    public static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.isShown()) {
            return (TextView) view;
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the loop without a
        // cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void click(CharSequence text) {
        find(text).performClick();
        idle(0);
    }

    private int position() {
        return activity.getStepperLayout().getCurrentStepPosition();
    }

    @Test
    public void opensOnTheFirstStepNotYetMetAndForgetsTheSavedStylus() throws Exception {
        open();
        assertEquals(0, position());
        assertNotNull(find("Scriba stylus"));

        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Utils.saveDevice(app, new ScribaStylusDevice(null, stylus.getDevice(), 0, true));
        open();
        assertEquals(2, position());
        assertNull(Utils.restoreDevice(app));
    }

    @Test
    public void enableBluetoothStepAsksTheSystemAndWaitsForBluetooth() throws Exception {
        open();
        // The action button must start the system's enable request for a result. The adapter is
        // not turned on by that request alone.
        click(app.getString(R.string.step_enable_ble_action_label));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Clicked without idling. While Bluetooth is off, Next must show the error toast, animate
        // the action button and keep position 0.
        find("Next").performClick();
        assertEquals(app.getString(R.string.step_enable_ble_error), ShadowToast.getTextOfLatestToast());
        assertNotNull(find(app.getString(R.string.step_enable_ble_action_label)).getAnimation());
        assertEquals(0, position());

        BluetoothAdapter.getDefaultAdapter().enable();
        click("Next");
        assertEquals(1, position());
    }

    @Test
    public void locationStepRequestsThePermissionThenOpensSettingsAfterADenial() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        open();
        assertEquals(1, position());
        click(app.getString(R.string.step_grant_permission_action_label));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);

        // After a denial the action label changes to the settings one. That action opens this
        // package's details page, given as a "package:" URI.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        click(app.getString(R.string.step_grant_permission_open_settings_action_label));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.soltenia.artflow.input.scriba", settings.getDataString());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click("Next");
        assertEquals(2, position());
    }

    @Test
    public void scanAfterBackConnectsAndSavesTheFirstStylusThenCompleteReturnsOk() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        open();
        // Going to step 2 and back cancels the first scan. The stylus advertises only after that,
        // so only the second Next can find it. The busy label shows while that scan runs, and
        // within 1000 ms the wizard reaches step 3 with the stylus saved.
        click("Next");
        click("Back");
        stylus.advertise();
        click("Next");
        assertNotNull(find(app.getString(R.string.step_scan_and_connect_busy)));

        idle(1000);
        assertEquals(3, position());
        assertEquals(stylus.getDevice(), Utils.restoreDevice(app).getBluetoothDevice());

        click("Complete");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backCancelsTheScanAndNextReturnsToBluetoothOnceItIsOff() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        open();
        click("Next");
        click("Back");
        // Back must hide the busy label and stop the scan, so a stylus advertising during the next
        // 1000 ms does not move the wizard past step 2.
        assertNull(find(app.getString(R.string.step_scan_and_connect_busy)));
        stylus.advertise();
        idle(1000);
        assertEquals(2, position());

        // Turning Bluetooth off while on step 2 sends Next back to step 0.
        BluetoothAdapter.getDefaultAdapter().disable();
        click("Next");
        assertEquals(0, position());

        // the SDK's singletons outlive this test: leave no scan running
        BluetoothAdapter.getDefaultAdapter().enable();
        ScribaStylusManager manager = ScribaStylusManager.getInstance(app);
        manager.tryToConnect(new ScribaStylusDevice(null, stylus.getDevice(), 0, false));
        idle(0);
        manager.stopScan();
        manager.disconnectDevice();
    }
}
