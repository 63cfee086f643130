package com.zenrovel.nest.raid;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.Loot;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.ModDays;
import com.zenrovel.hunter.KeptBarrels;
import com.zenrovel.merc.MercRaids;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestEvents;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestWorldData;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.village.VillageRaids;
import com.zenrovel.nest.village.VillageRegistry;
import com.zenrovel.registry.ModTags;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Finds players' bases through a census of the loaded chunks around them and
 *  files them as raid targets in the memory of the nearest nest. */
public final class RaidScouting {

    /** Ticks per cycle; each player gets one slot in it. */
    public static final int EVERY = 1200;
    /**
     * At most this many players wait for a census at once; players whose slot comes up while the
     * queue is full are not queued this cycle.
     */
    public static final int QUEUE = 16;

    /** Chunk radius of the census (a five-by-five field). */
    public static final int CHUNKS = 2;

    /** Vertical band, in blocks, on both sides of the player. */
    public static final int HEIGHT = 24;

    /** Block entities examined per census. */
    public static final int MAX_BLOCK_ENTITIES = 512;

    /** Budgets and weights of the census. */
    public static final int MAX_READ = 16;
    /**
     * Slots read per census across all containers, shared through the one-element array passed to
     * worth.
     */
    public static final int MAX_STACKS = 432;
    public static final int BED_POINTS = 3;
    public static final int BEDS = 4;
    public static final int CONTAINER_POINTS = 2;
    public static final int CONTAINERS = 10;
    public static final int WORK = 8;
    public static final int LIGHTS = 6;
    /**
     * Ceiling on the summed item value; reading stops once it is reached and the reported wealth
     * is clamped to it.
     */
    public static final int MAX_WEALTH = 5000;
    /**
     * Inhabited time, in ticks, of the chunks around the player at or above which the base counts
     * as lived in; 18000 ticks is fifteen minutes.
     */
    public static final long LIVED_IN = 18000L;

    /** Bounds of a base's extent, in blocks. */
    public static final int MIN_EXTENT = 8;
    public static final int MAX_EXTENT = 40;

    /**
     * A zombie within this distance of the player at home, at the right hour, witnesses the base.
     */
    public static final double WITNESS_RANGE = 64.0;

    /**
     * Distance within which thefts, survivors and lost residents are tied to a base or target.
     */
    public static final double REPORT_RANGE = 64.0;

    /** Reports closer than this to a remembered target merge into it. */
    public static final double MERGE = 48.0;

    /** Days after which a target may be replaced, and after which it is forgotten. */
    public static final int STALE_DAYS = 10;
    public static final int FORGET_DAYS = 30;

    /** Wealth assumed for a new target whose wealth is unknown. */
    public static final int SURVIVOR_WEALTH = 60;

    /** Marks a report that carries no wealth estimate. */
    public static final int UNKNOWN_WEALTH = -1;
    /**
     * Witness window within the day, in ticks of the 24000-tick day; the start is inclusive and
     * the end exclusive.
     */
    public static final long WITNESS_FROM = 13000L;
    public static final long WITNESS_TO = 23000L;

    /**
     * Players queued for a census, polled one per tick; shared by all worlds until clear runs.
     */
    private static final ArrayDeque<UUID> WAITING = new ArrayDeque<>();
    /**
     * Tick until which a player's census is skipped after a failure.
     */
    private static final Map<UUID, Long> BACK_OFF = new HashMap<>();
    /**
     * Players whose failure has already been logged, so each is logged once until clear.
     */
    private static final Set<UUID> FAULTED = new HashSet<>();

    static {
        // Registered once, when the class is first loaded.
        NestEvents.register(new NestEvents.Listener() {
            @Override public void onResidentLost(Nest n, java.util.UUID z,
                                                 BlockPos p, @Nullable Entity by) {
                RaidScouting.onResidentLost(n, p);
            }
        });
    }

    private RaidScouting() {}

