package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.ai.Scavenging;
import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.Loot;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestProtection;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.registry.ModTags;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.items.IItemHandler;

/** The griefer raids the nearest lootable chest. If a player guards it, it looks for another
 * unguarded chest or lurks at a distance until the guard leaves. Once at the chest it either
 * breaks the chest or empties it item by item, depending on the config, and steals the most
 * valuable item it finds. A player coming close while it loots makes it take what it can and flee.
 *
 * The raid is three phases: GO walks to the chest, WAIT keeps its distance while the chest is
 * guarded, LOOT breaks or empties the chest.
 *
 * Chests that are unreachable, guarded for too long or already done are skipped for a while. */
public class GrieferRaidGoal extends Goal {
    /** A player within this radius of a chest guards it. */
    private static final double GUARD_RADIUS = 8.0;
    /** The distance we keep during the wait. */
    private static final double LURK_DISTANCE = 12.0;
    /** A player this close catches us in the act. */
    private static final double CAUGHT_RADIUS = 4.0;
    /** How long we will maintain the standoff before giving up. */
    private static final int MAX_WAIT_TICKS = 1200;
    /** How often we allow ourselves to look for another target, so as not to do pathfinding every tick. */
    private static final int SEARCH_TICKS = 40;
    /** If we make no progress toward the chest for this long, it is unreachable; give up. */
    private static final int GIVE_UP_TICKS = 300;
    /** How long a chest we are done with or gave up on is skipped. */
    private static final long SKIP_TICKS = 1200L;

    /**
     * The griefer also stores the target chest in raidChest, so it survives this goal stopping and
     * restarting; canUse resumes it.
     */
    private final GrieferZombie griefer;
    /**
     * Chest positions mapped to the game time until which they are skipped; expired entries are
     * pruned only when a new search runs.
     */
    private final Map<BlockPos, Long> skipped = new HashMap<>();
    private long nextSearch;
    /**
     * Game time of the last progress toward the chest; GO gives up once now exceeds it by more
     * than GIVE_UP_TICKS.
     */
    private long progressTime;
    /**
     * Closest distance reached so far; only an improvement of more than half a block counts as
     * progress.
     */
    private double bestDist = Double.MAX_VALUE;
    private int timer;
    private int repath;
    /**
     * Tracks whether this goal opened the lid, so closeLid only closes lids it opened.
     */
    private boolean lidOpen;
    /** When the wait started, for the time limit. */
    private long waitingSince;
    /** Next time a disengagement is allowed. */
    private long nextRetreat;
    @Nullable
    private Phase phase;

    private enum Phase {GO, WAIT, LOOT}

