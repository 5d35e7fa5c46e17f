/*
 * A bound service that lets remote clients, through the IInputDeviceServer binder, connect to one
 * stylus driven by ScribaStylusManager and receive its events. onCreate registers one manager
 * callback that detects holds, drops clicks shortly after an unlock or hold, buzzes the stylus,
 * and passes each event to a copy of the registered ScribaClient list. Each ScribaClient forwards
 * events to its remote IInputDeviceClient and removes itself when the remote process has died. The
 * clients list is shared by binder threads and callback threads and is guarded by its own monitor;
 * methods ending in Unlocked expect the caller to hold it.
 */
package com.soltenia.artflow.input.scriba;

import android.app.Service;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.content.res.AppCompatResources;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.soltenia.artflow.input.IInputDeviceClient;
import com.soltenia.artflow.input.IInputDeviceServer;
import com.soltenia.artflow.input.scriba.setup.DeviceSetupActivity;
import com.zenvilio.sdk.android.scribasdk.Buzz;
import com.zenvilio.sdk.android.scribasdk.ClickType;
import com.zenvilio.sdk.android.scribasdk.ScribaStylusDevice;
import com.zenvilio.sdk.android.scribasdk.ScribaStylusManager;
import com.pranavpandey.android.dynamic.toasts.DynamicToast;

import java.util.ArrayList;
import java.util.List;

public class DeviceServerService extends Service {

    private static final String TAG = "ScribaDriver";
    private static final String TAG_REMOTE = TAG + "::IPC";

    /**
     * Positive codes report problems after a client has registered; negative codes tell connect
     * callers which readiness check failed.
     */
    static final int ERROR_NO_ERROR = 0;
    static final int ERROR_DEVICE_DISCONNECTED = 1;
    static final int ERROR_CALLBACK_FAILED = 2;
    static final int ERROR_DEVICE_CONNECTION_TIMEOUT = -1;
    static final int ERROR_BLUETOOTH_DISABLED = -2;
    static final int ERROR_LOCATION_PERMISSION_DENIED = -3;
    static final int ERROR_NOT_CONFIGURED = -4;

    /**
     * Values passed as the type to onInputAction; the extra carries the click count for
     * ACTION_CLICK and the zone for ACTION_ZONE_CHANGED, and is 0 for the others.
     */
    static final int ACTION_CLICK = 1;
    static final int ACTION_ZONE_CHANGED = 2;
    static final int ACTION_HOLD = 3;
    static final int ACTION_LOCKED = 4;
    static final int ACTION_UNLOCKED = 5;

    /**
     * Keys accepted by setProperty; values go through Boolean.valueOf, so anything but "true" in
     * any case, null included, turns the feature off.
     */
    static final String PROPERTY_SMART_LOCK = "scriba.smart.lock";
    static final String PROPERTY_HAPTIC = "scriba.haptic.enabled";
    static final String PROPERTY_HOLD = "scriba.hold.enabled";

    /**
     * A hold arms at pressure >= 0.99 and a pending hold is cancelled at <= 0.95, so small dips
     * below full pressure do not cancel it; pressure <= 0.1 counts as a release and re-arms
     * detection.
     */
    static final float HOLD_OFF_PRESSURE_THRESHOLD = 0.95f;
    static final float HOLD_TRIGGER_PRESSURE_THRESHOLD = 0.99f;
    static final float HOLD_RELEASE_PRESSURE_THRESHOLD = 0.1f;

    /**
     * The full press must start within 750 ms of the last release and then stay up for another 750
     * ms; clicks within 500 ms after an unlock or a fired hold are dropped.
     */
    static final long HOLD_TRIGGER_DELAY_MS = 750;
    static final long HOLD_IN_TRIGGER_DELAY_MAX_MS = HOLD_TRIGGER_DELAY_MS;
    static final long IGNORE_CLICK_AFTER_UNLOCK_DELAY_MS = 500;

    private ScribaStylusManager manager;
    private AbstractStylusManagerCallbacks managerCallbacks;
    private Handler handler;
    /** Marks the toasts posted on handler, so cancelNotification removes them and nothing else. */
    private final Object notificationToken = new Object();

