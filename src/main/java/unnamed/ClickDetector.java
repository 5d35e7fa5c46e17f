/*
 * Turns a stream of pressure samples into single, double and triple click events.
 * onPressureChanged treats 1 or more as pressed. A rise of over 0.25 between samples opens a
 * 2-second window, a short press arms the detector, and each armed release inside the window
 * counts a click. The first counted release posts a 1-second task that reports a single or double
 * click, while a third click is reported at once. Delayed tasks run on the main looper, and
 * setListener must come first since the listener is used without a null check.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;

public class ClickDetector {
    private static ClickDetector instance;
    private Date lastClickTime;
    private final long clickDelayMs = 500, doubleClickWindowMs = 1000;
    private boolean armed = false, singleClickPending = false, doubleClickPending = false, timerPending = false, pressWindowOpen = false;
    boolean released = false;
    private float lastPressure = 0;
    int clickCount = 0;
    private ClickListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs doubleClickWindowMs after the first counted release. Only one event fires, because each
     * branch clears both pending flags, closes the window and zeroes clickCount before notifying.
     */
    private Runnable resolveClicksTask = new Runnable() {
        @Override public void run() {
            if(singleClickPending) {
                handler.removeCallbacks(resetWindowTask);
                pressWindowOpen = false;
                singleClickPending = doubleClickPending = false;
                clickCount = 0;
                listener.singleClickDetected();
            }
            if(doubleClickPending) {
                handler.removeCallbacks(resetWindowTask);
                pressWindowOpen = false;
                singleClickPending = doubleClickPending = false;
                clickCount = 0;
                listener.doubleClickDetected();
            }
            timerPending = false;
        }
    };
    private Runnable resetWindowTask = new Runnable() {
        @Override public void run() {
            pressWindowOpen = false;
        }
    };

    /**
     * lastClickTime starts at a fixed early time, so the very first release is far past the 90 ms
     * gap and counts.
     */
    private ClickDetector() {
        lastClickTime = new Date(3000000);
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    public static ClickDetector getInstance() {
        if (instance == null) {
            instance = new ClickDetector();
        }
        return instance;
    }

    public int getClickCount() {
        return this.clickCount;
    }

    private long elapsedMillis(Date start, Date end) {
        if (start == null || end == null) {
            return 0;
        }
        return end.getTime() - start.getTime();
    }

    public void cancelCallbacks() {
        handler.removeCallbacks(resolveClicksTask);
        handler.removeCallbacks(resetWindowTask);
    }

    public void onPressureChanged(float pressure) {
        boolean pressed = pressure >= 1;

        if (pressure - lastPressure > 0.25 && !pressWindowOpen) {
            pressWindowOpen = true;
            handler.postDelayed(resetWindowTask, 2000);
        }

        if (pressWindowOpen && !pressed && armed) {
            if (!timerPending) {
                handler.postDelayed(resolveClicksTask, doubleClickWindowMs);
                timerPending = true;
            }
            // Releases less than 90 ms after the previous one are dropped, but lastClickTime still
            // moves to now below. Example: armed releases at 0, 50 and 200 ms count the first and
            // third as clicks 1 and 2.
            if (elapsedMillis(lastClickTime, new Date()) >= 90) {
                clickCount++;

                if (clickCount == 1) {
                    singleClickPending = true;
                    doubleClickPending = false;
                    armed = false;
                }

                if (clickCount == 2) {
                    singleClickPending = false;
                    doubleClickPending = true;
                    armed = false;
                }

                if(clickCount == 3) {
                    handler.removeCallbacks(resetWindowTask);
                    pressWindowOpen = false;
                    singleClickPending = doubleClickPending = false;
                    armed = false;
                    listener.tripleClickDetected();
                    clickCount = 0;
                }
            }
            lastClickTime = new Date();
        } else {
            if (pressed) {
                // A press arms only while released is false. ClickTimerTask, posted on each
                // pressed sample, sets released 500 ms later if no click has been counted, so a
                // longer hold stops arming.
                armed = !released;
                handler.postDelayed(ClickTimerTask.create(this), clickDelayMs);
            } else {
                // A release that cannot count clears both flags, so the next press can arm again.
                armed = released = false;
            }
        }

        lastPressure = pressure;
    }
}
