package com.zenrovel.entity;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.raid.RaidBodies;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.wrapper.InvWrapper;

/**
 * A lootable raid objective with hitpoints. It rides on a {@link CartHorse}, which tows it,
 * and carries its {@link CartDriver} as a passenger. Parked (no raid yet) or stale, it offers
 * no inventory to anyone.
 * <p>
 * Seat and wheel geometry live in {@link CartGeometry}.
 */
public class RaidCart extends Entity implements ContainerEntity, HasCustomInventoryScreen {

    public static final int SLOTS = 27;
    /** Raid id value meaning "deployed, waiting in the nest for a driver". */
    public static final int PARKED = -1;
    /** Multiplier applied to incoming damage. */
    public static final float HIT_FACTOR = 2.0F;
    public static final float BREAK = 60.0F;
    public static final float RECOVER = 0.25F;
    public static final int RECOVER_AFTER = 40;

    /** Distance from its spot behind the horse within which the trolley counts as keeping up. */
    public static final double BEHIND = 0.5;
    /** Ticks the trolley may lag behind its spot before it is moved there directly. */
    public static final int STUCK_TICKS = 20;
    /** Ticks an empty abandoned trolley may sit with no player within {@link #CRUMBLE_RANGE}
     *  before it is removed. */
    public static final int CRUMBLE = 24000;
    /** How close a player has to be to keep an abandoned trolley from crumbling. */
    public static final double CRUMBLE_RANGE = 32.0;
    /** Distance from its spot beyond which the trolley is teleported instead of moved. */
    private static final double JUMP = 8.0;

    /** Largest angle, in degrees, the trolley may swing out from straight behind the horse. */
    public static final double SWING = 60.0;
    /** Degrees per tick the trolley straightens out behind a standing horse. */
    public static final double STRAIGHTEN = 4.0;
    /** Per-tick horse movement below which the horse counts as standing still. */
    private static final double STANDS = 0.01;

