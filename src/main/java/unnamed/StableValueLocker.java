/*
 * Detects when a stream of readings holds steady and keeps a scaled copy of it. updateLock
 * collects values strictly between 0 and 0.99 into a window of the last 15. Once the window is
 * full and every value lies within 0.05 of the window mean, that mean is scaled into the caller's
 * range and held until reset. A reading of 0.99 or more clears everything, but only while enabled,
 * and lock sets a value directly.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;

public class StableValueLocker {

    private static StableValueLocker instance;
    private static final String LOG_TAG = "StableValueLocker";
    private boolean locked = false, enabled = false;
    /**
     * -1 marks that no value is locked, and reset puts it back.
     */
    private float lockedValue = -1.0f;
    private ArrayList<Float> samples = new ArrayList<>();
    private final int WINDOW_SIZE = 15;

    private StableValueLocker() {
    }

    public static StableValueLocker getInstance() {
        if (instance == null) {
            instance = new StableValueLocker();
        }
        return instance;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void reset() {
        this.samples.clear();
        this.lockedValue = -1.0f;
        this.locked = false;
    }

    public float getLockedValue() {
        return this.lockedValue;
    }

    public void lock(float value) {
        this.lockedValue = value;
        this.locked = true;
    }

    public boolean updateLock(float newValue, float receiverMaxValue, float receiverMinValue) {
        if (newValue < .99 && newValue > 0) {
            // Once locked, in-range samples are no longer collected, so the locked value stays
            // fixed until reset.
            if (!isLocked()) {
                this.samples.add(newValue);
                while (this.samples.size() > WINDOW_SIZE) {
                    this.samples.remove(0);
                }
                if (this.samples.size() == WINDOW_SIZE) {
                    float average = 0;
                    for (Float val : this.samples) {
                        average += val;
                    }
                    average = average / WINDOW_SIZE;
                    double marginOfError = 0.05;
                    boolean valid = true;

                    for (Float val : this.samples) {
                        // Example: a mean of 0.50 with one sample at 0.56 is off by 0.06, so
                        // nothing locks and the window keeps sliding.
                        if (Math.abs(average - val) > marginOfError) {
                            valid = false;
                            break;
                        }
                    }
                    if (valid) {
                        Log.d(LOG_TAG, "average before: " + average);
                        // Example: a mean of 0.5 scaled into the range 2–10 gives 8 × 0.5 + 2 = 6.
                        this.lockedValue = scaleToRange(average, receiverMaxValue, receiverMinValue);
                        this.locked = true;
                        Log.d(LOG_TAG, "locked: " + this.lockedValue);
                    }
                }
            }
        } else if (newValue >= .99 && isEnabled()) {
            reset();
        }
        return this.locked;
    }

    private float scaleToRange(float value, float rangeMax, float rangeMin) {
        return ((rangeMax - rangeMin) * value) + rangeMin;
    }
}
