package com.zenrovel.fort;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.LessonGoals;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

/**
 * Stakes placed on the ground: they slow whatever walks through them, hurt foes, and wear out
 * doing it. A mutant zombie breaks them at once; without a block below they drop as an item.
 *
 * Sneak-right-click with the main hand, or hit them, to take them back; stakes worn halfway or
 * more break instead.
 */
public class Stakes extends Entity {
    /** Wear stage, 0 to 3, synced for clients. */
    private static final EntityDataAccessor<Integer> WEAR = SynchedEntityData.m_135353_(
            Stakes.class, EntityDataSerializers.f_135028_);

    /** How often, in ticks, it collects the entities inside. */
    public static final int LOOK_EVERY = 5;
    /** Ticks between hurts to the same entity. */
    public static final int HURT_EVERY = 20;
    /** Most entities held inside at once. */
    public static final int MAX_IN = 8;

    /** Movement multiplier for non-foes walking through. */
    public static final Vec3 FRIEND = new Vec3(0.8, 0.75, 0.8);
    /** Block state passed along with the stuck-in slowdown. */
    private static final net.minecraft.world.level.block.state.BlockState BUSH =
            net.minecraft.world.level.block.Blocks.f_50685_.m_49966_();

    /** Damage type dealt by the stakes. */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> DAMAGE =
            net.minecraft.resources.ResourceKey.m_135785_(
                    net.minecraft.core.registries.Registries.f_268580_,
                    new net.minecraft.resources.ResourceLocation("zenrovel", "stakes"));

    /** Counters read by GameTests. */
    public static int testHurts;
    public static int testBroken;
    /** Last damage dealt per entity, for GameTests. */
    public static final java.util.Map<java.util.UUID, Float> testDamage = new java.util.HashMap<>();

    private int hits;
    private Direction facing = Direction.NORTH;
    @Nullable
    private UUID owner;
    /** Game time at which each entity may be hurt again. */
    private static final java.util.Map<LivingEntity, Long> NEXT_HURT = new java.util.WeakHashMap<>();
    /** Entities found inside on the last look. */
    private final java.util.List<LivingEntity> inside = new java.util.ArrayList<>();

    public Stakes(EntityType<? extends Stakes> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(WEAR, 0);
    }

    public void place(double x, double y, double z, Direction facing, @Nullable UUID ownerId) {
        this.facing = facing;
        this.owner = ownerId;
        this.m_7678_(x, y, z, facing.m_122435_(), 0.0F);
    }

    public Direction facing() {
        return facing;
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public int hits() {
        return hits;
    }

    /** @return the wear stage: 0 new, 3 nearly worn. */
    public int wearStage() {
        return this.f_19804_.m_135370_(WEAR);
    }

    /** Sets the hit count and updates the synced wear stage. */
    public void setHits(int hits) {
        // Negative counts become 0.
        this.hits = Math.max(0, hits);
        this.f_19804_.m_135381_(WEAR, stage(this.hits));
    }

    private static int stage(int hits) {
        // Maps hits to four stages by quarters; with 8 allowed hits, 0-1 is stage 0, 2-3 stage 1,
        // 4-5 stage 2 and 6 or more stage 3. The divisor is at least 1 so a configured 0 cannot
        // divide by zero.
        return Math.min(3, hits * 4 / Math.max(1, SZConfig.fortStakesHits()));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            // Players move on the client, so they are slowed here.
            for (Player p : this.m_9236_().m_6443_(Player.class, this.m_20191_(), Player::m_7578_)) {
                p.m_7601_(BUSH, FRIEND);
            }
            return;
        }
        // The entity id staggers looks between stakes, as in Resonator.
        if ((f_19797_ + m_19879_()) % LOOK_EVERY == 0) {
            look();
        }
        // look may have broken the stakes on a mutant, so hold and the support check must not run
        // after removal.
        if (!m_213877_()) {
            hold();
        }
        // The support check runs only every 10 ticks to limit block lookups.
        if (!m_213877_() && f_19797_ % 10 == 0 && !supported()) {
            dropItem();
        }
    }

