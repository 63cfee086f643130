package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.ai.util.GoalUtils;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.ai.util.RandomPos;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The thief: carries one piece of loot (sometimes a whole block such as a bed
 * or an anvil, dragged behind him), snuffs nearby lights, never attacks and
 * keeps away from players.
 */
public class MarauderZombie extends SpecialZombieBase {

    /** The block drawn behind him, synced for rendering. */
    private static final EntityDataAccessor<Optional<BlockState>> DATA_CARRIED =
            SynchedEntityData.m_135353_(MarauderZombie.class, EntityDataSerializers.f_268618_);
    /** How far (cube) to look for a light to snuff. */
    private static final int LIGHTS_REACH = 3;

    /** How long he keeps running from whoever hurt him. */
    public static final int ESCAPE_TICKS = 100;
    /**
     * Radii are tried largest first, one draw per entry. The index also picks the cone spread from
     * AWAY_SPREAD.
     */
    private static final int[] ESCAPE_RADII = {16, 16, 12, 12, 8, 8, 5};

    /** A seen player this close makes him run off with his loot. */
    public static final double FLEE_RANGE = 16.0;
    public static final int FLEE_MEMORY_TICKS = 100;
    /** A remembered threat farther than this no longer makes him flee. */
    private static final double FLEE_FAR_ENOUGH = 24.0;
    private static final int[] FLEE_RADII = {16, 16, 12, 12, 8, 8, 5};

    /** A seen player this close makes him back off while empty-handed. */
    public static final double WARY_RANGE = 5.0;
    /** He stops backing off once the player is this far away. */
    public static final double WARY_CLEAR = 7.5;
    /**
     * These are shorter, since he only needs to step out of WARY_RANGE.
     */
    private static final int[] WARY_RADII = {8, 8, 6, 6, 4};

    private static final double RUN_GAIN = 2.0;
    private static final double RUN_GAIN_AT_LEAST = 1.0;

    /** Cone half-angles for the away-spot draws, used in turn. */
    private static final double[] AWAY_SPREAD = {Math.PI / 12, Math.PI / 2};
    /**
     * This is the vertical search range, in blocks, for both kinds of away spot.
     */
    private static final int SPOT_VERTICAL = 7;
    /** How far along a path its lead over the start is measured. */
    private static final double LEAD = 3.0;
    /** A far-ending path that gains this much distance within LEAD blocks is taken at once. */
    private static final double LEAD_GAIN = LEAD * 0.75;
    /** Players within this range are kept clear of while strolling... */
    private static final double STROLL_WATCH = 24.0;
    /** ...by at most this distance. */
    private static final double STROLL_CLEAR = 9.5;

    // Geometry of a dragged bed, relative to his feet: head end height,
    // head end offset behind him, length, leg height and half width.
    private static final double BED_HEAD_UP = 1.066;
    private static final double BED_HEAD_BACK = 0.1875;
    private static final double BED_LENGTH = 1.9;
    private static final double BED_LEG = 0.178;
    private static final double BED_FEET = 0.39;
    /**
     * This clamp range applies to both beds and anvils.
     */
    private static final float BED_LOW = -0.45F;
    private static final float BED_HIGH = 1.0F;
    /** Speed modifier applied while dragging an anvil. */
    public static final java.util.UUID ANVIL_DRAG =
            java.util.UUID.fromString("6a3c1f0e-2b7d-4c59-9e41-a8d5b7c2e317");
    private static final int ANVIL_SCRAPE = 30;
    /** How far behind him a dragged anvil sits. */
    public static final double ANVIL_BACK = 1.1;

    /** The stolen item. */
    private ItemStack carried = ItemStack.f_41583_;
    /** The block he means to steal from. */
    @Nullable public BlockPos lootTarget;
    /** Where he took his current loot. */
    @Nullable public BlockPos theftSpot;
    @Nullable public BlockPos getaway;
    public boolean delivering;

    /** Who he's running from, and until when. */
    @Nullable private LivingEntity escapeFrom;
    private long escapeUntil;
    /** Last place a player was seen or hurt him, and when. */
    @Nullable private Vec3 threatPos;
    /**
     * Far in the past, so no window ever counts it as recent. now + 2^61 still fits in a long
     * without overflow.
     */
    private long threatTime = -1L << 61;

    /**
     * These are client-side render state for the dragged block, in blocks relative to his feet.
     */
    private float bedGroundO;
    private float bedGround;
    private boolean bedSettled;

