/*
 * Lists the events ScribaStylusManager sends to every registered listener: scan results,
 * connection and battery changes, depression, clicks, squeeze zones and smart-lock changes.
 */
package com.zenvilio.sdk.android.scribasdk;

import java.util.List;

public interface ScribaStylusManagerCallbacks {
	public void connectedDevice(ScribaStylusDevice device);
	public void disconnectedDevice(ScribaStylusDevice device);
	public void updateBatteryStateOfDevice(ScribaStylusDevice device, int batteryState);
	/**
	 * Gets the smoothed 0.0–1.0 depression when it changes, and the locked value when the smart
	 * lock engages.
	 */
	public void changeDepressionForDevice(ScribaStylusDevice device, float depression);

	/** callback to release updated devices **/
	public void foundDevices(List<ScribaStylusDevice> updatedList);

	/**** click and squeeze zone functionality */
	public void clickWithDevice(ScribaStylusDevice device, ClickType clickType);
	public void changeSqueezeZoneForDevice(ScribaStylusDevice device,int updatedZone);
	public void enabledLockConditionChange(boolean enabledStatus);
	public void brushSizeChange(float brushSize);
	public void lockStateChange(boolean locked);
}
