package com.zenrovel.fort.block;

import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.hunter.Fright;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.registry.ModBlockEntities;
import com.zenrovel.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A watch-fire's memory: who kindled it, the day it was blessed, and how long the crowd around
 * it has been held. The blessing and the lit/tipped state live in the block's own properties.
 */
public class WatchFireBlockEntity extends BlockEntity {

    /** Points plotted for the flame ring. */
    public static final int RING_POINTS = 32;
    /** How long the ring stays shown after a hallowing, in ticks. */
    public static final int SHOW_TICKS = 60;
    public static final int LIGHT_EVERY = 20;
    /** How often the ring is redrawn while it is up, and how often the crowd is rescanned. */
    public static final int RING_EVERY = 10;

    /** How long a push scares a mob, in ticks. */
    public static final int FRIGHT_TICKS = 20;
    /** Most mobs followed at once. */
    public static final int NEAR_MAX = 24;
    /** Scanned wider than the ring itself, so a mob about to cross the line is already followed. */
    public static final int NEAR_MARGIN = 4;
    /** The outward speed a push brings a mob up to. */
    public static final double PUSH = 0.4;

    /** How long, in ticks, a pushed mob counts as held. */
    public static final int HOLD_MEMORY = 100;
    /** Mobs held at once that it takes for held time to build up. */
    public static final int TIP_COUNT = 3;
    /** Held time needed before the fire can be tipped. */
    public static final int TIP_HELD = 100;

    /** Damage a mob that has learned the fire takes now and then inside its ring. */
    public static final float LEARNED_BURN = 1.0f;

    public static int testPushes;
    public static int testBurns;
    public static int testTipped;
    public static int testHallowed;
    public static int testLearnedBurns;
    /** Ticks a server brazier has actually ticked. */
    public static int testTicks;

    @Nullable
    private UUID owner;
    private long blessedDay;
    /** How long the crowd has been held, raised or lowered on every scan. */
    private int heldTicks;
    /** Radius as last broadcast. */
    private int ring = 4;
    /** Hallow-by-click setting as last broadcast, sent together with the ring. */
    private boolean byClick = true;

    /** The crowd within reach, rescanned on a cadence and followed every tick. */
    private final List<Mob> near = new ArrayList<>();

    /** World time until which the flame ring is redrawn. */
    private long showRingUntil = Long.MIN_VALUE;
    /** Who the fire has pushed, and when — kept between ticks. Weak, so a gone mob drops out on its own. */
    private final Map<Mob, Long> pushed = new WeakHashMap<>();

    private int age;