    /** Whether bases may be filed as raid targets: both the raids and the
     *  scouting switches must be on. */
    public static boolean reporting() {
        return SZConfig.raidsEnabled() && SZConfig.raidScouting();
    }

    /** Reset the per-world queue.*/
    public static void clear() {
        WAITING.clear();
        BACK_OFF.clear();
        FAULTED.clear();
    }

    /**
     * Runs one census per tick at most, and only for the overworld; any other level returns at
     * once.
     */
    public static void tick(ServerLevel any, long dayTime) {
        boolean bases = SZConfig.raidScouting();
        boolean villages = VillageRaids.enabled();
        if (!bases && !villages) return;
        ServerLevel overworld = any.m_46472_() == Level.f_46428_ ? any : null;
        if (overworld == null) return;

        // Each player is queued once per cycle, in the slot their id hashes to.
        long slot = dayTime % EVERY;
        for (ServerPlayer p : overworld.m_6907_()) {
            UUID id = p.m_20148_();
            // The sign bit is masked off so a negative hash still gives a slot between 0 and EVERY
            // - 1.
            if ((id.hashCode() & 0x7fffffff) % EVERY == slot
                    && WAITING.size() < QUEUE && !WAITING.contains(id)) {
                WAITING.add(id);
            }
        }

        // One census per tick.
        UUID id = WAITING.poll();
        if (id == null) return;
        // The player may have logged out or left the overworld since being queued.
        if (!(overworld.m_46003_(id) instanceof ServerPlayer p)) return;
        if (!counts(overworld, p) || backedOff(id, dayTime)) return;

        // A failing census backs off that player only and never crashes the tick.
        try {
            if (bases) survey(overworld, p, false);
            if (villages) VillageRegistry.census(
                    overworld, p, ModDays.day(overworld));
        } catch (RuntimeException e) {
            // 6000 ticks is five minutes of game time.
            BACK_OFF.put(id, dayTime + 6000L);
            if (FAULTED.add(id)) {
                ZenroVel.LOGGER.error("Smart Zombies: the census around {} failed; theirs "
                        + "is skipped for {} ticks", p.m_36316_().getName(), 6000, e);
            }
        }
    }

    /**
     * Runs a census without a player, as for a crow scout, and returns null when it is backed off
     * or when it fails.
     */
    @Nullable
    public static Census guardedCensus(ServerLevel level, BlockPos feet,
                                      @Nullable UUID owner, long time) {
        if (owner != null && backedOff(owner, time)) return null;
        try {
            return census(level, feet);
        } catch (RuntimeException e) {
            // Censuses without an owner share one back-off key, so one failure pauses all of them.
            UUID key = owner != null ? owner : NOBODY;
            BACK_OFF.put(key, time + 6000L);
            if (FAULTED.add(key)) {
                ZenroVel.LOGGER.error("Smart Zombies: a crow scout's census around {} "
                        + "failed; the census for {} is skipped for {} ticks",
                        at(feet), key, 6000, e);
            }
            return null;
        }
    }

    private static BlockPos at(BlockPos feet) {
        return feet;
    }

    /** Whether the player's census is still backed off; an expired entry is removed. */
    public static boolean backedOff(UUID id, long time) {
        Long until = BACK_OFF.get(id);
        if (until == null) return false;
        if (time >= until) { BACK_OFF.remove(id); return false; }
        return true;
    }

    /** Back-off key for a census without a player. */
    private static final UUID NOBODY = new UUID(0, 0);

    /** Whether `p` is a real player in the overworld, not flying with
     *  abilities or gliding, and not inside a nest. */
    public static boolean counts(ServerLevel level, ServerPlayer p) {
        return NestManager.isRealPlayer(p)
                && p.m_9236_().m_46472_() == Level.f_46428_
                && !p.m_150110_().f_35935_
                && !p.m_21255_()
                && NestManager.nestAt(level, p.m_20183_()) == null;
    }

