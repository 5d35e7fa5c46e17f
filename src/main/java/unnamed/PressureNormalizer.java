/*
 * Maps raw integer readings onto an inverted 0–1 scale. Each sample joins a window of the last 10,
 * whose harmonic mean can only widen a running min/max range. The raw sample, clamped to that
 * range, is placed within it so that the top of the range gives 0 and the bottom gives 1.
 */
package unnamed;

import java.util.ArrayList;

public class PressureNormalizer {
    private static PressureNormalizer instance;
    private boolean initialized = false;
    private final int WINDOW_SIZE = 10;
    private ArrayList<Integer> samples = new ArrayList<Integer>();
    private float maxValue = 0, minValue = 0;

    private PressureNormalizer() {}

    public static PressureNormalizer getInstance() {
        if (instance == null) {
            instance = new PressureNormalizer();
        }
        return instance;
    }

    public float normalize(int sample) {
        float smoothedSample = addSample(sample);
        // Until two window means differ the range has no width, so 0.5 is returned instead of
        // dividing by zero.
        if (minValue == maxValue) {
            return 0.5f;
        }
        // Example: a range of 100–200 and a sample of 180 give 1 − 80/100 = 0.2.
        return 1.0f - (smoothedSample - minValue) / (maxValue - minValue);
    }

    private float addSample(int sample) {
        samples.add(sample);

        while (samples.size() > WINDOW_SIZE) {
            samples.remove(0);
        }

        float harmonicAvg = 0;

        for (Integer value : samples) {
            harmonicAvg += 1.0f / value;
        }
        if (harmonicAvg != 0) {
            harmonicAvg = samples.size() / harmonicAvg;
        }

        if (!initialized) {
            initialized = true;
            maxValue = minValue = harmonicAvg;
        } else {
            if (harmonicAvg > maxValue) {
                maxValue = harmonicAvg;
            } else if (harmonicAvg < minValue) {
                minValue = harmonicAvg;
            }
        }

        if (sample > maxValue) {
            return maxValue;
        } else if (sample < minValue) {
            return minValue;
        } else {
            return sample;
        }
    }
}