    /**
     * Off until a client sets PROPERTY_HOLD; it is checked first in the hold detector.
     */
    private boolean detectHold;

    private IBinder binder = new IInputDeviceServer.Stub() {
        @Override
        public Intent getSetupIntent() {
            return DeviceServerService.this.getSetupIntent();
        }

        @Override
        public boolean isReady() {
            return DeviceServerService.this.isReady();
        }

        @Override
        public void connect(IInputDeviceClient client) throws RemoteException {
            // When ready, the client is registered under the lock, and a second registration of
            // the same binder is rejected; otherwise the first failing readiness check is
            // reported, in the same order isReady tests them.
            if (isReady()) {
                synchronized (clients) {
                    ScribaClient sClient = findRegisteredClientUnlocked(client);
                    if (sClient != null) {
                        throw new RemoteException("Client already connected");
                    }
                    // The ScribaClient constructor sends onConnected at once if the stylus is
                    // already connected, so a client that joins late still learns the state.
                    clients.add(new ScribaClient(client));
                }

                if (!isConnected()) {
                    // The connecting toast appears only after 5 s, and any toast posted before
                    // then, such as the connected one, cancels it.
                    showNotificationDelayed(R.string.msg_connecting, 5000);
                    manager.tryToConnect(getDevice());
                }
            } else if (!Utils.isBleEnabled(DeviceServerService.this)) {
                showNotification(R.string.msg_error_ble_disabled);
                client.onError(ERROR_BLUETOOTH_DISABLED);
            } else if (!Utils.hasLocationPermission(DeviceServerService.this)) {
                showNotification(R.string.msg_error_permission_revoked);
                client.onError(ERROR_LOCATION_PERMISSION_DENIED);
            } else if (Utils.restoreDevice(DeviceServerService.this) == null) {
                showNotification(R.string.msg_error_not_configured);
                client.onError(ERROR_NOT_CONFIGURED);
            }
        }

        @Override
        public void disconnect(IInputDeviceClient client) {
            // Only removes the client from the list; the stylus stays connected, and unknown
            // clients are ignored.
            synchronized (clients) {
                ScribaClient sClient = findRegisteredClientUnlocked(client);
                if (sClient != null) {
                    sClient.destroyUnlocked();
                }
            }
        }

        @Override
        public void setProperty(String property, String value) {
            // A switch on a null String throws NullPointerException, so null is filtered first;
            // unknown properties fall through without effect.
            if (property == null) return;
            switch (property) {
                case PROPERTY_SMART_LOCK:
                    manager.enableSmartLock(Boolean.valueOf(value));
                    break;
                case PROPERTY_HAPTIC:
                    manager.enableHapticsBuzz(Boolean.valueOf(value));
                    break;
                case PROPERTY_HOLD:
                    detectHold = Boolean.valueOf(value);
                    break;
            }
        }
    };

