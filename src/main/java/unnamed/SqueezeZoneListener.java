/*
 * Receives each new zone from SqueezeZoneDetector through one of two callbacks.
 */
package unnamed;

public interface SqueezeZoneListener {
    void squeezeZoneChanged(int zone);
    void squeezeZoneChangedBuzzCallback(int zone);
}
