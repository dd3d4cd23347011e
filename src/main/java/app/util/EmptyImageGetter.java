/*
 * Supplies one shared Html.ImageGetter, reachable only through INSTANCE, whose getDrawable returns
 * null for every image source.
 */
package app.util;

import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * The empty image getter.
 */
public final class EmptyImageGetter implements Html.ImageGetter {
    public static final EmptyImageGetter INSTANCE = new EmptyImageGetter();

    private EmptyImageGetter() {
    }

    @Override
    public final Drawable getDrawable(String source) {
        return null;
    }
}
