package com.torsazo.ticwear.heartrate;

/** Data files for the tests, in the start's format (see stubs/data/default.json). */
final class Data {
    static final String DEFAULT = "{\"permissions\":[\"android.permission.BODY_SENSORS\"],"
            + "\"settings\":{\"gdpr/data_hrm\":\"1\",\"app_ctrl/background_hrm\":\"1\",\"app_ctrl/heart_health_feature\":\"1\","
            + "\"account/age\":\"30\"}}";
}
