/*
 * Sorts a value into zones 0–3 using the bounds 0.1, 0.37 and 0.63 below 1, with zone 4 for
 * anything else. The listener is notified only when the zone changes.
 */
package unnamed;

public class SqueezeZoneDetector {
    private static SqueezeZoneDetector instance;
    private SqueezeZoneListener listener;
    private int currentZone = -1;
    private boolean enabled = false;

    private SqueezeZoneDetector() {
    }

    public static SqueezeZoneDetector getInstance() {
        if (instance == null) {
            instance = new SqueezeZoneDetector();
        }
        return instance;
    }

    public void setListener(SqueezeZoneListener listener) {
        this.listener = listener;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void updateZone(float value) {
        // 4 is the fallback for negatives, values of 1 or more, and NaN, which fails every
        // comparison.
        int newZone = 4;
        if (0 <= value && value < 0.1) {
            newZone = 0;
        } else if (0.1 <= value && value < 0.37) {
            newZone = 1;
        } else if (0.37 <= value && value < 0.63) {
            newZone = 2;
        } else if (0.63 <= value && value < 1) {
            newZone = 3;
        }
        if (newZone != currentZone) {
            // While enabled, steps between zones 1 and 2 or between 2 and 3 go to the buzz
            // callback. All others, including the first report from -1, go to squeezeZoneChanged.
            if (enabled && ((currentZone == 1 && newZone == 2) || (currentZone == 2 && newZone == 1) ||
                    (currentZone == 2 && newZone == 3) || (currentZone == 3 && newZone == 2))) {
                listener.squeezeZoneChangedBuzzCallback(newZone);
            } else {
                listener.squeezeZoneChanged(newZone);
            }
            currentZone = newZone;
        }
    }
}
