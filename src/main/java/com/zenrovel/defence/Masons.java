package com.zenrovel.defence;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.event.ModDays;
import com.zenrovel.fort.block.BarricadeBlock;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.MercRules;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.network.ModNetwork;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.registry.ModTags;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;

// Masons at the home bases. At night a free mason holds a wall that is being broken,
// standing in the cell behind it until the hits stop, his nightly budget runs out or a
// foe comes close, and calls a patrolling man-at-arms to the breach. At dawn an idle
// mason walks his base, lays the blocks lost in the night and mends worn braces. When a
// raid is announced, he puts up wall braces before it arrives.
public final class Masons {

    private Masons() {
    }

    public static final int LOOK_EVERY = 20;         // ticks between breach checks
    public static final int HOLD_MAX = 20 * 60;      // a hold lasts at most a minute
    public static final int QUIET = 100;             // ticks without a hit before he stands down
    public static final int DUST_EVERY = 10;
    public static final int TROWEL_EVERY = 40;
    public static final int CALL_TICKS = 600;        // how long a called man-at-arms is kept at the breach

    public static final int PATCH_FROM = 0;          // day-clock window (overworld): dawn sweep only
    public static final int PATCH_TO = 5_000;
    public static final int PATCH_WALK = 300;
    public static final int PATCH_TRIP = 20 * 120;   // a dawn trip lasts at most two minutes
    public static final int PATCH_EVERY = 1200;      // ticks between trips about one base
    public static final int LAY_TICKS = 15;          // 0.75s of mortar per hole
    public static final int BRACE_TICKS = 600;       // time allowed per brace spot
    public static final int BRACE_WORK = 30;         // 1.5s of work per brace
    public static final int REST_AFTER_FLIGHT = 300; // a shaken mason keeps his legs for a moment
    public static final int SAY_EVERY = 1200;        // hold-commentary cadence per mason

    public static final double MASON_NEAR = 48;      // how far a mason is called from
    public static final double BASE_NEAR = 64;       // reach around a base
    public static final double ARRIVE = 1.5;         // close enough to his cell to start holding
    public static final double LEAVE = 3.0;
    public static final double FOE_NEAR = 3.0;
    public static final double SAY_NEAR = 48;
    public static final double PATCH_REACH = 4.5;
    public static final double FOE_PATCH = 16;
    public static final double MEND_REACH = 3.0;
    public static final float SPEED = 0.7F;

    public static final String HOLD_DAY = "SzHoldDay";
    public static final String HOLD_TICKS = "SzHoldTicks";

    // Game-test hook: -1 → config
    public static int testHoldTicks = -1;
    public static int testHolds;
    public static int testCalls;
    public static int testFled;
    public static int testPatched;
    public static int testDropped;
    public static int testBraces;

    private static long nextLook;
    private static final Map<Long, Long> TRIPS = new HashMap<>();
    private static final Map<UUID, Long> RESTING = new HashMap<>();
    private static final Map<UUID, Long> SAID = new HashMap<>();
    private static long pruned = Long.MIN_VALUE;

    // ---- Helper identity ---------------------------------------------------

    // The nearest base, within BASE_NEAR, of a player who is at home.
    @Nullable
    static BlockPos homeBase(ServerLevel level, BlockPos pos) {
        BlockPos best = null;
        double bestD = BASE_NEAR * BASE_NEAR;
        for (ServerPlayer p : level.m_6907_()) {
            if (!Defence.atHome(level, p)) continue;
            for (BlockPos b : NestManager.data(level).homes.basesOf(p.m_20148_())) {
                double d = HomeRegistry.horizontalSq(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, b);
                if (d <= bestD) {
                    bestD = d;
                    best = b;
                }
            }
        }
        return best;
    }

