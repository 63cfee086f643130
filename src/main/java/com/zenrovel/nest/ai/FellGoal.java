package com.zenrovel.nest.ai;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.farm.Infirmary;
import com.zenrovel.nest.farm.LumberAlways;
import com.zenrovel.nest.farm.LumberYard;
import com.zenrovel.nest.farm.WildTrees;
import com.zenrovel.nest.secret.Extra;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;

/**
 * A nest's feller: walks out to a wanted tree and chops it down, or plants a sapling where one is
 * wanted, then walks back to the lumber room.
 */
public class FellGoal extends Goal {

    /**
     * Ticks between tries to find work. The constructor staggers the first try by entity id so
     * fellers do not all search on the same tick.
     */
    private static final int LOOK_EVERY = 40;
    private static final int CHECK_EVERY = 5;
    /**
     * Ticks allowed for walking to the target before giving up.
     */
    private static final int GIVE_UP = 600;
    /**
     * Ticks allowed for the walk home before the goal ends anyway.
     */
    private static final int HOME_TICKS = 400;
    /** Ticks of swinging before the tree falls. */
    public static final int CHOP_TICKS = 60;
    /** Ticks between swings. */
    public static final int HIT_EVERY = 10;
    private static final long REST = 1200L;
    /**
     * How long a claim on the nest's feller job lasts. It is renewed every CHECK_EVERY ticks, well
     * inside that span.
     */
    private static final long CLAIM = 100L;
    private static final double REACH = 2.5;

    private enum Step { WALK, CHOP, HOME }

    private final PathfinderMob mob;
    private final ZombieMind mind;

    private int lookIn;
    private int ticks;
    private int chop;

    /** After giving up on a target it could not reach, no new search until this time. */
    private long restUntil;
    private boolean done;
    private boolean planting;
    private Step step = Step.WALK;
    @Nullable private Nest nest;
    @Nullable private BlockPos base;

    public FellGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        // Gives a value from 1 to 40, so the first search comes within LOOK_EVERY ticks.
        this.lookIn = 1 + Math.floorMod(mob.m_19879_() * 7, LOOK_EVERY);
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override public boolean m_8036_() {
        if (--lookIn > 0 || !(mob.m_9236_() instanceof ServerLevel sl)) return false;
        lookIn = LOOK_EVERY;
        long now = sl.m_46467_();
        if (now < restUntil) return false;
        Nest n = LumberYard.fellerNest(sl, mob, mind, now);
        // A tree to fell first; planting only when there is none.
        BlockPos tree = n != null ? LumberYard.wanted(sl, n) : null;
        BlockPos seed = n != null && tree == null ? LumberYard.plantWanted(sl, n) : null;
        if (tree == null && seed == null) return false;
        // Another mob holds the claim, so this one does not start.
        if (!LumberYard.claim(n, mob, now, CLAIM)) return false;
        this.nest = n;
        this.base = tree != null ? tree : seed;
        this.planting = tree == null;
        this.step = Step.WALK;
        this.ticks = 0;
        this.chop = 0;
        this.done = false;
        return true;
    }

    @Override public boolean m_8045_() {
        return !done && nest != null && base != null;
    }

    @Override public boolean m_183429_() { return true; }

    @Override public void m_8056_() {
        mind.task = ZombieMind.Activity.FELLER;
    }

    @Override public void m_8037_() {
        ticks++;
        if (nest == null || base == null || !(mob.m_9236_() instanceof ServerLevel sl)) { done = true; return; }
        long now = sl.m_46467_();

        // Hurt: stop felling.
        if (mob.f_20916_ > 0) { done = true; return; }

        if (ticks % CHECK_EVERY == 0) {
            // A player came close: drop the work and go for them.
            Player p = Infirmary.playerNear(mob);
            if (p != null) { done = true; mob.m_6710_(p); return; }
            // No longer this nest's feller, or the claim could not be renewed.
            if (LumberYard.fellerNest(sl, mob, mind, now) != nest
                    || !LumberYard.claim(nest, mob, now, CLAIM)) { done = true; return; }
        }

        Extra room = LumberYard.room(nest);
        if (room == null) { done = true; return; }

        switch (step) {
            case WALK -> walk(sl, room, now);
            case CHOP -> chop(sl);
            case HOME -> home(room);
        }
    }

