package com.torsazo.health.common.data.flow;

/**
 * A subscription of a callback to a source. Sources call {@link #next} and {@link #error} on the
 * main thread; nothing reaches the callback after {@link #clear()}.
 *
 * @param <T> the value type
 */
public class DataFlow<T> implements FlowEvent<T> {

    /**
     * Something that sends values to the flows subscribed to it.
     */
    public interface Source<T> {
        void subscribe(DataFlow<T> flow);

        void unsubscribe(DataFlow<T> flow);
    }

    private final Source<T> source;
    private final FlowCallback<T> callback;
    private boolean cleared;

    private DataFlow(Source<T> source, FlowCallback<T> callback) {
        this.source = source;
        this.callback = callback;
    }

    public static <T> DataFlow<T> subscribe(Source<T> source, FlowCallback<T> callback) {
        DataFlow<T> flow = new DataFlow<>(source, callback);
        source.subscribe(flow);
        return flow;
    }

    public void clear() {
        if (cleared) {
            return;
        }
        cleared = true;
        source.unsubscribe(this);
    }

    public void next(T data) {
        if (!cleared) {
            callback.onNext(this, data);
        }
    }

    public void error(Throwable error) {
        if (!cleared) {
            callback.onError(this, error);
        }
    }
}