    /**
     * Shared by binder threads and manager callbacks; always locked on itself, and read for
     * dispatch only as a copy.
     */
    private final List<ScribaClient> clients = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        manager = ScribaStylusManager.getInstance(this);
        manager.setUpGattCallBacks();
        manager.addCallbackInterface(managerCallbacks = new AbstractStylusManagerCallbacks() {
            // holdAct is the pending hold, or null. clickIgnoreRefTimestamp starts the
            // click-suppression window. holdRefTimestamp is the time of the last release, and
            // holdAllowed is false from a full press until the next release.
            private Runnable holdAct;
            private long clickIgnoreRefTimestamp;
            private long holdRefTimestamp;
            private boolean holdAllowed = true;

            @Override
            public void connectedDevice(ScribaStylusDevice device) {
                manager.hapticsBuzz(Buzz.DOUBLE_BUZZ);
                // Clears hold and click state on every new connection, so a pending hold or an old
                // timestamp does not carry over.
                reset();
                for(ScribaClient client : getRegisteredClients()) {
                    client.connectedDevice(device);
                }
            }

            @Override
            public void disconnectedDevice(ScribaStylusDevice device) {
                for(ScribaClient client : getRegisteredClients()) {
                    client.disconnectedDevice(device);
                }
            }

            @Override
            public void updateBatteryStateOfDevice(ScribaStylusDevice device, int percentage) {
                // Every battery report at or below 20 percent buzzes, not just the first.
                if (percentage <= 20) {
                    manager.hapticsBuzz(Buzz.DOUBLE_BUZZ);
                }
                for(ScribaClient client : getRegisteredClients()) {
                    client.updateBatteryStateOfDevice(device, percentage);
                }
            }

            @Override
            public void changeDepressionForDevice(ScribaStylusDevice device, float pressure) {
                detectHold(device, pressure);
                for(ScribaClient client : getRegisteredClients()) {
                    client.changeDepressionForDevice(device, pressure);
                }
            }

            @Override
            public void changeSqueezeZoneForDevice(ScribaStylusDevice device, int zone) {
                for(ScribaClient client : getRegisteredClients()) {
                    client.changeSqueezeZoneForDevice(device, zone);
                }
            }

            @Override
            public void clickWithDevice(ScribaStylusDevice device, ClickType clickType) {
                // Example: unlock at t=1000 ms, click at 1300 gives 300 < 500 and is dropped,
                // while a click at 1500 is delivered.
                if (SystemClock.uptimeMillis() - clickIgnoreRefTimestamp >= IGNORE_CLICK_AFTER_UNLOCK_DELAY_MS) {
                    for(ScribaClient client : getRegisteredClients()) {
                        client.clickWithDevice(device, clickType);
                    }
                }
            }

            @Override
            public void lockStateChange(boolean lock) {
                // Only unlocking opens the click-suppression window; a lock buzzes once and an
                // unlock twice.
                if (!lock) {
                    clickIgnoreRefTimestamp = SystemClock.uptimeMillis();
                }
                manager.hapticsBuzz(lock ? Buzz.SINGLE_BUZZ : Buzz.DOUBLE_BUZZ);
                for(ScribaClient client : getRegisteredClients()) {
                    client.lockStateChange(lock);
                }
            }

            // A hold fires when full pressure is reached shortly after a release and kept for the trigger delay.
            private void detectHold(final ScribaStylusDevice device, float pressure) {
                // Smart lock being on or merely enabled turns hold detection off.
                if (!detectHold || manager.isSmartLockOn() || manager.isSmartLockEnabled()) return;

                // A pending hold is cancelled once pressure falls to 0.95; holdAllowed stays
                // false, so the next reading at or below 0.1 is needed to re-arm.
                if (holdAct != null) {
                    if (pressure <= HOLD_OFF_PRESSURE_THRESHOLD) {
                        handler.removeCallbacks(holdAct);
                        holdAct = null;
                    }
                } else {
                    // holdAllowed is cleared even when the press came too late, giving one attempt
                    // per release. Example: release at t=0, full pressure at t=400 ms (400 <= 750)
                    // posts the hold for t=1150; full pressure at t=900 schedules nothing.
                    if (holdAllowed && pressure >= HOLD_TRIGGER_PRESSURE_THRESHOLD) {
                        holdAllowed = false;
                        if (SystemClock.uptimeMillis() - holdRefTimestamp <= HOLD_IN_TRIGGER_DELAY_MAX_MS) {
                            holdAct = new Runnable() {
                                @Override
                                public void run() {
                                    manager.hapticsBuzz(Buzz.SINGLE_BUZZ);
                                    holdAct = null;
                                    // Opens the click-suppression window so a click reported
                                    // around the end of the hold is dropped.
                                    clickIgnoreRefTimestamp = SystemClock.uptimeMillis();
                                    for(ScribaClient client : getRegisteredClients()) {
                                        client.holdWithDevice(device);
                                    }
                                }
                            };
                            handler.postDelayed(holdAct, HOLD_TRIGGER_DELAY_MS);
                        }
                    }
                    // Reached only while no hold is pending; each reading at or below 0.1 moves
                    // the release time forward.
                    if (pressure <= HOLD_RELEASE_PRESSURE_THRESHOLD) {
                        if (!holdAllowed) {
                            holdAllowed = true;
                        }
                        holdRefTimestamp = SystemClock.uptimeMillis();
                    }
                }
            }

            private void reset() {
                if (holdAct != null) {
                    handler.removeCallbacks(holdAct);
                }
                holdAct = null;
                holdAllowed = true;
                holdRefTimestamp = 0;
                clickIgnoreRefTimestamp = 0;
            }
        });
        // Bound to the looper of the thread running onCreate, the main thread for a service, so
        // toasts and hold runnables run there.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        // Stops the manager from delivering events to this destroyed service.
        manager.removeCallbackInterface(managerCallbacks);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Called once all clients have unbound; returning false means onRebind is not used on
        // later binds.
        Log.d(TAG, "Service unbounded, disconnecting stylus");
        manager.disconnectDevice();
        return false;
    }

    private Intent getSetupIntent() {
        // The setup activity is left out of the recents list.
        return new Intent(this, DeviceSetupActivity.class).setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    }

    private boolean isReady() {
        // restoreDevice also returns null while Bluetooth is off, so the BLE check and the
        // saved-device check overlap.
        return Utils.isBleEnabled(this)
                && Utils.hasLocationPermission(this)
                && Utils.restoreDevice(this) != null;
    }

    private boolean isConnected() {
        // Needs both a current device in the manager and its connected state; a device that is
        // still being connected counts as not connected.
        return manager.mConnectedDevice != null
                && ScribaStylusDevice.ScribaDeviceState.SCRIBA_DEVICE_STATE_CONNECTED
                == manager.mConnectedDevice.getState();
    }

    private ScribaStylusDevice getDevice() {
        // Prefers the manager's current device and otherwise rebuilds the saved one from its
        // address.
        return manager.mConnectedDevice == null ? Utils.restoreDevice(this) : manager.mConnectedDevice;
    }

    private ScribaClient findRegisteredClient(IInputDeviceClient client) {
        synchronized (clients) {
            return findRegisteredClientUnlocked(client);
        }
    }

    /**
     * The caller must hold the clients lock. Matching relies on ScribaClient.equals, which
     * compares the remote binders.
     */
    private ScribaClient findRegisteredClientUnlocked(IInputDeviceClient client) {
        for (ScribaClient cl : clients) {
            if (cl.equals(client)) {
                return cl;
            }
        }
        return null;
    }

    private void showNotification(@StringRes int message) {
        // Message resources are parsed as HTML, so markup in the strings is rendered.
        showNotification(Html.fromHtml(getString(message)));
    }

    private void showNotification(@NonNull final CharSequence msg) {
        // Only one toast waits at a time: pending ones tagged with notificationToken are removed
        // before posting, and a toast already shown is not affected.
        cancelNotification();
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                displayToast(msg);
            }
        }, notificationToken, SystemClock.uptimeMillis());
    }

    private void showNotificationDelayed(@StringRes int message, long delayMs) {
        showNotificationDelayed(Html.fromHtml(getString(message)), delayMs);
    }

    private void showNotificationDelayed(@NonNull final CharSequence msg, long delayMs) {
        // A zero or negative delay shows the toast at once.
        if (delayMs > 0) {
            cancelNotification();
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    displayToast(msg);
                }
            }, notificationToken, SystemClock.uptimeMillis() + delayMs);
        } else {
            showNotification(msg);
        }
    }

    private void cancelNotification() {
        handler.removeCallbacksAndMessages(notificationToken);
    }

    @MainThread
    private void displayToast(@NonNull CharSequence msg) {
        DynamicToast.make(this,
                msg,
                AppCompatResources.getDrawable(this, R.drawable.ic_scriba_logo_white),
                Toast.LENGTH_LONG)
                .show();
    }

    private List<ScribaClient> getRegisteredClients() {
        synchronized (clients) {
            // Returns a copy so dispatch runs without the lock and a ScribaClient can remove
            // itself mid-loop.
            return new ArrayList<>(clients);
        }
    }

    /**
     * Handles each remote call the same way: DeadObjectException means the client process is gone
     * and removes the client; any other RemoteException is reported as ERROR_CALLBACK_FAILED.
     */
    private class ScribaClient extends AbstractStylusManagerCallbacks {
        private final IInputDeviceClient client;

        ScribaClient(IInputDeviceClient client) {
            this.client = client;
            if (DeviceServerService.this.isConnected()) {
                connectedDevice(manager.mConnectedDevice);
            }
        }

        @Override
        public void connectedDevice(ScribaStylusDevice device) {
            try {
                client.onConnected();
                // With several clients this toast is posted once per client, each replacing the
                // last.
                DeviceServerService.this.showNotification(R.string.msg_connected);
            } catch (DeadObjectException e) {
                destroy();
            } catch (RemoteException e) {
                sendError(ERROR_CALLBACK_FAILED);
            }
        }

        @Override
        public void disconnectedDevice(ScribaStylusDevice device) {
            DeviceServerService.this.showNotification(R.string.msg_disconnected);
            // A disconnect is reported as an error but keeps the client registered, so it is told
            // again on reconnection.
            sendError(ERROR_DEVICE_DISCONNECTED);
        }

        @Override
        public void updateBatteryStateOfDevice(ScribaStylusDevice device, int percentage) {
            if (percentage <= 20) {
                try {
                    DeviceServerService.this.showNotification(R.string.msg_low_battery);
                    // The percentage becomes a fraction, e.g. 15 turns into 0.15; clients hear
                    // nothing above 20 percent.
                    client.onLowBattery(percentage / 100.0f);
                } catch (DeadObjectException e) {
                    destroy();
                } catch (RemoteException e) {
                    sendError(ERROR_CALLBACK_FAILED);
                }
            }
        }

        @Override
        public void changeDepressionForDevice(ScribaStylusDevice device, float pressure) {
            try {
                // The timestamp is System.nanoTime converted to seconds, a monotonic clock rather
                // than wall time.
                client.onPressureChanged(pressure, System.nanoTime() / 1e9);
            } catch (DeadObjectException e) {
                destroy();
            } catch (RemoteException e) {
                sendError(ERROR_CALLBACK_FAILED);
            }
        }

        @Override
        public void clickWithDevice(ScribaStylusDevice device, ClickType clickType) {
            sendAction(ACTION_CLICK, clickType.getNumberOfClicks());
        }

        @Override
        public void changeSqueezeZoneForDevice(ScribaStylusDevice device, int zone) {
            sendAction(ACTION_ZONE_CHANGED, zone);
        }

        @Override
        public void lockStateChange(boolean lock) {
            sendAction(lock ? ACTION_LOCKED : ACTION_UNLOCKED, 0);
        }

        public void holdWithDevice(ScribaStylusDevice scribaDevice) {
            sendAction(ACTION_HOLD, 0);
        }

        private void destroy() {
            synchronized (clients) {
                destroyUnlocked();
            }
        }

        /**
         * The caller must hold the clients lock; removal matches through equals.
         */
        private void destroyUnlocked() {
            clients.remove(this);
        }

        private void sendAction(int type, float extra1) {
            try {
                client.onInputAction(type, extra1);
            } catch (DeadObjectException e) {
                destroy();
            } catch (RemoteException e) {
                sendError(ERROR_CALLBACK_FAILED);
            }
        }

        /**
         * If even the error report fails, for any reason, the client is removed.
         */
        private void sendError(int error) {
            try {
                client.onError(error);
            } catch (RemoteException e) {
                destroy();
            }
        }


        @Override
        public boolean equals(Object obj) {
            // Compares the underlying binders, so the same remote client matches across proxy
            // objects; a raw IInputDeviceClient or IBinder is accepted so lookups can pass what
            // the binder call received.
            if (obj instanceof ScribaClient) {
                return client.asBinder().equals(((ScribaClient)obj).client.asBinder());
            } else if (obj instanceof IInputDeviceClient) {
                return client.asBinder().equals(((IInputDeviceClient)obj).asBinder());
            } else if (obj instanceof IBinder) {
                return client.asBinder().equals(obj);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Uses the binder's hash to stay consistent with equals.
            return client.asBinder().hashCode();
        }
    }
}
