package com.torsazo.health.common.hds;

/**
 * Receives what the health data service sends for a request. Called on a binder thread.
 */
public interface DataListener {

    /**
     * @param typeCode {@link com.torsazo.health.common.data.pojo.DataType#getTypeCode()} of the data
     * @param time     time of the value in ms
     * @param value    the value, e.g. bpm for heart rate
     */
    void onData(int typeCode, long time, float value);

    /**
     * @param error {@link HdsConstants#ERROR_NO_PERMISSION} or {@link HdsConstants#ERROR_NO_RESULT}
     */
    void onError(int error);
}
