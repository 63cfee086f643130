package com.zenrovel.fort;

import com.zenrovel.SZConfig;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.registry.ModTags;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

import org.joml.Vector3f;

/**
 * A placed resonator. Every few ticks it checks for hostile zombies in range; when off cooldown it
 * rings, dazing some of them (mutants are immune), and chimes shortly after. Without a block below
 * it drops as an item.
 *
 * Sneak-right-click with the main hand, or hit it, to take it back.
 */
public class Resonator extends Entity {
    /** It checks its surroundings once every this many ticks. */
    public static final int LOOK_EVERY = 10;
    /** How long the ring animation runs on clients. */
    public static final int RING_TICKS = 30;
    /** Ticks over which the cocking animation fills before the next ring. */
    public static final int RECOCK_TICKS = 40;
    /** Most zombies dazed per ring, or slowed per slow pass. */
    public static final int MAX_DAZED = 24;

    /** How often zombies that have learned about the resonator are slowed. */
    public static final int SLOW_EVERY = 20;

    /** Game time at which it can ring again, synced for the client animation. */
    private static final EntityDataAccessor<Long> DATA_READY_AT =
            SynchedEntityData.m_135353_(Resonator.class, EntityDataSerializers.f_244073_);

    /** Dust drawn in rings by the chime. */
    private static final DustParticleOptions DUST =
            new DustParticleOptions(new Vector3f(0.66F, 0.42F, 0.92F), 1.4F);

    /** Counters read by GameTests. */
    public static int testRings;
    public static int testDazed;
    public static int testChimes;

    private int cooldown;
    @Nullable
    private UUID owner;

    /** Client-side countdown of the ring animation. */
    public int ringing;
    /** Ticks until the delayed chime after a ring. */
    private int chimeIn;

