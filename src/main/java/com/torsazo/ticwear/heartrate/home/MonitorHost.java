/*
 * Host contract gating automatic measurement on foreground state and the auto-monitor setting.
 */
package com.torsazo.ticwear.heartrate.home;

public interface MonitorHost {
    boolean isAutoMonitorEnabled();
    boolean isForeground();
}
