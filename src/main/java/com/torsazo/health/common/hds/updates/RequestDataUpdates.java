/*
 * Asks the data service to start or change updates of one data type for a listener. The
 * constructor only stores the settings; execute packs them into a RequestDataChange, wraps that in
 * a message and sends it through the service's messenger, where a failed send surfaces as a
 * RemoteException.
 */
package com.torsazo.health.common.hds.updates;

import android.os.Message;
import android.os.RemoteException;

import platform.base.core.framework.service.ServiceOperation;
import lib.shared.base.core.util.Logger;

import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.health.common.hds.DataListener;
import com.torsazo.health.common.hds.DataService;
import com.torsazo.health.common.hds.HdsConstants;
import com.torsazo.health.common.hds.RequestDataChange;

/**
 * Request updates to the data.
 */
public class RequestDataUpdates implements ServiceOperation<DataService> {

    private static final String TAG = HdsConstants.LOG_TAG;
    private DataType dataType;
    private int sampling;
    private int latency;
    private boolean enabled;
    private DataListener listener;

    public RequestDataUpdates(DataType dataType, int sampling, int latency, boolean enabled, DataListener listener) {
        this.dataType = dataType;
        this.sampling = sampling;
        this.latency = latency;
        this.enabled = enabled;
        this.listener = listener;
    }

    @Override
    public void execute(DataService dataService) throws RemoteException {
        // The builder takes the listener itself, so unlike the cancel path no transport lookup
        // happens here; sampling, latency and the enabled flag pass through unchanged.
        RequestDataChange requestDataChange = new RequestDataChange.Builder().setDataType(dataType).
                setSamplingRate(sampling).setLatency(latency).setEnabled(enabled).setListener(listener).build();
        // Message.obtain reuses a pooled message, and its data bundle carries the request under
        // the key "data_request".
        Message m = Message.obtain();
        m.what = 1; // register
        m.getData().putParcelable("data_request", requestDataChange);
        Logger.info(TAG, "request data %s with sampling %d, latency %d for %s",
                dataType, sampling, latency, listener);
        dataService.getMessenger().send(m);
    }

    @Override
    public String toString() {
        return "RequestDataUpdates@" + Integer.toHexString(hashCode());
    }
}
