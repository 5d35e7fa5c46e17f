/*
 * Checks, one unit at a time on Robolectric, the pressure curve and its inverse, the pressure
 * normalizer, the squeeze-zone events, the stable-value lock and the click detector. PressureCurve
 * is reached through static methods and the others through getInstance. In two tests the listeners
 * write what they hear into one list, and the assertions compare that list in full, so the order
 * of events and any missing or extra event all count. Time for the click detector moves on only
 * when the main looper is idled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The rules the SDK's jobs rest on, one part at a time. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    /**
     * JUnit makes a new test object for each test method, so this list starts empty in every test.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void pressureCurveMapsEachBranchAndInvertsTheLogBranch() {
        assertEquals(1f, PressureCurve.toForce(0.005f), 0f);
        assertEquals(5f, PressureCurve.toForce(0.05f), 1e-4f);
        assertEquals(73.7f, PressureCurve.toForce(0.5f), 0.05f);
        assertEquals(0.5f, PressureCurve.toPressure(PressureCurve.toForce(0.5f)), 1e-4f);
        // Forces below and above the range are expected to land exactly on the ends: -1 gives 0
        // and 101 gives 1, with no tolerance.
        assertEquals(0f, PressureCurve.toPressure(-1f), 0f);
        assertEquals(1f, PressureCurve.toPressure(101f), 0f);
    }

    @Test
    public void normalizerStartsAtTheMiddleThenInvertsItsRange() {
        PressureNormalizer normalizer = PressureNormalizer.getInstance();
        // 0.5 is expected only before any raw value has been seen, so this must be the first call
        // on the shared instance. After 100 and 200 have been seen, 200 maps to 0 and 100 to 1, so
        // higher raw values give lower outputs.
        assertEquals(0.5f, normalizer.normalize(100), 0f);
        assertEquals(0f, normalizer.normalize(200), 0f);
        assertEquals(1f, normalizer.normalize(100), 0f);
    }

    @Test
    public void squeezeZonesAreReportedOnChangeWithABuzzOnlyBetweenTheMiddleZones() {
        SqueezeZoneDetector detector = SqueezeZoneDetector.getInstance();
        detector.setListener(new SqueezeZoneListener() {
            public void squeezeZoneChanged(int zone) {
                heard.add("zone " + zone);
            }
            public void squeezeZoneChangedBuzzCallback(int zone) {
                heard.add("buzz " + zone);
            }
        });
        // While enabled, the expected list shows buzz callbacks for zones 2 and 3 in place of
        // plain ones, with no plain entry beside them, and the samples 1 and -0.1 add no entry
        // after zone 4.
        detector.setEnabled(true);
        for (float value : new float[] {0.05f, 0.2f, 0.5f, 0.7f, 0.9f, 1f, -0.1f}) {
            detector.updateZone(value);
        }
        // Once disabled, moving to zone 2 and back to zone 1 is still reported both times, but now
        // through the plain callback.
        detector.setEnabled(false);
        detector.updateZone(0.5f);
        detector.updateZone(0.2f);
        assertEquals(List.of("zone 0", "zone 1", "buzz 2", "buzz 3", "zone 4", "zone 2", "zone 1"), heard);
    }

    @Test
    public void lockerNeedsFifteenSteadySamplesAndUnlocksAtFullPressureOnlyWhileEnabled() {
        StableValueLocker locker = StableValueLocker.getInstance();
        // The test counts samples from a known start, so the shared instance is reset before use.
        locker.reset();
        locker.setEnabled(true);
        for (int i = 0; i < 14; i++) {
            assertFalse(locker.updateLock(i % 2 == 0 ? 0.45f : 0.55f, 60f, 10f));
        }
        // A jump to 0.7 after fourteen alternating samples still gives no lock. After it, fourteen
        // samples of 0.4 are fed unchecked, and the fifteenth is expected to lock.
        assertFalse(locker.updateLock(0.7f, 60f, 10f));
        for (int i = 0; i < 14; i++) {
            locker.updateLock(0.4f, 60f, 10f);
        }
        assertTrue(locker.updateLock(0.4f, 60f, 10f));
        assertEquals(30f, locker.getLockedValue(), 1e-4f);

        // While disabled, a full-pressure sample leaves the lock held. Enabled again, the same
        // sample releases it and the locked value reads -1.
        locker.setEnabled(false);
        assertTrue(locker.updateLock(1f, 60f, 10f));
        locker.setEnabled(true);
        assertFalse(locker.updateLock(1f, 60f, 10f));
        assertEquals(-1f, locker.getLockedValue(), 0f);
    }

    @Test
    public void clickDetectorIgnoresLongPressesAndBounces() {
        ClickDetector detector = ClickDetector.getInstance();
        detector.setListener(new ClickListener() {
            public void singleClickDetected() {
                heard.add("single");
            }
            public void doubleClickDetected() {
                heard.add("double");
            }
            public void tripleClickDetected() {
                heard.add("triple");
            }
        });
        // A press held for 600 ms and then released must give no click, even after a further 2.5 s
        // of idling.
        detector.onPressureChanged(1f);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        detector.onPressureChanged(1f);     // still held: the stylus streams its samples
        detector.onPressureChanged(0f);
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertTrue(heard.isEmpty());

        for (int i = 0; i < 2; i++) {     // the second release comes within 90 ms of the first
            detector.onPressureChanged(1f);
            detector.onPressureChanged(0f);
        }
        // The looper does not move between the two taps, and the list must then hold one single
        // click and no double.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(List.of("single"), heard);
    }
}
