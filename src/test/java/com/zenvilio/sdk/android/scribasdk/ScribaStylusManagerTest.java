/*
 * Exercises ScribaStylusManager the way an app does, watching it only through a
 * ScribaStylusManagerCallbacks recorder. The recorder turns each callback into a short string in
 * events, so tests compare ordered lists. setUp grants the permissions, turns Bluetooth on,
 * registers the recorder, drops any link an earlier test left, and fetches the SDK's context for
 * its preferences. The static LIGHT, MIDDLE, HARD, nextAddress, idle and calibrate are also used
 * by the service and wizard tests.
 */
package com.zenvilio.sdk.android.scribasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.StylusStandIn;
import unnamed.PressureBleManager;

/**
 * The SDK's jobs, joined as an app joins them. Its singletons outlive each test, so every test
 * uses a stylus of its own and leaves no scan, link or pending task behind.
 */
@RunWith(RobolectricTestRunner.class)
public class ScribaStylusManagerTest {
    /** Raw values fall as the stylus is squeezed harder. */
    public static final int LIGHT = 250, MIDDLE = 124, HARD = 10;
    /**
     * Static, so it keeps counting across every test class in the run.
     */
    private static int lastAddress;

    private final List<String> events = new ArrayList<>();
    private ScribaStylusManager manager;
    private StylusStandIn stylus;
    private Context sdkContext;
    /**
     * The list object last passed to foundDevices. It is kept to check that a later report does
     * not change it.
     */
    private List<ScribaStylusDevice> lastFound;

    /**
     * Connected and disconnected record the device's state at the moment of the callback.
     * enabledLockConditionChange records nothing.
     */
    private final ScribaStylusManagerCallbacks recorder = new ScribaStylusManagerCallbacks() {
        public void connectedDevice(ScribaStylusDevice device) {
            events.add("connected " + device.getState());
        }
        public void disconnectedDevice(ScribaStylusDevice device) {
            events.add("disconnected " + device.getState());
        }
        public void updateBatteryStateOfDevice(ScribaStylusDevice device, int batteryState) {
            events.add("battery " + batteryState);
        }
        public void changeDepressionForDevice(ScribaStylusDevice device, float depression) {
            events.add("depression " + depression);
        }
        public void foundDevices(List<ScribaStylusDevice> updatedList) {
            lastFound = updatedList;
            events.add("found " + updatedList.stream().map(device -> device.getBluetoothDevice().getName()
                    + "/" + device.getConnectedBefore()).sorted().collect(Collectors.toList()));
        }
        public void clickWithDevice(ScribaStylusDevice device, ClickType clickType) {
            events.add("click " + clickType);
        }
        public void changeSqueezeZoneForDevice(ScribaStylusDevice device, int updatedZone) {
            events.add("zone " + updatedZone);
        }
        public void enabledLockConditionChange(boolean enabledStatus) {
        }
        public void brushSizeChange(float brushSize) {
            events.add("brush " + brushSize);
        }
        public void lockStateChange(boolean locked) {
            events.add("locked " + locked);
        }
    };

    /** A stylus address no earlier test used, so no singleton remembers it. */
    public static String nextAddress() {
        // For example, the first call gives "00:11:22:33:44:01" and the second
        // "00:11:22:33:44:02".
        return String.format("00:11:22:33:44:%02X", ++lastAddress);
    }

    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Settles the normalizer's range on LIGHT and HARD. The presses are held too long to count as
     * clicks, and the last release leaves the click detector ready for the next press.
     */
    public static void calibrate(StylusStandIn stylus) {
        // First ten LIGHT and then ten HARD readings set both ends of the range. Then one long
        // HARD press follows, and ten LIGHT readings release it. The final 2500 ms let any pending
        // click window close before the caller counts events.
        for (int raw : new int[] {LIGHT, HARD}) {
            for (int i = 0; i < 10; i++) {
                stylus.press(raw);
            }
        }
        idle(600);
        stylus.press(HARD);
        idle(600);
        for (int i = 0; i < 10; i++) {
            stylus.press(LIGHT);
        }
        idle(2500);
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        stylus = new StylusStandIn(nextAddress(), "Scriba");
        manager = ScribaStylusManager.getInstance(app);
        // disconnectDevice drops a link an earlier test may have left. events.clear then removes
        // anything that disconnect reported to the recorder.
        manager.setUpGattCallBacks();
        manager.addCallbackInterface(recorder);
        manager.disconnectDevice();
        // The SDK's own context, where ConnectionPreferences and its default shared preferences
        // are read and written.
        sdkContext = PressureBleManager.getInstance(app).getAppContext();
        events.clear();
    }

