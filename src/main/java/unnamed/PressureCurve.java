/*
 * Converts between a pressure reading and a force using a piecewise curve: 1 at or below 0.01, a
 * linear scale by 100 below 0.07, and 37·ln(100p)−71 above that. toPressure clamps force to 0–100
 * and inverts the log branch.
 */
package unnamed;

public class PressureCurve {
    private static float maxForce = 100.0f, minForce = 0.0f;

    public static float toForce(float pressure) {
        float force = maxForce - minForce;

        if (pressure <= 0.01) {
            force = 1;
        } else if (pressure > 0.01 && pressure < 0.07) {
            force *= pressure;
        } else {
            // Example: 0.5 gives ln 50 ≈ 3.91, so the force is about 73.7, and toPressure(73.7)
            // returns about 0.5.
            force = (float)Math.log(100 * pressure);
            force = 37 * force - 71;
        }

        return force;
    }

    public static float toPressure(float force) {
        if (force < minForce) return 0;
        if (force > maxForce) return 1;

        float pressure = (float)Math.exp((71 + force) / 37.0f) / 100;
        if (pressure <= 0.0f) {
            return force / (maxForce - minForce);
        }
        return pressure;
    }
}
