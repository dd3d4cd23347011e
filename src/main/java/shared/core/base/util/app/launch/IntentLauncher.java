/*
 * Starts an activity from a bare action string, from any kind of context.
 */
package shared.core.base.util.app.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity by intent action.
 */
public final class IntentLauncher {

    private IntentLauncher() {
    }

    public static void launch(Context context, String action) {
        Intent intent = new Intent(action);
        // A context that isn't an activity has no task to start into, so startActivity needs the
        // new-task flag there or it throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
