package stub.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.torsazo.wear.info.ProviderSettings;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the other apps' providers this app reads and writes: the privacy app's consent
 * ("gdpr/<scope>", "privacy/..."), the system's tracking switches ("app_ctrl/<key>"), the account
 * app's owner profile and account ("account/<name>"), device flags ("device/<name>") and store
 * versions ("store/<package>"). One authority; content://AUTHORITY/table/key answers one "value"
 * column. Values live in a map, seeded from the "settings" section of the data file; a write
 * notifies the URI written.
 */
public class StubSettingsProvider extends ContentProvider {
    public static final String AUTHORITY = ProviderSettings.AUTHORITY;

    private static final Map<String, String> values = new ConcurrentHashMap<>();

    /**
     * Replaces every value with those of root's "settings" object, e.g.
     * {"settings": {"gdpr/data_hrm": "1", "app_ctrl/background_hrm": "1", "account/age": "30"}}.
     */
    public static void seed(JSONObject root) {
        values.clear();
        JSONObject settings = root.optJSONObject("settings");
        if (settings == null) {
            return;
        }
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, settings.optString(key));
        }
    }

    private static String keyOf(Uri uri) {
        return TextUtils.join("/", uri.getPathSegments());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        String value = values.get(keyOf(uri));
        if (value != null) {
            cursor.addRow(new Object[]{value});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        values.put(keyOf(uri), contentValues.getAsString("value"));
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        insert(uri, contentValues);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
