/*
 * Runnable that, when run, passes its stored stylus manager to that class's static
 * retryConnection. The constructor is private, so instances come only from create.
 */
package unnamed;

import com.zenvilio.sdk.android.scribasdk.ScribaStylusManager;

public final class StylusStartTask implements Runnable {
    private final ScribaStylusManager stylusManager;
    private StylusStartTask(ScribaStylusManager stylusManager) {
        this.stylusManager = stylusManager;
    }

    public static Runnable create(ScribaStylusManager stylusManager) {
        return new StylusStartTask(stylusManager);
    }

    @Override public void run() {
        ScribaStylusManager.retryConnection(stylusManager);
    }
}
