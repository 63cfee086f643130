package com.zenrovel.defence;

import com.zenrovel.merc.MercRules;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.village.VillageDefence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

/**
 * <p>When a zombie comes at a base whose bell has not been rung lately, a villager walks to a
 * bell inside the base and rings it.
 *
 * <p>Nitwits are picked first, villagers without a profession second.
 */
public final class BellRingers {

    private BellRingers() {}

    /** <p>How far out we look for the foe. */
    public static final double BELL_FOE = 32.0D;

    /** <p>How far out we reach for a bell. */
    public static final double BELL_NEAR = 48.0D;

    /** <p>How close a ringer must get to the bell for the first ring. */
    public static final double REACH = 2.5D;

    /** <p>How far a ringer may be from the bell once it has rung. */
    public static final double KEEP_RINGING = 4.0D;

    /** <p>How long after a ring a base needs no new ringer. */
    public static final long ALARM_EVERY = 2400L;

    /** <p>How long a ringer has for the errand. */
    public static final long DEADLINE = 400L;

    /** <p>Ticks between rings. */
    public static final long RING_GAP = 20L;

    /** <p>How long a base waits after finding no bell or giving up. */
    public static final long NO_BELL_WAIT = 200L;

    /** <p>Rings per errand. */
    public static final int RINGS = 3;

    /** <p>Walking speed to the bell. */
    public static final float SPEED = 0.8F;

    /** <p>When a base last gave up on finding or ringing a bell. */
    private static final Map<Long, Long> WAIT = new HashMap<>();

    /** <p>Ring errands started.</p> */
    public static int errands;

    /** <p>Players told of a ring.</p> */
    public static int told;

    /**
     * <p>A zombie coming at a base whose bell no one's rung lately — so a free villager is sent to
     * ring a bell inside the base.
     */
    static void sweep(ServerLevel level, ServerPlayer player, BlockPos base,
            List<Villager> villagers, long now) {
        if (level.m_46472_() != Level.f_46428_) return;
        Long last = BaseAlarm.last(base);
        // A ring within the last ALARM_EVERY ticks stops a new errand; a ring stamped in the
        // future does not.
        if (last != null && now - last < ALARM_EVERY && now >= last) return;
        if (ringing(base)) return;
        Long wait = WAIT.get(base.m_121878_());
        // After giving up, the base waits NO_BELL_WAIT ticks; a future stamp is ignored.
        if (wait != null && now - wait < NO_BELL_WAIT && now >= wait) return;

        // The cheap ringer check comes before the zombie scan and the chunk search for a bell.
        Villager man = ringer(villagers, base);
        if (man == null) return;
        if (!zombieNear(level, base)) return;
        // The bell is searched around the ringer, not the base.
        BlockPos bell = bellNear(level, man.m_20183_(), BELL_NEAR);
        // Only a bell inside the base counts.
        if (bell != null && !Defence.inside(level, base, bell)) bell = null;
        if (bell == null) {
            waitAt(base, now);
            return;
        }
        if (Defence.start(new Ring(man, bell, base, now))) {
            errands++;
        }
    }

    /** <p>Remembers that the base gave up for now.</p> */
    private static void waitAt(BlockPos base, long now) {
        // The whole map is dropped once it grows past 64 entries, so waits for other bases can be
        // lost.
        if (WAIT.size() > 64) WAIT.clear();
        WAIT.put(base.m_121878_(), now);
    }

    /**
     * <p>The nearest free nitwit, else the nearest free villager without a profession.
     */
    @Nullable
    static Villager ringer(List<Villager> villagers, BlockPos base) {
        Villager nitwit = null;
        Villager jobless = null;
        double nd = Double.MAX_VALUE;
        double jd = Double.MAX_VALUE;
        for (Villager v : villagers) {
            VillagerProfession p = v.m_7141_().m_35571_();
            // Only nitwits and villagers without a profession may ring.
            if (p != VillagerProfession.f_35596_ && p != VillagerProfession.f_35585_) continue;
            if (!Defence.helper(v) || Defence.busy(v)) continue;
            double d = HomeRegistry.horizontalSq(v.m_20185_(), v.m_20189_(), base);
            // Any nitwit beats any jobless villager, however close the latter is.
            if (p == VillagerProfession.f_35596_ && d < nd) {
                nitwit = v;
                nd = d;
            } else if (p == VillagerProfession.f_35585_ && d < jd) {
                jobless = v;
                jd = d;
            }
        }
        return nitwit != null ? nitwit : jobless;
    }

    /**
     * <p>Whether a zombie within {@link #BELL_FOE} of the base is coming at it.
     */
    public static boolean zombieNear(ServerLevel level, BlockPos base) {
        return !level.m_6443_(Zombie.class,
            new AABB(base).m_82377_(BELL_FOE, 16.0D, BELL_FOE),
            z -> HomeRegistry.horizontalSq(z.m_20185_(), z.m_20189_(), base) <= BELL_FOE * BELL_FOE
                && comesAt(z)).isEmpty();
    }

