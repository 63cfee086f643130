package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Hearing;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A hunter's arrow: the kind lives in a synced byte and decides what the arrow does when it
 * lands, strikes a mob, or flies.
 */
public class HunterArrow extends AbstractArrow {

    /**
     * Synced so clients see the kind too, e.g. for the torch arrow's flame particles.
     */
    private static final EntityDataAccessor<Byte> KIND = SynchedEntityData.m_135353_(HunterArrow.class, EntityDataSerializers.f_135027_);

    /** Calls a DECOY gives — the first on impact, the rest spaced out after it lands. */
    public static final int CALLS = 3;
    /** Ticks between the follow-up calls. */
    public static final int CALL_EVERY = 40;
    /** Seconds a burning FIRE arrow sets the mob it hits on fire. */
    public static final int BURN_SECONDS = 8;

    /** Running count of every decoy call made. */
    public static int testCalls;

    private int calls;
    private int callWait;

    public HunterArrow(EntityType<? extends HunterArrow> type, Level level) {
        super(type, level);
    }

    /** Shot by {@code shooter}. */
    private HunterArrow(LivingEntity shooter, Level level) {
        super(ModEntities.HUNTER_ARROW.get(), shooter, level);
    }

    /** No shooter: dispensers, and anything else that fires without an owner. */
    private HunterArrow(double x, double y, double z, Level level) {
        super(ModEntities.HUNTER_ARROW.get(), x, y, z, level);
    }

    // -- creation ---------------------------------------------------------------------------

    /** An arrow shot from {@code shooter}'s bow. */
    public static HunterArrow shot(Level level, LivingEntity shooter, ArrowKind kind) {
        HunterArrow arrow = new HunterArrow(shooter, level);
        arrow.setKind(kind);
        return arrow;
    }

    /** An arrow with no shooter, placed at the given position. */
    public static HunterArrow at(Level level, double x, double y, double z, ArrowKind kind) {
        HunterArrow arrow = new HunterArrow(x, y, z, level);
        arrow.setKind(kind);
        return arrow;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // 0 is the default until setKind runs; loaded or client-side arrows take whatever kind
        // byId maps 0 to.
        f_19804_.m_135372_(KIND, (byte) 0);
    }

    public ArrowKind kind() {
        return ArrowKind.byId(f_19804_.m_135370_(KIND));
    }

    /**
     * Called only right after construction, so damage and pierce are bumped once per arrow.
     */
    private void setKind(ArrowKind kind) {
        f_19804_.m_135381_(KIND, kind.id());
        if (kind == ArrowKind.PIERCING) {
            // Hits harder and pierces at least one mob.
            m_36781_(m_36789_() * 1.25);
            // Keeps any higher pierce level already set and raises 0 to 1.
            m_36767_((byte) Math.max(1, m_36796_()));
        } else if (kind == ArrowKind.FIRE) {
            // Fire arrows leave the bow already burning.
            m_20254_(100);
        }
    }

    /** Decoy calls made so far. */
    public int calls() {
        return calls;
    }