    private static final EntityDataAccessor<Byte> DATA_FILL =
            SynchedEntityData.m_135353_(RaidCart.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<ItemStack> DATA_SHOW =
            SynchedEntityData.m_135353_(RaidCart.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<Integer> DATA_HURT =
            SynchedEntityData.m_135353_(RaidCart.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_HURTDIR =
            SynchedEntityData.m_135353_(RaidCart.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_DAMAGE =
            SynchedEntityData.m_135353_(RaidCart.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<ItemStack> DATA_BANNER =
            SynchedEntityData.m_135353_(RaidCart.class, EntityDataSerializers.f_135033_);

    // Client-only animation state.
    public float wheelRot;
    public float wheelRotO;
    public float cartPitch;
    public float cartPitchO;
    private double wheelX, wheelZ;
    private boolean wheelStarted;

    private NonNullList<ItemStack> items = NonNullList.m_122780_(SLOTS, ItemStack.f_41583_);
    @Nullable private ResourceLocation lootTable;
    private long lootTableSeed;

    public int nestId;
    public int raidId;
    /** Generation stamp of the owning raid. */
    public long gen;
    private boolean abandoned;
    private boolean stale;
    private boolean leaving;
    /**
     * Starts far in the past so damage recovery is not held back right after spawning.
     */
    private int lastHurt = -1 << 30;
    /** Downward speed while towed (blocks/tick, negative); reset on the ground. */
    private double fall;
    /** Consecutive ticks the trolley has lagged behind its spot. */
    private int behind;
    /** Set while the trolley cannot be moved to its spot behind the horse. */
    private boolean blocked;
    /** Ticks spent abandoned with nobody nearby (the {@code CRUMBLE} timer). */
    private int crumble;

    private int lerpSteps;
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    private float lerpYRot;

    private LazyOptional<?> itemHandler;

    public RaidCart(EntityType<? extends RaidCart> type, Level level) {
        super(type, level);
        itemHandler = LazyOptional.of(() -> new InvWrapper(this));
        this.m_274367_(1.0F);
        this.f_19850_ = true;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_FILL, (byte) 0);
        this.f_19804_.m_135372_(DATA_SHOW, ItemStack.f_41583_);
        this.f_19804_.m_135372_(DATA_HURT, 0);
        this.f_19804_.m_135372_(DATA_HURTDIR, 1);
        this.f_19804_.m_135372_(DATA_DAMAGE, 0.0F);
        this.f_19804_.m_135372_(DATA_BANNER, ItemStack.f_41583_);
    }

    /** Loot slots in use, 0..SLOTS. */
    public int getFill() {
        return Mth.m_14045_(this.f_19804_.m_135370_(DATA_FILL), 0, SLOTS);
    }

    /** The best item inside (or EMPTY): what the client draws over the bed. */
    public ItemStack getShown() {
        return this.f_19804_.m_135370_(DATA_SHOW);
    }

    /** Syncs the fill count and the shown item to clients. */
    public void setDisplay(int fill, ItemStack shown) {
        this.f_19804_.m_135381_(DATA_FILL, (byte) Mth.m_14045_(fill, 0, SLOTS));
        this.f_19804_.m_135381_(DATA_SHOW, fill <= 0 ? ItemStack.f_41583_ : shown);
    }

    public int getHurtTime() {
        return this.f_19804_.m_135370_(DATA_HURT);
    }

    public void setHurtTime(int ticks) {
        this.f_19804_.m_135381_(DATA_HURT, ticks);
    }

    public int getHurtDir() {
        return this.f_19804_.m_135370_(DATA_HURTDIR);
    }

    public void setHurtDir(int dir) {
        this.f_19804_.m_135381_(DATA_HURTDIR, dir);
    }

    public float getDamage() {
        return this.f_19804_.m_135370_(DATA_DAMAGE);
    }

    public void setDamage(float damage) {
        this.f_19804_.m_135381_(DATA_DAMAGE, damage);
    }

    public ItemStack getBanner() {
        return this.f_19804_.m_135370_(DATA_BANNER);
    }

    public void setBanner(ItemStack banner) {
        // Store a one-item copy, never the caller's stack.
        this.f_19804_.m_135381_(DATA_BANNER, banner.m_41619_() ? ItemStack.f_41583_ : banner.m_255036_(1));
    }

    public boolean isAbandoned() {
        return abandoned;
    }

    public void setAbandoned(boolean abandoned) {
        this.abandoned = abandoned;
    }

    public boolean isStale() {
        return stale;
    }

    /** The owning raid is gone: empty the trolley and close it to players. */
    public void makeStale() {
        stale = true;
        this.items.clear();
        updateDisplay();
    }

    /** Marks the trolley as leaving; it no longer counts as part of its raid. */
    public void markLeaving() {
        leaving = true;
    }

    public boolean isLeaving() {
        return leaving;
    }

    /** Deployed and not running: waiting in the nest for a driver. */
    public boolean isParked() {
        return raidId == PARKED && !abandoned;
    }

    /** Still part of its raid: not abandoned, stale or leaving. */
    public boolean isRaids() {
        return !abandoned && !stale && !leaving;
    }

    /** The raider riding in the trolley, or null. */
    @Nullable
    public CartDriver driver() {
        return this.m_146895_() instanceof CartDriver d ? d : null;
    }

    /** The trolley could not be moved to its spot behind the horse. */
    public boolean isBlocked() {
        return blocked;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        if (this.m_9236_().f_46443_) {
            // A towed trolley is placed by the horse; only a free one interpolates.
            if (!this.m_20159_()) {
                tickLerp();
            }
            animateClient();
            // Without a horse the pitch settles back to level.
            if (!(this.m_20202_() instanceof CartHorse)) {
                cartPitch *= 0.65F;
            }
            return;
        }

        if (this.getHurtTime() > 0) {
            this.setHurtTime(this.getHurtTime() - 1);
        }
        // Damage starts healing only once more than RECOVER_AFTER ticks have passed since the last
        // hit, then drops by RECOVER per tick, e.g. 10 damage heals fully in 40 ticks.
        if (this.getDamage() > 0.0F && this.f_19797_ - lastHurt > RECOVER_AFTER) {
            setDamage(Math.max(0.0F, this.getDamage() - RECOVER));
        }

        ServerLevel level = (ServerLevel) this.m_9236_();
        // A trolley without a vehicle has lost its horse; while it still counts for its raid, the
        // raid is ended before it falls free.
        if (!this.m_20159_()) {
            if (isRaids()) {
                RaidBodies.capture(level, this, "its horse is gone");
            }
            fallFree();
        } else if (isRaids() && (driver() == null || !driver().m_6084_())) {
            RaidBodies.capture(level, this, "its driver is gone");
        }

        // The crumble check runs once a second, so the timer advances by 20 ticks at a time;
        // CRUMBLE of 24000 ticks is 1200 checks with nobody near.
        if (abandoned && this.f_19797_ % 20 == 0) {
            // Only an empty trolley with no player within CRUMBLE_RANGE counts towards crumbling;
            // any loot or nearby player resets the timer.
            if (this.m_219956_() && level.m_45924_(this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    CRUMBLE_RANGE, false) == null) {
                crumble += 20;
                if (crumble >= CRUMBLE) {
                    // Marked leaving first so it no longer counts for its raid while it is
                    // removed.
                    leaving = true;
                    this.m_20153_();
                    this.m_146870_();
                }
            } else {
                crumble = 0; // somebody is nearby, or there is still loot inside
            }
        }
    }

    /** Without a tow the trolley slows down and falls. */
    private void fallFree() {
        Vec3 v = this.m_20184_();
        // Horizontal speed halves each tick; vertical speed gains 0.04 downward, capped at -3.9,
        // and is replaced by a small push when on the ground.
        v = new Vec3(v.f_82479_ * 0.5D, this.m_20096_() ? -0.04D : Math.max(-3.9D, v.f_82480_ - 0.04D), v.f_82481_ * 0.5D);
        this.m_6478_(MoverType.SELF, v);
        this.m_20256_(this.m_20096_() ? new Vec3(0.0D, 0.0D, 0.0D) : v.m_82490_(0.98D));
    }

    /** Client-side animation from observed motion: the wheels turn with the distance moved
     *  along the trolley's heading. */
    public void animateClient() {
        wheelRotO = wheelRot;
        cartPitchO = cartPitch;
        if (!wheelStarted) {
            wheelStarted = true;
            wheelX = this.m_20185_();
            wheelZ = this.m_20189_();
            return;
        }
        double dx = this.m_20185_() - wheelX;
        double dz = this.m_20189_() - wheelZ;
        wheelX = this.m_20185_();
        wheelZ = this.m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Ignore standing still and position jumps too large to be rolling.
        if (dist < 0.0001D || dist > 4.0D) {
            return;
        }
        float yaw = this.m_146908_() * 0.017453292F;
        // Projecting the movement onto the heading decides whether the wheels roll forward or
        // backward.
        double ahead = -Mth.m_14031_(yaw) * dx + Mth.m_14089_(yaw) * dz;
        wheelRot += CartGeometry.wheelTurn(ahead < 0.0D ? -dist : dist);
        // Wheel angle is kept within one turn; shifting the previous value by the same amount
        // keeps render interpolation from sweeping a full circle.
        if (wheelRot > 6.2831855F || wheelRot < -6.2831855F) {
            float wrap = wheelRot > 0.0F ? 6.2831855F : -6.2831855F;
            wheelRot -= wrap;
            wheelRotO -= wrap; // keep the interpolation delta small
        }
    }

    public float getWheelRot(float partialTicks) {
        return Mth.m_14179_(partialTicks, wheelRotO, wheelRot);
    }

    public float getPitch(float partialTicks) {
        return Mth.m_14179_(partialTicks, cartPitchO, cartPitch);
    }

    @Override
    public void m_6083_() {
        super.m_6083_();
        if (this.m_20202_() instanceof CartHorse horse && !this.m_213877_()) {
            tow(horse);
        }
    }

    /**
     * Keeps the trolley behind the horse's body, limits how far it swings out to the side,
     * and moves it straight to its spot when it is left too far behind.
     */
    private void tow(CartHorse horse) {
        float body = horse.f_20883_ * 0.017453292F;
        double fx = -Mth.m_14031_(body);
        double fz = Mth.m_14089_(body);
        // The hitch point sits 0.95 blocks behind the horse's body centre, and the trolley's own
        // spot is a further 2.2 blocks back along the clamped direction.
        double hx = horse.m_20185_() - fx * 0.95D;
        double hz = horse.m_20189_() - fz * 0.95D;

        // Swing = angle between straight behind the horse and where the trolley sits.
        double bx = this.m_20185_() - hx;
        double bz = this.m_20189_() - hz;
        double length = Math.sqrt(bx * bx + bz * bz);
        // A trolley sitting exactly on the hitch point has no direction; straight behind the horse
        // is used so the normalisation never divides by zero.
        if (length < 0.0001D) {
            bx = -fx;
            bz = -fz;
        } else {
            bx /= length;
            bz /= length;
        }
        // The dot product is clamped to -1..1 because rounding can push it slightly outside and
        // acos would then return NaN.
        double off = Math.toDegrees(Math.acos(Mth.m_14008_(-(bx * fx + bz * fz), -1.0D, 1.0D)));
        // A standing horse lets the trolley straighten out a little each tick.
        double movedX = horse.m_20185_() - horse.f_19854_;
        double movedZ = horse.m_20189_() - horse.f_19856_;
        // Horse movement is compared squared against STANDS squared, avoiding a square root. While
        // the horse stands, the allowed swing shrinks by STRAIGHTEN each tick, e.g. 60 degrees
        // becomes 56, then 52, down to 0; a moving horse allows the full SWING.
        double keep = movedX * movedX + movedZ * movedZ < STANDS * STANDS
                ? Math.max(0.0D, Math.min(SWING, off - STRAIGHTEN))
                : SWING;
        if (off > keep) {
            // The sign of the cross product picks which side the trolley is on, so the clamped
            // direction is rotated to that same side instead of snapping across.
            double side = -fx * bz + fz * bx >= 0.0D ? 1.0D : -1.0D;
            double a = Math.toRadians(keep) * side;
            double cos = Math.cos(a);
            double sin = Math.sin(a);
            bx = -fx * cos + fz * sin;
            bz = -fx * sin - fz * cos;
        }
        double dx = -bx;
        double dz = -bz;
        double wx = hx - dx * 2.2D;
        double wz = hz - dz * 2.2D;

        double mx = wx - this.m_20185_();
        double mz = wz - this.m_20189_();
        // Compared squared: a spot more than JUMP (8) blocks away is reached by teleport, since a
        // regular move that long would collide its way through terrain.
        if (mx * mx + mz * mz > JUMP * JUMP) {
            // Too far off to move there: teleport instead and reset the fall.
            this.m_6034_(wx, horse.m_20186_(), wz);
            fall = 0.0;
        } else {
            // Fall speed grows by 0.08 per tick with 0.98 drag and is capped at -3.9; on the
            // ground a small downward push keeps it pressed to the floor.
            fall = this.m_20096_() ? -0.08D
                    : Math.max(-3.9D, (fall - 0.08D) * 0.98D);
            this.m_6478_(MoverType.SELF, new Vec3(mx, fall, mz));
            if (this.m_20096_()) {
                fall = 0.0;
            }
        }

        float yaw = (float) (Mth.m_14136_(-dx, dz) * 57.2957763671875D);
        // Turning by the wrapped difference keeps yaw continuous across the -180/180 boundary
        // instead of spinning the long way round.
        this.m_146922_(this.m_146908_() + Mth.m_14177_(yaw - this.m_146908_()));

        // Stuck handling: after lagging too long, move to the spot if it is loaded and free.
        double ex = wx - this.m_20185_();
        double ez = wz - this.m_20189_();
        if (ex * ex + ez * ez <= BEHIND * BEHIND) {
            behind = 0;
            blocked = false;
        } else if (++behind > STUCK_TICKS) {
            BlockPos there = BlockPos.m_274561_(wx, horse.m_20186_(), wz);
            AABB box = this.m_6095_().m_20585_(wx, horse.m_20186_(), wz);
            // On the server the spot must be in an entity-ticking chunk and the trolley's box
            // there must be free of collisions; otherwise the trolley stays put and reports itself
            // blocked until it catches up.
            if ((this.m_9236_().f_46443_
                    || NestAccess.entityTicking((ServerLevel) this.m_9236_(), there))
                    && this.m_9236_().m_45756_(this, box)) {
                this.m_6034_(wx, horse.m_20186_(), wz);
                behind = 0;
                blocked = false;
            } else {
                blocked = true;
            }
        }

        if (this.m_9236_().f_46443_) {
            cartPitch += (CartGeometry.pitchTo(horse.m_20186_() - this.m_20186_()) - cartPitch)
                    * 0.35F;
        }
    }

    @Override
    protected void m_19956_(Entity rider, Entity.MoveFunction move) {
        if (!this.m_20363_(rider)) {
            return;
        }
        // Pitch is animation-only client state, so the server seats the rider as if the trolley
        // were level.
        float pitch = this.m_9236_().f_46443_ ? cartPitch : 0.0F;
        Vec3 at = this.m_20182_().m_82549_(CartGeometry.seatOffset(this.m_146908_(), pitch));
        move.m_20372_(rider, at.f_82479_, at.f_82480_, at.f_82481_);
        if (rider instanceof LivingEntity living) {
            living.m_5618_(this.m_146908_());
            // The rider's head may turn at most 70 degrees either side of the trolley's heading
            // while the body faces straight ahead.
            living.m_5616_(this.m_146908_() + Mth.m_14036_(Mth.m_14177_(living.m_6080_() - this.m_146908_()), -70.0F, 70.0F));
        }
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // Only one passenger, and it must be a CartDriver.
        return this.m_20197_().isEmpty() && passenger instanceof CartDriver;
    }

    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        // A towed trolley is placed by the horse; only a free one interpolates.
        lerpSteps = this.m_20159_() ? 0 : 10;
    }

    private void tickLerp() {
        if (lerpSteps > 0) {
            // Each step covers 1/lerpSteps of the remaining distance, so the last step lands
            // exactly on the target.
            double x = this.m_20185_() + (lerpX - this.m_20185_()) / lerpSteps;
            double y = this.m_20186_() + (lerpY - this.m_20186_()) / lerpSteps;
            double z = this.m_20189_() + (lerpZ - this.m_20189_()) / lerpSteps;
            this.m_146922_(this.m_146908_() + Mth.m_14177_(lerpYRot - this.m_146908_()) / lerpSteps);
            lerpSteps--;
            this.m_6034_(x, y, z);
        }
    }

    @Override
    public boolean m_6087_() {
        return !this.m_213877_();
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Parked and stale trolleys expose no slots, so there is nothing to open.
        if (stale || isParked()) {
            // Stale and parked trolleys cannot be opened.
            return InteractionResult.PASS;
        }
        InteractionResult result = this.m_268996_(player);
        if (result.m_19077_() && !this.m_9236_().f_46443_) {
            this.m_146852_(GameEvent.f_157803_, player);
            alarm(player);
        }
        return result;
    }

    @Override
    public void m_213583_(Player player) {
        player.m_5893_(this);
        if (!player.m_9236_().f_46443_) {
            this.m_146852_(GameEvent.f_157803_, player);
            alarm(player);
        }
    }

    /** Touching the loot makes the driver call for help. */
    private void alarm(Player player) {
        CartDriver driver = driver();
        if (driver != null && !abandoned && !player.m_7500_() && !player.m_5833_()) {
            driver.callForHelp(player, nestId, raidId);
        }
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return super.m_6673_(source)
                || source.m_269533_(DamageTypeTags.f_268745_)
                || source.m_269533_(DamageTypeTags.f_268549_)
                || source.m_269533_(DamageTypeTags.f_268581_)
                || source.m_269533_(DamageTypeTags.f_268419_)
                || source.m_276093_(DamageTypes.f_268585_)
                || source.m_276093_(DamageTypes.f_268469_)
                || source.m_276093_(DamageTypes.f_268612_);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) {
            return false;
        }
        if (this.m_9236_().f_46443_ || this.m_213877_()) {
            return true;
        }
        Entity by = source.m_7639_();
        // Only players, and explosions not caused by zombies or nest members, damage the trolley.
        boolean bash = by instanceof Player;
        boolean blast = source.m_269533_(DamageTypeTags.f_268415_)
                && (by == null || ZombieMind.get(by) == null && NestLink.tag(by) == null);
        if (!(bash || blast)) {
            return false;
        }
        // Flipping the direction each hit makes successive hits shake the trolley alternately.
        this.setHurtDir(-this.getHurtDir());
        this.setHurtTime(10);
        // Each hit adds twice its amount; past BREAK (60) the trolley breaks, e.g. after hits
        // totalling just over 30.
        this.setDamage(this.getDamage() + amount * HIT_FACTOR);
        lastHurt = this.f_19797_;
        this.m_146852_(GameEvent.f_223706_, by);
        if (by instanceof Player p) {
            alarm(p);
        }
        // A player with instant build breaks it in a single hit.
        if ((by instanceof Player p2 && p2.m_150110_().f_35937_) || this.getDamage() > BREAK) {
            breakApart(by);
        }
        return true;
    }

    public void breakApart() {
        breakApart(null);
    }

    /** Ends the raid if the trolley still belongs to one, drops its contents and parts,
     *  and kills it. */
    public void breakApart(@Nullable Entity by) {
        if (this.m_9236_().f_46443_ || this.m_213877_()) {
            return;
        }
        // The raid is ended before the contents are dropped and the trolley is killed.
        if (isRaids()) {
            RaidBodies.capture((ServerLevel) this.m_9236_(), this, "broken", by);
        }
        Containers.m_18998_(this.m_9236_(), this, this);
        this.m_6211_();
        if (this.m_9236_().m_46469_().m_46207_(GameRules.f_46137_)) {
            this.m_19983_(new ItemStack(Items.f_42647_, 3));
            this.m_19983_(new ItemStack(Items.f_42398_, 2));
            this.m_19983_(new ItemStack(Items.f_41870_));
        }
        // Passengers are ejected before the kill so the driver is not removed with it.
        this.m_20153_();
        this.m_6074_();
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        if (!this.m_9236_().f_46443_ && reason == Entity.RemovalReason.KILLED) {
            // A killed trolley drops what it still holds.
            Containers.m_18998_(this.m_9236_(), this, this);
            this.m_6211_();
        }
        super.m_142687_(reason);
    }

    /** Number of non-empty slots. */
    public int used() {
        int used = 0;
        for (ItemStack stack : items) {
            used += stack.m_41619_() ? 0 : 1;
        }
        return used;
    }

    /** Recounts the used slots and picks the most valuable stack to show. */
    private void updateDisplay() {
        if (this.m_9236_().f_46443_) {
            return;
        }
        int used = 0;
        int bestValue = 0;
        ItemStack best = ItemStack.f_41583_;
        for (ItemStack stack : items) {
            if (stack.m_41619_()) {
                continue;
            }
            used++;
            int value = Loot.value(stack);
            // Ties keep the first stack found; an empty best is always replaced, so zero-value
            // loot can still be shown.
            if (value > bestValue || best.m_41619_()) {
                best = stack;
                bestValue = value;
            }
        }
        ItemStack shown = getShown();
        if (best.m_41619_()) {
            shown = ItemStack.f_41583_;
        } else if (shown.m_41619_() || !ItemStack.m_150942_(shown, best)) {
            shown = best.m_255036_(1);
        }
        // Compared by reference: only a newly made copy or EMPTY triggers a resend.
        if (used != getFill() || shown != getShown()) {
            setDisplay(used, shown);
        }
    }

    // --- ContainerEntity ------------------------------------------------------------

    @Override
    public void m_6211_() {
        this.m_219953_();
        this.updateDisplay();
    }

    @Override
    public int m_6643_() {
        // Parked and stale trolleys report zero slots, hiding the contents from menus and item
        // handlers.
        return !stale && !isParked() ? SLOTS : 0;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return this.m_219947_(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack taken = this.m_219936_(slot, count);
        updateDisplay();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack taken = this.m_219945_(slot);
        updateDisplay();
        return taken;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        this.m_219940_(slot, stack);
        updateDisplay();
    }

    @Override
    public SlotAccess m_141942_(int slot) {
        return this.m_219951_(slot);
    }

    @Override
    public void m_6596_() {
        updateDisplay();
    }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        return !stale && !isParked();
    }

    public boolean m_6542_(Player player) {
        return !stale && !isParked() && this.m_219954_(player);
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        if (stale || isParked()) {
            return null;
        }
        // Spectators cannot open a trolley whose loot table has not been rolled yet, so they
        // cannot make it generate loot.
        if (lootTable != null && player.m_5833_()) {
            return null;
        }
        // Rolls any pending loot table for the opening player before the menu is built.
        this.m_219949_(inventory.f_35978_);
        return ChestMenu.m_39237_(id, inventory, this);
    }

    @Override
    public void m_5785_(Player player) {
        this.m_9236_().m_214171_(GameEvent.f_157802_, this.m_20182_(), GameEvent.Context.m_223717_(player));
    }

    @Nullable
    public ResourceLocation m_214142_() {
        return lootTable;
    }

    public void m_214199_(@Nullable ResourceLocation table) {
        lootTable = table;
    }

    public long m_213803_() {
        return lootTableSeed;
    }

    public void m_214065_(long seed) {
        lootTableSeed = seed;
    }

    public NonNullList<ItemStack> m_213659_() {
        return items;
    }

    public void m_213775_() {
        this.items = NonNullList.m_122780_(SLOTS, ItemStack.f_41583_);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction facing) {
        // The item handler is offered only while the trolley is alive and open to players.
        if (capability == ForgeCapabilities.ITEM_HANDLER && this.m_6084_() && !stale && !isParked()) {
            return itemHandler.cast();
        }
        return super.getCapability(capability, facing);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        itemHandler.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // A fresh handler is needed because the old one was invalidated and stays invalid.
        this.itemHandler = LazyOptional.of(() -> new InvWrapper(this));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.m_219934_(tag);
        if (tag.m_128441_("Damage")) {
            setDamage(tag.m_128457_("Damage"));
        }
        // Missing keys fall back to 0, not PARKED; "Leaving" and "Stale" are not saved, so they
        // reset on load.
        nestId = tag.m_128441_("Nest") ? tag.m_128451_("Nest") : 0;
        raidId = tag.m_128441_("Raid") ? tag.m_128451_("Raid") : 0;
        gen = tag.m_128441_("Gen") ? tag.m_128454_("Gen") : 0L;
        abandoned = tag.m_128441_("Abandoned") && tag.m_128471_("Abandoned");
        setBanner(tag.m_128425_("Banner", 10) ? ItemStack.m_41712_(tag.m_128469_("Banner")) : ItemStack.f_41583_);
        // Fill and shown item are not saved; they are rebuilt from the loaded items.
        updateDisplay();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        this.m_219943_(tag);
        tag.m_128350_("Damage", getDamage());
        tag.m_128405_("Nest", nestId);
        tag.m_128405_("Raid", raidId);
        tag.m_128356_("Gen", gen);
        tag.m_128379_("Abandoned", abandoned);
        if (!getBanner().m_41619_()) {
            tag.m_128365_("Banner", getBanner().m_41739_(new CompoundTag()));
        }
    }
}