    public WatchFireBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WATCH_FIRE.get(), pos, state);
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        this.m_6596_();
    }

    public long blessedDay() {
        return blessedDay;
    }

    public int heldTicks() {
        return heldTicks;
    }

    /**
     * The ring a server last broadcast — what a client draws.
     */
    public int ring() {
        return ring;
    }

    /**
     * Read off the broadcast on a client, live from the config on a server.
     */
    public boolean hallowByClick() {
        // Clients cannot read the server config, so they use the value from the last broadcast
        // instead.
        return f_58857_ != null && f_58857_.f_46443_ ? byClick : SZConfig.fortHallowByClick();
    }

    private BlockState state() {
        return this.m_58900_();
    }

    // --- Read off the block -------------------------------------------------------------

    /** Whether the block is burning. */
    public boolean lit() {
        BlockState s = state();
        return s.m_60734_() instanceof WatchFireBlock && s.m_61143_(WatchFireBlock.LIT);
    }

    /** Whether the block has been tipped over. */
    public boolean tipped() {
        BlockState s = state();
        return s.m_60734_() instanceof WatchFireBlock && s.m_61143_(WatchFireBlock.TIPPED);
    }

    public int blessing() {
        BlockState s = state();
        return s.m_60734_() instanceof WatchFireBlock ? s.m_61143_(WatchFireBlock.BLESSING).intValue() : 0;
    }

    public int radius() {
        return SZConfig.fortBlessingRadiusBase() + blessing();
    }

    public boolean guarding() {
        return lit() && !tipped() && blessing() > 0;
    }

    /**
     * Whether the fire is guarding and has been held long enough to be tipped.
     */
    public boolean tippable() {
        // A removed block entity is never tippable, even if its held time is still high.
        return !this.m_58901_() && guarding() && heldTicks >= TIP_HELD;
    }

    // --- The blessing -------------------------------------------------------------------

    /**
     * Set the blessing to level {@code lvl}, clamped to 0–3, as of {@code day}: the block's
     * property holds the level, this entity the day.
     */
    public void bless(int lvl, long day) {
        this.blessedDay = day;
        this.m_6596_();
        // The day is stored on both sides, but only a server changes the block property and
        // broadcasts.
        if (this.f_58857_ == null || this.f_58857_.f_46443_) return;
        BlockState s = state();
        if (s.m_60734_() instanceof WatchFireBlock) {
            // The level is clamped to 0–3 before it is written. Flag 3 updates neighbours and
            // sends the new state to clients.
            this.f_58857_.m_7731_(this.f_58858_, s.m_61124_(WatchFireBlock.BLESSING,
                    Math.max(0, Math.min(3, lvl))), 3);
        }
        sync();
    }

    /**
     * Broadcast the radius and click setting when either has changed. Server side only.
     */
    void sync() {
        if (this.f_58857_ == null || this.f_58857_.f_46443_) return;
        int r = radius();
        boolean click = SZConfig.fortHallowByClick();
        // A broadcast goes out only when the radius or the click setting has changed. Block flag 2
        // only sends the update to clients.
        if (r == ring && click == byClick) return;
        ring = r;
        byClick = click;
        this.m_6596_();
        this.f_58857_.m_7260_(this.f_58858_, state(), state(), 2);
    }

    /**
     * Bless the fire, show its ring, and tell the player how it stands.
     */
    public void hallow(int lvl, @Nullable Player by) {
        bless(lvl, ModDays.day(f_58857_));
        testHallowed++;
        showRing();
        BlockPos p = this.f_58858_;
        f_58857_.m_5594_(null, p, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.0f, 1.2f);
        f_58857_.m_5594_(null, p, SoundEvents.f_12404_, SoundSource.BLOCKS, 0.8f, 1.0f);
        f_58857_.m_142346_(by, GameEvent.f_157792_, p);

        if (by != null) {
            by.m_5661_(Component.m_237110_("zenrovel.brazier.hallowed",
                    WatchFireBlock.numeral(blessing()),
                    WatchFireBlock.nightsLeft(blessedDay, ModDays.day(f_58857_))), true);
        }
    }

    /** Draw a fresh flare ring. */
    public void showRing() {
        if (!(this.f_58857_ instanceof ServerLevel server)) return;
        // Show the radius this hallowing makes, not whatever was last broadcast.
        sync();
        // Using world time, not age, lets serverTick redraw the ring every RING_EVERY ticks until
        // this time has passed.
        showRingUntil = this.f_58857_.m_46467_() + SHOW_TICKS;
        ringFlames(server);
    }

    private void ringFlames(ServerLevel server) {
        int r = radius();
        double x = this.f_58858_.m_123341_() + 0.5D, y = this.f_58858_.m_123342_() + 0.2D, z = this.f_58858_.m_123343_() + 0.5D;
        for (int i = 0; i < RING_POINTS; i++) {
            double a = 2 * Math.PI * i / RING_POINTS;
            server.m_8767_(ParticleTypes.f_123745_, x + Math.cos(a) * r, y, z + Math.sin(a) * r,
                    1, 0.0, 0.05, 0.0, 0.0);
        }
    }

    /**
     * The fire was tipped: forget the held crowd. The blessing survives.
     */
    void tipped(@Nullable Entity by) {
        // The blessing lives in the block state and is not touched, so it lasts through a tip.
        heldTicks = 0;
        near.clear();
        pushed.clear();
        testTipped++;
        this.m_6596_();
    }

    // --- Server tick --------------------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState state, WatchFireBlockEntity fire) {
        if (!(level instanceof ServerLevel server)) return;
        testTicks++;
        fire.age++;

        // Once a second: let a spent blessing lapse, or broadcast a radius that moved.
        if (fire.age % 20 == 0) {
            // Once the day reaches blessedDay plus the configured number of nights, the blessing
            // drops to 0 and the day is kept. Returning skips the rest of this tick, ring pushes
            // included.
            if (ModDays.day(level) >= fire.blessedDay + SZConfig.fortBlessingNights()) {
                fire.bless(0, fire.blessedDay);
                return;
            }
            fire.sync();
        }

        // Redraw the ring while it is shown.
        if (level.m_46467_() <= fire.showRingUntil && fire.age % RING_EVERY == 0) fire.ringFlames(server);

        // Rare ambient crackle.
        if (level.f_46441_.m_188503_(80) == 0) {
            level.m_5594_(null, pos, ModSounds.BRAZIER_CRACKLE.get(), SoundSource.BLOCKS,
                    0.6f + level.f_46441_.m_188501_() * 0.3f, 0.9f + level.f_46441_.m_188501_() * 0.2f);
        }

        fire.ring(server);
    }

    private void ring(ServerLevel level) {
        long now = level.m_46467_();
        int radius = radius();
        double cx = this.f_58858_.m_123341_() + 0.5, cy = this.f_58858_.m_123342_(), cz = this.f_58858_.m_123343_() + 0.5;

        // The crowd is rescanned on a cadence, and the pushed mobs are remembered between scans.
        if (age % RING_EVERY == 0) {
            near.clear();
            double m = radius + NEAR_MARGIN;
            for (Mob mob : level.m_6443_(Mob.class, new AABB(cx - m, cy - 3, cz - m, cx + m, cy + 4, cz + m),
                    WatchFireBlock::plain)) {
                // Anything past NEAR_MAX in this scan is neither pushed nor burned until a later
                // scan happens to list it first.
                if (near.size() >= NEAR_MAX) break;
                near.add(mob);
            }
            // A pushed mob is forgotten once HOLD_MEMORY ticks have passed since its last push, or
            // once it is no longer alive. This scan is what lets held time drain after the crowd
            // breaks up.
            pushed.entrySet().removeIf(e -> now - e.getValue() > HOLD_MEMORY || !e.getKey().m_6084_());

            // Held time climbs by RING_EVERY on each scan that finds at least TIP_COUNT mobs still
            // remembered as pushed, and falls by the same step otherwise, never below zero. With
            // three mobs held, ten scans (100 ticks) bring it to TIP_HELD.
            heldTicks = pushed.size() >= TIP_COUNT ? heldTicks + RING_EVERY : Math.max(0, heldTicks - RING_EVERY);
        }
        if (near.isEmpty()) return;

        double r2 = (double) radius * radius;
        Vec3 centre = new Vec3(cx, cy, cz);
        for (Mob m : near) {
            double dx = m.m_20185_() - cx, dz = m.m_20189_() - cz;
            double d2 = dx * dx + dz * dz;
            // The push and the burn both use the flat distance from the centre against the current
            // radius, plus three blocks of height either way. A mob scanned inside the margin but
            // still outside the ring is skipped here.
            if (!m.m_6084_() || d2 >= r2 || Math.abs(m.m_20186_() - cy) > 3) continue;

            // A mob that has learned the fire takes a small burn now and then, and is only
            // pushed once it comes closer than its learned reach.
            int lesson = Lessons.level(m, DefenceKind.BRAZIER);
            if (lesson > 0) {
                // The entity id staggers the burn, so learned mobs take it on different ticks,
                // each about once a second. The count goes up only when the damage is actually
                // dealt.
                if ((age + m.m_19879_()) % 20 == 0 && m.m_6469_(level.m_269111_().m_269387_(), LEARNED_BURN)) testLearnedBurns++;
                // The learned reach is the radius scaled by the lesson factor. A learned mob
                // standing between that reach and the ring edge takes the burn but is not pushed.
                double inner = radius * Lessons.factor(DefenceKind.BRAZIER, lesson);
                if (d2 >= inner * inner) continue;
            }

            // Push radially off the fire, topping the outward speed up to PUSH.
            double d = Math.sqrt(d2);
            // A mob standing almost on the centre has no usable direction, so a random flat
            // heading is used. This also keeps the division from going by a near-zero distance.
            Vec3 out = d > 1.0E-3 ? new Vec3(dx / d, 0.0, dz / d)
                    : Vec3.m_82498_(0.0F, level.f_46441_.m_188501_() * 360.0F);

            Vec3 v = m.m_20184_();
            // Only the part of the velocity along "out" counts.
            double along = v.f_82479_ * out.f_82479_ + v.f_82481_ * out.f_82481_;
            // Only the outward speed is topped up, to exactly PUSH. A mob already moving out at
            // least that fast is left alone, and vertical speed is never changed.
            if (along < PUSH) {
                m.m_20334_(v.f_82479_ + out.f_82479_ * (PUSH - along), v.f_82480_, v.f_82481_ + out.f_82481_ * (PUSH - along));
                m.f_19864_ = true;
            }

            // Scare the mob away from the fire unless it already is.
            if (!Fright.is(m)) Fright.scare(m, centre, FRIGHT_TICKS);

            // Lessons.met is called only when a mob is first entered into the pushed memory. A mob
            // pushed again while still remembered only has its time refreshed.
            if (pushed.put(m, now) == null) {
                Lessons.met(m, DefenceKind.BRAZIER);
            }

            testPushes++;
        }
    }

    // --- NBT / sync ---------------------------------------------------------------------

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        blessedDay = tag.m_128454_("BlessedDay");
        heldTicks = tag.m_128451_("HeldTicks");
        // The ring and its click setting are read only when present.
        if (tag.m_128441_("Ring")) {
            ring = tag.m_128451_("Ring");
            byClick = tag.m_128471_("ByClick");
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128356_("BlessedDay", blessedDay);
        tag.m_128405_("HeldTicks", heldTicks);
        tag.m_128405_("Ring", ring);
        tag.m_128379_("ByClick", byClick);
    }

    /** What the client needs to draw the flare ring: its radius and the click setting. */
    @Override
    public CompoundTag m_5995_() {
        // This holds only what a client draws with. Owner, day and held time are kept out of the
        // update packet.
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Ring", ring);
        tag.m_128379_("ByClick", byClick);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /**
     * On a server, start from the current radius and click setting as soon as the chunk loads,
     * rather than whatever was saved.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            ring = radius();
            byClick = SZConfig.fortHallowByClick();
        }
    }

}
