package com.torsazo.health.common.data.flow;

/**
 * The sender of a flow callback: the subscription the value or error came through.
 *
 * @param <T> the value type
 */
public interface FlowEvent<T> {
}
