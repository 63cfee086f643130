package com.zenrovel.nest;

/** The outcome of a single nest operation. */
public enum OpResult {
    /**
     * Result of one nest operation: applied, already done, skipped, blocked by a hazard, or to be
     * retried.
     */
    APPLIED,
    ALREADY,
    SKIP,
    HAZARD,
    RETRY
}
