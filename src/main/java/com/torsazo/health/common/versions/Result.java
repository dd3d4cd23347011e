/*
 * Outcomes of the version compatibility check between the health app and another app.
 */
package com.torsazo.health.common.versions;

public enum Result {
    Compatible,
    HealthLow,
    HealthMissing,
    OtherLow,
    OtherMissing,
}