    public Resonator(EntityType<? extends Resonator> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_READY_AT, 0L);
    }

    public void place(double x, double y, double z, float yaw, @Nullable UUID ownerId) {
        this.owner = ownerId;
        this.m_7678_(x, y, z, yaw, 0.0F);
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public int cooldown() {
        return cooldown;
    }

    /** Ticks since the last ring, or -1 when not ringing. */
    public float sinceRing(float partialTick) {
        // Counts up from 0 as ringing counts down from RING_TICKS; with ringing 30 and partialTick
        // 0.5 this gives 0.5.
        return ringing > 0 ? (RING_TICKS - ringing) + partialTick : -1F;
    }

    /** How cocked it is: 0 just rung, 1 ready to ring. */
    public float cocked(float partialTick) {
        // Uses the synced ready time rather than the cooldown field, because the cooldown only
        // counts down on the server and clients need this for the animation.
        float remaining = (this.f_19804_.m_135370_(DATA_READY_AT)
                - this.m_9236_().m_46467_()) - partialTick;
        // Example: 10 ticks left with RECOCK_TICKS 40 gives 0.75; anything 40 or more ticks away
        // clamps to 0, so a cooldown longer than RECOCK_TICKS shows uncocked until its last 40
        // ticks.
        return remaining <= 0 ? 1F : Math.max(0F, 1F - remaining / (float) RECOCK_TICKS);
    }

    private void rest(int ticks) {
        this.cooldown = ticks;
        // Keeps the synced ready time in step with the cooldown so clients can draw the cocking
        // progress.
        this.f_19804_.m_135381_(DATA_READY_AT, this.m_9236_().m_46467_() + ticks);
    }

    /** Whether the entity is a hostile zombie-kind mob. */
    public static boolean zombie(@Nullable Entity e) {
        return e instanceof Mob && e.m_6095_().m_204039_(ModTags.ZOMBIE_KIND) && HunterRules.foe(e);
    }

    /** @return how long a zombie is dazed for after lessons, never less than half the configured base. */
    public static int dazeTicks(Mob foe) {
        int base = SZConfig.fortResonatorDazeTicks();
        // Example: a base of 41 ticks gives a floor of 21, so lessons can shorten the daze to no
        // less than that; an odd base rounds the half up.
        return Math.max((base + 1) / 2, Lessons.ticks(base, DefenceKind.RESONATOR, foe));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            if (ringing > 0) {
                ringing--;
            }
            return;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        // The chime fires on the tick chimeIn reaches zero, so with CHIME_DELAY 2 it plays two
        // server ticks after the ring; a zero count never triggers it.
        if (chimeIn > 0 && --chimeIn == 0 && m_9236_() instanceof ServerLevel server) {
            chime(server);
        }
        // Adding the entity id spreads the looks of many resonators over different ticks; with
        // LOOK_EVERY 10 an entity with id 13 looks when tickCount is 7, 17, 27 and so on.
        if ((f_19797_ + m_19879_()) % LOOK_EVERY != 0) {
            return;
        }
        if (!supported()) {
            drop();
            return;
        }
        // The cooldown counts down every tick but is only tested here, so a ring can come up to
        // LOOK_EVERY - 1 ticks after it reaches zero.
        if (cooldown == 0) {
            ring();
        }
        // This only runs on ticks that already passed the LOOK_EVERY check, so SLOW_EVERY must
        // stay a multiple of LOOK_EVERY or some slow passes never happen.
        if ((f_19797_ + m_19879_()) % SLOW_EVERY == 0) {
            slowLearned();
        }
    }

    /**
     * Slows zombies in range that have learned about the resonator, when lessons are on.
     */
    private void slowLearned() {
        if (!Lessons.on() || !(m_9236_() instanceof ServerLevel server)) {
            return;
        }
        double range = SZConfig.fortResonatorRange();
        List<Mob> close = server.m_6443_(Mob.class, this.m_20191_().m_82400_(range),
                m -> zombie(m) && m.m_20280_(this) <= range * range);
        int slowed = 0;
        for (Mob m : close) {
            if (slowed >= MAX_DAZED) {
                break;
            }
            if (Lessons.level(m, DefenceKind.RESONATOR) > 0) {
                m.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 0, false, false));
                slowed++;
            }
        }
    }

    /**
     * Rings when a hostile zombie is in range: starts the cooldown and dazes nearby zombies,
     * except mutants.
     *
     * @return whether it rang.
     */
    public boolean ring() {
        if (!(m_9236_() instanceof ServerLevel server)) {
            return false;
        }
        double range = SZConfig.fortResonatorRange();
        List<Mob> close = server.m_6443_(Mob.class, this.m_20191_().m_82400_(range),
                m -> zombie(m) && m.m_20280_(this) <= range * range);
        // With no zombie in range nothing changes and the cooldown is not started, so the next
        // look tries again.
        if (close.isEmpty()) {
            return false;
        }
        // The cooldown starts even if every zombie in range is a mutant or the stun fails for
        // each.
        rest(SZConfig.fortResonatorCooldownTicks());
        testRings++;
        int dazed = 0;
        for (Mob m : close) {
            if (dazed >= MAX_DAZED) {
                break;
            }
            // Mutants are skipped and do not count towards MAX_DAZED.
            if (m instanceof MutantZombie) {
                continue;
            }
            // Only a successful stun counts towards the cap and teaches the zombie a lesson.
            if (StunnedEffect.stun(m, dazeTicks(m))) {
                dazed++;
                testDazed++;
                Lessons.met(m, DefenceKind.RESONATOR);
            }
        }
        chimeIn = CHIME_DELAY;
        // Tell clients to play the ring animation.
        server.m_7605_(this, RING_EVENT);
        return true;
    }

    /** Ticks between a ring and its chime. */
    public static final int CHIME_DELAY = 2;

    /** Plays the ring sounds and draws three rings of dust out to the range. */
    private void chime(ServerLevel server) {
        testChimes++;
        double range = SZConfig.fortResonatorRange();
        server.m_6263_(null, m_20185_(), m_20186_() + 0.8, m_20189_(), ModSounds.RESONATOR_RING.get(),
                SoundSource.BLOCKS, 2.0F, 1.0F);
        server.m_6263_(null, m_20185_(), m_20186_() + 0.8, m_20189_(), SoundEvents.f_144243_,
                SoundSource.BLOCKS, 1.5F, 0.8F);
        for (int r = 1; r <= 3; r++) {
            double radius = range * r / 3.0;
            // Outer rings get more points to keep the spacing even: 14, 20 and 26 points for rings
            // 1 to 3.
            int points = 8 + 6 * r;
            for (int i = 0; i < points; i++) {
                double angle = 2 * Math.PI * i / points;
                server.m_8767_(DUST, m_20185_() + Math.cos(angle) * radius, m_20186_() + 0.6,
                        m_20189_() + Math.sin(angle) * radius, 1, 0, 0.05, 0, 0);
            }
        }
    }

    public static final byte RING_EVENT = 71;

    /** Starts the ring animation on clients. */
    @Override
    public void m_7822_(byte id) {
        if (id == RING_EVENT) {
            ringing = RING_TICKS;
        } else {
            super.m_7822_(id);
        }
    }

    /** @return whether the block below has a sturdy top face. */
    public boolean supported() {
        BlockPos below = BlockPos.m_274561_(m_20185_(), m_20186_() - 0.01, m_20189_());
        return m_9236_().m_8055_(below).m_60783_(m_9236_(), below, Direction.UP);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_213877_()) {
            return false;
        }
        // Only a hit made directly by a player takes it back; projectiles and other damage leave
        // it standing.
        if (source.m_7640_() instanceof Player player && source.m_7639_() == player) {
            if (!m_9236_().f_46443_) {
                giveBack(player);
            }
            return true;
        }
        return false;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!player.m_36341_() || hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (!m_9236_().f_46443_ && !m_213877_()) {
            giveBack(player);
        }
        // Returns success on the client and consume on the server.
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    private void giveBack(Player player) {
        // Creative players get no item, but the resonator is still removed.
        if (!player.m_150110_().f_35937_) {
            ItemStack item = new ItemStack(ModItems.RESONATOR.get());
            if (!player.m_150109_().m_36054_(item)) {
                player.m_36176_(item, false);
            }
        }
        m_5496_(SoundEvents.f_144050_, 1.0F, 1.0F);
        m_146852_(GameEvent.f_223707_, player);
        m_146870_();
    }

    private void drop() {
        // No item drops when the entity-drops game rule is off; the resonator is removed either
        // way.
        if (m_9236_().m_46469_().m_46207_(GameRules.f_46137_)) {
            m_19983_(new ItemStack(ModItems.RESONATOR.get()));
        }
        m_146870_();
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity other) {
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public ItemStack m_142340_() {
        return new ItemStack(ModItems.RESONATOR.get());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Cooldown", cooldown);
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Goes through rest so the synced ready time is rebuilt from the loaded cooldown, counted
        // from the current game time.
        rest(tag.m_128451_("Cooldown"));
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}
