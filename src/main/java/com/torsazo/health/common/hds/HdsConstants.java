package com.torsazo.health.common.hds;

/**
 * Names and codes shared with the health data service.
 */
public class HdsConstants {

    public static final String LOG_TAG = "hds";

    /** Message codes after 1 (request updates) and 2 (cancel updates). */
    public static final int MSG_QUERY = 3;
    public static final int MSG_FLUSH = 4;

    /** The service lacks the body sensors permission. */
    public static final int ERROR_NO_PERMISSION = 1;
    /** A detection run ended without a finding. */
    public static final int ERROR_NO_RESULT = 2;
}
