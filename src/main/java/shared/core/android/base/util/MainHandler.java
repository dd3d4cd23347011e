package shared.core.android.base.util;

import android.os.Handler;
import android.os.Looper;

/**
 * The one shared {@link Handler} on the main looper.
 */
public final class MainHandler {

    private static Handler handler;

    private MainHandler() {
    }

    /** Made again if the main looper was replaced, as a test host may do between tests. */
    public static synchronized Handler get() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
