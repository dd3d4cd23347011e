package com.torsazo.ticwear.heartrate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Iterator;

import com.google.android.clockwork.tiles.f;
import com.torsazo.ticwear.heartrate.tile.HeartTileService;

/**
 * The start: runs the app in its host. Registers and seeds the stand-ins (Host), lets Robolectric
 * create HeartRateApp from the manifest, opens the activity named by -Dstart.target (or the tile
 * with "tile"), plays the sensor readings of the data file while the main looper runs, then prints
 * the visible texts and writes target/start-TARGET.png. Several comma-separated targets are opened in
 * turn, the last one printed. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h320dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        String[] targets = System.getProperty("start.target", "HeartRateActivity").split(",");
        String target = targets[targets.length - 1];
        Host host = Host.startFromFile(System.getProperty("start.data", "stubs/data/default.json"));
        // Screens named before the last are opened first, as the user passes through them.
        for (int i = 0; i < targets.length - 1; i++) {
            Robolectric.buildActivity(activityClass(targets[i]).asSubclass(Activity.class)).setup().pause();
            play(host, null);
        }
        View screen;
        if ("tile".equals(target)) {
            HeartTileService tile = Robolectric.setupService(HeartTileService.class);
            f.hostFocus(tile, 1);
            play(host, null);
            RemoteViews views = f.getPublished(1);
            FrameLayout parent = new FrameLayout(host.app);
            screen = views == null ? parent : views.apply(host.app, parent);
        } else {
            Class<?> cls = activityClass(target);
            Intent intent = new Intent(host.app, cls);
            JSONObject given = host.data.optJSONObject("intent");
            if (given != null) {
                intent.setAction(given.optString("action", null));
                JSONObject extras = given.optJSONObject("extras");
                for (Iterator<String> keys = extras == null ? null : extras.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = extras.get(key);
                    if (value instanceof Integer) intent.putExtra(key, (int) (Integer) value);
                    else if (value instanceof Long) intent.putExtra(key, (long) (Long) value);
                    else if (value instanceof Boolean) intent.putExtra(key, (boolean) (Boolean) value);
                    else intent.putExtra(key, String.valueOf(value));
                }
            }
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup();
            Activity activity = controller.get();
            play(host, activity.getWindow().getDecorView());
            // The wearer lowers and raises the wrist: the screen goes off and on again.
            if (!activity.isFinishing()) {
                controller.pause().resume();
                Host.idle(Duration.ofSeconds(1));
            }
            screen = activity.getWindow().getDecorView();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
                System.out.println("[dialog]");
                printTexts(dialog.getWindow().getDecorView());
                writePng(dialog.getWindow().getDecorView(), new File("target/start-" + target + "-dialog.png"));
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) System.out.println("[started] " + next.getComponent());
            if (activity.isFinishing()) System.out.println("[finished]");
        }
        System.out.println("== " + target + " ==");
        printTexts(screen);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        for (Notification n : shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        writePng(screen, new File("target/start-" + target + ".png"));
    }

    private static Class<?> activityClass(String name) throws ClassNotFoundException {
        return Class.forName(name.contains(".") ? name
                : ("SettingsActivity".equals(name) ? "com.torsazo.ticwear.heartrate.ui.settings." : "com.torsazo.ticwear.heartrate.") + name);
    }

    /**
     * Puts the watch on the wrist, taps the views the data file names under "click" (view id names),
     * plays the sensor readings, one every few seconds, then lets the app run on.
     */
    private static void play(Host host, View screen) {
        JSONArray readings = host.data.optJSONArray("sensor");
        int every = host.data.optInt("sensor_every_seconds", 3);
        Host.idle(Duration.ofSeconds(2));
        host.setOnWrist(true);
        Host.idle(Duration.ofSeconds(1));
        JSONArray clicks = host.data.optJSONArray("click");
        for (int i = 0; screen != null && clicks != null && i < clicks.length(); i++) {
            int id = screen.getResources().getIdentifier(clicks.optString(i), "id", host.app.getPackageName());
            View view = screen.findViewById(id);
            System.out.println("[click] " + clicks.optString(i) + (view != null && view.performClick() ? "" : " (not clickable)"));
            // A tap may start a run that listens to the off-body sensor anew; it reports again.
            host.setOnWrist(true);
            Host.idle(Duration.ofSeconds(1));
        }
        for (int i = 0; readings != null && i < readings.length(); i++) {
            host.heartBeat((float) readings.optDouble(i));
            Host.idle(Duration.ofSeconds(every));
        }
        Host.idle(Duration.ofSeconds(host.data.optInt("run_seconds", 1)));
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    private static void writePng(View view, File file) throws Exception {
        int size = (int) (320 * view.getResources().getDisplayMetrics().density);
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, size, size);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        view.draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[png] " + file.getPath());
    }
}
