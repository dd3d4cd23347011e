package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

/**
 * The task to load raw res Html file.
 * <p>
 *     It would call the callback with the loaded Spanned object.
 * </p>
 */
public class RawHtmlTask extends AsyncTask<Integer, Void, Spanned> {
    // Only use application context for raw resource loading.
    @SuppressLint("StaticFieldLeak")
    private final Context appContext;
    /**
     * Held weakly so a pending task does not keep the callback alive. If it has been collected,
     * the result is dropped.
     */
    private final WeakReference<Callback> listenerRef;

    /**
     * Callback for html loaded.
     */
    public interface Callback {
        // Called on main thread.
        void onHtmlLoaded(Spanned spanned);
    }

    /**
     * Constructor.
     */
    public RawHtmlTask(Context context, Callback callback) {
        this.appContext = context.getApplicationContext();
        this.listenerRef = new WeakReference<>(callback);
    }

    Context getAppContext() {
        return appContext;
    }

    @Override
    @SafeVarargs
    protected final Spanned doInBackground(Integer... rawRes) {
        // With no resource id the callback receives null.
        if (rawRes.length == 0) {
            return null;
        }

        // only use first raw res.
        String rawHtml = loadRawHtml(rawRes[0]);
        Html.ImageGetter imageGetter = EmptyImageGetter.INSTANCE;
        // API 24+ uses compact mode with the empty image getter and no tag handler. Older versions
        // use the one-argument form, which takes no image getter.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(rawHtml, Html.FROM_HTML_MODE_COMPACT, imageGetter,null)
                : Html.fromHtml(rawHtml);
    }

    /**
     * Load raw html file in async thread.
     *
     * @param rawRes The raw res id.
     * @return The html string.
     */
    String loadRawHtml(Integer rawRes) {
        // A null id gives an empty string and opens nothing.
        if (rawRes == null) {
            return "";
        }

        StringBuilder htmlBuilder = new StringBuilder();
        // An unknown id throws Resources.NotFoundException, which is not caught here.
        InputStream inputStream = getAppContext().getResources().openRawResource(rawRes);
        BufferedReader reader =
                new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks and nothing is appended between lines, so text at
                // the end of one line joins the next without a space.
                htmlBuilder.append(line);
            }
        } catch (IOException e) {
            // A read failure yields an empty string, not the partial content; finally still closes
            // the reader.
            return "";
        } finally {
            try {
                reader.close();
            } catch (IOException ignore) {
            }
        }
        return htmlBuilder.toString();
    }

    @Override
    protected void onPostExecute(Spanned spanned) {
        // run on main thread
        Callback callback = this.listenerRef.get();
        if (callback != null) {
            callback.onHtmlLoaded(spanned);
        }
    }
}
