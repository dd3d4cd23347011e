package com.torsazo.ticwear.heartrate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.google.android.clockwork.tiles.f;
import com.torsazo.ticwear.heartrate.tile.HeartTileService;

/**
 * The start: runs the app in its host. Registers and seeds the stand-ins (Host), lets Robolectric
 * create HeartRateApp from the manifest, opens the activity named by -Dstart.target (or the tile
 * with "tile"), plays the user's taps and permission answers and the sensor readings of the data
 * file while the main looper runs, takes a finished activity through to its end, then prints the
 * visible texts and showing dialogs and writes target/start-TARGET.png. Several comma-separated
 * targets are opened in turn, the last one printed. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h320dp-mdpi")
public class StartApp {

    /** The permission request answered last. */
    private static ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        String[] targets = System.getProperty("start.target", "HeartRateActivity").split(",");
        String target = targets[targets.length - 1];
        Host host = Host.startFromFile(System.getProperty("start.data", "stubs/data/default.json"));
        // Screens named before the last are opened first, as the user passes through them.
        for (int i = 0; i < targets.length - 1; i++) {
            Activity before = Robolectric.buildActivity(activityClass(targets[i]).asSubclass(Activity.class)).setup().pause().get();
            play(host, before, null);
        }
        View screen;
        if ("tile".equals(target)) {
            HeartTileService tile = Robolectric.setupService(HeartTileService.class);
            f.hostFocus(tile, 1);
            play(host, null, null);
            RemoteViews views = f.getPublished(1);
            FrameLayout parent = new FrameLayout(host.app);
            screen = views == null ? parent : views.apply(host.app, parent);
            tap(host, null, screen);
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
            play(host, activity, activity.getWindow().getDecorView());
            // The wearer lowers and raises the wrist: the screen goes off and on again.
            if (!activity.isFinishing()) {
                controller.pause().resume();
                Host.idle(Duration.ofSeconds(1));
            }
            screen = activity.getWindow().getDecorView();
            printStarted(host);
            if (activity.isFinishing()) {
                // As the system does with a finished activity.
                controller.pause().stop().destroy();
                Host.idle(Duration.ofSeconds(1));
                System.out.println("[finished]");
            }
        }
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("[dialog]");
                printTexts(dialog.getWindow().getDecorView());
                writePng(dialog.getWindow().getDecorView(), new File("target/start-" + target + "-dialog" + (++shown) + ".png"));
            }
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
     * Puts the watch on the wrist, answers the activity's permission request, taps the views the
     * data file names under "click" on the screen (if given), plays the sensor readings, one every
     * few seconds, then lets the app run on.
     */
    private static void play(Host host, Activity activity, View screen) {
        JSONArray readings = host.data.optJSONArray("sensor");
        int every = host.data.optInt("sensor_every_seconds", 3);
        Host.idle(Duration.ofSeconds(2));
        host.setOnWrist(true);
        Host.idle(Duration.ofSeconds(1));
        answerPermissions(host, activity);
        if (screen != null) {
            tap(host, activity, screen);
        }
        for (int i = 0; readings != null && i < readings.length(); i++) {
            host.heartBeat((float) readings.optDouble(i));
            Host.idle(Duration.ofSeconds(every));
        }
        Host.idle(Duration.ofSeconds(host.data.optInt("run_seconds", 1)));
    }

    /**
     * Taps the views the data file names under "click": an id name, or else the visible text of a
     * view (or a neighbour value of a number picker), looked for on the showing dialogs, the latest
     * first, then on the screen. Prints each tap and the activities it started.
     */
    private static void tap(Host host, Activity activity, View screen) {
        JSONArray clicks = host.data.optJSONArray("click");
        for (int i = 0; clicks != null && i < clicks.length(); i++) {
            String entry = clicks.optString(i);
            // Resources take a number for an id: only a name is looked up, the app's or else the system's.
            int id = 0;
            if (entry.matches("[A-Za-z_]\\w*")) {
                id = host.app.getResources().getIdentifier(entry, "id", host.app.getPackageName());
                if (id == 0) id = host.app.getResources().getIdentifier(entry, "id", "android");
            }
            List<View> roots = new ArrayList<>();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
            }
            roots.add(screen);
            View view = null;
            for (int r = 0; view == null && r < roots.size(); r++) {
                view = id != 0 ? roots.get(r).findViewById(id) : findText(roots.get(r), entry);
            }
            System.out.println("[click] " + entry + (view != null && click(view, entry) ? "" : " (not clickable)"));
            // A tap may start a run that listens to the off-body sensor anew; it reports again.
            host.setOnWrist(true);
            Host.idle(Duration.ofSeconds(1));
            printStarted(host);
            answerPermissions(host, activity);
        }
    }

    /** The first visible view whose text is the given one, or a number picker showing it next to its value. */
    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || view instanceof NumberPicker && pickerStep((NumberPicker) view, text) != 0) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** -1 when the picker shows the text above its value, 1 below it, else 0. */
    private static int pickerStep(NumberPicker picker, String text) {
        String[] shown = picker.getDisplayedValues();
        for (int step = -1; step <= 1; step += 2) {
            int value = picker.getValue() + step;
            if (value >= picker.getMinValue() && value <= picker.getMaxValue()
                    && text.equals(shown == null ? String.valueOf(value) : shown[value - picker.getMinValue()])) return step;
        }
        return 0;
    }

    /**
     * Taps the view as a finger would: a number picker on the row that shows the text, a list row
     * through its list, else the view or its nearest clickable ancestor.
     */
    private static boolean click(View view, String text) {
        if (view instanceof NumberPicker) {
            float x = view.getWidth() / 2f, y = view.getHeight() * (3 + 2 * pickerStep((NumberPicker) view, text)) / 6f;
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            boolean tapped = view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
            // The picker scrolls to the tapped value as the display draws its frames; each frame
            // moves the scroll on (Robolectric draws none).
            for (int frame = 0; frame < 60; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                view.computeScroll();
            }
            return tapped;
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) return v.performClick();
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
        }
        return false;
    }

    /**
     * Answers the activity's last permission request as the user would on the system dialog, when
     * the data file gives "permission_answer" ("grant" or "deny"); each request once.
     */
    private static void answerPermissions(Host host, Activity activity) {
        String answer = host.data.optString("permission_answer", null);
        ShadowActivity.PermissionsRequest request = activity == null ? null : shadowOf(activity).getLastRequestedPermission();
        if (answer == null || request == null || request == answered) return;
        answered = request;
        printStarted(host);
        boolean grant = "grant".equals(answer);
        if (grant) shadowOf(host.app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        System.out.println("[permission] " + String.join(" ", request.requestedPermissions) + (grant ? " granted" : " denied"));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        Host.idle(Duration.ofSeconds(1));
    }

    /** Prints the activities started since the last call, from a screen or from the application. */
    private static void printStarted(Host host) {
        for (Intent next; (next = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            Bundle extras = next.getExtras();
            System.out.println("[started] " + (next.getComponent() != null ? next.getComponent().getClassName() : next.getAction())
                    + (next.getData() != null ? " " + next.getData() : "")
                    + (extras != null && !extras.keySet().isEmpty() ? " " + extras : ""));
        }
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
