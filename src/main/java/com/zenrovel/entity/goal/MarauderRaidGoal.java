/*
 * Runs a marauder zombie's block stealing as a Minecraft AI goal. A periodic scan picks the best
 * loot-tagged block in range, the zombie walks to it and chips it down over a configured time,
 * then the block's contents are spilled, the block is broken and its item handed to the zombie.
 * The entity's lootTarget field is the shared state linking the start check, the per-tick loop and
 * the skip logic, and clearing it ends the goal. A target that stalls or cannot be broken goes
 * into a timed skip map and delays the next search. The static helpers decide which states are
 * wanted and whether a block counts as part of a village.
 */
package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.Loot;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.hunter.KeptBarrels;
import com.zenrovel.nest.NestProtection;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.registry.ModTags;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.items.IItemHandler;

/**
 * Lets a marauder search for loot blocks nearby, walk to the best one, rip it out and carry its item away.
 * Targets it cannot reach or break are skipped for a while.
 */
public class MarauderRaidGoal extends Goal {
    /** Ticks between loot searches. */
    private static final int SEARCH_TICKS = 40;
    /** Ticks without progress before a target is given up. */
    private static final int GIVE_UP_TICKS = 300;
    /** A skipped target stays skipped for this long. */
    private static final long SKIP_TICKS = 1200;
    /**
     * Vertical half-height of the scan: blocks more than 8 above or below the zombie's block
     * position are ignored, while horizontal reach comes from config.
     */
    private static final int SEARCH_HEIGHT = 8;
    /** Range in which a villager makes a bell count as a village bell. */
    private static final double VILLAGE_BELL_VILLAGERS = 32;

    private final MarauderZombie marauder;
    /**
     * Maps a frozen target position to the game time until which scans leave it out; expired
     * entries are dropped only when a scan runs.
     */
    private final Map<BlockPos, Long> skipped = new HashMap<>();
    /**
     * Game time before which no scan runs; it moves 40 ticks ahead per scan and 100 ticks ahead
     * after a skip.
     */
    private long nextSearch;
    /**
     * Last game time of progress on the target; once the gap exceeds GIVE_UP_TICKS the target is
     * skipped.
     */
    private long progressTime;
    /**
     * Closest distance to the target on this attempt; only a gain of more than half a block counts
     * as progress, so shuffling in place does not reset the give-up clock.
     */
    private double bestDist;
    /**
     * Counts unreachable ticks so a new path is requested only on every twentieth one.
     */
    private int repath;
    /** Set once breaking the target has been allowed; the checks are not repeated while ripping. */
    private boolean ripping;

