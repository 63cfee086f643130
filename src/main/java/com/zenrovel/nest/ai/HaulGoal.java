package com.zenrovel.nest.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CartDriver;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidLoot;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.RaidView;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Drives a raid cart's horse: to the camp while camping or assaulting, home on return (and on
 * retreat once the train may go), taking cargo off one piece at a time once home. The cart creaks
 * as it rolls.
 *
 * Where to go is read from the raid's view each tick rather than handed over once.
 */
public class HaulGoal extends Goal {

    public static final double PARK = 2.0;
    public static final long RETREAT_WAIT = 400;
    /** Blocks between creaks. */
    public static final double CREAK_EVERY = 1.5;
    public static final float CREAK_VOLUME = 0.35f;
    public static final float CREAK_PITCH = 0.55f;
    /** Ticks between pieces of cargo coming off once the cart is home. */
    public static final int UNLOAD_EVERY = 10;
    private static final int RETRY = 200;

    private final CartHorse horse;
    private final Trek trek;
    @Nullable private BlockPos goal;
    private double best = Double.MAX_VALUE;
    private int noProgress;

    // Distance rolled since the last creak, and where the horse was on the previous tick.
    private double moved;
    private double lastX, lastZ;
    private boolean started;

    public HaulGoal(CartHorse horse) {
        this.horse = horse;
        this.trek = Trek.noLoad(horse);
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public Trek trek() { return trek; }

    /** Runs while the horse's cart has a live driver, belongs to a raid whose train is this horse
        and that wants it somewhere, and the horse is not leashed. */
    @Override public boolean m_8036_() {
        return wanted() != null;
    }

    @Override public boolean m_8045_() {
        return wanted() != null;
    }

    @Override public boolean m_183429_() { return true; }

    @Nullable private RaidView view() {
        RaidCart cart = horse.cart();
        CartDriver driver = cart != null ? cart.driver() : null;
        if (cart == null || !cart.isRaids() || driver == null || !driver.m_6084_() || horse.m_21523_()) return null;
        RaidView v = RaidDirector.view(cart.nestId, cart.raidId);
        // Only the horse named as the raid's train drives; any other horse with the cart gets no
        // view.
        return v != null && horse.m_20148_().equals(v.train) ? v : null;
    }

    @Nullable private BlockPos wanted() {
        RaidView v = view();
        if (v == null) return null;
        return switch (v.stage) {
            case CAMP, ASSAULT -> v.camp;
            // During a retreat it waits at camp until trainGo lets it leave.
            case RETREAT -> v.trainGo ? v.from : v.camp;
            case RETURN -> v.from;
            default -> null;
        };
    }

    @Override public void m_8056_() {
        started = false;
    }

    @Override public void m_8041_() {
        horse.m_21573_().m_26573_();
        trek.reset();
        goal = null;
        noProgress = 0;
        best = Double.MAX_VALUE;
    }

    @Override public void m_8037_() {
        RaidView v = view();
        BlockPos wanted = wanted();
        RaidCart cart = horse.cart();
        if (v == null || wanted == null || cart == null || !(horse.m_9236_() instanceof ServerLevel level)) return;

        // Cleared every tick, likely so the horse does not stand or eat while hauling.
        horse.m_30661_(false);
        horse.m_30665_(false);

        if (!wanted.equals(goal)) {
            goal = wanted;
            trek.to(wanted);
            best = Double.MAX_VALUE;
            noProgress = 0;
        }
        boolean close = trek.tick(1.0, PARK);
        creak(level, cart);
        if (close) {
            noProgress = 0;
            if (v.stage == RaidStage.CAMP || v.stage == RaidStage.ASSAULT) {
                // Parked at camp: face the target.
                horse.m_21563_().m_24946_(v.target.m_123341_() + 0.5, horse.m_20188_(), v.target.m_123343_() + 0.5);
            } else if (v.stage == RaidStage.RETURN && v.unloadAt >= 0 && !v.unloaded
                    && (level.m_46467_() - v.unloadAt) % UNLOAD_EVERY == 0) {
                // Home: take off one piece of cargo.
                RaidLoot.unloadOne(level, cart);
            }
            return;
        }

        double dx = horse.m_20185_() - (wanted.m_123341_() + 0.5);
        double dz = horse.m_20189_() - (wanted.m_123343_() + 0.5);
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Progress means getting nearer, not moving. Walking round a wall in the wrong direction
        // moves every tick and gets nowhere, and this counter is what gives up.
        if (dist < best - 0.5) { best = dist; noProgress = 0; }
        // [Trek] holding it still is not being stuck.
        else if (trek.waiting()) return;
        else noProgress++;

        // Reroute now and then rather than every tick.
        if (cart.isBlocked() && noProgress % 40 == 39 || noProgress > 0 && noProgress % RETRY == 0) {
            horse.m_21573_().m_26573_();
            trek.reset();
            trek.to(wanted);
        }
        // Stuck where someone can see it.
        if (noProgress >= SZConfig.raidCartStuck() && RaidBodies.watched(level, horse.m_20182_())) {
            RaidBodies.capture(level, cart, "stuck in sight");
        }
    }

    /** Plays a creak at the cart each time the horse has moved on by {@link #CREAK_EVERY} blocks. */
    private void creak(ServerLevel level, RaidCart cart) {
        if (!started) {
            // First tick: only note where the horse is.
            started = true;
            lastX = horse.m_20185_();
            lastZ = horse.m_20189_();
            return;
        }
        double dx = horse.m_20185_() - lastX, dz = horse.m_20189_() - lastZ;
        lastX = horse.m_20185_();
        lastZ = horse.m_20189_();
        double step = Math.sqrt(dx * dx + dz * dz);
        // A jump this long is not rolling along.
        if (step > 4) return;
        moved += step;
        if (moved < CREAK_EVERY) return;
        // Keeps the overshoot, so creaks stay evenly spaced by distance.
        moved -= CREAK_EVERY;
        level.m_6263_(null, cart.m_20185_(), cart.m_20186_(), cart.m_20189_(),
                SoundEvents.f_12638_, SoundSource.NEUTRAL, CREAK_VOLUME, CREAK_PITCH);
    }

}
