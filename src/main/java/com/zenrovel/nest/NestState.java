package com.zenrovel.nest;

/**
 * The nest lifecycle — founding → active → abandoned. Dissolution is a separate flag on
 * {@link Nest}.
 */
public enum NestState {
    /**
     * Founding, the first stage.
     */
    FOUNDING,
    ACTIVE,
    ABANDONED
}