    public GrieferRaidGoal(GrieferZombie griefer) {
        this.griefer = griefer;
        // MOVE and LOOK keep other goals from steering or turning the griefer during a raid.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** Tick every game tick: the guard and caught checks must react at once. */
    @Override public boolean m_183429_() {
        return true;
    }

    // region Goal
    @Override
    public boolean m_8036_() {
        long now = griefer.m_9236_().m_46467_();
        // Escaping takes priority over raiding.
        if (griefer.isEscaping()) return false;
        // Losing permission drops the current chest and skips it, so the griefer does not come
        // straight back to it.
        if (!mayRaid()) {
            abandon(now);
            return false;
        }
        if (griefer.raidChest != null) {
            // A recent break-in on the way counts as progress
            ZombieMind mind = ZombieMind.get(griefer);
            // Breaking through blocks moves it no closer in a straight line, yet it is still
            // getting somewhere.
            if (mind != null && now - mind.lastBreakIn < SEARCH_TICKS) progressTime = now;
            // A chest kept from an earlier run resumes in GO only while it is still worth robbing
            // and the give-up time has not run out.
            if (worthRobbing(griefer.raidChest) && now - progressTime <= GIVE_UP_TICKS) {
                this.phase = Phase.GO;
                return true;
            }
            abandon(now);
            return false;
        }
        // Chest searches scan whole chunks, so they are throttled to one every SEARCH_TICKS.
        if (now < nextSearch) return false;
        nextSearch = now + SEARCH_TICKS;
        // Expired skips are dropped before searching so freed chests can be picked again.
        skipped.values().removeIf(until -> until <= now);
        BlockPos here = findChest(null);
        if (here == null) return false;
        griefer.raidChest = here;
        this.phase = Phase.GO;
        // A new target starts a fresh progress measure; otherwise the old best distance would make
        // every step look like no progress.
        this.bestDist = Double.MAX_VALUE;
        this.progressTime = now;
        return true;
    }

    /** Raids need the config switch, no vehicle, no sunlight, and the siege rules' permission. */
    private boolean mayRaid() {
        if (!SZConfig.GRIEFER_RAIDS.get() || griefer.m_20159_() || griefer.exposedToSun()) return false;
        return SiegeRules.griefAllowed(griefer, ZombieMind.get(griefer));
    }

    @Override
    public boolean m_8045_() {
        // Phase is set to null by finish and abandon, which ends the goal on the next check.
        return phase != null && griefer.raidChest != null && !griefer.isEscaping() && mayRaid();
    }

    @Override
    public void m_8056_() {
        timer = 0;
        repath = 0;
        setTask(true);
        moveToChest();
    }

    @Override
    public void m_8041_() {
        // Stopping clears the path, shuts any lid we opened and hands the activity back, so no
        // chest is left standing open.
        griefer.m_21573_().m_26573_();
        closeLid();
        this.phase = null;
        griefer.lurking = false;
        setTask(false);
    }

    @Override
    public void m_8037_() {
        BlockPos here = griefer.raidChest;
        if (here == null || phase == null || !(griefer.m_9236_() instanceof ServerLevel world)) {
            this.phase = null;
            return;
        }
        long now = world.m_46467_();
        if (!worthRobbing(here)) {
            // A chest that went empty or off-limits during LOOT counts as robbed and calls
            // scavengers; in other phases it is only skipped.
            finish(here, now, this.phase == Phase.LOOT);
            return;
        }
        // A recent break-in on the way counts as progress
        ZombieMind mind = ZombieMind.get(griefer);
        if (mind != null && now - mind.lastBreakIn < SEARCH_TICKS) progressTime = now;

        if (this.phase == Phase.WAIT) {
            tickWait(here, now);
            return;
        }

        if (this.phase == Phase.GO) {
            Player guard = guard(here);
            if (guard != null) {
                // A guarded target first tries an unguarded chest elsewhere; only if none exists
                // does it lurk.
                if (switchToFreeChest(here, now)) return;
                this.phase = Phase.WAIT;
                waitingSince = now;
                griefer.lurking = true;
                mark(ZombieMind.Activity.LURK);
                griefer.m_21573_().m_26573_();
                tickWait(here, now);
                return;
            }
            double dist = griefer.m_20182_().m_82554_(Vec3.m_82512_(here));
            // Example: best 10.0, now 9.6 is no progress; 9.4 is, and resets the give-up clock.
            if (dist < bestDist - 0.5) {
                bestDist = dist;
                progressTime = now;
            }
            if (!griefer.canReachInto(here)) {
                // No progress for too long: the chest is unreachable
                if (now - progressTime > GIVE_UP_TICKS) {
                    abandon(now);
                    this.phase = null;
                    return;
                }
                // Repaths every 20 ticks while out of reach, in case the path went stale.
                if (++repath % 20 == 0) moveToChest();
                return;
            }
            // Protection mods and events may forbid touching the chest
            BlockState crate = world.m_8055_(here);
            // Checked once on arrival, before any item is taken or the chest is hit.
            if (!crate.canEntityDestroy(world, here, griefer) || !ForgeEventFactory.onEntityDestroyBlock(griefer, here, crate)) {
                abandon(now);
                this.phase = null;
                return;
            }
            this.phase = Phase.LOOT;
            this.timer = 0;
            griefer.m_21573_().m_26573_();
            return;
        }

        // Being pushed out of reach during LOOT drops back to GO without resetting the loot timer.
        if (!griefer.canReachInto(here)) {
            this.phase = Phase.GO;
            return;
        }

        /* A player coming this close catches us: take what we can and flee. */
        progressTime = now;
        Player caught = world.m_5788_(griefer.m_20185_(), griefer.m_20186_(), griefer.m_20189_(), CAUGHT_RADIUS, EntitySelector.f_20406_);
        if (caught != null) {
            steal(world, here);
            // Caught mid-raid is not treated as robbed: no scavengers are called, but the chest is
            // still skipped.
            finish(here, now, false);
            griefer.startEscape(caught);
            return;
        }
        griefer.m_21573_().m_26573_();
        // Look into the chest
        griefer.m_21563_().m_24946_(here.m_123341_() + 0.5, here.m_123342_() + 0.5, here.m_123343_() + 0.5);
        timer++;
        if (SZConfig.grieferBreaksChests()) tickBreak(world, here, now);
        else tickEmpty(world, here, now);
    }
    // endregion

    /** The standoff: keep away from the guard and watch; when the guard leaves, go back to the chest. */
    private void tickWait(BlockPos here, long now) {
        Player guard = guard(here);
        if (guard == null) {
            this.phase = Phase.GO;
            griefer.lurking = false;
            mark(ZombieMind.Activity.RAID);
            // Resetting progress and best distance gives the renewed approach a full
            // GIVE_UP_TICKS.
            progressTime = now;
            this.bestDist = Double.MAX_VALUE;
            moveToChest();
            return;
        }
        // Waiting is not being stuck
        progressTime = now;

        // Example: the wait began at tick 1000, so at tick 2201 it gives up on the chest.
        if (now - waitingSince > MAX_WAIT_TICKS) {
            // Guarded for too long: give up on this chest for a while
            abandon(now);
            this.phase = null;
            return;
        }
        /* Meanwhile, look for another, unguarded chest now and then. */
        if (now >= nextSearch) {
            nextSearch = now + SEARCH_TICKS;
            if (switchToFreeChest(here, now)) return;
        }
        if (griefer.m_20280_(guard) < LURK_DISTANCE * LURK_DISTANCE) {
            Path path = griefer.m_21573_().m_26570_();
            // The current path counts as leading away only if its end is farther from the guard
            // than we are now.
            boolean leadsAway = path != null && !path.m_77392_() && guard.m_20238_(Vec3.m_82539_(path.m_77406_())) > guard.m_20280_(griefer);
            if (!leadsAway && now >= nextRetreat) {
                // don't search a retreat path every tick
                nextRetreat = now + 10L;
                Vec3 away = DefaultRandomPos.m_148407_(griefer, 16, 7, guard.m_20182_());
                // A random spot is taken only if it is farther from the guard than we are, so we
                // never retreat toward the guard.
                if (away != null && guard.m_20238_(away) > guard.m_20280_(griefer)) {
                    griefer.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.1);
                } else {
                    griefer.m_21573_().m_26573_();
                }
            }
        } else {
            // Far enough: stand still and watch the guard
            griefer.m_21573_().m_26573_();
            griefer.m_21563_().m_24960_(guard, 30.0F, 30.0F);
        }
    }

