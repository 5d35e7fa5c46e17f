/*
 * Walks through what a host app does, printing each step instead of asserting. It binds
 * DeviceServerService and asks isReady, then opens the wizard from getSetupIntent. It taps through
 * the wizard by label, answering the Bluetooth-enable request and the location permission request
 * the way the system would. It advertises the stylus so the scan step can connect and save it,
 * then completes the wizard. It then connects a client that prints every callback, feeds presses
 * and a battery level, and unbinds.
 */
package com.soltenia.artflow.input.scriba;

import static com.soltenia.artflow.input.scriba.setup.DeviceSetupActivityTest.find;
import static com.zenvilio.sdk.android.scribasdk.ScribaStylusManagerTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.soltenia.artflow.input.IInputDeviceClient;
import com.soltenia.artflow.input.IInputDeviceServer;
import com.soltenia.artflow.input.scriba.setup.DeviceSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import standin.StylusStandIn;

/**
 * The host's part, as a drawing app drives the driver; the stylus is the stand-in. Not a test: its
 * name keeps it out of the default run. Start it with
 * {@code mvn -B -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private ActivityController<DeviceSetupActivity> wizard;

    /**
     * find returns null when no shown view carries the label, so performClick then throws and the
     * run stops at the first step not on screen.
     */
    private void tap(String label) {
        System.out.println("  tap " + label);
        find(wizard.get().getWindow().getDecorView(), label).performClick();
        idle(0);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        StylusStandIn stylus = new StylusStandIn("00:11:22:33:77:01", "Scriba");

        Intent bind = new Intent(app, DeviceServerService.class);
        ServiceController<DeviceServerService> service = Robolectric.buildService(DeviceServerService.class, bind).create();
        IInputDeviceServer server = IInputDeviceServer.Stub.asInterface(service.get().onBind(bind));
        System.out.println("isReady: " + server.isReady());

        System.out.println("opening the setup wizard");
        wizard = Robolectric.buildActivity(DeviceSetupActivity.class, server.getSetupIntent()).setup();
        idle(0);
        ShadowActivity screen = shadowOf(wizard.get());
        tap(app.getString(R.string.step_enable_ble_action_label));
        // The adapter is turned on before RESULT_OK is delivered, because the wizard's Next checks
        // the adapter itself and DeviceSetupActivityTest shows it stays put while Bluetooth is
        // off.
        BluetoothAdapter.getDefaultAdapter().enable();
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        tap("Next");
        tap(app.getString(R.string.step_grant_permission_action_label));
        // The permission is granted before onRequestPermissionsResult is called, so a check the
        // wizard makes against the app agrees with the GRANTED result passed in.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        wizard.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        tap("Next");
        // Advertising starts before Next opens the scan step. The 1500 ms that follow give the
        // scan time to find, connect and save the stylus before Complete is tapped.
        stylus.advertise();
        tap("Next");
        idle(1500);
        tap("Complete");
        System.out.println("wizard result: " + (screen.getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "cancelled"));
        wizard.pause().stop().destroy();
        System.out.println("isReady: " + server.isReady());

        server.connect(new IInputDeviceClient.Stub() {
            public void onError(int code) {
                System.out.println("  onError(" + code + ")");
            }
            public void onConnected() {
                System.out.println("  onConnected()");
            }
            public void onPressureChanged(float pressure, double seconds) {
                System.out.println("  onPressureChanged(" + pressure + ")");
            }
            public void onInputAction(int action, float value) {
                System.out.println("  onInputAction(" + action + ", " + value + ")");
            }
            public void onLowBattery(float level) {
                System.out.println("  onLowBattery(" + level + ")");
            }
        });
        idle(0);
        System.out.println("the stylus presses, clicks and reports a low battery");
        // Raw values fall as the stylus is squeezed, so 250, 10, 250 is one hard squeeze between
        // two light readings.
        for (int raw : new int[] {250, 10, 250}) {
            stylus.press(raw);
        }
        idle(1500);
        stylus.reportBattery(15);
        // Unbinding the only host closes the stylus link, as
        // aDisconnectedClientHearsNothingAndTheLastUnbindDropsTheStylus checks.
        service.unbind();
        idle(0);
    }
}
