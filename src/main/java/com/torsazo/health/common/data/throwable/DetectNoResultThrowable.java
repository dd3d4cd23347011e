package com.torsazo.health.common.data.throwable;

/**
 * A heart-health detection ended without a finding.
 */
public class DetectNoResultThrowable extends Exception {
}
