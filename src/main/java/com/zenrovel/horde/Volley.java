/*
 * Captains order ranged squad mates to rain arrows and spit on a 5-by-5 block square around a
 * player's position. consider picks eligible shooters and calls order, which stores one Order per
 * captain in PENDING and maps each shooter to it in BY_SHOOTER, then marks the square with red
 * dust and warns nearby players. onLevelTick redraws the square during the warning and fires a
 * round every SHOT_GAP ticks once fireAt is reached. It ends the order when shooters, rounds or
 * time run out. Arrow velocities come from lob, which solves the same drag-and-gravity step model
 * that fly simulates.
 */
package com.zenrovel.horde;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.entity.ArcherZombie;
import com.zenrovel.entity.SpitterZombie;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.warrior.CaptainOrders;
import com.zenrovel.warrior.WarriorState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Volley {

    public static final String ARROW_TAG = "SzVolley";
    public static final int HALF = 2;
    public static final double NEAR_CAPTAIN = 24;
    public static final double MIN_FLAT = 6, MAX_FLAT = 24;
    public static final double WARN_NEAR = 32;
    public static final int CHECK_EVERY = 20;
    public static final int SHOT_GAP = 5;
    public static final int DUST_EVERY = 5;
    public static final int FLIGHT_BASE = 30;
    public static final double DRAG = 0.99F, GRAVITY = 0.05F;
    private static final DustParticleOptions DUST =
            new DustParticleOptions(new Vector3f(0.78F, 0.06F, 0.05F), 1.4F);

    /**
     * One pending order per captain, keyed by its UUID; consider refuses a second order while one
     * exists.
     */
    private static final Map<UUID, Order> PENDING = new HashMap<>();
    /**
     * Maps each shooter to its order, and shooters skips any mob already here, so a mob serves one
     * order at a time; areaOf reads it too.
     */
    private static final Map<Mob, Order> BY_SHOOTER = new HashMap<>();

    /**
     * Running totals since the last clear, raised in order, loose and fire.
     */
    public static int orders, arrows, globs;

    public static long lastOrder = -1;

    public record Landing(Vec3 at, @Nullable UUID owner) {}

    public static final List<Landing> testLandings = new ArrayList<>();
    public static final List<Float> testHits = new ArrayList<>();

    /**
     * One volley in progress; its shooters list is a copy that the tick handler prunes, and shots
     * counts rounds fired.
     */
    private static final class Order {
        final ServerLevel level;
        final UUID captain;
        final Vec3 centre;
        /**
         * The block containing centre, whose integer corner point and dust use to build the
         * square.
         */
        final BlockPos feet;
        final List<Mob> shooters;
        final long orderedAt, fireAt;
        int shots;

        Order(ServerLevel level, Mob captain, Vec3 centre, List<Mob> shooters, long now) {
            this.level = level;
            this.captain = captain.m_20148_();
            this.centre = centre;
            this.feet = BlockPos.m_274446_(centre);
            this.shooters = shooters;
            this.orderedAt = now;
            // Firing starts after the configured warning delay.
            this.fireAt = now + SZConfig.warriorVolleyWarnTicks();
        }
    }

    private Volley() {}

    /**
     * Target centre of the shooter's order, or null when the shooter has none.
     */
    @Nullable
    public static Vec3 areaOf(Mob shooter) {
        Order o = BY_SHOOTER.get(shooter);
        return o == null ? null : o.centre;
    }

    public static boolean pending(Mob captain) {
        return PENDING.containsKey(captain.m_20148_());
    }

    /**
     * Checks run in this order: feature enabled, captain has a mind, no order pending, cooldown
     * passed, at least one shooter. The cooldown restarts only when an order is issued, so an
     * empty search can retry on the next call.
     */
    public static boolean consider(ServerLevel level, Mob captain, Player player,
                                   List<Mob> squad, long now) {
        ZombieMind mind = ZombieMind.get(captain);
        if (!SZConfig.warriorCaptainVolley() || mind == null || pending(captain)) return false;
        WarriorState state = WarriorState.of(mind);
        if (now < state.nextVolley) return false;
        List<Mob> shooters = shooters(captain, player, squad);
        if (shooters.isEmpty()) return false;
        state.nextVolley = now + SZConfig.warriorVolleyEveryTicks();
        order(level, captain, player, shooters, now);
        return true;
    }

    /**
     * A mob qualifies when it is an archer or spitter that is alive, on the captain's level, not
     * stunned, free of other orders, within 24 blocks of the captain, not emerging or flanking,
     * and 6 to 24 blocks from the player horizontally, with all distances compared squared.
     * Example: a spitter 4 blocks from the player gives 16 < 36 and is skipped.
     */
    public static List<Mob> shooters(Mob captain, Player player, List<Mob> squad) {
        List<Mob> out = new ArrayList<>();
        for (Mob m : squad) {
            if (!(m instanceof ArcherZombie) && !(m instanceof SpitterZombie)) continue;
            if (!m.m_6084_() || m.m_213877_() || m.m_9236_() != captain.m_9236_()) continue;
            if (StunnedEffect.isStunned(m) || BY_SHOOTER.containsKey(m)) continue;
            if (m.m_20280_(captain) > NEAR_CAPTAIN * NEAR_CAPTAIN) continue;
            if (Emerge.emerging(m) || (m instanceof ArcherZombie flanker && flanker.flankUntil > m.m_9236_().m_46467_())) continue;
            double dx = m.m_20185_() - player.m_20185_(), dz = m.m_20189_() - player.m_20189_();
            double flat = dx * dx + dz * dz;
            if (flat < MIN_FLAT * MIN_FLAT || flat > MAX_FLAT * MAX_FLAT) continue;
            out.add(m);
        }
        return out;
    }

    private static void order(ServerLevel level, Mob captain, Player player,
                              List<Mob> shooters, long now) {
        Vec3 centre = player.m_20182_();
        // Copying the list keeps the caller's list apart from the pruning done each tick.
        Order o = new Order(level, captain, centre, new ArrayList<>(shooters), now);
        PENDING.put(o.captain, o);
        for (Mob m : o.shooters) {
            BY_SHOOTER.put(m, o);
            if (m instanceof ArcherZombie archer) archer.setAim(ArcherZombie.AIM_UP);
        }
        orders++;
        lastOrder = now;
        CaptainOrders.gesture(level, captain, centre, shooters);
        level.m_5594_(null, captain.m_20183_(), ModSounds.CAPTAIN_VOLLEY.get(),
                SoundSource.HOSTILE, 2.0F, 1.0F);
        // Only non-spectator players within 32 blocks of the target get the warning on the action
        // bar.
        for (ServerPlayer near : level.m_6907_()) {
            if (near.m_20238_(centre) <= WARN_NEAR * WARN_NEAR && !near.m_5833_()) {
                near.m_5661_(Component.m_237115_("zenrovel.volley.warn"), true);
            }
        }
        // First drawing of the square; onLevelTick redraws it every DUST_EVERY ticks.
        dust(o);
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Work happens only in the END phase, only on server levels and only while orders exist.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        if (!(event.level instanceof ServerLevel level)) return;
        long now = level.m_46467_();
        Iterator<Order> it = PENDING.values().iterator();
        while (it.hasNext()) {
            Order o = it.next();
            // Each level's tick handles only its own orders.
            if (o.level != level) continue;
            // Dead, removed or relocated shooters drop out, and once none remain the order ends.
            o.shooters.removeIf(m -> !m.m_6084_() || m.m_213877_() || m.m_9236_() != level);
            if (now < o.fireAt) {
                // Redraws at orderedAt+5, +10 and so on until firing starts.
                if ((now - o.orderedAt) % DUST_EVERY == 0) dust(o);
                // During the warning a live order skips the end check, while an empty one falls
                // through and ends.
                if (!o.shooters.isEmpty()) continue;
            } else if ((now - o.fireAt) % SHOT_GAP == 0) {
                fire(o, now);
            }
            // The order stays while shooters remain, fewer rounds than configured have fired, and
            // no more than 100 ticks have passed since fireAt. Example: with 3 arrows configured,
            // rounds fire at fireAt, +5 and +10, and after the third round shots is 3, so the
            // order ends that tick.
            if (!o.shooters.isEmpty() && o.shots < SZConfig.warriorVolleyArrows()
                    && now <= o.fireAt + 60L + 40L) continue;
            end(o);
            it.remove();
        }
    }

    /**
     * Each non-stunned archer looses one arrow per round at its own random point, while spitters
     * spit only in the first round and only once their spit cooldown has passed. shots rises even
     * when every shooter is stunned.
     */
    private static void fire(Order o, long now) {
        RandomSource random = o.level.f_46441_;
        for (Mob m : o.shooters) {
            if (StunnedEffect.isStunned(m)) continue;
            if (m instanceof ArcherZombie archer) {
                loose(o.level, archer, point(o, random));
            } else if (m instanceof SpitterZombie spitter) {
                if (o.shots == 0 && now >= spitter.nextSpit) {
                    spitter.spitAtPoint(point(o, random)).m_20049_(ARROW_TAG);
                    globs++;
                }
            }
        }
        o.shots++;
    }

    private static void end(Order o) {
        // Two-argument remove keeps any mapping that points to a different order.
        for (Mob m : o.shooters) BY_SHOOTER.remove(m, o);
        // Sweeps shooters that were pruned from the list earlier, whose mappings would otherwise
        // keep them out of later orders.
        BY_SHOOTER.values().removeIf(other -> other == o);
    }

    /**
     * x and z are uniform over [feet-2, feet+3), the square the dust outlines. Height starts at
     * the player's y and rises one block at a time, up to three times, while the cell is loaded
     * and has a collision shape, so a target inside a step or wall moves onto its top.
     */
    private static Vec3 point(Order o, RandomSource random) {
        double x = o.feet.m_123341_() - HALF + random.m_188500_() * (HALF * 2 + 1);
        double z = o.feet.m_123343_() - HALF + random.m_188500_() * (HALF * 2 + 1);
        BlockPos cell = BlockPos.m_274561_(x, o.centre.f_82480_, z);
        double y = o.centre.f_82480_;
        for (int up = 0; up < 3 && o.level.m_46749_(cell)
                && !o.level.m_8055_(cell).m_60812_(o.level, cell).m_83281_(); up++) {
            cell = cell.m_7494_();
            y = cell.m_123342_();
        }
        return new Vec3(x, y, z);
    }

    private static void loose(ServerLevel level, ArcherZombie archer, Vec3 to) {
        Arrow arrow = new Arrow(level, archer);
        Vec3 from = arrow.m_20182_();
        int ticks = flight(from, to);
        Vec3 v = lob(from, to, ticks);
        // With zero inaccuracy, passing the vector's own length as the speed keeps v as computed.
        arrow.m_6686_(v.f_82479_, v.f_82480_, v.f_82481_, (float) v.m_82553_(), 0);
        arrow.m_20049_(ARROW_TAG);
        // Volley arrows cannot be picked up and carry ARROW_TAG.
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        arrow.m_36762_(false);
        archer.m_5496_(ModSounds.ARCHER_SHOOT.get(), 1.0F,
                0.9F + archer.m_217043_().m_188501_() * 0.2F);
        level.m_7967_(arrow);
        arrows++;
    }

    // Flight time in ticks grows with the horizontal distance to the target.
    public static int flight(Vec3 from, Vec3 to) {
        // Example: a target 20 blocks away horizontally gives 30 + 10 = 40 ticks.
        double dx = to.f_82479_ - from.f_82479_, dz = to.f_82481_ - from.f_82481_;
        return FLIGHT_BASE + (int) (Math.sqrt(dx * dx + dz * dz) / 2.0);
    }

    // Launch velocity that reaches the target after the given number of ticks.
    public static Vec3 lob(Vec3 from, Vec3 to, int ticks) {
        // t is at least 1 so that reach is never zero. Under fly's model, displacement after t
        // ticks is v times reach, minus fall vertically. Example: t = 40 gives reach of about 33.1
        // and fall of about 34.5, so a level 20-block shot starts with vx near 0.60 and vy near
        // 1.04.
        int t = Math.max(1, ticks);
        double reach = (1.0 - Math.pow(DRAG, t)) / (1.0 - DRAG);
        double fall = GRAVITY / (1.0 - DRAG) * (t - reach);  // total fall distance over the flight
        Vec3 v = new Vec3(
                (to.f_82479_ - from.f_82479_) / reach,
                (to.f_82480_ - from.f_82480_ + fall) / reach,
                (to.f_82481_ - from.f_82481_) / reach);
        // Residual correction against the same step-by-step integration used by fly.
        for (int i = 0; i < 4; i++) {
            Vec3 miss = to.m_82546_(fly(from, v, t));
            if (miss.m_82556_() < 1.0e-8) break;
            // Displacement is linear in starting velocity with factor reach, so the miss divided
            // by reach is the needed velocity change; the loop stops once the miss is under 1e-4
            // blocks.
            v = v.m_82549_(miss.m_82490_(1.0 / reach));
        }
        return v;
    }

    // Steps the position tick by tick with drag and gravity.
    public static Vec3 fly(Vec3 from, Vec3 v, int ticks) {
        double x = from.f_82479_, y = from.f_82480_, z = from.f_82481_;
        double vx = v.f_82479_, vy = v.f_82480_, vz = v.f_82481_;
        for (int i = 0; i < ticks; i++) {
            // Position moves first, then drag applies and gravity is subtracted, the order lob's
            // closed form assumes.
            x += vx; y += vy; z += vz;
            vx *= DRAG; vy = vy * DRAG - GRAVITY; vz *= DRAG;
        }
        return new Vec3(x, y, z);
    }

    private static void dust(Order o) {
        // The square has side 5 and starts 2 blocks below the feet block in x and z, matching
        // point's range.
        double x0 = o.feet.m_123341_() - HALF, z0 = o.feet.m_123343_() - HALF, side = HALF * 2 + 1;
        double y = o.centre.f_82480_ + 0.15;
        // DUST_EVERY also sets the points per edge. k takes the values 0, 1, 2, 3 and 4, so each
        // edge gets five points starting at its own corner, and the four edges close the outline
        // with 20 particles.
        for (int i = 0; i < DUST_EVERY; i++) {
            double k = side * i / (double) DUST_EVERY;
            o.level.m_8767_(DUST, x0 + k, y, z0, 1, 0, 0, 0, 0);
            o.level.m_8767_(DUST, x0 + side, y, z0 + k, 1, 0, 0, 0, 0);
            o.level.m_8767_(DUST, x0 + side - k, y, z0 + side, 1, 0, 0, 0, 0);
            o.level.m_8767_(DUST, x0, y, z0 + side - k, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Resets every static map, counter and test list here, plus HordeArrows.skips.
     */
    public static void clear() {
        PENDING.clear();
        BY_SHOOTER.clear();
        orders = 0;
        arrows = 0;
        globs = 0;
        lastOrder = -1;
        testLandings.clear();
        testHits.clear();
        HordeArrows.skips = 0;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing on server stop keeps the static maps from holding mobs and levels from a
        // finished session.
        clear();
    }
}
