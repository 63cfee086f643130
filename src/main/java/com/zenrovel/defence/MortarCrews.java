package com.zenrovel.defence;

import com.zenrovel.SZConfig;
import com.zenrovel.hunter.Mortar;
import com.zenrovel.hunter.ShellKind;
import com.zenrovel.nest.HomeRegistry;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Mortar crews: a free toolsmith of the base walks to a mortar that has work and turns its crank
 * until the mortar is calm, is taken by another loader, or has nothing left to do.
 */
public final class MortarCrews {

    /** Radius (blocks) in which a foe near the mortar counts as a fight. */
    public static final double FOE_NEAR = 24.0;
    /** Half the horizontal radius (blocks) scanned for mortars. */
    public static final double NEAR = 32.0;
    /** Work reach (blocks). */
    public static final double REACH = 2.5;
    /** Ticks after a posted fight still counts as "in a fight". */
    public static final long FIGHT_RECENT = 200L;
    /** Quiet ticks before the crew gives up. */
    public static final long CALM = 200L;
    /** Load-errand deadline (ticks) - five minutes to find and reach a mortar. */
    public static final long DEADLINE = 6000L;
    /** Walking pace. */
    public static final float SPEED = 0.7F;
    /** Mortars looked at per scan. */
    public static final int LOOK_AT = 8;
    /** Errands started (diagnostics). */
    public static int errands;
    /** Cranks turned (diagnostics). */
    public static int cranks;

    private MortarCrews() {
    }

    /**
     * One scan: send the nearest free toolsmith to each mortar of the base that has work and
     * no loader. {@code villagers} is the base's residents.
     */
    static void sweep(ServerLevel level, ServerPlayer player, BlockPos base, List<Villager> villagers, long now) {
        // Entities in a box of 128 by 48 by 128 blocks around the base, filtered to live mortars
        // within 64 blocks horizontally and inside the base walls; the box only bounds the search
        // and the filter decides.
        List<Mortar> mortars = level.m_6443_(Mortar.class,
                new AABB(base).m_82377_(NEAR * 2, FOE_NEAR, NEAR * 2),
                m -> m.m_6084_() && HomeRegistry.horizontalSq(m.m_20185_(), m.m_20189_(), base) <= (NEAR * 2) * (NEAR * 2)
                        && Defence.inside(level, base, m.m_20183_()));
        int looked = 0;
        for (Mortar m : mortars) {
            // Only the first eight mortars of the list are looked at per scan, whether or not they
            // get a crew; later ones wait for a later scan.
            if (++looked > LOOK_AT) {
                break;
            }
            // A mortar is skipped if someone already holds its crank, an errand is already heading
            // for it, it has nothing to load, or it does not need a crew now.
            if (m.loader() != null || loading(m) || !hasWork(m) || !busy(level, m, base, now)) {
                continue;
            }
            Villager smith = toolsmith(villagers, m);
            // The errand counts only if Defence accepted it; a refused start leaves the smith free
            // for the next mortar.
            if (smith != null && Defence.start(new Load(smith, m, base, now))) {
                errands++;
            }
        }
    }

    /** A fight was posted at the base recently, or a foe is near the mortar. */
    static boolean fight(ServerLevel level, Mortar m, BlockPos base, long now) {
        Long last = Defence.baseFight(base);
        // The now >= last guard ignores a fight stamped in the future. For example, last = 1000
        // counts as recent for now from 1000 to 1200.
        return last != null && now - last <= FIGHT_RECENT && now >= last || Defence.foeNear(level, m.m_20182_(), FOE_NEAR);
    }

    /** Does the mortar need its crew now: its own call when crews fire, else whether a fight is on. */
    static boolean busy(ServerLevel level, Mortar m, BlockPos base, long now) {
        // With crews firing, the mortar's own wish decides and nearby fights are ignored.
        return SZConfig.huntersMortarCrewFires() ? m.wantsLoader() : fight(level, m, base, now);
    }

