package com.zenrovel.entity;

import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A mutant head hung on a block. An empty-hand click turns it, a fresh redstone signal makes it
 * roar, and it breaks when the block it hangs from goes.
 */
public class MutantHeadEntity extends Entity
{
    private static final EntityDataAccessor<Float> YAW =
            SynchedEntityData.m_135353_(MutantHeadEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> WALL =
            SynchedEntityData.m_135353_(MutantHeadEntity.class, EntityDataSerializers.f_135035_);

    /** Entity event id that starts the roar motion on clients. */
    public static final byte ROAR_EVENT = 61;

    public static final int    ROAR_TICKS = 30;
    /** Minimum game ticks between roars. */
    public static final int ROAR_GAP   = 20;
    /**
     * Ticks between redstone polls; with ROAR_GAP at 20, at most one roar per 20 game ticks even
     * though signal changes are seen within 4.
     */
    public static final int    CHECK      = 4;
    /** How often the head checks whether the wall is still under it. */
    public static final int SUPPORT_CHECK = 20;

    /** How far one click turns it — a sixteenth of a turn. */
    public static final float STEP = 22.5F;

    public static int roars;

    private BlockPos support = BlockPos.f_121853_;
    private boolean powered;
    /**
     * Starts far in the past so the first roar is never held back by ROAR_GAP; halving keeps "now
     * - lastRoar" from overflowing a long.
     */
    private long    lastRoar  = Long.MIN_VALUE / 2;
    /** Client-only — counts the roar down so the animation has somewhere to go. */
    public  int     roarTicks;

    public MutantHeadEntity(EntityType<? extends MutantHeadEntity> type, Level level)
    {
        super(type, level);
        // Set so the head is not pushed by other entities.
        this.f_19850_ = true;
        // No gravity, so it stays hung where placed.
        m_20242_(true);
    }

    protected void m_8097_()
    {
        f_19804_.m_135372_(YAW,  0F);
        f_19804_.m_135372_(WALL, false);
    }

    // ── mounting ────────────────────────────────────────────────────────────────

    /**
     * Put it at the given position and facing; {@code onWall} marks a wall mount and {@code on}
     * is the block it hangs from.
     */
    public void place(double x, double y, double z, float yaw, boolean onWall, BlockPos on)
    {
        m_7678_(x, y, z, yaw, 0.0F);
        f_19804_.m_135381_(YAW,  Mth.m_14177_(yaw));
        f_19804_.m_135381_(WALL, onWall);
        // Stored as an immutable copy so later changes to the caller's position cannot move the
        // support.
        support = on.m_7949_();
        // Seeds the edge detector with the current signal so a head placed on a powered block does
        // not roar at once.
        powered = signal();
    }

    public float yaw()    { return f_19804_.m_135370_(YAW); }
    public boolean onWall()  { return f_19804_.m_135370_(WALL); }
    public BlockPos support() { return support; }

    // ── ticking ─────────────────────────────────────────────────────────────────

    @Override
    public void m_8119_()
    {
        super.m_8119_();

        // Clients only count the animation down; support checks, roars and drops run on the server
        // alone.
        if (m_9236_().f_46443_)
        {
            if (roarTicks > 0) roarTicks--;
            return;
        }

        // The head is bolted to a wall. If the wall goes, so does the head.
        if (f_19797_ % SUPPORT_CHECK == 0 && !supported())
        {
            drop(true);
            return;
        }

        // Roar on a rising redstone edge, no more often than ROAR_GAP allows.
        if (f_19797_ % CHECK == 0)
        {
            boolean on = signal();
            // Fires only on a rising edge: powered holds the level seen at the last check, so a
            // held signal roars once until it drops and comes back.
            if (on && !powered && m_9236_().m_46467_() - lastRoar >= ROAR_GAP)
                roar((ServerLevel) m_9236_());
            // Updated on every check, roar or not, so a signal that rises inside the ROAR_GAP
            // window is used up rather than roaring later.
            powered = on;
        }
    }

    /** Whether the head's own cell or the block it hangs from is powered. */
    private boolean signal()
    {
        Level level = m_9236_();
        BlockPos cell = m_20183_();
        // The support is only read when its chunk is loaded, so a head at a chunk edge does not
        // force a load.
        return level.m_276867_(cell) || (level.m_46749_(support) && level.m_276867_(support));
    }

    /**
     * Whether the wall is still under it. An unloaded support counts as supported.
     */
    public boolean supported()
    {
        // Unloaded counts as supported so a head is never dropped just because the chunk behind it
        // is not loaded.
        if (!m_9236_().m_46749_(support)) return true;
        return !m_9236_().m_8055_(support).m_60812_(m_9236_(), support).m_83281_();
    }

    private void roar(ServerLevel level)
    {
        roars++;
        // Uses level game time, not the entity's tick count, so the gap holds across saves via the
        // LastRoar tag.
        lastRoar = level.m_46467_();
        level.m_7605_(this, ROAR_EVENT);

        m_5496_(ModSounds.MUTANT_HEAD_ROAR.get(), 2.0F, 1.0F);

        // Out where the mouth is, not in the middle of the block it's mounted on.
        Vec3 face = m_20182_().m_82549_(Vec3.m_82498_(0, yaw()).m_82490_(0.4)).m_82520_(0, 0.3, 0);
        level.m_8767_(ParticleTypes.f_123759_, face.f_82479_, face.f_82480_, face.f_82481_, 6, 0.12, 0.08, 0.12, 0.03);
    }

    @Override
    public void m_7822_(byte id)
    {
        // Clients start the animation here, with ROAR_TICKS of 30 counted down in the client tick.
        if (id == ROAR_EVENT) roarTicks = ROAR_TICKS;
        else super.m_7822_(id);
    }

    // ── interaction ─────────────────────────────────────────────────────────────

    public InteractionResult m_6096_(Player player, InteractionHand hand)
    {
        // Only the empty hand turns it, and only when it isn't on a wall.
        if (!player.m_21120_(hand).m_41619_() || onWall()) return InteractionResult.PASS;

        if (!m_9236_().f_46443_)
        {
            // Wrapped to -180..180, so sixteen clicks of 22.5 bring it back to where it started.
            float yaw = Mth.m_14177_(yaw() + STEP);
            f_19804_.m_135381_(YAW, yaw);
            m_146922_(yaw);
            m_5496_(SoundEvents.f_11710_, 0.8F, 0.9F);
        }
        // Reports success on the client and consume on the server, so the hand swings once.
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount)
    {
        if (m_6673_(source) || m_213877_()) return false;

        // Damage of this tag smashes it and drops the item.
        if (source.m_269533_(DamageTypeTags.f_268415_))
        {
            if (!m_9236_().f_46443_) drop(true);
            return true;
        }

        // A player's own hit breaks it; creative players get no item.
        if (source.m_7640_() instanceof Player attacker && source.m_7639_() == attacker)
        {
            // Creative abilities mean no item is dropped.
            if (!m_9236_().f_46443_) drop(!attacker.m_150110_().f_35937_);
            return true;
        }

        return false;
    }

    /** Smash it. Spawns the item (unless that's off) and plays the break sound. */
    public void drop(boolean giveItem)
    {
        // Guards against a second drop when damage and a failed support check land in the same
        // tick.
        if (m_213877_()) return;
        // Respects the entity-drops game rule; the break sound still plays when it is off.
        if (giveItem && m_9236_().m_46469_().m_46207_(GameRules.f_46137_))
            m_5552_(new ItemStack(ModItems.MUTANT_HEAD.get()), 0.2F);
        m_5496_(SoundEvents.f_11708_, 1.0F, 0.8F);
        m_146870_();
    }

    @Override public boolean m_6087_()   { return !m_213877_(); }
    public boolean m_271807_()   { return false; }

    public boolean m_6094_() { return false; }
    public void m_7334_(Entity entity) {}
    public boolean m_6063_() { return false; }

    public ItemStack m_142340_() { return new ItemStack(ModItems.MUTANT_HEAD.get()); }

    // ── nbt ───────────────────────────────────────────────────────────────────

    protected void m_7380_(CompoundTag tag)
    {
        tag.m_128350_("Yaw", yaw());
        tag.m_128379_("OnWall", onWall());
        tag.m_128356_("Support", support.m_121878_());
        tag.m_128379_("Powered", powered);
        tag.m_128356_("LastRoar", lastRoar);
    }

    protected void m_7378_(CompoundTag tag)
    {
        f_19804_.m_135381_(YAW, tag.m_128457_("Yaw"));
        f_19804_.m_135381_(WALL, tag.m_128471_("OnWall"));
        // Older saves lack Support; the block under the head stands in for it.
        support         = tag.m_128441_("Support") ? BlockPos.m_122022_(tag.m_128454_("Support")) : m_20183_().m_7495_();
        powered         = tag.m_128471_("Powered");
        // No saved LastRoar means no roar has happened yet, matching a fresh head.
        lastRoar        = tag.m_128441_("LastRoar") ? tag.m_128454_("LastRoar") : Long.MIN_VALUE / 2;
    }
}
