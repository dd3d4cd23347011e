package com.google.android.clockwork.tiles;

import android.widget.RemoteViews;

/**
 * Stand-in for the clockwork tiles library's TileData: the rendered tile handed to the host,
 * built with the nested builder {@code b_2} ({@code c} sets the RemoteViews, {@code a} builds).
 */
public class TileData {
    final RemoteViews views;

    private TileData(RemoteViews views) {
        this.views = views;
    }

    public static class b_2 {
        private RemoteViews views;

        public b_2 c(RemoteViews views) {
            this.views = views;
            return this;
        }

        public TileData a() {
            return new TileData(views);
        }
    }
}
