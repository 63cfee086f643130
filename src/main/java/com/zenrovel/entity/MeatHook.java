package com.zenrovel.entity;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.registry.ModEntities;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * The butcher's chain hook ({@link ButcherZombie#hook()}). It flies out, hooks a victim and pulls it
 * toward the butcher tick by tick until the chop takes over, then reels back to the butcher's fist.
 */
public class MeatHook extends Projectile {

    /** Impact damage. */
    public static final float DAMAGE = 2f;
    /**
     * Launch speed in blocks per tick; gravity is subtracted from vertical motion every flying
     * tick.
     */
    public static final float SPEED = 1.5f;
    public static final float GRAVITY = 0.02f;
    private static final double DRAG = 0.99;
    /**
     * After this many flying ticks without a hit, the hook turns back even if still within range.
     */
    private static final int MAX_FLIGHT_TICKS = 16; // then reel in

    public enum State { FLYING, HOOKED, REELING }

    /** Top horizontal pull speed per tick. */
    public static final double PULL_SPEED = 0.7;
    /** Horizontal distance at which the pull stops and the chop takes over. */
    public static final double PULL_STOP = 1.6;
    /** Lift target above the butcher's feet. */
    private static final double DRAG_HEIGHT = 0.55;
    /**
     * Ticks without getting at least 0.2 blocks closer before the pull gives up; a lagging
     * player's lag ticks are added to it.
     */
    private static final int STUCK_TICKS = 8;
    private static final double REEL_SPEED = 1.3;
    private static final int MAX_REEL_TICKS = 40;
    /**
     * Ticks added to the victim's lag before the chop, so the last pulls have landed on its client
     * first.
     */
    private static final int CHOP_WAIT = 4;

    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.m_135353_(MeatHook.class, EntityDataSerializers.f_135027_);
    /**
     * Holds the hooked entity's id plus one, so 0 means nothing is hooked and id 0 is still
     * representable.
     */
    private static final EntityDataAccessor<Integer> DATA_HOOKED =
            SynchedEntityData.m_135353_(MeatHook.class, EntityDataSerializers.f_135028_);

    @Nullable
    private Entity hookedIn;
    private int stateTicks;
    /** Pull bookkeeping: the best (closest) distance reached and how long they fail to get closer. */
    private double bestDist;
    private int stuck;
    /** The pull speed sent per tick, a ring buffer indexed by stateTicks. */
    private final double[] sent = new double[16]; // MUST stay a power of two — the ring is indexed by mask

    public MeatHook(EntityType<? extends MeatHook> type, Level level) { super(type, level); }

