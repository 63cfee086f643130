package com.zenrovel.fort.block;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.registry.ModBlockEntities;
import com.zenrovel.registry.ModSounds;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The resonator's state: its owner, its strike cooldown and its pending chime.
 *
 * With the signal option on it strikes while powered, stunning and pushing nearby zombies. With it
 * off it checks every ten ticks, rings on its own when zombies come in range, and keeps slowing
 * those that have learned about resonators.
 */
public class ResonatorBlockEntity extends BlockEntity {
    /** The purple dust of the chime rings, built once. */
    private static final DustParticleOptions DUST = new DustParticleOptions(new Vector3f(0.66f, 0.42f, 0.92f), 1.4f);

    /**
     * Not read anywhere in this class.
     */
    public static final double GROUND_KEEP = 0.546;

    /** Who placed it, or null. */
    @Nullable private UUID owner;

    /** Game tick from which it can strike or ring again. */
    private long nextStrike;

    /** Game tick of its pending chime, or -1. */
    private long chimeAt = -1L;

    /** Tick its pending scheduled block tick points at, or -1. */
    private long tickAt = -1L;

    /** Game tick the ring was last seen on the client; far in the past when never. */
    private long lastRing = -(1L << 62);

    public ResonatorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RESONATOR.get(), pos, state);
    }

    @Nullable public UUID owner() { return owner; }

    /** Sets the owner and saves. */
    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        m_6596_();
    }

    /** Ticks until it can strike again, or 0 while it is ready to. */
    public int cooldown() {
        // Clamped at 0, so a cooldown that has run out reads as ready rather than negative.
        return f_58857_ == null ? 0 : (int) Math.max(0L, nextStrike - f_58857_.m_46467_());
    }

    /** Restores a cooldown and owner, e.g. after the block was moved. */
    public void restore(int cooldown, @Nullable UUID owner) {
        this.owner = owner;
        // A negative cooldown is clamped to 0, which makes it ready at once.
        rest(Math.max(0, cooldown));
    }

    /** Which way the head faces. */
    public Direction facing() {
        // Falls back to north when the state is no longer a resonator, e.g. while the block is
        // being replaced.
        return m_58900_().m_60734_() instanceof ResonatorBlock ? m_58900_().m_61143_(ResonatorBlock.FACING) : Direction.NORTH;
    }

    /** Ticks since the last ring, for the renderer, or a negative number when no ring is showing. */
    public float sinceRing(float partialTick) {
        if (f_58857_ == null) return -1;
        // The far-past default of lastRing makes this huge, so a resonator that never rang shows
        // nothing.
        float since = f_58857_.m_46467_() - lastRing + partialTick;
        return since >= 0 && since < 30.0F ? since : -1;
    }

    /** How wound the spring is: 1 when ready, rising from 0 over the last 40 ticks of the cooldown. */
    public float cocked(float partialTick) {
        if (f_58857_ == null) return 1;
        float left = nextStrike - f_58857_.m_46467_() - partialTick;
        // Example: 20 ticks left gives 1 - 20/40 = 0.5; 40 or more left gives 0.
        return left <= 0 ? 1 : Math.max(0, 1 - left / 40.0F);
    }

    private void rest(int ticks) {
        // With no level yet the cooldown counts from tick 0, so it is already over once a loaded
        // world is past that tick.
        nextStrike = (f_58857_ != null ? f_58857_.m_46467_() : 0L) + ticks;
        m_6596_();
        // Sends a block update with the same state so clients receive the new nextStrike for the
        // spring animation.
        if (f_58857_ instanceof ServerLevel server) server.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    /**
     * Schedules the block's next tick {@code delay} ticks away, so it sleeps until something can
     * happen instead of waking every tick.
     */
    void schedule(ServerLevel level, int delay) {
        // At least one tick ahead, so a delay of 0 or less never schedules for the current tick.
        long at = level.m_46467_() + Math.max(1, delay);
        Block block = m_58900_().m_60734_();
        // The tick list holds at most one pending tick per position and block; tickAt is how this
        // entity knows when that tick falls.
        if (level.m_183326_().m_183582_(f_58858_, block)) {
            // a pending tick already covers it if it is early enough
            if (tickAt >= 0 && tickAt <= at) return;
            // the pending tick is too late: drop it and set the new one
            level.m_183326_().m_193234_(BoundingBox.m_162375_(f_58858_, f_58858_));
        }
        // The delay is recomputed from the clamped time, so it is never below 1.
        level.m_186460_(f_58858_, block, (int) (at - level.m_46467_()));
        tickAt = at;
    }

    /** Without the signal option, makes sure the ten-tick check is running. */
    void keepLooking(ServerLevel level) {
        Block block = m_58900_().m_60734_();
        // Does nothing if a tick is already pending, so calling it again never stacks ticks.
        if (SZConfig.fortResonatorSignal()
                || !(block instanceof ResonatorBlock) || level.m_183326_().m_183582_(f_58858_, block)) return;
        level.m_186460_(f_58858_, block, 10);
        // Kept in step with the scheduled tick so that schedule() can tell whether the pending one
        // is early enough.
        tickAt = level.m_46467_() + 10;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Ticks are only scheduled on the server; the client only renders.
        if (f_58857_ instanceof ServerLevel server) keepLooking(server);
    }

    /** The block was powered: strike now if ready, and wake again when the next chime or strike is due. */
    void signalOn(ServerLevel level) {
        if (!SZConfig.fortResonatorSignal()) return;
        long now = level.m_46467_();
        // A pending chime blocks a strike, so strikes are at least the two chime ticks apart even
        // with no cooldown.
        if (chimeAt < 0 && now >= nextStrike) strike(level);
        // Wakes for whichever comes first: the pending chime, or else the end of the cooldown.
        schedule(level, (int) Math.max(1, (chimeAt >= 0 ? chimeAt : nextStrike) - now));
    }

    /** The scheduled tick: plays a due chime, then strikes while powered (signal option) or rings
     *  and slows learned zombies on a ten-tick pulse, and schedules the next wake. */
    void onTick(ServerLevel level, BlockState state) {
        long now = level.m_46467_();
        // Cleared first, since this scheduled tick has now fired; schedule() below sets it again.
        tickAt = -1L;
        if (chimeAt >= 0 && now >= chimeAt) {
            chimeAt = -1L;
            chime(level);
        }
        long next; // the next tick worth waking for, or -1 to sleep until powered
        if (SZConfig.fortResonatorSignal()) {
            boolean powered = state.m_61143_(ResonatorBlock.POWERED);
            if (powered && chimeAt < 0 && now >= nextStrike) strike(level);
            // With no pending chime and no power, it schedules nothing and sleeps until signalOn
            // wakes it.
            next = chimeAt >= 0 ? chimeAt : powered ? nextStrike : -1L;
        } else {
            if (chimeAt < 0 && now >= nextStrike) ring(level);
            // Example: ticks 0, 20 and 40 pass, 10 and 30 do not, so learned zombies are slowed
            // every 20 ticks, well inside the 30-tick slowness.
            if (now / 10 % 2 == 0) slowLearned(level);         // every other pulse
            next = chimeAt >= 0 ? chimeAt : now + 10;          // 10-tick pulse
        }
        if (next >= 0) schedule(level, (int) Math.max(1, next - now));
    }

    private Vec3 centre() {
        return Vec3.m_82512_(f_58858_);
    }

    /** Fires a wave at the nearest zombies in range (up to 24), stunning and pushing them, and
     *  optionally resets block breaking nearby. The chime follows two ticks later. */
    public void strike(ServerLevel level) {
        rest(SZConfig.fortResonatorStrikeTicks());
        ResonatorBlock.testStrikes++;
        // Block event 1 reaches clients, where m_7531_ records the ring time for the renderer.
        level.m_7696_(f_58858_, m_58900_().m_60734_(), ResonatorBlock.EVENT_RING, 0);
        chimeAt = level.m_46467_() + 2;
        double range = SZConfig.fortResonatorWaveRange();
        Vec3 c = centre();
        // The box is only a coarse filter; the squared-distance test makes the range a sphere.
        List<Mob> near = level.m_6443_(Mob.class, new AABB(c, c).m_82400_(range),
                m -> ResonatorBlock.zombie(m) && m.m_6084_() && m.m_20238_(c) <= range * range);
        near.sort(Comparator.comparingDouble(m -> m.m_20238_(c))); // nearest first
        // Only the nearest 24 are hit, which caps the work done per strike.
        for (int i = 0; i < near.size() && i < 24; i++) {
            wave(level, near.get(i), c);
        }
        if (SZConfig.fortResonatorResetsBreaking()) {
            ResonatorBlock.testResets += BlockBreaker.resetNear(level, f_58858_, range + 2);
        }
    }

    /** One mob hit by the wave: stunned, pushed away horizontally (big ones take half, others less
     *  their knockback resistance), made to forget its block breaking, and taught a lesson. */
    private static void wave(ServerLevel level, Mob mob, Vec3 from) {
        if (StunnedEffect.stunAgain(mob, ResonatorBlock.stunTicks(mob))) ResonatorBlock.testStunned++;
        // Example: knockback resistance 0.3 gives a share of 0.7; resistance of 1 or more gives 0
        // and no push.
        double share = ResonatorBlock.big(mob) ? 0.5 : Math.max(0.0, 1.0 - mob.m_21133_(Attributes.f_22278_));
        double blocks = SZConfig.fortResonatorPushBlocks() * share;
        if (blocks > 0) {
            Vec3 away = mob.m_20182_().m_82546_(from).m_82542_(1, 0, 1);
            // With no horizontal offset the vector cannot be normalised, so the mob's own facing
            // is used instead.
            if (away.m_82556_() < 1.0E-4) { // right on the centre: push it backwards from where it faces
                away = Vec3.m_82498_(0, mob.m_146908_()).m_82542_(-1, 0, -1);
            }
            Vec3 v = away.m_82541_().m_82490_(blocks * 0.45399999999999996);
            // Upward speed is kept, but downward speed is zeroed so the push is not cut short.
            mob.m_20334_(v.f_82479_, Math.max(0, mob.m_20184_().f_82480_), v.f_82481_);
            // Marks the motion as changed so it is sent to the client.
            mob.f_19812_ = true;
            mob.f_19864_ = true;
            ResonatorBlock.testPushed++;
        }
        BlockBreaker.forget(mob);
        Lessons.met(mob, DefenceKind.RESONATOR);
    }

    /** Rings when zombies are in range: stuns up to 24 of them (not mutants) and chimes two ticks
     *  later. Returns whether anything was in range. */
    public boolean ring(ServerLevel level) {
        double range = SZConfig.fortResonatorRange();
        // Measured from the bottom centre of the block, unlike strike, which uses the centre of
        // the block.
        Vec3 foot = Vec3.m_82539_(f_58858_);
        // Half a block of padding so the box surely holds everything the distance test can accept.
        List<Mob> near = level.m_6443_(Mob.class, new AABB(foot, foot).m_82400_(range + 0.5),
                m -> ResonatorBlock.zombie(m) && m.m_20238_(foot) <= range * range);
        if (near.isEmpty()) return false;
        rest(SZConfig.fortResonatorCooldownTicks());
        ResonatorBlock.testRings++;
        int dazed = 0;
        for (Mob m : near) {
            // Mutants are skipped and do not count, and only mobs the stun takes hold on count
            // towards the 24.
            if (dazed >= 24) break;
            if (m instanceof MutantZombie) continue;
            if (StunnedEffect.stun(m, ResonatorBlock.dazeTicks(m))) {
                dazed++;
                ResonatorBlock.testDazed++;
                Lessons.met(m, DefenceKind.RESONATOR);
            }
        }
        level.m_7696_(f_58858_, m_58900_().m_60734_(), ResonatorBlock.EVENT_RING, 0);
        chimeAt = level.m_46467_() + 2;
        // The pending chime fires from this scheduled tick.
        schedule(level, 2);
        return true;
    }

    /** Slows (never stuns) up to 24 zombies in range that have learned about resonators. */
    private void slowLearned(ServerLevel level) {
        if (!Lessons.on()) return;
        double range = SZConfig.fortResonatorRange();
        Vec3 foot = Vec3.m_82539_(f_58858_);
        int n = 0;
        for (Mob m : level.m_6443_(Mob.class, new AABB(foot, foot).m_82400_(range + 0.5),
                m -> ResonatorBlock.zombie(m) && m.m_20238_(foot) <= range * range)) {
            // Zombies that have not learned do not count towards the 24.
            if (n >= 24) break;
            if (Lessons.level(m, DefenceKind.RESONATOR) <= 0) continue;
            // short, and refreshed on every pulse, so it wears off soon after leaving the range
            m.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 0, false, false));
            n++;
        }
    }

    /** The ring's sound and three rings of dust spreading out to the range. */
    private void chime(ServerLevel level) {
        ResonatorBlock.testChimes++;
        // Rings are drawn out to the range this mode actually used: the wave range for strikes,
        // the ring range otherwise.
        double range = SZConfig.fortResonatorSignal()
                ? SZConfig.fortResonatorWaveRange() : SZConfig.fortResonatorRange();
        Vec3 c = Vec3.m_82539_(f_58858_);
        level.m_6263_(null, c.f_82479_, c.f_82480_ + 0.8, c.f_82481_, ModSounds.RESONATOR_RING.get(), SoundSource.BLOCKS, 2.0f, 1.0f);
        level.m_6263_(null, c.f_82479_, c.f_82480_ + 0.8, c.f_82481_, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.5f, 0.8f);
        for (int r = 1; r <= 3; r++) {
            double radius = range * r / 3.0;
            // Example: 14, 20 and 26 points for the inner, middle and outer rings.
            int points = 8 + 6 * r;
            for (int i = 0; i < points; i++) {
                double a = Math.PI * 2 * i / points;
                level.m_8767_(DUST, c.f_82479_ + Math.cos(a) * radius, c.f_82480_ + 0.6, c.f_82481_ + Math.sin(a) * radius, 1, 0, 0.05, 0, 0);
            }
        }
    }

    // event 1 is a ring: the client notes its time for the renderer
    @Override
    public boolean m_7531_(int id, int param) {
        if (id == ResonatorBlock.EVENT_RING) {
            // Only the client records it; on the server lastRing is never set.
            if (f_58857_ != null && f_58857_.f_46443_) lastRing = f_58857_.m_46467_();
            return true;
        }
        return super.m_7531_(id, param);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        // nextStrike is a game tick, so a saved cooldown carries on after a reload. chimeAt and
        // tickAt are not saved.
        nextStrike = tag.m_128454_("NextStrike");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128356_("NextStrike", nextStrike);
    }

    @Override
    public CompoundTag m_5995_() {
        // Clients get only nextStrike; the owner is never sent.
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("NextStrike", nextStrike);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /** The block's box, stretched a little upwards. */
    @Override
    public AABB getRenderBoundingBox() {
        return new AABB(f_58858_).m_82363_(0, 0.3, 0);
    }
}
