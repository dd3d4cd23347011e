package com.torsazo.health.common.data.pojo;

/**
 * Kinds of data the health data service keeps. The codes are stable: they travel in intents,
 * stored rows and requests to the service.
 */
public enum DataType {
    HeartRate(1),
    Motion(2),
    DeltaStep(3),
    HeartRateWarning(4),
    HeartRateWarningFitnessUpperLimit(5),
    HeartRateWarningRestUpperLimit(6),
    HeartRateWarningRestLowerLimit(7),
    HeartHealth(8);

    private final int typeCode;

    DataType(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return typeCode;
    }
}
