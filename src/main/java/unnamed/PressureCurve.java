package unnamed;

public class PressureCurve {
    private static float maxPressure = 100.0f, minPressure = 0.0f;

    /**
     * Up to 0.01 gives 1. Below 0.07 the result is linear (100·p). Above that it is 37·ln(100p) −
     * 71, so 0.5 gives about 73.7.
     */
    public static float toForce(float pressure) {
        float a = maxPressure - minPressure;

        if (pressure <= 0.01) {
            a = 1;
        } else if (pressure > 0.01 && pressure < 0.07) {
            a *= pressure;
        } else {
            a = (float)Math.log(100 * pressure);
            a = 37 * a - 71;
        }

        return a;
    }

    public static float toPressure(float pressure) {
        if (pressure < minPressure) return 0;
        if (pressure > maxPressure) return 1;

        // Inverse of the log branch: 73.7 gives e^(144.7/37)/100 ≈ 0.5.
        float p = (float)Math.exp((71 + pressure) / 37.0f) / 100;
        if (p <= 0.0f) {
            return pressure / (maxPressure - minPressure);
        }
        return p;
    }
}
