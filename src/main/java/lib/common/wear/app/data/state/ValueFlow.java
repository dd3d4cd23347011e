package lib.common.wear.app.data.state;

/**
 * A source of values of type T with a prepare / start / release life cycle.
 *
 * @param <T> the value type
 */
public interface ValueFlow<T> {

    void prepare();

    void start();

    void release();
}
