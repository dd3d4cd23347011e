package com.google.android.clockwork.tiles;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the clockwork tiles library's tile update requester (the obfuscated {@code g}).
 * Like the host it stands for, it answers a request later: the update hook of the running
 * service of that component is posted to the main looper, once per tile id.
 */
public class g {
    private final ComponentName component;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public g(Context context, ComponentName component) {
        this.component = component;
    }

    public void a(int[] tileIds) {
        for (int tileId : tileIds) {
            handler.post(() -> {
                f service = f.running;
                if (service != null && service.getClass().getName().equals(component.getClassName())) {
                    service.g(tileId);
                }
            });
        }
    }
}