    public MarauderZombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        this.f_21364_ = 10;
    }

    public static AttributeSupplier.Builder m_34328_() {
        return Zombie.m_34328_()
            .m_22268_(Attributes.f_22276_, 24.0)
            .m_22268_(Attributes.f_22284_, 0.0)
            .m_22268_(Attributes.f_22281_, 2.0)
            .m_22268_(Attributes.f_22279_, 0.28)
            .m_22268_(Attributes.f_22277_, 32.0)
            .m_22268_(Attributes.f_22287_, 0.0);
    }

    /** Natural spawns follow the shared rules, from the configured minimum day on. */
    public static boolean checkMarauderSpawnRules(EntityType<MarauderZombie> type, ServerLevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        return SpecialZombie.checkSpawnRules(type, level, reason, pos, random, SZConfig.MARAUDER_MIN_DAY.get());
    }

    /**
     * Escape, flee and wary share priority 1 and the MOVE flag, so whichever starts first is not
     * interrupted by the others. Their loot and escape conditions keep them mostly apart.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new EscapeGoal(this));
        this.f_21345_.m_25352_(1, new FleeWithLootGoal(this));
        this.f_21345_.m_25352_(1, new WaryGoal(this));          // keeps away from close players
        this.f_21345_.m_25352_(2, new com.zenrovel.entity.goal.BreakInGoal(this));
        this.f_21345_.m_25352_(3, new com.zenrovel.entity.goal.MarauderRaidGoal(this));
        this.f_21345_.m_25352_(3, new com.zenrovel.nest.ai.DeliverLootGoal(this));
        this.f_21345_.m_25352_(2, new com.zenrovel.nest.ai.ToCartGoal(this));
        this.f_21345_.m_25352_(4, new com.zenrovel.entity.goal.MarauderGetawayGoal(this));
        this.f_21345_.m_25352_(7, new StrollGoal(this));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_CARRIED, Optional.empty());
    }

    /** The block being dragged behind him, or null. */
    @Nullable
    public BlockState getCarriedBlock() {
        return this.f_19804_.m_135370_(DATA_CARRIED).orElse(null);
    }

    /** Sets the drawn block; on the server an anvil also slows him down. */
    public void setCarriedBlock(@Nullable BlockState state) {
        this.f_19804_.m_135381_(DATA_CARRIED, Optional.ofNullable(state));
        // On the client only the synced state changes. The speed modifier is set on the server,
        // including when loading from a save.
        if (!this.m_9236_().m_5776_()) {
            dragSpeed(state != null && isAnvil(state));
        }
    }

    public static boolean isAnvil(@Nullable BlockState state) {
        return state != null && state.m_204336_(BlockTags.f_13033_);
    }

    /** Whether the block is drawn dragging on the ground behind him (beds and anvils). */
    public static boolean dragged(@Nullable BlockState state) {
        return state != null && (state.m_60734_() instanceof BedBlock || isAnvil(state));
    }

    /** The item shown for a carried block, or empty if it has none. */
    public static ItemStack drawnAsItem(@Nullable BlockState state) {
        return state != null && state.m_60713_(Blocks.f_50680_) ? new ItemStack(Items.f_42777_) : ItemStack.f_41583_;
    }

    private void dragSpeed(boolean on) {
        var speed = this.m_21051_(Attributes.f_22279_);
        if (speed == null) {
            return;
        }
        // Removing the modifier first means repeated calls never stack it, and passing false takes
        // it off.
        speed.m_22120_(ANVIL_DRAG);
        double s = SZConfig.marauderAnvilSlowdown();
        // MULTIPLY_TOTAL scales by (1 + amount). With a slowdown of 0.75, the amount is -(1 - 0.5)
        // = -0.5, so speed is halved.
        if (on && s > 0.0) {
            // Scales the total speed by sqrt(1 - s).
            speed.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    ANVIL_DRAG, "Anvil drag", -(1.0 - Math.sqrt(1.0 - s)),
                    net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    public boolean hasLoot() {
        return !this.carried.m_41619_();
    }

    @Override
    public boolean carriesLoot() {
        return hasLoot();
    }

    @Override
    public void dropLoot() {
        dropCarried();
    }

    public ItemStack carried() {
        return this.carried;
    }

    public void take(BlockState state, ItemStack item) {
        // The item is copied so later changes to the source stack don't reach his loot.
        this.carried = item.m_41777_();
        setCarriedBlock(state);
        this.lootTarget = null;
        // The theft spot is his own position at the moment of taking, not the looted block.
        this.theftSpot = this.m_20183_();
        this.getaway = null;
        // Never despawn while holding loot.
        this.m_21530_();
    }

    /** Gives up the loot without dropping it. */
    public void handOver() {
        // Unlike dropCarried, nothing reaches the world here. The caller is assumed to have moved
        // the item elsewhere.
        this.carried = ItemStack.f_41583_;
        setCarriedBlock(null);
        this.theftSpot = null;
        this.getaway = null;
    }

    /** Drops what he carries into the world. */
    public void dropCarried() {
        if (!this.carried.m_41619_()) {
            this.m_19983_(this.carried);
            this.carried = ItemStack.f_41583_;
            setCarriedBlock(null);
        }
        this.theftSpot = null;
        this.getaway = null;
    }

    @Override
    protected void m_5907_() {
        super.m_5907_();
        dropCarried();
    }

    /** Height of the dragged block's far end, interpolated for rendering. */
    public float bedGround(float partialTick) {
        return net.minecraft.util.Mth.m_14179_(partialTick, this.bedGroundO, this.bedGround);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().m_5776_()) {
            dragBed();
        }
    }

    // Navigation also counts as able to path while he stands on ground.
    @Override
    protected net.minecraft.world.entity.ai.navigation.PathNavigation m_6037_(Level level) {
        return new com.zenrovel.ai.ClimbingNavigation(this, level) {
            @Override
            protected boolean m_7632_() {
                // Path updates are also allowed in that not-rising-but-supported state, not only
                // when the base navigation would allow them.
                return super.m_7632_() || MarauderZombie.this.standsOnGround();
            }
        };
    }

    /** On the ground, or not rising with something solid just below. */
    private boolean standsOnGround() {
        // && binds tighter than ||, so this reads as on the ground, or not moving upward with a
        // collision 0.05 below.
        return this.m_20096_() || this.m_20184_().f_82480_ <= 0.0
                && !this.m_9236_().m_45756_(this, this.m_20191_().m_82386_(0.0, -0.05, 0.0));
    }

    /** Client side: settles the dragged block onto the ground behind him and
     *  makes its dust and scraping sound. */
    private void dragBed() {
        BlockState load = getCarriedBlock();
        if (!dragged(load)) {
            // Resetting here makes the next dragged block snap to its own rest height.
            this.bedGround = 0.0F;
            this.bedGroundO = 0.0F;
            this.bedSettled = false;
            return;
        }
        float yaw = this.f_20883_ * (float) (Math.PI / 180.0);
        // Facing is (-sin, cos) of the body yaw, so (sin, -cos) points straight behind him.
        // (-backZ, backX) is the sideways unit vector used with BED_FEET.
        double backX = Mth.m_14031_(yaw);
        double backZ = -Mth.m_14089_(yaw);

        if (isAnvil(load)) {
            dragAnvil(backX, backZ);
            return;
        }

        float rest = settleBed(backX, backZ);
        // The first settled frame snaps to the rest height so the bed doesn't slide in from zero.
        // After that it closes half the gap each tick, and the previous value feeds the render
        // interpolation.
        if (!this.bedSettled) {
            this.bedGround = rest;
            this.bedSettled = true;
        }
        this.bedGroundO = this.bedGround;
        this.bedGround += (rest - this.bedGround) * 0.5F;

        // Dust comes every 3 ticks and the scrape every 8. The scrape is also skipped when he is
        // silent.
        boolean puff = this.f_19797_ % 3 == 0;
        boolean scrape = this.f_19797_ % 8 == 0 && !this.m_20067_();
        if (this.f_267362_.m_267731_() < 0.1F || (!puff && !scrape)) {
            return;
        }
        // Dust and sound come from the bed's foot end, at both sides.
        double fall = BED_HEAD_UP - bedGround;
        // This uses the same relation as settleBed. With the foot end at bedGround and the head at
        // BED_HEAD_UP, the bed covers sqrt(1.9^2 - fall^2) sideways, plus the head's offset behind
        // him.
        double tail = BED_HEAD_BACK + Math.sqrt(Math.max(0.0, 3.61 - fall * fall));
        double y = this.m_20186_() + this.bedGround;
        for (int s = -1; s <= 1; s += 2) {
            double x = this.m_20185_() + backX * tail - backZ * s * BED_FEET;
            double z = this.m_20189_() + backZ * tail + backX * s * BED_FEET;
            BlockPos ground = BlockPos.m_274561_(x, y - 0.2, z);
            BlockState state = this.m_9236_().m_8055_(ground);
            if (state.m_60799_() == net.minecraft.world.level.block.RenderShape.INVISIBLE) {
                continue;
            }
            if (puff) {
                this.m_9236_().m_7106_(
                        new BlockParticleOption(ParticleTypes.f_123794_, state).setPos(ground),
                        x + (this.f_19796_.m_188500_() - 0.5) * 0.2, y + 0.1,
                        z + (this.f_19796_.m_188500_() - 0.5) * 0.2, 0.0, 1.5, 0.0);
            }
            if (scrape) {
                // One scrape per tick.
                this.m_9236_().m_7785_(x, y, z, SoundEvents.f_12638_, this.m_5720_(),
                        0.25F, 0.6F + this.f_19796_.m_188501_() * 0.1F, false);
                // Cleared so only the first visible side plays the sound.
                scrape = false;
            }
        }
    }

    /** An anvil rests on the ground ANVIL_BACK behind him and leaves dust there. */
    private void dragAnvil(double backX, double backZ) {
        double x = this.m_20185_() + backX * ANVIL_BACK;
        double z = this.m_20189_() + backZ * ANVIL_BACK;
        float rest = net.minecraft.util.Mth.m_14036_(
                (float) (groundTop(net.minecraft.util.Mth.m_14107_(x), net.minecraft.util.Mth.m_14107_(z)) - this.m_20186_()),
                BED_LOW, BED_HIGH);
        // The anvil uses the same snap-then-ease as the bed, sharing the bed height fields.
        if (!this.bedSettled) {
            this.bedGround = rest;
            this.bedSettled = true;
        }
        this.bedGroundO = this.bedGround;
        this.bedGround += (rest - this.bedGround) * 0.5F;
        if (this.f_267362_.m_267731_() < 0.1F || this.f_19797_ % 3 != 0) {
            return;
        }
        double y = this.m_20186_() + this.bedGround;
        BlockPos ground = BlockPos.m_274561_(x, y - 0.2, z);
        BlockState state = this.m_9236_().m_8055_(ground);
        if (state.m_60799_() != net.minecraft.world.level.block.RenderShape.INVISIBLE) {
            this.m_9236_().m_7106_(
                    new BlockParticleOption(ParticleTypes.f_123794_, state).setPos(ground),
                    x + (this.f_19796_.m_188500_() - 0.5) * 0.8, y + 0.1,
                    z + (this.f_19796_.m_188500_() - 0.5) * 0.8, 0.0, 1.5, 0.0);
        }
    }

    /** Tilts the bed down from its head end until it touches the ground under
     *  either side; returns the height of its foot end relative to his feet. */
    private float settleBed(double backX, double backZ) {
        // Steepest tilt: the foot end at BED_LOW.
        double angle = Math.asin(0.7978947305679321);
        // Each side is checked in turn, and the shallowest tilt that hits anything wins. The
        // starting angle gives 1.066 - 1.9 * 0.79789, which is -0.45, so the bed never drops below
        // BED_LOW.
        for (int s = -1; s <= 1; s += 2) {
            double x = this.m_20185_() + backX * BED_HEAD_BACK - backZ * s * BED_FEET;
            double z = this.m_20189_() + backZ * BED_HEAD_BACK + backX * s * BED_FEET;
            double far = 0.0;   // distance already walked along the bed
            while (far < BED_LENGTH) {
                // The 1.0e-4 nudge moves the sample just past the boundary just crossed, so it
                // lands inside the next block rather than on its edge.
                int bx = net.minecraft.util.Mth.m_14107_(x + backX * (far + 1.0e-4));
                int bz = net.minecraft.util.Mth.m_14107_(z + backZ * (far + 1.0e-4));
                // This is the distance along the bed to where it leaves this block column. Reach
                // is infinite only when both direction components are near zero, which cannot
                // happen with a sine and cosine pair, so the walk always ends.
                double reach = Math.min(leaves(x, backX, bx), leaves(z, backZ, bz));
                double fall = BED_HEAD_UP + this.m_20186_() - groundTop(bx, bz);
                // A column whose top lies BED_LENGTH or more below the head end can never be
                // touched, so it is skipped. An empty column gives a fall of +infinity from
                // groundTop and is skipped the same way.
                if (fall < BED_LENGTH) {
                    // 3.61 is BED_LENGTH squared, so land is how far out the foot end meets a
                    // surface this far below the head end. With ground level with his feet, the
                    // fall is 1.066 and land is sqrt(3.61 - 1.136), about 1.57.
                    double land = Math.sqrt(3.61 - fall * fall);
                    if (land >= far) {
                        // The bed touches either at its landing point or at the column's far edge,
                        // whichever comes first.
                        double span = Math.min(reach, land);
                        // Extra tilt so the legs clear the column's edge.
                        double d = Math.sqrt(fall * fall + span * span);
                        // The legs add BED_LEG of height, so an extra tilt of asin(BED_LEG / d) is
                        // needed. It is skipped when d is too short for the asin to make sense or
                        // is 1.722 or more.
                        double bend = d > BED_LEG && d < 1.722
                                ? Math.asin(BED_LEG / d) : 0.0;
                        angle = Math.min(angle,
                                Math.atan2(fall, span) + bend);
                    }
                }
                // Continue from the boundary just crossed into the next column.
                far = reach;
            }
        }
        return net.minecraft.util.Mth.m_14036_(
                (float) (BED_HEAD_UP - BED_LENGTH * Math.sin(angle)), BED_LOW, BED_HIGH);
    }

    /** Distance along direction d from p until the block boundary of block b
     *  is crossed (MAX_VALUE when d is about zero). */
    private static double leaves(double p, double d, int b) {
        return d > 1.0e-6 ? (b + 1 - p) / d
                : d < -1.0e-6 ? (b - p) / d : Double.MAX_VALUE;
    }

    /** Top of the highest collision shape in the column, scanning five blocks
     *  down from one above his feet; -infinity if there is none. */
    private double groundTop(int x, int z) {
        // The scan covers five blocks, from one above his feet down to three below.
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos(
                x, net.minecraft.util.Mth.m_14107_(this.m_20186_() + 1.0), z);
        for (int i = 0; i < 5; i++) {
            net.minecraft.world.phys.shapes.VoxelShape shape = this.m_9236_().m_8055_(pos).m_60812_(this.m_9236_(), pos);
            if (!shape.m_83281_()) {
                // This is the top of that block's collision shape in world height, so slabs and
                // beds give fractional heights.
                return pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
            }
            pos.m_122173_(Direction.DOWN);
        }
        return Double.NEGATIVE_INFINITY;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();

        // A successful burial skips the rest of this tick's logic.
        if (com.zenrovel.ai.Burrowing.tryBury(this)) {
            return;
        }

        // When the escape runs out, the mind forgets the target and interest too.
        if (this.escapeFrom != null && this.m_9236_().m_46467_() >= this.escapeUntil) {
            this.escapeFrom = null;
            ZombieMind mind = ZombieMind.get(this);
            if (mind != null) {
                mind.forgetTarget();
                mind.clearInterest();
            }
        }

        if (this.f_19797_ % 10 == 0 && SZConfig.MARAUDER_LIGHTS_OUT.get()) {
            putOutALight();
        }
        // Dragging an anvil makes a scraping sound while moving.
        if (this.f_19797_ % ANVIL_SCRAPE == 0 && hasLoot()
                && isAnvil(getCarriedBlock())
                && this.m_20184_().m_165925_() > 1.0E-4) {
            this.m_5496_(SoundEvents.f_11670_, 0.6F, 0.6F);
        }
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // He never takes a target; only clearing it goes through.
        if (target == null) {
            // Clearing the target still reaches the base class, so an old target can be dropped.
            super.m_6710_(null);
        }
    }

    // --- Never attacks ---
    @Override
    public boolean m_6779_(LivingEntity target) {
        return false;
    }

    @Override
    public boolean m_7327_(Entity target) {
        return false;
    }

    @Override
    public boolean callsHorde() {
        return false;
    }

    /** Answers calls only while empty-handed, not escaping and with no player in sight nearby. */
    @Override
    public boolean answersCalls() {
        // 11.5 is the radius for nearby players here.
        return !this.hasLoot() && !this.isEscaping()
                && this.nearestSeenPlayer(11.5) == null;
    }

    /** Remembers the attacker and runs from it for ESCAPE_TICKS. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        // Server only, and only while he is alive after the hit.
        if (hurt && !this.m_9236_().f_46443_ && this.m_6084_()
                && source.m_7639_() instanceof LivingEntity shooter
                && shooter != this) {
            long now = this.m_9236_().m_46467_();
            // Any living attacker other than himself starts an escape. Only a player also sets the
            // threat that FleeWithLootGoal reacts to.
            this.escapeFrom = shooter;
            this.escapeUntil = now + ESCAPE_TICKS;
            if (shooter instanceof Player) {
                this.threatPos = shooter.m_20182_();
                this.threatTime = now;
            }
        }
        return hurt;
    }

    public boolean isEscaping() {
        return this.escapeFrom != null && this.m_9236_().m_46467_() < this.escapeUntil;
    }

    @Nullable
    public LivingEntity escapingFrom() {
        return isEscaping() ? this.escapeFrom : null;
    }

    /** Where a player was last seen or hurt him, if within the given ticks. */
    @Nullable
    public Vec3 recentThreat(long ticks) {
        // The comparison is inclusive, so a threat exactly `ticks` old still counts.
        return this.threatPos != null
                && this.m_9236_().m_46467_() - this.threatTime <= ticks ? this.threatPos : null;
    }

    /** Nearest visible, non-spectating player within range. */
    @Nullable
    public Player nearestSeenPlayer(double range) {
        return this.m_9236_().m_45946_(
                TargetingConditions.m_148353_().m_26883_(range).m_26888_(e -> EntitySelector.f_20406_.test(e)),
                this);
    }

    /** Every visible, non-spectating player within range. */
    private List<Player> seenPlayers(double range) {
        return this.m_9236_()
                .m_45955_(
                        TargetingConditions.m_148353_().m_26883_(range).m_26888_(e -> EntitySelector.f_20406_.test(e)),
                        this,
                        this.m_20191_().m_82400_(range));
    }

    public void spotted(Player player) {
        this.threatPos = player.m_20182_();
        this.threatTime = this.m_9236_().m_46467_();
    }

    /**
     * Finds a path that takes him away from the given point: first random spots
     * in a cone away from it, one per radius, then spots straight to either side.
     *
     * @return the chosen path, or null if none gets him away
     */
    @Nullable
    public Path pathAwayFrom(Vec3 from, int[] radii, boolean edgeAway) {
        Vec3 me = this.m_20182_();
        Vec3 away = new Vec3(me.f_82479_ - from.f_82479_, 0.0, me.f_82481_ - from.f_82481_);
        WayAway way = new WayAway(from, me, edgeAway);
        // Cone draws stop as soon as a path qualifies at once. Even indexes use the narrow spread
        // and odd ones the wide spread.
        for (int i = 0; !way.straightOff() && i < radii.length; i++) {
            way.consider(this.spotAway(radii[i], away, AWAY_SPREAD[i % AWAY_SPREAD.length]));
        }
        // Nothing far enough in the cone: try sideways.
        if (!way.farEnough() && away.m_82556_() >= 1.0E-4) {
            Vec3 side = new Vec3(-away.f_82481_, 0.0, away.f_82479_).m_82541_();
            if (this.m_217043_().m_188499_()) {
                side = side.m_82548_();  // random side first
            }
            for (int i = 0; !way.farEnough() && i < radii.length; i++) {
                // This relies on equal radii being adjacent, as in the radius tables.
                if (i > 0 && radii[i] == radii[i - 1]) {  // the side spots are fixed, a repeated radius adds nothing
                    continue;
                }
                way.consider(spotOnTheGround(me.f_82479_ + side.f_82479_ * radii[i], me.f_82481_ + side.f_82481_ * radii[i]));
                way.consider(spotOnTheGround(me.f_82479_ - side.f_82479_ * radii[i], me.f_82481_ - side.f_82481_ * radii[i]));
            }
        }
        return way.chosen();
    }

    /**
     * Collects candidate paths away from a point. A path that ends far away and
     * gains LEAD_GAIN within its first LEAD blocks is taken at once; otherwise
     * far-ending paths beat near ones, then the larger lead wins.
     */
    private final class WayAway {
        private final Vec3 from;
        private final Vec3 me;
        private final double here;
        private final double least;
        @Nullable private Path straightOff;
        @Nullable private Path best;
        @Nullable private Path last;
        private boolean bestFar;
        private double bestLead = Double.NEGATIVE_INFINITY;

        WayAway(Vec3 from, Vec3 me, boolean edgeAway) {
            this.from = from;
            this.me = me;
            this.here = from.m_82554_(me);
            // A spot must lie at least 1 block (escape) or 2 blocks farther from the threat than
            // he is now before it is even pathed to.
            this.least = this.here + (edgeAway ? 1.0 : 2.0);
        }

        void consider(@Nullable Vec3 spot) {
            if (this.straightOff != null || spot == null || from.m_82554_(spot) <= this.least) {
                return;
            }
            Path path = MarauderZombie.this.m_21573_().m_26524_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0);
            this.last = path;
            // A path may stop short of its spot, so its end node is judged, not the spot.
            Node end = path == null ? null : path.m_77395_();
            if (end == null) {
                return;
            }
            double dist = from.m_82554_(Vec3.m_82539_(end.m_77288_()));
            // Far always means ending more than 2 blocks farther out, whatever edgeAway is. With
            // edgeAway, a path gaining between 1 and 2 blocks is kept only as a near candidate.
            boolean far = dist > this.here + 2.0;
            if (far || dist > this.least) {
                // The lead is how much farther from the threat he is after LEAD blocks of the
                // route. Starting 5 blocks away and reaching 7.5 after 3 blocks gives a lead of
                // 2.5. That meets LEAD_GAIN (2.25), so the path is taken at once if far.
                double lead = from.m_82554_(MarauderZombie.along(path, me, LEAD)) - here;
                if (far && lead >= LEAD_GAIN) {
                    this.straightOff = path;
                } else if (this.best == null || far && !this.bestFar
                        || far == this.bestFar && lead > this.bestLead) {
                    this.best = path;
                    this.bestFar = far;
                    this.bestLead = lead;
                }
            }
        }

        boolean straightOff() {
            return this.straightOff != null;
        }

        boolean farEnough() {
            return this.straightOff != null || this.best != null && this.bestFar;
        }

        /** The path to take, or null if none was found. */
        @Nullable
        Path chosen() {
            if (this.straightOff != null) {
                return this.straightOff;
            }
            // If the best path was also the last one computed, it is returned as is.
            if (this.best != null && this.best != this.last && this.best.m_77406_() != null) {
                // Navigation keeps only its latest path; rebuild the best one to its target.
                Path again = MarauderZombie.this.m_21573_().m_7864_(this.best.m_77406_(), 0);
                return again != null ? again : this.best;
            }
            return this.best;
        }
    }

    /** A standable spot in the column at (x, z) within SPOT_VERTICAL of his
     *  height, or null. */
    @Nullable
    private Vec3 spotOnTheGround(double x, double z) {
        BlockPos.MutableBlockPos pos = BlockPos.m_274561_(x, this.m_20186_(), z).m_122032_();
        // Both bounds stay one block inside the world's build limits.
        int top = Math.min(this.m_146904_() + SPOT_VERTICAL, this.m_9236_().m_151558_() - 1);
        int bottom = Math.max(this.m_146904_() - SPOT_VERTICAL, this.m_9236_().m_141937_() + 1);
        while (pos.m_123342_() < top && GoalUtils.m_148461_(this, pos)) {
            pos.m_122173_(Direction.UP);
        }
        while (pos.m_123342_() > bottom && !GoalUtils.m_148461_(this, pos) && !this.m_21573_().m_6342_(pos)) {
            pos.m_122173_(Direction.DOWN);
        }
        BlockPos spot = pos.m_7949_();
        return GoalUtils.m_148461_(this, spot) || !this.m_21573_().m_6342_(spot)
                        || GoalUtils.m_148445_(this, spot) || GoalUtils.m_148458_(this, spot)
                ? null
                : Vec3.m_82539_(spot);
    }

    /** A random land spot within the radius, in a cone of the given spread
     *  around 'away' (any direction if 'away' is about zero), or null. */
    @Nullable
    private Vec3 spotAway(int radius, Vec3 away, double spread) {
        boolean restricted = GoalUtils.m_148442_(this, radius);
        // With no usable direction, any random land spot within the radius will do.
        boolean anyWay = away.m_82556_() < 1.0E-4;
        // The upper bound here is one higher than in spotOnTheGround and is capped at the build
        // height itself.
        int top = Math.min(this.m_146904_() + SPOT_VERTICAL + 1, this.m_9236_().m_151558_());
        return RandomPos.m_148542_(this, () -> {
            BlockPos dir = anyWay
                    ? RandomPos.m_217851_(this.m_217043_(), radius, SPOT_VERTICAL)
                    : RandomPos.m_217855_(
                            this.m_217043_(), radius, SPOT_VERTICAL, 0, away.f_82479_, away.f_82481_, spread);
            BlockPos pos = dir == null ? null : LandRandomPos.m_148513_(this, radius, restricted, dir);
            if (pos == null) {
                return null;
            }
            pos = RandomPos.m_148545_(pos, top, p -> GoalUtils.m_148461_(this, p));
            return !GoalUtils.m_148461_(this, pos) && !GoalUtils.m_148445_(this, pos) && !GoalUtils.m_148458_(this, pos)
                    ? pos
                    : null;
        });
    }

    /** The point 'blocks' along the path from start, or its end if shorter. */
    private static Vec3 along(Path path, Vec3 start, double blocks) {
        Vec3 at = start;
        // Node 0 is skipped and the walk starts from his exact position. If one step is 4 long
        // with 3 blocks left, the point sits three quarters along it.
        for (int i = 1; i < path.m_77398_(); i++) {
            Vec3 next = Vec3.m_82539_(path.m_77396_(i));
            double step = at.m_82554_(next);
            if (step >= blocks) {
                return at.m_82549_(next.m_82546_(at).m_82490_(blocks / step));
            }
            blocks -= step;
            at = next;
        }
        return at;
    }

    private boolean follow(@Nullable Path path, double speed) {
        return path != null && this.m_21573_().m_26536_(path, speed);
    }

    private void setTask(@Nullable ZombieMind.Activity activity, @Nullable ZombieMind.Activity ifWas) {
        ZombieMind mind = ZombieMind.get(this);
        // With ifWas set, the task is cleared only if it still belongs to the caller, so a
        // stopping goal can't wipe another goal's task.
        if (mind != null && (ifWas == null || mind.task == ifWas)) {
            mind.task = activity;
        }
    }

    /** Runs away from whoever last hurt him while the escape lasts. */
    private static class EscapeGoal extends Goal {
        private final MarauderZombie marauder;
        @Nullable private Path planned;
        private long retryAt;

        EscapeGoal(MarauderZombie marauder) {
            this.marauder = marauder;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity from = this.marauder.escapingFrom();
            long now = this.marauder.m_9236_().m_46467_();
            // The escape is only taken while the attacker is alive and in the same level. A failed
            // plan waits 10 ticks before path searching again.
            if (from == null || !from.m_6084_() || from.m_9236_() != this.marauder.m_9236_() || now < this.retryAt) {
                return false;
            }
            if (this.marauder.m_20159_() || !this.marauder.standsOnGround() && !this.marauder.m_20069_()) {
                return false;  // riding, or in the air
            }
            this.planned = this.marauder.pathAwayFrom(from.m_20182_(), MarauderZombie.ESCAPE_RADII, true);
            if (this.planned != null) {
                return true;
            }
            this.retryAt = now + 10L;
            return false;
        }

        @Override
        public boolean m_8045_() {
            // The escape ends when time runs out or the path is done, whichever comes first.
            return this.marauder.isEscaping() && !this.marauder.m_21573_().m_26571_();
        }

        @Override
        public void m_8056_() {
            if (!this.marauder.follow(this.planned, 1.3)) {
                this.retryAt = this.marauder.m_9236_().m_46467_() + 10L;
            }
            this.planned = null;
            this.marauder.setTask(ZombieMind.Activity.ESCAPE, null);
        }

        @Override
        public void m_8041_() {
            this.planned = null;
            this.marauder.setTask(null, ZombieMind.Activity.ESCAPE);
        }
    }

    /**
     * With loot, runs from a recently seen player, re-planning every 30 ticks
     * while one is still in sight.
     */
    private static class FleeWithLootGoal extends Goal {
        private final MarauderZombie marauder;
        @Nullable private Path planned;
        private double plannedSpeed;
        private long retryAt;
        private int ticks;

        FleeWithLootGoal(MarauderZombie marauder) {
            this.marauder = marauder;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Nullable
        private Vec3 threat() {
            Player seen = this.marauder.nearestSeenPlayer(MarauderZombie.FLEE_RANGE);
            if (seen != null) {
                this.marauder.spotted(seen);
            }
            Vec3 threat = this.marauder.recentThreat(MarauderZombie.FLEE_MEMORY_TICKS);
            // Calling threat() also refreshes the remembered threat whenever a player is in sight.
            return threat != null && threat.m_82557_(this.marauder.m_20182_()) < FLEE_FAR_ENOUGH * FLEE_FAR_ENOUGH ? threat : null;
        }

        @Override
        public boolean m_8036_() {
            if (!this.marauder.hasLoot() || this.marauder.m_20159_() || this.marauder.m_9236_().m_46467_() < this.retryAt) {
                return false;
            }
            Vec3 threat = this.threat();
            if (threat == null || !this.marauder.standsOnGround() && !this.marauder.m_20069_()) {
                return false;
            }
            this.planned = this.marauder.pathAwayFrom(threat, MarauderZombie.FLEE_RADII, false);
            if (this.planned != null) {
                this.plannedSpeed = this.speed(threat);
                return true;
            }
            this.retryAt = this.marauder.m_9236_().m_46467_() + 10L;
            return false;
        }

        private double speed(Vec3 threat) {
            // Faster when the threat is within 8 blocks.
            return threat.m_82557_(this.marauder.m_20182_()) < 64.0 ? 1.35 : 1.15;
        }

        @Override
        public boolean m_8045_() {
            // Fleeing keeps going on memory alone until FLEE_MEMORY_TICKS pass after the last
            // sighting.
            return this.marauder.hasLoot()
                    && !this.marauder.m_21573_().m_26571_()
                    && this.marauder.recentThreat(MarauderZombie.FLEE_MEMORY_TICKS) != null;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8056_() {
            this.ticks = 0;
            if (!this.marauder.follow(this.planned, this.plannedSpeed)) {
                this.retryAt = this.marauder.m_9236_().m_46467_() + 10L;
            }
            this.planned = null;
            this.marauder.setTask(ZombieMind.Activity.FLEE, null);
        }

        @Override
        public void m_8037_() {
            Vec3 threat = this.threat();
            if (threat == null) {
                return;
            }
            this.marauder.m_21573_().m_26517_(this.speed(threat));
            // Goals marked to tick every tick count real ticks, so this re-plans every 30 ticks,
            // and only while a player is still seen.
            if (++this.ticks % 30 == 0 && this.marauder.nearestSeenPlayer(MarauderZombie.FLEE_RANGE) != null) {
                this.marauder.follow(
                        this.marauder.pathAwayFrom(threat, MarauderZombie.FLEE_RADII, false), this.speed(threat));
            }
        }

        @Override
        public void m_8041_() {
            this.planned = null;
            this.marauder.setTask(null, ZombieMind.Activity.FLEE);
        }
    }

    /**
     * Without loot, backs away from a player who comes within WARY_RANGE,
     * watching them until they are WARY_CLEAR away.
     */
    private static class WaryGoal extends Goal {
        private final MarauderZombie marauder;
        @Nullable private Player watched;
        @Nullable private Path planned;
        private long retryAt;
        private long nextStep;

        WaryGoal(MarauderZombie marauder) {
            this.marauder = marauder;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        private boolean free() {
            return !this.marauder.hasLoot() && !this.marauder.isEscaping() && !this.marauder.m_20159_();
        }

        @Override
        public boolean m_8036_() {
            long now = this.marauder.m_9236_().m_46467_();
            if (!this.free() || now < this.retryAt) {
                return false;
            }
            // The watched player stays fixed for the whole run of the goal, even if another comes
            // closer.
            watched = this.marauder.nearestSeenPlayer(MarauderZombie.WARY_RANGE);
            if (watched == null) {
                return false;
            }
            if (!this.marauder.standsOnGround() && !this.marauder.m_20069_()) {
                return false;  // in the air
            }
            this.planned = this.marauder.pathAwayFrom(
                    this.watched.m_20182_(), MarauderZombie.WARY_RADII, false);
            if (this.planned != null) {
                return true;
            }
            this.retryAt = now + 20L;  // nowhere to go
            return false;
        }

        @Override
        public boolean m_8045_() {
            return this.free()
                    && this.watched != null
                    && this.watched.m_6084_()
                    && EntitySelector.f_20406_.test(this.watched)
                    && this.watched.m_9236_() == this.marauder.m_9236_()
                    && this.watched.m_20280_(this.marauder) < WARY_CLEAR * WARY_CLEAR;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8056_() {
            this.marauder.follow(this.planned, 1.1);
            this.planned = null;
            this.nextStep = this.marauder.m_9236_().m_46467_() + 10L;
            ZombieMind mind = ZombieMind.get(this.marauder);
            if (mind != null) {
                // Backing off drops whatever interest the mind held.
                mind.clearInterest();
            }
            this.marauder.setTask(ZombieMind.Activity.LURK, null);
        }

        @Override
        public void m_8037_() {
            if (this.watched == null) {
                return;
            }
            this.marauder.m_21563_().m_24960_(
                    this.watched, 30.0F, 30.0F);
            // Once stopped, step away again if the player is still within 5
            // blocks, at most every 10 ticks.
            long now = this.marauder.m_9236_().m_46467_();
            if (this.marauder.m_21573_().m_26571_() && now >= this.nextStep
                    && this.watched.m_20280_(this.marauder) < 25.0) {
                this.nextStep = now + 10L;
                Vec3 from = this.watched.m_20182_();
                this.marauder.follow(this.marauder.pathAwayFrom(
                        from, MarauderZombie.WARY_RADII, false), 1.1);
            }
        }

        @Override
        public void m_8041_() {
            this.watched = null;
            this.planned = null;
            // Navigation is stopped, so he doesn't finish a backing-off path after the goal ends.
            this.marauder.m_21573_().m_26573_();
            this.marauder.setTask(null, ZombieMind.Activity.LURK);
        }
    }

    /**
     * Random strolling that rejects any route passing close to a player in sight.
     */
    private static class StrollGoal extends WaterAvoidingRandomStrollGoal {
        private final MarauderZombie marauder;
        @Nullable private Path planned;

        StrollGoal(MarauderZombie marauder) {
            super(marauder, 1.0);
            this.marauder = marauder;
        }

        @Override
        @Nullable
        protected Vec3 m_7037_() {
            this.planned = null;
            Vec3 pos = super.m_7037_();
            if (pos == null) {
                return null;
            }
            List<Player> seen = this.marauder.seenPlayers(MarauderZombie.STROLL_WATCH);
            if (seen.isEmpty()) {
                return pos;
            }
            // The whole route is checked, not just its end.
            Path path = this.marauder.m_21573_().m_26524_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0);
            if (path != null && this.keepsClear(path, seen)) {
                // Reusing the checked path avoids a second search that could pick a different
                // route.
                this.planned = path;  // reused in m_8056_
                return pos;
            }
            return null;
        }

        private boolean keepsClear(Path path, List<Player> seen) {
            for (Player player : seen) {
                // Clearance is capped by his current distance plus 0.5. A player already nearer
                // than 9.5 then rules out only routes that bring him closer than he is, not every
                // route.
                double clearance = Math.min(
                        MarauderZombie.STROLL_CLEAR, this.marauder.m_20270_(player) + 0.5);
                // Node 0 is where he stands and is left out.
                for (int i = 1; i < path.m_77398_(); i++) {
                    if (player.m_20182_().m_82554_(
                            Vec3.m_82539_(path.m_77396_(i))) < clearance) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public void m_8056_() {
            if (this.planned == null) {
                super.m_8056_();
            } else {
                this.f_25725_.m_21573_().m_26536_(this.planned, this.f_25729_);
                this.planned = null;
            }
        }
    }

    // --- Block theft ---

    /** Puts out or breaks one visible light near him. */
    private void putOutALight() {
        if (!(this.m_9236_() instanceof ServerLevel level) || !SZConfig.breaking()
                || !com.zenrovel.ai.SiegeRules.griefAllowed(this, ZombieMind.get(this))) {
            return;
        }
        Vec3 eyes = this.m_146892_();
        BlockPos center = this.m_20183_();
        // The box covers LIGHTS_REACH sideways, one block below his feet and up to two above.
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-LIGHTS_REACH, -1, -LIGHTS_REACH),
                center.m_7918_(LIGHTS_REACH, LIGHTS_REACH - 1, LIGHTS_REACH))) {
            BlockState state = level.m_8055_(pos);
            if (!state.m_204336_(com.zenrovel.registry.ModTags.LIGHTS_OUT)
                    || state.m_204336_(com.zenrovel.registry.ModTags.ZOMBIE_PROOF)) {
                continue;
            }
            // Blocks with a lit state get put out, others are broken.
            boolean snuff = state.m_61138_(BlockStateProperties.f_61443_);
            if (snuff && !state.m_61143_(BlockStateProperties.f_61443_)) {
                continue;  // already out
            }
            // An immutable copy is taken because the positions the box loop hands out may be
            // reused between steps.
            BlockPos light = pos.m_7949_();
            if (!this.inSight(light, eyes, Vec3.m_82512_(light))) {
                continue;
            }
            // Both the block's own rule and the Forge block-destroy event can veto the change.
            if (!state.canEntityDestroy(level, light, this)
                    || !net.minecraftforge.event.ForgeEventFactory.onEntityDestroyBlock(
                                    this, light, state)) {
                continue;
            }
            if (snuff) {
                // Flag 3 updates neighbours and sends the change to clients.
                level.m_7731_(light, state.m_61124_(BlockStateProperties.f_61443_, false), 3);
            } else {
                level.m_46953_(light, true, this);
            }
            level.m_5594_(null, light, SoundEvents.f_11937_, SoundSource.BLOCKS, 0.6F, 1.4F);
            level.m_8767_(ParticleTypes.f_123762_,
                    light.m_123341_() + 0.5, light.m_123342_() + 0.6, light.m_123343_() + 0.5,
                    6, 0.1, 0.1, 0.1, 0.01);
            this.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
            return;   // one light per call
        }
    }

    /** The loot target's center while he is empty-handed, out of the sun, not
     *  escaping and the target is loaded and still loot; otherwise null. */
    @Override
    @Nullable
    public Vec3 breakInDestination() {
        // Each check returns null early so the block state is read only for loaded targets.
        if (this.hasLoot() || this.lootTarget == null || this.exposedToSun() || this.isEscaping()) {
            return null;
        }
        if (!this.m_9236_().m_46749_(this.lootTarget)) {
            return null;
        }
        if (this.m_9236_().m_8055_(this.lootTarget).m_204336_(com.zenrovel.registry.ModTags.MARAUDER_LOOT)) {
            return Vec3.m_82512_(this.lootTarget);
        }
        return null;
    }

    @Override
    public boolean atDestination() {
        return this.lootTarget != null && this.canReach(this.lootTarget);
    }

    /** Close enough, with a clear line from his eyes to the block's center,
     *  the side facing him, or just above the center. */
    public boolean canReach(BlockPos pos) {
        Vec3 center = Vec3.m_82512_(pos);
        Vec3 eyes = this.m_146892_();
        // The block center must be within 3 of his eyes and about 2.8 of his position.
        if (eyes.m_82557_(center) > 9.0 || this.m_20238_(center) > 7.839999999999999 /* about 2.8 squared */) {
            return false;
        }
        double dx = eyes.f_82479_ - center.f_82479_;
        double dz = eyes.f_82481_ - center.f_82481_;
        // The side aim is 0.4 from the center toward him along the axis where he is farther off,
        // and slightly below center.
        Vec3 side = Math.abs(dx) > Math.abs(dz)
                ? center.m_82520_(Math.signum(dx) * 0.4, -0.05, 0.0)
                : center.m_82520_(0.0, -0.05, Math.signum(dz) * 0.4);
        for (Vec3 aim : new Vec3[] {center, side, center.m_82520_(0.0, 0.35, 0.0)}) {
            if (this.inSight(pos, eyes, aim)) {
                return true;
            }
        }
        return false;
    }

    private boolean inSight(BlockPos pos, Vec3 eyes, Vec3 aim) {
        BlockHitResult hit = this.m_9236_().m_45547_(
                new ClipContext(eyes, aim, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() == HitResult.Type.MISS || hit.m_82425_().equals(pos)) {
            return true;
        }
        // Hitting the other half of a bed counts as seeing the bed.
        BlockState state = this.m_9236_().m_8055_(pos);
        if (state.m_60734_() instanceof BedBlock) {
            // For a bed, a hit on the block its facing points to also counts.
            return hit.m_82425_().equals(pos.m_121945_(BedBlock.m_49557_(state)));
        }
        return false;
    }

    @Override
    public boolean breaksByHand() {
        return true;
    }

    // --- Persistence ---

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Theft data is written only while he carries something. Without loot, the theft spot and
        // getaway are never saved.
        if (!this.carried.m_41619_()) {
            tag.m_128365_("Carried", this.carried.m_41739_(new CompoundTag()));
            BlockState state = getCarriedBlock();
            if (state != null) {
                tag.m_128365_("CarriedBlock", NbtUtils.m_129202_(state));
            }
            if (this.theftSpot != null) {
                tag.m_128365_("TheftSpot", NbtUtils.m_129224_(this.theftSpot));
            }
            if (this.getaway != null) {
                tag.m_128365_("Getaway", NbtUtils.m_129224_(this.getaway));
            }
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Everything is read only if an item was saved, so an empty-handed save leaves the
        // defaults. The block state is read through the block registry, and setting it restores
        // the anvil slowdown on the server.
        if (tag.m_128441_("Carried")) {
            this.carried = ItemStack.m_41712_(tag.m_128469_("Carried"));
            setCarriedBlock(tag.m_128441_("CarriedBlock")
                    ? NbtUtils.m_247651_(this.m_9236_().m_246945_(net.minecraft.core.registries.Registries.f_256747_),
                            tag.m_128469_("CarriedBlock")) : null);
            this.theftSpot = tag.m_128441_("TheftSpot")
                    ? NbtUtils.m_129239_(tag.m_128469_("TheftSpot")) : null;
            this.getaway = tag.m_128441_("Getaway")
                    ? NbtUtils.m_129239_(tag.m_128469_("Getaway")) : null;
        }
    }
}
