package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.event.LavaWatch;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.registry.ModTags;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Rules for the water carrier: classifying lava cells, turning lava into obsidian or cobblestone, deciding where
 * quenching is allowed, and dousing burning mobs and fires.
 */
public final class WaterRules {

    /** How far below the carrier's feet a floor cell may lie. */
    public static final int FLOOR_DEPTH    = 2;
    /** How far above the carrier's feet a ceiling cell may lie. */
    public static final int CEILING_HEIGHT = 4;
    /** Most upward steps taken when tracing lava back to its source. */
    public static final int TRACE_UP = 8;
    /** Most sideways steps taken when tracing lava back to its source. */
    public static final int TRACE_ALONG = 7;
    /** Half-extents of the box doused around an impact. */
    public static final double DOUSE_XZ = 2.0;
    public static final double DOUSE_Y  = 1.0;
    /** How far from a house its owner may stand and still count as present. */
    public static final double PRESENT_RANGE = 64.0;

    private WaterRules() {}

    public enum Verdict { FLOOR, CEILING, FILL, WALL }

    /** refused() marks the results where the config, the grief rules, the zone or an event said no. */
    public enum Result {
        DONE, NOT_LAVA, ULTRAWARM, WALL, DISABLED, REFUSED_GRIEF, REFUSED_ZONE, OCCUPIED, REFUSED_EVENT;
        public boolean refused() { return this == DISABLED || this == REFUSED_GRIEF || this == REFUSED_ZONE || this == REFUSED_EVENT; }
    }

    /** A liquid block holding lava. */
    public static boolean isLava(BlockState state) {
        return state.m_60734_() instanceof LiquidBlock && state.m_60819_().m_205070_(FluidTags.f_13132_);
    }

    /** Dimensions where water boils off; the test override wins when it is set. */
    public static boolean ultraWarm(Level level) {
        // The override is read on every call, so setting it changes behaviour at once in every
        // dimension.
        if (SZConfig.testWaterUltraWarm != null)
            return SZConfig.testWaterUltraWarm;
        return level.m_6042_().f_63857_(); // ultraWarm
    }

    // terrain checks

    public static boolean free(ServerLevel level, BlockPos pos) {
        BlockState state = NestAccess.state(level, pos);
        // An unloaded cell counts as not free.
        return state != null && state.m_60812_(level, pos).m_83281_(); // noCollision
    }

    /** Lava at pos; an unloaded cell counts as no lava. */
    private static boolean lavaAt(ServerLevel level, BlockPos pos) {
        BlockState state = NestAccess.state(level, pos);
        return state != null && isLava(state);
    }

    /** No lava directly above. */
    public static boolean surface(ServerLevel level, BlockPos pos) {
        return !lavaAt(level, pos.m_7494_());
    }

    /** Loaded, without collision, and not lava. */
    public static boolean headroom(ServerLevel level, BlockPos pos) {
        BlockState state = NestAccess.state(level, pos);
        return state != null && state.m_60812_(level, pos).m_83281_() && !isLava(state);
    }

    /** Two clear cells above and no opening beside it. */
    public static boolean floor(ServerLevel level, BlockPos pos) {
        // FLOOR_DEPTH is reused here as a height, so the clear cells checked are one and two above
        // pos.
        return headroom(level, pos.m_7494_()) && headroom(level, pos.m_6630_(FLOOR_DEPTH)) && !beforeAnOpening(level, pos);
    }

