package lib.core.health.common.sensor.offbody;

/**
 * A sensor that reports values of type T while started.
 *
 * @param <T> the value type
 */
public interface SensorFlow<T> {

    /** Forgets the last value, so the next one is reported even when it is the same. */
    void reset();

    void start();

    void stop();
}