    /** What one census found. */
    public record Census(BlockPos centre, int score, int beds, int containers,
                         int work, int lights, int wealth, int extent,
                         boolean livedIn, long minutes, int skipped) {}

    /** The census, centred on the player. */
    public static Census census(ServerLevel level, ServerPlayer p) {
        return census(level, p.m_20183_());
    }

    public static Census census(ServerLevel level, BlockPos feet) {
        if (SZConfig.testCensusFault) {
            throw new IllegalStateException("test: a broken container of another mod");
        }
        // Shifting by four turns block coordinates into chunk coordinates, flooring negatives too:
        // x = -1 lies in chunk -1.
        int cx0 = feet.m_123341_() >> 4, cz0 = feet.m_123343_() >> 4;
        int fy = feet.m_123342_();
        long inhabited = 0;
        int examined = 0, read = 0;
        int[] stacks = {0};
        int beds = 0, containers = 0, work = 0, lights = 0, skipped = 0;
        long milli = 0L;
        List<BlockPos> counted = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        for (int dx = -CHUNKS; dx <= CHUNKS; dx++) for (int dz = -CHUNKS; dz <= CHUNKS; dz++) {
            // Only chunks that are already loaded; none is loaded or generated.
            LevelChunk c = level.m_7726_().m_7131_(cx0 + dx, cz0 + dz);
            if (c == null) { skipped++; continue; }
            // Residence wants the chunks under the player and their neighbours,
            // the contents over the whole census.
            if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1)
                inhabited = Math.max(inhabited, c.m_6319_());

            // Shift binds looser than minus, so this is (fy - HEIGHT) >> 4: the sections spanning
            // the band of 24 blocks above and below the player.
            for (int sy = fy - HEIGHT >> 4; sy <= fy + HEIGHT >> 4 && lights < LIGHTS; sy++) {
                int index = c.m_151566_(sy);
                // Indices outside the chunk's sections, above or below the world, are passed over.
                if (index < 0 || index >= c.m_151559_()) continue;
                LevelChunkSection section = c.m_183278_(index);
                // Empty sections are skipped.
                if (!section.m_188008_() && section.m_63019_()
                        .m_63109_(st -> st.m_204336_(ModTags.LIGHTS_OUT))) lights++;
            }

            for (BlockEntity be : c.m_62954_().values()) {
                // Ends only this chunk's loop; each later chunk breaks at once, though it still
                // counts toward skipped when it is unloaded.
                if (examined >= MAX_BLOCK_ENTITIES) break;
                examined++;
                BlockPos at = be.m_58899_();
                if (Math.abs(at.m_123342_() - feet.m_123342_()) > HEIGHT) continue;
                // Double chests are two block entities, learned once.
                if (seen.contains(at)) continue;
                // Inside a wild nest is not a base.
                if (NestManager.nestAt(level, at) != null) continue;
                BlockState st = be.m_58900_();

                if (st.m_204336_(BlockTags.f_13038_)) {
                    // Only the head counts, so each bed is counted once rather than as two halves.
                    if (st.m_61138_(BedBlock.f_49440_)
                            && st.m_61143_(BedBlock.f_49440_) == BedPart.HEAD
                            && beds < BEDS) {
                        beds++;
                        counted.add(at);
                    }
                    continue;
                }
                if (st.m_204336_(ModTags.GRIEFER_LOOT)) {
                    // Nest containers and chests with unrolled loot are not a base's.
                    if (containers < CONTAINERS && be.getPersistentData()
                                    .m_128451_("zenrovel_nest") == 0
                            && Boolean.FALSE.equals(Loot.
                                    hasUnrolledLootLoaded(level, at))) {
                        containers++;
                        counted.add(at);
                        // The other half of a double chest is skipped.
                        if (st.m_60734_() instanceof ChestBlock
                                && st.m_61138_(ChestBlock.f_51479_)
                                && st.m_61143_(ChestBlock.f_51479_)
                                != ChestType.SINGLE)
                            seen.add(at.m_121945_(ChestBlock.m_51584_(st)));
                        if (read < MAX_READ && stacks[0] < MAX_STACKS
                                && milli < MAX_WEALTH && !KeptBarrels.kept(be)) {
                            read++;
                            milli = worth(Loot.inventory(be),
                                    milli, stacks);
                        }
                    }
                    continue;
                }
                if (st.m_204336_(ModTags.MARAUDER_LOOT) && work < WORK) {
                    work++;
                    counted.add(at);
                }
            }
        }

