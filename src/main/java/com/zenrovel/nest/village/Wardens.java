package com.zenrovel.nest.village;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.entity.JailerZombie;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.secret.Chronicle;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Warden: one jailer for the whole nest, kept at the pens. He is only
 * wanted once the pens are ready, and a killed Warden stays away for
 * {@link #RETURN_DAYS} days before another may arrive.
 */
public final class Wardens {

    /** The Warden's kind id. */
    public static final String KIND = "zenrovel:jailer#-";

    /**
     * Prefix that every jailer variant id starts with; isWarden appends "#" so a kind like
     * "zenrovel:jailerx" does not match.
     */
    private static final String TYPE = "zenrovel:jailer";

    /** The days a killed Warden stays away before another may arrive. */
    public static final int RETURN_DAYS = 3;

    private Wardens() {
    }

    /** Whether Warden arrivals are enabled. */
    public static boolean on() {
        return SZConfig.wardenArrivals();
    }

    /** The kind id, against {@link #KIND} or any jailer variant (string-shaped
     * because the store keeps kinds as strings). */
    public static boolean isWarden(String kind) {
        // Throws on a null kind, so every store passed in must hold non-null kinds.
        return kind.equals(KIND) || kind.startsWith(TYPE + "#");
    }

    /** How many Wardens the nest holds: live, sleeping and virtual ones all
     * count. */
    public static int count(Nest nest, NestBank bank) {
        int n = 0;
        for (var e : nest.live) {
            if (isWarden(e.kind)) {
                n++;
            }
        }
        for (var s : bank.sleepers) {
            if (isWarden(s.kind)) {
                n++;
            }
        }
        for (var e : nest.virtual.object2IntEntrySet()) {
            if (isWarden(e.getKey())) {
                // Negative virtual tallies are clamped to zero so a bad entry cannot cancel out
                // real Wardens.
                n += Math.max(0, e.getIntValue());
            }
        }
        return n;
    }

    /** Whether the nest may have a Warden at all: arrivals on, an ACTIVE,
     * undissolved nest, and the pens ready. */
    public static boolean ready(Nest nest) {
        return on()
                && nest.state == NestState.ACTIVE
                && !nest.dissolved
                && VillageRaids.pensReady(nest);
    }

    /** A ready nest with no Warden in it. */
    public static boolean held(Nest nest, NestBank bank) {
        return ready(nest) && count(nest, bank) == 0;
    }

    /** Whether a replacement may arrive on this day: never died, or died at
     * least {@link #RETURN_DAYS} days ago. */
    public static boolean due(Nest nest, long day) {
        // -1 marks a nest whose Warden has never died. Example: died on day 10, so day 12 gives 2
        // (not due) and day 13 gives 3 (due).
        return nest.village.wardenDied == -1L
                || day - nest.village.wardenDied >= RETURN_DAYS;
    }

    /** Stamps the Warden's death day and records it in the chronicle, naming
     * the killer when there is one. */
    public static void died(ServerLevel level, Nest nest, @Nullable Player killer) {
        // The death day is stamped before the chronicle check, so the return delay applies even
        // when rewards or the chronicle are off.
        nest.village.wardenDied = ModDays.day(level);
        if (SZConfig.rewards() && Chronicle.on()) {
            // An empty name stands for a death with no killing player.
            Chronicle.note(level, nest, "warden_died", 0, 0,
                    killer != null ? killer.m_6302_() : "");
        }
        ZenroVel.LOGGER.info("Nest {}: its Warden was killed; the pens' gates open", nest.id);
    }

    /** Records a new Warden's arrival. */
    public static void arrived(Nest nest, long day) {
        ZenroVel.LOGGER.info("Nest {}: the Warden arrived", nest.id);
        if (SZConfig.rewards()) {
            Chronicle.note(nest, day, "warden_new", 0, 0, "");
        }
    }

    /** Whether the nest has a Warden anywhere. */
    public static boolean home(ServerLevel level, Nest nest, NestBank bank) {
        return count(nest, bank) > 0;
    }

    /** Where the Warden stands: the front of the pens, or null before the
     * pens are done. */
    @Nullable
    public static BlockPos post(Nest nest, @Nullable NestLayout guide) {
        Pens p = Pens.of(nest, guide);
        // Both a missing pens layout and unfinished pens yield null, so callers must handle a
        // Warden with no post.
        return p != null && p.done(nest) ? p.front() : null;
    }

    /** The first living, loaded Warden within {@code within} of {@code near},
     * or null. */
    @Nullable
    public static Mob live(ServerLevel level, Nest nest, Vec3 near, double within) {
        for (var e : nest.live) {
            // Only entities that resolve to a JailerZombie in this level count, so an unloaded or
            // replaced entity with the same uuid is skipped.
            if (isWarden(e.kind) && level.m_8791_(e.uuid) instanceof JailerZombie w
                    && w.m_6084_() && w.m_20182_().m_82554_(near) <= within) {
                return w;
            }
        }
        return null;
    }
}