    private ScribaStylusDevice connect() {
        // Built with an RSSI of -50 and not previously connected. The looper is idled so the
        // connect callback has run before the device is returned.
        ScribaStylusDevice device = new ScribaStylusDevice(null, stylus.getDevice(), -50, false);
        manager.tryToConnect(device);
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    /** Drops the link without asking, times over, giving each retry its 100 ms. */
    private void dropLink(int times) {
        for (int i = 0; i < times; i++) {
            stylus.drop();
            idle(200);
        }
    }

    private void pressEach(int... raws) {
        for (int raw : raws) {
            stylus.press(raw);
        }
    }

    @Test
    public void scanReportsScribaStylusesOncePerChangeUntilStopped() {
        StylusStandIn known = new StylusStandIn(nextAddress(), "SCRIBA 2");
        ConnectionPreferences.setPreviouslyConnectedAddresses(sdkContext, known.getDevice().getAddress());
        new StylusStandIn(nextAddress(), "Other pen").advertise();
        stylus.advertise();
        known.advertise();

        manager.startScan();
        idle(1000);
        assertEquals(Arrays.asList("found [SCRIBA 2/true, Scriba/false]"), events);

        manager.stopScan();
        idle(1000);
        assertEquals(1, events.size());

        // The earlier lists must keep their two entries after the later "Scriba 3" report. The
        // final stopScan after a connect must leave the scanner with no active scans.
        List<ScribaStylusDevice> shown = manager.zenviLioDevicesList(), reported = lastFound;
        new StylusStandIn(nextAddress(), "Scriba 3").advertise();
        idle(1000);
        assertEquals("found [Scriba 3/false]", events.get(1));
        assertEquals(2, shown.size());
        assertEquals(2, reported.size());

        manager.tryToConnect(manager.zenviLioDevicesList().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        manager.stopScan();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void tryToConnectConnectsRemembersAndDisconnects() {
        // An app preference written to the same shared preferences must survive connecting. The
        // connected address is then stored among the previously connected ones.
        PreferenceManager.getDefaultSharedPreferences(sdkContext).edit().putString("app setting", "kept").commit();
        ScribaStylusDevice device = connect();
        assertEquals("kept", PreferenceManager.getDefaultSharedPreferences(sdkContext).getString("app setting", null));
        assertEquals(Arrays.asList("connected SCRIBA_DEVICE_STATE_CONNECTED"), events);
        assertTrue(Arrays.asList(ConnectionPreferences.getPreviouslyConnectedAddresses(sdkContext))
                .contains(stylus.getDevice().getAddress()));

        manager.disconnectDevice();
        assertTrue(stylus.isLinkClosed());
        assertEquals(ScribaStylusDevice.ScribaDeviceState.SCRIBA_DEVICE_STATE_DISCONNECTED, device.getState());
        assertTrue(events.contains("disconnected SCRIBA_DEVICE_STATE_DISCONNECTED"));
    }

    @Test
    public void pressureBecomesDepressionBrushSizeClicksAndZones() throws InterruptedException {
        connect();
        calibrate(stylus);
        events.clear();
        // Three HARD readings give depression 1.0 and a brush size equal to
        // PressureCurve.toForce(1f). 300, beyond LIGHT, maps to 0.0.
        pressEach(HARD, HARD, HARD);
        assertTrue(events.contains("depression 1.0"));
        assertTrue(events.contains("brush " + unnamed.PressureCurve.toForce(1f)));
        pressEach(300, 300, 300);   // 16-bit values
        assertTrue(events.contains("depression 0.0"));
        idle(2500);

        // For n from 1 to 3, n HARD-LIGHT presses 100 ms apart must be reported as
        // ClickType.values()[n - 1] once the 2500 ms window closes.
        for (int clicks = 1; clicks <= 3; clicks++) {
            events.clear();
            for (int i = 0; i < clicks; i++) {
                Thread.sleep(100);    // the detector's debounce reads the wall clock
                pressEach(HARD, LIGHT);
            }
            idle(2500);
            assertTrue(events.toString(), events.contains("click " + ClickType.values()[clicks - 1]));
        }

        events.clear();
        // Three MIDDLE readings settled for 400 ms give zone 2, and three LIGHT readings give zone
        // 0.
        pressEach(MIDDLE, MIDDLE, MIDDLE);
        idle(400);
        assertTrue(events.toString(), events.contains("zone 2"));
        pressEach(LIGHT, LIGHT, LIGHT);
        idle(400);
        assertTrue(events.contains("zone 0"));
    }

    @Test
    public void smartLockLocksSteadyPressureAndObeysTheBrushSizeRange() {
        connect();
        calibrate(stylus);
        manager.enableSmartLock(true);
        events.clear();
        for (int i = 0; i < 20; i++) {
            stylus.press(MIDDLE);
        }
        // With smart lock on, twenty steady MIDDLE readings must lock. The depression reported
        // just before "locked true" is within 0.02 of 0.5.
        int locked = events.indexOf("locked true");
        assertEquals(0.5f, Float.parseFloat(events.get(locked - 1).substring("depression ".length())), 0.02f);
        pressEach(HARD, HARD, HARD, LIGHT);
        assertTrue(events.contains("locked false"));
        idle(2500);

        events.clear();
        // lockBrushSize(73.7) must emit nothing while 73.7 is above a 50 maximum or below an 80
        // minimum. With both limits reset it emits the brush size and then "locked true".
        manager.setMaximumBrushSize(50f);
        manager.lockBrushSize(73.7f);
        manager.resetMaximumBrushSize();
        manager.setMinimumBrushSize(80f);
        manager.lockBrushSize(73.7f);
        manager.resetMinimumBrushSize();
        assertTrue(events.isEmpty());
        manager.lockBrushSize(73.7f);
        assertEquals(Arrays.asList("brush 73.7", "locked true"), events);
        manager.removeSmartLock();
        manager.enableSmartLock(false);
        assertEquals("locked false", events.get(2));

        // With a 50 minimum, four LIGHT readings must report depression 0.0 only once, so a
        // repeated value is not reported again.
        manager.setMinimumBrushSize(50f);
        events.clear();
        pressEach(LIGHT, LIGHT, LIGHT, LIGHT);
        manager.resetMinimumBrushSize();
        assertEquals(1, events.stream().filter("depression 0.0"::equals).count());
        assertFalse(manager.isScribaDepressed());
    }

    @Test
    public void hapticsBuzzWritesTheBatteryDescriptorOncePerBuzzWhileEnabled() {
        connect();
        int before = stylus.getBatteryDescriptorWrites();
        // TRIPLE_BUZZ must write the battery descriptor three times, and a buzz while haptics are
        // disabled must write nothing.
        manager.hapticsBuzz(Buzz.TRIPLE_BUZZ);
        idle(1000);
        assertEquals(before + 3, stylus.getBatteryDescriptorWrites());

        manager.enableHapticsBuzz(false);
        manager.hapticsBuzz(Buzz.TRIPLE_BUZZ);
        idle(1000);
        manager.enableHapticsBuzz(true);
        assertEquals(before + 3, stylus.getBatteryDescriptorWrites());
    }

    @Test
    public void batteryLevelNotificationsReachTheCallbacks() {
        connect();
        events.clear();
        // The level arrives unchanged, as the integer 42.
        stylus.reportBattery(42);
        assertEquals(Arrays.asList("battery 42"), events);
    }

    @Test
    public void aLinkLossIsRetriedTwiceThenReportedAsADisconnect() {
        connect();
        // Three drops give the first connect, two reconnects and then one disconnect, so the link
        // is retried twice before a drop is reported.
        dropLink(3);
        assertEquals(Arrays.asList("connected SCRIBA_DEVICE_STATE_CONNECTED", "connected SCRIBA_DEVICE_STATE_CONNECTED",
                "connected SCRIBA_DEVICE_STATE_CONNECTED", "disconnected SCRIBA_DEVICE_STATE_DISCONNECTED"), events);

        // a new connection gets its two retries again, after a reported drop or an asked-for disconnect
        List<String> connectedTwice = Arrays.asList("connected SCRIBA_DEVICE_STATE_CONNECTED",
                "connected SCRIBA_DEVICE_STATE_CONNECTED");
        events.clear();
        connect();
        dropLink(1);
        assertEquals(connectedTwice, events);
        manager.disconnectDevice();
        connect();
        events.clear();
        dropLink(2);
        assertEquals(connectedTwice, events);
    }
}
