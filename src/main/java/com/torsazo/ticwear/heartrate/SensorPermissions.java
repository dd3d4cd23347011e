/*
 * Shared constant holding the single body-sensor permission string used in permission requests.
 */
package com.torsazo.ticwear.heartrate;

public interface SensorPermissions {
   String[] BODY_SENSORS_PERMISSION = {"android.permission.BODY_SENSORS"};
}
