/*
 * Receives the single, double and triple clicks ClickDetector reports.
 */
package unnamed;

public interface ClickListener {
    void singleClickDetected();
    void doubleClickDetected();
    void tripleClickDetected();
}
