/*
 * Carries DataListener callbacks across processes. The service side writes a type code, time and
 * value, or an error code, into a parcel and sends it one-way to a listener's binder. onTransact
 * reads the values back in the same order and calls the listener. A static map gives each listener
 * one transport, which of creates and find looks up.
 */
package com.torsazo.health.common.hds;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * The binder the health data service calls back for one {@link DataListener}. Each listener keeps
 * one transport, so a cancel finds the binder its request carried.
 */
public class ListenerTransport extends Binder {

    private static final int ON_DATA = IBinder.FIRST_CALL_TRANSACTION;
    private static final int ON_ERROR = IBinder.FIRST_CALL_TRANSACTION + 1;

    private static final Map<DataListener, ListenerTransport> transports = new HashMap<>();

    private final DataListener listener;

    private ListenerTransport(DataListener listener) {
        this.listener = listener;
    }

    /**
     * Synchronized on the class, so of and find never see the map halfway through an update.
     */
    static synchronized ListenerTransport of(DataListener listener) {
        ListenerTransport transport = transports.get(listener);
        if (transport == null) {
            transport = new ListenerTransport(listener);
            transports.put(listener, transport);
        }
        return transport;
    }

    public static synchronized ListenerTransport find(DataListener listener) {
        return transports.get(listener);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case ON_DATA:
                // The reads follow the order sendData writes: int type code, long time, float
                // value. A change on one side must be matched on the other.
                listener.onData(data.readInt(), data.readLong(), data.readFloat());
                return true;
            case ON_ERROR:
                listener.onError(data.readInt());
                return true;
            default:
                // Codes other than the two callbacks go to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Service side: sends one value to a listener binder.
     */
    public static void sendData(IBinder binder, int typeCode, long time, float value) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(typeCode);
            data.writeLong(time);
            data.writeFloat(value);
            // One-way: the call returns without waiting for the listener, so there is no reply
            // parcel.
            binder.transact(ON_DATA, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // The parcel is recycled in finally, so it returns to the pool even when transact
            // throws.
            data.recycle();
        }
    }

    /**
     * Service side: sends an error code to a listener binder.
     */
    public static void sendError(IBinder binder, int error) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(error);
            binder.transact(ON_ERROR, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
