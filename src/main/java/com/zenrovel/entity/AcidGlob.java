package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.SpecialHands;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.registry.ModTags;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Spitter projectile: a slow lob under its own gravity. Entity hits deal acid
 * damage and poison and, if configured, wear down the victim's armor. Block
 * hits may corrode the blocks around the impact. Wherever it lands, a short
 * poison puddle is left on the floor below.
 */
public class AcidGlob extends ThrowableItemProjectile {

    /** Gravity per tick, shared with the aiming solver. */
    public static final float GRAVITY = 0.04f;
    /** Fraction of velocity kept per tick in flight. */
    private static final double DRAG = 0.99;
    public static final float DAMAGE = 3.0f;
    public static final int POISON_TICKS = 60;
    /** Fraction of max durability each armor piece loses per hit. */
    public static final float ARMOR_WEAR = 0.02f;
    /** Crack progress one glob adds to wood and weak blocks. */
    public static final float WOOD_CORROSION = 0.34f;
    public static final float STONE_CORROSION = 0.10f;
    // Pickaxe blocks harder than this are not corroded.
    private static final float MAX_STONE_HARDNESS = 3.0f;

    public static final float PUDDLE_RADIUS = 1.2f;
    public static final int PUDDLE_TICKS = 40;

    private static final int ACID_COLOR = 0x9FD13A;

    public AcidGlob(EntityType<? extends AcidGlob> type, Level level) {
        super(type, level);
    }

    public AcidGlob(Level level, LivingEntity spitter) {
        super(ModEntities.ACID_GLOB.get(), spitter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.ACID_GLOB.get();
    }

    @Override
    protected float m_7139_() {
        return 0.04f;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ && m_6084_() && f_19796_.m_188503_(3) == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123753_, m_20185_(), m_20186_(), m_20189_(), 0, 0, 0);
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // The glob passes monsters, and on the server anything with a zombie mind.
        if (entity instanceof Enemy || (!m_9236_().f_46443_ && ZombieMind.get(entity) != null)) return false;
        return super.m_5603_(entity);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        if (m_9236_().f_46443_) return;
        Entity target = hit.m_82443_();
        LivingEntity owner = m_19749_() instanceof LivingEntity o ? o : null;
        if (target.m_6469_(m_269291_().m_269299_(this, owner), DAMAGE)
                && target instanceof LivingEntity living) {
            living.m_147207_(new MobEffectInstance(
                    MobEffects.f_19614_, POISON_TICKS, 0), m_150173_());
            if (SZConfig.SPITTER_EATS_ARMOR.get()) eatArmor(living);
        }
    }

