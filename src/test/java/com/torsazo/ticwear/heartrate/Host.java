package com.torsazo.ticwear.heartrate;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import stub.hds.StubDataService;
import stub.settings.StubSettingsProvider;

/**
 * The host's part, as the watch would do it: installs the stand-in settings provider, binds the
 * health data service action to the stand-in service, seeds both from a data file, and plays the
 * device (permissions, charger, heart-rate sensor, the installed health app). Used by the start and by the tests.
 */
public final class Host {

    private static final String BIND_DATA_SERVICE = "com.torsazo.health.action.BIND_DATA_SERVICE";
    static final String HEALTH_APP = "com.torsazo.wear.health.aw";

    public final Application app = RuntimeEnvironment.getApplication();
    public final JSONObject data;
    private final Sensor heartSensor;
    private final Sensor offBodySensor;

    private Host(JSONObject data) throws Exception {
        this.data = data;
        freshStore();
        ProviderInfo info = new ProviderInfo();
        info.authority = StubSettingsProvider.AUTHORITY;
        Robolectric.buildContentProvider(StubSettingsProvider.class).create(info);
        StubSettingsProvider.seed(data);
        StubDataService.seed(data);

        ComponentName service = new ComponentName(app, StubDataService.class);
        IntentFilter filter = new IntentFilter(BIND_DATA_SERVICE);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, filter);
        StubDataService stub = Robolectric.setupService(StubDataService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(service, stub.onBind(new Intent(BIND_DATA_SERVICE)));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE, true);
        heartSensor = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
        offBodySensor = ShadowSensor.newInstance(Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(heartSensor);
        shadowOf(sensors).addSensor(offBodySensor);
        // The watch's own heart-health (RRI) sensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(69647));

        JSONArray granted = data.optJSONArray("permissions");
        for (int i = 0; granted != null && i < granted.length(); i++) {
            shadowOf(app).grantPermissions(granted.getString(i));
        }
        setCharging(data.optBoolean("charging", false));
        JSONObject healthApp = data.optJSONObject("health_app");
        if (healthApp != null) {
            installHealthApp(healthApp.optString("app.version", null), healthApp.optString("hr.version", null));
        }
    }

    /** Installs the health app that the version check reads, with its version meta-data. */
    public void installHealthApp(String version, String hrVersion) {
        PackageInfo info = new PackageInfo();
        info.packageName = HEALTH_APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = HEALTH_APP;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("app.version", version);
        info.applicationInfo.metaData.putString("hr.version", hrVersion);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Registers the stand-ins, seeded from the given JSON text. */
    public static Host start(String json) throws Exception {
        return new Host(new JSONObject(json));
    }

    /** Registers the stand-ins, seeded from a data file. */
    public static Host startFromFile(String path) throws Exception {
        return start(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public void grantSensorPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
    }

    /** The charger as the battery broadcast reports it. */
    public void setCharging(boolean charging) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        battery.putExtra(BatteryManager.EXTRA_STATUS,
                charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
        app.sendStickyBroadcast(battery);
        idle(Duration.ZERO);
    }

    /** One reading of the heart-rate sensor, to whoever listens to it. */
    public void heartBeat(float bpm) {
        SensorEvent event = SensorEventBuilder.newBuilder(heartSensor, new float[]{bpm})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(System.nanoTime()).build();
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(event, heartSensor);
    }

    /**
     * The off-body sensor's report: 1 on the wrist, 0 taken off. A real one reports when a listener
     * registers; the shadow one doesn't, so the host reports once the app listens.
     */
    public void setOnWrist(boolean onWrist) {
        SensorEvent event = SensorEventBuilder.newBuilder(offBodySensor, new float[]{onWrist ? 1f : 0f})
                .setTimestamp(System.nanoTime()).build();
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(event, offBodySensor);
    }

    /**
     * Gives this test's application its own, empty store and its own link to the data service:
     * the app keeps both in static singletons, which an earlier test in the same JVM leaves bound
     * to its application (its database rows, its stand-in service).
     */
    private void freshStore() throws Exception {
        for (Class<?> c : new Class<?>[]{com.torsazo.ticwear.heartrate.repository.HeartRateRepository.class,
                com.torsazo.health.common.hds.HdsService.class}) {
            java.lang.reflect.Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            Object instance = field.get(null);
            java.lang.reflect.Field context = c.getDeclaredField("context");
            context.setAccessible(true);
            // Kept when HeartRateApp made it for this very application: two would share one file.
            if (instance != null && context.get(instance) != app) {
                field.set(null, null);
            }
        }
        com.torsazo.ticwear.heartrate.repository.HeartRateRepository.init(app);
    }

    /**
     * Runs the main looper until the app's clock reads the given uptime. Running animations move
     * that clock on by their frames, so a long {@link #idle} overshoots; this keeps to the mark.
     */
    public static void idleUntil(long uptimeMillis) {
        while (SystemClock.uptimeMillis() < uptimeMillis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, uptimeMillis - SystemClock.uptimeMillis())));
        }
    }

    /**
     * Lets the main looper run for the given time, then gives the app's worker threads a moment to
     * post their results back and runs those too.
     */
    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
