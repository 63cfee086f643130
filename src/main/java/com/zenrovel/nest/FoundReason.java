package com.zenrovel.nest;

/**
 * How a nest was founded.
 */
public enum FoundReason {
    /**
     * Founding reason recorded for a nest: automatic, by command, or for testing.
     */
    AUTO,
    COMMAND,
    TEST
}
