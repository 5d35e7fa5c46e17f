/*
 * Runnable that, when run, passes its stored stylus manager to that class's static
 * stopScanIfActive. The constructor is private, so instances come only from create.
 */
package unnamed;

import com.zenvilio.sdk.android.scribasdk.ScribaStylusManager;

public final class StylusStopTask implements Runnable {
    private final ScribaStylusManager stylusManager;
    private StylusStopTask(ScribaStylusManager stylusManager) {
        this.stylusManager = stylusManager;
    }

    public static Runnable create(ScribaStylusManager stylusManager) {
        return new StylusStopTask(stylusManager);
    }

    @Override public void run() {
        ScribaStylusManager.stopScanIfActive(stylusManager);
    }
}
