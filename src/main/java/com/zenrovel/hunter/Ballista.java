package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.merc.EngineerPosts;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.goal.EngineerGoal;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A seated bolt thrower with two racks: the rider aims it, it fires {@link BallistaBolt}s, reloads
 * over time (faster with a crew cranking), feeds from wired chests and breaks after enough player
 * hits. Subclasses change what a rack accepts, the sounds, the sizes and the tuning through the
 * {@code protected} and public overrides.
 *
 * <p><b>Converge</b> ({@link #converges()}) has the bolt aim at the aiming player's crosshair by
 * lobbing for the fall. A firing key is remembered for a few ticks and released once the barrel
 * has turned onto the wanted aim (see {@link #fireKey}).
 */
public class Ballista extends Entity {
    /**
     * Which rack is chambered, synced as a byte; setSide only ever writes LEFT_SIDE or RIGHT_SIDE,
     * so any other value collapses to the left rack.
     */
    private static final EntityDataAccessor<Byte> SIDE = SynchedEntityData.m_135353_(Ballista.class, EntityDataSerializers.f_135027_);
    /**
     * Left rack contents, synced so the client can draw and show the bolts; setRack stores a copy,
     * never the caller's stack.
     */
    private static final EntityDataAccessor<ItemStack> LEFT = SynchedEntityData.m_135353_(Ballista.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<ItemStack> RIGHT = SynchedEntityData.m_135353_(Ballista.class, EntityDataSerializers.f_135033_);
    /** Ticks until the chambered side may fire again. 0 = ready. */
    private static final EntityDataAccessor<Integer> RELOAD = SynchedEntityData.m_135353_(Ballista.class, EntityDataSerializers.f_135028_);
    /** The full reload length in ticks. */
    private static final EntityDataAccessor<Integer> RELOAD_OF = SynchedEntityData.m_135353_(Ballista.class, EntityDataSerializers.f_135028_);
    /** Hits taken; at {@link #hitsToBreak()} it breaks. */
    private static final EntityDataAccessor<Integer> DAMAGE = SynchedEntityData.m_135353_(Ballista.class, EntityDataSerializers.f_135028_);
    /** Hurt flash, counted down each server tick. */
    private static final EntityDataAccessor<Integer> HURT = SynchedEntityData.m_135353_(Ballista.class, EntityDataSerializers.f_135028_);
    /** Placement yaw, snapped to a quarter turn. */
    private static final EntityDataAccessor<Float> BASE = SynchedEntityData.m_135353_(Ballista.class, EntityDataSerializers.f_135029_);
    /** The id of an entity cranking this emplacement, or -1. */
    private static final EntityDataAccessor<Integer> CREW = SynchedEntityData.m_135353_(Ballista.class, EntityDataSerializers.f_135028_);
    /** Whether the converging aim is on, synced so clients can read it. */
    private static final EntityDataAccessor<Boolean> CONVERGE = SynchedEntityData.m_135353_(Ballista.class, EntityDataSerializers.f_135035_);
    /** Distance inside which converging aim is skipped, and the crosshair reach, blocks. */
    public static final double CONVERGE_FROM = 2.0, CONVERGE_RANGE = 64.0;
    /** Ticks a firing key waits for the barrel to turn onto the wanted aim. */
    public static final int FIRE_WAIT = 4;
    /** Degrees the barrel may be off the wanted aim and still fire at once. */
    public static final double FIRE_CONE = 1;

    /** Test hooks: FALSE skips the lob solve; deferred presses; a forced bolt speed; the last
     * shot's aim. */
    @Nullable
    public static Boolean testDropAim = null;

    /**
     * Counts presses that were held for the barrel to turn, not presses that fired at once; it is
     * static, so it sums over every emplacement.
     */
    public static int testFireKeys;
    /**
     * A forced bolt speed for tests; at 0 or below boltSpeed falls back to its normal value.
     */
    public static float testBoltSpeed;
    @Nullable
    public static Vec3 testLastShot;

    /** Rack sides. */
    public static final int LEFT_SIDE = 0, RIGHT_SIDE = 1;
    /** Traverse per tick, degrees. */
    public static final float TURN = 8f;
    /** Elevation clamp, degrees. */
    public static final float PITCH_UP = -35f, PITCH_DOWN = 60f;
    /** Hits the base emplacement takes before it breaks. */
    public static final int HITS = 3;
    /** Undisturbed ticks after which a nicked bay's hit count resets. */
    public static final int FORGET_HITS = 100;
    /** Rider seat offset back from the pivot, blocks. */
    public static final double SEAT_BACK = 0.6;
    /** Muzzle forward of the pivot, blocks. */
    public static final double MUZZLE = 0.9;
    /** Height of the rail above the base origin, blocks. */
    public static final double RAIL_Y = 0.7;
    /** Ticks between dry-fire clicks. */
    private static final int DRY_EVERY = 10;
    /** How close a crew must stand to crank, blocks. */
    public static final double CREW_REACH = 3.0;
    /** Ticks one crank keeps the crew on. */
    public static final int CREW_TICKS = 6;

    /**
     * Server-side state that is saved under "Zombies" but not synced; a client copy stays false.
     */
    private boolean zombies;
    /** Ticks since the last hit; past {@link #FORGET_HITS} the hit count resets. */
    private int sinceHit;
    /** Game time of the last dry-fire click; -10 starts it clear of any tick. */
    private long lastDry = -10;

    /** Server-only: the game time the current crew's crank lapses. */
    private long crewUntil = Long.MIN_VALUE;

    /** Fractional reload ticks the crew has banked but not yet counted off. */
    private float crankCarry;

    /** Client-side rack tilts, eased toward the chosen side, with last tick's values. */
    public float tiltLeft, tiltRight, tiltLeftO, tiltRightO;

    /** The aim yaw and pitch the rider asks for this tick, degrees. */
    private float wantYaw, wantPitch;
    /** Whether a rider set a wanted aim this tick. */
    private boolean wanted;

    /** A held shot waiting on the turn: ticks left, and who pressed. */
    private int pendingFire;
    /**
     * The rider who pressed the held key; the held shot fires only while this same player still
     * rides.
     */
    @Nullable
    private UUID pendingBy;
    /** UUID of the player who placed this. */
    @Nullable
    private UUID owner;
    /** Ticks between chest feeds. */
    public static final int CHEST_FEED_EVERY = 20;

    /**
     * Only sets up the entity; position, facing and owner come later through place.
     */
    public Ballista(EntityType<? extends Ballista> type, Level level) {
        super(type, level);
        // Keeps the bolt thrower from being shoved by other entities.
        f_19850_ = true;
    }

    /**
     * Registers every synced value with its default; RELOAD_OF starts at 1 so the reload ratio
     * never divides by zero.
     */
    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(SIDE, (byte) LEFT_SIDE);
        f_19804_.m_135372_(LEFT, ItemStack.f_41583_);
        f_19804_.m_135372_(RIGHT, ItemStack.f_41583_);
        f_19804_.m_135372_(RELOAD, 0);
        f_19804_.m_135372_(RELOAD_OF, 1);
        f_19804_.m_135372_(DAMAGE, 0);
        f_19804_.m_135372_(HURT, 0);
        f_19804_.m_135372_(BASE, 0f);
        f_19804_.m_135372_(CREW, -1);
        // Converge starts on, and the server writes the config value over it on its first tick.
        f_19804_.m_135372_(CONVERGE, true);
    }

    /** Positions the emplacement facing {@code yaw} and records who placed it. */
    public void place(double x, double y, double z, float yaw, @Nullable Player placer) {
        m_7678_(x, y, z, yaw, 0.0F);
        // Snaps to the nearest quarter turn: a yaw of 130 gives 130/90 = 1.44, rounded to 1, so
        // 90; a yaw of -50 rounds to -1, so -90.
        f_19804_.m_135381_(BASE, Math.round(yaw / 90) * 90f); // snapped to a quarter turn
        this.owner = placer != null ? placer.m_20148_() : null;
    }

    public int side() {
        return f_19804_.m_135370_(SIDE);
    }

    public void setSide(int side) {
        // Any value other than RIGHT_SIDE becomes LEFT_SIDE, so a saved or bad byte can't pick a
        // third rack.
        f_19804_.m_135381_(SIDE, (byte) (side == RIGHT_SIDE ? RIGHT_SIDE : LEFT_SIDE));
    }

    /** The rack on a side. */
    public ItemStack rack(int side) {
        // Any side other than RIGHT_SIDE reads the left rack.
        return f_19804_.m_135370_(side == RIGHT_SIDE ? RIGHT : LEFT);
    }

    public void setRack(int side, ItemStack stack) {
        // An empty stack is stored as the shared empty stack, and any other stack as a copy, so a
        // change to the caller's stack later can't reach into the rack.
        f_19804_.m_135381_(side == RIGHT_SIDE ? RIGHT : LEFT, stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_());
        racksChanged();
    }

    /** Hook for subclasses when a rack changes. */
    protected void racksChanged() {
    }

    /** Ticks until the chambered bay may fire again; 0 is ready. */
    public int reload() {
        return f_19804_.m_135370_(RELOAD);
    }

    /** The reload's full length, in ticks. */
    public int reloadOf() {
        // Never below 1, so a tick count divided by this can't divide by zero.
        return Math.max(1, f_19804_.m_135370_(RELOAD_OF));
    }

    /** Placement yaw, snapped to a quarter turn. */
    public float baseYaw() {
        return f_19804_.m_135370_(BASE);
    }

    /** Hits taken since the count last reset. */
    public int hits() {
        return f_19804_.m_135370_(DAMAGE);
    }

    /** Ticks left of the hurt flash; zero when not flashing. */
    public int hurtTime() {
        return f_19804_.m_135370_(HURT);
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    /** Whether this engine is the players' rather than the zombies'. */
    public boolean playersEngine() {
        return !zombies;
    }

    /** Marks this engine as the zombies'. */
    public void setZombiesEngine(boolean zombies) {
        this.zombies = zombies;
    }

    /** Direction the barrel points. */
    public Vec3 aim() {
        return Vec3.m_82498_(m_146909_(), m_146908_());
    }

    // ---- overridable settings ----

    /** Bolts one bay holds. */
    public int rackSize() {
        // Read from config on each call, so a config change applies to later loads without a
        // restart.
        return SZConfig.huntersBallistaRack();
    }

    /** Ticks to reload after a shot. */
    public int reloadTicks() {
        return SZConfig.huntersBallistaReloadTicks();
    }

    /** Whether a bolt fits a rack; crystal bolts are refused. */
    public boolean accepts(ItemStack stack, int side) {
        BoltKind kind = BoltKind.of(stack);
        // A stack that is no bolt has no kind and is refused too.
        return kind != null && kind != BoltKind.CRYSTAL;
    }

    /** Multiplier on the fired bolt's damage. */
    public float damageFactor() {
        return 1f;
    }

    /** The bolt's flight speed, blocks/tick; the test override wins when set. */
    public float boltSpeed() {
        // Only a positive test speed overrides; 0 keeps the default 3.5.
        return testBoltSpeed > 0 ? testBoltSpeed : 3.5f;
    }

    /** Hits that break it. */
    public int hitsToBreak() {
        return HITS;
    }

    /** The item that deploys and drops this. */
    public Item item() {
        return ModItems.BALLISTA.get();
    }

    /** The rack screen's title, as a translation key. */
    protected Component title() {
        return Component.m_237115_("container.zenrovel.ballista");
    }

    /** Number of racks. */
    public int racks() {
        return 2;
    }

    /** Whether a held item is something this mount loads: any bolt kind. */
    protected boolean loads(ItemStack held) {
        return BoltKind.of(held) != null;
    }

    /** Translation key shown when a rack refuses the held item. */
    protected String refusal(ItemStack held) {
        // A crystal bolt gets its own refusal message; anything else gets the generic one.
        return BoltKind.of(held) == BoltKind.CRYSTAL
                ? "zenrovel.ballista.netherite_only" : "zenrovel.ballista.other";
    }

    /** Translation key shown when the rack already holds a different kind. */
    protected String otherKind() {
        return "zenrovel.ballista.other";
    }

    /** The sound a rack loads to. */
    protected SoundEvent loadSound() {
        return SoundEvents.f_11841_;
    }

    /** Hook to prepare a bolt before it spawns. */
    protected void arm(BallistaBolt bolt, @Nullable Player rider) {
    }

    // ---- converging aim ----

    /** Whether converging aim is on, from config. */
    protected boolean convergeKey() {
        return SZConfig.huntersBallistaConverge();
    }

    /** How far the crosshair is traced, blocks. */
    public double crosshairRange() {
        return 64;
    }

    /** Whether the rider is shown the bolt's path. */
    public boolean showsPath() {
        return false;
    }

    /** Whether a shot waits for the barrel to turn onto the wanted aim. */
    protected boolean waitsForBarrel() {
        return true;
    }

    /** The entity id of the crew cranking this bay right now, or -1. */
    public int crew() {
        return f_19804_.m_135370_(CREW);
    }

    /** Sets {@code who} cranking for a few ticks; returns whether it may. */
    public boolean crank(LivingEntity who) {
        // On the client this still answers whether the crank may happen, but only the server
        // starts the crew timer and syncs its id.
        if (!mayCrank(who)) {
            return false;
        }
        if (!m_9236_().f_46443_) {
            // The crank lasts CREW_TICKS ticks from now; each fresh crank pushes the lapse time
            // forward again.
            crewUntil = m_9236_().m_46467_() + CREW_TICKS;
            f_19804_.m_135381_(CREW, who.m_19879_());
        }
        return true;
    }

    /** Whether {@code who} may crank: reloading, alive, not spectating, not riding it, and within
     * reach — or an engineer mercenary that reaches it. */
    public boolean mayCrank(LivingEntity who) {
        // Only while reloading: a ready or removed emplacement can't be cranked. A rider can't
        // crank its own seat.
        return reload() > 0 && !m_213877_()
                && who.m_6084_() && !who.m_5833_() && who.m_20202_() != this
                && (who.m_20280_(this) <= CREW_REACH * CREW_REACH
                || who instanceof Mercenary m && EngineerGoal.reaches(m, this));
    }

    /** Drops a crew that lapsed; returns reload ticks to count off this tick. Fractions carry,
     * and without a crew the step is 1. */
    private int crankStep() {
        // Drops the crew once its crank runs out, when the id no longer names a living entity, or
        // when it may no longer crank (out of reach, dead, mounted).
        if (crew() >= 0) {
            Entity who = m_9236_().m_6815_(crew());
            if (m_9236_().m_46467_() > crewUntil || !(who instanceof LivingEntity le) || !mayCrank(le)) {
                f_19804_.m_135381_(CREW, -1);
            }
        }
        // With no crew the reload counts down one tick per tick, and any banked fraction is thrown
        // away so it can't carry into a later crew.
        if (crew() < 0) {
            crankCarry = 0;
            return 1;
        }
        // Banks the crew rate and counts off the whole part. At a rate of 1.5 the steps run 1, 2,
        // 1, 2, with the half carried between ticks.
        crankCarry += SZConfig.huntersCrewReload();
        int step = (int) crankCarry;
        crankCarry -= step;
        // A crew never does worse than no crew: the rate may be below 1, but the step stays at
        // least 1.
        return Math.max(1, step);
    }

    @Override
    public void m_8119_() {
        // The base tick runs first, and then the aim, the held shot, the reload and the support
        // checks follow in this order.
        super.m_8119_();
        // The server publishes the converge setting for clients.
        if (!m_9236_().f_46443_) {
            // The setting is republished every tick, so a config change reaches clients with no
            // other trigger.
            f_19804_.m_135381_(CONVERGE, convergeKey());
        }

        // The aim turns on both sides, so the client rider sees the barrel move without waiting
        // for sync.
        if (m_146895_() instanceof Player rider) {
            riderAim(rider);
        } else {
            wanted = false;
        }

        // A held shot is resolved only on the server, after this tick's turn, so the test for
        // staying inside the cone sees the new aim.
        if (pendingFire > 0 && !m_9236_().f_46443_) {
            pendingShot();
        }

        // Client: ease the rack tilts toward the chosen side.
        if (m_9236_().f_46443_) {
            tiltLeftO = tiltLeft;
            tiltRightO = tiltRight;
            // Moves a sixth of the way per tick toward 1 for the chosen side and 0 for the other;
            // the O values keep last tick's tilt for smooth drawing between ticks.
            tiltLeft = Mth.m_14121_(tiltLeft, side() == LEFT_SIDE ? 1f : 0f, 1f / 6f);
            tiltRight = Mth.m_14121_(tiltRight, side() == RIGHT_SIDE ? 1f : 0f, 1f / 6f);
            // The client stops here; the hurt flash, hit count, reload, chest feed and support
            // check are all server-side.
            return;
        }

        // Counts the flash down one tick at a time until it reaches 0.
        if (hurtTime() > 0) f_19804_.m_135381_(HURT, hurtTime() - 1);
        // sinceHit only counts while there are hits, and each hit sets it back to 0; after
        // FORGET_HITS quiet ticks the hits reset to 0.
        if (hits() > 0 && ++sinceHit > FORGET_HITS) f_19804_.m_135381_(DAMAGE, 0); // chip damage forgets
        // Runs every server tick, with or without a rider, so the reload counts down on an empty
        // mount.
        tickReload();
        // Feed racks from wired chests, staggered by entity id.
        if ((f_19797_ + m_19879_()) % CHEST_FEED_EVERY == 0 && feedsFromChests())
            Wiring.feed(this, true);

        // Breaks when the block below no longer holds it.
        if (f_19797_ % 20 == 0 && !supported()) breakApart(true);
    }

    /** Whether racks refill from wired chests. */
    protected boolean feedsFromChests() {
        return SZConfig.huntersChestFeed();
    }

    /** Turns toward the rider's wanted aim. */
    protected void riderAim(Player rider) {
        // First records the wanted aim, then turns at most TURN degrees toward it, so a big swing
        // takes several ticks.
        want(rider);

        turnTowards(wantYaw, wantPitch);
    }

    /** Records the rider's wanted yaw and pitch: toward the converging aim if any, else the
     * rider's own look. */
    private void want(Player rider) {
        // With converge off, or the point too close, the rider's own yaw and pitch are used
        // unchanged.
        Vec3 want = wantedAim(rider);
        wantYaw = want != null
                ? (float) (Mth.m_14136_(-want.f_82479_, want.f_82481_) * (180f / (float) Math.PI))
                : rider.m_146908_();
        // The wanted pitch is clamped to the same limits as turnTowards, so offAim measures
        // against an aim the barrel can reach.
        wantPitch = Mth.m_14036_(want != null
                        ? (float) (-Mth.m_14136_(want.f_82480_, want.m_165924_()) * (180f / (float) Math.PI))
                        : rider.m_146909_(),
                PITCH_UP, pitchDown());
        wanted = true;
    }

    /** Whether converging aim is on: the synced flag client-side, the config server-side. */
    public boolean converges() {
        // Only the server reads config; clients read the synced flag, so both sides follow the
        // same setting.
        return m_9236_().f_46443_ ? f_19804_.m_135370_(CONVERGE) : convergeKey();
    }

    /** The converging aim toward the rider's crosshair, or null when converging is off or the
     * point lies within {@link #CONVERGE_FROM} of the rail. */
    @Nullable
    public Vec3 wantedAim(Player rider) {
        if (!converges()) {
            return null;
        }

        // Traces from the rider's eye, but the distance is measured from the rail, not the eye.
        Vec3 point = crosshair(m_9236_(), rider, this, crosshairRange());

        // Measured from the rail's height above the origin, not from the muzzle.
        Vec3 d = point.m_82546_(m_20182_().m_82520_(0, RAIL_Y, 0));
        // Within 2 blocks of the rail the lob solve is skipped and the rider's look is used
        // instead.
        if (d.m_82556_() < CONVERGE_FROM * CONVERGE_FROM) {
            return null;
        }

        // Tests may skip the lob and aim straight at the point.
        return Boolean.FALSE.equals(testDropAim) ? d.m_82541_() : aimAt(point);
    }

    /** Solves the aim for a bolt's arc to land on {@code point}, refined in two passes from the
     * muzzle. */
    public Vec3 aimAt(Vec3 point) {
        // Begins from the straight line rail to point, then solves from the muzzle that this
        // direction implies.
        Vec3 rail = m_20182_().m_82520_(0, RAIL_Y, 0);
        Vec3 dir = point.m_82546_(rail).m_82541_();
        // The muzzle moves with the direction, so a second pass solves again from the muzzle the
        // first pass gave.
        for (int pass = 0; pass < 2; ++pass) {
            dir = BoltPath.aim(rail.m_82549_(dir.m_82490_(MUZZLE)), point, Vec3.f_82478_, boltSpeed());
        }
        return dir;
    }

    /**
     * The point the rider's crosshair rests on, out to {@code range}: the first living, pickable
     * entity along the look (never the rider, the seat or what shares the rider's vehicle), else
     * where the look meets a block.
     */
    public static Vec3 crosshair(Level level, Player rider, @Nullable Entity seat, double range) {
        Vec3 eye = rider.m_146892_();
        Vec3 look = Vec3.m_82498_(rider.m_146909_(), rider.m_146908_());
        // Stops the look at the first block it meets, so the entity search below never reaches
        // past a wall.
        Vec3 stop = BoltPath.clip(level, eye, eye.m_82549_(look.m_82490_(range)), true).at();

        // The search box is widened by a block so that entities near the line are found, not only
        // those inside the bare box.
        EntityHitResult eyeHit = ProjectileUtil.m_37304_(level, rider, eye, stop, new AABB(eye, stop).m_82400_(1.0),
                e -> e instanceof LivingEntity && e.m_6084_() && !e.m_5833_() && e.m_6087_() && e != rider && e != seat && !rider.m_20365_(e));
        // The point on the entity where the look meets it, else the block stop or the full range.
        return eyeHit != null ? eyeHit.m_82450_() : stop;
    }

    /** Degrees between the barrel and the wanted aim; 0 when nothing is wanted. */
    public double offAim() {
        // With no wanted aim a shot is never held: a 0 offset always lies inside the cone.
        if (!wanted) {
            return 0;
        }
        Vec3 want = Vec3.m_82498_(wantPitch, wantYaw);
        // The dot product is clamped to -1..1 first, because rounding can push it just past 1 and
        // acos would then give NaN.
        return Math.toDegrees(Math.acos(Mth.m_14008_(aim().m_82526_(want), -1, 1)));
    }

    /** Fires on the rider's key; while the barrel is still turning onto the wanted aim, the shot
     * is held for up to {@link #FIRE_WAIT} ticks. */
    public void fireKey(Player rider) {
        // Only the server decides a shot, and a removed emplacement ignores the key.
        if (m_9236_().f_46443_ || m_213877_()) {
            return;
        }
        // A second press while a shot is held is ignored; it neither restarts nor stacks the wait.
        if (pendingFire > 0) {
            return;
        }
        // Refreshes the wanted aim from the presser now, so the cone test doesn't use a stale aim
        // from the last tick.
        if (waitsForBarrel() && m_20363_(rider)) {
            want(rider);
        }
        // A shot is held only when the mount is loaded and ready and the barrel is off aim; during
        // a reload fire() runs and returns null.
        if (waitsForBarrel() && reload() <= 0 && !(offAim() <= FIRE_CONE)) {
            pendingFire = FIRE_WAIT;
            pendingBy = rider.m_20148_();
            // Tests count deferred presses.
            testFireKeys++;
            return;
        }
        fire(rider);
    }

    /** Fires a held shot once the aim settles or the wait runs out; drops it if the presser is no
     * longer riding. */
    private void pendingShot() {
        // The shot stays alive only while the player who pressed is the rider.
        Player rider = m_146895_() instanceof Player p && p.m_20148_().equals(pendingBy) ? p : null;
        if (rider == null) {
            pendingFire = 0;
            pendingBy = null;
            return;
        }

        // Fires on the tick the barrel comes into the cone, or when the wait is used up, whichever
        // is first; the counter drops only while off aim.
        if (offAim() <= FIRE_CONE || --pendingFire <= 0) {
            pendingFire = 0;
            pendingBy = null;
            fire(rider);
        }
    }

    /** Counts down the reload by the crew's step and plays the crank sound; releases the crew
     * once reloaded. */
    protected void tickReload() {
        int reload = reload();
        if (reload > 0) {
            // The crank step may overshoot the remaining ticks, so the count is floored at 0.
            int left = Math.max(0, reload - crankStep());
            f_19804_.m_135381_(RELOAD, left);
            // Gets the value before and after the step, so one step that crosses several chime
            // points still sounds only once.
            crankSound(reload, left);
        } else if (crew() >= 0) {
            // Once reloaded, the crew id is cleared, since cranking has no use after that.
            f_19804_.m_135381_(CREW, -1);
        }
    }

    /** Plays the crank sound every 20 reload ticks (offset by 9), but not on the step that
     * finishes the reload. */
    protected void crankSound(int reload, int left) {
        // Progress before and after the step; the shift of 9 puts the first click at 11 ticks in,
        // then every 20.
        int done = reloadOf() - reload;
        int now = reloadOf() - left;
        // floorDiv keeps the bucket count right even when progress is negative, which happens if
        // RELOAD runs higher than RELOAD_OF.
        if (left > 0 && Math.floorDiv(now + 9, 20) > Math.floorDiv(done + 9, 20)) {
            m_5496_(ModSounds.BALLISTA_CRANK.get(), 0.8f, 0.8f + f_19796_.m_188501_() * 0.1f);
        }
    }

    /** Sets the reload clock; {@code of} 0 keeps the current length. */
    protected void setReload(int left, int of) {
        // A length of 0 or less keeps the current RELOAD_OF, so a caller can change only the time
        // left.
        if (of > 0) {
            f_19804_.m_135381_(RELOAD_OF, of);
        }
        f_19804_.m_135381_(RELOAD, Math.max(0, left));
    }

    /** Sets the cranking entity id, or -1. */
    protected void setCrew(int id) {
        f_19804_.m_135381_(CREW, id);
    }

    /** The steepest the mount will look down, degrees past level. */
    protected float pitchDown() {
        return PITCH_DOWN;
    }

    /** Turns toward {@code yaw} and {@code pitch} by at most {@link #TURN} degrees each, with the
     * pitch clamped to the elevation limits. */
    public void turnTowards(float yaw, float pitch) {
        // The yaw gap is wrapped to -180..180 first, so the barrel takes the short way around:
        // from 170 to -170 it turns +20, not -340.
        float dy = Mth.m_14036_(Mth.m_14177_(yaw - m_146908_()), -TURN, TURN);
        // The target pitch is clamped before the step, so the barrel never steps past the
        // elevation limits.
        float pitchUp = Mth.m_14036_(pitch, PITCH_UP, pitchDown());
        float dp = Mth.m_14036_(pitchUp - m_146909_(), -TURN, TURN);

        // The new yaw is wrapped again so it stays inside -180..180.
        m_146922_(Mth.m_14177_(m_146908_() + dy));
        m_146926_(m_146909_() + dp);
    }

    /** Cells whose wired chests feed this: its own and the one below. */
    public List<BlockPos> feedCells() {
        // Chests in the block cell it stands in and in the cell below.
        BlockPos cell = m_20183_();
        return List.of(cell, cell.m_7495_());
    }

    /** Whether the block below still holds it up. */
    public boolean supported() {
        // Tests just below the feet, so standing exactly on a block edge checks the block under
        // it, not its own cell.
        BlockPos below = BlockPos.m_274561_(m_20185_(), m_20186_() - 0.01, m_20189_());
        return m_9236_().m_8055_(below).m_60783_(m_9236_(), below, Direction.UP);
    }

    /** Takes one rider: a player or an engineer mercenary. */
    protected boolean m_7310_(Entity passenger) {
        // One seat only, and only for a player or an engineer.
        return m_20197_().isEmpty()
                && (passenger instanceof Player || passenger instanceof Mercenary m && m.kind() == MercKind.ENGINEER);
    }

    /** The engineer aboard, if any. */
    @Nullable
    public Mercenary engineer() {
        return m_146895_() instanceof Mercenary m ? m : null;
    }

    /**
     * Seat height above the origin, used with the rider's own offset in the seat placement.
     */
    public double m_6048_() {
        return 0.3;
    }

    /**
     * When the last rider leaves, the wanted aim and any held shot go with it, so no shot fires
     * empty-seated.
     */
    @Override
    protected void m_20351_(Entity passenger) {
        super.m_20351_(passenger);
        if (m_146895_() == null) {
            wanted = false;
            pendingFire = 0; // the shooter gave the reins; so did the shot they were holding
            pendingBy = null;
        }
    }

    /**
     * Places only direct riders; anything else is left where it is.
     */
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        if (!m_20363_(passenger)) {
            return;
        }
        // Rider seat: set back from the pivot along the yaw, lifted to the seat height.
        Vec3 back = Vec3.m_82498_(0.0F, m_146908_())
                .m_82490_(-SEAT_BACK);
        move.m_20372_(passenger,
                m_20185_() + back.f_82479_,
                m_20186_() + m_6048_() + passenger.m_6049_(),
                m_20189_() + back.f_82481_);
    }

    /**
     * The position is always taken as sent, with no interpolation steps.
     */
    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        // A player rider steers the rotation locally; otherwise take the synced one.
        if (!(m_146895_() instanceof Player)) {
            m_19915_(yRot, xRot);
        }
    }

    /**
     * The held item decides this first; clicks without a bolt go on to the plain interaction
     * below.
     */
    @Override
    public InteractionResult m_7111_(Player player, Vec3 at, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // A rider or a sneaking player can't load by clicking, so a sneak-click still opens the
        // menu.
        if (!loads(held) || player.m_20202_() == this || player.m_36341_()) {
            return InteractionResult.PASS;
        }
        // The client only reports success; the server does the loading.
        if (m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        load(player, sideAt(at), held);
        return InteractionResult.CONSUME;
    }

    /**
     * The checks run in order, and the first match wins: menu, engineer post, engineer swap,
     * crank, mount.
     */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (player.m_36341_()) { // sneaking opens the rack menu
            if (player instanceof ServerPlayer sp) {
                openMenu(sp);
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        // An empty-handed click on foot may first be taken by EngineerPosts; if it handles it,
        // nothing else runs.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp
                && !player.m_20159_() && player.m_21205_().m_41619_() && EngineerPosts.clicked(sp, this)) {
            return InteractionResult.CONSUME;
        }
        // An engineer aboard gives the seat up to the player.
        if (hand == InteractionHand.MAIN_HAND && engineer() != null
                && !player.m_20159_() && !loads(player.m_21205_())) {
            if (!m_9236_().f_46443_) {
                engineer().m_8127_();
                player.m_20329_(this);
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        // Cranking comes before mounting, so in reach during a reload a click cranks rather than
        // mounts.
        if (hand == InteractionHand.MAIN_HAND && !loads(player.m_21205_()) && mayCrank(player)) {
            crank(player); // before mounting: in reach while reloading, a click cranks
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        // Mounts only an empty seat, from foot, and not with a bolt in the main hand.
        if (hand == InteractionHand.MAIN_HAND && !m_20160_() && !player.m_20159_()
                && !loads(player.m_21120_(hand))) {
            if (m_9236_().f_46443_) {
                return InteractionResult.SUCCESS;
            }
            return player.m_20329_(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    /** The bay whose side the click falls on, from the emplacement's facing. */
    public int sideAt(Vec3 at) {
        // Projects the hit point onto the mount's right axis; a positive value picks the right
        // rack.
        float yaw = m_146908_() * (float) (Math.PI / 180);
        double right = at.f_82479_ * -Mth.m_14089_(yaw) + at.f_82481_ * -Mth.m_14031_(yaw);
        return right > 0 ? RIGHT_SIDE : LEFT_SIDE;
    }

    /** Loads held bolts onto a side's rack, telling the player why when it can't; returns whether
     * anything was loaded. */
    public boolean load(Player player, int side, ItemStack held) {
        // Checks come in order: wrong item, then a different kind in the rack, then no room; each
        // tells the player why.
        if (!accepts(held, side)) {
            player.m_5661_(Component.m_237115_(refusal(held)), true);
            return false;
        }

        ItemStack rack = rack(side);
        if (!rack.m_41619_() && !ItemStack.m_150942_(rack, held)) {
            player.m_5661_(Component.m_237115_(otherKind()), true);
            return false;
        }

        // Room may be 0 or less if rackSize dropped after the rack was filled.
        int room = rackSize() - rack.m_41613_();
        if (room <= 0) {
            player.m_5661_(Component.m_237115_("zenrovel.ballista.full"), true);
            return false;
        }

        // Loads no more than fits; the rest stays in the player's hand.
        int n = Math.min(room, held.m_41613_());
        // An empty rack takes a copy of the held stack; a filled one grows by n.
        setRack(side, rack.m_41619_() ? held.m_255036_(n) : rack.m_255036_(rack.m_41613_() + n));
        // Creative players keep their bolts.
        if (!player.m_150110_().f_35937_) {
            held.m_41774_(n);
        }
        m_5496_(loadSound(), 0.8f, 0.7f);
        return true;
    }

    /** Brings this bay's racks up out of a container; returns what went aboard. */
    public int refillFrom(Container chest, int budget) {
        // The budget caps how much is moved; the return is the count moved.
        return Wiring.refill(this, chest, budget);
    }

    /** Opens the rack menu. */
    protected void openMenu(ServerPlayer player) {
        BallistaMenu.open(player, this, title());
    }

    /** Swaps the chosen side and plays the switch sound. */
    public void switchSide() {
        setSide(side() == LEFT_SIDE ? RIGHT_SIDE : LEFT_SIDE);
        m_5496_(ModSounds.BALLISTA_SWITCH.get(), 0.9f, 0.8f);
    }

    // ---- combat ----

    /** Fires the chosen side's bolt and starts the reload; with an empty rack, clicks dry at most
     * every {@link #DRY_EVERY} ticks and returns null. */
    @Nullable
    public BallistaBolt fire(@Nullable Player rider) {
        // A reload in progress gives null silently, with no dry click.
        if (m_9236_().f_46443_ || reload() > 0 || m_213877_()) {
            return null;
        }
        int side = side();
        ItemStack rack = rack(side);
        BoltKind kind = BoltKind.of(rack);
        if (kind == null) {
            long now = m_9236_().m_46467_();
            // lastDry starts at -10, so the first click is never muted.
            if (now - lastDry >= DRY_EVERY) {
                lastDry = now;
                m_9236_().m_6263_((Player) null, m_20185_(), m_20186_(), m_20189_(),
                        SoundEvents.f_11797_, SoundSource.PLAYERS, 1.0f, 1.2f);
            }
            return null;
        }

        // Fires along the barrel as it stands, not along the wanted aim; a held shot fires off aim
        // once the wait runs out.
        Vec3 dir = aim();
        Vec3 muzzle = m_20182_()
                .m_82520_(0, RAIL_Y, 0)
                .m_82549_(dir.m_82490_(MUZZLE));
        BallistaBolt bolt = BallistaBolt.shot(m_9236_(), rider, kind, muzzle, dir, boltSpeed(),
                damageFactor());
        bolt.f_36705_ = BallistaBolt.pickupOf(kind, rider, playersEngine());
        arm(bolt, rider);
        m_9236_().m_7967_(bolt);
        testLastShot = dir;

        // Only a creative rider fires without using up a bolt; a shot with no rider always uses
        // one.
        if (rider == null || !rider.m_150110_().f_35937_) {
            setRack(side, rack.m_41613_() > 1 ? rack.m_255036_(rack.m_41613_() - 1) : ItemStack.f_41583_);
        }
        int reload = reloadTicks();
        // RELOAD_OF is floored at 1, but RELOAD is set as given; a reload of 0 means ready again
        // next tick.
        f_19804_.m_135381_(RELOAD_OF, Math.max(1, reload));
        f_19804_.m_135381_(RELOAD, reload);

        m_9236_().m_6263_((Player) null, m_20185_(), m_20186_(), m_20189_(),
                ModSounds.BALLISTA_SHOT.get(), SoundSource.PLAYERS, 1.5f, 0.6f);
        m_146852_(GameEvent.f_157778_, rider);
        if (rider != null && m_9236_() instanceof ServerLevel level) {
            Mercenary.noteHomeFight(level, rider, level.m_46467_());
        }
        return bolt;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only a direct player hit counts; projectiles, environmental damage and the rider's own
        // hits are ignored.
        if (m_6673_(source) || m_213877_() || !(source.m_7640_() instanceof Player player)
                || (source.m_7639_() != player || player.m_20202_() == this)) {
            return false;
        }
        // The client reports the hit as handled but leaves the change to the server.
        if (m_9236_().f_46443_) {
            return true; // handled; the server lands the consequence
        }

        sinceHit = 0;
        f_19804_.m_135381_(DAMAGE, hits() + 1);
        f_19804_.m_135381_(HURT, 10);
        m_5834_();
        m_146852_(GameEvent.f_223706_, player);
        m_5496_(SoundEvents.f_12634_, 1.0f, 0.8f);

        boolean creative = player.m_150110_().f_35937_;
        // A creative hit breaks it at once without dropping the item; otherwise it breaks at
        // hitsToBreak, with the item.
        if (creative || hits() >= hitsToBreak()) {
            breakApart(!creative);
        }
        return true;
    }

    /** Shatters the emplacement: racks spill, maybe the item, and it is gone. */
    public void breakApart(boolean item) {
        // Guards against a second break in the same tick spilling the racks twice.
        if (m_213877_()) {
            return;
        }
        // The item drop obeys the entity-drop game rule; the rack bolts spill either way.
        if (item && m_9236_().m_46469_().m_46207_(GameRules.f_46137_)) {
            m_19983_(new ItemStack(item()));
        }
        for (int side = 0; side <= 1; ++side) {
            ItemStack rack = rack(side);
            // Spills in stacks no larger than the item's max size, so a rack larger than one stack
            // still drops all of it.
            for (int left = rack.m_41613_(); left > 0;) {
                int n = Math.min(left, rack.m_41741_());
                m_5552_(rack.m_255036_(n), 0.5f);
                left -= n;
            }
            // Each rack is emptied after it spills, so nothing is left for a second spill.
            setRack(side, ItemStack.f_41583_);
        }
        m_5496_(SoundEvents.f_12630_, 1.0f, 0.8f);
        m_146870_();
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    public boolean m_271807_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public void m_7334_(Entity other) {
    }

    public boolean m_6063_() {
        return false;
    }

    public boolean m_6128_() {
        return true;
    }

    public ItemStack m_142340_() {
        return new ItemStack(item());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Empty racks are saved as empty tags, and reading them back gives empty stacks.
        tag.m_128365_("Left", rack(LEFT_SIDE).m_41739_(new CompoundTag()));
        tag.m_128365_("Right", rack(RIGHT_SIDE).m_41739_(new CompoundTag()));
        tag.m_128344_("Side", (byte) side());
        tag.m_128405_("Reload", reload());
        tag.m_128405_("ReloadOf", reloadOf());
        tag.m_128350_("Base", baseYaw());
        // Owner and the zombie flag are written only when set; on load a missing tag gives null or
        // false.
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
        if (zombies) {
            tag.m_128379_("Zombies", true);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // setRack calls racksChanged, so a subclass's rack hook also runs on load.
        setRack(LEFT_SIDE, ItemStack.m_41712_(tag.m_128469_("Left")));
        setRack(RIGHT_SIDE, ItemStack.m_41712_(tag.m_128469_("Right")));
        setSide(tag.m_128445_("Side"));
        f_19804_.m_135381_(RELOAD, Math.max(0, tag.m_128451_("Reload")));
        // An old or missing length reads back as at least 1.
        f_19804_.m_135381_(RELOAD_OF, Math.max(1, tag.m_128451_("ReloadOf")));
        f_19804_.m_135381_(BASE, tag.m_128457_("Base"));
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        zombies = tag.m_128471_("Zombies");
    }
}