    private void walk(ServerLevel sl, Extra room, long now) {
        if (ticks > GIVE_UP) {
            // Could not reach it: rest a while. A planting spot that cannot be reached is cleared.
            restUntil = now + REST;
            if (planting) LumberYard.clearPlantAt(room);
            done = true;
            return;
        }
        if (!close(base, REACH, 2.0)) {
            // Repaths on ticks 1, 11, 21 and so on rather than every tick.
            if (ticks % 10 == 1) {
                Path path = mob.m_21573_().m_7864_(base, 1);
                if (path != null) mob.m_21573_().m_26536_(path, 1.0);
            }
            return;
        }
        mob.m_21573_().m_26573_();
        if (planting) {
            // Plant at once and head home.
            mob.m_6674_(InteractionHand.MAIN_HAND);
            LumberAlways.plant(sl, nest, mob, base);
            step = Step.HOME;
            ticks = 0;
            return;
        }
        WildTrees.Tree t = WildTrees.check(sl, nest, LumberYard.mouth(room), base, mob);
        if (t == null) {
            // Nothing to fell here any more: forget the spot.
            LumberYard.drop(sl, room, base);
            done = true;
            return;
        }
        int logs = LumberYard.logs(room);
        // Logs are capped at 64 in the room; for example, 60 stored plus a 5-log tree leaves the
        // tree standing.
        if (logs + t.logs().size() > 64) {
            // Not enough room for all of this tree's logs; leave it standing.
            done = true;
            return;
        }
        step = Step.CHOP;
        chop = 0;
        LumberYard.chopping(nest, base);
    }

    private void chop(ServerLevel sl) {
        mob.m_21563_().m_24946_(base.m_123341_() + 0.5, base.m_123342_() + 0.5, base.m_123343_() + 0.5);
        if (chop % HIT_EVERY == 0) {
            mob.m_6674_(InteractionHand.MAIN_HAND);
            sl.m_5594_(null, base, SoundEvents.f_12634_, SoundSource.HOSTILE, 1f, 0.8f + mob.m_217043_().m_188501_() * 0.2f);
            // Crack stages 0-9 over the length of the chop.
            int stage = Math.min(9, (chop * 10) / CHOP_TICKS);
            sl.m_6801_(mob.m_19879_(), base, stage);
        }
        if (++chop < CHOP_TICKS) return;
        // -1 removes the crack overlay. m_8041_ does the same if the goal ends mid-chop.
        sl.m_6801_(mob.m_19879_(), base, -1);
        LumberYard.chopping(nest, null);
        if (!LumberYard.fell(sl, nest, mob, base)) { done = true; return; }
        step = Step.HOME;
        ticks = 0;
    }

    private void home(Extra room) {
        BlockPos m = LumberYard.home(room);
        if (ticks > HOME_TICKS || close(m, 1.5, 1.5)) { done = true; return; }
        if (ticks % 10 == 1) {
            Path path = mob.m_21573_().m_7864_(m, 0);
            if (path != null) mob.m_21573_().m_26536_(path, 1.0);
        }
    }

    private boolean close(BlockPos pos, double horiz, double vert) {
        double dx = mob.m_20185_() - (pos.m_123341_() + 0.5);
        double dz = mob.m_20189_() - (pos.m_123343_() + 0.5);
        return dx * dx + dz * dz <= horiz * horiz && Math.abs(mob.m_20186_() - pos.m_123342_()) <= vert;
    }

    @Override public void m_8041_() {
        if (step == Step.CHOP && base != null && mob.m_9236_() instanceof ServerLevel sl) {
            sl.m_6801_(mob.m_19879_(), base, -1);
            if (nest != null) LumberYard.chopping(nest, null);
        }
        // Always gives up the claim, whichever way the goal ended.
        if (nest != null) LumberYard.release(nest, mob);
        mob.m_21573_().m_26573_();
        nest = null;
        base = null;
        step = Step.WALK;
        chop = 0;
        planting = false;
        if (mind.task == ZombieMind.Activity.FELLER) mind.task = null;
    }
}
