package com.torsazo.ticwear.heartrate.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.SparseArray;

import app.util.MaxHeartRate;
import app.util.TimeUtils;
import lib.common.health.data.model.HeartRateWarning;
import lib.core.health.common.arch.Command;
import lib.core.health.common.arch.LiveData;
import lib.core.health.common.arch.MutableLiveData;
import lib.core.health.common.arch.Observer;
import lib.core.health.stats.data.day.DayStats;
import lib.core.heart.data.model.DayRecord;
import lib.core.heart.data.model.HeartRateRecord;
import lib.core.heart.data.model.HourStats;
import lib.core.heart.data.model.RangeRecord;

import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.health.common.data.pojo.HeartRateRange;
import com.torsazo.health.common.hds.HdsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * The app's store of heart-rate history, warnings, heart-health events and limits, kept in its own
 * SQLite database as rows of (type code, start, end, value text). Rows arrive through saveValue:
 * the health data service's answers to query, live samples, limits set in the settings and
 * recorded warnings. The query methods block; callers run them on a background thread.
 */
public class HeartRateRepository {

    /**
     * Gets the days of step counts every time they change; the first call comes on subscribe.
     */
    public interface DaysCallback {
        void onDaysChanged(LiveData<SparseArray<DayStats>> liveData, SparseArray<DayStats> days);
    }

    private static final String TABLE = "records";
    /** Type code of the upload time row; DataType codes start at 1. */
    private static final int TYPE_UPLOAD_TIME = 0;
    private static final int DAYS_OBSERVED = 7;

    private static HeartRateRepository instance;

    private final Context context;
    private final SQLiteOpenHelper helper;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler workHandler;
    private final MutableLiveData<SparseArray<DayStats>> days = new MutableLiveData<>();
    /** Limit type code -> stored limits by start time, loaded once per type. */
    private final SparseArray<TreeMap<Long, Integer>> limits = new SparseArray<>();

    private HeartRateRepository(Context context) {
        this.context = context;
        this.helper = new SQLiteOpenHelper(context, "heart_rate.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " type INTEGER NOT NULL, start_time INTEGER NOT NULL, end_time INTEGER NOT NULL,"
                    + " value TEXT, UNIQUE (type, start_time, end_time))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        HandlerThread thread = new HandlerThread("hr.repository");
        thread.start();
        workHandler = new Handler(thread.getLooper());
        days.setValue(new SparseArray<>());
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new HeartRateRepository(context.getApplicationContext());
            // Fills the limit cache off the main thread, which reads it.
            instance.workHandler.post(instance::loadLimits);
        }
    }

    public static HeartRateRepository getInstance() {
        return instance;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public Handler getWorkHandler() {
        return workHandler;
    }

    /**
     * Asks the health data service for its stored rows of that type and window. It answers
     * through saveValue later; this does not block.
     */
    public void query(long start, long end, DataType type) {
        HdsService.getInstance(context).query(start, end, type);
    }

    public void flush() {
        HdsService.getInstance(context).flush();
    }

    /**
     * The one way rows are written. A row with the same type, start and end is overwritten, so
     * repeated answers do not pile up. Heart-rate rows have start = end = the sample time and the
     * rate as decimal text; limits the limit as decimal text.
     */
    public void saveValue(long start, long end, String value, DataType type) {
        write(type.getTypeCode(), start, end, value);
        if (isLimit(type.getTypeCode())) {
            synchronized (this) {
                limitsOf(type.getTypeCode()).put(start, parseInt(value));
            }
        }
    }

    /**
     * Stores a warning of the limit typeCode over start..end. Its value is read back as the
     * highest stored rate in the span for upper limits and the lowest for the lower limit.
     */
    public void recordWarning(long start, long end, String typeCode) {
        saveValue(start, end, typeCode, DataType.HeartRateWarning);
    }

    /**
     * Called when new rows have arrived from the health data service: keeps the upload time and
     * tells the day observers.
     */
    public void notifyChanged() {
        long now = System.currentTimeMillis();
        helper.getWritableDatabase().delete(TABLE, "type = ?", new String[] {String.valueOf(TYPE_UPLOAD_TIME)});
        write(TYPE_UPLOAD_TIME, now, now, String.valueOf(now));
        workHandler.post(this::loadDays);
    }

    private void write(int type, long start, long end, String value) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("value", value);
        String[] key = {String.valueOf(type), String.valueOf(start), String.valueOf(end)};
        if (db.update(TABLE, values, "type = ? AND start_time = ? AND end_time = ?", key) == 0) {
            values.put("type", type);
            values.put("start_time", start);
            values.put("end_time", end);
            db.insert(TABLE, null, values);
        }
    }

