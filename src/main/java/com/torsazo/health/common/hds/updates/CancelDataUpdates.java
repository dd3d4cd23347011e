/*
 * Sends the data service a request to stop updates for one listener, run as a service operation
 * against the bound DataService. The constructor only stores the data type and listener; execute
 * looks up the listener's transport and, if one exists, posts a message carrying that binder
 * through the service's messenger.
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
import com.torsazo.health.common.hds.ListenerTransport;

/**
 * Cancels updates to the data for a listener.
 */
public class CancelDataUpdates implements ServiceOperation<DataService> {

    private static final String TAG = HdsConstants.LOG_TAG;

    private DataType dataType;

    private DataListener listener;

    public CancelDataUpdates(DataType dataType, DataListener listener) {
        this.dataType = dataType;
        this.listener = listener;
    }

    @Override
    public void execute(DataService dataService) throws RemoteException {
        // With no transport linked to the listener there is nothing to cancel, so it logs a
        // warning and sends no message.
        ListenerTransport transport = ListenerTransport.find(listener);
        if (transport == null) {
            Logger.warn(TAG, "Listener not registered: %s", listener);
            return;
        }
        Message m = Message.obtain();
        m.what = 2;
        m.getData().putBinder("listener", transport);
        Logger.info(TAG, "cancel data %s update for %s", dataType, listener);
        dataService.getMessenger().send(m);
    }

    public String toString() {
        return "CancelDataUpdates@" + Integer.toHexString(hashCode());
    }
}