    @Nullable
    private Player guard(BlockPos chest) {
        return guardOf(griefer.m_9236_(), chest);
    }

    /** The nearest player guarding the chest, if any. */
    @Nullable
    public static Player guardOf(Level world, BlockPos chest) {
        Vec3 c = Vec3.m_82512_(chest);
        // Any player within GUARD_RADIUS of the chest centre counts; the selector leaves out
        // spectators.
        return world.m_5788_(c.f_82479_, c.f_82480_, c.f_82481_, GUARD_RADIUS, EntitySelector.f_20406_);
    }

    /** Tries to find another, unguarded chest; if there is one, we go there. */
    private boolean switchToFreeChest(BlockPos guarded, long now) {
        BlockPos other = findChest(guarded);
        if (other == null) return false;
        griefer.raidChest = other;
        griefer.lurking = false;
        this.phase = Phase.GO;
        mark(ZombieMind.Activity.RAID);
        // everything starts from scratch: progress and grace period
        this.bestDist = Double.MAX_VALUE;
        progressTime = now;
        moveToChest();
        return true;
    }

    /** Breaks the chest over the configured time, then steals and destroys it. */
    private void tickBreak(ServerLevel world, BlockPos here, long now) {
        BlockState crate = world.m_8055_(here);
        // A swing and hit sound every 10 ticks, on ticks 1, 11, 21 and so on.
        if (timer % 10 == 1) {
            griefer.m_6674_(InteractionHand.MAIN_HAND);
            BlockBreaker.playHitSound(world, here, crate);
        }
        // Damage per tick so that the chest breaks after the configured seconds; example: 3
        // seconds gives 1/60 per tick.
        float perTick = (float) (1.0 / (SZConfig.GRIEFER_BREAK_SECONDS.get() * 20.0));
        if (BlockBreaker.hit(world, here, perTick)) {
            steal(world, here);
            // The chest is robbed before it is destroyed, so the best item is taken rather than
            // dropped with the chest.
            world.m_46953_(here, SZConfig.DROP_BLOCKS.get(), griefer);
            finish(here, now, true);
        }
    }

