/*
 * Reads crown input via rotary source, scroll axis and scroll factor.
 */
package android.support.wearable.input;

import android.content.Context;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Stand-in for the wearable support library's RotaryEncoder: reads rotary (crown) input from a
 * MotionEvent.
 */
public final class RotaryEncoder {
    private RotaryEncoder() {
    }

    public static boolean isFromRotaryEncoder(MotionEvent event) {
        return event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER);
    }

    public static float getRotaryAxisValue(MotionEvent event) {
        return event.getAxisValue(MotionEvent.AXIS_SCROLL);
    }

    public static float getScaledScrollFactor(Context context) {
        return ViewConfiguration.get(context).getScaledVerticalScrollFactor();
    }
}
