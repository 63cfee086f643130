/*
 * Runs a fixed 40-tick special in which the mutant stands still and, once at tick 20, calls
 * takeClub, bursts particles and sounds from a point beside it and shoves nearby players away.
 * m_8036_ needs clubDue, no busy act, not leaving, a false m_20159_ and allowed(BONE_RIP). m_8056_
 * zeroes the timer and sets the BONE_RIP act, m_8037_ counts ticks, and m_8041_ ends with
 * specialDone.
 */
package com.zenrovel.entity.goal;

import com.zenrovel.entity.MutantZombie;
import com.zenrovel.registry.ModSounds;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class MutantBoneRipGoal extends Goal {

    /**
     * Length in ticks: m_8045_ keeps the goal running only while timer is below 40.
     */
    public static final int TICKS = 40;
    /**
     * Tick of the rip; timer rises by one per tick and is tested with ==, so rip runs at most once
     * per activation.
     */
    public static final int RIP = 20;
    /**
     * The query box is grown by 4, then a player must be within 4.9 blocks, squared as 24.01.
     */
    public static final double PUSH_RANGE = 4.0;

    public static final double PUSH = 1.0;

    /** Bone rips performed. */
    public static int rips = 0;

    private final MutantZombie mutant;
    private int timer;

    public MutantBoneRipGoal(MutantZombie mutant) {
        this.mutant = mutant;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public boolean m_8036_() {
        return mutant.clubDue()
                && !mutant.act().busy()
                && !mutant.isLeaving()
                && !mutant.m_20159_()
                && mutant.allowed(MutantZombie.Act.BONE_RIP);
    }

    @Override
    public void m_8056_() {
        timer = 0;
        mutant.m_21573_().m_26573_();
        mutant.setAct(MutantZombie.Act.BONE_RIP);
        mutant.m_5496_(ModSounds.MUTANT_HURT.get(), 2.0F, 0.7F);
    }

    @Override
    public boolean m_8045_() {
        return timer < TICKS && mutant.m_6084_() && !mutant.isLeaving();
    }

    @Override
    public void m_8037_() {
        timer++;
        mutant.m_21573_().m_26573_();
        // Horizontal velocity is zeroed each tick while the vertical part is kept, so he can still
        // fall.
        mutant.m_20334_(0.0, mutant.m_20184_().f_82480_, 0.0);

        if (timer == RIP && mutant.m_9236_() instanceof ServerLevel level) {
            rip(level);
        }
    }

    @Override
    public void m_8041_() {
        // takeClub also runs here if he is alive, so a goal stopped before tick 20 still hands
        // over the club.
        if (mutant.m_6084_()) mutant.takeClub();
        mutant.specialDone();
    }

    private void rip(ServerLevel level) {
        rips++;

        mutant.takeClub();

        // Blood and bone burst from the side the club comes out of.
        Vec3 side = Vec3.m_82498_(0.0F, mutant.f_20883_ + 90.0F);
        // The wound point sits 0.9 blocks out along the side vector and at 62% of his height.
        Vec3 wound = mutant.m_20182_().m_82549_(side.m_82490_(0.9))
                .m_82520_(0.0, mutant.m_20206_() * 0.62, 0.0);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                        Blocks.f_50330_.m_49966_()),
                wound.f_82479_, wound.f_82480_, wound.f_82481_, 24, 0.25, 0.3, 0.25, 0.15);
        level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_,
                        new ItemStack(Items.f_42500_)),
                wound.f_82479_, wound.f_82480_, wound.f_82481_, 12, 0.2, 0.2, 0.2, 0.12);

        mutant.m_5496_(SoundEvents.f_12381_, 2.0F, 0.5F);
        mutant.m_5496_(ModSounds.MUTANT_ROAR.get(), 3.0F, 1.0F);

        List<ServerPlayer> players = level.m_6443_(ServerPlayer.class,
                mutant.m_20191_().m_82400_(PUSH_RANGE),
                p -> p.m_6084_() && !p.m_5833_() && !p.m_7500_()
                        && p.m_20280_(mutant)
                        <= (PUSH_RANGE + 0.9) * (PUSH_RANGE + 0.9));
        for (ServerPlayer p : players) {
            Vec3 out = new Vec3(p.m_20185_() - mutant.m_20185_(), 0.0,
                    p.m_20189_() - mutant.m_20189_());
            // A player within 0.01 blocks horizontally (squared length below 1.0E-4) gives no
            // usable direction, so m_146908_ supplies one.
            out = out.m_82556_() < 1.0E-4
                    ? Vec3.m_82498_(0.0F, mutant.m_146908_())
                    : out.m_82541_();
            // Knockback resistance is respected.
            double k = Math.max(0.0, 1.0
                    - p.m_21133_(Attributes.f_22278_));
            p.m_5997_(out.f_82479_ * PUSH * k, 0.35 * k, out.f_82481_ * PUSH * k);
            p.f_19864_ = true;
        }
    }
}
