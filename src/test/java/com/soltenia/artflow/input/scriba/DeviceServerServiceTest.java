/*
 * Drives DeviceServerService through its IInputDeviceServer binder as a host app would, with a
 * StylusStandIn feeding the stylus's presses, battery levels and link drops. setUp grants the
 * Bluetooth permissions, clears the manager singleton's connected device, then creates and binds
 * the service. Most tests then call makeReady or connectReady to meet the three conditions isReady
 * checks and attach a recording Client. Assertions read the Client's recorded call strings and the
 * latest toast. idle advances the main looper's clock so posted work, retries and click windows
 * run, and unbind destroys the service and drains that work before the next test.
 */
package com.soltenia.artflow.input.scriba;

import static com.zenvilio.sdk.android.scribasdk.ScribaStylusManagerTest.HARD;
import static com.zenvilio.sdk.android.scribasdk.ScribaStylusManagerTest.LIGHT;
import static com.zenvilio.sdk.android.scribasdk.ScribaStylusManagerTest.MIDDLE;
import static com.zenvilio.sdk.android.scribasdk.ScribaStylusManagerTest.calibrate;
import static com.zenvilio.sdk.android.scribasdk.ScribaStylusManagerTest.idle;
import static com.zenvilio.sdk.android.scribasdk.ScribaStylusManagerTest.nextAddress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.soltenia.artflow.input.IInputDeviceClient;
import com.soltenia.artflow.input.IInputDeviceServer;
import com.soltenia.artflow.input.scriba.setup.DeviceSetupActivity;
import com.zenvilio.sdk.android.scribasdk.ScribaStylusDevice;
import com.zenvilio.sdk.android.scribasdk.ScribaStylusManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import standin.StylusStandIn;

