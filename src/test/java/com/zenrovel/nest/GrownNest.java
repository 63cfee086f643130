package com.zenrovel.nest;

import com.zenrovel.HostTest;
import com.zenrovel.nest.site.SiteFinder;

/**
 * A nest reached as an operator reaches one on the stand-in's flat world: it has no hillside for
 * {@code nest here}, so {@code nest found} is run away from spawn (it settles on a sunken site),
 * then the nest is grown and dug from the console.
 */
public abstract class GrownNest extends HostTest {
    /** Founds, grows {@code days} days and digs the nest; the console player cannot be killed by it. */
    public static Nest grow(int... days) {
        player().m_150110_().f_35934_ = true;
        // This is the far spot where FoundingJobTest shows the player anchoring a search.
        run("tp @s 300 64 300");
        // A search that met unloaded chunks on a busy machine founds nothing: it is run again.
        for (int a = 0; a < 4 && NestManager.nests(level()).isEmpty(); a++) {
            run("zenrovel nest found");
            // Each try waits up to 6000 single ticks, with four tries in all.
            for (int k = 0; SiteFinder.busy() && k < 6000; k++) {
                tick(1);
            }
        }
        // This throws if every try founded nothing, and it assumes the level holds no other nest.
        Nest n = NestManager.nests(level()).get(0);
        for (int d : days) {
            run("zenrovel nest grow " + n.id + " " + d);
        }
        run("zenrovel nest materialize " + n.id);
        return n;
    }

    /** Puts the player on the surface at the given offset from the nest's gate. */
    public static void standAt(Nest n, int dx, int dz) {
        // Y is always 64, whatever the gate's own height.
        run("tp @s " + (n.gate().m_123341_() + dx) + " 64 " + (n.gate().m_123343_() + dz));
    }
}
