/*
 * Declares a single no-argument refresh callback for the heart-rate home screen.
 */
package com.torsazo.ticwear.heartrate.home;

public interface HeartHomeCallback {

    void refresh();
}
