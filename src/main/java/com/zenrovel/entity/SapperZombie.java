package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.SpecialHands;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.goal.SapperGoal;
import com.zenrovel.registry.ModTags;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

/**
 * A zombie carrying a powder keg. It lights the fuse and blows itself up, and
 * can be defused, after which it fights like an ordinary zombie.
 */
public class SapperZombie extends SpecialZombieBase {

    /** Fuse length in ticks, ~1.5 s. */
    public static final int FUSE_TICKS = 30;

    /** Offsets of the fuse tip behind and beside the body. */
    public static final double FUSE_BACK = 0.08;
    public static final double FUSE_SIDE = 0.39;

    /** Height of the fuse tip above the feet. */
    public static final double FUSE_HEIGHT = 1.65;

    /** Height above the feet where the blast is centred. */
    private static final double BLAST_HEIGHT = 1.0;

    /** Number of explosions set off by sappers. */
    public static int testBlasts;

    private static final EntityDataAccessor<Boolean> DATA_LIT =
            SynchedEntityData.m_135353_(SapperZombie.class, EntityDataSerializers.f_135035_);

    /** Synced so clients can show the defused state. */
    private static final EntityDataAccessor<Boolean> DATA_DEFUSED =
            SynchedEntityData.m_135353_(SapperZombie.class, EntityDataSerializers.f_135035_);

    private static final String NBT_FUSE = "SapperFuse";
    private static final String NBT_DEFUSED = "Defused";

    public int fuse;
    public int oldFuse;

    /** Set once the keg has gone off or been spent; it never goes off twice. */
    private boolean kegGone;

    /** Blocks queued to be broken by the next blast. */
    @Nullable
    private List<BlockPos> rubble;

    private boolean hissed;

