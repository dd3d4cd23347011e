package com.torsazo.health.common.data.pojo;

import java.util.Calendar;

/**
 * Heart-rate figures derived from the owner's profile.
 */
public class HeartRateQuery {
    /**
     * 220 minus the age; zero when the age is unknown, so callers use their fallback.
     */
    public int maxHeartRate;

    public static HeartRateQuery create(int age, int gender, int height, int weight) {
        HeartRateQuery query = new HeartRateQuery();
        query.maxHeartRate = age > 0 ? 220 - age : 0;
        return query;
    }

    /**
     * Full years from the birthday (ms) to now; zero when the birthday is unknown (zero or less).
     */
    public static int calculateAge(long birthday) {
        if (birthday <= 0) {
            return 0;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(birthday);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return Math.max(age, 0);
    }
}
