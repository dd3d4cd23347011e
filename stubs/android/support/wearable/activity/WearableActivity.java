package android.support.wearable.activity;

import android.app.Activity;

/**
 * Stand-in for the wearable support library's WearableActivity. Its callers use only the
 * Activity lifecycle, so it is a plain Activity.
 */
public class WearableActivity extends Activity {
}
