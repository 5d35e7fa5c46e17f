/*
 * Posted by ClickDetector on each pressed sample. If it runs before any click is counted it sets
 * released, so later pressed samples stop arming.
 */
package unnamed;

final class ClickTimerTask implements Runnable {
    private final ClickDetector clickDetector;
    private ClickTimerTask(ClickDetector clickDetector) {
        this.clickDetector = clickDetector;
    }

    public static Runnable create(ClickDetector clickDetector) {
        return new ClickTimerTask(clickDetector);
    }

    @Override public void run() {
        if (clickDetector.clickCount == 0) {
            clickDetector.released = true;
        }
    }
}
