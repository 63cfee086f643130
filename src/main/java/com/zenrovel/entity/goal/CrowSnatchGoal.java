package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ItemClaims;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowRules;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The crow's body at the errand on the {@code SNATCH} job: it flies over the target
 * {@code ItemEntity}, claims it when starting the swoop, takes part of the stack and hands
 * it over through {@link CrowBodies}.
 *
 * <p>The crow does not land to pick something up. It swoops to within ~1.2 blocks of the
 * item, takes it, and goes back up. If the item is lost it circles the errand spot for a
 * while before giving the errand up.
 */
public class CrowSnatchGoal extends Goal {

    /**
     * Distance from the crow's body centre to a point 0.2 above the item at which the snatch
     * happens, so a crow flying level past the item can still take it.
     */
    public static final double TAKE = 1.2;
    /**
     * Horizontal distance within which the swoop may start, and the height above the item kept
     * while cruising close in.
     */
    public static final double OVER = 3.0;
    public static final int SWOOP_TICKS = 30;
    /**
     * Ticks the crow may circle after losing the item before the errand is given up; 200 ticks is
     * ten seconds at 20 ticks per second.
     */
    public static final int LOST_TICKS = 200;
    public static final int CHECK_EVERY = 20;

    private final CrowEntity crow;
    @Nullable private ItemEntity item;
    private boolean swooping;
    private int swoopTicks;
    private long lostSince = -1;
    private long checkAt;
    private double angle;

    public CrowSnatchGoal(CrowEntity crow) {
        this.crow = crow;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return crow.job() == CrowJob.SNATCH
                && crow.getMainHandItem().isEmpty()
                && crow.level() instanceof ServerLevel
                && SZConfig.crowsEnabled();
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean isInterruptable() {
        return true;
    }

    @Override
    public void start() {
        item = null;
        swooping = false;
        lostSince = -1;
        checkAt = 0;
    }

    @Override
    public void stop() {
        if (item != null) ItemClaims.release(item, crow);
        item = null;
    }

    @Override
    public void tick() {
        if (!(crow.level() instanceof ServerLevel sl)) return;
        long now = sl.getGameTime();

        if (item == null && crow.target() != null
                && sl.getEntity(crow.target()) instanceof ItemEntity ie) {
            item = ie;
        }

        // The item is gone or claimed by someone else; the full snatch rules are
        // re-checked only periodically.
        boolean bad = item == null || !item.isAlive()
                || !ItemClaims.isFree(item, crow);
        // The claim check runs every tick, while CrowRules.maySnatch runs at most once per
        // CHECK_EVERY ticks.
        if (!bad && now >= checkAt) {
            checkAt = now + CHECK_EVERY;
            bad = !CrowRules.maySnatch(sl, item, crow);
        }
        if (bad) {
            lose(sl, now);
            return;
        }

        // Seeing a valid item again resets the lost timer, so the LOST_TICKS window counts only
        // unbroken loss.
        lostSince = -1;
        crow.setErrandAt(item.blockPosition());

        Vec3 top = item.position().add(0, 0.2, 0);
        double dist = crow.position().add(0, crow.getBbHeight() * 0.5, 0).distanceTo(top);
        if (dist <= TAKE || crow.getBoundingBox().inflate(0.3).intersects(item.getBoundingBox())) {
            take(sl, item);
            return;
        }

        // Horizontal distance only: the point is taken at the crow's own height.
        double horiz = Math.sqrt(crow.distanceToSqr(top.x, crow.getY(), top.z));
        // The claim is made only once the swoop starts, and only within 9 blocks above the item,
        // so a crow still far away does not hold it from others.
        if (!swooping && horiz <= OVER && crow.getY() - top.y <= 9.0) {
            swooping = true;
            swoopTicks = 0;
            ItemClaims.claim(item, crow);
        }

        if (swooping) {
            crow.flight().straight(top, 0.65);
            crow.setCrowPose((byte) 2);
            // Pull out rather than plough into the ground for the item.
            if (++swoopTicks > SWOOP_TICKS) swooping = false;
            return;
        }

        // Beyond 8 blocks out the crow flies at cruiseY, starting from 5 above the item; close in
        // it holds 3 above the item.
        double cruise = horiz > 8.0 ? crow.cruiseY(top.y + OVER + 2) : top.y + OVER;
        crow.flight().fly(new Vec3(top.x, cruise, top.z), 0.4);
        crow.setCrowPose((byte) 0);
    }

    private void take(ServerLevel sl, ItemEntity it) {
        ItemStack ws = it.getItem().copy();
        // Takes at least one item even if the config is zero or negative; split leaves the rest in
        // ws.
        int count = Math.max(1, SZConfig.crowsSnatchMax());
        ItemStack got = ws.split(count);
        ItemClaims.release(it, crow);
        // The original stack is never changed in place: the copy is split and then written back,
        // or the entity is removed when nothing remains.
        if (ws.isEmpty()) it.discard();
        else it.setItem(ws);
        item = null;
        CrowBodies.give(sl, crow, got);
        crow.playSound(SoundEvents.ITEM_PICKUP, 0.6f, 0.8f);
        crow.setCrowPose((byte) 5);
        CrowDirector.errandDone(sl, crow);
    }

    private void lose(ServerLevel sl, long now) {
        if (item != null) { ItemClaims.release(item, crow); item = null; }
        swooping = false;
        if (lostSince < 0) lostSince = now;
        BlockPos w = crow.errandAt();
        if (w == null || now - lostSince >= LOST_TICKS) {
            CrowDirector.errandDone(sl, crow);
            return;
        }
        // About 105 ticks per circle (2π / 0.06) on a 5-block radius, 8 blocks above the errand
        // spot.
        angle += 0.06;
        Vec3 orbit = new Vec3(w.getX() + 0.5, crow.cruiseY(w.getY() + 8), w.getZ() + 0.5)
                .add(Math.cos(angle) * 5, 0, Math.sin(angle) * 5);
        crow.flight().fly(orbit, 0.3);
        crow.soar();
    }
}