    // Whether the base nearest pos belongs to a player who is at home.
    static boolean ownerHome(ServerLevel level, BlockPos pos) {
        BlockPos base = WallHoles.nearestBase(level, pos);
        if (base == null) return false;
        for (ServerPlayer p : level.m_6907_()) {
            if (Defence.atHome(level, p) && NestManager.data(level).homes.basesOf(p.m_20148_()).contains(base)) {
                return true;
            }
        }
        return false;
    }

    // The nearest base in the overworld; none in other dimensions.
    @Nullable
    public static BlockPos baseNear(ServerLevel level, BlockPos pos) {
        return level.m_46472_() == Level.f_46428_ ? WallHoles.nearestBase(level, pos) : null;
    }

    static long night(ServerLevel level) {
        // Nights start at 12000 on the day clock, so shifting by 12000 before dividing makes one
        // night span the evening and the next morning: time 35000 gives floorDiv(23000, 24000) =
        // 0, time 36000 gives 1. floorDiv keeps times before 12000 on night -1, not 0.
        return Math.floorDiv(ModDays.time(level) - 12000, 24000);
    }

    static int budget() {
        // Config seconds become ticks: a setting of 30 gives a 600-tick budget. A test value of 0
        // or more overrides the config.
        return testHoldTicks >= 0 ? testHoldTicks : SZConfig.defenceMasonHoldSeconds() * 20;
    }

    static int held(Villager v, long night) {
        CompoundTag data = v.getPersistentData();
        // A count stored on an earlier night reads as 0, so the budget resets each night without
        // anything clearing it.
        return data.m_128454_(HOLD_DAY) == night && data.m_128441_(HOLD_TICKS) ? data.m_128451_(HOLD_TICKS) : 0;
    }

    // Adds ticks to the time he has held this night and returns the new total.
    private static int spend(Villager v, long night, int ticks) {
        int used = held(v, night) + ticks;
        v.getPersistentData().m_128356_(HOLD_DAY, night);
        v.getPersistentData().m_128405_(HOLD_TICKS, used);
        return used;
    }

    private static boolean mason(Villager v) {
        return v.m_7141_().m_35571_() == VillagerProfession.f_35595_ && Defence.helper(v);
    }

    @Nullable
    private static Villager nearestMason(ServerLevel level, BlockPos at, double r, Predicate<Villager> ok) {
        Vec3 c = Vec3.m_82512_(at);
        Villager best = null;
        double bestD = r * r;
        for (Villager v : level.m_6443_(Villager.class, new AABB(at).m_82400_(r), Masons::mason)) {
            double d = v.m_20238_(c);
            if (d <= bestD && !Defence.busy(v) && ok.test(v)) {
                bestD = d;
                best = v;
            }
        }
        return best;
    }

    // ---- Holding the wall at night ----------------------------------------

    // A loaded cell with room for a villager and a solid floor below.
    static boolean standable(ServerLevel level, BlockPos cell) {
        return NestAccess.loaded(level, cell)
                && level.m_8055_(cell).m_60812_(level, cell).m_83281_()
                && level.m_8055_(cell.m_7494_()).m_60812_(level, cell.m_7494_()).m_83281_()
                && level.m_8055_(cell.m_7495_()).m_60783_(level, cell.m_7495_(), Direction.UP);
    }

    // The cell the hold works from: next to the wall on the side facing the base, the
    // stronger axis first, up to two blocks down.
    @Nullable
    static BlockPos insideCell(ServerLevel level, BlockPos wall, BlockPos base) {
        double dx = base.m_123341_() - wall.m_123341_();
        double dz = base.m_123343_() - wall.m_123343_();

        List<Direction> ways = new ArrayList<>(2);
        // A tie (dx or dz of 0) counts as east or south, so a wall straight in line with the base
        // still gets a direction.
        Direction x = dx >= 0 ? Direction.EAST : Direction.WEST;
        Direction z = dz >= 0 ? Direction.SOUTH : Direction.NORTH;
        if (Math.abs(dx) >= Math.abs(dz)) {
            ways.add(x);
            // The second axis is tried only when the base is actually offset along it; with dz of
            // 0 it would point along the wall.
            if (dz != 0) ways.add(z);
        } else {
            ways.add(z);
            if (dx != 0) ways.add(x);
        }

        for (Direction way : ways) {
            BlockPos side = wall.m_121945_(way);
            for (int down = 0; down <= 2; down++) {
                // Tries the cell level with the wall first, then one and two below, so a mason can
                // work from a lower step.
                if (standable(level, side.m_6625_(down))) return side.m_6625_(down).m_7949_();
            }
        }
        return null;
    }

