package com.zenvilio.sdk.android.scribasdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import unnamed.PressureBleManager;
import unnamed.PressureListener;
import unnamed.ClickDetector;
import unnamed.ClickListener;
import unnamed.PressureNormalizer;
import unnamed.PressureCurve;
import unnamed.StylusStopTask;
import unnamed.StylusStartTask;
import unnamed.StableValueLocker;
import unnamed.SqueezeZoneDetector;
import unnamed.SqueezeZoneListener;

/**
 * Singleton that scans for styluses, connects to one, turns raw pressure into depression, brush
 * size, clicks and squeeze zones, and passes each event to every registered callback.
 */
public class ScribaStylusManager implements PressureListener, ClickListener, SqueezeZoneListener {

    /** The single instance of the Styluses manager */
    private static ScribaStylusManager instance = null;

    /** The minimum time in milliseconds among multiple buzzes */
    private static final int MULTIPLE_BUZZ_DELAY_TIME = 200;

    /** The minimum time in milliseconds between two settled pressure events */
    private static final long PRESSURE_SETTLE_TIME_MS = 300L;

    /** The tag for logging */
    private static final String logTag = ScribaStylusManager.class.getName();

    /** The callback interface that can be implemented by activities or objects
        that want to receive new events from the {@link ScribaStylusManager} */
    private ArrayList<ScribaStylusManagerCallbacks> callbacks = new ArrayList<>();

    /** The bluetooth gattManager to connect to the styluses and handle the lower BT level events */
    private static PressureBleManager gattManager = null;

    /** The detector for squeeze zone changes */
    private static SqueezeZoneDetector  squeezeZoneDetector = SqueezeZoneDetector.getInstance();

    /** The manager for the smart lock **/
    private static StableValueLocker smartLock = StableValueLocker.getInstance();

    /** The click detector **/
    private static ClickDetector clickDetector = ClickDetector.getInstance();

    /** The pressure mapper **/
    private static PressureNormalizer pressureNormalizer = PressureNormalizer.getInstance();

    /** The service UUID used as the scan filter */
    private final static UUID serviceUuid = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");

    /** A boolean to determine if the stylus is currently in scanning state */
    private boolean scanning = false;

    /** The results returned from the scanning. This is filled with Scriba specific devices */
    private List<ScribaStylusDevice> scanResults = new ArrayList<>();

    /** The lastest set of scan results returned from the scan */
    private List<ScribaStylusDevice> lastScanResults = new ArrayList<>();

    /**
     * A {@link ScanCallback} used for scanning the service using the previously defined settings
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Single results are ignored, batch results are used to get all devices
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Add all the devices from the latest scan results to the list of devices we will
            // display; a new list each batch, since callbacks may keep the one they were given
            scanResults = new ArrayList<>();
            for (ScanResult result : results) {
                String deviceName = result.getScanRecord().getDeviceName();
                Log.d(logTag, "device name: " + deviceName);
                if (deviceName != null && deviceName.toLowerCase().contains("scriba")) {
                    BluetoothDevice bluetoothDevice = result.getDevice();
                    int rssi = result.getRssi();
                    // The stored addresses are read from preferences again for every matching
                    // result in a batch.
                    boolean prevConnected = wasPreviouslyConnected(bluetoothDevice.getAddress());
                    ScribaStylusDevice device =
                            new ScribaStylusDevice(gattManager, bluetoothDevice, rssi,
                                    prevConnected);
                    scanResults.add(device);
                }
            }

            // Uses ScribaStylusDevice.equals element by element, so a batch equal to the last
            // reported one is not reported again.
            if (!scanResults.equals(lastScanResults)) {
                // only report found devices while no device is connected
                if (mConnectedDevice == null || mConnectedDevice.getState() ==
                        ScribaStylusDevice.ScribaDeviceState.SCRIBA_DEVICE_STATE_DISCONNECTED) {
                    for (ScribaStylusManagerCallbacks callback : callbacks) {
                        callback.foundDevices(scanResults);
                    }
                    // A fresh copy, so the list zenviLioDevicesList handed out keeps its devices.
                    lastScanResults = new ArrayList<>(scanResults);
                }
            }
        }

        // A failed scan leaves scanning true; the delayed stop task still runs and starts a new
        // scan while nothing is connected.
        @Override
        public void onScanFailed(int errorCode) {
            // scan failures are ignored
        }
    };

    /**
     * Handler used for delaying the stop of the scanning
     */
    private final Handler handler = new Handler();

