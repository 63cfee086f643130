package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.client.hunter.LawnmowerSound;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.network.ModNetwork;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.registry.ModTags;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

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
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.fml.DistExecutor;

/**
 * The lawnmower. Idle, it waits for a rising redstone edge or a zombie at its switch, then runs
 * straight along its facing, killing zombies and pushing other mobs aside until something stops it.
 *
 * A player can also ride it for a limited time, steering it from the client; the server then mows
 * along whatever way the mower actually moved.
 */
public class Lawnmower extends Entity {

    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("zenrovel", "lawnmower"));

    /** Persistent-data flag set on zombies the mower has killed. */
    public static final String MOWED = "SzMowed";

    public enum State { IDLE, RUNNING, RIDDEN, BROKEN }

    private static final EntityDataAccessor<Byte> STATE =
            SynchedEntityData.m_135353_(Lawnmower.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> RIDE =
            SynchedEntityData.m_135353_(Lawnmower.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> JUMPS =
            SynchedEntityData.m_135353_(Lawnmower.class, EntityDataSerializers.f_135035_);

    /* tuning */
    public static final double SPEED = 0.5;         // blocks per tick when running on its own
    public static final double RIDE_SPEED = 0.35;   // top speed when ridden
    public static final double STEP = 0.6;          // highest ledge a route climbs

    public static final double REACH = 0.6;         // how far ahead the mower hits
    public static final double PUSH = 0.6;
    public static final double TOSS = 0.8;
    public static final float TURN = 6f;            // degrees per tick at full steer
    public static final int LOOK_EVERY = 2;         // idle checks run every this many ticks
    public static final int SHUDDER = 12, SMOKE_AFTER = 10, MAX_DROP = 24;
    public static final double FOOTBOARD_BACK = 0.84;   // rider's distance behind the centre
    public static final double FOOTBOARD_Y = 0.1875;    // rider's height above the hull's base
    public static final double RIDE_STEP = 1;
    public static final double HOP_SPEED = 0.42;
    public static final int HOP_EVERY = 10;         // ticks between hops
    public static final int HINT_TICKS = 60;
    public static final double WHEEL_RADIUS = 0.15625;

    /** Inset of a route probe from the cell's walls. */
    private static final double SIDE = 0.001;

    /** Tests shorten the ride. Real play uses the config. */
    public static int testRideTicks = -1;
    /** Zombies killed by mowers, for tests. */
    public static int testKills;
    /** Blocks the last mower to break had run, for tests. */
    public static int testLastRun = -1;
    /** Every entity a mower has pushed aside, for tests. */
    public static final Set<UUID> testPushed = new HashSet<>();
    /** Hops the server has heard, for tests. */
    public static int testHops;
    /** Whether the local jump key is held, supplied by the client. */
    public static BooleanSupplier jumpInput = () -> false;

    private Direction facing = Direction.NORTH;
    private double travelled;
    private int run;
    private int rideTicks, shudder, stuck;
    @Nullable private UUID owner;
    private boolean powered;
    private double lastX, lastZ;

    /** Rotation of the wheels and the blade, client only. Radians. */
    public float wheel, wheelO, blade, bladeO;
    private boolean sounding;

    /** The ride's speed, eased toward the rider's throttle. */
    private double speed;

    /** This tick's steer in signed degrees, turned onto the rider as well. Client only. */
    private float deltaYaw;

    /** Last tick's jump, for the edge. */
    private boolean jumpHeld;
    /** Client: ticks before another hop is allowed. */
    private int hopWait;

    /** When the last hop sounded here. */
    private long hopHeard = Long.MIN_VALUE / 2;

    private int lerpSteps;
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot;

    public Lawnmower(EntityType<? extends Lawnmower> type, Level level) {
        super(type, level);
        this.f_19850_ = true;
        this.m_274367_(0.6F);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(STATE, (byte) 0);
        f_19804_.m_135372_(RIDE, 0);
        f_19804_.m_135372_(JUMPS, false);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // a ridden mower that may hop steps up full blocks
        if (STATE.equals(key) || JUMPS.equals(key))
            this.m_274367_((float) (state() == State.RIDDEN && jumps() ? RIDE_STEP : STEP));
    }

    /** A mower-sized probe standing on (x, y, z), inset a hair from the cell's walls. */
    private static AABB box(double x, double y, double z) {
        return new AABB(x - 0.5 + SIDE, y, z - 0.5 + SIDE, x + 0.5 - SIDE, y + 0.7, z + 0.5 - SIDE);
    }

    /* ---------------------------------------------------------------- placement */

    /** A mower only ever faces a horizontal way. */
    public void place(double x, double y, double z, Direction dir, @Nullable Player placer) {
        // Non-horizontal facings fall back to north.
        this.facing = dir.m_122434_().m_122479_() ? dir : Direction.NORTH;
        this.m_7678_(x, y, z, facing.m_122435_(), 0f);
        this.owner = placer == null ? null : placer.m_20148_();
        // The signal at placement is taken as already seen, so placing on a powered line does not
        // start it at once.
        this.powered = !m_9236_().f_46443_ && Wiring.signal(this);
    }

    /* ---------------------------------------------------------------- state */

    public State state() { return State.values()[Mth.m_14045_(f_19804_.m_135370_(STATE), 0, State.values().length - 1)]; }
    private void setState(State s) { f_19804_.m_135381_(STATE, (byte) s.ordinal()); }

    public Direction facing() { return facing; }
    public int run() { return run; }
    public boolean jumps() { return f_19804_.m_135370_(JUMPS); }
    public int rideLeft() { return f_19804_.m_135370_(RIDE); }
    @Nullable public UUID owner() { return owner; }

    public static int rideLength() {
        return testRideTicks >= 0 ? testRideTicks : SZConfig.huntersMowerRideSeconds() * 20;
    }

    /* ---------------------------------------------------------------- running */

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) { clientTick(); return; }
        if (m_213877_()) return;

        switch (state()) {
            case IDLE -> idle();
            case RUNNING -> running();
            case RIDDEN -> ridden();
            case BROKEN -> broken();
        }
    }

    private void idle() {
        if (m_20069_() || m_20077_()) { end(); return; }
        fall();
        // Offset by entity id so idle mowers do not all check on the same tick.
        if ((f_19797_ + m_19879_()) % LOOK_EVERY != 0) return;

        boolean now = Wiring.signal(this);
        boolean rising = now && !powered;
        powered = now;
        // a rising redstone edge, or a zombie standing at the mower, sets it off
        boolean foe = !m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82377_(0, 0.2, 0),
                Lawnmower::zombie).isEmpty();
        if (rising || foe) start();
    }

    /** Whether the mower treats this entity as a zombie to kill. */
    public static boolean zombie(Entity e) {
        return e.m_6095_().m_204039_(ModTags.ZOMBIE_KIND)
                && HunterRules.foe(e);
    }

    private void fall() {
        // Resting on the ground with no upward speed, it skips movement entirely.
        if (m_20096_() && m_20184_().f_82480_ <= 0) return;
        m_20334_(0, (m_20184_().f_82480_ - 0.08) * 0.98, 0);
        m_6478_(MoverType.SELF, m_20184_());
        if (m_20096_()) m_20256_(Vec3.f_82478_);
    }

    public void start() {
        if (state() != State.IDLE || m_213877_()) return;
        setState(State.RUNNING);
        m_146922_(facing.m_122435_());
        travelled = 0;
        run = 0;
        stuck = 0;
        m_5496_(ModSounds.MOWER_START.get(), 1f, 1f);
        m_146850_(GameEvent.f_223702_);
    }

    private void running() {
        if (m_20069_() || m_20077_()) { end(); return; }

        Vec3 fwd = new Vec3(facing.m_122429_(), 0, facing.m_122431_());
        // Zombies and pushes are handled before the move, so what stands in the lane this tick is
        // struck before the hull reaches it.
        if (mow(fwd)) return;   // a mutant: the mower wrecked itself on it and end() is already done
        cut();

        /* on the ground drive forward, in the air only fall */
        Vec3 move = m_20184_();
        Vec3 next = m_20096_()
                ? new Vec3(fwd.f_82479_ * SPEED, -0.08, fwd.f_82481_ * SPEED)
                : new Vec3(0, (move.f_82480_ - 0.08) * 0.98, 0);

        /* stop before unloaded ground ahead, or when the next move runs into liquid */
        if (next.f_82479_ != 0 || next.f_82481_ != 0) {
            // Probes one full block ahead at just above the base, so the mower stops before
            // driving into an unloaded cell rather than after.
            BlockPos far = BlockPos.m_274561_(m_20185_() + fwd.f_82479_ * 1.0, m_20186_() + 0.1, m_20189_() + fwd.f_82481_ * 1.0);
            // Liquid is tested in the box as it would be after this tick's horizontal move, so the
            // mower never steps into water or lava.
            if (!loaded(m_9236_(), far) || m_9236_().m_46855_(m_20191_().m_82386_(next.f_82479_, 0, next.f_82481_))) {
                end();
                return;
            }
        }

        double px = m_20185_(), pz = m_20189_();
        m_20256_(next);
        m_6478_(MoverType.SELF, next);

        double dx = m_20185_() - px, dz = m_20189_() - pz;
        double moved = Math.sqrt(dx * dx + dz * dz);
        travelled += moved;
        // The small epsilon keeps floating drift from undercounting a whole block; e.g. 2.9999999
        // travelled counts as run 3.
        run = (int) Math.floor(travelled + 1e-6);
        // The stuck count only grows while on the ground, so a fall never counts as being stuck,
        // and any real movement resets it.
        stuck = moved < 0.01 && m_20096_() ? stuck + 1 : 0;

        // Stops on a horizontal collision, on reaching the configured range (less the same
        // epsilon), or after more than 20 grounded ticks moving under 0.01 blocks, which catches a
        // mower wedged without touching a wall.
        if (f_19862_ || travelled >= SZConfig.huntersMowerRange() - 1e-6 || stuck > 20)
            end();
    }

    /**
     * Counts the ride down and mows along whatever way the rider moved the mower this tick.
     */
    private void ridden() {
        if (!(m_146895_() instanceof Player rider) || m_20069_() || m_20077_()) {
            end(); return;
        }

        // Remaining ride ticks; the counter is advanced before the subtraction, so the first
        // ridden tick already shows one tick used.
        int left = rideLength() - ++rideTicks;
        f_19804_.m_135381_(RIDE, Math.max(0, left));
        // Sends the action-bar line once per second, on whole seconds only, and never at zero.
        if (left > 0 && left % 20 == 0 && rider instanceof ServerPlayer sp)
            sp.m_5661_(line(left), true);

        /* what the mower actually moved since last tick */
        double dx = m_20185_() - lastX, dz = m_20189_() - lastZ;
        lastX = m_20185_();
        lastZ = m_20189_();
        double travelled = Math.sqrt(dx * dx + dz * dz);
        // Movements under 0.02 blocks are ignored as jitter so standing still never mows; four
        // blocks or more in one tick count as a teleport.
        if (travelled > 0.02 && travelled < 4) {
            /* jumps of four blocks or more are teleports, not driving */
            if (mow(new Vec3(dx / travelled, 0, dz / travelled))) return;
            cut();
        }

        // Ends only after this tick's mowing, so the last tick of a ride still cuts and hits.
        if (left <= 0) end();
    }

    /** The action-bar line: seconds left, with the hop key while the hint lasts. */
    private Component line(int left) {
        // While the hint lasts the seconds are rounded up, e.g. 41 ticks shows 3; afterwards they
        // are rounded down, e.g. 41 shows 2.
        return jumps() && rideTicks <= HINT_TICKS
                ? Component.m_237110_("zenrovel.lawnmower.ride.hop",
                        (left + 19) / 20, Component.m_237117_("key.jump"))
                : Component.m_237110_("zenrovel.lawnmower.ride", left / 20);
    }

    private void broken() {
        if (shudder % 4 == 0 && m_9236_() instanceof ServerLevel sl)
            sl.m_8767_(ParticleTypes.f_123762_, m_20185_(), m_20186_() + 0.6, m_20189_(), 3, 0.25, 0.1, 0.25, 0.01);
        // Breaks apart after SHUDDER ticks; smoke is puffed on every fourth count from SHUDDER
        // down.
        if (--shudder <= 0) fallApart();
    }

    /**
     * Stop, stand and shudder, then come apart.
     */
    public void end() {
        // Idempotent: a second end while broken or removed does nothing, so the shudder countdown
        // is not restarted.
        if (state() == State.BROKEN || m_213877_()) return;
        // Records the run before the state changes, for tests reading the last mower's distance.
        testLastRun = run;
        setState(State.BROKEN);
        shudder = SHUDDER;
        m_20256_(Vec3.f_82478_);
        m_20153_();
        m_5496_(ModSounds.MOWER_CRASH.get(), 0.6f, 1.4f);
    }

    private void fallApart() {
        if (m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 0.4, m_20189_(), 12, 0.35, 0.2, 0.35, 0.02);
            sl.m_8767_(ParticleTypes.f_123759_, m_20185_(), m_20186_() + 0.3, m_20189_(), 8, 0.4, 0.15, 0.4, 0.02);
        }
        m_5496_(ModSounds.MOWER_CRASH.get(), 1f, 0.8f);
        m_146850_(GameEvent.f_223707_);
        m_146870_();
    }

    /**
     * Kills zombies and pushes other mobs in the way, and says whether the mower wrecked itself on
     * a mutant.
     */
    private boolean mow(Vec3 forward) {
        // The lane is the hull stretched REACH blocks toward the motion and grown 0.25 up and
        // down, catching mobs just ahead and slightly above or below.
        AABB lane = m_20191_()
                .m_82369_(forward.m_82490_(REACH))
                .m_82377_(0, 0.25, 0);
        // Excludes the dead, spectators, the mower's own passengers and armour stands, so the
        // rider is never mowed.
        List<LivingEntity> hit = m_9236_().m_6443_(LivingEntity.class, lane, e ->
                e.m_6084_() && !e.m_5833_() && !m_20363_(e) && !(e instanceof ArmorStand));

        // Mutants are checked in a full pass first, so a lane holding a mutant kills and pushes
        // nothing else that tick.
        for (LivingEntity e : hit) {
            if (e instanceof MutantZombie) {
                m_5496_(ModSounds.MOWER_CRASH.get(), 1f, 0.6f);
                end();
                return true;
            }
        }

        for (LivingEntity e : hit) {
            if (zombie(e)) kill(e, forward);
            else pushAside(e, forward);
        }
        return false;
    }

    /**
     * Kills a zombie outright, without its normal loot, and throws the body.
     */
    private void kill(LivingEntity e, Vec3 forward) {
        if (!(m_9236_() instanceof ServerLevel sl)) return;

        // Set before the damage so anything that handles the death can already see the zombie was
        // mowed.
        e.getPersistentData().m_128379_(MOWED, true);
        DamageSource source = source();

        // mob loot is switched off while the body goes down
        GameRules.BooleanValue loot = sl.m_46469_().m_46170_(GameRules.f_46135_);
        boolean was = loot.m_46223_();
        // The mob-loot rule is switched off only if it was on, and the finally block restores it
        // even if damage or death throws, so the world's setting is never left changed.
        if (was) loot.m_46246_(false, sl.m_7654_());
        try {
            // Clears the hurt cooldown so a zombie hit recently, by this mower or anything else,
            // still takes the damage.
            e.f_19802_ = 0;
            // Damage is at least 1000, or ten times max health plus absorption when larger, so
            // armour and resistance should not leave the zombie standing; e.g. a 20-health zombie
            // with 4 absorption takes 1000, a 200-health one takes 2240.
            e.m_6469_(source, Math.max(1000f, (e.m_21233_() + e.m_6103_()) * 10f));
            // If the hit was cancelled or absorbed, health is forced to zero and death is run
            // directly, so a zombie in the lane never survives a mow.
            if (e.m_6084_()) {
                e.m_21153_(0);
                e.m_6667_(source);
            }
        } finally {
            if (was) loot.m_46246_(true, sl.m_7654_());
        }
        // Nothing after this runs for a target that somehow lived: no kill count, no lesson, no
        // throw or effects.
        if (e.m_6084_()) return;
        testKills++;
        Lessons.met(e, DefenceKind.MOWER);
        e.m_20334_(forward.f_82479_ * 0.3, TOSS, forward.f_82481_ * 0.3);   // thrown up and forward
        e.f_19864_ = true;
        e.f_20919_ = Math.max(e.f_20919_, 10);

        sl.m_8767_(ParticleTypes.f_123766_, e.m_20185_(), e.m_20186_() + 0.5, e.m_20189_(), 1, 0, 0, 0, 0);
        sl.m_8767_(ParticleTypes.f_123762_, e.m_20185_(), e.m_20186_() + 0.6, e.m_20189_(), 6, 0.2, 0.3, 0.2, 0.02);
        m_5496_(ModSounds.MOWER_CHOP.get(), 1f, 0.9f + f_19796_.m_188501_() * 0.2f);
    }

    /**
     * Shoves a non-zombie sideways out of the mower's way.
     */
    private void pushAside(LivingEntity e, Vec3 forward) {
        // Perpendicular to forward in the horizontal plane; its sign is chosen below.
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        double offset = (e.m_20185_() - m_20185_()) * side.f_82479_ + (e.m_20189_() - m_20189_()) * side.f_82481_;
        // dead ahead, pick a side at random
        double pick = Math.abs(offset) < 0.05 ? (f_19796_.m_188499_() ? 1 : -1) : Math.signum(offset);
        Vec3 away = side.m_82490_(pick);
        // Only pushes when the entity is not already moving away at 0.3 or faster, so repeated
        // ticks do not stack the shove.
        if (e.m_20184_().m_82526_(away) < 0.3) {
            e.m_5997_(away.f_82479_ * PUSH, 0.15, away.f_82481_ * PUSH);
            e.f_19864_ = true;
        }
        testPushed.add(e.m_20148_());
    }

    private DamageSource source() {
        // The owner is looked up once, when the source is made, so the death message names them
        // only if they are in the level then.
        Player by = owner == null ? null : m_9236_().m_46003_(owner);
        return new DamageSource(m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(DAMAGE), this, null) {
            @Override public Component m_6157_(LivingEntity victim) {
                // names the owner when they are online
                return by != null
                        ? Component.m_237110_("death.attack.zenrovel.lawnmower.player",
                                victim.m_5446_(), by.m_5446_())
                        : Component.m_237110_("death.attack.zenrovel.lawnmower", victim.m_5446_());
            }
        };
    }

    /** Breaks blocks tagged MOWER_CUTS under the hull, as far as the online owner could. */
    private void cut() {
        // Cutting needs the config switch, an owner and that owner in this level, because each cut
        // is checked against that player's own rights.
        if (!SZConfig.huntersMowerCutsGrass()
                || owner == null || !(m_9236_() instanceof ServerLevel sl)
                || !(sl.m_46003_(owner) instanceof ServerPlayer sp)) return;

        // Shrunk 0.05 at each horizontal side so a hull resting exactly on a cell border does not
        // reach into the neighbouring column.
        AABB mark = m_20191_().m_165897_(0.05, 0, 0.05);
        // The small lift keeps a hull standing on a block's top from rounding down into the block
        // beneath.
        int y = Mth.m_14107_(m_20186_() + 0.01);
        for (int x = Mth.m_14107_(mark.f_82288_); x <= Mth.m_14107_(mark.f_82291_); x++)
            for (int z = Mth.m_14107_(mark.f_82290_); z <= Mth.m_14107_(mark.f_82293_); z++)
                // the block the wheels stand in and the one above it
                for (int dy = 0; dy <= 1; dy++) {
                    BlockPos at = new BlockPos(x, y + dy, z);
                    // Unloaded cells are skipped so cutting never loads chunks.
                    if (!NestAccess.loaded(sl, at)) continue;
                    BlockState state = sl.m_8055_(at);
                    if (state.m_204336_(ModTags.MOWER_CUTS) && mayCut(sl, sp, at, state))
                        sl.m_46953_(at, true, this);
                }
    }

    /**
     * Whether the player could break this block themselves: world permission, home ownership in
     * the overworld, and any Forge protection listening for the break event.
     */
    private static boolean mayCut(ServerLevel level, ServerPlayer by, BlockPos at, BlockState state) {
        if (!level.m_7966_(by, at)) return false;

        // inside a home only its owner's mower may cut
        if (level.m_46472_() == Level.f_46428_) {
            UUID who = by.m_20148_();
            // An unowned cell passes, since allMatch on no owners is true; a cell with any other
            // owner refuses, even if this player also owns it.
            if (!NestManager.data(level).homes.ownersOf(at).stream().allMatch(who::equals)) return false;
        }

        BlockEvent.BreakEvent ev = new BlockEvent.BreakEvent(level, at, state, by);
        MinecraftForge.EVENT_BUS.post(ev);
        // Any listener cancelling the break event vetoes the cut.
        return !ev.isCanceled();
    }

    /* ---------------------------------------------------------------- route */

    /**
     * The cells an idle mower would drive through from a cell, up to range steps along dir. The
     * route ends at unloaded ground, a blocked cell, a drop of MAX_DROP or more, or a climb taller
     * than STEP.
     */
    public static Path path(Level level, BlockPos cell, Direction dir, int range) {
        List<Vec3> slots = new ArrayList<>();
        double x = cell.m_123341_() + 0.5, y = cell.m_123342_(), z = cell.m_123343_() + 0.5;

        // A start in unloaded ground gives an empty route, whose stop is null and steps zero.
        if (!loaded(level, cell)) return new Path(slots);
        slots.add(new Vec3(x, y, z));

        for (int i = 0; i < range; i++) {
            double nx = x + dir.m_122429_(), nz = z + dir.m_122431_();
            if (!loaded(level, BlockPos.m_274561_(nx, y, nz))) break;

            AABB here = box(x, y, z);
            AABB ahead = box(nx, y, nz);

            // A probe overlapping liquid ends the route, matching the running mower stopping
            // before liquid.
            if (level.m_46855_(ahead)) break;

            double ny;
            // Only when the cell ahead at the same height is free of collisions; the shape math
            // finds how far down the probe can drop, at most MAX_DROP.
            if (level.m_45772_(ahead)) {
                /* open ahead: settle onto whatever lies below */
                double drop = Shapes.m_193135_(Direction.Axis.Y, ahead,
                        level.m_186434_(null, ahead.m_82363_(0, -MAX_DROP, 0)), -MAX_DROP);
                // No floor within MAX_DROP; the epsilon catches a drop that reached the limit.
                if (drop <= -MAX_DROP + 1e-4) break;
                ny = y + drop;
                // A drop may land the probe in liquid, which also ends the route.
                if (drop < 0 && level.m_46855_(box(nx, ny, nz))) break;   // and where it lands
            } else if (level.m_45772_(here.m_82363_(0, STEP, 0))
                    && level.m_45772_(ahead.m_82386_(0, STEP, 0))) {
                /* step up, landing on the top of what is ahead */
                AABB lifted = ahead.m_82386_(0, STEP, 0);
                // Both the space above here and above ahead must be clear for STEP; the probe is
                // lifted STEP and then lowered onto what is ahead, e.g. a half-slab gives a climb
                // of 0.5.
                ny = y + STEP +
                    Shapes.m_193135_(Direction.Axis.Y, lifted,
                            level.m_186434_(null, lifted.m_82363_(0, -STEP, 0)), -STEP);
            } else {
                break;   // too tall to step
            }

            // Each step carries the settled height forward, so later cells are probed from the new
            // level.
            x = nx; y = ny; z = nz;
            slots.add(new Vec3(x, y, z));
        }
        return new Path(slots);
    }

    /** Loaded for the nests on a server, plainly loaded on a client. */
    private static boolean loaded(Level level, BlockPos pos) {
        return level instanceof ServerLevel server ? NestAccess.loaded(server, pos) : level.m_46749_(pos);
    }

    /**
     * The centres of the cells a route visits, its start included.
     */
    public record Path(List<Vec3> points) {
        /**
         * Never negative, so an empty route counts as zero steps.
         */
        public int steps() { return Math.max(0, points.size() - 1); }
        @Nullable public Vec3 stop() { return points.isEmpty() ? null : points.get(points.size() - 1); }
    }

    /* ---------------------------------------------------------------- riding */

    @Override
    protected boolean m_7310_(Entity entity) {
        // Only a player may board, only one at a time, and only while idle.
        return entity instanceof Player && this.m_20197_().isEmpty() && state() == State.IDLE;
    }

    @Override
    @Nullable
    public LivingEntity m_6688_() {
        return m_146895_() instanceof Player p ? p : null;
    }

    @Override
    public boolean shouldRiderSit() { return false; }

    /** The rider stands on the footboard. */
    @Override
    public double m_6048_() { return FOOTBOARD_Y; }

    /** Stands the rider on the footboard behind the hull and turns them with the steering. */
    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction callback) {
        if (!m_20363_(passenger)) return;
        // A point FOOTBOARD_BACK blocks behind the centre along the mower's yaw.
        Vec3 seat = Vec3.m_82498_(0, m_146908_()).m_82490_(-FOOTBOARD_BACK);
        callback.m_20372_(passenger, m_20185_() + seat.f_82479_, m_20186_() + FOOTBOARD_Y, m_20189_() + seat.f_82481_);
        if (deltaYaw != 0) {
            passenger.m_146922_(passenger.m_146908_() + deltaYaw);
            passenger.m_5616_(passenger.m_6080_() + deltaYaw);
        }
    }

    /**
     * Losing the rider on the server breaks a ridden mower, so a ride can never return to idle.
     */
    @Override
    protected void m_20351_(Entity passenger) { super.m_20351_(passenger); if (!m_9236_().f_46443_ && state() == State.RIDDEN) end(); }

    /* ---------------------------------------------------------------- client */

    private void clientTick() {
        wheelO = wheel;
        bladeO = blade;
        deltaYaw = 0;

        // The controlling client moves the mower itself; server interpolation would fight its own
        // movement.
        if (m_6109_()) {
            /* this side drives: drop any pending interpolation */
            lerpSteps = 0;
            m_217006_(m_20185_(), m_20186_(), m_20189_());
            if (m_6688_() instanceof Player rider
                    && driveStep(rider.f_20902_, rider.f_20900_, jumpInput.getAsBoolean()))
                ModNetwork.sendBallista(ModNetwork.BallistaPacket.HOP);
        } else {
            tickLerp();
        }

        /* wheels roll with the ground speed, forward or back */
        Vec3 fwd = Vec3.m_82498_(0, m_146908_());
        // Signed distance along the heading, so wheels spin backward when reversing.
        double along = (m_20185_() - f_19854_) * fwd.f_82479_ + (m_20189_() - f_19856_) * fwd.f_82481_;
        wheel += (float) (along / WHEEL_RADIUS);

        State state = state();
        if ((state == State.RUNNING || state == State.RIDDEN)) {
            blade += 1.3f;
            if (!sounding) { sounding = true; DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> LawnmowerSound.start(this)); }
            if (f_19796_.m_188503_(3) == 0) {
                Vec3 side = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_).m_82490_(0.3);
                m_9236_().m_7106_(ParticleTypes.f_123762_,
                        m_20185_() + side.f_82479_, m_20186_() + 0.85, m_20189_() + side.f_82481_, 0, 0.03, 0);
            }
        } else if (state == State.BROKEN && f_19796_.m_188503_(2) == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123762_, m_20185_() + (f_19796_.m_188500_() - 0.5) * 0.6,
                    m_20186_() + 0.7, m_20189_() + (f_19796_.m_188500_() - 0.5) * 0.6, 0, 0.04, 0);
        }
    }

    /**
     * One client tick of steering and throttle from the rider's inputs. Returns whether a hop was
     * started, so the caller can tell the server.
     */
    public boolean driveStep(float forward, float strafe, boolean jump) {
        // Strafe is clamped to one, so steering never exceeds TURN degrees a tick; the sign
        // follows the strafe input.
        deltaYaw = -Mth.m_14036_(strafe, -1.0F, 1.0F) * TURN;
        m_146922_(m_146908_() + deltaYaw);

        /* speed eases toward the throttle */
        speed += (Mth.m_14036_(forward, -1.0F, 1.0F) * RIDE_SPEED - speed) * 0.3;
        Vec3 fwd = Vec3.m_82498_(0, m_146908_());
        Vec3 v = m_20184_();
        double vy = m_20096_() ? -0.08 : (v.f_82480_ - 0.08) * 0.98;

        if (hopWait > 0) hopWait--;
        // A hop needs a fresh press, ground under the wheels, the wait spent, and a ride that
        // allows hopping.
        boolean hop = jump && !jumpHeld && m_20096_() && hopWait == 0
                && state() == State.RIDDEN && jumps();
        jumpHeld = jump;
        if (hop) { vy = HOP_SPEED; hopWait = HOP_EVERY; }

        m_20334_(fwd.f_82479_ * speed, vy, fwd.f_82481_ * speed);
        m_6478_(MoverType.SELF, m_20184_());
        return hop;
    }

    /**
     * The server's side of a rider's hop: counts it and plays the sound.
     */
    public void hopKey(ServerPlayer sender) {
        // Only the current driver of a ridden, hop-enabled mower can make a hop count.
        if (m_213877_() || state() != State.RIDDEN || !jumps() || m_6688_() != sender) return;

        // ignore repeats arriving within a few ticks of the last hop
        long now = m_9236_().m_46467_();
        // Repeats within HOP_EVERY less two ticks are dropped; the starting value is low enough
        // that the first hop always passes without overflow.
        if (now - hopHeard < HOP_EVERY - 2) return;
        hopHeard = now;

        testHops++;
        m_5496_(ModSounds.MOWER_HOP.get(), 0.8f, 0.9f + f_19796_.m_188501_() * 0.2f);
    }

    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        lerpX = x; lerpY = y; lerpZ = z; lerpYRot = yRot;
        // At least one step, so tickLerp never divides by zero.
        lerpSteps = Math.max(1, steps);
    }

    private void tickLerp() {
        if (lerpSteps <= 0) return;
        double x = m_20185_() + (lerpX - m_20185_()) / lerpSteps;
        double y = m_20186_() + (lerpY - m_20186_()) / lerpSteps;
        double z = m_20189_() + (lerpZ - m_20189_()) / lerpSteps;
        // Wrapped difference so the yaw turns the short way round.
        m_146922_(m_146908_() + Mth.m_14177_(lerpYRot - m_146908_()) / lerpSteps);
        lerpSteps--;
        m_6034_(x, y, z);
    }

    public float wheel(float partialTick) { return Mth.m_14179_(partialTick, wheelO, wheel); }
    public float blade(float partialTick) { return Mth.m_14179_(partialTick, bladeO, blade); }

    /* ---------------------------------------------------------------- interaction */

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

        if (player.m_36341_()) {
            if (state() != State.IDLE) return InteractionResult.PASS;
            if (!m_9236_().f_46443_) pickUp(player);
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }

        if (state() != State.IDLE || m_20160_() || player.m_20159_())
            return InteractionResult.PASS;
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!player.m_20329_(this)) return InteractionResult.PASS;

        /* whether the ride may hop is read from the config when the ride starts */
        f_19804_.m_135381_(JUMPS, SZConfig.huntersMowerRideJump());
        setState(State.RIDDEN);
        rideTicks = 0;
        lastX = m_20185_();
        lastZ = m_20189_();
        f_19804_.m_135381_(RIDE, rideLength());
        player.m_5661_(line(rideLength()), true);
        m_5496_(ModSounds.MOWER_START.get(), 1f, 1.1f);
        m_146852_(GameEvent.f_268500_, player);
        return InteractionResult.CONSUME;
    }

    /** Removes the mower and gives its item back. */
    public void pickUp(Player player) {
        if (m_213877_()) return;
        ItemStack back = new ItemStack(ModItems.LAWNMOWER.get());
        // A creative player with one already in the inventory gets none back; otherwise a full
        // inventory drops the item at the player.
        if (player.m_150110_().f_35937_ && player.m_150109_().m_36063_(back)) {
            // a creative player who already holds one gets nothing
        } else if (!player.m_150109_().m_36054_(back)) {
            player.m_36176_(back, false);
        }
        m_5496_(SoundEvents.f_12011_, 1f, 0.8f);
        m_146852_(GameEvent.f_223707_, player);
        m_146870_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_213877_()) return false;
        // Only these two damage-type tags break it, and only on the server; other damage is
        // ignored.
        if (source.m_269533_(DamageTypeTags.f_268415_) || source.m_269533_(DamageTypeTags.f_268745_)) {
            if (!m_9236_().f_46443_) end();
            return true;
        }
        return false;
    }

    @Override public boolean m_6087_()         { return !m_213877_(); }
    public boolean m_271807_()                 { return false; }
    public boolean m_6094_()                   { return false; }
    public void m_7334_(Entity other)          { /* other entities do not shove it */ }
    public boolean m_6063_()                   { return false; }

    public ItemStack m_142340_() {
        return new ItemStack(ModItems.LAWNMOWER.get());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128344_("Facing", (byte) facing.m_122416_());
        tag.m_128344_("State", (byte) state().ordinal());
        tag.m_128405_("Run", run);
        tag.m_128347_("Travelled", travelled);
        tag.m_128405_("RideTicks", rideTicks);
        tag.m_128405_("Shudder", shudder);
        tag.m_128379_("Powered", powered);
        tag.m_128379_("Jumps", jumps());
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        facing = Direction.m_122407_(tag.m_128445_("Facing"));
        // Jumps is restored before the state so the step-height update sees both.
        f_19804_.m_135381_(JUMPS, tag.m_128471_("Jumps"));
        // The stored state is clamped into range, so a bad value still gives a valid state.
        setState(State.values()[Mth.m_14045_(tag.m_128445_("State"), 0, State.values().length - 1)]);
        run = tag.m_128451_("Run");
        travelled = tag.m_128459_("Travelled");
        rideTicks = tag.m_128451_("RideTicks");
        // A tag without a shudder count restarts the full countdown.
        shudder = tag.m_128441_("Shudder") ? tag.m_128451_("Shudder") : SHUDDER;
        powered = tag.m_128471_("Powered");
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}
