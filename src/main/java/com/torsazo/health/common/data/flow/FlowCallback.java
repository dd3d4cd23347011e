package com.torsazo.health.common.data.flow;

/**
 * Receives the values and errors of a {@link DataFlow}, on the main thread. A missing body sensors
 * permission arrives as a {@code DefectPermissionThrowable} with hasPermission false.
 *
 * @param <T> the value type
 */
public interface FlowCallback<T> {

    void onNext(FlowEvent<T> sender, T data);

    void onError(FlowEvent<T> sender, Throwable error);
}
