package com.zenrovel.nest;

/**
 * The nest's temperature gauge, from cold to hot.
 */
public enum NestTemp {
    /**
     * The coldest reading.
     */
    COLD,
    WARM,
    HOT
}
