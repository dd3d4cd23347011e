package com.torsazo.health.common.hds;

import android.os.IBinder;
import android.os.Messenger;

/**
 * The health data service as the app sees it: a Messenger that takes the request messages
 * (1 request updates, 2 cancel updates, 3 query history, 4 flush).
 */
public interface DataService {

    Messenger getMessenger();

    class Stub {

        /**
         * The bound binder is the service's Messenger binder.
         */
        public static DataService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            final Messenger messenger = new Messenger(binder);
            return () -> messenger;
        }
    }
}
