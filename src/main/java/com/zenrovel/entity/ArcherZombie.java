package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.goal.ArcherShootGoal;
import com.zenrovel.entity.goal.ArcherVolleyGoal;
import com.zenrovel.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * Archer Zombie — a ranged zombie that shoots arrows from a bow ({@link ArcherShootGoal},
 * {@link ArcherVolleyGoal}) and only falls back to melee when cornered inside {@link #CORNERED}.
 * Spawning is gated behind {@link SZConfig#archerFirstDay()}.
 */
public class ArcherZombie extends SpecialZombieBase {

    /** Drop chance of the bow it spawns with. */
    public static final float BOW_DROP_CHANCE = 0.05F;
    /** Tag added to every arrow it looses. */
    public static final String ARROW_TAG = "SzArcher";
    /** Ticks until the bow is fully drawn (caps the draw counter). */
    public static final int DRAW_TICKS = 20;
    /** Within this range a target corners the Archer; only then may it try a melee swipe. */
    public static final double CORNERED = 3.0;
    /** Arrow velocity. */
    public static final float VELOCITY = 1.5F;
    /** Vertical lead: the shot aims this much × horizontal distance above the direct sight line. */
    public static final double LIFT = 0.2;

    // ---- aim state (synced to clients) ----
    public static final byte AIM_IDLE = 0, AIM_DRAW = 1, AIM_UP = 2;
    /**
     * Written by both sides: the server drives the bow through setAim, and clients read it each
     * tick to advance the draw counter for the pull animation.
     */
    private static final EntityDataAccessor<Byte> DATA_AIM =
            SynchedEntityData.m_135353_(ArcherZombie.class, EntityDataSerializers.f_135027_);

    /** Game tick before which it won't shoot again. */
    public long nextShot;
    /** Game tick until which a close target counts as cornering it (see {@link #isCornered}). */
    public long holdGroundUntil;
    public long flankUntil;
    /** Current and previous draw progress; {@link #drawn} interpolates them for the bow-pull animation. */
    public int draw, oldDraw;

    // ---- testing hooks (server) ----
    /** Total arrows loosed. */
    public static int shots;
    /** Per-shot spread override; negative = use the difficulty default. */
    public static float testInaccuracy = -1.0F;

    public ArcherZombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        this.f_21364_ = 6;
    }

    public static AttributeSupplier.Builder m_34328_() {
        return Zombie.m_34328_()
                .m_22268_(Attributes.f_22276_, 20.0D)   // 10 hearts
                .m_22268_(Attributes.f_22281_, 2.0D)
                .m_22268_(Attributes.f_22279_, 0.23D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22287_, 0.0D);     // no zombie reinforcements
    }

    public static boolean checkArcherSpawnRules(EntityType<ArcherZombie> type, ServerLevelAccessor level,
                                                MobSpawnType reason, BlockPos pos, RandomSource random) {
        return SpecialZombie.checkSpawnRules(type, level, reason, pos, random, SZConfig.archerFirstDay());
    }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, data, tag);
        // Give it a bow if it spawned empty-handed.
        if (m_21205_().m_41619_()) {
            m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
            m_21409_(EquipmentSlot.MAINHAND, BOW_DROP_CHANCE);
        }
        return result;
    }

    @Override
    protected void m_8099_() {
        // The melee goal is gated to a cornered target; otherwise it keeps its distance and shoots.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new ArcherVolleyGoal(this));
        this.f_21345_.m_25352_(2, new ArcherShootGoal(this));
        this.f_21345_.m_25352_(3, new ZombieAttackGoal(this, 1.0D, false) {
            @Override
            public boolean m_8036_() {
                // This is checked both when the goal starts and while it continues, so melee stops
                // the moment the target steps out of range or the hold window ends.
                return isCornered() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return isCornered() && super.m_8045_();
            }
        });
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, Enemy.class));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<AbstractVillager>(this, AbstractVillager.class, false) {
            @Override
            public boolean m_8036_() {
                // This is read from config every time targeting is evaluated, so toggling
                // siege-only-players applies right away to Archers that are already alive.
                return !SZConfig.siegeOnlyPlayers() && super.m_8036_();
            }
        });
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_AIM, AIM_IDLE);
    }

    public byte aim() {
        return this.f_19804_.m_135370_(DATA_AIM);
    }

    /** Sets the aim state; on the server, starts or stops using the bow in the main hand to match. */
    public void setAim(byte aim) {
        // The value is written only when it changes, so repeated calls do not mark it dirty and
        // re-sync it.
        if (aim() != aim) this.f_19804_.m_135381_(DATA_AIM, aim);
        if (!m_9236_().m_5776_()) {
            // Using the item is tied to actually holding a bow. With anything else in hand,
            // AIM_DRAW still syncs to clients but never starts item use.
            boolean drawing = aim == AIM_DRAW && m_21205_().m_41720_() instanceof BowItem;
            if (drawing && !m_6117_()) {
                m_6672_(InteractionHand.MAIN_HAND);
            } else if (!drawing && m_6117_()) {
                m_5810_();
            }
        }
    }

    @Override
    public void m_8119_() {
        oldDraw = draw;
        // The draw counter resets to 0 whenever the state leaves AIM_DRAW and is capped at
        // DRAW_TICKS, so drawn stays within 0 to 1.
        draw = aim() == AIM_DRAW ? Math.min(draw + 1, DRAW_TICKS) : 0;
        super.m_8119_();
    }

    /** 0→1 draw fraction, smoothly interpolated for the bow-pull animation. */
    public float drawn(float partialTick) {
        return Mth.m_14179_(partialTick, oldDraw, draw) / (float) DRAW_TICKS;
    }

    /** True while holding ground with a live target within {@link #CORNERED} blocks. */
    public boolean isCornered() {
        LivingEntity target = m_5448_();
        // All three conditions are needed: a target, an unexpired hold-ground window, and a
        // distance under 3 blocks, compared by squared distance so no square root is taken.
        return target != null && m_9236_().m_46467_() < this.holdGroundUntil
                && m_20280_(target) < CORNERED * CORNERED;
    }

    /** Per-shot spread by difficulty — lower on harder difficulties. */
    public static float inaccuracy(Difficulty difficulty) {
        return switch (difficulty) {
            case HARD -> 6.0F;
            case NORMAL -> 9.0F;
            default -> 12.0F;
        };
    }

    /** Test hook: monte-carlo the hits of {@code shots} arrows at {@code distance} blocks with the
     * given spread, vs a 0.6-wide × 1.8-tall target face. Pure RNG — no world access. */
    public static int hits(RandomSource random, float spreadDegrees, double distance, int shots) {
        int hit = 0;
        // Turns degrees of spread into the standard deviation of the Gaussian added to each
        // unit-direction component.
        double s = 0.0172275 * spreadDegrees; // vanilla's projectile spread factor
        for (int i = 0; i < shots; i++) {
            // Sample a deviated direction and project it onto the target plane at the given distance.
            double ox = random.m_216328_(0.0, s), oy = random.m_216328_(0.0, s), oz = 1.0 + random.m_216328_(0.0, s);
            // Dividing by the forward component projects the ray onto the plane at the given
            // distance. The target face is centred on the aim line and spans ±0.3 by ±0.9.
            double x = distance * ox / oz, y = distance * oy / oz;
            if (Math.abs(x) <= 0.3 && Math.abs(y) <= 0.9) hit++;
        }
        return hit;
    }

    /** Looses an arrow at {@code target}, aiming a third up its body with {@link #LIFT} added. */
    public void shootAt(LivingEntity target) {
        setAim(AIM_IDLE);
        // The cooldown is fixed at the moment of release, so a volley and a single shot share one
        // cooldown and shooting again before nextShot is left to the goals.
        this.nextShot = m_9236_().m_46467_() + SZConfig.archerCooldownTicks(m_9236_().m_46791_());

        AbstractArrow arrow = ProjectileUtil.m_37300_(this, new ItemStack(Items.f_42412_), VELOCITY);
        double dx = target.m_20185_() - m_20185_();
        double dz = target.m_20189_() - m_20189_();
        // Aims at a third of the target's height from the arrow's own spawn height, not the
        // archer's feet, so dy is measured from where the arrow really starts.
        double dy = target.m_20227_(1.0 / 3.0) - arrow.m_20186_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // The lift grows with horizontal distance to offset the arrow's drop: at 20 blocks the aim
        // point is 4 blocks above the sight line. The sign of testInaccuracy picks between the
        // override and the difficulty value.
        arrow.m_6686_(dx, dy + horizontal * LIFT, dz, VELOCITY, testInaccuracy >= 0
                ? testInaccuracy : inaccuracy(m_9236_().m_46791_()));
        arrow.m_20049_(ARROW_TAG);
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED; // arrows can't be picked up
        arrow.m_36762_(false); // not a critical arrow
        // Pitch is 1 divided by a value in 0.8 to 1.2, so each shot sounds between about 0.83 and
        // 1.25.
        m_5496_(ModSounds.ARCHER_SHOOT.get(), 1.0F, 1.0F / (m_217043_().m_188501_() * 0.4F + 0.8F));
        m_9236_().m_7967_(arrow);
        // This counter is static, so it counts across every Archer in the process, not per entity.
        shots++;
    }

    /** Looses an arrow at a point, with the elevation solved by {@link #elevation} so the arc lands on it. */
    public void shootAtPoint(Vec3 impact) {
        setAim(AIM_IDLE);
        this.nextShot = m_9236_().m_46467_() + SZConfig.archerCooldownTicks(m_9236_().m_46791_());

        AbstractArrow arrow = ProjectileUtil.m_37300_(this, new ItemStack(Items.f_42412_), VELOCITY);
        double dx = impact.f_82479_ - m_20185_();
        double dz = impact.f_82481_ - m_20189_();
        double dy = impact.f_82480_ - arrow.m_20186_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double elev = elevation(horizontal, dy, VELOCITY);
        // Only the vertical component is taken from the solved angle. Scaling it by horizontal
        // distance keeps dx and dz unchanged, so the shot's bearing stays on the impact point.
        arrow.m_6686_(dx, horizontal * Math.tan(elev), dz, VELOCITY,
                testInaccuracy >= 0 ? testInaccuracy : inaccuracy(m_9236_().m_46791_()));
        arrow.m_20049_(ARROW_TAG);
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        arrow.m_36762_(false);
        m_5496_(ModSounds.ARCHER_SHOOT.get(), 1.0F, 1.0F / (m_217043_().m_188501_() * 0.4F + 0.8F));
        m_9236_().m_7967_(arrow);
        shots++;
    }

    /** Elevation angle (rad) whose simulated flight reaches height {@code verticalDrop} (relative to
     * the launch point) at {@code horizontal} blocks away — bisected between -0.6 and 0.8 rad. */
    public static double elevation(double horizontal, double verticalDrop, double velocity) {
        double lo = -0.6;
        double hi = 0.8;
        for (int i = 0; i < 24; i++) {
            double mid = (lo + hi) * 0.5;
            double reached = arrival(horizontal, mid, velocity);
            // A NaN result means the arc fell short within the tick limit, so it is treated as too
            // low and the search raises the angle. Height reached is taken to grow with angle
            // across the bracket.
            if (!Double.isNaN(reached) && !(reached < verticalDrop)) {
                hi = mid;
            } else {
                lo = mid;
            }
        }
        // Twenty-four halvings of the 1.4 rad bracket leave it under 1e-7 rad wide. A target
        // outside the bracket's reach gives an answer pinned near -0.6 or 0.8.
        return (lo + hi) * 0.5;
    }

    /** Simulates the arrow's per-tick drag and gravity; returns its height at {@code horizontal}
     * blocks, or NaN if it doesn't get there within 100 ticks. */
    private static double arrival(double horizontal, double angle, double velocity) {
        double vx = Math.cos(angle) * velocity, vy = Math.sin(angle) * velocity;
        double x = 0, y = 0;
        // The loop stops once horizontal speed falls below 1e-4, so a steep arc that stalls
        // returns NaN, just as one that runs out of ticks does.
        for (int t = 0; t < 100 && vx > 1.0E-4; t++) {
            // Height is interpolated linearly inside the tick that crosses the horizontal
            // distance, instead of taking the position at the end of that tick.
            if (x + vx >= horizontal) return y + vy * (horizontal - x) / vx;
            x += vx;
            y += vy;
            vx *= 0.99;
            // Drag of 0.99 is applied before gravity of 0.05 per tick. This ordering has to match
            // the arrow's real motion, or the solved angle will miss.
            vy = vy * 0.99 - 0.05;
        }
        return Double.NaN;
    }
}