    /** Last upload time in ms; 0 when there was none. */
    public long getUploadTime() {
        try (Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT MAX(start_time) FROM " + TABLE + " WHERE type = ?",
                new String[] {String.valueOf(TYPE_UPLOAD_TIME)})) {
            return c.moveToFirst() ? c.getLong(0) : 0L;
        }
    }

    /** Heart-rate records in start..end, ascending by time; never null. */
    public List<HeartRateRecord> queryHeartRates(long start, long end) {
        return queryRecords(start, end, "ASC", -1);
    }

    /** The newest heart-rate record in start..end, or null. */
    public HeartRateRecord queryLatest(long start, long end) {
        List<HeartRateRecord> records = queryRecords(start, end, "DESC", 1);
        return records.isEmpty() ? null : records.get(0);
    }

    /** Records of the day that starts at the given second. */
    public List<HeartRateRecord> queryDayRecords(int day) {
        long start = TimeUnit.SECONDS.toMillis(day);
        return queryHeartRates(start, start + TimeUnit.DAYS.toMillis(1) - 1);
    }

    private List<HeartRateRecord> queryRecords(long start, long end, String order, int limit) {
        List<HeartRateRecord> records = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT value, start_time FROM " + TABLE + " WHERE type = ? AND start_time >= ? AND start_time <= ?"
                    + " ORDER BY start_time " + order + (limit > 0 ? " LIMIT " + limit : ""),
                new String[] {String.valueOf(DataType.HeartRate.getTypeCode()), String.valueOf(start), String.valueOf(end)})) {
            while (c.moveToNext()) {
                records.add(new HeartRateRecord(Float.parseFloat(c.getString(0)), c.getLong(1)));
            }
        }
        return records;
    }

    /** Resting spans (the Motion rows) overlapping start..end; never null. */
    public List<HeartRateRange> queryRanges(long start, long end) {
        List<HeartRateRange> ranges = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT start_time, end_time FROM " + TABLE + " WHERE type = ? AND end_time >= ? AND start_time <= ?"
                    + " ORDER BY start_time",
                new String[] {String.valueOf(DataType.Motion.getTypeCode()), String.valueOf(start), String.valueOf(end)})) {
            while (c.moveToNext()) {
                ranges.add(new HeartRateRange(c.getLong(0), c.getLong(1)));
            }
        }
        return ranges;
    }

    /**
     * Heart-health events in start..end, ascending. The row value is the result code; the event's
     * rate is the latest stored heart rate up to its end (0 when none).
     */
    public List<HourStats> queryHourStats(long start, long end) {
        List<HourStats> stats = new ArrayList<>();
        String heartRate = String.valueOf(DataType.HeartRate.getTypeCode());
        try (Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT h.value, h.start_time, (SELECT r.value FROM " + TABLE + " r WHERE r.type = ?"
                    + " AND r.start_time <= h.end_time ORDER BY r.start_time DESC LIMIT 1)"
                    + " FROM " + TABLE + " h WHERE h.type = ? AND h.start_time >= ? AND h.start_time <= ?"
                    + " ORDER BY h.start_time",
                new String[] {heartRate, String.valueOf(DataType.HeartHealth.getTypeCode()),
                    String.valueOf(start), String.valueOf(end)})) {
            while (c.moveToNext()) {
                long time = c.getLong(1);
                int hour = (int) ((time - TimeUtils.startOfDayMillis(time)) / TimeUnit.HOURS.toMillis(1));
                stats.add(new HourStats(parseInt(c.getString(0)), time, c.isNull(2) ? 0 : parseInt(c.getString(2)), hour));
            }
        }
        return stats;
    }

    /** Warnings starting in start..end, newest first; never null. */
    public List<HeartRateWarning> queryWarnings(long start, long end) {
        return queryWarnings("w.start_time >= ? AND w.start_time <= ?", String.valueOf(start), String.valueOf(end));
    }

    /** The warning with that id, or null. */
    public HeartRateWarning queryWarning(int id) {
        List<HeartRateWarning> warnings = queryWarnings("w._id = ?", String.valueOf(id));
        return warnings.isEmpty() ? null : warnings.get(0);
    }

    private List<HeartRateWarning> queryWarnings(String where, String... args) {
        String rates = " FROM " + TABLE + " r WHERE r.type = ? AND r.start_time >= w.start_time AND r.start_time <= w.end_time)";
        String[] params = new String[3 + args.length];
        params[0] = String.valueOf(DataType.HeartRate.getTypeCode());
        params[1] = params[0];
        params[2] = String.valueOf(DataType.HeartRateWarning.getTypeCode());
        System.arraycopy(args, 0, params, 3, args.length);
        List<HeartRateWarning> warnings = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT w._id, w.value, w.start_time, w.end_time, (SELECT MAX(CAST(r.value AS REAL))" + rates
                    + ", (SELECT MIN(CAST(r.value AS REAL))" + rates
                    + " FROM " + TABLE + " w WHERE w.type = ? AND " + where + " ORDER BY w.start_time DESC",
                params)) {
            while (c.moveToNext()) {
                HeartRateWarning warning = new HeartRateWarning();
                warning.id = c.getInt(0);
                warning.type = parseInt(c.getString(1));
                warning.startTime = c.getLong(2);
                warning.endTime = c.getLong(3);
                int extreme = warning.type == DataType.HeartRateWarningRestLowerLimit.getTypeCode() ? 5 : 4;
                warning.value = Math.round(c.getFloat(extreme));
                warnings.add(warning);
            }
        }
        return warnings;
    }

    /** Warnings starting in start..end as day records, newest first; never null. */
    public List<DayRecord> queryDays(long start, long end) {
        List<DayRecord> records = new ArrayList<>();
        for (HeartRateWarning warning : queryWarnings(start, end)) {
            records.add(toDayRecord(warning));
        }
        return records;
    }

    /** The newest warning of the day that starts at the given second, or null. */
    public DayRecord queryDay(int day) {
        long start = TimeUnit.SECONDS.toMillis(day);
        List<HeartRateWarning> warnings = queryWarnings(start, start + TimeUnit.DAYS.toMillis(1) - 1);
        return warnings.isEmpty() ? null : toDayRecord(warnings.get(0));
    }

    private static DayRecord toDayRecord(HeartRateWarning warning) {
        DayRecord record = new DayRecord();
        record.warningId = warning.id;
        record.type = warning.type;
        record.value = warning.value;
        record.startTime = warning.startTime;
        record.endTime = warning.endTime;
        record.day = (int) TimeUnit.MILLISECONDS.toSeconds(TimeUtils.startOfDayMillis(warning.startTime));
        return record;
    }

    /**
     * Delivers the step counts of the last days, keyed by start of day in seconds, now and after
     * each notifyChanged. Disposing the command stops the callbacks.
     */
    public Command observeDays(DaysCallback callback) {
        Observer<SparseArray<DayStats>> observer = value -> callback.onDaysChanged(days, value);
        days.addListener(observer);
        workHandler.post(this::loadDays);
        return Command.of(() -> days.removeListener(observer));
    }

    private void loadDays() {
        long start = TimeUtils.startOfDayMillis(System.currentTimeMillis()) - TimeUnit.DAYS.toMillis(DAYS_OBSERVED - 1);
        SparseArray<DayStats> result = new SparseArray<>();
        try (Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT start_time, end_time, value FROM " + TABLE + " WHERE type = ? AND start_time >= ?"
                    + " ORDER BY start_time",
                new String[] {String.valueOf(DataType.DeltaStep.getTypeCode()), String.valueOf(start)})) {
            while (c.moveToNext()) {
                int day = (int) TimeUnit.MILLISECONDS.toSeconds(TimeUtils.startOfDayMillis(c.getLong(0)));
                if (result.get(day) == null) {
                    result.put(day, new DayStats(day));
                }
                result.get(day).steps.add(new RangeRecord(c.getLong(0), c.getLong(1), parseInt(c.getString(2))));
            }
        }
        mainHandler.post(() -> days.setValue(result));
    }

    public int getRestingHrUpper(long start, long end) {
        return getLimitValue(DataType.HeartRateWarningRestUpperLimit.getTypeCode(), start, end);
    }

    public int getRestingHrLower(long start, long end) {
        return getLimitValue(DataType.HeartRateWarningRestLowerLimit.getTypeCode(), start, end);
    }

    public int getFitnessHrmUpper(long start, long end) {
        return getLimitValue(DataType.HeartRateWarningFitnessUpperLimit.getTypeCode(), start, end);
    }

    /**
     * The newest limit of that type code set in start..end, from the cache. Without one: 120 for
     * the resting upper limit, 40 for the resting lower limit, the age-based maximum for fitness.
     */
    public synchronized int getLimitValue(int typeCode, long start, long end) {
        Map.Entry<Long, Integer> limit = limitsOf(typeCode).subMap(start, true, end, true).lastEntry();
        if (limit != null) {
            return limit.getValue();
        }
        if (typeCode == DataType.HeartRateWarningRestUpperLimit.getTypeCode()) {
            return 120;
        } else if (typeCode == DataType.HeartRateWarningRestLowerLimit.getTypeCode()) {
            return 40;
        } else if (typeCode == DataType.HeartRateWarningFitnessUpperLimit.getTypeCode()) {
            return MaxHeartRate.maxHeartRate(context);
        }
        return 0;
    }

    private static boolean isLimit(int typeCode) {
        return typeCode == DataType.HeartRateWarningRestUpperLimit.getTypeCode()
            || typeCode == DataType.HeartRateWarningRestLowerLimit.getTypeCode()
            || typeCode == DataType.HeartRateWarningFitnessUpperLimit.getTypeCode();
    }

    private synchronized void loadLimits() {
        limitsOf(DataType.HeartRateWarningRestUpperLimit.getTypeCode());
        limitsOf(DataType.HeartRateWarningRestLowerLimit.getTypeCode());
        limitsOf(DataType.HeartRateWarningFitnessUpperLimit.getTypeCode());
    }

    private TreeMap<Long, Integer> limitsOf(int typeCode) {
        TreeMap<Long, Integer> values = limits.get(typeCode);
        if (values == null) {
            values = new TreeMap<>();
            try (Cursor c = helper.getReadableDatabase().rawQuery(
                    "SELECT start_time, value FROM " + TABLE + " WHERE type = ?",
                    new String[] {String.valueOf(typeCode)})) {
                while (c.moveToNext()) {
                    values.put(c.getLong(0), parseInt(c.getString(1)));
                }
            }
            limits.put(typeCode, values);
        }
        return values;
    }

    private static int parseInt(String value) {
        return Math.round(Float.parseFloat(value));
    }
}
