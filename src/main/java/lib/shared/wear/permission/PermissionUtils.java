/*
 * Checks runtime permissions and runs requests through a builder. start stores a wrapped callback
 * under a fresh request code in a static table, then asks the Activity. onRequestPermissionsResult
 * looks the code up, removes it and passes on the granted subset. The table and counter are shared
 * by every Activity in the process, so each code answers only the request that made it.
 */
package lib.shared.wear.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission checks and requests. A request answers asynchronously: the Activity it was
 * made from must pass its onRequestPermissionsResult on to
 * {@link #onRequestPermissionsResult(int, String[], int[])}.
 */
public final class PermissionUtils {
    /**
     * Callbacks still waiting for an answer, keyed by request code; each is removed before it
     * runs.
     */
    private static final SparseArray<Callback> pending = new SparseArray<>();
    /**
     * Starts at 1 and grows by one for each request.
     */
    private static int nextRequestCode = 1;

    private PermissionUtils() {
    }

    public interface Callback {
        /**
         * Receives the permissions that were granted.
         */
        void onResult(List<String> granted);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            // Returns false on the first missing permission; an empty list asks nothing and
            // returns true.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermission(Context context, String... permissions) {
        return hasPermissions(context, permissions);
    }

    public static boolean isPermissionGranted(Context context, String... permissions) {
        return hasPermissions(context, permissions);
    }

    /**
     * Whether a request's answer granted what it asked; the callers ask one permission at a time.
     */
    public static boolean isGranted(List<String> granted) {
        // Since each request asks for one permission, a non-empty list means that permission was
        // granted.
        return granted != null && !granted.isEmpty();
    }

    public static boolean hasAll(List<String> granted) {
        // Gives the same answer as isGranted: true for any non-empty list.
        return isGranted(granted);
    }

    public static Request request(Activity activity) {
        return new Request(activity);
    }

    public static Request builder(Activity activity) {
        return request(activity);
    }

    /**
     * Hands a request's answer to its callback.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Callback callback = pending.get(requestCode);
        // Unknown or already answered codes are ignored, so a repeated result runs no callback.
        if (callback == null) {
            return;
        }
        pending.remove(requestCode);
        List<String> granted = new ArrayList<>();
        // Pairs names and results by index and stops at the shorter array. A cancelled request
        // delivers empty arrays and so an empty list.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            }
        }
        callback.onResult(granted);
    }

    public static class Request {
        private final Activity activity;
        /**
         * Both hold resource ids; 0 means no message is shown.
         */
        private int rationale;
        private int settingsExplanation;

        private Request(Activity activity) {
            this.activity = activity;
        }

        /**
         * Shown before asking again a permission the user has denied before.
         */
        public Request setRationale(int resId) {
            rationale = resId;
            return this;
        }

        /**
         * Shown when a permission is denied for good, pointing to the system settings.
         */
        public Request setSettingsExplanation(int resId) {
            settingsExplanation = resId;
            return this;
        }

        public Request setSettingsExplain(int resId) {
            return setSettingsExplanation(resId);
        }

        public void start(String[] permissions, Callback callback) {
            // A rationale is due only after an earlier denial, so a first request shows none.
            if (rationale != 0 && shouldShowRationale(permissions)) {
                Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
            }
            int requestCode = nextRequestCode++;
            pending.put(requestCode, granted -> {
                // Checked after the answer. If something is still denied and no rationale is due
                // any more, the denial is read as permanent and the settings hint shows before the
                // callback runs.
                if (settingsExplanation != 0 && granted.size() < permissions.length && !shouldShowRationale(permissions)) {
                    Toast.makeText(activity, settingsExplanation, Toast.LENGTH_LONG).show();
                }
                callback.onResult(granted);
            });
            activity.requestPermissions(permissions, requestCode);
        }

        public void request(String[] permissions, Callback callback) {
            start(permissions, callback);
        }

        private boolean shouldShowRationale(String[] permissions) {
            for (String permission : permissions) {
                if (activity.shouldShowRequestPermissionRationale(permission)) {
                    return true;
                }
            }
            return false;
        }
    }
}