    /** A horizontal neighbour is a passable two-high gap (doors and fence gates included) with no headroom above it. */
    public static boolean beforeAnOpening(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = pos.m_121945_(d);
            // A passable two-high gap beside pos whose cell two up is blocked or lava counts as an
            // opening, so such a cell is not a floor.
            if (!headroom(level, n.m_6630_(FLOOR_DEPTH)) && (passable(level, n) && passable(level, n.m_7494_()))) return true;
        }
        return false;
    }

    /** Without collision, or a door or fence gate. */
    private static boolean passable(ServerLevel level, BlockPos pos) {
        BlockState state = NestAccess.state(level, pos);
        return state != null && (state.m_60812_(level, pos).m_83281_() || state.m_60734_() instanceof DoorBlock
                || state.m_60734_() instanceof FenceGateBlock);
    }

    /** Free one and two cells below. */
    public static boolean ceiling(ServerLevel level, BlockPos pos) {
        return free(level, pos.m_7495_()) && free(level, pos.m_6625_(2));
    }

    /** An enclosed cell: at least four solid neighbours, and none of the open-above or open-below cases. */
    public static boolean fill(ServerLevel level, BlockPos pos) {
        boolean open = free(level, pos.m_7494_());
        // Each early refusal matches a case already covered by floor or ceiling, so fill only
        // takes cells closed in on the remaining sides.
        if (open && !headroom(level, pos.m_6630_(FLOOR_DEPTH))) return false;        // open above but no headroom
        if (free(level, pos.m_7495_()) && !free(level, pos.m_6625_(2))) return false; // free below but not two below
        if (open && beforeAnOpening(level, pos)) return false;                      // open above beside an opening
        int solid = 0;
        for (Direction d : Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            BlockState state = NestAccess.state(level, n);
            // An unloaded neighbour does not count as solid, so cells at the edge of loaded
            // terrain may fail the count of four.
            if (state != null && !state.m_60812_(level, n).m_83281_()) solid++;
        }
        return solid >= 4;
    }

    // classification

    public static Verdict classify(ServerLevel level, BlockPos pos) {
        boolean surface = surface(level, pos);
        // The order matters: a surface cell that qualifies as floor is never reported as ceiling,
        // and fill is only tried on surface cells.
        if (surface && floor(level, pos)) return Verdict.FLOOR;
        if (ceiling(level, pos))          return Verdict.CEILING;
        // Everything that is neither floor, ceiling nor an enclosed surface cell counts as wall,
        // which convert refuses.
        return surface && fill(level, pos) ? Verdict.FILL : Verdict.WALL;
    }

    /** The job of a lava cell relative to the carrier's feet: a floor at or just below them, a ceiling source above
     *  them, or null when it is neither. */
    @Nullable
    public static Verdict kindFor(ServerLevel level, BlockPos pos, BlockState state, int feetY) {
        int y = pos.m_123342_();
        // With feet at y 64 a floor cell lies at y 62 to 64 and must have no lava above and be a
        // floor or an enclosed fill.
        if (y >= feetY - FLOOR_DEPTH && y <= feetY) return surface(level, pos) && (floor(level, pos) || fill(level, pos)) ? Verdict.FLOOR : null;
        // With feet at y 64 a ceiling cell lies at y 65 to 68 and must be a lava source with two
        // free cells below.
        if (y > feetY && y <= feetY + CEILING_HEIGHT)     return state.m_60819_().m_76170_() && ceiling(level, pos) ? Verdict.CEILING : null;
        return null;
    }

    /** Follows flowing lava upstream to its source block, or null when none is found within reach. Falling lava, or
     *  lava with lava above, is followed upward; otherwise the trace steps sideways to the best neighbour. */
    @Nullable
    public static BlockPos traceSource(ServerLevel level, BlockPos from) {
        BlockPos at = from;
        int up = 0, along = 0;
        while (true) {
            BlockState state = NestAccess.state(level, at);
            if (state == null || !isLava(state)) return null;
            FluidState fluid = state.m_60819_();
            if (fluid.m_76170_()) return at;
            if (fluid.m_61143_(FlowingFluid.f_75947_) || lavaAt(level, at.m_7494_())) {
                // Lava above is checked again here because falling lava with no lava above cannot
                // be followed upward, and the trace gives up instead of turning sideways.
                if (++up > TRACE_UP || !lavaAt(level, at.m_7494_())) return null;
                at = at.m_7494_();
                continue;
            }
            if (++along > TRACE_ALONG) return null;
            BlockPos best = null;
            // The starting score is the current cell's own fluid amount, so the trace only moves
            // to a neighbour scoring strictly higher, and a flat stretch of equal flow ends with
            // null.
            int bestScore = fluid.m_76186_();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = at.m_121945_(d);
                BlockState there = NestAccess.state(level, n);
                if (there == null || !isLava(there)) continue;
                FluidState f = there.m_60819_();
                // A source scores highest, then falling lava, then the fuller flow; only a strictly higher score moves on.
                int score = f.m_76170_() ? 100 : f.m_61143_(FlowingFluid.f_75947_) ? 50 : f.m_76186_();
                if (score > bestScore) { bestScore = score; best = n; }
            }
            if (best == null) return null;
            at = best;
        }
    }

    /** Where a trace ended, and whether it had to climb on the way. */
    public record Feed(@Nullable BlockPos source, boolean climbed) {}

    /** Like traceSource, with a caller's climb limit, also reporting whether the trace climbed. */
    public static Feed traceFeed(ServerLevel level, BlockPos from, int maxUp) {
        BlockPos at = from;
        int up = 0, along = 0;
        boolean climbed = false;
        while (true) {
            BlockState state = NestAccess.state(level, at);
            if (state == null || !isLava(state)) return new Feed(null, climbed);
            FluidState fluid = state.m_60819_();
            if (fluid.m_76170_()) return new Feed(at, climbed);
            // This mirrors traceSource step for step; only the climb limit and the climbed flag
            // differ.
            if (fluid.m_61143_(FlowingFluid.f_75947_) || lavaAt(level, at.m_7494_())) {
                climbed = true;
                // climbed is set before the limit test, so a failed climb still reports true.
                if (++up > maxUp || !lavaAt(level, at.m_7494_())) return new Feed(null, true);
                at = at.m_7494_();
                continue;
            }
            if (++along > TRACE_ALONG) return new Feed(null, climbed);
            BlockPos best = null;
            int bestScore = fluid.m_76186_();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = at.m_121945_(d);
                BlockState there = NestAccess.state(level, n);
                if (there == null || !isLava(there)) continue;
                FluidState f = there.m_60819_();
                int score = f.m_76170_() ? 100 : f.m_61143_(FlowingFluid.f_75947_) ? 50 : f.m_76186_();
                if (score > bestScore) { bestScore = score; best = n; }
            }
            if (best == null) return new Feed(null, climbed);
            at = best;
        }
    }

    /** The cells of one pour: the target, plus one or two neighbours across the carrier's heading when the target is
     *  not a ceiling and the width is more than one. With width 2 the side nearer the carrier->destination line wins. */
    public static List<BlockPos> pattern(BlockPos target, boolean ceiling, Vec3 carrier,
                                          @Nullable Vec3 destination, int width) {
        List<BlockPos> cells = new ArrayList<>(3);
        cells.add(target);
        // The pattern always starts with the target, so callers can rely on index 0 being it.
        if (ceiling || width <= 1) return cells; // ceilings and width 1 take the target only
        // Heading from the carrier to the target, or to the destination when the carrier stands on the target.
        double dx = target.m_123341_() + 0.5 - carrier.f_82479_, dz = target.m_123343_() + 0.5 - carrier.f_82481_;
        // The threshold 0.01 means the carrier is within 0.1 blocks of the target's centre
        // horizontally; the heading then comes from the destination, or stays near zero when there
        // is none.
        if (dx * dx + dz * dz < 0.01 && destination != null) {
            dx = destination.f_82479_ - carrier.f_82479_;
            dz = destination.f_82481_ - carrier.f_82481_;
        }
        Direction toward = Direction.m_122366_(dx, 0, dz);
        // A zero heading can come out vertical, which has no sideways neighbours, so it falls back
        // to north.
        if (toward.m_122434_().m_122478_()) toward = Direction.NORTH;
        BlockPos left = target.m_121945_(toward.m_122428_()), right = target.m_121945_(toward.m_122427_());
        if (width >= 3) {
            cells.add(left); cells.add(right);
        } else {
            // On a tie, or with no destination, the left neighbour is taken.
            cells.add(destination == null || lineDistanceSq(left, carrier, destination) <= lineDistanceSq(right, carrier, destination) ? left : right);
        }
        return cells;
    }

    /** Squared horizontal distance from a cell's centre to the line through a and b; to a itself when a and b coincide. */
    public static double lineDistanceSq(BlockPos pos, Vec3 a, Vec3 b) {
        double px = pos.m_123341_() + 0.5 - a.f_82479_, pz = pos.m_123343_() + 0.5 - a.f_82481_;
        double ux = b.f_82479_ - a.f_82479_, uz = b.f_82481_ - a.f_82481_;
        double len = ux * ux + uz * uz;
        // Below 1.0e-6 the line has no usable direction and the plain squared distance to a is
        // used, avoiding a division by nearly zero.
        if (len < 1.0e-6) return px * px + pz * pz;
        double cross = px * uz - pz * ux;
        return cross * cross / len; // squared cross product over squared length is the squared line distance
    }

    /** What lava becomes: obsidian from a source, cobblestone otherwise. */
    public static BlockState resultOf(BlockState lava) {
        return lava.m_60819_().m_76170_() ? Blocks.f_50080_.m_49966_() : Blocks.f_50652_.m_49966_();
    }

    // conversion

    public static Result convert(ServerLevel level, Mob carrier, BlockPos pos) {
        BlockState state = NestAccess.state(level, pos);
        if (state == null || !isLava(state)) return Result.NOT_LAVA;
        if (ultraWarm(level)) return Result.ULTRAWARM;
        Verdict kind = classify(level, pos);
        if (kind == Verdict.WALL) return Result.WALL;
        // Config, grief and zone gates come before any event is fired.
        Result gate = mayQuenchAt(level, carrier, pos);
        if (gate != null) return gate;

        // The event may swap the block that lava becomes, so everything below uses its result
        // rather than resultOf.
        BlockState result = ForgeEventFactory.fireFluidPlaceBlockEvent(level, pos, pos, resultOf(state));
        // The event may have changed the state, so its collision is checked against the world.
        if (!level.m_45752_(result, pos, CollisionContext.m_82749_())) return Result.OCCUPIED;
        // The destroy veto is asked before the world changes, so a refusal leaves the lava
        // untouched.
        if (!ForgeEventFactory.onEntityDestroyBlock(carrier, pos, state)) return Result.REFUSED_EVENT;
        // The snapshot is taken before placing, so a place veto can put the lava back.
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        if (!level.m_7731_(pos, result, 3)) return Result.REFUSED_EVENT;
        if (ForgeEventFactory.onBlockPlace(carrier, snapshot, Direction.UP)) {
            // A vetoed placement restores the lava and is reported as refused, and no effects or
            // quench hooks run.
            snapshot.restore(true, false);
            return Result.REFUSED_EVENT;
        }
        level.m_46796_(1501, pos, 0); // 1501 = lava fizz
        level.m_8767_(ParticleTypes.f_123796_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.1, pos.m_123343_() + 0.5, 4, 0.25, 0.1, 0.25, 0.02);
        level.m_142346_(carrier, GameEvent.f_157792_, pos);
        // The watch and raid hooks only hear of quenches that actually changed the block.
        LavaWatch.onQuench(level, carrier, pos);
        RaidDirector.onQuench(level, carrier);
        return Result.DONE;
    }

    /** Null when the carrier may quench at pos, otherwise the reason it may not. */
    @Nullable
    public static Result mayQuenchAt(ServerLevel level, Mob carrier, BlockPos pos) {
        if (!SZConfig.waterCarrierEnabled())                return Result.DISABLED;
        if (!SiegeRules.griefAllowed(carrier, ZombieMind.get(carrier))) return Result.REFUSED_GRIEF;
        // Raiders follow the raid's own break rules.
        if (RaidRules.raider(carrier)) return RaidRules.mayBreak(carrier, pos) ? null : Result.REFUSED_ZONE;
        // A water carrier zombie supplies its own house lookup; any other mob uses the registry
        // search.
        List<RaidPlanner.House> houses = carrier instanceof WaterCarrierZombie c ? c.housesNear(level, pos) : housesNear(level, pos);
        return zoneAllows(level, pos, houses) ? null : Result.REFUSED_ZONE;
    }

    /** Registered houses within 160 blocks of pos; none outside the overworld. */
    public static List<RaidPlanner.House> housesNear(ServerLevel level, BlockPos pos) {
        List<RaidPlanner.House> houses = new ArrayList<>();
        // Outside the overworld the list stays empty, so the spot can only be judged wild.
        if (level.m_46472_() == Level.f_46428_)
            NestManager.data(level).homes.housesNear(pos, 160, houses);
        return houses;
    }

    public static boolean zoneAllows(ServerLevel level, BlockPos pos) { return zoneAllows(level, pos, housesNear(level, pos)); }

    /** Which rule allowed a spot: a present owner's zone, the wild, or neither. */
    public enum Branch { PRESENT, WILD, NO }

    public static boolean zoneAllows(ServerLevel level, BlockPos pos, List<RaidPlanner.House> houses) {
        return zoneBranch(level, pos, houses, NestManager::isRealPlayer) != Branch.NO;
    }

    /** Works out which owners are present at one of their houses; their other houses are judged under a stand-in
     *  owner, so only the house they stand at counts as occupied. */
    public static Branch zoneBranch(ServerLevel level, BlockPos pos, List<RaidPlanner.House> houses, Predicate<Player> counts) {
        Set<UUID> present = new HashSet<>();
        boolean[] at = new boolean[houses.size()];
        for (int i = 0; i < houses.size(); i++) {
            at[i] = presentAt(level, houses.get(i), counts);
            if (at[i]) present.add(houses.get(i).owner());
        }
        List<RaidPlanner.House> split = houses;
        for (int i = 0; i < houses.size(); i++) {
            RaidPlanner.House h = houses.get(i);
            if (!at[i] && present.contains(h.owner())) {
                // The caller's list is never modified; it is copied once, on the first house that
                // needs a substitute owner, and later replacements go into that copy.
                if (split == houses) split = new ArrayList<>(houses);
                split.set(i, new RaidPlanner.House(standIn(h), h.pos(), h.extent()));
            }
        }
        // The list handed on here has the absent houses of present owners re-keyed to a substitute
        // owner id, so the owner map built below marks only the house the owner stands at as HOME
        // and the rest as OFFLINE.
        return zoneBranch(pos, split, present, HomeRegistry.livedIn(level, pos), RaidSettings.current());
    }

    public static boolean presentAt(ServerLevel level, RaidPlanner.House house) { return presentAt(level, house, NestManager::isRealPlayer); }

    public static boolean presentAt(ServerLevel level, RaidPlanner.House house, Predicate<Player> counts) {
        Player p = level.m_7654_().m_129783_().m_46003_(house.owner());
        // The long cast keeps the square exact; with a range of 64 the owner counts as present
        // within a horizontal squared distance of 4096.
        return p != null && !p.m_213877_() && counts.test(p) && HomeRegistry.horizontalSq(p.m_20185_(), p.m_20189_(), house.pos()) <= (long) PRESENT_RANGE * PRESENT_RANGE;
    }

    /** A stable UUID belonging to no player, derived from the owner and the house position. */
    private static UUID standIn(RaidPlanner.House house) {
        // The id is derived from the owner and the packed position, so the same house always gets
        // the same id, and two houses of one owner get different ids.
        return UUID.nameUUIDFromBytes(("zenrovel:away/" + house.owner() + "/" + house.pos().m_121878_()).getBytes(StandardCharsets.UTF_8));
    }
    public static boolean zoneAllows(BlockPos pos, List<RaidPlanner.House> houses, Set<UUID> present, boolean livedIn) {
        return zoneAllows(pos, houses, present, livedIn, RaidSettings.current());
    }

    /** zoneBranch as a yes or no. */
    public static boolean zoneAllows(BlockPos pos, List<RaidPlanner.House> houses, Set<UUID> present, boolean livedIn, RaidSettings s) {
        return zoneBranch(pos, houses, present, livedIn, s) != Branch.NO;
    }

    /** PRESENT when a present owner's raid zone lets the spot be broken; otherwise WILD when the spot is not lived in
     *  and lies outside every house's extent plus 8 blocks; otherwise NO. */
    public static Branch zoneBranch(BlockPos pos, List<RaidPlanner.House> houses, Set<UUID> present, boolean livedIn, RaidSettings s) {
        // The present-owner raid zone is only built when someone is present, and a PRESENT answer
        // wins even on a lived-in spot.
        if (!present.isEmpty()) {
            Map<UUID, RaidPlanner.OwnerState> owners = new HashMap<>();
            for (RaidPlanner.House h : houses) owners.put(h.owner(), present.contains(h.owner()) ? RaidPlanner.OwnerState.HOME : RaidPlanner.OwnerState.OFFLINE);
            if (RaidPlanner.zone(pos, houses, owners, s).breakable(pos)) return Branch.PRESENT;
        }
        // A lived-in spot that no present owner's zone allowed is refused without looking at any
        // yard.
        if (livedIn) return Branch.NO; // a lived-in spot is never wild
        for (RaidPlanner.House h : houses) {
            double yard = h.extent() + 8;
            // Each house keeps an 8-block yard beyond its extent; with extent 10 the spot is
            // refused within a horizontal distance of 18, a squared distance of 324.
            if (HomeRegistry.horizontalSq(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, h.pos()) <= yard * yard) return Branch.NO;
        }
        return Branch.WILD;
    }

    // dousing

    /** Alive and on fire, not fire immune, without fire resistance, not in lava, and not merely burning in the sun. */
    public static boolean burningAlly(LivingEntity mob) {
        // Mobs standing in lava or burning in daylight are skipped, since dousing them would not
        // keep them from catching fire again.
        return mob.m_6084_() && mob.m_6060_() && !mob.m_5825_() && !mob.m_21023_(MobEffects.f_19607_)
                && !mob.m_20077_() && !burningInTheSun(mob);
    }

    /** Daytime, nothing on the head, not in water, rain or bubbles, and the sky visible at eye level. */
    public static boolean burningInTheSun(LivingEntity mob) {
        Level level = mob.m_9236_();
        return level.m_46461_() && mob.m_6844_(EquipmentSlot.HEAD).m_41619_() && !mob.m_20071_()
                && level.m_45527_(BlockPos.m_274561_(mob.m_20185_(), mob.m_20188_(), mob.m_20189_()));
    }

    /** Puts out every burning living entity around at, with splash, smoke and a fizz; returns how many were doused. */
    public static int douseAt(ServerLevel level, Vec3 at) {
        int out = 0;
        // This counts every burning living entity in the box, including fire-immune ones and
        // players, and it does not check the config or the dimension.
        for (LivingEntity burning : level.m_6443_(LivingEntity.class, new AABB(BlockPos.m_274446_(at)).m_82377_(DOUSE_XZ, DOUSE_Y, DOUSE_XZ), e -> e.m_6084_() && e.m_6060_())) {
            burning.m_252836_();
            out++;
        }
        // The splash and sound play even when nothing was doused.
        level.m_8767_(ParticleTypes.f_123769_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 20, 1.0, 0.4, 1.0, 0.1);
        level.m_8767_(ParticleTypes.f_123796_, at.f_82479_, at.f_82480_ + 0.8, at.f_82481_, 6, 0.5, 0.2, 0.5, 0.02);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11914_, SoundSource.HOSTILE, 0.7f, 1.4f);
        return out;
    }

    // fire in the way

    /** A fire block, or a lit campfire not tagged zombie-proof. */
    public static boolean isFireInTheWay(BlockState state) {
        // Zombie-proof campfires are left burning, while fire blocks are always treated as in the
        // way.
        return state.m_204336_(BlockTags.f_13076_)
            || CampfireBlock.m_51319_(state) && !state.m_204336_(ModTags.ZOMBIE_PROOF);
    }

    /** Douses fire in the 3x3 square around centre at its height; returns how many were put out. */
    public static int douseFires(ServerLevel level, Mob carrier, BlockPos centre) {
        int out = 0;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                out += douseFire(level, carrier, centre.m_7918_(dx, 0, dz)) ? 1 : 0;
        return out;
    }

    public static boolean douseFire(ServerLevel level, Mob carrier, BlockPos pos) {
        // Fire is left alone when the config turns dousing off or the dimension boils water.
        if (!SZConfig.waterDousesFire() || ultraWarm(level)) return false;
        BlockState state = NestAccess.state(level, pos);
        // Fire is only put out where the carrier would also be allowed to quench lava.
        if (state == null || !isFireInTheWay(state) || mayQuenchAt(level, carrier, pos) != null) return false;
        // Other mods may veto the mob changing this block.
        if (!ForgeEventFactory.onEntityDestroyBlock(carrier, pos, state)) return false;
        level.m_5898_(null, 1009, pos, 0); // extinguish sound
        // A fire block is removed outright; a campfire stays in place and only its lit state is
        // turned off.
        if (state.m_204336_(BlockTags.f_13076_)) level.m_7471_(pos, false); // remove the fire
        else { // put the campfire out
            CampfireBlock.m_152749_(carrier, level, pos, state);
            level.m_46597_(pos, state.m_61124_(CampfireBlock.f_51227_, false));
        }
        level.m_142346_(carrier, GameEvent.f_157792_, pos);
        return true;
    }
}