    public MeatHook(Level level, ButcherZombie butcher) {
        this(ModEntities.MEAT_HOOK.get(), level);
        m_5602_(butcher);
        Vec3 fist = butcher.hookHandPos();
        m_7678_(fist.f_82479_, fist.f_82480_, fist.f_82481_, butcher.m_146908_(), 0.0f);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_STATE, (byte) State.FLYING.ordinal());
        f_19804_.m_135372_(DATA_HOOKED, 0);
    }

    public State getState() {
        // Clamped so a state byte outside the enum never throws on the client; it falls back to
        // the nearest state.
        return State.values()[Mth.m_14045_(f_19804_.m_135370_(DATA_STATE), 0, State.values().length - 1)];
    }

    private void setState(State state) {
        f_19804_.m_135381_(DATA_STATE, (byte) state.ordinal());
        // Every state change restarts the tick count that the flight, pull and reel limits are
        // measured against.
        stateTicks = 0;
    }

    @Nullable
    public Entity getHookedIn() { return hookedIn; }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (DATA_HOOKED.equals(key)) {
            int id = f_19804_.m_135370_(DATA_HOOKED);
            // Undoes the +1 offset; the entity lookup can return null if the client has not seen
            // the victim yet.
            hookedIn = id > 0 ? m_9236_().m_6815_(id - 1) : null;
        }
    }

    @Nullable
    public ButcherZombie butcher() {
        return m_19749_() instanceof ButcherZombie butcher ? butcher : null;
    }

    /** The point the chain visibly runs to: on a hooked victim, the side of its body facing the butcher. */
    public Vec3 renderPos(float pt) {
        Entity in = hookedIn;
        if (in != null && getState() == State.HOOKED) {
            double ex = Mth.m_14139_(pt, in.f_19854_, in.m_20185_());
            double ey = Mth.m_14139_(pt, in.f_19855_, in.m_20186_()) + in.m_20206_() * 0.6;
            double ez = Mth.m_14139_(pt, in.f_19856_, in.m_20189_());
            Entity butcher = m_19749_();
            Vec3 toward = butcher == null ? Vec3.f_82478_
                    : new Vec3(butcher.m_20185_() - ex, 0, butcher.m_20189_() - ez);
            // With the butcher directly above or below the victim there is no horizontal direction
            // to normalize, so the chain ends at the victim's centre.
            if (toward.m_82556_() < 1.0e-4) return new Vec3(ex, ey, ez);
            // Pushes the chain end half the victim's width plus 0.1 toward the butcher, onto the
            // near side of its body.
            return new Vec3(ex, ey, ez).m_82549_(toward.m_82541_().m_82490_(in.m_20205_() * 0.5 + 0.1));
        }
        return new Vec3(Mth.m_14139_(pt, f_19854_, m_20185_()), Mth.m_14139_(pt, f_19855_, m_20186_()),
                Mth.m_14139_(pt, f_19856_, m_20189_()));
    }

    @Override
    public boolean m_6783_(double distanceSqr) { return distanceSqr < 64 * 64; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        ButcherZombie butcher = butcher();
        // Only the server discards; the client keeps running the motion and waits for the removal
        // to arrive.
        if (!m_9236_().f_46443_ && (butcher == null || !butcher.m_6084_()
                || butcher.m_9236_() != m_9236_() || butcher.hook() != this)) {
            m_146870_(); // the butcher is gone or the hook is no longer his
            return;
        }
        stateTicks++;
        switch (getState()) {
            case FLYING -> fly(butcher);
            case HOOKED -> hold(butcher);
            case REELING -> reel(butcher);
            default -> { }
        }
    }

    private void fly(@Nullable ButcherZombie butcher) {
        Vec3 motion = m_20184_();
        if (!m_9236_().f_46443_) {
            HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
            if (hit.m_6662_() != HitResult.Type.MISS && !ForgeEventFactory.onProjectileImpact(this, hit)) {
                // Entity hits stop the hook on the (slightly inflated) hitbox surface.
                Vec3 at = hit instanceof EntityHitResult entityHit
                        ? entityHit.m_82443_().m_20191_().m_82400_(0.3)
                                .m_82371_(m_20182_(), m_20182_().m_82549_(motion)).orElse(m_20182_())
                        : hit.m_82450_();
                // Place the hook at the impact point before the hit handlers run, so a hooked
                // victim and the pull start from where it struck.
                m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
                m_6532_(hit);
                return;
            }
        }
        // Ballistic flight: move, then apply drag and gravity.
        m_6034_(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
        // Drag multiplies first, then gravity is subtracted: a vertical speed of 0 becomes -0.02,
        // then -0.0398.
        m_20334_(motion.f_82479_ * DRAG, motion.f_82480_ * DRAG - GRAVITY, motion.f_82481_ * DRAG);
        m_37283_();

        if (!m_9236_().f_46443_ && butcher != null) {
            if (m_20270_(butcher) > butcher.chainLength()) {
                // Past the chain's length the chain breaks and the hook is removed instead of
                // reeling back.
                snap();       // flew past the chain's length
            } else if (stateTicks > MAX_FLIGHT_TICKS || m_20270_(butcher) > butcher.hookRange() + 2) {
                reelIn();
            }
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Only living non-enemies other than the owner; on the server zombies and spared animals are skipped too.
        return entity instanceof LivingEntity
                && entity != m_19749_() && !(entity instanceof Enemy)
                && (m_9236_().f_46443_ || !(
                        ZombieMind.get(entity) != null
                        || spared(butcher(), entity)))
                && super.m_5603_(entity);
    }

    /**
     * Is this an animal the butcher leaves alone? Animals that aren't his prey; without a butcher,
     * every animal is spared.
     */
    public static boolean spared(@Nullable ButcherZombie butcher, Entity entity) {
        return entity instanceof Animal animal && (butcher == null || !butcher.isPrey(animal));
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        ButcherZombie butcher = butcher();
        if (!(hit.m_82443_() instanceof LivingEntity target) || butcher == null) {
            reelIn();
            return;
        }
        DamageSource source = m_269291_().m_269299_(this, butcher);
        // A blocked hit still deals damage so the shield reacts, but the hook never latches on.
        if (target.m_21275_(source)) {
            // Blocked: bounce back and reel in.
            target.m_6469_(source, DAMAGE);
            m_5496_(SoundEvents.f_11668_, 0.4f, 1.7f);
            // A small reversed bounce (15% of the incoming speed) before reeling back.
            m_20256_(m_20184_().m_82490_(-0.15));
            reelIn();
            return;
        }
        target.m_6469_(source, DAMAGE);
        m_5496_(SoundEvents.f_12514_, 1.0f, 0.7f);
        // One victim — one hook.
        if (!canPull(target) || isHeld(target, this)) {
            reelIn();
            return;
        }
        // A riding victim is dismounted first, otherwise the mount would absorb the pull.
        if (target.m_20159_()) target.m_8127_();
        this.hookedIn = target;
        f_19804_.m_135381_(DATA_HOOKED, target.m_19879_() + 1);
        setState(State.HOOKED);
        // Clearing the progress record and the ring so sums from an earlier victim never count as
        // in flight.
        bestDist = Double.MAX_VALUE;
        stuck = 0;
        Arrays.fill(sent, 0.0);
        butcher.onHooked();
        // First pull right away, on the hit tick.
        double dist = horizontalDist(butcher, target);
        // The hit tick has stateTicks 0, so the first pull goes into slot 0 of the ring.
        if (dist > PULL_STOP) sent[0] = pull(butcher, target, dist);
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        super.m_8060_(hit);
        m_5496_(SoundEvents.f_11744_, 1.0f, 0.8f);
        m_5496_(SoundEvents.f_12515_, 0.6f, 1.2f);
        m_20256_(Vec3.f_82478_);
        reelIn();
    }

    /** Can the butcher pull this victim at all? An alive, vulnerable living thing that is not a boss;
     *  a player only in a fair game (ButcherZombie.fairGame), anything else only if it is a mob. */
    public static boolean canPull(Entity victim) {
        return victim instanceof LivingEntity && victim.m_6084_() && !victim.m_20147_()
                && !victim.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)
                && (victim instanceof Player player ? ButcherZombie.fairGame(player) : victim instanceof Mob);
    }

    /** Does another hook hold this victim already? {@code except} — the asking hook itself. */
    public static boolean isHeld(Entity victim, @Nullable MeatHook except) {
        return !victim.m_9236_().m_6443_(MeatHook.class, victim.m_20191_().m_82400_(2),
                other -> other != except && other.getHookedIn() == victim).isEmpty();
    }

    private void hold(@Nullable ButcherZombie butcher) {
        Entity victim = hookedIn;
        if (victim == null) {
            if (!m_9236_().f_46443_) reelIn();
            return;
        }
        // Stick to the victim.
        m_6034_(victim.m_20185_(), victim.m_20227_(0.6), victim.m_20189_());
        m_20256_(Vec3.f_82478_);
        if (m_9236_().f_46443_ || butcher == null) return; // the pull runs only on the server
        if (!victim.m_6084_() || victim.m_9236_() != m_9236_() || !canPull(victim) || spared(butcher, victim)) {
            reelIn();
            return;
        }
        double dist = horizontalDist(butcher, victim);
        int lag = lagTicks(victim);
        // A lagging client hasn't applied the last {@code lag} pulls yet: count them as already travelled.
        double inFlight = 0;
        // Adds up the last lag pulls from the ring, e.g. lag 3 at tick 10 reads slots 9, 8 and 7.
        for (int i = 1; i <= lag; i++) inFlight += sent[(stateTicks - i) & (sent.length - 1)];
        double ahead = dist - inFlight;
        if (ahead <= PULL_STOP) {
            // Close enough: stop the victim and hand it over to the chop once the pulls have arrived.
            victim.m_20334_(0, Math.min(0, victim.m_20184_().f_82480_), 0);
            // Marks the victim's motion dirty so the stop is sent to its client.
            victim.f_19864_ = true;
            reelIn();
            if (victim instanceof LivingEntity living) {
                // The chop waits for the pulls still reaching the client plus CHOP_WAIT ticks.
                butcher.chopPulled(living, lag + CHOP_WAIT);
            }
            return;
        }
        // The chain length is checked in full 3D distance, unlike the horizontal pull distance.
        if (butcher.m_20270_(victim) > butcher.chainLength()) {
            snap();
            return;
        }
        // Progress only counts if the victim got at least 0.2 blocks closer than its best so far.
        if (dist < bestDist - 0.2) {
            bestDist = dist;
            stuck = 0;
        } else if (++stuck > STUCK_TICKS + lag) {
            reelIn(); // no progress toward the butcher
            return;
        }
        // Pulls stop after the tick budget, extended by the lag, or once a block blocks the line
        // to the butcher; either way the hook reels in.
        if (stateTicks <= maxPullTicks(butcher) + lag && chainClear(butcher, victim)) {
            sent[stateTicks & (sent.length - 1)] = pull(butcher, victim, ahead);
            // Chain sound on every third pull tick (1, 4, 7, ...), with a slightly random pitch.
            if (stateTicks % 3 == 1) {
                butcher.m_5496_(SoundEvents.f_11746_, 1.0f, 0.7f + f_19796_.m_188501_() * 0.3f);
            }
            return;
        }
        reelIn();
    }

    /** Sets the victim's motion for one tick: toward the butcher, slowed by knockback resistance, and
     *  lifted toward DRAG_HEIGHT above the butcher's feet. Returns the horizontal speed sent. */
    private double pull(ButcherZombie butcher, Entity victim, double dist) {
        double resistance = victim instanceof LivingEntity living
                ? Mth.m_14008_(living.m_21133_(Attributes.f_22278_), 0.0, 1.0) : 0.0;
        // Slows as the victim nears the stop distance; e.g. at 2.0 blocks speed is 0.6. Full
        // knockback resistance halves the cap from 0.7 to 0.35.
        double speed = Mth.m_14008_(dist - PULL_STOP + 0.2, 0.0, PULL_SPEED * (1.0 - 0.5 * resistance));
        Vec3 flat = new Vec3(butcher.m_20185_() - victim.m_20185_(), 0.0, butcher.m_20189_() - victim.m_20189_());
        flat = flat.m_82556_() < 1e-06 ? Vec3.f_82478_ : flat.m_82541_().m_82490_(speed);
        // Vertical speed is 35% of the height gap, held between -0.5 and 0.35, so a victim below
        // rises and one above sinks.
        double lift = Mth.m_14008_((butcher.m_20186_() + DRAG_HEIGHT - victim.m_20186_()) * 0.35, -0.5, 0.35);
        victim.m_20334_(flat.f_82479_, lift, flat.f_82481_);
        victim.f_19864_ = true;
        // Besides the dirty flag, the victim gets an impulse flag so the new motion counts as an
        // outside push.
        victim.f_19812_ = true;
        // Fall distance is reset each pull so being dragged through the air does no fall damage.
        victim.m_183634_();
        return speed;
    }

    /** Is the line between victim and butcher free of colliding blocks? */
    private boolean chainClear(ButcherZombie butcher, Entity victim) {
        Vec3 from = new Vec3(victim.m_20185_(), victim.m_20227_(0.5), victim.m_20189_());
        Vec3 to = new Vec3(butcher.m_20185_(), butcher.m_20227_(0.6), butcher.m_20189_());
        return m_9236_().m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    /** Horizontal distance between two entities. */
    private static double horizontalDist(Entity a, Entity b) {
        return Math.sqrt(Mth.m_144952_(a.m_20185_() - b.m_20185_())
                + Mth.m_144952_(a.m_20189_() - b.m_20189_()));
    }

    /** Ticks a player's client lags behind, from its ping; 0 for anything else. */
    private static int lagTicks(Entity victim) {
        // Ping in ms over 50 ms per tick, plus one, clamped to 1..15; e.g. 120 ms gives 3. The
        // upper bound fits inside the 16-slot ring.
        return victim instanceof ServerPlayer player ? Mth.m_14045_(Math.round(player.f_8943_ / 50f) + 1, 1, 15) : 0;
    }

    private static int maxPullTicks(ButcherZombie butcher) {
        // Ticks needed for the chain length at 0.35 blocks per tick, rounded up, plus 5 spare.
        return Mth.m_14165_(butcher.chainLength() / 0.35) + 5;
    }

    /** Lets go of the victim and starts reeling back to the butcher. */
    public void reelIn() {
        // Guard keeps the let-go callback and sound from running twice when several paths reel in
        // on one tick.
        if (getState() == State.REELING) return;
        hookedIn = null;
        f_19804_.m_135381_(DATA_HOOKED, 0);
        setState(State.REELING);
        ButcherZombie butcher = butcher();
        if (butcher != null) {
            butcher.onHookLetGo();
            butcher.m_5496_(SoundEvents.f_11743_, 1.0f, 0.8f);
        }
    }

    private void reel(@Nullable ButcherZombie butcher) {
        // Set every reeling tick; the hook moves by position directly, ignoring block collisions.
        f_19794_ = true; // flies back through walls
        if (butcher == null) {
            if (!m_9236_().f_46443_) m_146870_();
            return;
        }
        Vec3 fist = butcher.hookHandPos();
        Vec3 to = fist.m_82546_(m_20182_());
        // The server removes the hook within 1.6 blocks of the fist or after MAX_REEL_TICKS; the
        // time limit is server-side only.
        if (to.m_82553_() <= 1.6 || (!m_9236_().f_46443_ && stateTicks > MAX_REEL_TICKS)) {
            if (!m_9236_().f_46443_) m_146870_(); // back in the fist, or reeling took too long
            else m_20256_(Vec3.f_82478_);        // the client waits for the server to remove it
            return;
        }
        Vec3 v = to.m_82541_().m_82490_(REEL_SPEED);
        m_20256_(v);
        m_6034_(m_20185_() + v.f_82479_, m_20186_() + v.f_82480_, m_20189_() + v.f_82481_);
    }

    /** The chain breaks: sound and chain particles on the server, then the hook is removed. */
    public void snap() {
        if (m_9236_() instanceof ServerLevel level) {
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11794_, SoundSource.HOSTILE, 1.0f,
                    0.8f);
            ItemStack stack = new ItemStack(Items.f_42026_);
            level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, stack), m_20185_(), m_20186_(), m_20189_(),
                    8, 0.2, 0.2, 0.2, 0.05);
        }
        m_146870_();
    }
}
