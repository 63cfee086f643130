package com.zenrovel.fort;

import com.zenrovel.entity.BruteZombie;
import com.zenrovel.fort.block.WatchFireBlock;
import com.zenrovel.fort.block.WatchFireBlockEntity;
import com.zenrovel.hunter.Fright;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * A brute's answer to Watch Fire: walk up to a tippable brazier and knock it over, unless a
 * player it targets is close. It gives up after a while and rests before looking again.
 */
public class TipBrazierGoal extends Goal {

    public static final double RANGE = 16.0;
    /** A live player target inside this keeps the brute from going for a brazier. */
    public static final double FIGHT = 4.0;
    /** Inside this of the block-centre it can hit it. */
    public static final double REACH = 2.4;
    public static final int LOOK_EVERY = 20;
    public static final int GIVE_UP = 300;
    public static final int REST = 200;

    private final BruteZombie brute;
    @Nullable
    private BlockPos brazier;
    private long nextLook;
    private int ticks;

    public TipBrazierGoal(BruteZombie brute) {
        this.brute = brute;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Searches at most once every LOOK_EVERY ticks, counting failed tries, so this stays
        // cheap.
        long now = brute.m_9236_().m_46467_();
        if (now < nextLook) return false;
        nextLook = now + LOOK_EVERY;

        if (brute.isStunned() || brute.m_20159_() || Fright.is(brute)) return false;
        // A live player target inside FIGHT keeps the brute on the fight.
        LivingEntity target = brute.m_5448_();
        // Uses squared distance; FIGHT 4 compares against 16.
        if (target instanceof Player && target.m_6084_() && brute.m_20280_(target) < FIGHT * FIGHT) return false;

        brazier = WatchFireBlock.tippable(brute, RANGE);
        return brazier != null;
    }

    @Override
    public boolean m_8045_() {
        if (brazier == null) return false;
        if (!(brute.m_9236_().m_7702_(brazier) instanceof WatchFireBlockEntity fire)) return false;
        // Gives up once the fire is out or tipped, once GIVE_UP ticks have passed, or when the
        // brute is stunned.
        return fire.lit() && !fire.tipped() && ticks < GIVE_UP && !brute.isStunned();
    }

    @Override
    public void m_8056_() {
        ticks = 0;
        if (brazier != null) brute.m_21573_().m_26519_(brazier.m_123341_() + 0.5, brazier.m_123342_(), brazier.m_123343_() + 0.5, 1.0);
    }

    @Override
    public boolean m_183429_() {
        // Ticks every game tick, so the reach check is not skipped.
        return true;
    }

    @Override
    public void m_8037_() {
        if (brazier == null) return;
        ticks++;

        double x = brazier.m_123341_() + 0.5;
        double y = brazier.m_123342_() + 0.4;
        double z = brazier.m_123343_() + 0.5;
        brute.m_21563_().m_24950_(x, y, z, 30, 30);

        // The reach grows by half the brute's width, so a wide brute may strike from farther off.
        double reach = REACH + brute.m_20205_() / 2.0;
        // The height is the brazier's floor, so reach is measured from the feet, while the look
        // aims 0.4 above.
        if (brute.m_20275_(x, brazier.m_123342_(), z) <= reach * reach && brute.m_9236_() instanceof ServerLevel server) {
            brute.m_21573_().m_26573_();
            brute.m_6674_(InteractionHand.MAIN_HAND);
            WatchFireBlock.tip(server, brazier, brute);
        } else if (ticks % 10 == 1 || brute.m_21573_().m_26571_()) {
            brute.m_21573_().m_26519_(x, brazier.m_123342_(), z, 1.0);
        }
    }

    @Override
    public void m_8041_() {
        // A rest follows only a give-up; any other end waits only LOOK_EVERY before the next
        // search.
        if (ticks >= GIVE_UP) nextLook = brute.m_9236_().m_46467_() + REST;
        brazier = null;
        brute.m_21573_().m_26573_();
    }
}