    /** The chest stays intact: after rummaging we steal the best item, then throw out the rest one stack at a time. */
    private void tickEmpty(ServerLevel world, BlockPos here, long now) {
        // Rummaging lasts half the break time, at least 2 ticks; example: 3 seconds gives 30
        // ticks.
        int rummage = Math.max(2, (int) (SZConfig.GRIEFER_BREAK_SECONDS.get() * 20.0 / 2.0));
        if (!lidOpen) openLid(here);

        if (timer == rummage) {
            steal(world, here);
        } else if (timer > rummage && timer % 3 == 0) {
            IItemHandler inv = Loot.inventory(world.m_7702_(here));
            int slot = inv == null ? -1 : Loot.firstFull(inv);
            if (slot < 0) {
                // all out
                finish(here, now, true);
                return;
            }
            throwOut(world, here, inv.extractItem(slot, inv.getStackInSlot(slot).m_41613_(), false));
            if (timer % 9 == 0) {
                griefer.m_6674_(InteractionHand.MAIN_HAND);
            }
        }
    }

    /** We take only the most valuable thing in the chest, if it beats what we hold. */
    private void steal(ServerLevel world, BlockPos here) {
        IItemHandler inv = Loot.inventory(world.m_7702_(here));
        if (inv == null) return;
        int slot = Loot.bestSlot(inv);
        if (slot < 0) return;
        int worth = Loot.value(inv.getStackInSlot(slot));
        // Only worth it above a minimum value and better than what we hold
        if (worth < Loot.WORTH_STEALING || worth <= Loot.value(griefer.m_21205_())) return;
        ItemStack taken = inv.extractItem(slot, inv.getStackInSlot(slot).m_41613_(), false);
        if (taken.m_41619_()) return;
        // keepBest returns the item no longer carried; it is dropped so that nothing is lost.
        ItemStack toss = griefer.keepBest(taken);
        // Remembers where the loot came from; a copy is taken so that later changes to a mutable
        // pos are not shared.
        griefer.lootFrom = here.m_7949_();
        RaidDirector.onTheft(griefer);
        // what we no longer carry is dropped
        if (!toss.m_41619_()) griefer.m_19983_(toss);
        world.m_6263_(null, griefer.m_20185_(), griefer.m_20186_(), griefer.m_20189_(), SoundEvents.f_12019_, SoundSource.HOSTILE, 0.8F, 0.8F);
        griefer.m_5496_(SoundEvents.f_12598_, 1.0F, 1.7F);
    }