    /** The reference to the currently connected stylus/device */
    public ScribaStylusDevice mConnectedDevice;

    /** The currently measured battery level of the device */
    public int mCurrentDeviceBatteryValue = -1;

    /** The minimum pressure required to register a finger touch **/
    private final float minPressure = 0.15f;

    /** smoothed relative depression based on raw pressure, and the releaseThreshold **/
    private float depression = 0.5f;
    /**
     * Used at both ends: raw values at or above 0.9 count as full depression, and depression above
     * 0.1 counts as pressed.
     */
    private final float releaseThreshold = 0.1f;

    // for smoothing depression information
    private ArrayList<Float> pressureHistory = new ArrayList<>();
    /**
     * pressureHistory keeps at most this many values; their plain mean becomes averageDepression.
     */
    private final int smoothingWindow = 3;  // number of most recent values that are averaged

    /**
     * A field so the delayed settle task reads the latest smoothed value, not the one current when
     * it was posted.
     */
    private float averageDepression = 0.0f;

    /** Whether haptics buzz is enabled **/
    private boolean hapticsEnabled = true;

    /**
     * Bound to the main looper, so buzzes run on the main thread whichever thread asks for them.
     */
    private Handler hapticsHandler = new Handler(Looper.getMainLooper());

    /** The number of buzzes still pending */
    @Buzz.BuzzType private int pendingBuzzType  = 0;

    /** Whether no buzz is currently running */
    private boolean buzzIdle = true;

    /** The max and min brush sizes forced upon the user by the application **/
    private float maximumBrushSize = 1.0f;
    /**
     * The setters store both limits in pressure units via PressureCurve.toPressure; the defaults
     * span the full 0.0 to 1.0 range.
     */
    private float minimumBrushSize = 0.0f;

    // smart lock state
    private boolean depressionCallbackPending = false; //debouncing
    /**
     * The lock state last reported through lockStateChange; each updateLock result is compared
     * with it to detect a change.
     */
    private boolean brushLocked = false;

    private ScribaStylusManager() {}

    /**
     * Raised by retryConnection and set back to 0 when a link loss is reported as a disconnect or
     * disconnectDevice runs, so each connection gets two retries.
     */
    private int linkLossCount = 0;

