package app.util;

import android.content.Context;

import com.torsazo.health.common.data.pojo.HeartRateQuery;
import com.torsazo.wear.info.DeviceInfo;

public class MaxHeartRate {
    public static int maxHeartRate(Context context) {
        DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
        int age = HeartRateQuery.calculateAge(deviceInfo.getBirthday());
        // when age is invalid or not set yet, use default one
        if (age <= 0) {
            age = 25;
        }

        // With the default age of 25 this gives 195.
        return 220 - age;
    }
}