    /** Has the mortar a reload pending or a shell in either rack. */
    static boolean hasWork(Mortar m) {
        return m.reload() > 0 || ShellKind.of(m.rack(0)) != null || ShellKind.of(m.rack(1)) != null;
    }

    /** A free base toolsmith for the mortar, the one standing nearest it. */
    @Nullable
    static Villager toolsmith(List<Villager> villagers, Mortar m) {
        Villager best = null;
        // Smiths farther than 32 blocks (squared distance 1024) are never chosen; with <= a later
        // smith at an equal distance wins the tie.
        double bestD = 32 * 32;
        for (Villager v : villagers) {
            // Only free toolsmiths that count as helpers qualify; one already on any errand is
            // passed over.
            if (v.m_7141_().m_35571_() != VillagerProfession.f_35598_ || !Defence.helper(v) || Defence.busy(v)) {
                continue;
            }
            double d = v.m_20280_(m);
            if (d <= bestD) {
                bestD = d;
                best = v;
            }
        }
        return best;
    }

    /** Is a villager already on its way to load this mortar. */
    private static boolean loading(Mortar m) {
        for (Defence.Errand e : Defence.ERRANDS.values()) {
            // Matched by entity id, so a new entity that reuses the id would count as already
            // served.
            if (e instanceof Load load && load.mortar == m.m_19879_()) {
                return true;
            }
        }
        return false;
    }

    /** Is this villager on a load errand. */
    public static boolean loading(Villager v) {
        return Defence.ERRANDS.get(v.m_20148_()) instanceof Load;
    }

    /** The load errand: walk to the mortar, work the crank until calm. */
    static final class Load extends Defence.Errand {

        final int mortar;
        final BlockPos base;
        /**
         * Quiet time in ticks, counted in steps of 5, which assumes step runs every 5 ticks; after
         * 200 quiet ticks (40 steps) the errand ends.
         */
        long calm;

        Load(Villager v, Mortar m, BlockPos base, long now) {
            super(v, now + DEADLINE);
            this.mortar = m.m_19879_();
            // Immutable copy, so a mutable position passed in cannot move the errand's base later.
            this.base = base.m_7949_();
        }

        @Override
        boolean step(ServerLevel level, Villager v, long now) {
            // Returning true ends the errand. The mortar is looked up by id each step because it
            // may have unloaded or died since the last step.
            if (!(level.m_6815_(mortar) instanceof Mortar m) || !m.m_6084_() || !hasWork(m)) {
                return true; // gone, or nothing left to load
            }
            LivingEntity other = m.loader();
            if (other != null && other != v) {
                return true; // another loader took the crank
            }
            // Any sign of a fight resets the quiet count to zero.
            if (busy(level, m, base, now)) {
                calm = 0;
            } else if ((calm += 5) >= CALM) {
                return true;
            }
            Vec3 at = m.m_20182_();
            double dx = at.f_82479_ - v.m_20185_(), dz = at.f_82481_ - v.m_20189_();
            if (dx * dx + dz * dz > REACH * REACH || Math.abs(at.f_82480_ - v.m_20186_()) > 2.0) {
                Defence.walk(v, m, SPEED, 1);
                // While still walking the errand goes on, but it cranks only if the mortar already
                // allows this villager to crank from where it stands.
                if (!m.mayCrank(v)) {
                    return false;
                }
            } else {
                // In reach: drop the walk target so the brain does not lead the villager off the
                // crank.
                v.m_6274_().m_21936_(MemoryModuleType.f_26370_);
            }
            v.m_21563_().m_24960_(m, 30, 30);
            if (m.crank(v)) {
                v.m_6674_(InteractionHand.MAIN_HAND);
                cranks++;
            }
            return false;
        }
    }

    static void clear() {
        // Resets only the diagnostic counters.
        errands = 0;
        cranks = 0;
    }
}