    /** Throws the stack out of the chest, away from the griefer. */
    private void throwOut(ServerLevel world, BlockPos here, ItemStack stack) {
        if (stack.m_41619_()) return;
        Vec3 mouth = Vec3.m_82512_(here).m_82520_(0.0, 0.6, 0.0);
        Vec3 away = new Vec3(griefer.m_20185_() - mouth.f_82479_, 0.0, griefer.m_20189_() - mouth.f_82481_);
        // When the griefer stands over the mouth, no direction is defined, so items only hop with
        // random spread.
        away = away.m_82556_() < 1.0E-4 ? Vec3.f_82478_ : away.m_82541_();
        RandomSource rnd = griefer.m_217043_();
        ItemEntity item = new ItemEntity(world, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, stack,
                away.f_82479_ * 0.15 + (rnd.m_188500_() - 0.5) * 0.2, 0.25 + rnd.m_188500_() * 0.1, away.f_82481_ * 0.15 + (rnd.m_188500_() - 0.5) * 0.2);
        // Items get the default pickup delay so they are not picked straight back up.
        item.m_32060_();
        world.m_7967_(item);
    }

    /** We are done: call scavengers to a robbed chest, and skip it for a while. */
    private void finish(BlockPos chest, long now, boolean robbed) {
        closeLid();
        if (robbed) {
            Scavenging.call(griefer, Vec3.m_82512_(chest));
        }
        // Both halves of a double chest are skipped, so the other half is not picked next.
        skipped.put(chest.m_7949_(), now + SKIP_TICKS);
        if (griefer.m_9236_().m_46749_(chest)) {
            BlockPos other = otherHalf(chest);
            if (other != null) skipped.put(other.m_7949_(), now + SKIP_TICKS);
        }
        griefer.raidChest = null;
        this.phase = null;
        // Waits 100 ticks before looking for the next chest.
        nextSearch = now + 100L;
    }

    /** Gives up the current chest and skips it (and its other half) for a while. */
    private void abandon(long now) {
        closeLid();
        if (griefer.raidChest != null) {
            skipped.put(griefer.raidChest.m_7949_(), now + SKIP_TICKS);
            // otherHalf reads the block, so it is only asked for while the chunk is loaded.
            BlockPos other = griefer.m_9236_().m_46749_(griefer.raidChest) ? otherHalf(griefer.raidChest) : null;
            if (other != null) skipped.put(other.m_7949_(), now + SKIP_TICKS);
            // search again a little later
            nextSearch = now + 100L;
        }
        griefer.raidChest = null;
    }

    /** Finds the nearest lootable chest, preferring unguarded ones.
     *
     * @param except a chest (with its other half) to leave out; when given, guarded chests are not returned. */
    @Nullable
    private BlockPos findChest(@Nullable BlockPos except) {
        if (!(griefer.m_9236_() instanceof ServerLevel world)) return null;
        BlockPos exceptOther = except == null ? null : otherHalf(except);
        int radius = SZConfig.GRIEFER_RADIUS.get();
        BlockPos c = griefer.m_20183_();
        // The nearest unguarded chest, and the nearest guarded one as a fallback
        BlockPos nearest = null;
        // The search radius is a distance bound: chests farther than radius are never returned.
        double bestDist = (double) radius * radius;
        BlockPos fallback = null;
        double fallbackDist = (double) radius * radius;
        // Visits every chunk the radius box touches; example: x 30 with radius 20 covers chunks 0
        // to 3.
        for (int cx = (c.m_123341_() - radius) >> 4; cx <= (c.m_123341_() + radius) >> 4; cx++)
            for (int cz = (c.m_123343_() - radius) >> 4; cz <= (c.m_123343_() + radius) >> 4; cz++) {
                // Only chunks that are already loaded are searched; none are loaded here.
                LevelChunk chunk = world.m_7726_().m_7131_(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.m_62954_().values()) {
                    BlockPos pos = be.m_58899_();
                    double d = pos.m_203193_(griefer.m_20182_());
                    // Checked first, as it is cheap: skips anything farther than both current
                    // bests, or more than 8 blocks up or down.
                    if (d >= Math.max(bestDist, fallbackDist) || Math.abs(pos.m_123342_() - c.m_123342_()) > 8) continue;
                    if (pos.equals(except) || pos.equals(exceptOther) || skipped.containsKey(pos)) continue;
                    if (!be.m_58900_().m_204336_(ModTags.GRIEFER_LOOT)) continue;
                    // Chests with unrolled loot tables or nothing inside are not worth it
                    if (Loot.hasUnrolledLoot(world, pos) || Loot.isEmpty(Loot.inventory(be))) continue;
                    // Nest treasuries and nest containers are off limits
                    if (NestManager.isTreasury(world, pos)) continue;
                    if (NestProtection.isNestContainer(world, be)) continue;
                    if (!RaidRules.mayLoot(griefer, pos)) continue;
                    // Guarded chests are kept only as a fallback, so an unguarded chest always
                    // wins even when farther.
                    if (guard(pos) != null) {
                        if (d < fallbackDist) {
                            fallbackDist = d;
                            fallback = pos.m_7949_();
                        }
                        continue;
                    }
                    if (d < bestDist) {
                        bestDist = d;
                        nearest = pos.m_7949_();
                    }
                }
            }
        if (nearest != null) return nearest;
        // Only guarded chests: take one unless we are looking for an alternative
        return except == null ? fallback : null;
    }

