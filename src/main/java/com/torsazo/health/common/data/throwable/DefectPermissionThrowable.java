package com.torsazo.health.common.data.throwable;

/**
 * A sensor could not be used; hasPermission false means BODY_SENSORS is missing.
 */
public class DefectPermissionThrowable extends Exception {
    public final boolean hasPermission;

    public DefectPermissionThrowable(boolean hasPermission) {
        super("hasPermission=" + hasPermission);
        this.hasPermission = hasPermission;
    }
}