    /**
     * <p>Whether a zombie counts as coming at a base: a live foe, unnamed, unleashed, not from a
     * spawner and not riding anything but a living mount.
     */
    public static boolean comesAt(Zombie z) {
        if (!z.m_6084_()) return false;
        if (!MercRules.foe(z)) return false;
        if (z.m_8077_()) return false;
        if (z.m_21523_()) return false;
        // Spawner zombies do not count.
        if (z.getSpawnType() == MobSpawnType.SPAWNER) return false;
        // A rider counts only on a living mount.
        if (z.m_20159_() && !(z.m_20202_() instanceof LivingEntity)) return false;
        // Raiders and blood-moon zombies always count.
        if (RaidRules.raider(z) || z.getPersistentData().m_128471_("zenrovel_bloodmoon")) return true;
        // Others only when they have AI and target a friend.
        if (z.m_21525_()) return false;
        return MercRules.friend(z.m_5448_());
    }

    /**
     * <p>The nearest bell within <code>r</code> of a place, in loaded chunks.
     */
    @Nullable
    static BlockPos bellNear(ServerLevel level, BlockPos at, double r) {
        BlockPos best = null;
        double bd = r * r;
        int cr = (int) Math.ceil(r);
        // Chunk range spans every chunk the radius touches, e.g. x=100, r=48 covers chunks 3 to 9.
        for (int cx = (at.m_123341_() - cr) >> 4; cx <= (at.m_123341_() + cr) >> 4; cx++)
            for (int cz = (at.m_123343_() - cr) >> 4; cz <= (at.m_123343_() + cr) >> 4; cz++) {
                // Only chunks already loaded are searched; none are loaded here.
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.m_62954_().values()) {
                    // Removed block entities are skipped.
                    if (!(be instanceof BellBlockEntity) || be.m_58901_()) continue;
                    double d = be.m_58899_().m_123331_(at);
                    if (d <= bd) {
                        bd = d;
                        best = be.m_58899_().m_7949_();
                    }
                }
            }
        return best;
    }

    /** <p>Whether a villager is already on an errand to ring for this base.</p> */
    private static boolean ringing(BlockPos base) {
        for (Defence.Errand e : Defence.ERRANDS.values())
            if (e instanceof Ring ring && ring.base.equals(base)) return true;
        return false;
    }

    /** <p>Tells players at home near the base, who own a base near it, that the bell rang.</p> */
    static void tell(ServerLevel level, BlockPos base) {
        // Twice the foe radius, so r2 is 64 squared.
        double r2 = BELL_FOE * BELL_FOE * 4;
        for (ServerPlayer p : level.m_6907_()) {
            if (HomeRegistry.horizontalSq(p.m_20185_(), p.m_20189_(), base) > r2) continue;
            if (!Defence.atHome(level, p)) continue;
            boolean ours = false;
            for (BlockPos own : NestManager.data(level).homes.basesOf(p.m_20148_()))
                if (HomeRegistry.horizontalSq(own.m_123341_() + 0.5, own.m_123343_() + 0.5, base) <= r2) {
                    ours = true;
                    break;
                }
            if (!ours) continue;
            p.m_5661_(Component.m_237115_("zenrovel.defence.bell").m_130940_(ChatFormatting.GOLD), true);
            told++;
        }
    }

    /** <p>An errand: walk to the bell and ring it {@link #RINGS} times.</p> */
    static final class Ring extends Defence.Errand {

        final BlockPos bell;

        final BlockPos base;

        int rung;

        long next;

        Ring(Villager v, BlockPos bell, BlockPos base, long now) {
            super(v, now + DEADLINE);
            this.bell = bell.m_7949_();
            this.base = base.m_7949_();
        }

        @Override
        boolean step(ServerLevel level, Villager v, long now) {
            // No bell there any more: the errand ends.
            BlockState st = NestAccess.state(level, bell);
            // Also true when the bell's chunk is not loaded, ending the errand.
            if (st == null || !(st.m_60734_() instanceof BellBlock)) return true;
            double dx = bell.m_123341_() + 0.5 - v.m_20185_();
            double dz = bell.m_123343_() + 0.5 - v.m_20189_();
            // The villager must come close for the first ring, then may drift a little while
            // ringing.
            double reach = rung > 0 ? KEEP_RINGING : REACH;
            // More than two blocks apart in height also counts as out of reach.
            if (dx * dx + dz * dz > reach * reach || Math.abs(bell.m_123342_() - v.m_20186_()) > 2.0) {
                Defence.walk(v, bell, SPEED, 1);
                return false;
            }
            // At the bell: stop walking and look at it.
            v.m_6274_().m_21936_(MemoryModuleType.f_26370_);
            v.m_21563_().m_24946_(bell.m_123341_() + 0.5, bell.m_123342_() + 0.5, bell.m_123343_() + 0.5);
            if (now < next) return false;
            next = now + RING_GAP;
            // Rings that fail do not count, but still wait RING_GAP before the next try.
            if (VillageDefence.ring(level, bell)) {
                if (rung == 0) {
                    // The first ring alarms the base and tells its owners.
                    BaseAlarm.alarm(level, base, now);
                    tell(level, base);
                }
                rung++;
            }
            // The errand ends after RINGS successful rings.
            return rung >= RINGS;
        }

        @Override
        void timeUp(ServerLevel level, Villager v, long now) {
            // Out of time before the first ring: the base waits before trying again.
            if (rung == 0) waitAt(base, now);
        }
    }

    /** <p>Forgets waits and counters.</p> */
    static void clear() {
        WAIT.clear();
        errands = 0;
        told = 0;
    }
}