        // Centred on what was counted, or on the player if nothing was.
        BlockPos centre = centre(counted, feet);
        // A test setting of zero or more replaces the lived-in bar.
        long bar = SZConfig.testCensusInhabited >= 0
                ? SZConfig.testCensusInhabited : LIVED_IN;
        // Score example: 2 beds, 3 containers, 1 workstation and 2 lights give 3*2 + 2*3 + 1 + 2 =
        // 15.
        return new Census(centre, BED_POINTS * beds + CONTAINER_POINTS * containers
                + work + lights, beds, containers, work, lights,
                (int) Math.min(MAX_WEALTH, milli), extent(counted, centre),
                inhabited >= bar, inhabited / 1200L, skipped);
    }

    /** Cost a container's contents in item-value units, counting each slot
     *  read against the shared stack budget. */
    public static long worth(@Nullable IItemHandler chest, long milli, int[] stacks) {
        // A block entity without an item handler adds nothing.
        if (chest == null) return milli;
        for (int i = 0; i < chest.getSlots() && stacks[0] < MAX_STACKS
                && milli < MAX_WEALTH; i++) {
            stacks[0]++;
            milli += Loot.value(chest.getStackInSlot(i));
        }
        return milli;
    }

    /** The mean position of what was counted, or the player's block if nothing was. */
    private static BlockPos centre(List<BlockPos> counted, BlockPos feet) {
        if (counted.isEmpty()) return feet.m_7949_();
        long x = 0, y = 0, z = 0;
        for (BlockPos p : counted) { x += p.m_123341_(); y += p.m_123342_(); z += p.m_123343_(); }
        long n = counted.size();
        // floorDiv rounds toward negative infinity, so -3 over 2 gives -2 and centres stay
        // consistent across the origin.
        return new BlockPos((int) Math.floorDiv(x, n), (int) Math.floorDiv(y, n),
                (int) Math.floorDiv(z, n));
    }

    /**
     * Horizontal radius of what was counted, clamped to MIN_EXTENT and MAX_EXTENT; with nothing
     * counted it is MIN_EXTENT.
     */
    private static int extent(List<BlockPos> counted, BlockPos centre) {
        if (counted.isEmpty()) return MIN_EXTENT;
        double[] d = new double[counted.size()];
        for (int i = 0; i < d.length; i++) {
            BlockPos p = counted.get(i);
            d[i] = Math.sqrt(HomeRegistry.horizontalSq(
                    p.m_123341_() + 0.5, p.m_123343_() + 0.5, centre));
        }
        Arrays.sort(d);
        // The 90th percentile of the horizontal distances from the centre.
        double p90 = d[Math.min(d.length - 1, (int) Math.ceil(d.length * 0.9) - 1)];
        return Math.max(MIN_EXTENT, Math.min(MAX_EXTENT, (int) Math.ceil(p90)));
    }

    /** The outcome of one survey. */
    public record Survey(Census census, double weight, boolean placeHome,
                         boolean home, boolean witness, int nest) {}

    /** Survey around `p` and file whatever was learned. */
    public static Survey survey(ServerLevel level, ServerPlayer p, boolean manual) {
        // The census always runs in the overworld, whichever level is passed.
        ServerLevel o = level.m_7654_().m_129783_();
        Census census = census(o, p);
        NestWorldData data = NestManager.data(o);
        long day = ModDays.day(o);

        // A manual survey of a player who does not count leaves the homes untouched.
        boolean realPlayer = !manual || counts(o, p);
        HomeRegistry.Cluster them = null;
        if (realPlayer) {
            them = data.homes.census(p.m_20148_(), p.m_20185_(), p.m_20189_(),
                    p.m_146904_(), census.livedIn(), census.score(),
                    census.extent(), day);
            // Marks the saved data dirty only when the registry returned a cluster.
            if (them != null) data.m_77762_();
        } else {
            // Read the stored record instead.
            HomeRegistry.Entry owner = data.homes.get(p.m_20148_());
            if (owner != null) them = HomeRegistry.nearest(owner,
                    p.m_20185_(), p.m_20189_());
        }
        boolean home = data.homes.isHome(o, p.m_20148_());
        boolean witnessed = witness(o, p, home);

        int filed = 0;
        // A base is filed when a zombie witnessed it, or on command.
        if (realPlayer && reporting() && home && (witnessed || manual)) {
            Nest n = nearestNest(o, census.centre());
            List<UUID> who = data.homes.ownersOf(census.centre());
            if (n != null && !who.isEmpty()) {
                String src = manual ? "command" : "census";
                note(o, n, census.centre(), who, census.wealth(),
                        census.score(), census.extent(), src, day);
                filed = n.id;
                // Also file it with the nearest nest able to raid, if that is another one.
                Nest w = RaidDirector.canRaid(n, RaidSettings.current()) ? n
                        : nearestNest(o, census.centre(), true);
                if (w != null && w != n) {
                    note(o, w, census.centre(), who, census.wealth(),
                            census.score(), census.extent(), src, day);
                }
            }
        }
        if (realPlayer && !manual && home && reporting()) {
            CrowDirector.offerScout(o, p, census, day);
        }
        return new Survey(census, them != null ? them.weight : -1.0,
                them != null && them.isHome(), home, witnessed, filed);
    }

    /** Whether a zombie is near the player at home, at night or during a Blood Moon. */
    private static boolean witness(ServerLevel o, ServerPlayer p, boolean atHome) {
        if (SZConfig.testCensusWitness != null) return SZConfig.testCensusWitness;
        long day = Math.floorMod(o.m_46468_(), 24000L);
        // The window is 13000 to 23000 ticks; outside it, only a Blood Moon allows a witness.
        if (!atHome || (!(day < WITNESS_TO && day >= WITNESS_FROM)
                && !BloodMoon.isActive(o))) return false;
        // One witness is enough, so the scan stops at the first.
        List<Mob> near = new ArrayList<>(1);
        // The box is widened by the range on every side, and the predicate trims its corners back
        // to a sphere.
        o.m_260826_(EntityTypeTest.m_156916_(Mob.class),
                new AABB(p.m_20183_()).m_82400_(WITNESS_RANGE),
                m -> m.m_6084_() && ZombieMind.get(m) != null
                        && m.m_20280_(p) <= WITNESS_RANGE * WITNESS_RANGE,
                near, 1);
        return !near.isEmpty();
    }

    /** The nearest active nest within the configured raid range, or null. */
    @Nullable
    public static Nest nearestNest(ServerLevel level, BlockPos base) {
        return nearestNest(level, base, false);
    }

    @Nullable
    public static Nest nearestNest(ServerLevel level, BlockPos base,
                                   boolean mustBeAbleToRaid) {
        // Only nests whose gate is within the raid range count; ties keep the later nest, since
        // the comparison uses <=.
        double range = SZConfig.RAIDS_RANGE.get().intValue();
        RaidSettings settings = RaidSettings.current();
        Nest best = null;
        double bestD = range * range;
        for (Nest n : NestManager.nests(level)) {
            double d = HomeRegistry.horizontalSq(
                    base.m_123341_() + 0.5, base.m_123343_() + 0.5, n.gate());
            if (n.state == NestState.ACTIVE && !n.dissolved && (!mustBeAbleToRaid
                    || RaidDirector.canRaid(n, settings)) && d <= bestD) {
                best = n;
                bestD = d;
            }
        }
        return best;
    }

    /** File a target in a nest's memory, merging it into a remembered target
     *  nearby. Returns null when the memory is full and nothing may be replaced. */
    @Nullable
    public static NestMemory.TargetMemory note(ServerLevel level, Nest n, BlockPos feet,
                                  List<UUID> owners, int wealth, int score,
                                  int extent, String src, long day) {
        NestMemory m = n.memory;
        // Marks the world data dirty before any change, even when nothing ends up filed.
        NestManager.data(level).m_77762_();

        for (NestMemory.TargetMemory t : m.targets) {
            if (HomeRegistry.horizontalSq(feet.m_123341_() + 0.5, feet.m_123343_() + 0.5,
                    t.pos) <= MERGE * MERGE) {
                // halfway, so repeated reports converge rather than ping-ponging.
                t.pos = new BlockPos(t.pos.m_123341_() + (feet.m_123341_() - t.pos.m_123341_()) / 2,
                        feet.m_123342_(),
                        t.pos.m_123343_() + (feet.m_123343_() - t.pos.m_123343_()) / 2);
                // The reported owners first, then the remembered ones, up to four.
                List<UUID> owns = new ArrayList<>(owners);
                for (UUID old : t.owners) if (!owns.contains(old)) owns.add(old);
                t.owners.clear();
                // Owners are capped at four; beyond that the oldest remembered owners drop out.
                t.owners.addAll(owns.subList(0, Math.min(NestMemory.TargetMemory.MAX_OWNERS, owns.size())));
                t.ownersDay = day;
                t.seenDay = day;
                // Zero means unmeasured and keeps the old value.
                if (score > 0) t.score = score;
                if (extent > 0) t.extent = extent;
                // A theft only raises the wealth; other reports let the old value decay.
                if (wealth != UNKNOWN_WEALTH) t.wealth = "theft".equals(src)
                        ? Math.max(wealth, t.wealth)
                        : Math.max(wealth, Math.round(t.wealth * 0.8f));
                t.src = src;
                MercRaids.note(level, t);
                return t;
            }
        }

        // A new target begins with no owners beyond those reported and with its seen day set to
        // today.
        NestMemory.TargetMemory fresh = new NestMemory.TargetMemory(feet.m_7949_(),
                null, wealth == UNKNOWN_WEALTH ? SURVIVOR_WEALTH : wealth, 0, day, 0L);
        for (UUID id : owners) {
            if (fresh.owners.size() < NestMemory.TargetMemory.MAX_OWNERS && !fresh.owners.contains(id)) {
                fresh.owners.add(id);
            }
        }
        fresh.ownersDay = day;
        fresh.score = Math.max(0, score);
        fresh.extent = Math.max(0, extent);
        fresh.src = src;
        // Reported for the fresh target even when it is dropped below because the memory is full.
        MercRaids.note(level, fresh);
        // A nest remembers at most 16 targets.
        if (m.targets.size() < NestMemory.MAX_TARGETS) { m.targets.add(fresh); return fresh; }

        // Full: replace the lowest-scoring target not seen for STALE_DAYS, if any.
        int worst = -1;
        double worstScore = Double.MAX_VALUE;
        for (int i = 0; i < m.targets.size(); i++) {
            NestMemory.TargetMemory t = m.targets.get(i);
            double mine = RaidPlanner.score(t, day);
            // Only targets unseen for at least STALE_DAYS may be replaced; the lowest RaidPlanner
            // score among them goes.
            if (day - t.seenDay >= STALE_DAYS && mine < worstScore) {
                worst = i;
                worstScore = mine;
            }
        }
        // Every target was seen recently, so the report is dropped.
        if (worst < 0) return null;
        m.targets.set(worst, fresh);
        return fresh;
    }


    /**
     * Removes targets unseen for more than FORGET_DAYS, or with no owners left, and returns how
     * many were removed.
     */
    public static int forget(Nest n, long day) {
        int before = n.memory.targets.size();
        n.memory.targets.removeIf(t -> day - t.seenDay > FORGET_DAYS || t.owners.isEmpty());
        return before - n.memory.targets.size();
    }

    /** A resident lost near a remembered target raises that target's danger. */
    static void onResidentLost(Nest n, BlockPos feet) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !reporting() || n.memory.targets.isEmpty()) return;
        long day = ModDays.day(server.m_129783_());
        for (NestMemory.TargetMemory t : n.memory.targets) {
            // Larger bases get a wider radius: an extent of 40 gives 72 blocks instead of 64.
            double radius = Math.max(REPORT_RANGE, t.extent + 32.0);
            if (HomeRegistry.horizontalSq(feet.m_123341_()+0.5, feet.m_123343_()+0.5,
                    t.pos) <= radius * radius) {
                // Builds on the current effective danger, which may have decayed, and restarts its
                // clock today.
                t.danger = t.dangerEff(day) + 1;
                t.dangerDay = day;
            }
        }
    }

    /** A thief came back with loot: file the nearest house to where it was
     *  taken, valued at the loot. Thieves on a raid are not reported. */
    public static void reportTheft(ServerLevel level, Nest n, Mob thief, ItemStack loot) {
        ZombieMind m = ZombieMind.get(thief);
        if (!reporting() || (m != null && m.home != null && m.home.raid != 0)) return;
        BlockPos spot = thief instanceof MarauderZombie mz ? mz.theftSpot
                : thief instanceof GrieferZombie gz ? gz.lootFrom : null;
        if (spot == null) return;

        HomeRegistry homes = NestManager.data(level).homes;
        List<RaidPlanner.House> list = new ArrayList<>();
        homes.housesNear(spot, REPORT_RANGE, list);

        // The house nearest to the theft.
        RaidPlanner.House nearest = null;
        double bestD = Double.MAX_VALUE;
        for (RaidPlanner.House h : list) {
            double d = HomeRegistry.horizontalSq(spot.m_123341_() + 0.5,
                    spot.m_123343_() + 0.5, h.pos());
            if (d < bestD) { bestD = d; nearest = h; }
        }
        if (nearest == null) return;
        List<UUID> owners = homes.ownersOf(nearest.pos());
        if (!owners.isEmpty()) {
            // Score zero leaves a remembered score unchanged; the loot's value is the wealth.
            note(level, n, nearest.pos(), owners, Loot.value(loot),
                    0, nearest.extent(), "theft", ModDays.day(level));
        }
    }

    /** A player survived at `at`: file the nearest of their bases within
     *  report range, with unknown wealth. */
    public static void reportSurvivor(ServerLevel level, Nest n, BlockPos at, UUID who) {
        if (!reporting()) return;
        HomeRegistry homes = NestManager.data(level).homes;
        BlockPos base = null;
        double bestD = REPORT_RANGE * REPORT_RANGE;
        for (BlockPos home : homes.basesOf(who)) {
            double d = HomeRegistry.horizontalSq(at.m_123341_() + 0.5,
                    at.m_123343_() + 0.5, home);
            // The <= lets a later base at equal distance replace an earlier one.
            if (d <= bestD) { bestD = d; base = home; }
        }
        if (base == null) return;
        List<UUID> owners = homes.ownersOf(base);
        if (!owners.isEmpty()) {
            // Zero score and extent leave those values unchanged when the report merges into a
            // known target.
            note(level, n, base, owners, UNKNOWN_WEALTH, 0, 0, "survivor",
                    ModDays.day(level));
        }
    }
}