    @Override
    protected ItemStack m_7941_() {
        // Picked back up as the item of its own kind.
        return new ItemStack(kind().item());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            // Client-only visuals: on about one tick in three, a flight particle while the torch
            // arrow is airborne.
            if (kind() == ArrowKind.TORCH && !f_36703_ && f_19796_.m_188503_(3) == 0) {
                m_9236_().m_7106_(ParticleTypes.f_175834_, m_20185_(), m_20186_(), m_20189_(), 0.0D, 0.01D, 0.0D);
            }
            return;
        }
        // A landed decoy keeps calling until it has used all its calls.
        if (kind() == ArrowKind.DECOY && f_36703_ && calls > 0 && calls < CALLS && --callWait <= 0) {
            call(m_20182_());
        }
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        // The super call may discard the arrow, hence the removal check after it.
        super.m_8060_(hit);
        if (m_9236_().f_46443_ || m_213877_()) {
            // A removed arrow does nothing more.
            return;
        }
        switch (kind()) {
            case DECOY -> {
                // Set on every block hit, so a decoy stays put even after bouncing.
                f_36705_ = Pickup.DISALLOWED; // a decoy can't be picked back up
                // Only the first landing makes the impact call; later ticks handle the rest.
                if (calls == 0) {
                    call(m_20182_());
                }
            }
            case FIRE -> {
                // Only a still-burning arrow lights the block.
                if (m_6060_()) {
                    light(hit);
                    m_146870_();
                }
            }
            case TORCH -> {
                // The torch needs a block face to stand on; otherwise it just drops.
                if (!placeTorch(hit)) {
                    dropTorch();
                }
                // The torch arrow is always consumed on a block, placed or dropped.
                m_146870_();
            }
            default -> { }
        }
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        if (m_9236_().f_46443_) {
            return;
        }
        // A torch arrow that broke on an entity while still moving drops its torch.
        if (kind() == ArrowKind.TORCH && m_213877_() && m_20184_().m_82556_() >= 1.0E-7D) {
            dropTorch();
        }
    }

    @Override
    protected void m_7761_(LivingEntity struck) {
        super.m_7761_(struck);
        if (m_9236_().f_46443_) {
            return;
        }
        if (kind() == ArrowKind.FIRE && m_6060_()) {
            // BURN_SECONDS is in seconds, unlike the 100 in setKind, which is in ticks.
            struck.m_20254_(BURN_SECONDS);
        } else if (kind() == ArrowKind.DECOY && calls < CALLS) {
            // A decoy that hits a mob calls once from it and is spent.
            call(struck.m_20182_());
            // Jumping to CALLS ends the follow-up calls from tick.
            calls = CALLS;
        }
    }

    // -- the calls -----------------------------------------------------------------------

    private void call(Vec3 at) {
        // Counted before the server check, so calls and testCalls rise even if there is no
        // ServerLevel.
        calls++;
        testCalls++;
        // Restarts the wait before the next follow-up call.
        callWait = CALL_EVERY;
        if (!(m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // Lets mobs within the decoy range hear the call.
        if (SZConfig.HEARING.get()) {
            Hearing.emit(server, at, SZConfig.huntersDecoyRange(), this);
        }
        // Three rising particles above the decoy.
        for (int ring = 0; ring < 3; ring++) {
            server.m_8767_(ParticleTypes.f_123758_,
                    at.f_82479_ + (f_19796_.m_188500_() - 0.5D) * 0.6D,
                    at.f_82480_ + 0.5D + ring * 0.25D,
                    at.f_82481_ + (f_19796_.m_188500_() - 0.5D) * 0.6D,
                    0, f_19796_.m_188503_(25) / 24.0D, 0.0D, 0.0D, 1.0D);
        }
        // The ring must not hear itself.
        Hearing.muted++;
        try {
            server.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, ModSounds.DECOY_RING.get(), SoundSource.PLAYERS,
                    2.0F, 0.9F + calls * 0.1F);
        } finally {
            Hearing.muted--;
        }
    }

    private void light(BlockHitResult hit) {
        Direction face = hit.m_82434_();
        // Fire goes in the block next to the face that was hit, not in the hit block.
        BlockPos at = hit.m_82425_().m_121945_(face);
        if (!BaseFireBlock.m_49255_(m_9236_(), at, face) || !HunterRules.mayPlace(m_9236_(), at, m_19749_(), face)) {
            return;
        }
        // 11: update neighbours and clients immediately.
        m_9236_().m_7731_(at, BaseFireBlock.m_49245_(m_9236_(), at), 11);
        m_9236_().m_5594_(null, at, SoundEvents.f_11874_, SoundSource.BLOCKS, 0.6F, 1.2F);
    }

    /**
     * Returns false without placing anything, so the caller drops the torch instead.
     */
    private boolean placeTorch(BlockHitResult hit) {
        Direction face = hit.m_82434_();
        // Torches can't hang from a block's underside.
        if (face == Direction.DOWN) {
            return false;
        }
        BlockPos at = hit.m_82425_().m_121945_(face);
        // A top-face hit gives a standing torch; a side hit gives a wall torch facing away from
        // that side.
        BlockState torch = face == Direction.UP
                ? Blocks.f_50081_.m_49966_()
                : Blocks.f_50082_.m_49966_().m_61124_(WallTorchBlock.f_58119_, face);
        if (!(m_9236_() instanceof ServerLevel server) || !HunterRules.mayPlace(server, at, m_19749_(), face)) {
            return false;
        }
        // The spot must be replaceable, hold no fluid, and be able to support the torch.
        if (!server.m_8055_(at).m_247087_() || !server.m_6425_(at).m_76178_() || !torch.m_60710_(server, at)) {
            return false;
        }
        server.m_7731_(at, torch, 11);
        server.m_5594_(null, at, SoundEvents.f_12635_, SoundSource.BLOCKS, 1.0F, 1.0F);
        return true;
    }

    private void dropTorch() {
        m_5552_(new ItemStack(Items.f_42000_), 0.1F);
    }

    // -- nbt -----------------------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128344_("Kind", kind().id());
        tag.m_128405_("Calls", calls);
        tag.m_128405_("CallWait", callWait);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Only the kind is restored; the pierce and damage bonuses come from the saved
        // AbstractArrow fields.
        f_19804_.m_135381_(KIND, tag.m_128445_("Kind"));
        calls = tag.m_128451_("Calls");
        callWait = tag.m_128451_("CallWait");
    }
}