    public static void eatArmor(LivingEntity victim) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() != EquipmentSlot.Type.ARMOR) continue;
            ItemStack armor = victim.m_6844_(slot);
            if (armor.m_41619_() || !armor.m_41763_()) continue;
            // At least one point per piece, e.g. 2% of 363 durability floors to 7.
            int cost = Math.max(1, Mth.m_14143_(armor.m_41776_() * ARMOR_WEAR));
            // Only real armor may break; anything else worn in an armor slot
            // is left with at least one point of durability.
            if (!(armor.m_41720_() instanceof ArmorItem)) {
                // Caps the cost at remaining durability minus one; for an item already at one
                // point the cost is 0 and the piece is skipped.
                cost = Math.min(cost, armor.m_41776_() - 1 - armor.m_41773_());
            }
            // The callback fires the break event for this slot when the armor breaks.
            if (cost > 0) armor.m_41622_(cost, victim, wearer -> wearer.m_21166_(slot));
        }
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        super.m_8060_(hit);
        if (!(m_9236_() instanceof ServerLevel level)) return;
        if (!(m_19749_() instanceof Mob spitter)) return;
        if (!SZConfig.SPITTER_CORRODES_BLOCKS.get() || !SZConfig.breaking()
                || !SiegeRules.griefAllowed(spitter, ZombieMind.get(spitter))) return;
        // With siege-only-players on, blocks are only eaten while targeting a player.
        if (SZConfig.siegeOnlyPlayers() && !(spitter.m_5448_() instanceof Player)) return;
        BlockPos pos = hit.m_82425_();
        Direction face = hit.m_82434_();
        corrode(level, pos, face, spitter);
    }

    private void corrode(ServerLevel level, BlockPos pos, Direction face, Mob spitter) {
        corrodeBlock(level, pos, spitter);
        corrodeBlock(level, pos.m_121945_(face), spitter);
        // Neighbours in the hit surface are eaten too, unless something solid
        // covers their face on the side the glob came from.
        for (Direction direction : Direction.values()) {
            // Skips the two directions along the hit axis, leaving the four neighbours in the hit
            // plane.
            if (direction.m_122434_() == face.m_122434_()) continue;
            BlockPos side = pos.m_121945_(direction);
            BlockPos front = side.m_121945_(face);
            // The front cell is the neighbour's outer side; a sturdy face there shields it from
            // the splash.
            if (!level.m_8055_(front).m_60783_(level, front, face.m_122424_())) {
                corrodeBlock(level, side, spitter);
            }
        }
    }

    private static void corrodeBlock(ServerLevel level, BlockPos pos, Mob spitter) {
        BlockState state = level.m_8055_(pos);
        float amount = corrosion(level, pos, state);
        // Blocks holding any fluid are skipped; only blocks whose fluid state is empty corrode.
        if (amount <= 0 || !state.m_60819_().m_76178_()) return;
        if (BlockBreaker.touchesFluid(level, pos)) return;
        if (!state.canEntityDestroy(level, pos, spitter)
                || !ForgeEventFactory.onEntityDestroyBlock(spitter, pos, state)) return;
        level.m_8767_(ParticleTypes.f_123762_,
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 3, 0.35, 0.35, 0.35, 0.01);
        // Fragile blocks (amount 1) break at once; others add crack progress until BlockBreaker
        // reports the crack complete.
        if (amount >= 1.0f || BlockBreaker.hit(level, pos, amount, crackKeepTicks())) {
            BlockBreaker.breakBlock(level, pos, state, spitter);
        }
    }

    /** Ticks a corrosion crack is kept: the spitter's cooldown plus a margin. */
    public static int crackKeepTicks() {
        // Cooldown in seconds times 20 ticks plus 75 ticks, e.g. a 2.0 s cooldown keeps cracks for
        // 40 + 75 = 115 ticks, so the next glob can add to the same crack.
        return (int) Math.round(SZConfig.SPITTER_COOLDOWN.get() * 20.0) + 15 + 60;
    }

    public static float corrosion(Level level, BlockPos pos, BlockState state) {
        // Air, block entities, zombie-proof blocks and unbreakable ones (negative hardness) never
        // corrode.
        if (state.m_60795_() || state.m_155947_() || state.m_204336_(ModTags.ZOMBIE_PROOF)) return 0f;
        float hardness = state.m_60800_(level, pos);
        if (hardness < 0f) return 0f;
        // Checked before the metal and hardness caps, so fragile blocks always break in one hit.
        if (state.m_204336_(ModTags.FRAGILE)) return 1f; // one glob makes a hole
        if (SpecialHands.isMetal(state) || hardness > 3.5f) return 0f;
        if (state.m_204336_(ModTags.WEAK) || state.m_204336_(BlockTags.f_144280_)
                || isWood(state.m_60827_())) {
            return WOOD_CORROSION;
        }
        // Stone-like blocks only up to hardness 3.0; between 3.0 and 3.5 nothing matches and the
        // result is 0.
        if (state.m_204336_(BlockTags.f_144282_) && hardness <= MAX_STONE_HARDNESS) {
            return STONE_CORROSION;
        }
        return 0f;
    }

    private static boolean isWood(SoundType t) {
        return t == SoundType.f_56736_ || t == SoundType.f_244244_ || t == SoundType.f_243772_
                || t == SoundType.f_271497_ || t == SoundType.f_56763_;
    }

    /**
     * Launch velocity toward a moving target. Tries a few flight times, leads
     * the target by at most {@code maxLead} blocks, and returns the first
     * velocity whose arc is clear of blocks, or the last one tried.
     */
    public static Vec3 aim(Level level, Vec3 from, Vec3 to, Vec3 targetVelocity,
                           double maxLead, @Nullable Entity spitter) {
        double flat = Math.sqrt(Mth.m_144952_(to.f_82479_ - from.f_82479_)
                + Mth.m_144952_(to.f_82481_ - from.f_82481_));
        // The usual flight time first, then two quicker, flatter shots.
        int[] candidates = {flightTicks(flat), Math.max(3, Mth.m_14107_(4.0 + flat * 0.6)),
                Math.max(2, Mth.m_14107_(2.0 + flat * 0.4))};
        Vec3 velocity = Vec3.f_82478_;
        for (int ticks : candidates) {
            Vec3 lead = targetVelocity.m_82490_(ticks);
            // Lead is clamped in length but keeps its direction, so fast targets are led at most
            // maxLead blocks.
            if (lead.m_82553_() > maxLead) lead = lead.m_82541_().m_82490_(maxLead);
            velocity = launchVelocity(from, to.m_82549_(lead), ticks);
            if (arcClear(level, from, velocity, ticks, spitter)) return velocity;
        }
        // No clear arc: fire the last one anyway.
        return velocity;
    }

    /** Flight time for a lob over the given horizontal distance, 10 to 26 ticks. */
    public static int flightTicks(double flat) {
        // E.g. 5 blocks gives 13 ticks; anything over 18 blocks gives 26.
        return Mth.m_14045_(Mth.m_14107_(8.0 + flat), 10, 26);
    }

    /**
     * Velocity that carries a glob from {@code from} to {@code to} in exactly
     * {@code ticks} ticks under drag and gravity.
     */
    public static Vec3 launchVelocity(Vec3 from, Vec3 to, int ticks) {
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        // Floored at 0.01 so a target straight above or below does not divide by zero; the
        // horizontal velocity is then near zero.
        double flat = Math.max(0.01, Math.sqrt(dx * dx + dz * dz));
        // Horizontal distance per unit of launch speed: the geometric sum of the drag.
        double reach = (1.0 - Math.pow(DRAG, ticks)) / (1.0 - DRAG);
        double speed = flat / reach;
        // Height reached is linear in the launch vy, so two samples solve it.
        double fallWithoutLift = verticalTravel(0.0, ticks);
        // Solves height = fallWithoutLift + vy * (travel at vy 1 - fallWithoutLift) for vy.
        double vy = (to.f_82480_ - from.f_82480_ - fallWithoutLift)
                / (verticalTravel(1.0, ticks) - fallWithoutLift);
        return new Vec3(dx / flat * speed, vy, dz / flat * speed);
    }

    private static double verticalTravel(double speed, int ticks) {
        double pos = 0, velocity = speed;
        for (int i = 0; i < ticks; i++) {
            pos += velocity;
            // Same order as the flight: move, then apply drag and gravity.
            velocity = velocity * DRAG - GRAVITY;
        }
        return pos;
    }

    /**
     * Steps the flight tick by tick and reports whether no block lies in the
     * way before the last tick.
     */
    private static boolean arcClear(Level level, Vec3 from, Vec3 velocity, int ticks,
                                    @Nullable Entity spitter) {
        Vec3 pos = from;
        Vec3 v = velocity;
        // The last step is left out so the landing block itself does not count as an obstacle.
        for (int i = 0; i < ticks - 1; i++) {
            Vec3 next = pos.m_82549_(v);
            if (level.m_45547_(new ClipContext(pos, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, spitter)).m_6662_()
                    != HitResult.Type.MISS) return false;
            pos = next;
            v = new Vec3(v.f_82479_ * DRAG, v.f_82480_ * DRAG - GRAVITY, v.f_82481_ * DRAG);
        }
        return true;
    }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        if (!(m_9236_() instanceof ServerLevel level)) return;

        Vec3 at = hit.m_82450_();
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11937_,
                SoundSource.HOSTILE, 0.7f, 0.5f + f_19796_.m_188501_() * 0.2f);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, ModSounds.ACID_SPLASH.get(),
                SoundSource.HOSTILE, 1.0f, 0.9f + f_19796_.m_188501_() * 0.2f);
        level.m_8767_(ParticleTypes.f_123753_, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_,
                16, 0.3, 0.2, 0.3, 0.1);

        // Settle the puddle onto the nearest upward face a few blocks below the hit.
        Vec3 floor = floorBelow(level, hit);
        if (floor != null) {
            AreaEffectCloud puddle = new AreaEffectCloud(level, floor.f_82479_, floor.f_82480_, floor.f_82481_);
            if (m_19749_() instanceof LivingEntity owner) puddle.m_19718_(owner);
            puddle.m_19712_(PUDDLE_RADIUS);
            puddle.m_19732_(0.0f);
            // Radius shrinks per tick, so the puddle narrows as it fades.
            puddle.m_19738_(-0.015000001f);
            puddle.m_19740_(0);
            puddle.m_19734_(PUDDLE_TICKS);
            puddle.m_19714_(ACID_COLOR);
            puddle.m_19716_(new MobEffectInstance(MobEffects.f_19614_, 40, 0));
            level.m_7967_(puddle);
        }
        // The glob is discarded on any hit, after effects and the puddle are spawned.
        m_146870_();
    }

    /** Upward floor face at or just under the hit, as a resting point for a puddle. */
    @Nullable
    private Vec3 floorBelow(Level level, HitResult hit) {
        Vec3 at = hit.m_82450_();
        if (hit instanceof BlockHitResult block) {
            // A hit on a top face already lies on the floor.
            if (block.m_82434_() == Direction.UP) return at;
            // Steps 0.2 blocks off a side or bottom face before searching downward, so the ray
            // starts outside the struck block.
            at = at.m_82549_(Vec3.m_82528_(block.m_82434_().m_122436_()).m_82490_(0.2));
        }
        Vec3 top = at.m_82520_(0, 0.1, 0);
        BlockHitResult ground = level.m_45547_(new ClipContext(
                top, top.m_82520_(0, -4, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
        return (ground.m_6662_() == HitResult.Type.BLOCK
                && ground.m_82434_() == Direction.UP) ? ground.m_82450_() : null;
    }
}
