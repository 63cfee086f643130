package com.zenrovel.merc;

import com.zenrovel.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The banner raised by a Standard-Bearer or Blimey while its company is fighting, and what it does for
 * the mercs of the same owner near it.
 */
public final class Standards {
    /**
     * How many game ticks after its base's last fight a bearer keeps calling itself in a fight.
     */
    public static final int FIGHT_MEMORY = 200;

    public static final double RALLY_NEAR = 6.0;

    /** Radius around the bearer searched for fighting mercs in {@link #rally}. */
    public static final double RALLY_FROM = 24.0;

    public static final int RAISE_EVERY = 10;

    private Standards() {}

    /**
     * Raises or lowers the bearer's banner with the fight, and plays its sound when it goes up.
     */
    public static void tick(Mercenary bearer, ServerLevel level) {
        // A bearer that cannot act or is asleep never counts as fighting, even with a live target
        // or a recent base fight.
        boolean fight = bearer.canAct()
            && !bearer.m_5803_()
            && (live(bearer.m_5448_()) || level.m_46467_() - Mercenary.baseFightAt(bearer.base()) <= FIGHT_MEMORY);
        // Only a change of state goes on, so the sound and the count fire once per raise, not
        // every tick.
        if (fight == bearer.flag(Mercenary.FLAG_BANNER)) {
            return;
        }
        bearer.setFlag(Mercenary.FLAG_BANNER, fight);
        // Stamping the change time makes every cached lookup from this tick or earlier stale on
        // its next read.
        changedAt = level.m_46467_();
        if (fight) {
            raised++;
            if (bearer.kind() == MercKind.BLIMEY) {
                bearer.m_5496_(ModSounds.MERC_BEAT.get(), 1.0F, 1.0F);
                Hype.rose(bearer, level.m_46467_());
            } else {
                bearer.m_5496_(ModSounds.MERC_BANNER.get(), 1.0F, 0.8F);
            }
        }
    }

    /** A Standard-Bearer and a Blimey both raise a banner. */
    public static boolean raises(MercKind kind) {
        return kind == MercKind.STANDARD_BEARER || kind == MercKind.BLIMEY;
    }

    private static boolean live(@Nullable LivingEntity e) {
        return e != null && e.m_6084_() && !e.m_213877_();
    }

    /**
     * How many game ticks a merc reuses its last banner lookup.
     */
    public static final int CACHE = 20;

    /** Game time at which a banner last rose or fell, anywhere. Lookups stamped before this are stale. */
    private static long changedAt = Long.MIN_VALUE / 4;

    /**
     * Whether the merc is under a raised banner of its own company. On the server the answer is cached
     * on the merc; elsewhere it is the merc's own flag.
     */
    public static boolean under(Mercenary merc) {
        if (!(merc.m_9236_() instanceof ServerLevel level)) {
            return merc.flag(Mercenary.FLAG_BANNER);
        }
        long now = level.m_46467_();
        // Refresh when the lookup is CACHE ticks old, when time has gone backwards, or when any
        // banner rose or fell at or after the lookup, so a change is seen at once.
        if (now - merc.bannerLookAt >= CACHE || now < merc.bannerLookAt || merc.bannerLookAt <= changedAt) {
            merc.bannerLookAt = now;
            merc.bannerNear = look(level, merc);
        }
        return merc.bannerNear;
    }

    /** Whether the merc raises a banner itself or stands within banner range of a raised one of the same owner. */
    private static boolean look(ServerLevel level, Mercenary merc) {
        java.util.UUID owner = merc.ownerId().orElse(null);
        // A merc with no owner, or a dead one, is never under a banner.
        if (owner == null || !merc.m_6084_()) {
            return false;
        }
        double r = com.zenrovel.SZConfig.mercsBannerRange();
        // A raising merc under its own raised banner answers without searching the registry.
        if (raises(merc.kind()) && merc.flag(Mercenary.FLAG_BANNER)) {
            return true;
        }
        for (MercRegistry.Record rec : MercRegistry.of(level).of(owner)) {
            if (!raises(rec.kind)) {
                continue;
            }
            // Range is compared squared, so with a configured range of 8 a bearer up to 64 squared
            // blocks away counts.
            if (level.m_8791_(rec.id) instanceof Mercenary bearer
                && bearer.m_6084_() && bearer.flag(Mercenary.FLAG_BANNER)
                && bearer.m_20280_(merc) <= r * r) {
                return true;
            }
        }
        return false;
    }

    /**
     * The multiplier a banner gives the merc, from the configured percentage bonus.
     */
    public static float factor(Mercenary merc) {
        int bonus = com.zenrovel.SZConfig.mercsBannerBonus();
        // A bonus of 25 gives 1.25; zero or negative gives 1.0 and skips the lookup.
        return bonus > 0 && under(merc) ? 1.0F + bonus / 100.0F : 1.0F;
    }

    /**
     * The average position of the other living, able mercs of the bearer's owner within
     * {@link #RALLY_FROM} that have a live target, or {@code null} if there are none.
     */
    @Nullable
    public static Vec3 rally(Mercenary bearer) {
        java.util.UUID owner = bearer.ownerId().orElse(null);
        if (owner == null) {
            return null;
        }
        double x = 0;
        double y = 0;
        double z = 0;
        int n = 0;
        // The search box is the bearer's bounds grown by RALLY_FROM on every side, so its corners
        // reach farther than that radius.
        for (Mercenary m : bearer.m_9236_().m_6443_(Mercenary.class, bearer.m_20191_().m_82400_(RALLY_FROM),
            o -> o != bearer
                && o.m_6084_()
                && o.canAct()
                && owner.equals(o.ownerId().orElse(null))
                && live(o.m_5448_()))) {
            x += m.m_20185_();
            y += m.m_20186_();
            z += m.m_20189_();
            n++;
        }
        // The average of, say, two mercs at x 0 and x 10 is x 5; with none there is no rally
        // point.
        return n == 0 ? null : new Vec3(x / n, y / n, z / n);
    }

    /**
     * Whether the merc holds its ground, which it does while under a banner.
     */
    public static boolean holds(Mercenary merc) {
        return under(merc);
    }

    /**
     * True while the Medic is above {@link #MEDIC_FLEES_BELOW} of its health and under a banner.
     */
    public static boolean medicStays(Mercenary medic) {
        // A Medic at exactly a quarter of its health no longer stays.
        return medic.m_21223_() > medic.m_21233_() * MEDIC_FLEES_BELOW && under(medic);
    }

    /**
     * Fraction of its maximum health at or below which the Medic no longer stays.
     */
    public static final float MEDIC_FLEES_BELOW = 0.25F;

    /** How many times a banner has been raised. */
    public static int raised;
}