    /** Is the chest still loaded, lootable, not empty, not part of a nest, and allowed by the raid rules? */
    private boolean worthRobbing(BlockPos pos) {
        if (!griefer.m_9236_().m_46749_(pos)
                || !griefer.m_9236_().m_8055_(pos).m_204336_(ModTags.GRIEFER_LOOT)
                || Loot.hasUnrolledLoot(griefer.m_9236_(), pos)
                || Loot.isEmpty(Loot.inventory(griefer.m_9236_().m_7702_(pos)))
                || (griefer.m_9236_() instanceof ServerLevel lvl && (NestManager.isTreasury(lvl, pos)
                        || NestProtection.isNestContainer(lvl, lvl.m_7702_(pos)))))
            return false;
        return RaidRules.mayLoot(griefer, pos);
    }

    private void moveToChest() {
        BlockPos here = griefer.raidChest;
        if (here != null && phase == Phase.GO) {
            griefer.m_21573_().m_26519_(here.m_123341_() + 0.5, here.m_123342_(), here.m_123343_() + 0.5, 1.0);
        }
    }

    private void openLid(BlockPos here) {
        lidOpen = true;
        setLid(here, true);
        BlockPos other = otherHalf(here);
        if (other != null) setLid(other, true);
        griefer.m_9236_().m_142346_(griefer, GameEvent.f_157803_, here);
    }

    public void closeLid() {
        // Lids are only closed when the chunk is loaded, so no chunk is loaded just to close them.
        if (lidOpen && griefer.raidChest != null && griefer.m_9236_().m_46749_(griefer.raidChest)) {
            closeLid(griefer.raidChest);
        }
        lidOpen = false;
    }

    private void closeLid(BlockPos here) {
        setLid(here, false);
        BlockPos other = otherHalf(here);
        if (other != null) setLid(other, false);
        griefer.m_9236_().m_142346_(griefer, GameEvent.f_157802_, here);
    }

    private void setLid(BlockPos pos, boolean open) {
        Treasury.setLid(griefer.m_9236_(), pos, open, griefer.m_217043_());
    }

    /** Half of a double chest, if this is a double chest. */
    @Nullable
    private BlockPos otherHalf(BlockPos here) {
        BlockState crate = griefer.m_9236_().m_8055_(here);
        if (!(crate.m_60734_() instanceof ChestBlock) || !crate.m_61138_(ChestBlock.f_51479_)
                || crate.m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE) {
            return null;
        }
        // Both halves of a double chest point at each other, so each half finds the other.
        return here.m_121945_(ChestBlock.m_51584_(crate));
    }

    private void setTask(boolean on) {
        ZombieMind mind = ZombieMind.get(griefer);
        if (mind != null) {
            if (on) mind.task = ZombieMind.Activity.RAID;
            else if (mind.task == ZombieMind.Activity.RAID || mind.task == ZombieMind.Activity.LURK) mind.task = null;
        }
    }

    private void mark(ZombieMind.Activity activity) {
        ZombieMind mind = ZombieMind.get(griefer);
        if (mind != null) mind.task = activity;
    }
}
