package com.zenrovel.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.SpecialZombie;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Mobs chasing a player who escapes through a portal drop the chase, and a few stay behind to guard the portal. */
public final class PortalGuard {
    public static final int GUARD_TICKS = 1200;
    /** Horizontal reach around the portal in which chasers are looked for. */
    public static final double CHASE_RANGE = 32.0;
    /** How far in front of the portal a guard stands. */
    public static final double SPOT_OUT = 2.0;
    /** How close to the portal a returning player has to be. */
    public static final double MEET_RANGE = 12.0;

    /** A guard's post: the portal, where to stand, until when, and the player it waits for. */
    public record Order(ResourceKey<Level> dimension, BlockPos portal, Vec3 spot, long until, UUID player) {
    }

    private static final Map<UUID, Order> ORDERS = new HashMap<>();
    /** test trace: how many guard orders were posted */
    public static int testPosted;

    private PortalGuard() {
    }

    /** Called as a player goes through a portal: the chasers lose the player and the nearest few are posted as guards. */
    static void onEscape(ServerLevel world, ServerPlayer who, BlockPos portal) {
        long now = world.m_46467_();
        // Expired orders are pruned here on every escape, so the map never keeps posts that
        // order() was never asked about.
        ORDERS.values().removeIf(o -> now >= o.until());

        List<Mob> nearby = world.m_6443_(Mob.class, new AABB(portal).m_82377_(CHASE_RANGE, 16, CHASE_RANGE),
                m -> m.m_6084_() && chases(m, who, now));
        for (Mob m : nearby) {
            ZombieMind mind = ZombieMind.get(m);
            // The target is cleared only if it is this player, so a mob chasing someone else keeps
            // that other target.
            if (m.m_5448_() == who) {
                m.m_6710_(null);
            }
            mind.forgetTarget();
            mind.clearInterest();
        }
        if (!SZConfig.portalGuard()) {
            return;
        }
        Vec3 anchor = Vec3.m_82512_(portal);
        // Special zombies and riding mobs are left chasing-free but never posted, and the nearest
        // to the portal centre come first.
        List<Mob> guards = nearby.stream()
                .filter(m -> !(m instanceof SpecialZombie) && !m.m_20159_())
                .sorted(Comparator.comparingDouble(m -> m.m_20238_(anchor))).toList();
        // Four or more candidates give three guards; fewer give at most two, e.g. 3 candidates
        // give 2, 1 gives 1, 0 gives none.
        int n = guards.size() >= 4 ? 3 : Math.min(2, guards.size());
        BlockState portalState = world.m_8055_(portal);
        Direction.Axis axis = portalState.m_61138_(BlockStateProperties.f_61364_)
                ? portalState.m_61143_(BlockStateProperties.f_61364_) : null;
        // A non-negative test override replaces the full guard time, so 0 posts orders that have
        // already expired.
        long until = now + (SZConfig.testPortalGuardTicks >= 0 ? SZConfig.testPortalGuardTicks : GUARD_TICKS);
        for (int i = 0; i < n; i++) {
            Mob g = guards.get(i);
            ORDERS.put(g.m_20148_(), new Order(world.m_46472_(), portal,
                    spot(portal, axis, g.m_20182_(), i), until, who.m_20148_()));
            testPosted++;
        }
    }

    private static boolean chases(Mob m, Player who, long now) {
        ZombieMind mind = ZombieMind.get(m);
        if (mind == null) {
            return false;
        }
        if (m.m_5448_() == who) {
            return true;
        }
        return mind.lastSeenWasPlayer && mind.lastSeenPos != null
                && now - mind.lastSeenTime <= 100
                && mind.lastSeenPos.m_82557_(who.m_20182_()) <= 36.0;
    }

    /** Where the i-th guard stands: in front of the portal on the side it came from, spread sideways. */
    static Vec3 spot(BlockPos portal, @Nullable Direction.Axis axis, Vec3 from, int i) {
        double cx = portal.m_123341_() + 0.5;
        double cz = portal.m_123343_() + 0.5;
        double dx = from.f_82479_ - cx;
        double dz = from.f_82481_ - cz;
        // Guard 0 stands centred, guard 1 one block to one side, guard 2 one block to the other.
        int spread = i == 0 ? 0 : i == 1 ? -1 : 1;
        if (axis == Direction.Axis.X) {
            // With an X-axis portal the guard steps out along Z, on the side the mob came from; dz
            // of exactly 0 counts as the positive side.
            return new Vec3(cx + spread, portal.m_123342_(), cz + (dz >= 0 ? SPOT_OUT : -SPOT_OUT));
        }
        if (axis == Direction.Axis.Z) {
            return new Vec3(cx + (dx >= 0 ? SPOT_OUT : -SPOT_OUT), portal.m_123342_(), cz + spread);
        }
        // No axis known: stand one step further out along the direction from the portal to the mob,
        // offset sideways, one block up.
        double len = Math.sqrt(dx * dx + dz * dz);
        // A mob standing on the portal centre gives no direction, so +X is used instead of
        // dividing by a near-zero length.
        double ux = len < 1e-3 ? 1 : dx / len;
        double uz = len < 1e-3 ? 0 : dz / len;
        double out = SPOT_OUT + 1;
        // Sideways spread is the outward direction turned a quarter, e.g. out (1,0) with spread 1
        // puts the guard at (cx+3, cz+1).
        return new Vec3(cx + ux * out - uz * spread, portal.m_123342_() + 1, cz + uz * out + ux * spread);
    }

    @Nullable
    public static Order order(Mob m, long now) {
        if (ORDERS.isEmpty()) {
            return null;
        }
        Order order = ORDERS.get(m.m_20148_());
        if (order == null) {
            return null;
        }
        // Expired orders are removed on lookup, so expired guards stop without any other cleanup.
        if (now >= order.until()) {
            ORDERS.remove(m.m_20148_());
            return null;
        }
        // An order from another dimension is kept but ignored until the mob is back in that
        // dimension.
        return order.dimension() == m.m_9236_().m_46472_() ? order : null;
    }

    public static boolean guarding(Mob m, long now) {
        return order(m, now) != null;
    }

    public static void done(Mob m) {
        ORDERS.remove(m.m_20148_());
    }

    /** The nearest living, non-creative, non-spectator player within MEET_RANGE of the guarded portal, if any. */
    @Nullable
    public static Player comingBack(ServerLevel world, Order order) {
        Vec3 anchor = Vec3.m_82512_(order.portal());
        Player nearest = null;
        // The limit equals MEET_RANGE squared; distances are compared squared, and ties go to the
        // later player.
        double best = MEET_RANGE * MEET_RANGE;
        for (ServerPlayer p : world.m_6907_()) {
            double d = p.m_20238_(anchor);
            if (p.m_6084_() && !p.m_7500_() && !p.m_5833_() && d <= best) {
                nearest = p;
                best = d;
            }
        }
        return nearest;
    }

    public static void clear() {
        ORDERS.clear();
        testPosted = 0;
    }
}
