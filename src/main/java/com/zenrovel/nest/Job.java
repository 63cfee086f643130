/*
 * Enumerates job kinds, each with a lowercase key derived from its constant name.
 */
package com.zenrovel.nest;

import java.util.Locale;

public enum Job {
    GUARD, LOOKOUT, WORKER, KEEPER, THIEF, FORAGER, RECRUIT,
    RAIDER,
    SMITH, BUTCHER, SCRIBE,
    COWBOY, WARDEN,
    TRADE;

    /**
     * Locale.ROOT keeps keys locale-independent: GUARD gives "guard".
     */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }
}
