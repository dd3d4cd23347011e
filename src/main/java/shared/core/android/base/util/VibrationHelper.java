package shared.core.android.base.util;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Plays a vibration pattern once.
 */
public final class VibrationHelper {

    private VibrationHelper() {
    }

    /** The pattern alternates off and on durations in ms, starting with off; it is not repeated. */
    public static void vibrate(Context context, long[] pattern) {
        context.getSystemService(Vibrator.class).vibrate(VibrationEffect.createWaveform(pattern, -1));
    }
}
