package com.torsazo.health.common.hds.updates;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import platform.base.core.framework.service.ServiceClient;

import com.torsazo.health.common.hds.DataService;

/**
 * Connection to data service.
 */
public class DataServiceConnection extends ServiceClient<DataService> {

    /**
     * Creates a connection that binds the data service with the given context.
     *
     * @param context the context to bind the service with
     */
    public DataServiceConnection(Context context) {
        super(context, "hds");
    }

    @Override
    protected Intent createBindIntent() {
        // The bind intent carries only an action string and no component.
        return new Intent("com.torsazo.health.action.BIND_DATA_SERVICE");
    }

    @Override
    protected DataService toServiceInterface(IBinder binder) {
        // Converts the binder received on connect into the DataService interface that operations
        // send through.
        return DataService.Stub.asInterface(binder);
    }

}
