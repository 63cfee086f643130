package com.zenrovel.fort;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

/**
 * A <strong>door bar</strong>: an entity placed across a door (or both panels
 * of a double door) that keeps it shut.
 *
 * <p>While it stands:
 * <ul>
 *   <li>every {@value #CHECK_EVERY} ticks it shuts any of its panels that was
 *       opened;</li>
 *   <li>if a panel is gone, the bar falls;</li>
 *   <li>using it says the door is locked, sneak-using it picks it up.</li>
 * </ul>
 *
 * <p>It takes no damage; only blows ({@link #blow}) knock it out once enough
 * of them have landed.
 */
public class DoorBar extends Entity {

    /**
     * The door is kept as the lower block of its panel; the upper block is the same panel one
     * higher, which covers() relies on.
     */
    private static final EntityDataAccessor<BlockPos> DOOR =
            SynchedEntityData.m_135353_(DoorBar.class, EntityDataSerializers.f_135038_);
    /**
     * Empty for a single door; holds the lower block of the second panel when the bar spans a
     * double door.
     */
    private static final EntityDataAccessor<Optional<BlockPos>> DOOR2 =
            SynchedEntityData.m_135353_(DoorBar.class, EntityDataSerializers.f_135039_);
    /**
     * The horizontal side of the door the bar rests on, set by place() and kept horizontal on
     * load.
     */
    private static final EntityDataAccessor<Direction> SIDE =
            SynchedEntityData.m_135353_(DoorBar.class, EntityDataSerializers.f_135040_);
    /** How many blows the bar has taken. */
    private static final EntityDataAccessor<Integer> BLOWS =
            SynchedEntityData.m_135353_(DoorBar.class, EntityDataSerializers.f_135028_);

    /** Ticks between door checks. */
    public static final int CHECK_EVERY = 5;

    /** Height of the bar above the door's lower block. */
    public static final double HEIGHT = 0.85;

    // ------------------------------------------------------------- geometry
    //
    // The vanilla door panel is 3/16 thick on its facing axis.

    /** Half the panel thickness. */
    private static final double PLATE_HALF = 3.0 / 16.0 / 2.0;
    /** Half the bar's thickness. */
    private static final double BEAM_HALF = 1.0 / 8.0;

    /**
     * Not synced to clients; it lives only on the side that placed or loaded the bar and is saved
     * with it.
     */
    @Nullable
    private UUID owner;

    /** Client-side shake frames after the bar was hit. */
    public int shake;

