/*
 * Runs on the server as a heavy ballista that a rider can scope through to mark foes, that fires
 * itself on redstone rising edges, and that exposes its two bolt racks as a four-slot container.
 * Each server tick runs in a fixed order: first the wiring pass (neighbour output update, a
 * redstone shot or a turn toward a marked foe, chest feeding), then any due sculk-link deliveries,
 * then, only while someone scopes, the link count refresh and aim sampling. The scoper, aimed and
 * marked UUIDs are shared by scoping, sight sampling and redstone targeting, so a foe marked by
 * sight is what a later redstone pulse aims at.
 */
package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class NetheriteBallista extends Ballista implements WorldlyContainer, AnalogEntity {
    public static final float SPEED = 5f;
    public static final int HITS = 5;
    /**
     * Half-angle in degrees of the horizontal front arc used by shields; 70 on either side of the
     * facing gives a 140 degree arc.
     */
    public static final double SHIELD_SIDE = 70;
    /**
     * Elevation in degrees at or above which an incoming projectile counts as dropping from above
     * and is not shielded.
     */
    public static final double SHIELD_UP = 75;
    public static int testDeflected;
    /**
     * With SIGHT_EVERY at 2, aim must stay on one target for five sampled checks (10 ticks) before
     * the mark is placed.
     */
    public static final int MARK_AFTER = 10;
    public static final int SIGHT_EVERY = 2;

    /**
     * Synced so that the client-side sightRange, and through it crosshairRange, sees the server's
     * configured value.
     */
    private static final EntityDataAccessor<Integer> SIGHT_RANGE =
            SynchedEntityData.m_135353_(NetheriteBallista.class, EntityDataSerializers.f_135028_);
    public static final int DEFAULT_SIGHT_RANGE = 64;
    @Nullable private UUID scoper;
    @Nullable private UUID aimed;
    private int aimedTicks;
    @Nullable private UUID marked;
    public static final double AUTO_CONE = 1.5;
    public static final int AUTO_TURN_TICKS = 20;
    public static final int FEED_EVERY = 20;
    public static final int FEED_MAX = 8;
    public static int testAutoShots;
    @Nullable public static Vec3 testAutoDir;
    /**
     * Starts true so the first tick after spawn or load updates neighbouring output readers.
     */
    private boolean racksDirty = true;
    @Nullable private BallistaMenu.Halves slots;
    /**
     * Synced sculk link count; -2 is held whenever nobody scopes or the link setting is off.
     */
    private static final EntityDataAccessor<Integer> LINKS =
            SynchedEntityData.m_135353_(NetheriteBallista.class, EntityDataSerializers.f_135028_);
    public static final int SIGNAL_EVERY = 20;
    public static final int LINKS_EVERY = 20;
    public static final int MAX_DELIVERIES = 16;
    /**
     * Starting one interval in the past lets the very first signal pass the cooldown even at game
     * time 0: 0 - (-20) = 20.
     */
    private long lastSignal = -SIGNAL_EVERY;
    /**
     * Pending sculk-link arrivals, released by the tick once game time reaches each due time;
     * capped at MAX_DELIVERIES.
     */
    private final List<SculkLink.Delivery> deliveries = new ArrayList<>(2);

    public NetheriteBallista(EntityType<? extends NetheriteBallista> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(SIGHT_RANGE, DEFAULT_SIGHT_RANGE);
        this.f_19804_.m_135372_(LINKS, -2);
    }

    @Override
    protected boolean convergeKey() {
        return SZConfig.huntersSightConverge();
    }

    @Override
    public double crosshairRange() {
        return sightRange();
    }

    @Override
    public boolean showsPath() {
        return true;
    }

    /**
     * The client reads the synced value, while the server reads the config directly and the tick
     * copies that config value into the synced slot.
     */
    public int sightRange() {
        return this.m_9236_().f_46443_ ? this.f_19804_.m_135370_(SIGHT_RANGE) : SZConfig.huntersSightRange();
    }

    @Override
    public int rackSize() {
        // Each rack holds twice the configured base size, so a config of 8 gives 16 bolts per
        // side.
        return 2 * SZConfig.huntersBallistaRack();
    }

    @Override
    public int reloadTicks() {
        // Half the base reload, floored at one tick: 30 gives 15, while 1 gives 0 and is raised to
        // 1.
        return Math.max(1, SZConfig.huntersBallistaReloadTicks() / 2);
    }

    @Override
    public boolean accepts(ItemStack stack, int side) {
        // Side is ignored; any stack that BoltKind recognises is accepted.
        return BoltKind.of(stack) != null;
    }

    @Override
    public float damageFactor() {
        return SZConfig.huntersNetheriteDamageFactor();
    }

    @Override
    public float boltSpeed() {
        return testBoltSpeed > 0 ? testBoltSpeed : SPEED;
    }

    @Override
    public int hitsToBreak() {
        return HITS;
    }

    @Override
    public Item item() {
        return ModItems.NETHERITE_BALLISTA.get();
    }

    @Override
    protected Component title() {
        return Component.m_237115_("container.zenrovel.netherite_ballista");
    }

    public boolean scoping() {
        return this.scoper != null;
    }

    /**
     * True only if the entity is the stored scoper and is still a passenger; null always gives
     * false.
     */
    public boolean scoping(@Nullable Entity who) {
        return who != null && this.scoper != null && this.scoper.equals(who.m_20148_())
                && this.m_20363_(who);
    }

    /**
     * Does nothing when already in the requested state, and refuses to start scoping for a player
     * who is not riding. Either change clears aim tracking so marking restarts from zero, and
     * plays one of two sounds at the rider's eye position.
     */
    public void scope(Player rider, boolean on) {
        boolean now = scoping(rider);
        if (on == now) {
            return;
        }
        if (on && !this.m_20363_(rider)) {
            return;
        }
        this.scoper = on ? rider.m_20148_() : null;
        this.aimed = null;
        this.aimedTicks = 0;
        this.m_9236_().m_6263_(null, rider.m_20185_(), rider.m_20188_(), rider.m_20189_(),
                on ? SoundEvents.f_144231_ : SoundEvents.f_144232_, SoundSource.PLAYERS, 1f, 1f);
    }

    @Nullable
    public UUID marked() {
        return this.marked;
    }

    public void setMarked(@Nullable UUID marked) {
        this.marked = marked;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_ || this.m_213877_()) {
            return;
        }
        // Pushes the config range to clients every tick so a changed setting reaches them.
        this.f_19804_.m_135381_(SIGHT_RANGE, SZConfig.huntersSightRange());
        wiring();
        if (!this.deliveries.isEmpty() && this.m_9236_() instanceof ServerLevel server) {
            long now = server.m_46467_();
            Iterator<SculkLink.Delivery> it = this.deliveries.iterator();
            while (it.hasNext()) {
                var due = it.next();
                // Each due entry is unlinked before arrive runs; entries not yet due stay in the
                // list.
                if (now >= due.due()) {
                    it.remove();
                    SculkLink.arrive(server, due);
                }
            }
        }
        // Without a scoper the link count resets to -2 and no sight sampling happens.
        if (this.scoper == null) {
            if (this.f_19804_.m_135370_(LINKS) != -2) {
                this.f_19804_.m_135381_(LINKS, -2);
            }
            return;
        }
        // Adding the entity id staggers the refresh, so ballistas spawned together do not all
        // count links on the same tick.
        if ((this.f_19797_ + this.m_19879_()) % LINKS_EVERY == 0
                && this.m_9236_() instanceof ServerLevel server) {
            this.f_19804_.m_135381_(LINKS,
                    SZConfig.huntersSculkLink() ? SculkLink.count(server, this) : -2);
        }
        // Scope ends if the controlling passenger is not a player, is a different player, or has
        // died.
        if (!(this.m_146895_() instanceof Player rider) || !this.scoper.equals(rider.m_20148_())
                || !rider.m_6084_()) {
            this.scoper = null;
            this.aimed = null;
            return;
        }
        if ((this.f_19797_ + this.m_19879_()) % SIGHT_EVERY != 0) {
            return;
        }
        sight(rider);
    }

    public int links() {
        return this.f_19804_.m_135370_(LINKS);
    }

    /**
     * Limited to one use per SIGNAL_EVERY game ticks. A foe under the rider's crosshair is marked
     * for the configured time and remembered; otherwise the previous mark is reused only if that
     * entity still carries a mark. With no foe the rider gets an action-bar message.
     */
    public void signal(Player rider) {
        if (!SZConfig.huntersSculkLink() || !scoping(rider)
                || !(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        long now = server.m_46467_();
        if (now - lastSignal < SIGNAL_EVERY) {
            return;
        }
        this.lastSignal = now;
        LivingEntity foe = SightMarks.aimed(server, rider, sightRange());
        if (foe != null) {
            SightMarks.mark(foe, this, now + SZConfig.huntersSightMarkTicks(), rider);
            this.marked = foe.m_20148_();
        } else if (this.marked != null && server.m_8791_(this.marked) instanceof LivingEntity last
                && SightMarks.marked(last)) {
            foe = last;
        }
        if (foe == null) {
            rider.m_5661_(Component.m_237115_("zenrovel.link.no_foe"), true);
            return;
        }
        long until = SculkLink.markUntil(server);
        if (SculkLink.send(server, this, foe, until, rider) >= 0) {
            // Setting powered here means a redstone signal already present on the next wiring pass
            // is not seen as a rising edge, so it does not also fire.
            this.powered = true;
        }
    }

    /**
     * Deliveries beyond MAX_DELIVERIES are dropped without notice.
     */
    void deliver(SculkLink.Delivery d) {
        if (this.deliveries.size() < MAX_DELIVERIES) {
            this.deliveries.add(d);
        }
    }

    @Override
    protected boolean feedsFromChests() {
        return false;
    }

    private boolean powered;
    @Nullable private UUID autoTarget;
    private int autoTicks;

    /**
     * With the redstone setting off, power and auto-targeting are cleared, and chests feed only if
     * chest feeding is enabled; with it on, feeding runs every FEED_EVERY ticks regardless of that
     * setting.
     */
    private void wiring() {
        if (this.racksDirty) {
            this.racksDirty = false;
            this.m_9236_().m_46717_(this.m_20183_(), Blocks.f_50016_);
        }
        if (!SZConfig.huntersBallistaRedstone()) {
            this.powered = false;
            this.autoTarget = null;
            if (SZConfig.huntersChestFeed() && (this.f_19797_ + this.m_19879_()) % FEED_EVERY == 0) {
                Wiring.feed(this);
            }
            return;
        }
        boolean signal = signal();
        // Only a rising edge (on now, off before) with no turn in progress starts a shot, so
        // holding the signal on fires once.
        if (signal && !this.powered && this.autoTarget == null) {
            redstoneShot();
        }
        this.powered = signal;
        if (this.autoTarget != null) {
            turnToFoe();
        }
        if ((this.f_19797_ + this.m_19879_()) % FEED_EVERY == 0) {
            Wiring.feed(this);
        }
    }

    private boolean signal() {
        return Wiring.signal(this);
    }

    /**
     * While reloading, the pulse is lost because wiring still latches powered. A ridden ballista
     * never auto-aims and fires along its current aim; otherwise a reachable marked foe starts a
     * turn in place of an immediate shot.
     */
    private void redstoneShot() {
        if (reload() > 0) {
            return;
        }
        LivingEntity foe = this.m_20160_() ? null : markedFoe();
        if (foe == null) {
            autoFire();
            return;
        }
        this.autoTarget = foe.m_20148_();
        this.autoTicks = 0;
    }

    @Nullable
    private LivingEntity markedFoe() {
        // Needs a remembered UUID that resolves to a living entity SightMarks still marks.
        if (this.marked == null || !(this.m_9236_() instanceof ServerLevel server)
                || !(server.m_8791_(this.marked) instanceof LivingEntity foe)
                || !foe.m_6084_() || !SightMarks.marked(foe)) {
            return null;
        }
        // The rail point sits 0.7 above the entity's position; range is compared squared, so range
        // 64 allows up to 4096.
        Vec3 rail = this.m_20182_().m_82520_(0, 0.7, 0);
        Vec3 centre = centreOf(foe);
        double range = sightRange();
        if (rail.m_82557_(centre) > range * range) {
            return null;
        }
        // The muzzle is 0.9 blocks from the rail toward the foe, and the foe is rejected if the
        // bolt path from there stops before its centre.
        Vec3 muzzle = rail.m_82549_(centre.m_82546_(rail).m_82541_().m_82490_(0.9));
        return BoltPath.clip(this.m_9236_(), muzzle, centre, false).stopped() ? null : foe;
    }

    private static Vec3 centreOf(LivingEntity e) {
        return e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0);
    }

    /**
     * Called every tick while a target is held. Losing the target or gaining a rider fires at once
     * along the current aim. Otherwise it turns toward a lead point from BoltPath.aim, based on
     * the foe's velocity and bolt speed, and fires once aim is within AUTO_CONE degrees or after
     * AUTO_TURN_TICKS ticks, whichever comes first.
     */
    private void turnToFoe() {
        LivingEntity foe = (this.m_9236_() instanceof ServerLevel server
                && server.m_8791_(this.autoTarget) instanceof LivingEntity e && e.m_6084_()) ? e : null;
        if (foe == null || this.m_20160_()) {
            this.autoTarget = null;
            autoFire();
            return;
        }
        Vec3 rail = this.m_20182_().m_82520_(0, 0.7, 0);
        Vec3 centre = centreOf(foe);
        Vec3 muzzle = rail.m_82549_(centre.m_82546_(rail).m_82541_().m_82490_(0.9));
        Vec3 want = BoltPath.aim(muzzle, centre, BoltPath.velocity(foe), boltSpeed());
        float yaw = (float) (Mth.m_14136_(-want.f_82479_, want.f_82481_) * 57.2957763671875);
        float pitch = (float) (-Mth.m_14136_(want.f_82480_, want.m_165924_()) * 57.2957763671875);
        turnTowards(yaw, pitch);
        // Clamping the dot product to [-1, 1] keeps acos defined when rounding pushes a
        // unit-vector product slightly past 1.
        double off = Math.toDegrees(Math.acos(Mth.m_14008_(aim().m_82526_(want), -1, 1)));
        if (off <= AUTO_CONE || ++this.autoTicks >= AUTO_TURN_TICKS) {
            this.autoTarget = null;
            autoFire();
        }
    }

    private void autoFire() {
        // When fire returns null, nothing is flagged or counted.
        BallistaBolt bolt = fire(null);
        if (bolt != null) {
            bolt.setAuto(true);
            testAutoShots++;
            testAutoDir = aim();
        }
    }

    public void feed() {
        Wiring.feed(this);
    }

    @Override
    protected void racksChanged() {
        this.racksDirty = true;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        // Only on a destroying removal, server side, are neighbours updated so output readers see
        // the ballista gone.
        if (!this.m_9236_().f_46443_ && reason.m_146965_()) {
            this.m_9236_().m_46717_(this.m_20183_(), Blocks.f_50016_);
        }
    }

    @Override
    public int analog() {
        // Scales the combined bolt count of both racks against their total capacity; always zero
        // while redstone support is off.
        return SZConfig.huntersBallistaRedstone()
                ? AnalogEntity.fill(rack(0).m_41613_() + rack(1).m_41613_(), 2 * rackSize()) : 0;
    }

    /**
     * Created lazily on first container access and reused afterwards.
     */
    private BallistaMenu.Halves slots() {
        if (this.slots == null) {
            this.slots = new BallistaMenu.Halves(this);
        }
        return this.slots;
    }

    @Override
    public int m_6643_() {
        // Two slots per rack.
        return 2 + 2;
    }

    @Override
    public boolean m_7983_() {
        return rack(0).m_41619_() && rack(1).m_41619_();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slots().m_8020_(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        return slots().m_7407_(slot, count);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return slots().m_8016_(slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        slots().m_6836_(slot, stack);
    }

    @Override
    public int m_6893_() {
        return slots().m_6893_();
    }

    @Override
    public void m_6596_() {
        slots().m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        return false;
    }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        // Slots 0 and 1 map to rack 0, slots 2 and 3 to rack 1. Insertion also needs redstone
        // support on, the entity alive, the rack below capacity, and the slot below the smaller of
        // the stack's and the container's limits.
        int side = slot / 2;
        return SZConfig.huntersBallistaRedstone()
                && m_6084_()
                && slots().m_7013_(slot, stack)
                && rack(side).m_41613_() < rackSize()
                && slots().m_8020_(slot).m_41613_() < Math.min(stack.m_41741_(), m_6893_());
    }

    @Override
    public void m_6211_() {
        slots().m_6211_();
    }

    @Override
    public int[] m_7071_(Direction side) {
        // Every face exposes all four slots.
        return new int[] {0, 1, 2, 3};
    }

    @Override
    public boolean m_7155_(int slot, ItemStack stack, @Nullable Direction side) {
        return m_7013_(slot, stack);
    }

    @Override
    public boolean m_7157_(int slot, ItemStack stack, Direction side) {
        // Automation may insert but never extract.
        return false;
    }

    /**
     * Called every SIGHT_EVERY ticks. The same target as last check adds two ticks; reaching
     * MARK_AFTER marks it, and later checks keep re-marking while the aim holds. A different
     * target or none restarts the count at zero.
     */
    private void sight(Player rider) {
        LivingEntity target = SightMarks.aimed(this.m_9236_(), rider, sightRange());
        if (target != null && target.m_20148_().equals(this.aimed)) {
            this.aimedTicks += SIGHT_EVERY;
            if (this.aimedTicks >= MARK_AFTER) {
                SightMarks.mark(target, this,
                        this.m_9236_().m_46467_() + SZConfig.huntersSightMarkTicks(), rider);
                this.marked = target.m_20148_();
            }
            return;
        }
        this.aimed = target == null ? null : target.m_20148_();
        this.aimedTicks = 0;
    }

    @Override
    protected void m_20351_(Entity passenger) {
        super.m_20351_(passenger);
        // A dismounting scoper ends scoping and clears the pending aim.
        if (this.scoper != null && this.scoper.equals(passenger.m_20148_())) {
            this.scoper = null;
            this.aimed = null;
        }
    }

    @Override
    protected void arm(BallistaBolt bolt, @Nullable Player rider) {
        // A bolt is flagged sniper only when fired by the current scoping rider; a null rider
        // gives false.
        bolt.setSniper(scoping(rider));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Only the mark and the power latch persist, so scoper, aim tracking, auto target and
        // pending deliveries start empty after loading.
        super.m_7380_(tag);
        if (this.marked != null) {
            tag.m_128362_("Marked", this.marked);
        }
        tag.m_128379_("Powered", this.powered);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing tag clears any existing mark.
        this.marked = tag.m_128403_("Marked") ? tag.m_128342_("Marked") : null;
        this.powered = tag.m_128471_("Powered");
    }

    // True when a projectile flying along the given vector comes in within the front arc
    // and not from too steeply above.
    public boolean shields(Vec3 flight) {
        // Reversing the flight gives the direction the projectile came from.
        Vec3 from = flight.m_82490_(-1);
        double flat = from.m_165924_();
        // Near-vertical flight has no horizontal direction to compare, so it is never shielded.
        if (flat < 1e-4) {
            return false;
        }
        // For example, a projectile coming down at 80 degrees exceeds SHIELD_UP (75) and gets past
        // the shield.
        if (Math.toDegrees(Math.atan2(from.f_82480_, flat)) >= SHIELD_UP) {
            return false;
        }
        float yaw = this.m_146908_() * (float) (Math.PI / 180.0);
        // Horizontal facing vector from the yaw; dividing the dot product by the horizontal length
        // gives the cosine of the angle between facing and source.
        double ax = -Mth.m_14031_(yaw);
        double az = Mth.m_14089_(yaw);
        double cos = (from.f_82479_ * ax + from.f_82481_ * az) / flat;
        // cos 70 degrees is about 0.342, so a projectile from straight ahead (1) is blocked and
        // one from the side (0) is not.
        return cos >= Math.cos(Math.toRadians(SHIELD_SIDE));
    }
}
