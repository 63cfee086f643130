/*
 * Fixed set of four abandonment causes; the constants carry no data or behavior.
 */
package com.zenrovel.nest;

public enum AbandonCause {
    HEART_BROKEN, COMMAND, MISSING, KING_SLAIN
}
