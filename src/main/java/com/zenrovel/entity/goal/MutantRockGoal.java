package com.zenrovel.entity.goal;

import com.zenrovel.entity.MutantRock;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.horde.HordeRules;
import com.zenrovel.horde.Volley;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.registry.ModSounds;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Pick a rock out of the ground and lob it at a target the mutant can't reach on foot. */
public class MutantRockGoal extends Goal {
    public static final int PICK = 25;
    public static final int RELEASE = 6;
    public static final int AFTER = 8;
    public static final int COOLDOWN = 120;
    public static final double MIN = 8.0;
    public static final double MAX = 32.0;
    public static final double HIGH = 3.0;

    private final MutantZombie mutant;
    private long readyAt;
    private long nextCheck;
    private int timer;
    private boolean throwing;

    public MutantRockGoal(MutantZombie mutant) {
        this.mutant = mutant;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public boolean m_8036_() {
        long now = mutant.m_9236_().m_46467_();
        // Cheap gates come before the target lookup; when any of them fails, nextCheck is not
        // advanced.
        if (now < readyAt || now < nextCheck || !mutant.readyForSpecial() || !mutant.m_20096_() || !mutant.allowed(MutantZombie.Act.ROCK_PICK)) return false;
        // Further checks are throttled to one every 10 ticks.
        nextCheck = now + 10;
        LivingEntity t = mutant.m_5448_();
        if (!HordeRules.victim(t)) return false;
        // Uses straight-line distance, so MIN and MAX (8 to 32 blocks) include height.
        double d = mutant.m_20270_(t);
        // Only throws at a visible target standing well above it, or one marked unreachable.
        return d >= MIN && d <= MAX
                && (t.m_20186_() - mutant.m_20186_() >= HIGH || now < mutant.unreachableUntil)
                && mutant.m_21574_().m_148306_(t);
    }

    @Override
    public void m_8056_() {
        timer = 0;
        throwing = false;
        mutant.m_21573_().m_26573_();
        mutant.setRock(groundRock());
        mutant.setAct(MutantZombie.Act.ROCK_PICK);
    }

    /** The block under its feet if it is one of a few ground kinds, otherwise a fixed default block. */
    private BlockState groundRock() {
        BlockState below = mutant.m_9236_().m_8055_(mutant.m_20183_().m_7495_());
        if (below.m_204336_(BlockTags.f_13061_) || below.m_204336_(BlockTags.f_144274_) || below.m_204336_(BlockTags.f_13029_)
                || below.m_60713_(Blocks.f_49994_) || below.m_60713_(Blocks.f_152551_))
            return below.m_60734_().m_49966_();
        return Blocks.f_50652_.m_49966_();
    }

    @Override
    public boolean m_8045_() {
        // Once the throw has started it finishes even without a valid victim.
        return mutant.m_6084_() && !mutant.isStunned() && !mutant.isLeaving()
                && (throwing ? timer < RELEASE + AFTER : timer < PICK + 1) && (throwing || HordeRules.victim(mutant.m_5448_()));
    }

    @Override
    public void m_8041_() {
        // Cooldown begins at stop, so an interrupted pick also waits COOLDOWN ticks.
        readyAt = mutant.m_9236_().m_46467_() + COOLDOWN;
        mutant.specialDone();
    }

    @Override
    public void m_8037_() {
        // Only the server runs this, so timer never advances on the client.
        if (!(mutant.m_9236_() instanceof ServerLevel level)) return;
        timer++;
        mutant.m_21573_().m_26573_();
        LivingEntity t = mutant.m_5448_();
        if (t != null) {
            mutant.m_21563_().m_24960_(t, 30.0f, 30.0f);
            mutant.m_5618_(mutant.m_6080_()); // turn the body with the head
        }
        if (!throwing) {
            // Dust at its hands while it pulls the rock up.
            if (timer % 5 == 0) {
                Vec3 hand = mutant.m_20182_().m_82549_(Vec3.m_82498_(0, mutant.m_146908_()));
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, mutant.rock()), hand.f_82479_, mutant.m_20186_() + 0.1, hand.f_82481_, 8, 0.4, 0.05, 0.4, 0.1);
            }
            if (timer >= PICK) {
                throwing = true;
                timer = 0;
                mutant.setAct(MutantZombie.Act.ROCK_THROW);
            }
        } else if (timer == RELEASE && t != null) {
            launch(level, t);
        }
    }

    /** Throws the rock on a lob that flies clear of the terrain, if one does. */
    private void launch(ServerLevel level, LivingEntity t) {
        Vec3 from = mutant.m_20182_().m_82520_(0, mutant.m_20206_() + 0.2, 0)
                .m_82549_(Vec3.m_82498_(0, mutant.m_146908_()).m_82490_(0.6));
        Vec3 to = new Vec3(t.m_20185_(), t.m_20227_(0.5), t.m_20189_());
        double d = from.m_82554_(to);
        // Example: at d = 20, fast = round(6 + 11) = 17 ticks and slow = 17 + 8 + 6 = 31.
        int fast = (int) Math.max(8, Math.round(6 + d * 0.55));
        int slow = fast + 8 + (int) (d * 0.3);
        // Try the fast arc, then the slow one; if neither flies clear, throw the slow one anyway.
        Vec3 v = Volley.lob(from, to, slow);
        for (int ticks : new int[]{fast, slow}) {
            Vec3 w = Volley.lob(from, to, ticks);
            if (clear(level, from, w, ticks)) {
                v = w;
                break;
            }
        }
        MutantRock rock = new MutantRock(level, mutant, mutant.rock());
        rock.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        rock.m_20256_(v);
        level.m_7967_(rock);
        mutant.m_5496_(ModSounds.MUTANT_THROW.get(), 2.0f, 1.0f);
    }

    /** Steps the arc tick by tick; fails on an unloaded position or any block in the way. */
    private boolean clear(ServerLevel level, Vec3 from, Vec3 v, int ticks) {
        Vec3 here = from;
        // Stops one tick short of arrival, since the last step ends at the target and would count
        // as a hit.
        for (int t = 1; t <= ticks - 1; t++) {
            Vec3 next = Volley.fly(from, v, t);
            // An unloaded chunk counts as blocked, so no rock path is traced through missing
            // terrain.
            if (!NestAccess.loaded(level, BlockPos.m_274446_(next)) || stone(level, here, next)) return false;
            here = next;
        }
        return true;
    }

    private boolean stone(ServerLevel level, Vec3 a, Vec3 b) {
        return level.m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mutant)).m_6662_() != HitResult.Type.MISS;
    }
}