/** The service as the host binds it, the stylus played by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServerServiceTest {
    private Application app;
    private StylusStandIn stylus;
    private ServiceController<DeviceServerService> controller;
    /**
     * Created in-process from onBind, so asInterface hands back the service's own stub and calls
     * skip Parcel marshalling; theContractWorksThroughTheProxies covers the marshalled path.
     */
    private IInputDeviceServer server;

    /** A host's client: records every call it gets. */
    static class Client extends IInputDeviceClient.Stub {
        /**
         * Each entry is the callback name followed by its arguments joined by spaces, so a test
         * can match an exact string such as "action 2 2.0" or split off the first word.
         */
        final List<String> calls = new ArrayList<>();

        public void onError(int code) {
            calls.add("error " + code);
        }
        public void onConnected() {
            calls.add("connected");
        }
        /**
         * The seconds argument is not recorded, so assertions never depend on timing.
         */
        public void onPressureChanged(float pressure, double seconds) throws RemoteException {
            calls.add("pressure " + pressure);
        }
        public void onInputAction(int action, float value) {
            calls.add("action " + action + " " + value);
        }
        public void onLowBattery(float level) {
            calls.add("low battery " + level);
        }
    }

    /** Reaches a binder only through transact, as a binder from another process is reached. */
    static class Remote extends Binder {
        /**
         * Reached only through onTransact. Remote never calls attachInterface, so its
         * queryLocalInterface returns null and asInterface wraps it in a Proxy that writes every
         * call into a Parcel.
         */
        private final IBinder target;

        Remote(IBinder target) {
            this.target = target;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return target.transact(code, data, reply, flags);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // A fresh address each time, so no singleton still holds a link to a stylus from an
        // earlier test.
        stylus = new StylusStandIn(nextAddress(), "Scriba");
        // the SDK's singletons outlive a test: forget the stylus of the one before
        ScribaStylusManager.getInstance(app).mConnectedDevice = null;
        Intent intent = new Intent(app, DeviceServerService.class);
        controller = Robolectric.buildService(DeviceServerService.class, intent).create();
        // onBind is called directly rather than through bindService, with the same intent the
        // service was built with.
        server = IInputDeviceServer.Stub.asInterface(controller.get().onBind(intent));
    }

    /**
     * The SDK's singletons outlive the test: unbind and destroy the service as Android does, and
     * let their pending work run before it ends.
     */
    @After
    public void unbind() {
        controller.unbind().destroy();
        idle(2500);
    }

    /**
     * Meets the three conditions isReadyNeedsBluetoothThePermissionAndASavedStylus checks: adapter
     * on, coarse location granted and a stylus saved as previously connected.
     */
    private void makeReady() {
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Utils.saveDevice(app, new ScribaStylusDevice(null, stylus.getDevice(), 0, true));
    }

    private Client connectReady() throws RemoteException {
        makeReady();
        Client client = new Client();
        server.connect(client);
        // Runs the tasks connect posted, so "connected" is already recorded when the client is
        // returned.
        idle(0);
        return client;
    }

    private void press(int... raws) {
        for (int raw : raws) {
            stylus.press(raw);
        }
    }

    private String toast() {
        // A toast posted to the main looper only shows once the looper runs, so it is idled before
        // the latest toast is read.
        idle(0);
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void aHostThatBindsAgainGetsEachEventOnce() throws RemoteException {
        Client client = connectReady();
        // The first service is torn down and a new one built with a null intent, as happens when a
        // host binds again. The same client must then get exactly one "connected" and one
        // "pressure" entry. A second entry would mean the old service still forwards.
        controller.unbind().destroy();
        controller = Robolectric.buildService(DeviceServerService.class).create();
        server = IInputDeviceServer.Stub.asInterface(controller.get().onBind(null));
        client.calls.clear();
        int toasts = ShadowToast.shownToastCount();
        server.connect(client);
        idle(0);
        press(HARD);
        assertEquals(List.of("connected", "pressure"),
                client.calls.stream().map(call -> call.split(" ")[0]).collect(Collectors.toList()));
        // Exactly one new toast, the connected message, for the second connect.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.msg_connected), toast());
    }

    @Test
    public void isReadyNeedsBluetoothThePermissionAndASavedStylus() throws RemoteException {
        // Each condition is added alone and isReady stays false until the last one is met.
        // Clearing the saved stylus turns it false again.
        assertFalse(server.isReady());
        BluetoothAdapter.getDefaultAdapter().enable();
        Utils.saveDevice(app, new ScribaStylusDevice(null, stylus.getDevice(), 0, true));
        assertFalse(server.isReady());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(server.isReady());
        Utils.clearDevice(app);
        assertFalse(server.isReady());
    }

    @Test
    public void setupIntentOpensTheWizardOutOfTheRecents() throws RemoteException {
        Intent intent = server.getSetupIntent();
        assertEquals(DeviceSetupActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0);
    }

    @Test
    public void connectWhileNotReadyReportsWhatIsMissing() throws RemoteException {
        Client client = new Client();
        server.connect(client);
        assertEquals(app.getString(R.string.msg_error_ble_disabled), toast());
        BluetoothAdapter.getDefaultAdapter().enable();
        server.connect(client);
        assertEquals(app.getString(R.string.msg_error_permission_revoked), toast());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        server.connect(client);
        assertEquals(app.getString(R.string.msg_error_not_configured), toast());
        assertEquals(List.of("error -2", "error -3", "error -4"), client.calls);
    }

    @Test
    public void connectWhileReadyConnectsTheSavedStylusOncePerClient() throws RemoteException {
        Client client = connectReady();
        assertEquals(List.of("connected"), client.calls);
        assertEquals(app.getString(R.string.msg_connected), toast());
        assertFalse(stylus.isLinkClosed());
        // A client already connected must be refused with a RemoteException, not registered twice.
        try {
            server.connect(client);
            fail("a second connect of the same client is refused");
        } catch (RemoteException expected) {
        }
    }

    @Test
    public void pressureClicksAndZonesReachEveryClient() throws RemoteException {
        Client first = connectReady();
        Client second = new Client();
        server.connect(second);
        calibrate(stylus);
        for (Client client : List.of(first, second)) {
            client.calls.clear();
        }
        press(HARD, HARD, HARD);
        press(LIGHT);
        idle(2500);
        press(MIDDLE, MIDDLE, MIDDLE);
        idle(400);
        for (Client client : List.of(first, second)) {
            assertTrue(client.calls.toString(), client.calls.contains("pressure 1.0"));
            assertTrue(client.calls.contains("action 1 1.0"));
            assertTrue(client.calls.contains("action 2 2.0"));
        }
    }

    @Test
    public void lockUnlockAndHoldAreForwardedAsActions() throws RemoteException {
        Client client = connectReady();
        calibrate(stylus);
        server.setProperty("scriba.smart.lock", "true");
        for (int i = 0; i < 20; i++) {
            press(MIDDLE);
        }
        press(HARD, HARD, HARD, LIGHT, LIGHT, LIGHT);
        server.setProperty("scriba.smart.lock", "false");
        idle(2500);
        assertTrue(client.calls.toString(), client.calls.contains("action 4 0.0"));
        assertTrue(client.calls.contains("action 5 0.0"));

        // The same press pattern runs with hold off and then on. Action 3 must appear only in the
        // "true" pass, so the string form of the contains result is compared with the property
        // value.
        for (String hold : new String[] {"false", "true"}) {
            server.setProperty("scriba.hold.enabled", hold);
            client.calls.clear();
            press(HARD, LIGHT, LIGHT, LIGHT);
            press(HARD, HARD, HARD);
            idle(800);
            press(LIGHT, LIGHT, LIGHT);
            idle(2500);
            assertEquals(hold, Boolean.toString(client.calls.contains("action 3 0.0")));
        }
    }

    @Test
    public void lowBatteryAndADropReachTheClientWithToasts() throws RemoteException {
        Client client = connectReady();
        client.calls.clear();
        // A level of 50 produces no call. 15 arrives as a fraction, 0.15, together with the
        // low-battery toast.
        stylus.reportBattery(50);
        stylus.reportBattery(15);
        assertEquals(List.of("low battery 0.15"), client.calls);
        assertEquals(app.getString(R.string.msg_low_battery), toast());

        // Drops are repeated, up to three, each followed by 200 ms for a reconnect attempt, until
        // the service reports error 1. ScribaStylusManagerTest shows the link survives two drops
        // and is reported lost on the third.
        for (int drops = 0; drops < 3 && !client.calls.contains("error 1"); drops++) {
            stylus.drop();
            idle(200);
        }
        assertTrue(client.calls.contains("error 1"));
        assertEquals(app.getString(R.string.msg_disconnected), toast());
    }

    @Test
    public void setPropertySwitchesWhatItNamesAndNothingElse() throws RemoteException {
        connectReady();
        ScribaStylusManager manager = ScribaStylusManager.getInstance(app);
        // The unknown key "scriba.other" must leave smart lock as it is.
        server.setProperty("scriba.smart.lock", "true");
        server.setProperty("scriba.other", "false");
        assertTrue(manager.isSmartLockEnabled());
        server.setProperty("scriba.smart.lock", "false");
        assertFalse(manager.isSmartLockEnabled());

        // Waits first so writes from the connection settle before the baseline count is taken. A
        // buzz while haptics are off must add no descriptor write, and one while they are on must
        // add one.
        idle(1000);
        int writes = stylus.getBatteryDescriptorWrites();
        server.setProperty("scriba.haptic.enabled", "false");
        manager.hapticsBuzz(1);
        idle(1000);
        assertEquals(writes, stylus.getBatteryDescriptorWrites());
        server.setProperty("scriba.haptic.enabled", "true");
        manager.hapticsBuzz(1);
        idle(1000);
        assertEquals(writes + 1, stylus.getBatteryDescriptorWrites());
    }

    @Test
    public void aDisconnectedClientHearsNothingAndTheLastUnbindDropsTheStylus() throws RemoteException {
        Client leaving = connectReady();
        Client staying = new Client();
        server.connect(staying);
        // After disconnect only the staying client still gets pressure. The stylus link closes on
        // unbind alone, before any destroy, once the last host unbinds.
        server.disconnect(leaving);
        leaving.calls.clear();
        press(HARD, HARD, HARD);
        assertTrue(leaving.calls.isEmpty());
        assertFalse(staying.calls.isEmpty());

        controller.unbind();
        assertTrue(stylus.isLinkClosed());
    }

    @Test
    public void theContractWorksThroughTheProxies() throws RemoteException {
        makeReady();
        // Both the server and the client are wrapped in Remote, so every call in both directions
        // is marshalled through Parcels.
        IInputDeviceServer remoteServer = IInputDeviceServer.Stub.asInterface(new Remote(server.asBinder()));
        Client client = new Client();
        IInputDeviceClient remoteClient = IInputDeviceClient.Stub.asInterface(new Remote(client));
        assertTrue(remoteServer.isReady());
        assertEquals(DeviceSetupActivity.class.getName(), remoteServer.getSetupIntent().getComponent().getClassName());

        remoteServer.connect(remoteClient);
        idle(0);
        calibrate(stylus);
        remoteServer.setProperty("scriba.smart.lock", "true");
        for (int i = 0; i < 20; i++) {
            press(MIDDLE);
        }
        remoteServer.setProperty("scriba.smart.lock", "false");
        // The battery report comes before the disconnect, so "low battery 0.1" must be the
        // client's last entry. The HARD press after the disconnect must add nothing.
        stylus.reportBattery(10);
        remoteServer.disconnect(remoteClient);
        press(HARD);
        assertEquals("connected", client.calls.get(0));
        assertTrue(client.calls.contains("pressure 0.0"));
        assertTrue(client.calls.contains("action 4 0.0"));
        assertEquals("low battery 0.1", client.calls.get(client.calls.size() - 1));

        // With Bluetooth off, connect reports -2 to the client it was given, even though that
        // client had just been disconnected.
        BluetoothAdapter.getDefaultAdapter().disable();
        remoteServer.connect(remoteClient);
        assertEquals("error -2", client.calls.get(client.calls.size() - 1));
    }

    @Test
    public void aClickRightAfterAnUnlockIsDropped() throws Exception {
        Client client = connectReady();
        calibrate(stylus);
        // Removing the smart lock is forwarded as action 5. The three clicks that follow must not
        // be forwarded as one click of value 3.0.
        ScribaStylusManager.getInstance(app).removeSmartLock();
        for (int i = 0; i < 3; i++) {
            Thread.sleep(100);    // the click detector's debounce reads the wall clock
            press(HARD, LIGHT);
        }
        idle(2500);
        assertTrue(client.calls.contains("action 5 0.0"));
        assertFalse(client.calls.contains("action 1 3.0"));
    }

    @Test
    public void aDeadClientIsDroppedAndAFailingOneIsToldSo() throws RemoteException {
        makeReady();
        // Throws DeadObjectException on its first pressure, so it must be dropped and record only
        // one "pressure".
        Client dead = new Client() {
            @Override
            public void onPressureChanged(float pressure, double seconds) throws DeadObjectException {
                calls.add("pressure");
                throw new DeadObjectException();
            }
        };
        // Throws a plain RemoteException and is kept. Each failed delivery, one per press here, is
        // answered with an onError of 2.
        Client failing = new Client() {
            @Override
            public void onPressureChanged(float pressure, double seconds) throws RemoteException {
                throw new RemoteException();
            }
        };
        server.connect(dead);
        idle(0);
        server.connect(failing);
        press(HARD, LIGHT);
        assertEquals(List.of("connected", "pressure"), dead.calls);
        assertEquals(List.of("connected", "error 2", "error 2"), failing.calls);
    }
}