    /**
     * Collects the living non-player entities inside; a mutant zombie breaks the stakes instead.
     */
    private void look() {
        // The inside list is rebuilt only every LOOK_EVERY ticks, while hold uses it every tick;
        // hold skips entries that have died or left.
        inside.clear();
        for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class,
                this.m_20191_(), living -> living.m_6084_() && !(living instanceof Player))) {
            if (e instanceof MutantZombie) {
                breakApart(e);
                // Returning at once stops the collection, since the stakes are already removed.
                return;
            }
            // Entities beyond MAX_IN are ignored until a later look.
            if (inside.size() < MAX_IN) {
                inside.add(e);
            }
        }
    }

    /**
     * Slows everything still inside and hurts foes, wearing the stakes with each hurt.
     */
    private void hold() {
        long now = this.m_9236_().m_46467_();
        double slow = SZConfig.fortStakesSlow();
        for (LivingEntity e : inside) {
            if (!e.m_6084_() || !e.m_20191_().m_82381_(this.m_20191_())) {
                continue;
            }
            boolean foe = HunterRules.foe(e);
            e.m_7601_(BUSH, foe ? new Vec3(slow, 0.75, slow) : FRIEND);
            // NEXT_HURT is static and shared by all stakes, so an entity standing in two sets of
            // stakes is still hurt at most once per HURT_EVERY ticks. Weak keys let dead entities
            // drop out.
            if (foe && now >= NEXT_HURT.getOrDefault(e, 0L)) {
                float damage = SZConfig.fortStakesDamage();
                if (e instanceof Mob m && LessonGoals.behindTrampler(m)) {
                    damage *= (float) Lessons.factor(DefenceKind.STAKES, m);
                }
                // The cooldown and wear apply only when the damage lands, so an invulnerable
                // target neither waits nor wears the stakes.
                if (e.m_6469_(source(), damage)) {
                    NEXT_HURT.put(e, now + HURT_EVERY);
                    testHurts++;
                    testDamage.put(e.m_20148_(), damage);
                    Lessons.met(e, DefenceKind.STAKES);
                    m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.STAKES_HURT.get(),
                            SoundSource.BLOCKS, 0.8F, 0.9F + f_19796_.m_188501_() * 0.2F);
                    // A brute wears three hits at a time; once the stakes break the loop stops, as
                    // the entity is removed.
                    if (wear(e instanceof BruteZombie ? 3 : 1)) {
                        return;
                    }
                }
            }
        }
    }

    /** Adds wear and updates the synced stage; @return true when the stakes broke. */
    public boolean wear(int n) {
        hits += n;
        int stage = stage(hits);
        if (stage != wearStage()) {
            this.f_19804_.m_135381_(WEAR, stage);
        }
        // Breaking is checked after syncing the stage so the final stage is set before removal.
        if (hits >= SZConfig.fortStakesHits()) {
            breakApart(null);
            return true;
        }
        return false;
    }

    private net.minecraft.world.damagesource.DamageSource source() {
        // Without an owner, or when the owner is not in this level, the damage has no attacker and
        // the death message uses the plain key.
        Player by = owner != null ? this.m_9236_().m_46003_(owner) : null;
        return new net.minecraft.world.damagesource.DamageSource(
                this.m_9236_().m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_268580_)
                        .m_246971_(DAMAGE), this, by) {
            @Override
            public net.minecraft.network.chat.Component m_6157_(LivingEntity victim) {
                return by != null
                        ? net.minecraft.network.chat.Component.m_237110_(
                                "death.attack.zenrovel.stakes.player", victim.m_5446_(), by.m_5446_())
                        : net.minecraft.network.chat.Component.m_237110_(
                                "death.attack.zenrovel.stakes", victim.m_5446_());
            }
        };
    }

    /** @return whether the block below has a sturdy top face. */
    public boolean supported() {
        BlockPos below = BlockPos.m_274561_(m_20185_(), m_20186_() - 0.01, m_20189_());
        return m_9236_().m_8055_(below).m_60783_(m_9236_(), below, Direction.UP);
    }

    /** Breaks the stakes apart, dropping their remains when entity drops are on. */
    public void breakApart(@Nullable Entity by) {
        // Already removed stakes do nothing, so a break cannot drop remains twice.
        if (m_213877_()) {
            return;
        }
        testBroken++;
        m_5496_(ModSounds.STAKES_HURT.get(), 1F, 0.6F);
        m_5496_(SoundEvents.f_12630_, 0.9F, 0.8F);
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_(new net.minecraft.core.particles.BlockParticleOption(
                            net.minecraft.core.particles.ParticleTypes.f_123794_,
                            net.minecraft.world.level.block.Blocks.f_50010_.m_49966_()),
                    m_20185_(), m_20186_() + 0.4, m_20189_(), 20, 0.35, 0.3, 0.35, 0.1);
        }
        if (m_9236_().m_46469_().m_46207_(GameRules.f_46137_)) {
            m_5552_(new ItemStack(Items.f_42398_, 2), 0.3F);
        }
        m_146852_(GameEvent.f_223707_, by);
        m_146870_();
    }

    private void dropItem() {
        if (m_9236_().m_46469_().m_46207_(GameRules.f_46137_)) {
            m_19983_(new ItemStack(ModItems.STAKES.get()));
        }
        m_146870_();
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!player.m_36341_() || hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (!m_9236_().f_46443_) {
            takeBack(player);
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_213877_()) {
            return false;
        }
        if (source.m_7640_() instanceof Player player && source.m_7639_() == player) {
            if (!m_9236_().f_46443_) {
                takeBack(player);
            }
            return true;
        }
        return false;
    }

    /**
     * Gives the stakes back to the player, or breaks them if they are worn halfway or more.
     */
    public void takeBack(Player player) {
        if (m_213877_()) {
            return;
        }
        // Example: with 8 allowed hits, stakes worn 4 or more times break and give back only their
        // remains.
        if (hits * 2 >= SZConfig.fortStakesHits()) {
            breakApart(player);
            return;
        }
        // Creative players get no item, but the stakes are still removed.
        if (!player.m_150110_().f_35937_) {
            ItemStack item = new ItemStack(ModItems.STAKES.get());
            if (!player.m_150109_().m_36054_(item)) {
                player.m_36176_(item, false);
            }
        }
        m_5496_(SoundEvents.f_12634_, 1.0F, 1.0F);
        m_146852_(GameEvent.f_223707_, player);
        m_146870_();
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public boolean m_271807_() {
        return false;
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
    public boolean m_6128_() {
        return true;
    }

    @Override
    public ItemStack m_142340_() {
        return new ItemStack(ModItems.STAKES.get());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Hits", hits);
        tag.m_128344_("Facing", (byte) facing.m_122416_());
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // The facing is saved as its 3D data value and read back the same way.
        this.facing = Direction.m_122407_(tag.m_128445_("Facing"));
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        // Runs after facing and owner are set and rebuilds the wear stage from the loaded hits, as
        // the stage itself is not saved.
        setHits(tag.m_128451_("Hits")); // also syncs the wear stage
    }
}
