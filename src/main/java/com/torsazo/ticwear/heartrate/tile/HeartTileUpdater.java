/*
 * Singleton held for the whole process that wraps the tiles updater g for HeartTileService, so
 * tile callbacks can request a refresh for given tile ids.
 */
package com.torsazo.ticwear.heartrate.tile;

import android.content.ComponentName;
import android.content.Context;

public class HeartTileUpdater {

    private com.google.android.clockwork.tiles.g tileUpdater;

    private static HeartTileUpdater instance;

    private HeartTileUpdater(Context context) {
        // Uses the application context, so the singleton does not keep alive the service or
        // activity that first called getInstance.
        ComponentName component =
            new ComponentName(context.getApplicationContext(), HeartTileService.class);
        tileUpdater = new com.google.android.clockwork.tiles.g(context.getApplicationContext(), component);
    }

    public static HeartTileUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new HeartTileUpdater(context);
        }
        return instance;
    }

    /**
     * Accepts any number of tile ids and passes them straight to the updater.
     */
    public void requestUpdate(int... tileIds) {
        tileUpdater.a(tileIds);
    }
}
