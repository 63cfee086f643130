package com.zenrovel.fort;

import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.Lessons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.BreakDoorGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <b>Door Bars</b>: wooden doors barred by a {@link DoorBar}. Players cannot open them with a click,
 * door-breaking goals keep off them, Brutes and Mutants deal with them in their own way, and a mob's
 * blast against a barred door knocks the bar out instead of the door.
 */
@SuppressWarnings({"removal", "deprecation"})
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class DoorBars {

    /** Test counters. */
    public static int testRefused, testLines, testShut, testBlows, testKnocked, testBlasts;

    private DoorBars() {}

    public static void clear() {
        testRefused = testLines = testShut = testBlows = testKnocked = testBlasts = 0;
    }

    // -- barred or not -----------------------------------------------------------------------------

    /** The live bar covering this door cell, or {@code null}. */
    @Nullable
    public static DoorBar bar(Level level, BlockPos pos) {
        var bars = level.m_6443_(DoorBar.class, new AABB(pos).m_82400_(1.5),
                b -> b.m_6084_() && b.covers(pos));
        // When several live bars cover the cell, the first one the entity query returns is used.
        return bars.isEmpty() ? null : bars.get(0);
    }

    /** Is the door cell barred? */
    public static boolean holds(Level level, BlockPos pos) {
        return bar(level, pos) != null;
    }

    public static boolean holds(Level level, BlockPos pos, BlockState door) {
        // Only doors in the wooden-door tag count as barred; other doors are never held, even
        // under a bar.
        return door.m_204336_(BlockTags.f_13103_) && holds(level, pos);
    }

    /**
     * Does the barred door turn this mob away? Brutes and Mutants are never turned away; anyone else
     * who is meets the door bar as a defence.
     */
    public static boolean refuses(Mob mob, Level level, BlockPos pos, BlockState door) {
        // Brutes and Mutants are let through without meeting the defence; their handling is in ram
        // and smash.
        if (mob instanceof BruteZombie || mob instanceof MutantZombie || !holds(level, pos, door))
            return false;
        testRefused++;
        Lessons.met(mob, DefenceKind.DOOR_BAR);
        return true;
    }

    /**
     * A Brute rams the given cells: every bar covering a wooden door among them takes one blow, once
     * per bar however many of its cells were hit, and the Brute meets the door bar as a defence.
     *
     * @return the door cells the bars held.
     */
    public static Set<BlockPos> ram(ServerLevel level, Collection<BlockPos> cells, Mob brute) {
        Set<BlockPos> held = new HashSet<>();
        Set<DoorBar> struck = new HashSet<>();
        for (BlockPos cell : cells) {
            if (!level.m_8055_(cell).m_204336_(BlockTags.f_13103_)) continue;
            var bar = bar(level, cell);
            // A bar already struck in this pass may no longer pass the live check after its blow,
            // so its cells are matched against the struck set and still count as held.
            if (bar == null) for (var b : struck) if (b.covers(cell)) bar = b;
            if (bar == null) continue;
            // the cell is held; the bar takes a blow only the first time it is struck
            held.add(cell.m_7949_());
            // The set of struck bars makes one ram deal one blow per bar, even when it hits both
            // cells of a two-high door.
            if (struck.add(bar)) {
                Lessons.met(brute, DefenceKind.DOOR_BAR);
                bar.blow(brute);
            }
        }
        return held;
    }

    /** A Mutant knocks out the bar of every barred door among the given cells. */
    public static void smash(ServerLevel level, Collection<BlockPos> cells, Entity mutant) {
        for (BlockPos cell : cells) {
            // Cells that are not wooden doors are skipped; a bar over one is left standing.
            if (!level.m_8055_(cell).m_204336_(BlockTags.f_13103_)) continue;
            var bar = bar(level, cell);
            if (bar != null) bar.knockOut(mutant);
        }
    }

    /** Is a barred door within {@code reach} horizontally of the position, at about the same height? */
    public static boolean near(Level level, Vec3 mob, double reach) {
        // The box is widened by 1.5 beyond the reach, because a bar's entity can stand up to that
        // far from the door cells it covers.
        for (DoorBar bar : level.m_6443_(DoorBar.class, new AABB(mob, mob).m_82400_(reach + 1.5),
                Entity::m_6084_)) {
            for (BlockPos door : bar.doors()) {
                double dx = door.m_123341_() + 0.5 - mob.f_82479_, dz = door.m_123343_() + 0.5 - mob.f_82481_;
                // The height band runs from 1.5 below the door's lower cell to 2 above it, so a
                // mob on the floor beside either half of a door counts.
                if (dx * dx + dz * dz <= reach * reach && mob.f_82480_ > door.m_123342_() - 1.5
                        && mob.f_82480_ < door.m_123342_() + 2D) return true;
            }
        }
        return false;
    }

    static void locked(Player player) {
        player.m_5661_(DoorBar.lockedLine(), true);
        testLines++;
    }

    // -- triggers ----------------------------------------------------------------------------------

    /** Players cannot open a barred door with a click; they are told it is locked. */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        BlockState state = level.m_8055_(pos);
        // The click goes through for the bar item itself, for a sneaking player holding something
        // in either hand, and for doors that are not barred.
        if (!state.m_204336_(BlockTags.f_13103_) || event.getItemStack().m_41720_() instanceof DoorBarItem
                || (player.m_36341_() && !(player.m_21205_().m_41619_() && player.m_21206_().m_41619_()))
                || !holds(level, pos)) return;
        event.setCanceled(true);
        // The result is a success on the client and a consume on the server, so neither side goes
        // on to open the door.
        event.setCancellationResult(InteractionResult.m_19078_(level.f_46443_));
        // The event fires once per hand; the line is only sent for the main hand on the server, so
        // it is not shown twice.
        if (!level.f_46443_ && event.getHand() == InteractionHand.MAIN_HAND) locked(player);
    }

    /** A mob's blast that reaches a barred door spares the door and knocks out the bar. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        // Runs at lowest priority so it sees the affected cell list after other listeners have
        // changed it.
        if (event.getLevel() instanceof ServerLevel level) holdBlast(level, event.getExplosion(), event.getAffectedBlocks());
    }

    public static void holdBlast(ServerLevel level, Explosion blast, List<BlockPos> cells) {
        Entity by = blast.getExploder();
        // The direct exploder comes first; the blast's owner is used when that is not a mob, such
        // as a lit projectile.
        Mob sapper = by instanceof Mob m ? m :
                blast.m_252906_() instanceof Mob m2 ? m2 : null;
        // Only blasts that can change blocks and that a mob set off can knock out a bar; a
        // player's or an ownerless blast leaves doors to break as usual.
        if (!blast.m_254884_() || cells.isEmpty() || sapper == null) return;
        var barred = new LinkedHashSet<DoorBar>();
        // each affected cell and the one above it, in loaded chunks only
        for (BlockPos cell : cells)
            for (BlockPos at : new BlockPos[]{cell, cell.m_7494_()})
                if (NestAccess.loaded(level, at) && level.m_8055_(at).m_204336_(BlockTags.f_13103_)) {
                    var bar = bar(level, at);
                    if (bar != null) barred.add(bar);
                }
        if (barred.isEmpty()) return;
        // the blast leaves the barred doors' columns standing
        cells.removeIf(cell -> {
            // The door cell and one cell above and below it are removed from the list, so both
            // halves of the door and the block it stands on survive.
            for (var bar : barred) for (BlockPos door : bar.doors())
                if (cell.m_123341_() == door.m_123341_() && cell.m_123343_() == door.m_123343_()
                        && cell.m_123342_() >= door.m_123342_() - 1 && cell.m_123342_() <= door.m_123342_() + 1) return true;
            return false;
        });
        // The door is spared first and the bar is knocked out after, so the door always outlives
        // the bar in the same blast.
        for (var bar : barred) {
            Lessons.met(sapper, DefenceKind.DOOR_BAR);
            bar.knockOut(sapper);
            testBlasts++;
        }
    }

    // -- door-breaking goals keep off barred doors -------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof Mob mob) wrap(mob);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onConvert(LivingConversionEvent.Post event) {
        // A converted mob is a new entity with fresh goals, so it has to be wrapped again.
        if (event.getOutcome() instanceof Mob mob && !mob.m_9236_().f_46443_) wrap(mob);
    }

    /** Zombies that can break doors are checked again every {@link #RECHECK} ticks. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onTick(LivingEvent.LivingTickEvent event) {
        // Adding the entity id spreads the checks over ticks, so zombies are not all checked on
        // the same tick.
        if (!(event.getEntity() instanceof Zombie z) || (z.f_19797_ + z.m_19879_()) % RECHECK != 0
                || !z.m_34330_() || z.m_9236_().f_46443_) return;
        wrap(z);
    }

    /** Replaces the mob's BreakDoorGoals with BarredDoorGoals that keep off barred doors. */
    public static void wrap(Mob mob) {
        List<WrappedGoal> raw = new ArrayList<>();
        Set<Goal> barred = new HashSet<>();
        for (WrappedGoal wg : mob.f_21345_.m_148105_()) {
            if (wg.m_26015_() instanceof BreakDoorGoal) {
                raw.add(wg);
            } else if (wg.m_26015_() instanceof BarredDoorGoal bdg) {
                // The inner goal of an existing wrapper is recorded, so the same BreakDoorGoal is
                // never wrapped twice.
                barred.add(bdg.inner);  // already wrapped
            }
        }
        // drop the BreakDoorGoal, substitute the barred twin at the same priority
        for (WrappedGoal wg : raw) {
            // The raw goal is removed even when its wrapper already exists, in case it was added
            // back to the selector.
            mob.f_21345_.m_25363_(wg.m_26015_());
            if (barred.add(wg.m_26015_())) {
                mob.f_21345_.m_25352_(wg.m_26012_(), new BarredDoorGoal(mob, (BreakDoorGoal) wg.m_26015_()));
            }
        }
    }
    // True only when the mob has at least one BarredDoorGoal and no raw BreakDoorGoal left.
    public static boolean wrapped(Mob mob) {
        boolean barred = false;
        for (WrappedGoal wg : mob.f_21345_.m_148105_()) {
            if (wg.m_26015_() instanceof BreakDoorGoal) return false;
            barred |= wg.m_26015_() instanceof BarredDoorGoal;
        }
        return barred;
    }

    /** Ticks between the checks that a zombie's door-breaking goals are wrapped. */
    public static final int RECHECK = 100;

    /** A BreakDoorGoal that does not start or go on while a barred door is within reach. */
    public static final class BarredDoorGoal extends Goal {
        private final Mob mob;
        private final BreakDoorGoal inner;

        /** How close a barred door holds the mob back. */
        public static final double REACH = 2;

        BarredDoorGoal(Mob mob, BreakDoorGoal inner) {
            this.mob = mob;
            this.inner = inner;
            // Takes over the inner goal's flags, so it locks the same controls that goal would.
            m_7021_(inner.m_7684_());
        }

        /** Is a barred door within reach of the mob? */
        public static boolean held(Mob mob) {
            if (DoorBars.near(mob.m_9236_(), mob.m_20182_(), REACH)) {
                // Every tick on which a barred door holds the mob back adds to the refusal
                // counter.
                testRefused++;
                return true;
            }
            return false;
        }

        // zombies only break doors while they are able to; other mobs always may
        private boolean breaks() {
            return !(mob instanceof Zombie z) || z.m_34330_();
        }

        /**
         * The barred-door check runs last, after the cheaper checks, so the nearby search only
         * happens when the inner goal would start.
         */
        @Override public boolean m_8036_() { return breaks() && inner.m_8036_() && !held(mob); }
        @Override public boolean m_8045_() { return breaks() && inner.m_8045_() && !held(mob); }
        @Override public boolean m_6767_() { return inner.m_6767_(); }
        @Override public void m_8056_() { inner.m_8056_(); }
        @Override public void m_8041_() { inner.m_8041_(); }
        @Override public boolean m_183429_() { return inner.m_183429_(); }
        @Override public void m_8037_() { inner.m_8037_(); }
    }
}