    public SapperZombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        this.f_21364_ = 10;
    }

    // ---------------------------------------------------------------- attributes

    public static AttributeSupplier.Builder m_34328_() {
        return Zombie.m_34328_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.26)
                .m_22268_(Attributes.f_22277_, 35.0)
                .m_22268_(Attributes.f_22278_, 0.0)
                .m_22268_(Attributes.f_22287_, 0.0);
    }

    public static boolean checkSapperSpawnRules(EntityType<SapperZombie> type, ServerLevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        return SpecialZombie.checkSpawnRules(type, level, reason, pos, random, SZConfig.SAPPER_MIN_DAY.get());
    }

    // ----------------------------------------------------------------- goals

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new SapperGoal(this));
        // melee only once the keg is defused
        this.f_21345_.m_25352_(2, new ZombieAttackGoal(this, 1.0, false) {
            @Override
            public boolean m_8036_() {
                return isDefused() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return isDefused() && super.m_8045_();
            }
        });
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, Zombie.class));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // villagers are only targeted when the siege is not limited to players
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, AbstractVillager.class,
                10, false, false, villager -> !SZConfig.siegeOnlyPlayers()));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_LIT, false);
        this.f_19804_.m_135372_(DATA_DEFUSED, false);
    }

    public boolean isDefused() {
        return this.f_19804_.m_135370_(DATA_DEFUSED);
    }

    /**
     * Defuses the keg on the server.
     *
     * <p>{@code false} if it is already defused, already spent, or called on the
     * client.</p>
     */
    public boolean defuse() {
        if (isDefused() || kegGone || this.m_9236_().f_46443_) {
            return false;
        }
        this.f_19804_.m_135381_(DATA_DEFUSED, true);
        // a lit fuse goes out with the defusal
        setFuseLit(false);
        this.fuse = 0;
        this.oldFuse = 0;
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_11937_, SoundSource.HOSTILE, 0.8F, 1.2F);
        if (this.m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123796_,
                    this.m_20185_(), this.m_20186_() + 1.4, this.m_20189_(),
                    6, 0.25, 0.2, 0.25, 0.01);
        }
        return true;
    }

    public boolean isFuseLit() {
        return this.f_19804_.m_135370_(DATA_LIT);
    }

    public void setFuseLit(boolean lit) {
        this.f_19804_.m_135381_(DATA_LIT, lit);
    }

    // -------------------------------------------------------------- fuse timing

    @Override
    public void m_8119_() {
        // oldFuse is taken before fuse advances so getFuseProgress can interpolate between the
        // two; an unlit fuse resets to 0, and a lit one stops at FUSE_TICKS.
        this.oldFuse = fuse;
        this.fuse = isFuseLit() ? Math.min(fuse + 1, FUSE_TICKS) : 0;
        super.m_8119_();

        // A defused sapper goes no further: the server puts out a fuse still lit from before, and
        // the client shows a faint puff about every 10 ticks, with the entity id spreading puffs
        // across sappers.
        if (isDefused()) {
            if (!this.m_9236_().f_46443_ && isFuseLit()) {
                setFuseLit(false);
            } else if (this.m_9236_().f_46443_ && (this.f_19797_ + this.m_19879_()) % 10 == 0) {
                Vec3 at = fuseTip();
                this.m_9236_().m_7106_(ParticleTypes.f_123803_,
                        at.f_82479_, at.f_82480_ - 0.4, at.f_82481_, 0.0, 0.0, 0.0);
            }
            return;
        }

        // The alive and not-removed checks stop a dying or discarded sapper from setting off a
        // second blast during its last ticks.
        if (this.m_9236_() instanceof ServerLevel level && isFuseLit() && m_6084_() && !m_213877_()) {
            if (fuse >= FUSE_TICKS) {
                blowUp();
            } else {
                sparkle(level);
            }
        }
    }

    public float getFuseProgress(float partialTick) {
        // Gives a value from 0 to 1; with oldFuse 14, fuse 15 and partialTick 0.5 it is 14.5 / 30,
        // about 0.48.
        return Mth.m_14179_(partialTick, oldFuse, fuse) / FUSE_TICKS;
    }

    /**
     * Lights the fuse on the server and stops moving. Does nothing if the fuse
     * is already lit, the keg is spent or defused.
     */
    public void lightFuse() {
        if (isFuseLit() || kegGone || isDefused() || this.m_9236_().f_46443_) {
            return;
        }
        setFuseLit(true);
        this.m_21573_().m_26573_();
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_12512_, SoundSource.HOSTILE, 1.0F, 1.0F);
        this.m_146850_(GameEvent.f_157776_);
    }

    /** Where the burning tail hangs, off the back of the keg. */
    public Vec3 fuseTip() {
        // Body yaw in degrees is turned into radians; the tip is then rotated by yaw, FUSE_BACK
        // along the facing axis and FUSE_SIDE across it.
        float rad = this.f_20883_ * 0.017453292F;
        double sin = Mth.m_14031_(rad);
        double cos = Mth.m_14089_(rad);
        return new Vec3(this.m_20185_() + sin * FUSE_BACK - cos * FUSE_SIDE,
                this.m_20186_() + FUSE_HEIGHT,
                this.m_20189_() - cos * FUSE_BACK - sin * FUSE_SIDE);
    }

    private void sparkle(ServerLevel level) {
        Vec3 at = fuseTip();
        level.m_8767_(ParticleTypes.f_123762_, at.f_82479_, at.f_82480_ + 0.05, at.f_82481_, 1, 0.03, 0.02, 0.03, 0.01);
        // The extra spark burst shows on every even tick, and on every tick during the last 10
        // ticks, so the fuse looks busier just before the blast.
        if (fuse % 2 == 0 || fuse > FUSE_TICKS - 10) {
            level.m_8767_(ParticleTypes.f_175834_, at.f_82479_, at.f_82480_, at.f_82481_, 2, 0.04, 0.03, 0.04, 0.02);
        }
    }

    private void blowUp() {
        // kegGone is set before the explosion and the death flag is set too, so the death hooks
        // that follow do not call explode a second time.
        kegGone = true;
        this.f_20890_ = true;
        explode(SZConfig.SAPPER_POWER.get().floatValue());
        this.m_146870_();
    }

    private void explode(float power) {
        testBlasts++;
        boolean grief = SZConfig.breaking() && SiegeRules.griefAllowed(this, ZombieMind.get(this));
        Explosion blast = this.m_9236_().m_254849_(this, this.m_20185_(), this.m_20186_() + BLAST_HEIGHT, this.m_20189_(),
                power, grief ? Level.ExplosionInteraction.MOB : Level.ExplosionInteraction.NONE);
        // The queue is cleared before it is used so that a later explosion cannot break the same
        // blocks again.
        List<BlockPos> rubble = this.rubble;
        this.rubble = null;
        if (rubble != null) {
            // lowest value first, then bottom up
            Level level = this.m_9236_();
            // Blocks are broken in order of rising destroy speed, and bottom up when speeds tie,
            // so the weakest blocks go first.
            rubble.sort(Comparator.comparing((BlockPos pos) -> level.m_8055_(pos)
                    .m_60838_(level, pos)).thenComparingInt(Vec3i::m_123342_));
            // break the queued blocks with the Forge restore flag set
            boolean wasQuiet = this.m_9236_().restoringBlockSnapshots;
            // The flag is always put back in finally, even when a block's explode hook throws.
            this.m_9236_().restoringBlockSnapshots = true;
            try {
                for (BlockPos pos : rubble) {
                    BlockState state = level.m_8055_(pos);
                    // A block already cleared by the main explosion is skipped.
                    if (!state.m_60795_()) {
                        state.onBlockExploded(level, pos, blast);
                    }
                }
            } finally {
                this.m_9236_().restoringBlockSnapshots = wasQuiet;
            }
        }
    }

    /** Queues blocks for the next blast; the given list is emptied. */
    void takeRubble(List<BlockPos> blocks) {
        // The list is copied before it is cleared, so the caller's list and the queue stay
        // separate.
        this.rubble = new ArrayList<>(blocks);
        blocks.clear();
    }

    // ------------------------------------------------------------------ death

    @Override
    protected void m_6668_(DamageSource source) {
        // blowOnDeath runs before the parent's death handling, while the sapper is still in the
        // world at its spot.
        blowOnDeath(source);
        super.m_6668_(source);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Death can also arrive by this path; the flag check makes the keg go off only on the tick
        // the sapper actually dies.
        boolean wasDead = this.f_20890_;
        super.m_6667_(source);
        if (this.f_20890_ && !wasDead) {
            blowOnDeath(source);
        }
    }

    /** A dying sapper sets the keg off, or only hisses once if it was defused. */
    private void blowOnDeath(DamageSource source) {
        // kegGone holds after any blast or spent death, so neither death path can explode a second
        // time.
        if (kegGone) {
            return;
        }
        if (this.m_9236_() instanceof ServerLevel server) {
            if (isDefused()) {
                if (!hissed) {
                    hissed = true;
                    server.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                            SoundEvents.f_11937_, SoundSource.HOSTILE, 1.0F, 0.8F);
                    server.m_8767_(ParticleTypes.f_123762_,
                            this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                            10, 0.3, 0.3, 0.3, 0.02);
                }
                return;
            }
            // The keg counts as spent even when the death explosion is turned off or the damage
            // type is the excluded one.
            kegGone = true;
            setFuseLit(false);
            if (SZConfig.SAPPER_DEATH_EXPLOSION.get() && !source.m_276093_(DamageTypes.f_268724_)) {
                explode(SZConfig.SAPPER_DEATH_POWER.get().floatValue());
            }
        }
    }

    @Override
    protected void m_6153_() {
        // with the death explosion on, the body is removed at once instead of
        // playing the death animation
        if (kegGone && SZConfig.SAPPER_DEATH_EXPLOSION.get() && !this.m_9236_().m_5776_() && !m_213877_()) {
            // The check on kegGone keeps defused sappers and sappers that died without a blast on
            // the normal death animation.
            this.m_142687_(Entity.RemovalReason.KILLED);
            return;
        }
        super.m_6153_();
    }

    // ------------------------------------------------------------------ rubble

    /**
     * Blocks the sapper never breaks: zombie-proof and metal blocks, and block
     * entities unless breaking them is enabled.
     */
    public static boolean spares(BlockState state) {
        return state.m_204336_(ModTags.ZOMBIE_PROOF) || SpecialHands.isMetal(state)
                || state.m_155947_() && !SZConfig.breakBlockEntities();
    }

    /** Like {@link #spares(BlockState)}, and a block under a spared door is spared too. */
    private static boolean spares(BlockGetter level, BlockPos pos, BlockState state) {
        if (spares(state)) {
            return true;
        }
        // A door's lower half sits on this block, so sparing the block keeps a spared door from
        // losing its support.
        BlockState above = level.m_8055_(pos.m_7494_());
        return above.m_60734_() instanceof DoorBlock && spares(above);
    }

    /**
     * Whether the sapper's own blast would break this block, judged by its
     * explosion resistance against the configured power.
     */
    public boolean blastBreaks(BlockPos pos, BlockState state) {
        if (state.m_60795_() || spares(this.m_9236_(), pos, state)) {
            return false;
        }
        float power = SZConfig.SAPPER_POWER.get().floatValue();
        Explosion probe = new Explosion(this.m_9236_(), this, this.m_20185_(), this.m_20186_() + BLAST_HEIGHT,
                this.m_20189_(), power, false, Explosion.BlockInteraction.KEEP);
        float resistance = state.getExplosionResistance(this.m_9236_(), pos, probe);
        // A block breaks when its resistance term is below the blast's strength term; with power
        // 3, resistance 11 still breaks and 12 does not, since (12+0.3)*0.3 = 3.69 < 3.675 is false
        // and 11 gives 3.39.
        return (resistance + 0.3F) * 0.3F < power * 1.3F - 0.225F;
    }

    /** Explosions this sapper causes leave spared blocks alone. */
    @Override
    public boolean m_7349_(Explosion explosion, BlockGetter level, BlockPos pos,
            BlockState state, float power) {
        return !spares(level, pos, state) && super.m_7349_(explosion, level, pos, state, power);
    }

    // --------------------------------------------------------------------- NBT

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The fuse count is saved only while it burns, so loading an unlit sapper leaves its fuse
        // at 0.
        if (isFuseLit()) {
            tag.m_128405_(NBT_FUSE, fuse);
        }
        if (isDefused()) {
            tag.m_128379_(NBT_DEFUSED, true);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Defused wins over a saved fuse, so a loaded sapper is never lit and defused at once; a
        // saved fuse is clamped to 0..FUSE_TICKS.
        if (tag.m_128471_(NBT_DEFUSED)) {
            this.f_19804_.m_135381_(DATA_DEFUSED, true);
        } else if (tag.m_128441_(NBT_FUSE)) {
            setFuseLit(true);
            this.fuse = Mth.m_14045_(tag.m_128451_(NBT_FUSE), 0, FUSE_TICKS);
        }
    }
}
