/*
 * Implements the stylus manager callback interface with an empty body for each callback. A
 * subclass can then override only the events it cares about and inherit no-op handling for every
 * other callback, from device discovery and connection through clicks, battery, lock state,
 * depression and squeeze zone.
 */
package com.soltenia.artflow.input.scriba;

import com.zenvilio.sdk.android.scribasdk.ClickType;
import com.zenvilio.sdk.android.scribasdk.ScribaStylusDevice;
import com.zenvilio.sdk.android.scribasdk.ScribaStylusManagerCallbacks;

import java.util.List;

/**
 * Not declared abstract, so it can also be created directly as a listener that ignores all events.
 */
public class AbstractStylusManagerCallbacks implements ScribaStylusManagerCallbacks {
    @Override
    public void foundDevices(List<ScribaStylusDevice> devices) {
    }

    @Override
    public void connectedDevice(ScribaStylusDevice device) {
    }

    @Override
    public void disconnectedDevice(ScribaStylusDevice device) {
    }

    @Override
    public void clickWithDevice(ScribaStylusDevice device, ClickType clickType) {
    }

    @Override
    public void brushSizeChange(float size) {
    }

    @Override
    public void updateBatteryStateOfDevice(ScribaStylusDevice device, int lvl) {
    }

    @Override
    public void lockStateChange(boolean locked) {
    }

    @Override
    public void enabledLockConditionChange(boolean enabled) {
    }

    @Override
    public void changeDepressionForDevice(ScribaStylusDevice device, float depression) {
    }

    @Override
    public void changeSqueezeZoneForDevice(ScribaStylusDevice device, int squeezeZone) {
    }
}
