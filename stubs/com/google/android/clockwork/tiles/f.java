package com.google.android.clockwork.tiles;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

import com.torsazo.wear.util.DeviceModeUtils;

/**
 * Stand-in for the clockwork tiles library's tile provider service base class (the obfuscated
 * {@code f}), together with the tile host that drives it. The host side is the public host*
 * methods: they call the service's focus, update and blur hooks, and every tile the service
 * publishes is kept per tile id for {@link #getPublished(int)}.
 */
public abstract class f extends Service {
    /** Tile id the host uses for sample (dummy) data. */
    public static final int DUMMY_DATA_TILE_ID = -1;

    private static final Map<Integer, RemoteViews> publishedViews = new HashMap<>();

    /** The created service instance, which update requests ({@link g}) are handed to. */
    static f running;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Tile blur: the tile left the screen. */
    protected void e(int tileId) {
    }

    /** Tile focus: the tile is shown. */
    protected void f(int tileId) {
    }

    /** Tile update: the host asks for a new rendering. */
    protected void g(int tileId) {
    }

    /** Publishes the rendered tile to the host. */
    protected final void h(int tileId, TileData data) {
        publishedViews.put(tileId, data.views);
    }

    /** Demo (retail) mode of the device, as the device settings hold it ("device/retail_mode"). */
    protected boolean c() {
        return DeviceModeUtils.isRetailMode(this);
    }

    /** Whether the tile id is the one the host uses for sample data. */
    public static boolean d(int tileId) {
        return tileId == DUMMY_DATA_TILE_ID;
    }

    public static void hostFocus(f service, int tileId) {
        service.f(tileId);
    }

    public static void hostUpdate(f service, int tileId) {
        service.g(tileId);
    }

    public static void hostBlur(f service, int tileId) {
        service.e(tileId);
    }

    /** The last RemoteViews published for the tile id, or null if none was. */
    public static RemoteViews getPublished(int tileId) {
        return publishedViews.get(tileId);
    }
}
