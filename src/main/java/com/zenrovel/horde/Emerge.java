package com.zenrovel.horde;

import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.goal.EmergeGoal;
import com.zenrovel.registry.ModTags;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Gets mobs out of the ground: a held {@code EMERGING} pose plus a deadline kept in the mob's
 * persistent data, so a rise survives the mob being saved and loaded again.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Emerge {

    public static final String TAG = "SzEmergeUntil";
    /** Ticks a zombie takes to rise. */
    public static final int ZOMBIE_TICKS = 40;
    /** Ticks a mutant takes to rise. */
    public static final int MUTANT_TICKS = 60;

    private static final List<Done> DONE = new ArrayList<>();
    private record Done(Mob mob, EmergeGoal goal) { }

    public static int started;
    public static int finished;

    private Emerge() { }

    // --- From the ground you can actually climb from -----------------------------------

    /** Whether the block under the feet is ground a mob can rise from. */
    public static boolean ground(Level level, BlockPos feet) {
        return level.m_8055_(feet.m_7495_()).m_204336_(ModTags.EMERGE_GROUND);
    }

    /** The block that shows through the cracks. */
    public static BlockState groundState(Level level, BlockPos feet) {
        BlockState at = level.m_8055_(feet);
        // When the feet block is that specific block it is shown itself; otherwise the block
        // beneath is shown.
        return at.m_60713_(Blocks.f_50125_) ? at : level.m_8055_(feet.m_7495_());
    }

    /** Begin a rise. False if the mob is riding, ridden, has no AI, or stands on ground it cannot rise from. */
    public static boolean start(Mob mob, int ticks) {
        if (mob.m_20159_() || mob.m_20160_()) return false;
        if (mob.m_21525_() || !ground(mob.m_9236_(), mob.m_20183_())) return false;
        mob.m_20124_(Pose.EMERGING);
        // The deadline is kept as an absolute world time. That lets a reloaded mob tell whether
        // its rise is already over.
        mob.getPersistentData().m_128356_(TAG, mob.m_9236_().m_46467_() + ticks);
        started++;
        return true;
    }

    // --- Active ------------------------------------------------------------------------

    public static boolean emerging(@Nullable Entity e) {
        return e instanceof Mob m && m.m_20089_() == Pose.EMERGING
                && m.getPersistentData().m_128441_(TAG);
    }

    public static int length(Mob mob) {
        return mob instanceof MutantZombie ? MUTANT_TICKS : ZOMBIE_TICKS;
    }

    /** Ticks already spent coming up. */
    public static int elapsed(Mob mob) {
        if (!mob.getPersistentData().m_128441_(TAG)) return 0;
        long left = mob.getPersistentData().m_128454_(TAG) - mob.m_9236_().m_46467_();
        // The elapsed time is worked out from the time left. For example, a zombie (40 ticks) with
        // 15 ticks left has spent 25. The result is never negative, though it may go past the
        // length if the deadline was set with a different tick count.
        return (int) Math.max(0, length(mob) - left);
    }

    // --- The ending --------------------------------------------------------------------

    /**
     * Put the pose down and end the rise.
     *
     * The goal is removed at the end of the level tick rather than here, since this may be
     * called while the mob's goals are being ticked.
     */
    public static void finish(Mob mob, @Nullable EmergeGoal goal) {
        mob.getPersistentData().m_128473_(TAG);
        if (mob.m_20089_() == Pose.EMERGING) mob.m_20124_(Pose.STANDING);
        if (mob instanceof MutantZombie m) m.emerged();
        finished++;
        // Removing the goal here could change the goal set while it is being iterated, so it is
        // queued for the end of the level tick.
        if (goal != null) DONE.add(new Done(mob, goal));
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob mob)
                || !mob.getPersistentData().m_128441_(TAG)) return;

        // A deadline that has passed while the mob was unloaded, or a mob with no AI, ends the
        // rise at once without a goal.
        if (mob.getPersistentData().m_128454_(TAG) <= event.getLevel().m_46467_() || mob.m_21525_()) {
            mob.getPersistentData().m_128473_(TAG);
            if (mob.m_20089_() == Pose.EMERGING) mob.m_20124_(Pose.STANDING);
            return;
        }

        mob.m_20124_(Pose.EMERGING);
        // A mutant gets its act put back to EMERGE so it matches the restored pose.
        if (mob instanceof MutantZombie m && m.act() != MutantZombie.Act.EMERGE)
            m.setAct(MutantZombie.Act.EMERGE);

        // This avoids adding a second emerge goal when the mob rejoins and already has one.
        for (WrappedGoal wrapped : mob.f_21345_.m_148105_())
            if (wrapped.m_26015_() instanceof EmergeGoal) return;
        // Priority -1 puts this goal ahead of goals at ordinary priorities.
        mob.f_21345_.m_25352_(-1, new EmergeGoal(mob));
    }

    // --- Attacks -----------------------------------------------------------------------

    /**
     * A mob that is still emerging cannot attack, directly or through what it shot.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        DamageSource src = event.getSource();
        // Both the direct entity and the causing entity are checked, so projectiles fired by an
        // emerging mob are cancelled as well.
        if (emerging(src.m_7639_()) || emerging(src.m_7640_()))
            event.setCanceled(true);
    }

    // --- Loose ends ---------------------------------------------------------------------

    /**
     * Remove the finished emerge goals once the level tick is over.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || DONE.isEmpty() || event.level.m_5776_()) return;
        // The loop runs over a copy, so removing a goal that calls finish does not change DONE
        // while it is being iterated.
        for (Done done : List.copyOf(DONE)) done.mob.f_21345_.m_25363_(done.goal);
        DONE.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing the queue stops it from holding mobs from a stopped server.
        DONE.clear();
    }
}