    public MarauderRaidGoal(MarauderZombie marauder) {
        this.marauder = marauder;
        // Claims movement and looking, so goals using the same flags cannot run alongside.
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_183429_() {
        // Asks to be ticked on every game tick rather than at the reduced rate.
        return true;
    }

    /**
     * Shared by the start and continue checks, so any of these conditions also ends the goal in
     * the middle of a rip.
     */
    private boolean mayRaid() {
        // no raiding while carrying loot, riding, in the sun, escaping, or when grief is not allowed
        return SZConfig.MARAUDER_STEALS.get() && !marauder.hasLoot() && !marauder.m_20159_() && !marauder.exposedToSun()
                && !marauder.isEscaping() && SiegeRules.griefAllowed(marauder, ZombieMind.get(marauder));
    }

    /**
     * With a target already held, the start check only revalidates it and skips it when stale;
     * without one it scans at most once per SEARCH_TICKS.
     */
    @Override
    public boolean m_8036_() {
        long now = marauder.m_9236_().m_46467_();
        if (!mayRaid()) {
            // Dropping the target here means the next start begins with a fresh scan.
            marauder.lootTarget = null;
            return false;
        }
        if (marauder.lootTarget != null) {
            ZombieMind mind = ZombieMind.get(marauder);
            if (mind != null && now - mind.lastBreakIn < SEARCH_TICKS) {
                progressTime = now; // a recent break-in counts as progress
            }
            // Kept only while still loot and with progress in the last 300 ticks; progress at time
            // 1000 lets the goal restart up to time 1300.
            if (isLoot(marauder.lootTarget) && now - progressTime <= GIVE_UP_TICKS) {
                return true;
            }
            skip(now);
            return false;
        }

        if (now < nextSearch) {
            return false;
        }
        nextSearch = now + SEARCH_TICKS;
        // Pruned before the scan reads the map, so expired targets become eligible again.
        skipped.values().removeIf(until -> until <= now);

        BlockPos target = findLoot();
        if (target == null) {
            return false;
        }
        marauder.lootTarget = target;
        progressTime = now;
        // Reset so the first distance measured in the tick counts as progress.
        bestDist = Double.MAX_VALUE;
        return true;
    }

    @Override
    public boolean m_8045_() {
        // Only a target and raid permission are needed to continue; reachability and give-up are
        // handled inside the tick.
        return marauder.lootTarget != null && mayRaid();
    }

    @Override
    public void m_8056_() {
        repath = 0;
        // Cleared so the destroy checks run again on each start, even for the same target.
        ripping = false;
        mark(ZombieMind.Activity.STEAL);
        moveTo();
    }

    @Override
    public void m_8041_() {
        // Only a task still marked STEAL is cleared, so a task set by another goal is left alone.
        marauder.m_21573_().m_26573_();
        ripping = false;
        ZombieMind mind = ZombieMind.get(marauder);
        if (mind != null && mind.task == ZombieMind.Activity.STEAL) {
            mind.task = null;
        }
    }

    @Override
    public void m_8037_() {
        BlockPos target = marauder.lootTarget;
        // World changes happen only on the server side.
        if (target == null || !(marauder.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        long now = level.m_46467_();

        // Unlike a stalled target, a vanished one is dropped without a skip entry.
        if (!isLoot(target)) {
            // the block is gone or no longer wanted
            marauder.lootTarget = null;
            return;
        }
        ZombieMind mind = ZombieMind.get(marauder);
        if (mind != null && now - mind.lastBreakIn < SEARCH_TICKS) {
            progressTime = now;
        }

        if (!marauder.canReach(target)) {
            ripping = false;
            double dist = marauder.m_20182_().m_82554_(Vec3.m_82512_(target));
            // With bestDist at 10, a distance of 9.6 is not progress, since it is not below 9.5,
            // but 9.4 is.
            if (dist < bestDist - 0.5) {
                bestDist = dist;
                progressTime = now;
            }
            if (now - progressTime > GIVE_UP_TICKS) {
                skip(now);
                return;
            }
            // repath only every 20 ticks
            if (++repath % 20 == 0) {
                moveTo();
            }
            return;
        }
        // Every tick within reach counts as progress, so the give-up limit never fires while
        // ripping.
        progressTime = now;
        marauder.m_21573_().m_26573_();
        marauder.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);

        BlockState state = level.m_8055_(target);
        if (!ripping) {
            // The block's own destroy check and the Forge entity-destroy event run once per
            // attempt; a refusal skips the target.
            if (!state.canEntityDestroy(level, target, marauder) || !ForgeEventFactory.onEntityDestroyBlock(marauder, target, state)) {
                skip(now);
                return;
            }
            ripping = true;
        }

        // Timing uses absolute game time, so the swing and hit sound fall on multiples of 10
        // whenever the goal started.
        if (now % 10 == 0) {
            marauder.m_6674_(InteractionHand.MAIN_HAND);
            BlockBreaker.playHitSound(level, target, state);
        }
        // Fraction of the break done per tick: a setting of 3 seconds gives 1/60.
        float perTick = (float) (1D / (SZConfig.MARAUDER_RIP_SECONDS.get() * 20D));
        if (BlockBreaker.hit(level, target, perTick)) {
            rip(level, target, state);
        }
    }

    /**
     * Spills the container's contents, drops a lectern's book, breaks the block and hands the block's item to the marauder.
     */
    private void rip(ServerLevel level, BlockPos pos, BlockState state) {
        // Each slot is extracted at its full count and dropped 0.7 above the block base; empty
        // extractions drop nothing.
        IItemHandler inventory = Loot.inventory(level.m_7702_(pos));
        if (inventory != null) {
            for (int slot = 0; slot < inventory.getSlots(); slot++) {
                ItemStack stack = inventory.extractItem(slot, inventory.getStackInSlot(slot).m_41613_(), false);
                if (!stack.m_41619_()) {
                    level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.7, pos.m_123343_() + 0.5, stack));
                }
            }
        }
        // a lectern drops its book
        BlockEntity blockEntity = level.m_7702_(pos);
        // A lectern holding a book drops a copy one block up and is then cleared.
        if (blockEntity instanceof LecternBlockEntity lectern && lectern.m_59567_()) {
            level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 1D, pos.m_123343_() + 0.5, lectern.m_59566_().m_41777_()));
            lectern.m_6211_();
        }

        // Built from the block's item form before breaking; if the block has none, it is still
        // destroyed but nothing is carried.
        ItemStack item = new ItemStack(state.m_60734_().m_5456_());
        // Destroyed without normal drops and with the marauder as breaker; for a bed's foot half
        // the head half is targeted.
        level.m_46953_(breakAt(level, pos, state), false, marauder);
        if (item.m_41619_()) {
            return; // no item to carry
        }
        // The theft is reported only when an item was actually taken.
        marauder.take(state, item);
        RaidDirector.onTheft(marauder);
        level.m_6263_(null, marauder.m_20185_(), marauder.m_20186_(), marauder.m_20189_(), SoundEvents.f_12019_, SoundSource.HOSTILE, 0.9F, 0.6F);
        marauder.m_5496_(SoundEvents.f_12598_, 1F, 1.6F);
    }

    /** For the foot half of a bed, the head half is broken instead. */
    private static BlockPos breakAt(ServerLevel level, BlockPos pos, BlockState state) {
        // Steps from the foot in the bed's connected direction and returns that spot only if it
        // holds the head half of the same bed block; otherwise the given position is kept.
        if (state.m_60734_() instanceof BedBlock && state.m_61143_(BedBlock.f_49440_) == BedPart.FOOT) {
            BlockPos head = pos.m_121945_(BedBlock.m_49557_(state));
            BlockState other = level.m_8055_(head);
            if (other.m_60713_(state.m_60734_()) && other.m_61143_(BedBlock.f_49440_) == BedPart.HEAD) {
                return head;
            }
        }
        return pos;
    }

    @Nullable
    private BlockPos findLoot() {
        if (!(marauder.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        // The radius bounds a spherical distance check; the loops below first narrow the scan to a
        // box of sections.
        int radius = SZConfig.MARAUDER_RADIUS.get();
        BlockPos center = marauder.m_20183_();
        BlockPos best = null;
        int bestRank = Integer.MAX_VALUE;
        double bestDistSqr = Double.MAX_VALUE;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // caches the loot tag check per block state
        Map<BlockState, Boolean> isLoot = new IdentityHashMap<>();
        // Padded by one block because distance is later measured from the zombie's exact position,
        // which can sit off its block position.
        int reachX0 = center.m_123341_() - radius - 1, reachX1 = center.m_123341_() + radius + 1;
        int reachZ0 = center.m_123343_() - radius - 1, reachZ1 = center.m_123343_() + radius + 1;

        // scan by section, skipping sections whose palette holds no loot
        for (int cx = (center.m_123341_() - radius) >> 4; cx <= (center.m_123341_() + radius) >> 4; cx++) {
            for (int cz = (center.m_123343_() - radius) >> 4; cz <= (center.m_123343_() + radius) >> 4; cz++) {
                // A chunk that comes back null is skipped rather than loaded.
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (int sy = (center.m_123342_() - SEARCH_HEIGHT) >> 4; sy <= (center.m_123342_() + SEARCH_HEIGHT) >> 4; sy++) {
                    int index = chunk.m_151566_(sy);
                    // Section indexes outside the chunk's range lie above or below the world and
                    // are skipped.
                    if (index < 0 || index >= chunk.m_151559_()) {
                        continue;
                    }
                    LevelChunkSection section = chunk.m_183278_(index);
                    // An all-air section, or one whose palette holds no loot-tagged state, is
                    // skipped without reading its blocks.
                    if (section.m_188008_() || !section.m_63019_().m_63109_(state -> state.m_204336_(ModTags.MARAUDER_LOOT))) {
                        continue;
                    }
                    // Box bounds are clamped to section-local 0..15; with reachX0 at 83 and cx at
                    // 5, x0 is 83 - 80 = 3.
                    int x0 = Math.max(0, reachX0 - (cx << 4)), x1 = Math.min(15, reachX1 - (cx << 4));
                    int y0 = Math.max(0, center.m_123342_() - SEARCH_HEIGHT - (sy << 4)), y1 = Math.min(15, center.m_123342_() + SEARCH_HEIGHT - (sy << 4));
                    int z0 = Math.max(0, reachZ0 - (cz << 4)), z1 = Math.min(15, reachZ1 - (cz << 4));
                    for (int x = x0; x <= x1; x++) {
                        for (int y = y0; y <= y1; y++) {
                            for (int z = z0; z <= z1; z++) {
                                BlockState state = section.m_62982_(x, y, z); // section-local coordinates
                                // States are shared objects, so an identity map caches the tag
                                // test once per distinct state.
                                Boolean loot = isLoot.get(state);
                                if (loot == null) {
                                    loot = state.m_204336_(ModTags.MARAUDER_LOOT);
                                    isLoot.put(state, loot);
                                }
                                if (!loot) {
                                    continue;
                                }
                                pos.m_122178_((cx << 4) + x, (sy << 4) + y, (cz << 4) + z);
                                double distSqr = pos.m_203193_(marauder.m_20182_());
                                // Cheap distance and map checks come before the protection and
                                // raid-rule queries.
                                if (distSqr > (double) radius * radius || Math.abs(pos.m_123342_() - center.m_123342_()) > SEARCH_HEIGHT
                                        || skipped.containsKey(pos) || NestProtection.isProtected(level, pos)
                                        || !RaidRules.mayLoot(marauder, pos)) {
                                    continue;
                                }
                                int rank = rank(state);
                                // Only a better rank, or the same rank strictly nearer, reaches
                                // the costlier lootable check.
                                if (rank > bestRank || (rank == bestRank && distSqr >= bestDistSqr)) {
                                    continue;
                                }
                                if (!lootable(level, state, pos)) {
                                    continue;
                                }
                                // Copied because the mutable position is reused for the next
                                // block.
                                best = pos.m_7949_();
                                bestRank = rank;
                                bestDistSqr = distSqr;
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    /** Lower ranks are taken first; within a rank the nearer block wins. */
    private static int rank(BlockState state) {
        // The tag is tested first, so a state that is both in the tag and among the three blocks
        // below ranks 0.
        if (state.m_204336_(BlockTags.f_13038_)) {
            return 0;
        }
        if (state.m_60713_(Blocks.f_50094_) || state.m_60713_(Blocks.f_50620_) || state.m_60713_(Blocks.f_50619_)) {
            return 1;
        }
        return 2;
    }

    /**
     * Whether {@code state} is something this zombie takes under the current settings for bells and enchanting tables.
     */
    public static boolean wanted(BlockState state) {
        // The first block compared is governed by the bell setting and the second by the
        // enchanting-table setting; every other state is wanted.
        if (state.m_60713_(Blocks.f_50680_)) {
            return SZConfig.marauderStealsBells();
        }
        return !state.m_60713_(Blocks.f_50201_) || SZConfig.marauderStealsEnchantingTables();
    }

    /**
     * Whether the block at {@code pos} may be taken: it is wanted, it is not a village bell unless those are allowed,
     * and it is not a kept barrel.
     */
    public static boolean lootable(ServerLevel level, BlockState state, BlockPos pos) {
        // The village lookup runs only for the bell block and only when village bells are
        // disallowed, so most states skip the structure and entity queries.
        return wanted(state)
                && (!state.m_60713_(Blocks.f_50680_) || SZConfig.marauderStealsVillageBells() || !inVillage(level, pos))
                && !KeptBarrels.keptAt(level, pos);
    }

    /**
     * Whether {@code pos} is in a village: a village structure in its chunk, or a villager within reach of it.
     */
    public static boolean inVillage(ServerLevel level, BlockPos pos) {
        // The chunk test runs first, so the entity search happens only when no village structure
        // is found.
        return villageChunk(level, pos) || villagerNear(level, pos);
    }

    /** Whether the loaded chunk at {@code pos} has a structure start or reference tagged as a village. */
    public static boolean villageChunk(ServerLevel level, BlockPos pos) {
        // Only the chunk holding pos is checked, and an unloaded one counts as no village here.
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) {
            return false;
        }
        Registry<Structure> structures = level.m_9598_().m_175515_(Registries.f_256944_);
        // Starts are checked first, then references, so a village whose start lies in another
        // chunk still matches through its reference.
        for (Structure structure : chunk.m_62769_().keySet()) {
            if (structures.m_263177_(structure).m_203656_(StructureTags.f_215889_)) {
                return true;
            }
        }
        for (Structure structure : chunk.m_6633_().keySet()) {
            if (structures.m_263177_(structure).m_203656_(StructureTags.f_215889_)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a living villager is within {@link #VILLAGE_BELL_VILLAGERS} of {@code pos}. */
    public static boolean villagerNear(ServerLevel level, BlockPos pos) {
        // The box grows 32 each way and the filter then keeps living villagers within a 32-block
        // sphere of the block centre.
        return !level.m_6443_(AbstractVillager.class, new AABB(pos).m_82400_(VILLAGE_BELL_VILLAGERS),
                v -> v.m_6084_() && v.m_20238_(Vec3.m_82512_(pos)) <= VILLAGE_BELL_VILLAGERS * VILLAGE_BELL_VILLAGERS).isEmpty();
    }

    private boolean isLoot(BlockPos pos) {
        // An unloaded position is not loot: the tick then drops the target and the start check
        // skips it.
        if (!marauder.m_9236_().m_46749_(pos)) {
            return false;
        }
        BlockState state = marauder.m_9236_().m_8055_(pos);
        // Village and kept-barrel rules are checked only when a target is picked, not here.
        return state.m_204336_(ModTags.MARAUDER_LOOT) && wanted(state) && RaidRules.mayLoot(marauder, pos);
    }

    private void skip(long now) {
        if (marauder.lootTarget != null) {
            // Stored as an immutable copy, frozen for 1200 ticks.
            skipped.put(marauder.lootTarget.m_7949_(), now + SKIP_TICKS);
        }
        marauder.lootTarget = null;
        // Overwrites any later search time, so the next scan comes 100 ticks after a skip.
        nextSearch = now + 100L;
    }

    private void moveTo() {
        BlockPos target = marauder.lootTarget;
        if (target != null) {
            // Paths to the horizontal centre of the block at its base height, at normal speed.
            marauder.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, 1D);
        }
    }

    private void mark(ZombieMind.Activity activity) {
        ZombieMind mind = ZombieMind.get(marauder);
        // Without a mind nothing is marked.
        if (mind != null) {
            mind.task = activity;
        }
    }
}
