package com.torsazo.ticwear.heartrate.data;

import com.torsazo.ticwear.heartrate.repository.HeartRateRepository;

/**
 * Limits and warnings by DataType code, kept in {@link HeartRateRepository}.
 */
public class HeartRateManager {
    private static final HeartRateManager instance = new HeartRateManager();

    public static HeartRateManager getInstance() {
        return instance;
    }

    /** The limit of that type in force in start..end, or its default. */
    public int getLimitValue(int typeCode, long start, long end) {
        return HeartRateRepository.getInstance().getLimitValue(typeCode, start, end);
    }

    public void recordWarning(long start, long end, String typeCode) {
        HeartRateRepository.getInstance().recordWarning(start, end, typeCode);
    }
}
