package com.zenrovel.fort.block;

import com.zenrovel.registry.ModBlockEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The bear trap's memory: who set it, whom it holds and until when,
 * and a sapper's claim on it ({@link #ownDay} is -1 while unclaimed).
 */
public class BearTrapBlockEntity extends BlockEntity {
    /** The planter, blamed for the bite. */
    @Nullable
    private UUID owner;
    /** Who is held, or null. */
    @Nullable
    private UUID caught;
    /** When the hold expires. */
    private long holdUntil;
    /** The sapper who claimed the trap, or null. */
    @Nullable
    private UUID sapper;
    /** The day of the claim, -1 while unclaimed. */
    private long ownDay = -1;

    /** Test counter: ticks run while holding. */
    public static int testTicks;

    public BearTrapBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BEAR_TRAP.get(), pos, state);
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        m_6596_();
    }

    /** Whom the jaws hold, or null. */
    @Nullable
    public UUID caught() {
        return caught;
    }

    /** When the current hold lets go; meaningless with nothing held. */
    public long holdUntil() {
        return holdUntil;
    }

    /** The cache sapper who claimed it, or null. */
    @Nullable
    public UUID sapper() {
        return sapper;
    }

    /** The day of the claim, -1 while unclaimed. */
    public long ownDay() {
        return ownDay;
    }

    /** Records a sapper's claim and its day. */
    public void setSapper(@Nullable UUID sapper, long ownDay) {
        this.sapper = sapper;
        this.ownDay = ownDay;
        m_6596_();
    }

    /** Whether the block here is an armed bear trap. */
    public boolean armed() {
        return m_58900_().m_60734_() instanceof BearTrapBlock
                && m_58900_().m_61143_(BearTrapBlock.ARMED);
    }

    /** Sets the hold from outside the package. */
    public void restoreHold(@Nullable UUID foe, long until) {
        hold(foe, until);
    }

    /** Holds the given foe until the given game time. */
    void hold(@Nullable UUID foe, long until) {
        this.caught = foe;
        this.holdUntil = until;
        m_6596_();
    }

    /** Keeps the caught foe pinned while it lives and the hold lasts;
     * otherwise releases it. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, BearTrapBlockEntity trap) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        testTicks++;
        Entity e = trap.caught != null ? server.m_8791_(trap.caught) : null;
        long left = trap.holdUntil - level.m_46467_();
        // The pin goes on while the foe can be found, is a living Mob, and game time is still
        // before holdUntil. When the hold ends, dies, or the foe cannot be found, the trap
        // releases.
        if (e instanceof Mob foe && foe.m_6084_() && left > 0) {
            pin(foe, pos);
            return;
        }
        trap.release(e);
    }

    /** Nails the held foe at the trap's centre: no speed, no
     * horizontal motion or upward push, no jumping, no path. */
    static void pin(Mob foe, BlockPos pos) {
        AttributeInstance speed = foe.m_21051_(Attributes.f_22279_);
        // The speed modifier is added only once. Adding the same id again would fail, so the check
        // comes first. MULTIPLY_TOTAL by -1 brings the final speed to 0.
        if (speed != null && speed.m_22111_(BearTrapBlock.HOLD_ID) == null) {
            speed.m_22118_(new AttributeModifier(BearTrapBlock.HOLD_ID, "bear trap",
                    -1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        Vec3 v = foe.m_20184_();
        // Any downward speed is kept so the foe still falls onto the plate; horizontal and upward
        // speed are zeroed.
        foe.m_20334_(0, Math.min(0, v.f_82480_), 0);
        foe.m_6862_(false);
        foe.m_21573_().m_26573_();
        double x = pos.m_123341_() + 0.5;
        double z = pos.m_123343_() + 0.5;
        // The foe is moved only when it is more than 0.001 off centre, so it is not set to its own
        // position every tick.
        if (Math.abs(foe.m_20185_() - x) > 0.001 || Math.abs(foe.m_20189_() - z) > 0.001) {
            foe.m_6034_(x, foe.m_20186_(), z);
        }
    }

    /** Opens the jaws: frees the foe's speed, clears the hold and the
     * block's HOLDING flag. */
    public void release(@Nullable Entity e) {
        if (e instanceof LivingEntity living) {
            var speed = living.m_21051_(Attributes.f_22279_);
            if (speed != null) {
                speed.m_22120_(BearTrapBlock.HOLD_ID);
            }
        }
        caught = null;
        holdUntil = 0;
        m_6596_();
        // HOLDING is cleared only when the block here is still a bear trap that holds. Flag 2
        // sends the change to clients without a block update.
        if (f_58857_ != null && !f_58857_.f_46443_
                && m_58900_().m_60734_() instanceof BearTrapBlock
                && f_58857_.m_8055_(f_58858_).m_60713_(m_58900_().m_60734_())
                && f_58857_.m_8055_(f_58858_).m_61143_(BearTrapBlock.HOLDING)) {
            f_58857_.m_7731_(f_58858_, f_58857_.m_8055_(f_58858_).m_61124_(BearTrapBlock.HOLDING, false), 2);
        }
    }

    /** Takes the hold's speed modifier off the caught foe, if it can
     * still be found. */
    private void freeHeld() {
        // If the foe cannot be found, for example because it was unloaded, its speed modifier
        // stays until a later catch or release removes it.
        if (caught != null && f_58857_ instanceof ServerLevel server) {
            Entity e = server.m_8791_(caught);
            if (e instanceof LivingEntity living) {
                var speed = living.m_21051_(Attributes.f_22279_);
                if (speed != null) {
                    speed.m_22120_(BearTrapBlock.HOLD_ID);
                }
            }
        }
    }

    /** Frees the foe when the trap is removed. */
    @Override
    public void m_7651_() {
        freeHeld();
        super.m_7651_();
    }

    /** Frees the foe when the chunk unloads. */
    @Override
    public void onChunkUnloaded() {
        freeHeld();
        super.onChunkUnloaded();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        caught = tag.m_128403_("Caught") ? tag.m_128342_("Caught") : null;
        holdUntil = tag.m_128454_("HoldUntil");
        sapper = tag.m_128403_("Sapper") ? tag.m_128342_("Sapper") : null;
        ownDay = tag.m_128441_("OwnDay") ? tag.m_128454_("OwnDay") : -1;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
        if (caught != null) {
            tag.m_128362_("Caught", caught);
            // HoldUntil is only saved alongside Caught. On load a missing key reads as 0, so the
            // hold ends on the first tick.
            tag.m_128356_("HoldUntil", holdUntil);
        }
        if (sapper != null) {
            tag.m_128362_("Sapper", sapper);
        }
        // OwnDay is always written, even as -1, so an unclaimed trap reads back as unclaimed. When
        // the key is absent, loading also gives -1.
        tag.m_128356_("OwnDay", ownDay);
    }
}