    // Tells the players at home within r.
    private static void tell(ServerLevel level, Villager v, Component text, double r) {
        Component line = text.m_6881_().m_130940_(ChatFormatting.GOLD);
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20280_(v) <= r * r && Defence.atHome(level, p)) p.m_213846_(line);
        }
    }

    // A wall block at pos is being broken: should a mason hold it tonight?
    public static void noticed(ServerLevel level, BlockPos pos) {
        if (level.m_46472_() != Level.f_46428_ || !SZConfig.defenceOn() || !SZConfig.defenceMasonHolds())
            return;
        long now = level.m_46467_();
        if (now < nextLook) return;
        BlockState state = level.m_8055_(pos);
        if (!WallHoles.built(level, pos, state) || WallGuard.held(level, pos)) return;
        // The next check is pushed back only once a built, unheld wall is seen, so hits on other
        // blocks do not use up the LOOK_EVERY window.
        nextLook = now + LOOK_EVERY;

        BlockPos base = homeBase(level, pos);
        if (base == null) return; // no home base nearby
        long night = night(level);
        int budget = budget();
        Villager mason = nearestMason(level, pos, MASON_NEAR,
                v -> held(v, night) < budget && !resting(v, now));
        if (mason == null) return;
        BlockPos cell = insideCell(level, pos, base);
        // The cell must lie inside the base, or he would stand on the attackers' side of the wall.
        if (cell == null || !Defence.inside(level, base, cell)) return;
        Defence.start(new Hold(mason, pos.m_7949_(), cell, base, night, now + HOLD_MAX));
    }

    // ---- The shift ----------------------------------------------------------

    static final class Hold extends Defence.Errand {
        final BlockPos spot;
        final BlockPos cell;
        final BlockPos base;
        final long night;
        boolean on;
        long since;

        Hold(Villager v, BlockPos spot, BlockPos cell, BlockPos base, long night, long until) {
            super(v, until);
            this.spot = spot;
            this.cell = cell;
            this.base = base;
            this.night = night;
        }

        @Override
        boolean step(ServerLevel level, Villager v, long now) {
            // Mended or gone, it no longer needs a hand.
            if (!NestAccess.loaded(level, spot) || !WallHoles.built(level, spot, level.m_8055_(spot)))
                return true;
            Vec3 at = Vec3.m_82539_(cell);
            if (!on) {
                // The breach may close while he is settling in.
                if (BlockBreaker.crack(level, spot) <= 0) return true;
                if (v.m_20238_(at) > ARRIVE * ARRIVE) {
                    Defence.walk(v, cell, SPEED, 0);
                    return false;
                }
                // Another mason may have claimed the spot first; losing that claim ends the
                // errand.
                if (!WallGuard.hold(level, spot, v.m_20148_(), now)) return true;
                on = true;
                since = now;
                testHolds++;
                // The sign's length is the time left until the hold's deadline, at least 1 so a
                // zero length does not read as "off".
                ModNetwork.sendVillagerSign(v, ModNetwork.VillagerSignPacket.HOLD, (int) Math.max(1, until - now));
                Long said = SAID.get(villager);
                // Re-announces at most once per SAY_EVERY ticks per mason; "now < said" also
                // re-announces when the game time has gone backwards, so a stored time from a
                // later clock cannot silence him.
                if (said == null || now - said >= SAY_EVERY || now < said) {
                    // Bounds the map: at 64 entries every mason's last-said time is dropped at
                    // once, so some may speak again sooner than SAY_EVERY.
                    if (SAID.size() >= 64) SAID.clear();
                    SAID.put(villager, now);
                    tell(level, v, Component.m_237115_("zenrovel.defence.mason.hold"), MASON_NEAR);
                }
                // The call happens once, when the hold starts, not on every step.
                callManAtArms(level, spot, cell, base, now);
            }
            // Each step costs 5 ticks of his nightly budget.
            if (spend(v, night, 5) >= budget()) return true;
            // He stands the wall as long as it is being hit and he stays by it.
            if (now - WallGuard.lastHit(v.m_20148_()) > QUIET || v.m_20238_(at) > LEAVE * LEAVE) return true;
            // A foe close by and in sight: he gives up the hold and rests a while.
            if (foeOnHisSide(level, v)) {
                testFled++;
                // When the map reaches 64, only expired rests are dropped, so masons still resting
                // keep their rest.
                if (RESTING.size() >= 64) RESTING.values().removeIf(until -> until <= now);
                RESTING.put(villager, now + REST_AFTER_FLIGHT);
                return true;
            }

            Defence.walk(v, cell, SPEED, 0);
            v.m_21563_().m_24946_(spot.m_123341_() + 0.5, spot.m_123342_() + 0.5, spot.m_123343_() + 0.5);

            long t = now - since;
            // Counted from the hold's start, so dust and trowel sounds keep a steady rhythm
            // whatever the game time. This holds only if steps land on multiples of 5.
            if (t % DUST_EVERY == 0) {
                BlockState wall = level.m_8055_(spot);
                // The dust appears 0.55 blocks from the wall's centre toward the cell, just past
                // the face he stands at.
                Vec3 face = Vec3.m_82512_(spot).m_82549_(Vec3.m_82512_(cell).m_82546_(Vec3.m_82512_(spot))
                        .m_82541_().m_82490_(0.55));
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, wall),
                        face.f_82479_, face.f_82480_, face.f_82481_, 4, 0.25, 0.3, 0.25, 0.02);
            }
            if (t % TROWEL_EVERY == 0) {
                level.m_6263_(null, v.m_20185_(), v.m_20186_() + 1, v.m_20189_(), ModSounds.MASON_TROWEL.get(),
                        SoundSource.NEUTRAL, 0.9F, 0.9F + v.m_217043_().m_188501_() * 0.2F);
            }
            return false;
        }

        @Override
        void end(ServerLevel level, @Nullable Villager v) {
            super.end(level, v);
            // Always releases the claim, even when the villager is gone or the hold never started.
            WallGuard.unhold(villager);
            if (v != null && on) ModNetwork.sendVillagerSign(v, ModNetwork.VillagerSignPacket.HOLD, 0);
        }

        @Override
        void seen(ServerPlayer player, Villager v) {
            // Players who come into view are shown the remaining hold time, but only while the
            // hold is on.
            long left = until - player.m_284548_().m_46467_();
            if (on && left > 0) ModNetwork.sendVillagerSign(player, v, ModNetwork.VillagerSignPacket.HOLD, (int) left);
        }
    }

    private static boolean resting(Villager v, long now) {
        Long until = RESTING.get(v.m_20148_());
        return until != null && now < until;
    }

    static boolean foeOnHisSide(ServerLevel level, Villager v) {
        return !level.m_6443_(LivingEntity.class, v.m_20191_().m_82400_(FOE_NEAR),
                e -> e.m_6084_() && MercRules.foe(e) && e.m_20280_(v) <= FOE_NEAR * FOE_NEAR && v.m_142582_(e)).isEmpty();
    }

    // Calls the nearest patrolling man-at-arms of this base to the breach.
    static void callManAtArms(ServerLevel level, BlockPos spot, BlockPos cell, BlockPos base, long now) {
        double r = SZConfig.mercsGuardRange();
        Vec3 c = Vec3.m_82512_(spot);
        Mercenary best = null;
        double bestD = r * r;
        for (Mercenary m : level.m_6443_(Mercenary.class,
                new AABB(spot).m_82377_(r, 16, r),
                candidate -> candidate.kind() == MercKind.MAN_AT_ARMS
                        && candidate.mode() == MercMode.PATROL
                        && candidate.canAct()
                        && candidate.base() != null
                        && HomeRegistry.horizontalSq(candidate.base().m_123341_() + 0.5,
                        candidate.base().m_123343_() + 0.5, base) <= BASE_NEAR * BASE_NEAR)) {
            double d = m.m_20238_(c);
            if (d <= bestD) {
                bestD = d;
                best = m;
            }
        }
        if (best != null) {
            // The guard is sent to the mason's cell, facing the breach, for CALL_TICKS.
            best.callTo(cell, spot, now + CALL_TICKS);
            testCalls++;
        }
    }

    // ---- At dawn: sealing the walls ----------------------------------------

    // Whether the block at pos is a barricade.
    public static boolean waits(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60734_() instanceof BarricadeBlock;
    }

    // Sends an idle mason on a dawn trip about the base, at most one trip per base at a time.
    static void sweep(ServerLevel level, ServerPlayer player, BlockPos base, List<Villager> villagers, long now) {
        // floorMod keeps the time of day in 0..23999 whatever the total day time.
        long tod = Math.floorMod(level.m_46468_(), 24000L);
        if (tod < PATCH_FROM || tod > PATCH_TO || level.m_46472_() != Level.f_46428_) return;
        // Cadence: a base that has been walked is not walked again for a while.
        Long last = TRIPS.get(base.m_121878_());
        // "now >= last" lets a trip start again if the stored time is ahead of now.
        if (last != null && now - last < PATCH_EVERY && now >= last) return;
        // One patch at a time per base.
        for (Defence.Errand e : Defence.ERRANDS.values()) {
            if (e instanceof Patch p && p.base.equals(base)) return;
        }

        Villager mason = null;
        for (Villager v : villagers) {
            if (mason(v) && !Defence.busy(v)) {
                mason = v;
                break;
            }
        }
        if (mason == null) return;

        long day = ModDays.day(level);
        DefenceData data = DefenceData.of(level);
        // Old entries are pruned at most once per day across all bases.
        if (pruned != day) {
            pruned = day;
            data.prune(level, day);
        }
        // Nothing worth the walk — don't start the cadence, nothing to time.
        if (Patch.nextHole(level, data, base, day, mason, Set.of()) == null
                && Patch.nextBrace(level, base, mason, Set.of()) == null) return;
        // No trip while foes are near the player.
        if (Defence.foeNear(level, player.m_20182_(), FOE_PATCH)) return;
        if (Defence.start(new Patch(mason, base, day, now + PATCH_TRIP))) {
            // Bounds the map: past 64 bases every cadence resets at once.
            if (TRIPS.size() > 64) TRIPS.clear();
            // Stored only when the errand actually started.
            TRIPS.put(base.m_121878_(), now);
        }
    }

    // One morning's walk about his base: seal the night's holes nearest first, within the
    // day's block budget, then mend worn braces, nearest first.
    static final class Patch extends Defence.Errand {
        final BlockPos base;
        final long day;
        final Set<BlockPos> skipped = new HashSet<>();
        final Set<UUID> mended = new HashSet<>();
        @Nullable
        DefenceData.Hole hole;
        @Nullable
        WallBrace brace;
        long walkFrom;
        int work;
        int done;

        Patch(Villager v, BlockPos base, long day, long until) {
            super(v, until);
            this.base = base;
            this.day = day;
        }

        static int left(DefenceData data, BlockPos base, long day) {
            DefenceData.Base entry = data.base(base, day, false);
            // A missing base entry counts as nothing patched, so the full daily count is left.
            return SZConfig.defenceMasonBlocksPerDay() - (entry != null ? entry.patchedOn(day) : 0);
        }

        @Nullable
        static DefenceData.Hole nextHole(ServerLevel level, DefenceData data, BlockPos base, long day, Villager v, Set<BlockPos> skipped) {
            // The day's block budget is spent.
            if (left(data, base, day) <= 0) return null;
            // The nearest hole by the mason's own position, skipping holes already given up this
            // trip.
            return data.holesOf(base, day).stream()
                    .filter(h -> !skipped.contains(h.pos()) && ownerHome(level, h.pos())
                            && Defence.inside(level, base, h.pos()))
                    .min(Comparator.comparingDouble(h -> v.m_20238_(Vec3.m_82512_(h.pos()))))
                    .orElse(null);
        }

        @Nullable
        static WallBrace nextBrace(ServerLevel level, BlockPos base, Villager v, Set<UUID> mended) {
            return WallGuard.near(level, base, BASE_NEAR).stream()
                    .filter(b -> !b.mason() && b.wear() > 0 && b.m_6084_() && !mended.contains(b.m_20148_()))
                    .min(Comparator.comparingDouble(v::m_20280_))
                    .orElse(null);
        }

        @Override
        boolean step(ServerLevel level, Villager v, long now) {
            if (hole == null && brace == null) {
                DefenceData data = DefenceData.of(level);
                hole = nextHole(level, data, base, day, v, skipped);
                brace = hole == null ? nextBrace(level, base, v, mended) : null;
                if (hole == null && brace == null) return true;
                walkFrom = now;
                work = 0;
            }
            // A stop not finished in time is given up.
            if (now - walkFrom > LAY_TICKS * 21L) {
                drop();
                // Returning false lets the next step pick a new target instead of ending the trip.
                return false;
            }

            if (hole != null) {
                Vec3 c = Vec3.m_82512_(hole.pos());
                if (v.m_20238_(c) > PATCH_REACH * PATCH_REACH) {
                    Defence.walk(v, hole.pos(), SPEED, 2);
                    return false;
                }
                // Stop his own walking and face the hole.
                v.m_6274_().m_21936_(MemoryModuleType.f_26370_);
                v.m_21563_().m_24946_(c.f_82479_, c.f_82480_, c.f_82481_);
                if (work == 0) {
                    ModNetwork.sendVillagerSign(v, ModNetwork.VillagerSignPacket.TROWEL, 25);
                    level.m_6263_(null, v.m_20185_(), v.m_20186_() + 1, v.m_20189_(), ModSounds.MASON_TROWEL.get(),
                            SoundSource.NEUTRAL, 0.8F, 1.0F);
                }
                // Counts in steps of 5, so a hole takes three steps (15 ticks).
                work += 5;
                if (work >= LAY_TICKS) {
                    lay(level, v, hole);
                    hole = null;
                }
                return false;
            }

            WallBrace b = brace;
            // A brace that died on the way is dropped, and the next step picks anew.
            if (b == null || !b.m_6084_()) {
                brace = null;
                return false;
            }
            if (v.m_20280_(b) > MEND_REACH * MEND_REACH) {
                Defence.walk(v, b, SPEED, 1);
                return false;
            }
            v.m_6274_().m_21936_(MemoryModuleType.f_26370_);
            v.m_21563_().m_148051_(b);
            b.mend();
            mended.add(b.m_20148_());
            brace = null;
            return false;
        }

        private void drop() {
            if (hole != null) skipped.add(hole.pos());
            if (brace != null) mended.add(brace.m_20148_());
            hole = null;
            brace = null;
        }

        private void lay(ServerLevel level, Villager v, DefenceData.Hole h) {
            DefenceData data = DefenceData.of(level);
            BlockPos pos = h.pos();
            BlockState old = h.state();
            // Blocks masons never lay, and block entities, leave the list for good.
            if (old.m_204336_(ModTags.MASON_NEVER) || old.m_155947_()) {
                data.removeHole(pos);
                testDropped++;
                return;
            }
            // Unloaded, unowned or liquid-filled spots are skipped for this trip only and stay
            // listed for later.
            if (!NestAccess.loaded(level, pos) || !ownerHome(level, pos) || !level.m_6425_(pos).m_76178_()) {
                skipped.add(pos);
                return;
            }
            BlockState here = level.m_8055_(pos);
            // A barricade now stands there; it is kept, and the hole is only skipped.
            if (waits(level, pos)) {
                skipped.add(pos);
                return;
            }
            // Something solid already fills the hole, so it is no longer a hole.
            if (!here.m_247087_()) {
                data.removeHole(pos);
                return;
            }
            // A mason block is laid back as it was; anything else as the stock block.
            BlockState put = old.m_204336_(ModTags.MASON_BLOCKS) ? old : Blocks.f_50222_.m_49966_();
            // Not laid while an entity is in the way.
            if (!level.m_45752_(put, pos, CollisionContext.m_82749_())) {
                skipped.add(pos);
                return;
            }
            var snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
            // Flag 3 updates the neighbours and sends the change to clients.
            if (!level.m_7731_(pos, put, 3)) {
                skipped.add(pos);
                return;
            }
            // A cancelled place event puts back the snapshot taken before the block was set, so
            // other mods' protections are respected.
            if (ForgeEventFactory.onBlockPlace(v, snapshot, Direction.UP)) {
                snapshot.restore(true, false);
                skipped.add(pos);
                return;
            }
            SoundType sound = put.m_60827_();
            level.m_5594_(null, pos, sound.m_56777_(), SoundSource.BLOCKS,
                    (sound.m_56773_() + 1) / 2, sound.m_56774_() * 0.8F);
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, put),
                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 10, 0.3, 0.3, 0.3, 0.05);
            data.removeHole(pos);
            DefenceData.Base entry = data.base(base, day, true);
            if (entry != null) {
                // A new day restarts the count.
                entry.patched = entry.patchedOn(day) + 1;
                entry.patchDay = day;
                // Marks the saved data dirty so the count is kept across saves.
                data.m_77762_();
            }
            done++;
            testPatched++;
        }

        @Override
        void end(ServerLevel level, @Nullable Villager v) {
            super.end(level, v);
            if (v != null) {
                // The trowel has stopped; the sign must not say otherwise.
                ModNetwork.sendVillagerSign(v, ModNetwork.VillagerSignPacket.TROWEL, 0);
                if (done > 0) {
                    // Reported only when at least one block was laid.
                    tell(level, v, Component.m_237110_(
                            "zenrovel.defence.mason.patched", done), BASE_NEAR);
                }
            }
        }
    }

    // ---- Emplaced braces ----------------------------------------------------

    // A raid was announced: the nearest mason puts up braces inside the base.
    public static void raidWarned(ServerLevel level, BlockPos base, BlockPos from, List<UUID> owners) {
        if (!SZConfig.defenceOn() || !SZConfig.defenceMasonBraces() || level.m_46472_() != Level.f_46428_)
            return;
        int max = SZConfig.defenceMasonBracesPerRaid();
        // Only while one of the owners is at home.
        boolean home = false;
        // An offline owner's lookup goes through Defence.atHome; any one owner at home is enough.
        for (UUID id : owners) home |= Defence.atHome(level, level.m_46003_(id));
        if (max <= 0 || !home) return;

        Villager mason = nearestMason(level, base, MASON_NEAR, v -> true);
        if (mason == null) return;
        // Only spots inside the base.
        List<BraceSpots.Spot> spots = new ArrayList<>(BraceSpots.find(level, base, from, max));
        spots.removeIf(s -> !Defence.inside(level, base, s.cell()));
        if (spots.isEmpty()) return;
        long now = level.m_46467_();
        Defence.start(new Bracing(mason, base, Librarians.side(base, from), spots,
                WallBrace.goneDay(level), now + BRACE_TICKS * spots.size()));
    }

    static final class Bracing extends Defence.Errand {
        final BlockPos base;
        final String side;
        final List<BraceSpots.Spot> spots;
        final long gone;
        int at;
        int work;
        long since = Long.MIN_VALUE;
        boolean said;

        Bracing(Villager v, BlockPos base, String side, List<BraceSpots.Spot> spots, long gone, long until) {
            super(v, until);
            this.base = base;
            this.side = side;
            this.spots = spots;
            this.gone = gone;
        }

        @Override
        boolean step(ServerLevel level, Villager v, long now) {
            if (at >= spots.size()) return true;
            // A spot's time starts on the first step, not when the raid was announced.
            if (since == Long.MIN_VALUE) since = now;
            BraceSpots.Spot spot = spots.get(at);
            // A spot not done in time, or not loaded, is skipped.
            if (now - since > BRACE_TICKS || !NestAccess.loaded(level, spot.cell())) {
                next(now);
                return false;
            }
            Vec3 c = Vec3.m_82539_(spot.cell());
            // Squared distance: within 2 blocks of the cell centre.
            if (v.m_20238_(c) > 4) {
                Defence.walk(v, spot.cell(), SPEED, 1);
                return false;
            }
            v.m_6274_().m_21936_(MemoryModuleType.f_26370_);
            // The block above the wall face, where he looks while working.
            BlockPos wall = spot.cell().m_121945_(spot.facing()).m_7494_();
            v.m_21563_().m_24946_(wall.m_123341_() + 0.5, wall.m_123342_() + 0.5, wall.m_123343_() + 0.5);
            if (work == 0) {
                // When the sign rises, the raising has begun — not just the walking.
                ModNetwork.sendVillagerSign(v, ModNetwork.VillagerSignPacket.TROWEL, 40);
            }
            work += 5;
            // A thud every other step.
            if (work % 10 == 0) {
                level.m_6263_(null, c.f_82479_, c.f_82480_ + 1, c.f_82481_, ModSounds.BRACE_THUD.get(),
                        SoundSource.BLOCKS, 0.9F, 0.9F + v.m_217043_().m_188501_() * 0.2F);
            }
            // With 5 per step, six steps (30) raise one brace.
            if (work < BRACE_WORK) return false;

            BlockPos wallAt = spot.cell().m_121945_(spot.facing());
            // Checked again: the spot may have changed since it was chosen.
            if (NestAccess.loaded(level, wallAt) && BraceSpots.room(level, spot.cell())
                    && BraceSpots.wall(level, wallAt) && BraceSpots.free(level, spot)) {
                WallBrace brace = ModEntities.WALL_BRACE.get().m_20615_(level);
                if (brace != null) {
                    // Each brace carries this mason's id, the base and the day it is due to be
                    // gone.
                    brace.setUp(spot.cell(), spot.facing(), WallBrace.MASON, v.m_20148_(), base, 0, gone);
                    level.m_7967_(brace);
                    testBraces++;
                    // The players are told once per bracing, on the first brace that stands.
                    if (!said) {
                        said = true;
                        tell(level, v, Component.m_237110_(
                                "zenrovel.defence.mason.braced", Component.m_237115_(side)), BASE_NEAR);
                    }
                }
            }
            next(now);
            return false;
        }

        private void next(long now) {
            at++;
            work = 0;
            since = now;
        }

        @Override
        void end(ServerLevel level, @Nullable Villager v) {
            super.end(level, v);
            // Clears the work sign whether the errand finished or was cut short.
            if (v != null) ModNetwork.sendVillagerSign(v, ModNetwork.VillagerSignPacket.TROWEL, 0);
        }
    }

    // ---- Reset ---------------------------------------------------------------

    public static void clear() {
        // Resets all shared state, including the test counters, so a new world or test starts
        // clean.
        nextLook = 0;
        TRIPS.clear();
        RESTING.clear();
        SAID.clear();
        pruned = Long.MIN_VALUE;
        testHolds = 0;
        testCalls = 0;
        testFled = 0;
        testPatched = 0;
        testDropped = 0;
        testBraces = 0;
    }
}