    /**
     * Every call replaces the static gattManager with the one for the given context, even when the
     * instance already exists.
     */
    public static synchronized ScribaStylusManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScribaStylusManager();
        }
        gattManager = PressureBleManager.getInstance(context);
        return instance;
    }

    /**
     * Function that can be called by applications who wish to receive events coming from
     * the {@link ScribaStylusManager}
     *
     * @param cb the callbacks to add
     */
    public void addCallbackInterface(ScribaStylusManagerCallbacks cb) {
        // Adding the same callback twice delivers each event to it twice; the listeners below are
        // set again on every call.
        callbacks.add(cb);
        gattManager.setListener(this);   // BLE events go to this class
        clickDetector.setListener(this); // click events go to this class
        squeezeZoneDetector.setListener(this);
    }

    /**
     * Function that can be called by applications who no longer wish to receive events coming
     * from the {@link ScribaStylusManager}
     *
     * @param cb the callbacks to remove
     */
    public void removeCallbackInterface(ScribaStylusManagerCallbacks cb) {
        // The listeners set in addCallbackInterface stay in place even after the last callback is
        // removed.
        callbacks.remove(cb);
    }

    /**
     * Attaches the GATT callbacks of the BLE gattManager
     */
    public void setUpGattCallBacks() {
        gattManager.attachGattCallbacks();
    }

    /**
     * Get the scriba service as a parcelableUUid object
     *
     * @return serviceParcelUUid
     */
    private ParcelUuid getServiceParcelUuid() {
        return new ParcelUuid(serviceUuid);
    }

    /**
     * Start a scan using the default scan settings and with just the target Scriba {@link UUID
     * } as the filter
     */
    public void startScan() {
        // Keeps a second call from starting another scan or posting another stop task.
        if (scanning) {
            return;
        }
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        // A 1000 ms report delay with software batching makes results arrive through
        // onBatchScanResults about once a second.
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        List<ScanFilter> scanFilterList = new ArrayList<>();
        // Only devices advertising serviceUuid are reported; names are checked again in
        // onBatchScanResults.
        ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(getServiceParcelUuid())
                .build();
        scanFilterList.add(scanFilter);
        scanner.startScan(scanFilterList, settings, scanCallback);
        // Scanning runs in 5000 ms windows: the posted task calls stopScanIfActive, which starts a
        // new scan while nothing is connected.
        scanning = true;
        // set ups a delayed stop of the scanning
        handler.postDelayed(StylusStopTask.create(this), 5000L);
    }

    /**
     * Stops the scanning of the given manager if it is active. Used by the delayed
     * {@link StylusStopTask}
     *
     * @param stylusManager the manager whose scan is stopped
     */
    public static void stopScanIfActive(ScribaStylusManager stylusManager) {
        // Static so the delayed task can stop a given manager; a scan that is no longer active is
        // left alone.
        if (stylusManager.scanning) {
            stylusManager.stopScan();
        }
    }

    /**
     * If the device is already scanning, stop the ongoing scan. If no device is connected
     * after the scan is done reestart the scanning
     */
    public void stopScan() {
        // While no device is connected, stopping starts a new scan at once, so scanning continues
        // until a connection exists.
        if (scanning) {
            // this one stops the scanning activity
            final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(scanCallback);
            scanning = false;
            if (mConnectedDevice == null || mConnectedDevice.getState() ==
                    ScribaStylusDevice.ScribaDeviceState.SCRIBA_DEVICE_STATE_DISCONNECTED) {
                // keep scanning while no stylus is connected
                startScan();
            }
        }
    }

    /**
     * Method that determines whether or not a device is previously connected. The processing
     * involves comparing with the addresses of the devices
     *
     * @param address The string representation of the Bluetooth address of the device
     * @return true if the device was previously connected
     */
    private boolean wasPreviouslyConnected(String address) {
        String[] previousAddresses = ConnectionPreferences.getPreviouslyConnectedAddresses
                (gattManager.getAppContext());
        boolean answer = false;
        if (previousAddresses != null) {
            for (String addrStr : previousAddresses) {
                // address is the receiver of equals, so it must not be null; a null stored entry
                // just fails to match.
                if (address.equals(addrStr)) {
                    answer = true;
                }
            }
        }
        return answer;
    }

    /**
     * Allows the connection of the stylus
     *
     * @param device the stylus to connect to
     */
    public void tryToConnect(ScribaStylusDevice device) {
        // Runs before the null and state checks, so every call stops the current scan.
        stopScan();
        if(null == device) {
            return;
        }
        // A device already connected is not connected again and does not replace mConnectedDevice.
        if (device.getState() == ScribaStylusDevice.ScribaDeviceState.SCRIBA_DEVICE_STATE_CONNECTED) {
            return;
        }
        // Set before connect so the connection callbacks update this device's state.
        mConnectedDevice = device;
        BluetoothDevice btDevice = mConnectedDevice.getBluetoothDevice();
        if (btDevice != null) {
            gattManager.connect(btDevice);
        }
        else {
            Log.e(logTag, "BT Device should not be NULL!");
        }
    }

    /**
     * Get the device scan results
     *
     * @return list of devices returned from the scan
     */
    public List<ScribaStylusDevice> zenviLioDevicesList() { return lastScanResults;}

    /**
     * Method to disconnect device
     */
    public void disconnectDevice() {
        if (mConnectedDevice != null) {
            scanResults.clear();
            mConnectedDevice.setState(ScribaStylusDevice.ScribaDeviceState.SCRIBA_DEVICE_STATE_DISCONNECTED);
            // Pending click detector callbacks are cancelled before the GATT connection is closed.
            clickDetector.cancelCallbacks();
            gattManager.close();
            linkLossCount = 0;
        }
    }

    /**
     * Smooths the normalized pressure, notifies the callbacks and applies the smart lock
     */
    private void updateDepression(float rawDepression) {
        // Maps raw 0..1 pressure: at or below 0.15 gives 0, at or above 0.9 gives 1, values
        // between are rescaled over 0.75; e.g. 0.525 gives 0.5.
        float depressionValue;

        if (rawDepression <= minPressure) {
            depressionValue = 0.0f;
        } else if (rawDepression >= (1.0 - releaseThreshold)) {
            depressionValue = 1.0f;             // full depression near the top of the range
        } else {
            // rescale the remaining range to 0.0-1.0
            depressionValue = (rawDepression - minPressure) / (1.0f - minPressure - releaseThreshold);
        }

        // send data into click detector
        clickDetector.onPressureChanged(depressionValue);


        // smooth out the pressure curve a bit more
        pressureHistory.add(depressionValue);
        // The click detector above gets the unsmoothed value. Oldest values drop first; e.g. 0.0,
        // 0.3 and 0.6 average to 0.3.
        while (pressureHistory.size() > smoothingWindow) {
            pressureHistory.remove(0);
        }

        averageDepression = 0.0f;

        for (float pressure : pressureHistory) {
            averageDepression += pressure;
        }

        // pressureHistory always holds at least the value just added, so this never divides by
        // zero.
        averageDepression /= pressureHistory.size();

        // only update depression when the smoothed value changes
        if (averageDepression != depression) {
            // Exact float comparison against the smoothed value left by the previous call.
            depression = averageDepression;
            // alert developers of new depression value
            for (ScribaStylusManagerCallbacks callback : callbacks) {
                callback.changeDepressionForDevice(mConnectedDevice, depression);
            }


            // At most one settle task is pending; it is posted only while no click is in progress
            // and clears the flag when it runs 300 ms later.
            if (!depressionCallbackPending) {
                if (clickDetector.getClickCount() == 0) {
                    handler.postDelayed(pressureSettleRunnable, PRESSURE_SETTLE_TIME_MS);
                    depressionCallbackPending = true;
                }
            }
        }

        // The lock decision uses averageDepression, the smoothed value just computed.
        if (smartLock.isEnabled()) {
            // check condition to decide if we should lock, or unlock
            boolean toLockOrNotToLock = smartLock.updateLock(averageDepression, maximumBrushSize, minimumBrushSize);

            // Still locked: the locked value is sent as brush size and the unlocked path below is
            // skipped.
            if (toLockOrNotToLock == brushLocked && toLockOrNotToLock) {
                // we've stayed locked, update brush with locked value
                float brushSize = PressureCurve.toForce(smartLock.getLockedValue());  // interpolate for brush size
                for(ScribaStylusManagerCallbacks callback : callbacks) {
                    callback.brushSizeChange(brushSize);
                }
                return;

            } else if (toLockOrNotToLock != brushLocked) {
                // notify the callbacks of the lock status change
                if (toLockOrNotToLock) {
                    // report the locked value as the new depression
                    for(ScribaStylusManagerCallbacks callback: callbacks){
                        // On entering the lock, the locked value is sent as depression after the
                        // smoothed value was already sent above.
                        callback.changeDepressionForDevice(mConnectedDevice, smartLock.getLockedValue());
                    }
                }
                // new state of the lock, update brushes
                for(ScribaStylusManagerCallbacks callback: callbacks){
                    callback.lockStateChange(toLockOrNotToLock);
                }

                // remember the new lock state
                brushLocked = toLockOrNotToLock;
            }

            // if we are still not locked, we follow same pressure callbacks
            if(!smartLock.isLocked()) {
                // A local, so isScribaDepressed and the next comparison still see the depression.
                float brushDepression = scaleToBrushRange(this.depression); // map into the allowed brush range

                float brushSize = PressureCurve.toForce(brushDepression);     // map using curve

                // alert clients of the new brush pressure value
                for (ScribaStylusManagerCallbacks callback : callbacks) {
                    callback.brushSizeChange(brushSize);
                }
            }
        } else {
            // we are simply updating the pressure manually
            float brushDepression = scaleToBrushRange(this.depression); // map into the allowed brush range

            // Same mapping as the unlocked path above, used when the smart lock is disabled.
            float brushSize = PressureCurve.toForce(brushDepression);     // map using curve

            // alert clients of the new brush pressure value
            for (ScribaStylusManagerCallbacks callback : callbacks) {
                callback.brushSizeChange(brushSize);
            }
        }
    }

    /** Method to check if scriba is depressed **/
    public boolean isScribaDepressed() {
        // Compares the smoothed depression with the 0.1 threshold.
        return (depression > releaseThreshold);
    }

    /** Method to enable/disable haptics buzz */
    public void enableHapticsBuzz(boolean turnOn) {
        // Buzzes already posted to the handler still run after disabling.
        hapticsEnabled = turnOn;
    }

    /**
     * Method to buzz the stylus the given number of times
     *
     * @param buzzType one of {@link Buzz#SINGLE_BUZZ}, {@link Buzz#DOUBLE_BUZZ},
     *                 {@link Buzz#TRIPLE_BUZZ}
     */
    public void hapticsBuzz(@Buzz.BuzzType int buzzType) {
        if (hapticsEnabled) {
            Log.d(logTag, "In Haptics Buzz");
            // Holds the count left after the buzz being posted; e.g. TRIPLE leaves 2, the runnable
            // calls hapticsBuzz(2) leaving 1, then 1 leaves 0 and the chain ends.
            pendingBuzzType = buzzType;
            pendingBuzzType--;     // one buzz is about to run, count the remaining ones
            // Only the first buzz of a chain runs at once; later ones wait 200 ms. A request
            // during a chain overwrites pendingBuzzType and posts one more delayed run.
            if (buzzIdle) {
                hapticsHandler.post(hapticsBuzzRunnable);  // if idle, then buzz directly
                buzzIdle = false;   // we are currently buzzing behind the scenes
            } else {
                hapticsHandler.postDelayed(hapticsBuzzRunnable, MULTIPLE_BUZZ_DELAY_TIME);      // if busy, schedule the buzz after a delay
            }
        } else {
            Log.i(logTag, "Haptics Buzz was not enabled");
        }
    }

    // Runs one buzz and schedules the pending ones
    private Runnable hapticsBuzzRunnable = new Runnable() {
        // The buzz is triggered by enabling battery notifications on the stylus; if that call
        // returns false, no further buzz is scheduled.
        public void run() {

            // triggers the buzz on the device
            if (gattManager.setBatteryNotifications(true)) {
                // After the decrement in hapticsBuzz only 2 or 1 can remain here, and each
                // re-enters it to count down.
                if (pendingBuzzType > 0) {                    // more buzzes are pending
                    if (pendingBuzzType == Buzz.DOUBLE_BUZZ) {
                        hapticsBuzz(Buzz.DOUBLE_BUZZ);
                    } else if (pendingBuzzType == Buzz.SINGLE_BUZZ) {
                        hapticsBuzz(Buzz.SINGLE_BUZZ);
                    }
                } else {
                    buzzIdle = true;            // no more pending buzzes, we are idle
                }
            } else {
                Log.e(logTag, "There was an error while creating buzz");
            }
        }
    };

    // runs trailing depression callbacks
    private Runnable pressureSettleRunnable = new Runnable() {
        public void run() {
             // The squeeze zone is updated only if no click started during the 300 ms wait; the
             // flag is cleared either way so the next change can post again.
             if(clickDetector.getClickCount() == 0) {
                 squeezeZoneDetector.updateZone(averageDepression);    // update squeeze zone if no clicks detected
            }
            depressionCallbackPending = false;
        }
    };

    /**
     * @return is squeeze zone change buzz enabled
     */
    public boolean isSqueezeZoneChangeBuzzEnabled() {
        return squeezeZoneDetector.isEnabled();
    }

    /**
     * enable or disable squeeze zone vibrations
     *
     * @param enabled whether the squeeze zone change buzz is enabled
     */
    public void enableSqueezeZoneChangeBuzz(boolean enabled) {
        squeezeZoneDetector.setEnabled(enabled);
    }

    /**
     * @return is smart lock enabled
     */
    public boolean isSmartLockEnabled() {
        return smartLock.isEnabled();
    }

    /**
     * enable or disable the smart lock
     *
     * @param enabled whether the smart lock is enabled
     */
    public void enableSmartLock(boolean enabled) {
        // Callbacks are notified even when the enabled state did not change.
        smartLock.setEnabled(enabled);
        for(ScribaStylusManagerCallbacks cb: callbacks) {
            cb.enabledLockConditionChange(enabled);
        }
    }

    /**
     * @return is smart lock active, returns false if disabled
     */
    public boolean isSmartLockOn() {
        return smartLock.isLocked();
    }

    /**
     * turn off smart lock explicitly
     */
    public void removeSmartLock() {
        // Callbacks always get lockStateChange(false), while brushLocked keeps its value, so the
        // next updateDepression compares against the old state.
        smartLock.reset();
        // notify the callbacks of the unlocked brush
        for(ScribaStylusManagerCallbacks cb: callbacks) {
            cb.lockStateChange(false);
        }
    }

    /**
     * explicitly lock at a software-selected value
     */
    public void lockBrushSize(float brushVisual) {
        // The lock is enabled, and callbacks notified, before the value is checked, so a rejected
        // value still leaves the lock enabled.
        enableSmartLock(true); // enable smart lock as soon as we lock

        boolean oldLockStatus = smartLock.isLocked();
        // Converted to pressure units so it can be compared with the brush limits, which are
        // stored in the same units.
        float brushSizeForce = PressureCurve.toPressure(brushVisual);
        if(!(brushSizeForce <= maximumBrushSize && brushSizeForce >= minimumBrushSize)) {
            // can't lock a brush outside of our allowed range
            return;
        }
        smartLock.lock(brushSizeForce);

        for(ScribaStylusManagerCallbacks cb : callbacks) {
            // Callbacks get the visual value as passed in, not the converted one.
            cb.brushSizeChange(brushVisual);
        }
        if(!oldLockStatus) {
            for(ScribaStylusManagerCallbacks cb: callbacks) {
                cb.lockStateChange(true);
            }
        }
    }

    /**
     * Maps a depression value into the range set by the brush size range
     * @param depression depression in the 0.0-1.0 range
     * @return the depression within the brush size range
     */
    private float scaleToBrushRange(float depression) {
        // Linear map of 0..1 onto the min to max range; e.g. min 0.2, max 0.6 and depression 0.25
        // give 0.3.
        return  (minimumBrushSize + depression * (maximumBrushSize-minimumBrushSize));
    }

    /**
     * Set the max brush size the value can lock into
     * @param maxValue the maximum brush size
     */
    public void setMaximumBrushSize(float maxValue) {
        // Max is not compared with min here; scaleToBrushRange uses whatever pair is set.
        maximumBrushSize = PressureCurve.toPressure(maxValue);
    }

    /**
     * Set the min brush size the value can lock into
     * @param minValue the minimum brush size
     */
    public void setMinimumBrushSize(float minValue) {
        minimumBrushSize = PressureCurve.toPressure(minValue);
    }

    /**
     * Reset max brush size
     *
     */
    public void resetMaximumBrushSize() {
        // Both resets store the default full range directly, without PressureCurve conversion.
        maximumBrushSize = 1.0f;
    }

    /**
     * Reset min brush size
     */
    public void resetMinimumBrushSize() {
        minimumBrushSize = 0.0f;
    }

    /**
     * Override the ClickDetector callback functions, so that we propagate them outwards
     * **/
    /*
     * Propagate the detected single click data to the app specific handlers
     */
    @Override // implements ClickListener
    public void singleClickDetected() {
        for(ScribaStylusManagerCallbacks callback: callbacks){
            // mConnectedDevice is passed as is and is null if no device was ever chosen.
            callback.clickWithDevice(mConnectedDevice, ClickType.SINGLE);
        }
    }

    /*
     * Propagate the detected double click data to the app specific handlers
     */
    @Override // implements ClickListener
    public void doubleClickDetected() {
        for(ScribaStylusManagerCallbacks callback: callbacks){
            callback.clickWithDevice(mConnectedDevice, ClickType.DOUBLE);
        }
    }

    /*
     * Propagate the detected triple click data to the app specific handlers
     */
    @Override // implements ClickListener
    public void tripleClickDetected() {
        for(ScribaStylusManagerCallbacks callback: callbacks){
            callback.clickWithDevice(mConnectedDevice, ClickType.TRIPLE);
        }
    }

    /**
     * Override the SqueezeZoneListener callback functions, so that we propagate them outwards
     **/
    /*
     * Propagate the detected squeeze zone change to the app specific handlers
     */
    @Override // implements SqueezeZoneListener
    public void squeezeZoneChanged(int newSqueezeZone) {
        for(ScribaStylusManagerCallbacks callback: callbacks){
            callback.changeSqueezeZoneForDevice(mConnectedDevice, newSqueezeZone);
        }
    }

    /*
    Buzz the user in their device to alert them of the squeeze zone change
     */
    @Override
    public void squeezeZoneChangedBuzzCallback(int newSqueezeZone) {
        Log.d(logTag, "Squeeze Zone change buzz");
        // hapticsBuzz skips the buzz when haptics are disabled, but the zone change is still
        // passed on below.
        hapticsBuzz(Buzz.SINGLE_BUZZ);
        // dont forget to propagate the new squeeze zone value outwards
        for(ScribaStylusManagerCallbacks callback: callbacks){
            callback.changeSqueezeZoneForDevice(mConnectedDevice, newSqueezeZone);
        }
    }

    /**
     * CallBack when connected to a device
     *
     * @param device the connected device
     */
    @Override
    public void onConnectedToDevice(final BluetoothDevice device) {
        if (device != null) {
            Log.i(logTag, "connected with " + device.getName());
            // The device passed to tryToConnect is what gets updated and reported; the
            // BluetoothDevice argument is only logged and its address stored.
            mConnectedDevice.setState(ScribaStylusDevice.ScribaDeviceState.SCRIBA_DEVICE_STATE_CONNECTED);
            // The address is stored only when getConnectedBefore is false.
            if (!mConnectedDevice.getConnectedBefore()) {
                ConnectionPreferences.setPreviouslyConnectedAddresses(gattManager.getAppContext(),
                        device.getAddress());
            }
            for(ScribaStylusManagerCallbacks callback: callbacks){
                callback.connectedDevice(mConnectedDevice);
            }

        }
    }

    /**
     * CallBack when disconnected from a device
     *
     * @param device the disconnected device
     */
    @Override
    public void onDisconnectedToDevice(final BluetoothDevice device) {
        if  (device != null) {
            Log.i(logTag, "Disconnected from " + device.getName());
            mConnectedDevice.setState(ScribaStylusDevice.ScribaDeviceState.SCRIBA_DEVICE_STATE_DISCONNECTED);
            for(ScribaStylusManagerCallbacks callback: callbacks){
                callback.disconnectedDevice(mConnectedDevice);
            }
        }
    }

    /**
     * CallBack when receiving new pressure data
     *
     * @param rawPressureValue the raw pressure reported by the stylus
     */
    @Override
    public void onPressureValueReceived(int rawPressureValue) {
        // map to 0.0-1.0 and update depression from that
        updateDepression(pressureNormalizer.normalize(rawPressureValue));
    }

    /**
     * Battery callback for when new battery data has been read.
     *
     * @param device the device reporting the battery level
     * @param batteryValue the battery level
     */
    @Override
    public void onBatteryLevelValueReceived(BluetoothDevice device, int batteryValue) {
        // Values are dropped while no device is selected; the latest is kept in
        // mCurrentDeviceBatteryValue, which starts at -1.
        if (device != null && mConnectedDevice != null) {
            mCurrentDeviceBatteryValue = batteryValue;
            for(ScribaStylusManagerCallbacks callback: callbacks) {
                callback.updateBatteryStateOfDevice(mConnectedDevice, batteryValue);
            }
        }
    }

    /**
     * CallBack when the link to a device is lost; tries to reconnect
     *
     * @param device the device whose link was lost
     */
    @Override
    public void onLinkLossOccurred(BluetoothDevice device) {
        if (device != null) {
            Log.d(logTag, "Temporarily disconnected from " + device.getName());
            mConnectedDevice.setState(ScribaStylusDevice.ScribaDeviceState.SCRIBA_DEVICE_STATE_DISCONNECTED);
            if(mConnectedDevice != null && linkLossCount < 2) {
                // Each of up to two retries is posted 100 ms after its link loss; after that,
                // callbacks get disconnectedDevice.
                handler.postDelayed(StylusStartTask.create(this), 100L);
            } else {
                linkLossCount = 0;
                for (ScribaStylusManagerCallbacks callback : callbacks) {
                    callback.disconnectedDevice(mConnectedDevice);
                }
            }
        }
    }

    /**
     * Reconnects the current device after link loss; the count rises even when tryToConnect
     * returns early for a null or connected device.
     */
    public static void retryConnection(ScribaStylusManager scribaDeviceManager) {
        scribaDeviceManager.tryToConnect(scribaDeviceManager.mConnectedDevice);
        scribaDeviceManager.linkLossCount++;
    }
}
