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
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        return crow.job() == CrowJob.SNATCH
                && crow.m_21205_().m_41619_()
                && crow.m_9236_() instanceof ServerLevel
                && SZConfig.crowsEnabled();
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public boolean m_6767_() {
        return true;
    }

    @Override
    public void m_8056_() {
        item = null;
        swooping = false;
        lostSince = -1;
        checkAt = 0;
    }

    @Override
    public void m_8041_() {
        if (item != null) ItemClaims.release(item, crow);
        item = null;
    }

    @Override
    public void m_8037_() {
        if (!(crow.m_9236_() instanceof ServerLevel sl)) return;
        long now = sl.m_46467_();

        if (item == null && crow.target() != null
                && sl.m_8791_(crow.target()) instanceof ItemEntity ie) {
            item = ie;
        }

        // The item is gone or claimed by someone else; the full snatch rules are
        // re-checked only periodically.
        boolean bad = item == null || !item.m_6084_()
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
        crow.setErrandAt(item.m_20183_());

        Vec3 top = item.m_20182_().m_82520_(0, 0.2, 0);
        double dist = crow.m_20182_().m_82520_(0, crow.m_20206_() * 0.5, 0).m_82554_(top);
        if (dist <= TAKE || crow.m_20191_().m_82400_(0.3).m_82381_(item.m_20191_())) {
            take(sl, item);
            return;
        }

        // Horizontal distance only: the point is taken at the crow's own height.
        double horiz = Math.sqrt(crow.m_20275_(top.f_82479_, crow.m_20186_(), top.f_82481_));
        // The claim is made only once the swoop starts, and only within 9 blocks above the item,
        // so a crow still far away does not hold it from others.
        if (!swooping && horiz <= OVER && crow.m_20186_() - top.f_82480_ <= 9.0) {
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
        double cruise = horiz > 8.0 ? crow.cruiseY(top.f_82480_ + OVER + 2) : top.f_82480_ + OVER;
        crow.flight().fly(new Vec3(top.f_82479_, cruise, top.f_82481_), 0.4);
        crow.setCrowPose((byte) 0);
    }

    private void take(ServerLevel sl, ItemEntity it) {
        ItemStack ws = it.m_32055_().m_41777_();
        // Takes at least one item even if the config is zero or negative; split leaves the rest in
        // ws.
        int count = Math.max(1, SZConfig.crowsSnatchMax());
        ItemStack got = ws.m_41620_(count);
        ItemClaims.release(it, crow);
        // The original stack is never changed in place: the copy is split and then written back,
        // or the entity is removed when nothing remains.
        if (ws.m_41619_()) it.m_146870_();
        else it.m_32045_(ws);
        item = null;
        CrowBodies.give(sl, crow, got);
        crow.m_5496_(SoundEvents.f_12019_, 0.6f, 0.8f);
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
        Vec3 orbit = new Vec3(w.m_123341_() + 0.5, crow.cruiseY(w.m_123342_() + 8), w.m_123343_() + 0.5)
                .m_82520_(Math.cos(angle) * 5, 0, Math.sin(angle) * 5);
        crow.flight().fly(orbit, 0.3);
        crow.soar();
    }
}
