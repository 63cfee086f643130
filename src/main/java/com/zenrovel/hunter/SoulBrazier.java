package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Soul Brazier: a Ballista-shaped flamethrower. Instead of bolts it burns fuel from a
 * single 64-item rack; while burning, every {@link #CONE_EVERY} ticks it damages and sets
 * soul fire to foes inside a 25° cone in front of the bowl, and in front of the barrel tip
 * when the barrel is clear.
 *
 * The rack is exposed as a one-slot {@code WorldlyContainer}, so hoppers can feed it. With
 * redstone enabled in the config, a powered brazier keeps burning while the signal holds.
 */
public class SoulBrazier extends Ballista implements WorldlyContainer, AnalogEntity {

    private static final EntityDataAccessor<Boolean> BURNING =
            SynchedEntityData.m_135353_(SoulBrazier.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> FIRE_LEFT =
            SynchedEntityData.m_135353_(SoulBrazier.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> REACH =
            SynchedEntityData.m_135353_(SoulBrazier.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> SOLID =
            SynchedEntityData.m_135353_(SoulBrazier.class, EntityDataSerializers.f_135035_);

    /** Items that burn in the brazier, as an item tag. */
    public static final TagKey<Item> FUEL =
            TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("zenrovel", "brazier_fuel"));

    /** Fuel rack capacity in items; each item burns for the configured fuel ticks. */
    public static final int FUEL_RACK = 64;

    public static final int HITS = 5; // hits to break
    public static final int HOLD = 6; // burn ticks per key press
    public static final int KEY_EVERY = 4;

    /** Cone cadence (ticks) and half-angle (degrees). */
    public static final int CONE_EVERY = 10;
    public static final double CONE_DEG = 25.0;

    /** Fright ticks for mobs hit by the cone. */
    public static final int FRIGHT_TICKS = 40;

    /**
     * Model geometry, in blocks: bowl height above the entity origin, mouth depth along the aim,
     * and the twin barrels on a trunnion ahead of the bowl.
     */
    public static final double BOWL_Y = 0.75;
    public static final double MOUTH = 0.45;
    public static final double TRUNNION_UP = 0.75;  // trunnion above the entity origin
    public static final double TRUNNION_AHEAD = 0.25;
    public static final double BARREL_SIDE = 0.5625; // side offset of each barrel
    public static final double BARREL_REACH = 1.8125; // trunnion to the tip's rim
    /** Flame particles per barrel per tick while burning. */
    public static final int FLAMES_PER_BARREL = 6;
    public static final double FLAME_SPEED = 0.08;   // blocks/tick at reach 1
    public static final double FLAME_JITTER = 0.1;   // speed spread fraction
    /** Maximum downward pitch of the barrels, in degrees. */
    public static final float TILT_DOWN = 70.0F;

    // No bolt to load into the barrel.
    @Override
    protected boolean waitsForBarrel() { return false; }

    public static final int BARREL_CELLS = 4;  // Four barrel-probe steps to the tip's rim.

    private static final int ROAR_EVERY = 16;
    private static final int SPUTTER_EVERY = 20;
    // Redstone feed cadence, in ticks.
    private static final int FEED_EVERY = 20;

    private long burnUntil = Long.MIN_VALUE;
    @Nullable private UUID burner;
    /** Burn budget in ticks, drawn before the rack is touched. */
    private int fuelTicks;
    /** Redstone signal seen this tick. */
    private boolean powered;

    private long lastSputter = Long.MIN_VALUE;

    /** Rack contents changed; comparators next to it need an update. */
    private boolean racksDirty = true;

    /** Client-side swing, driven by turning. */
    public float swing, swingO;
    private float swingSpeed;

    public SoulBrazier(EntityType<? extends SoulBrazier> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(BURNING, false);
        f_19804_.m_135372_(FIRE_LEFT, 0);
        f_19804_.m_135372_(REACH, 8);
        f_19804_.m_135372_(SOLID, true);
    }

    /** Maximum downward pitch. */
    @Override
    protected float pitchDown() { return TILT_DOWN; }
    @Override
    protected boolean convergeKey() { return false; }

    /** Solid to other entities when the config says so; the client reads the synced flag. */
    @Override
    public boolean m_5829_() {
        return !m_213877_() && (m_9236_().f_46443_
                ? f_19804_.m_135370_(SOLID).booleanValue() : SZConfig.fortSolidEngines());
    }

    /**
     * When solid, a passenger dismounts to an open cell behind or beside the brazier, trying the
     * cell's level, one above and one below; otherwise the default dismount applies.
     */
    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        if (!m_5829_()) return super.m_7688_(passenger);
        Vec3 face = Vec3.m_82498_(0.0F, baseYaw());
        Direction back = Direction.m_122366_(-face.f_82479_, 0.0, -face.f_82481_);
        Direction left = back.m_122427_();
        Direction right = back.m_122428_();
        BlockPos at = m_20183_();
        BlockPos behind = at.m_121945_(back); // first column behind
        BlockPos[] cells = {behind,
                behind.m_121945_(left), behind.m_121945_(right),
                at.m_121945_(left), at.m_121945_(right) };
        for (Pose pose : passenger.m_7431_()) {
            AABB box = passenger.m_21270_(pose);
            for (BlockPos cell : cells)
                for (int dy : new int[]{0, 1, -1}) {
                    BlockPos p = cell.m_6630_(dy);
                    double floor = m_9236_().m_45573_(p);
                    if (!DismountHelper.m_38439_(floor)) continue;
                    Vec3 v = Vec3.m_82514_(p, floor);
                    if (!DismountHelper.m_38456_(m_9236_(), passenger, box.m_82383_(v))) continue;
                    passenger.m_20124_(pose);
                    return v;
                }
        }
        return super.m_7688_(passenger);
    }

    // Fuel in: vanilla container, straight from the rack.
    /** Fed through its container, not from nearby chests. */
    @Override
    protected boolean feedsFromChests() { return false; }
    /** A single fuel rack. */
    @Override
    public int racks() { return 1; }
    /** Holds one stack of fuel. */
    @Override
    public int rackSize() { return FUEL_RACK; }
    /** No reload delay. */
    @Override
    public int reloadTicks() { return 0; }

    /** Only fuel, and only on side 0. */
    @Override
    public boolean accepts(ItemStack stack, int side) {
        return side == 0 && stack.m_204117_(FUEL);
    }

    /** Fuel, or anything that is a bolt. */
    @Override
    protected boolean loads(ItemStack held) {
        return held.m_204117_(FUEL) || BoltKind.of(held) != null;
    }

    /** Message for items the brazier won't take. */
    @Override
    protected String refusal(ItemStack held) {
        return "zenrovel.brazier.fuel_only";
    }

    @Override
    protected String otherKind() {
        return "zenrovel.brazier.other";
    }

    /** Sound of loading fuel. */
    @Override
    protected SoundEvent loadSound() {
        return SoundEvents.f_12396_;
    }

    // Hits to break it.
    @Override
    public int hitsToBreak() { return HITS; }

    @Override
    public Item item() { return ModItems.SOUL_BRAZIER.get(); }

    @Override
    protected Component title() {
        return Component.m_237115_("container.zenrovel.soul_brazier");
    }

    // One fuel rack: nothing to switch.
    @Override
    public void switchSide() {}

    // Right-clicking with fuel or a bolt loads it instead of mounting.

    @Override
    public InteractionResult m_7111_(Player player, Vec3 at,
            InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (!loads(held) || player.m_20202_() == this || player.m_36341_())
            return InteractionResult.PASS;
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        load(player, 0, held);
        return InteractionResult.CONSUME;
    }

    @Nullable
    @Override
    public BallistaBolt fire(@Nullable Player rider) {
        if (rider != null) burnKey(rider); // firing burns for a short while
        return null;                       // never an arrow: the cone does the work
    }

    public boolean burning() { return f_19804_.m_135370_(BURNING); }

    /** Ticks of fire left in the current item and the rack, synced to the client. */
    public int fireLeft() { return f_19804_.m_135370_(FIRE_LEFT); }

    /** The barrel pours for {@link #HOLD} ticks; a held key just reopens it. */
    public void burnKey(Player rider) { burnFor(rider, HOLD); }

    /** Burn for at least {@code ticks} more ticks, crediting {@code who}. Server only. */
    public void burnFor(@Nullable LivingEntity who, int ticks) {
        if (m_9236_().f_46443_) return;
        // Math.max keeps a longer redstone-free burn already queued; a short press never cuts one
        // short. Starting from Long.MIN_VALUE, the first press sets the deadline to now plus
        // ticks.
        burnUntil = Math.max(burnUntil, m_9236_().m_46467_() + ticks);
        // The last caller always replaces the credit, even when the deadline does not move; a null
        // caller clears it.
        burner = who != null ? who.m_20148_() : null;
    }

    // Geometry, shared by server and client.

    /** The bowl, origin of the near cone. */
    public Vec3 bowl() {
        return m_20182_().m_82520_(0.0, BOWL_Y, 0.0);
    }

    /** The bowl's mouth along the aim. */
    public Vec3 mouth() {
        return bowl().m_82549_(aim().m_82490_(MOUTH));
    }

    /** A barrel tip's rim: where the client's flames start. */
    public Vec3 muzzle(int side) {
        Vec3 ahead = Vec3.m_82498_(0.0F, m_146908_());
        Vec3 left = new Vec3(ahead.f_82481_, 0.0, -ahead.f_82479_);
        double s = side == 0 ? BARREL_SIDE : -BARREL_SIDE;
        return m_20182_().m_82520_(0.0, BOWL_Y, 0.0).m_82549_(ahead.m_82490_(TRUNNION_AHEAD))
                .m_82549_(left.m_82490_(s))
                .m_82549_(aim().m_82490_(BARREL_REACH));
    }

    /** The trunnion ahead of the bowl, swivel point of the barrel. */
    public Vec3 trunnion() {
        return m_20182_().m_82520_(0.0, BOWL_Y, 0.0)
                .m_82549_(Vec3.m_82498_(0.0F, m_146908_()).m_82490_(TRUNNION_AHEAD));
    }

    /** The barrel tip on the centre line: origin of the far cone. */
    public Vec3 apex() {
        return apex(aim());
    }

    private Vec3 apex(Vec3 dir) {
        return trunnion().m_82549_(dir.m_82490_(BARREL_REACH));
    }

    public int reach() {
        return m_9236_().f_46443_ ? f_19804_.m_135370_(REACH) : SZConfig.huntersBrazierReach();
    }

    /**
     * Whether the blocks from the trunnion to the barrel tip at this aim are loaded and free
     * of collision, within the first {@link #BARREL_CELLS} cells.
     */
    public boolean barrelClear() {
        return barrelClear(aim());
    }

    private boolean barrelClear(Vec3 dir) {
        Vec3 from = trunnion(), to = apex(dir);
        int[] cells = {0};
        Boolean blocked = BlockGetter.m_151361_(from, to, m_9236_(), (l, pos) -> {
            // Counting cells caps the probe at BARREL_CELLS; returning true there stops the walk,
            // and the TRUE is treated as blocked, so a barrel longer than the probe reads as
            // blocked.
            if (++cells[0] > BARREL_CELLS || !l.m_46749_(pos)) return true; // past the probe, or unloaded
            // Null tells the walk to continue to the next cell; only a cell with a collision shape
            // blocks it.
            return l.m_8055_(pos).m_60838_(l, pos) ? Boolean.TRUE : null;
        }, l -> Boolean.FALSE);
        // The miss function returns FALSE when the walk ends with no block, so this unboxing never
        // sees null.
        return !blocked;
    }

    /** Whether {@code foe} is reachable at the current aim. */
    public boolean inReach(LivingEntity foe) {
        return reaches(foe, aim(), barrelClear());
    }

    /** Whether {@code foe} could be reached if the barrels were turned toward it. */
    public boolean couldReach(LivingEntity foe) {
        Vec3 want = wanted(foe);
        // Pitch is clamped to -35..70 degrees, the same range the barrels can reach, so the reach
        // test never uses an aim the barrels cannot take.
        float pitch = Mth.m_14036_((float) -Math.toDegrees(Math.atan2(want.f_82480_,
                want.m_165924_())), -35.0F, 70.0F);
        float yaw = (float) Math.toDegrees(Math.atan2(-want.f_82479_, want.f_82481_));
        Vec3 dir = Vec3.m_82498_(pitch, yaw);
        return reaches(foe, dir, barrelClear(dir));
    }

    /** Unit direction from the trunnion to the foe's centre. */
    public Vec3 wanted(LivingEntity foe) {
        Vec3 d = centre(foe).m_82546_(trunnion());
        // When the foe's centre sits on the trunnion, the current aim stands in for the direction
        // so that normalising never divides by zero.
        return d.m_82556_() < 1.0e-6 ? aim() : d.m_82541_();
    }

    private static Vec3 centre(LivingEntity foe) {
        return foe.m_20182_().m_82520_(0.0, foe.m_20206_() * 0.5, 0.0);
    }

    /**
     * Reachable along a given aim: by the near cone from the bowl, or, with a clear barrel, by
     * the far cone from the barrel tip. Each needs an unblocked path to the foe's centre.
     */
    private boolean reaches(LivingEntity foe, Vec3 dir, boolean barrel) {
        Vec3 centre = centre(foe);
        Vec3 bowl = bowl();
        // The near cone, traced from the bowl's mouth.
        if (inCone(bowl, dir, centre, foe, SZConfig.huntersBrazierRange())
                && !BoltPath.clip(m_9236_(), bowl.m_82549_(dir.m_82490_(MOUTH)), centre, false).stopped())
            return true;
        // The far cone, traced from the barrel tip.
        Vec3 apex = apex(dir);
        return barrel && inCone(apex, dir, centre, foe, reach())
                && !BoltPath.clip(m_9236_(), apex, centre, true).stopped();
    }

    /** A foe within range of {@code from} and inside the 25° cone along {@code dir}. */
    private static boolean inCone(Vec3 from, Vec3 dir, Vec3 centre, LivingEntity foe, double range) {
        Vec3 to = centre.m_82546_(from);
        double d = to.m_82553_();
        // The half width lets a foe count when its near face is in range, even if its centre lies
        // slightly beyond. At range 8 and width 0.6, a centre 8.3 away still counts.
        return d <= range + foe.m_20205_() * 0.5 // the foe's near face must be in reach
                && (d <= 1.0 || to.m_82490_(1.0 / d).m_82526_(dir) >= Math.cos(Math.toRadians(CONE_DEG)));
    }

    // Count of cone ticks, for tests.
    public static int testCones;

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) { // Client.
            clientTick();
            return;
        }
        if (m_213877_()) return;

        // Sync the config values the client needs.
        if (f_19804_.m_135370_(REACH) != SZConfig.huntersBrazierReach())
            f_19804_.m_135381_(REACH, SZConfig.huntersBrazierReach());
        if (f_19804_.m_135370_(SOLID) != SZConfig.fortSolidEngines())
            f_19804_.m_135381_(SOLID, SZConfig.fortSolidEngines());

        if (racksDirty) {
            racksDirty = false;
            // Neighbour updates are deferred to the tick, so many rack changes in one tick cost a
            // single comparator refresh.
            m_9236_().m_46717_(m_20183_(), Blocks.f_50016_); // comparators read the rack
        }

        // Redstone: a signal keeps the fire on; the rack is fed on a cadence.
        boolean redstone = SZConfig.huntersBallistaRedstone();
        powered = redstone && Wiring.signal(this);
        // Adding the entity id staggers the feed across braziers, so they do not all pull from
        // hoppers on the same tick.
        if (redstone && (f_19797_ + m_19879_()) % FEED_EVERY == 0) Wiring.feed(this);

        // Burns while powered or after a key press, as long as there is fuel.
        boolean want = powered || m_9236_().m_46467_() <= burnUntil;
        // fuel() has side effects, consuming an item or playing a sputter, so it runs only when a
        // burn is wanted.
        boolean fire = want && fuel();
        if (fire != burning()) f_19804_.m_135381_(BURNING, fire);

        if (fire) {
            // The budget is spent before the cone, so the first tick on a new item already counts
            // against its ticks.
            fuelTicks--;
            // The id offset spreads cone damage from several braziers across different ticks.
            if ((f_19797_ + m_19879_()) % CONE_EVERY == 0) cone();
            if (f_19797_ % ROAR_EVERY == 0)
                m_5496_(ModSounds.BRAZIER_ROAR.get(), 1.0F, 0.8F + f_19796_.m_188501_() * 0.2F);
        }

        // Publish fire left every half second, or at once when it runs out or jumps by more than 20 ticks.
        int left = Math.max(0, fuelTicks) + rack(0).m_41613_() * SZConfig.huntersBrazierFuelTicks();
        // Sending only on these conditions limits network traffic while still showing an empty
        // rack and large refills at once.
        if (left != fireLeft() && (left == 0 || f_19797_ % 10 == 0
                || Math.abs(left - fireLeft()) > 20))
            f_19804_.m_135381_(FIRE_LEFT, left);
    }

    /** Burn budget first; then draw one fuel item from the rack, or sputter and cool. */
    private boolean fuel() {
        if (fuelTicks > 0) return true;
        ItemStack rack = rack(0);
        // The sputter is spaced by SPUTTER_EVERY ticks, so a brazier held on with an empty rack
        // does not play the sound every tick.
        if (rack.m_41619_()) {
            long now = m_9236_().m_46467_();
            if (lastSputter == Long.MIN_VALUE || now - lastSputter >= SPUTTER_EVERY) {
                lastSputter = now;
                m_5496_(ModSounds.BRAZIER_SPUTTER.get(), 0.8F, 1.2F);
            }
            return false;
        }
        // A new stack is stored instead of shrinking in place, so setRack sees the change and
        // marks comparators dirty.
        setRack(0, rack.m_41613_() > 1 ? rack.m_255036_(rack.m_41613_() - 1) : ItemStack.f_41583_);
        fuelTicks = SZConfig.huntersBrazierFuelTicks();
        return true;
    }

    /**
     * One tick of the flamethrower: burn every foe the brazier can reach inside its
     * 25° cones.
     */
    private void cone() {
        testCones++;
        Vec3 bowl = bowl();
        Vec3 dir = aim();
        // Query box covering both cones.
        Vec3 apex = apex();
        boolean barrel = barrelClear();
        // A rider is always credited. Otherwise the last burner is credited only while its burn
        // window lasts, and only if that player is still on this server.
        Entity attacker = m_146895_() instanceof Player rider ? rider
                : burner != null && m_9236_().m_46467_() <= burnUntil
                && m_9236_() instanceof ServerLevel server ? server.m_8791_(burner) : null;
        AABB box = new AABB(bowl, bowl).m_82400_(SZConfig.huntersBrazierRange() + 1.0)
                .m_82367_(new AABB(apex, apex).m_82400_(reach() + 1.0));
        for (LivingEntity foe : m_9236_().m_6443_(LivingEntity.class, box, HunterRules::foe)) {
            if (!reaches(foe, dir, barrel)) continue;
            // When the hurt is refused, as with invulnerable or cooling-down foes, burning and
            // fright are skipped as well.
            if (!foe.m_6469_(SoulBurn.source(m_9236_(), this, attacker),
                    SZConfig.huntersBrazierDamage())) continue;
            SoulBurn.set(foe, SZConfig.huntersBrazierBurnTicks());
            if (SZConfig.huntersBrazierFright() && foe instanceof Mob mob
                    && !(foe instanceof MutantZombie))
                Fright.scare(mob, bowl, FRIGHT_TICKS);
        }
    }

    /** Client particles: an occasional one from a barrel while cold, a stream of flames toward {@link #flameTarget} when burning. */
    private void clientTick() {
        // Swing lags the turn and settles with a wobble.
        swingO = swing;
        float turn = Mth.m_14177_(m_146908_() - f_19859_) * 0.017453292F;
        // This is a damped spring: the turn pushes the swing opposite to the rotation, and -0.18
        // pulls it back to centre. Multiplying by 0.82 each tick damps it, and the clamp keeps it
        // within ±0.6 radians.
        swingSpeed += -turn * 0.25F - swing * 0.18F;
        swingSpeed *= 0.82F;
        swing = Mth.m_14036_(swing + swingSpeed, -0.6F, 0.6F);

        if (!burning()) {
            if (f_19796_.m_188503_(8) == 0) {
                Vec3 m = muzzle(f_19796_.m_188503_(2));
                m_9236_().m_7106_(ParticleTypes.f_123746_, m.f_82479_, m.f_82480_, m.f_82481_, 0, 0.02, 0);
            }
            return;
        }
        Vec3 target = flameTarget();
        double spread = Math.tan(Math.toRadians(CONE_DEG));
        double speed = FLAME_SPEED * reach();
        for (int barrel = 0; barrel < 2; barrel++) {
            Vec3 mouth = muzzle(barrel);
            Vec3 dir = target.m_82546_(mouth);
            // A target on the muzzle has no direction, so the aim is used instead.
            dir = dir.m_82556_() < 1.0e-4 ? aim() : dir.m_82541_();
            Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
            // When the flame points straight up or down, the cross product with up vanishes, so a
            // fixed x axis is used as the side.
            side = side.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : side.m_82541_();
            Vec3 up = side.m_82537_(dir).m_82541_();
            for (int i = 0; i < FLAMES_PER_BARREL; i++) {
                double a = f_19796_.m_188500_() * Math.PI * 2.0;
                // Taking the square root of the radius spreads particles evenly over the cone's
                // disc instead of bunching them at the centre.
                double r = Math.sqrt(f_19796_.m_188500_()) * spread;
                double s = speed * (1.0 + (f_19796_.m_188500_() * 2.0 - 1.0) * FLAME_JITTER);
                Vec3 v = dir.m_82549_(side.m_82490_(Math.cos(a) * r))
                        .m_82549_(up.m_82490_(Math.sin(a) * r)).m_82541_().m_82490_(s);
                m_9236_().m_7106_(ParticleTypes.f_123745_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                        v.f_82479_, v.f_82480_, v.f_82481_);
            }
        }
    }

    /** Where the flames aim: the end of the reach along the aim, or along the rider's look, stopped by blocks. */
    public Vec3 flameTarget() {
        Vec3 apex = apex();
        Vec3 from = apex, dir = aim();
        double far = reach();
        if (m_146895_() instanceof Player rider) {
            from = rider.m_146892_();
            dir = rider.m_20252_(1.0F);
            // The distance from the eye to the apex is added, so the flame still ends about reach
            // blocks past the barrel tip.
            far += from.m_82554_(apex);
        }
        return BoltPath.clip(m_9236_(), from, from.m_82549_(dir.m_82490_(far)), true).at();
    }

    @Override
    protected void racksChanged() {
        racksDirty = true;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        // Only removals that destroy the entity refresh comparators; unloading leaves them as they
        // are.
        if (!m_9236_().f_46443_ && reason.m_146965_()) // update comparators once it is gone
            m_9236_().m_46717_(m_20183_(), Blocks.f_50016_);
    }

    // AnalogEntity: comparator output from the rack fill, only with redstone enabled.
    @Override
    public int analog() {
        return SZConfig.huntersBallistaRedstone() ? AnalogEntity.fill(rack(0).m_41613_(), FUEL_RACK) : 0;
    }

    // WorldlyContainer: slot 0 is the fuel rack.
    @Override
    public int m_6643_() { return 1; }

    @Override
    public boolean m_7983_() { return rack(0).m_41619_(); }

    @Override
    public ItemStack m_8020_(int slot) { return slot == 0 ? rack(0) : ItemStack.f_41583_; }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack rack = rack(0);
        if (slot != 0 || rack.m_41619_() || count <= 0) return ItemStack.f_41583_;
        int n = Math.min(count, rack.m_41613_());
        setRack(0, rack.m_255036_(rack.m_41613_() - n));
        // The rack was already set to a copy holding the remainder; rack here is the old stack, so
        // this returns the taken n.
        return rack.m_255036_(n);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        // The copy is taken before clearing, so the caller gets the contents as they were.
        ItemStack rack = rack(0).m_41777_();
        if (slot == 0) setRack(0, ItemStack.f_41583_);
        return slot == 0 ? rack : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) { if (slot == 0) setRack(0, stack); }

    @Override
    public int m_6893_() { return FUEL_RACK; }

    /**
     * Setting the rack again reruns setRack's side effects after outside changes.
     */
    @Override
    public void m_6596_() { setRack(0, rack(0)); }

    @Override
    public boolean m_6542_(Player player) { return false; }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        ItemStack rack = rack(0);
        // Hoppers can insert only with redstone enabled and while the brazier is alive. The stack
        // must match the rack's item and components, and the rack must be below its 64 cap.
        return slot == 0 && SZConfig.huntersBallistaRedstone() && m_6084_() && accepts(stack, 0)
                && (rack.m_41619_() || ItemStack.m_150942_(rack, stack)) && rack.m_41613_() < FUEL_RACK;
    }

    @Override
    public void m_6211_() { setRack(0, ItemStack.f_41583_); }

    @Override
    public int[] m_7071_(Direction side) { return new int[] { 0 }; }

    @Override
    public boolean m_7155_(int slot, ItemStack stack, @Nullable Direction side) {
        return m_7013_(slot, stack);
    }

    @Override
    public boolean m_7157_(int slot, ItemStack stack, Direction side) { return false; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("FuelTicks", fuelTicks);
        tag.m_128379_("Powered", powered);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A negative saved value is clamped to zero on load.
        fuelTicks = Math.max(0, tag.m_128451_("FuelTicks"));
        powered = tag.m_128471_("Powered");
    }
}