    public DoorBar(EntityType<? extends DoorBar> type, Level level) {
        super(type, level);
        // The bar does not collide with blocks, so it can sit inside the door's space without
        // being pushed out.
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DOOR, BlockPos.f_121853_);
        this.f_19804_.m_135372_(DOOR2, Optional.empty());
        this.f_19804_.m_135372_(SIDE, Direction.NORTH);
        this.f_19804_.m_135372_(BLOWS, 0);
    }

    /**
     * Put the bar in front of one door (or the two panels of one double door).
     *
     * @param facing the door block's facing — both panels share it
     * @param side   the horizontal direction the bar rests against
     */
    public void place(BlockPos door, @Nullable BlockPos door2, Direction facing, Direction side,
            @Nullable UUID owner) {
        // Positions are stored immutable so a mutable position passed in cannot shift the bar
        // later.
        this.f_19804_.m_135381_(DOOR, door.m_7949_());
        this.f_19804_.m_135381_(DOOR2, Optional.ofNullable(door2).map(BlockPos::m_7949_));
        this.f_19804_.m_135381_(SIDE, side);

        // Position is derived from the door geometry, not from where the player clicked.
        Vec3 at = spot(door, door2, facing, side);
        m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, side.m_122435_(), 0.0F);
        this.owner = owner;
    }

    /**
     * Where the bar stands: against the closed panel, centred between the two
     * panels of a double door, pushed out toward {@code side}.
     */
    public static Vec3 spot(BlockPos door, @Nullable BlockPos door2, Direction facing, Direction side) {
        // Worked example for a single door at x 10, z 20 facing north: plate is south, toPlate is
        // 0.40625, so z becomes 20.90625 before the side push.
        double x = door.m_123341_() + 0.5;
        double z = door.m_123343_() + 0.5;
        if (door2 != null) {
            // Two panels: centre the bar between them.
            x = (x + door2.m_123341_() + 0.5) / 2;
            z = (z + door2.m_123343_() + 0.5) / 2;
        }
        // From the block centre out to the closed plate, then to the bar's centre.
        Direction plate = facing.m_122424_();
        double toPlate = 0.5 - PLATE_HALF;
        // With side south the bar moves a further 0.21875 (half plate 0.09375 plus half beam
        // 0.125), so its face touches the plate's face.
        x += plate.m_122429_() * toPlate + side.m_122429_() * (PLATE_HALF + BEAM_HALF);
        z += plate.m_122431_() * toPlate + side.m_122431_() * (PLATE_HALF + BEAM_HALF);
        return new Vec3(x, door.m_123342_() + HEIGHT, z);
    }

    /**
     * The other panel of the double door this single one belongs to, or
     * {@code null} when {@code door} stands alone.
     *
     * <p>Two panels form one double only when the other is a lower half, faces
     * the same way and hangs on the opposite hinge.
     */
    @Nullable
    public static BlockPos partner(Level level, BlockPos door, BlockState state) {
        Direction facing = state.m_61143_(DoorBlock.f_52726_);
        // The free side is the side away from the hinge; a partner can only stand there.
        Direction free = state.m_61143_(DoorBlock.f_52728_) == DoorHingeSide.RIGHT
                ? facing.m_122428_()
                : facing.m_122427_();
        BlockPos other = door.m_121945_(free);
        // An unloaded neighbour is treated as no partner, so loading a chunk is never forced here.
        if (!level.m_46749_(other)) {
            return null;
        }
        BlockState o = level.m_8055_(other);
        // All three checks are needed: a lone door beside another facing the same way on the same
        // hinge is not a double.
        return o.m_60734_() instanceof DoorBlock
                && o.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
                && o.m_61143_(DoorBlock.f_52726_) == facing
                && o.m_61143_(DoorBlock.f_52728_) != state.m_61143_(DoorBlock.f_52728_)
                        ? other
                        : null;
    }

    public BlockPos door() {
        return this.f_19804_.m_135370_(DOOR);
    }

    @Nullable
    public BlockPos door2() {
        return this.f_19804_.m_135370_(DOOR2).orElse(null);
    }

    public Direction side() {
        return this.f_19804_.m_135370_(SIDE);
    }

    public int blows() {
        return this.f_19804_.m_135370_(BLOWS);
    }

    @Nullable
    public UUID owner() {
        return this.owner;
    }

    /** True when {@code pos} is one of the (one or two) panels this bar is on. */
    public boolean covers(BlockPos pos) {
        BlockPos d = door();
        // Matches either block of the panel, so a click or event on the upper half still counts as
        // covered.
        if (pos.m_123341_() == d.m_123341_() && pos.m_123343_() == d.m_123343_()
                && (pos.m_123342_() == d.m_123342_() || pos.m_123342_() == d.m_123342_() + 1)) {
            return true;
        }
        BlockPos d2 = door2();
        return d2 != null && pos.m_123341_() == d2.m_123341_() && pos.m_123343_() == d2.m_123343_()
                && (pos.m_123342_() == d2.m_123342_() || pos.m_123342_() == d2.m_123342_() + 1);
    }

    /** Every panel the bar bars — one for a single door, two for a double. */
    public List<BlockPos> doors() {
        // A fresh list each call; callers may change it without touching the bar.
        List<BlockPos> out = new ArrayList<>(2);
        out.add(door());
        BlockPos d2 = door2();
        if (d2 != null) {
            out.add(d2);
        }
        return out;
    }

    // ------------------------------------------------------------------ tick

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Clients only count down the shake animation; all door logic runs on the server.
        if (m_9236_().f_46443_) {
            if (this.shake > 0) {
                this.shake--;
            }
            return;
        }
        // Adding the entity id spreads checks of many bars over different ticks instead of all on
        // the same one.
        if ((this.f_19797_ + m_19879_()) % CHECK_EVERY == 0 && m_9236_() instanceof ServerLevel server) {
            check(server);
        }
    }

    /** Keep every panel shut; fall if a panel is gone. */
    private void check(ServerLevel level) {
        // Checks each panel in order, and the first missing panel drops the bar without checking
        // the rest.
        for (BlockPos d : doors()) {
            // Skipping unloaded panels keeps the bar from falling just because a chunk edge
            // unloaded the door.
            if (!NestAccess.loaded(level, d)) {
                continue; // not loaded; leave it alone
            }
            BlockState state = level.m_8055_(d);
            // A lower half of another door still passes here; only a non-door or an upper half
            // counts as gone.
            if (!(state.m_60734_() instanceof DoorBlock block)
                    || state.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER) {
                // The panel is gone, so the bar comes down.
                fall();
                return;
            }
            if (state.m_61143_(DoorBlock.f_52727_)) {
                // Something opened it. Shut it again.
                block.m_153165_(null, level, state, d, false);
                DoorBars.testShut++;
            }
        }
    }

    // ----------------------------------------------------------------- smash

    /**
     * One blow against the bar; enough of them knock it out.
     */
    public void blow(@Nullable Entity by) {
        // Blows on a removed bar do nothing, so a late hit after knockOut cannot drop a second
        // item.
        if (m_213877_()) {
            return;
        }
        int blows = blows() + 1;
        // Writing the synced count triggers the client shake in the data-change hook below.
        this.f_19804_.m_135381_(BLOWS, blows);
        DoorBars.testBlows++;

        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.DOOR_BAR_HIT.get(),
                SoundSource.BLOCKS, 1.0F, 0.8F + this.f_19796_.m_188501_() * 0.2F);
        // Wood particles where the bar stands.
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50705_.m_49966_()),
                    m_20185_(), m_20186_() + 0.15, m_20189_(), 6, 0.3, 0.1, 0.1, 0.05);
        }
        m_146852_(GameEvent.f_223706_, by);

        // An attacker with door-bar lesson level 2 or more gets an adjusted blow
        // count, but hurts itself on each blow.
        int need = SZConfig.fortDoorBarBruteBlows();
        // The lesson and brute checks run after the count is stored, so a changed threshold
        // applies to the blows already taken.
        int lesson = Lessons.level(by, DefenceKind.DOOR_BAR);
        if (lesson >= 2 && by instanceof LivingEntity brute) {
            need = Lessons.barBlows(need, lesson);
            brute.m_6469_(brute.m_269291_().m_269264_(), 2.0F);
        }
        // Uses at-least, so if the threshold drops below the count the next blow knocks the bar
        // out.
        if (blows >= need) {
            knockOut(by);
        }
    }

    /** The bar gives way and falls. */
    public void knockOut(@Nullable Entity by) {
        // Guarded like fall(), so a bar is counted knocked out at most once.
        if (m_213877_()) {
            return;
        }
        DoorBars.testKnocked++;
        BlockPos d = door();
        if (m_9236_() instanceof ServerLevel server) {
            server.m_46796_(1019, d, 0); // the zombie-hits-wooden-door level event
            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50705_.m_49966_()),
                    m_20185_(), m_20186_() + 0.15, m_20189_(), 14, 0.4, 0.15, 0.15, 0.1);
        }
        m_146852_(GameEvent.f_223707_, by);
        fall();
    }

    /** Comes down: drops the bar item and removes the entity. */
    public void fall() {
        // Guards against dropping two items when several paths call fall() in one tick.
        if (m_213877_()) {
            return;
        }
        m_5496_(ModSounds.DOOR_BAR_FALL.get(), 1.0F, 0.9F + this.f_19796_.m_188501_() * 0.2F);
        // Drop the bar item when entity drops are enabled.
        if (m_9236_().m_46469_().m_46207_(GameRules.f_46137_)) {
            Direction side = side();
            // The item starts 0.3 out on the bar's side and drifts that way, toward the side the
            // bar was placed from.
            ItemEntity item = new ItemEntity(m_9236_(), m_20185_() + side.m_122429_() * 0.3,
                    m_20186_(), m_20189_() + side.m_122431_() * 0.3, new ItemStack(ModItems.DOOR_BAR.get()),
                    side.m_122429_() * 0.08, 0.1, side.m_122431_() * 0.08);
            // Sets the default pickup delay so the dropped item is not grabbed in the same
            // instant.
            item.m_32060_();
            m_9236_().m_7967_(item);
        }
        m_146870_();
    }

    // --------------------------------------------------------------- hands

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS; // only the main hand interacts
        }
        // Only the server acts; the client returns success just to play the hand swing.
        if (!m_9236_().f_46443_) {
            if (player.m_36341_()) {
                pickUp(player);
            } else {
                DoorBars.locked(player);
            }
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    /** Sneak-use: the bar comes down and goes back into the inventory. */
    public void pickUp(Player player) {
        if (m_213877_()) {
            return;
        }
        ItemStack item = new ItemStack(ModItems.DOOR_BAR.get());
        // In creative the item is only added if the player has none already; otherwise it is
        // added, or dropped at the player's feet when the inventory is full.
        if (!player.m_150110_().f_35937_ || !player.m_150109_().m_36063_(item)) {
            if (!player.m_150109_().m_36054_(item)) {
                player.m_36176_(item, false);
            }
        }
        m_5496_(ModSounds.DOOR_BAR_FALL.get(), 0.6F, 1.3F);
        m_146852_(GameEvent.f_223707_, player);
        m_146870_();
    }

    // --------------------------------------------------------------- entity

    // Ignores all damage; only blows knock it out.
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Returning false makes swords, arrows and explosions all pass through without effect.
        return false;
    }

    @Override
    public boolean m_6087_() {
        // Lets the player target and use the bar while it exists.
        return !m_213877_();
    }

    @Override
    public boolean m_271807_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity other) {
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_6128_() {
        return true;
    }

    @Override
    public ItemStack m_142340_() {
        return new ItemStack(ModItems.DOOR_BAR.get());
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Only a rise above zero shakes, so the initial and loaded values of zero do not animate.
        if (BLOWS.equals(key) && m_9236_().f_46443_ && blows() > 0) {
            this.shake = 8;
        }
    }

    /** The line shown when a barred door is used. */
    public static Component lockedLine() {
        return Component.m_237115_("zenrovel.door_bar.locked");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("Door", NbtUtils.m_129224_(door()));
        BlockPos d2 = door2();
        if (d2 != null) {
            tag.m_128365_("Door2", NbtUtils.m_129224_(d2));
        }
        // Saved under the key Facing but holds the side, not the door's facing.
        tag.m_128344_("Facing", (byte) side().m_122411_());
        tag.m_128405_("Blows", blows());
        if (this.owner != null) {
            tag.m_128362_("Owner", this.owner);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.f_19804_.m_135381_(DOOR, NbtUtils.m_129239_(tag.m_128469_("Door")));
        this.f_19804_.m_135381_(DOOR2, tag.m_128441_("Door2")
                ? Optional.of(NbtUtils.m_129239_(tag.m_128469_("Door2"))) : Optional.empty());
        Direction side = Direction.m_122376_(tag.m_128445_("Facing"));
        // A saved value of up or down falls back to north, since the bar math in spot only uses
        // horizontal sides.
        this.f_19804_.m_135381_(SIDE, side.m_122434_().m_122479_() ? side : Direction.NORTH);
        this.f_19804_.m_135381_(BLOWS, tag.m_128451_("Blows"));
        // A missing Owner tag leaves the bar without an owner rather than failing the load.
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}
