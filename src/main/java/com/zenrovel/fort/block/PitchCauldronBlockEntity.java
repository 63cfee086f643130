package com.zenrovel.fort.block;

import com.zenrovel.SZConfig;
import com.zenrovel.fort.PitchPools;
import com.zenrovel.hunter.KeptBarrels;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.registry.ModBlockEntities;
import com.zenrovel.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;

/**
 * The pitch pot's state: honey and coal loads, heat that builds while both
 * are present, and a cooldown after each pour. Pours go onto the strip of
 * columns in front of the pot.
 */
public class PitchCauldronBlockEntity extends BlockEntity {

    public static final int BOIL_TICKS = 100;
    public static final int COOLDOWN = 60;
    public static final int POUR_TICKS = 24;
    /** How often the boil loop replays, ticks. */
    public static final int BOIL_SOUND_EVERY = 40;
    /** Feeding probe delay and how many containers it reads. */
    public static final int FEED_EVERY = 100;
    public static final int FEED_CONTAINERS = 8;
    /** Pour geometry: columns reach SIDE blocks to either side and OUT blocks forward. */
    public static final int SIDE = 1;
    public static final int OUT = 3;
    /** How far below a column's top the floor search goes. */
    public static final int MAX_DROP = 16;

    /** Items that count as one honey load. */
    public static final TagKey<Item> RESIN = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("zenrovel", "pitch_resin"));

    /** Counters for tests and measurement. */
    public static int testPours;
    public static int testFeeds;
    public static int testTicks;

    private int honey;
    private int coal;
    private int heat;
    private int cooldown;
    private boolean powered;
    @Nullable private UUID owner;
    /** The loads count as synced to clients. */
    private int clientLoads;

    public PitchCauldronBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PITCH_CAULDRON.get(), pos, state);
    }

    public int honey() { return honey; }
    public int coal() { return coal; }
    /** Loads = the scarcer ingredient (1:1). */
    public int loads() { return f_58857_ != null && f_58857_.f_46443_ ? clientLoads : Math.min(honey, coal); }
    public int cooldown() { return cooldown; }
    @Nullable public UUID owner() { return owner; }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        m_6596_();
    }

    /** Client world time when the last pour started. */
    public long pourStart = Long.MIN_VALUE / 2;

    public Direction facing() {
        return m_58900_().m_60734_() instanceof PitchCauldronBlock
                ? m_58900_().m_61143_(PitchCauldronBlock.FACING) : Direction.NORTH;
    }

    // --- heat ------------------------------------------------------------

    /** Boil time in ticks, read from the config on each call. */
    static int boilTicks() {
        // The value is clamped to at least 1, so a zero or negative config value still leaves a
        // reachable boil point.
        return Math.max(1, SZConfig.fortPitchBoil(BOIL_TICKS));
    }

    public boolean boiling() {
        return Math.min(honey, coal) > 0 && heat >= boilTicks();
    }

    /**
     * Hot means any of three things: heat climbing with loads present, heat falling after the
     * loads ran out, or a cooldown running.
     */
    boolean busy() {
        return Math.min(honey, coal) > 0 && heat < boilTicks()
                || Math.min(honey, coal) == 0 && heat > 0
                || cooldown > 0;
    }

    // --- mutation --------------------------------------------------------

    /** Sets the whole state at once. */
    public void restore(int honey, int coal, int heat, int cooldown,
                        boolean powered, @Nullable UUID owner) {
        this.honey = Math.max(0, honey);
        this.coal = Math.max(0, coal);
        this.heat = Math.max(0, heat);
        this.cooldown = Math.max(0, cooldown);
        this.powered = powered;
        this.owner = owner;
        changed();
    }

    /** Sets both loads and starts the heat from zero. */
    public void fill(int honey, int coal) {
        this.honey = honey;
        this.coal = coal;
        this.heat = 0;
        changed();
    }

    /** After a mutation: marks for saving, updates the block state and
     * clients, and schedules a feed check while an ingredient is missing. */
    void changed() {
        m_6596_();
        if (f_58857_ instanceof ServerLevel server) {
            BlockState state = f_58857_.m_8055_(f_58858_);
            if (!(state.m_60734_() instanceof PitchCauldronBlock block)) return;
            BlockState next = state.m_61124_(PitchCauldronBlock.BOILING, boiling())
                    .m_61124_(PitchCauldronBlock.HOT, busy());
            // If the state did not change, sendBlockUpdated is still called, so clients receive
            // the new loads count from the update tag.
            if (next != state) {
                f_58857_.m_7731_(f_58858_, next, 2);
            } else {
                f_58857_.m_7260_(f_58858_, state, state, 2);
            }
            // A feed check is scheduled only when none is already pending. Repeated changes then
            // cannot stack ticks at this position.
            if (SZConfig.fortPitchFeed() && (honey == 0 || coal == 0)
                    && !server.m_183326_().m_183582_(f_58858_, block)) {
                server.m_186460_(f_58858_, block, FEED_EVERY);
            }
        }
    }

    // --- ticking -----------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState state, PitchCauldronBlockEntity pot) {
        testTicks++;
        int boil = boilTicks();
        boolean wasBoiling = pot.boiling();
        if (Math.min(pot.honey, pot.coal) > 0) {
            // The first sound plays on the exact tick heat reaches boil. If the config raises the
            // boil time, heat keeps climbing toward the new value.
            if (pot.heat < boil && ++pot.heat == boil) {
                level.m_5594_(null, pos, ModSounds.PITCH_BOIL.get(), SoundSource.BLOCKS, 0.8F, 0.8F);
            }
        } else if (pot.heat > 0) {
            // Heat falls two per tick once a load runs out. For example, 100 heat takes 50 ticks
            // to reach zero.
            pot.heat = Math.max(0, pot.heat - 2); // pulled pots cool visibly, not instantly
        }
        if (pot.cooldown > 0) pot.cooldown--;
        if (pot.boiling() && level.m_46467_() % BOIL_SOUND_EVERY == 0) {
            level.m_5594_(null, pos, ModSounds.PITCH_BOIL.get(), SoundSource.BLOCKS, 0.4F,
                    0.8F + level.f_46441_.m_188501_() * 0.3F);
        }
        // While heat is only climbing or falling and the boiling flag has not flipped, the block
        // state and clients need no update. Calling changed() every tick would resend the block
        // each tick.
        if (pot.busy() && wasBoiling == pot.boiling()) {
            pot.m_6596_(); // intermediate heat: only saving is owed
        } else {
            pot.changed();
        }
    }

    // --- feeding ------------------------------------------------------------

    void feed(ServerLevel server) {
        // The pot feeds only when an ingredient has run out. A pot holding both is never topped up
        // here.
        if (!SZConfig.fortPitchFeed() || honey > 0 && coal > 0) return;
        // Containers beside the pot and beside the block below it.
        List<Container> found = new ArrayList<>();
        for (BlockPos centre : new BlockPos[]{f_58858_, f_58858_.m_7495_()}) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos at = centre.m_121945_(d);
                // The found list stops at FEED_CONTAINERS. Positions that are not loaded, and kept
                // barrels, are skipped.
                if (found.size() < FEED_CONTAINERS && NestAccess.loaded(server, at)
                        && server.m_7702_(at) instanceof Container c && !KeptBarrels.kept(server.m_7702_(at))) {
                    found.add(c);
                }
            }
        }
        boolean took = false;
        for (Container c : found) {
            // The slot loop stops once both ingredients are present. Each ingredient is taken at
            // most once per feed.
            for (int slot = 0; slot < c.m_6643_() && (honey == 0 || coal == 0); slot++) {
                ItemStack stack = c.m_8020_(slot);
                if (honey == 0 && (stack.m_150930_(Items.f_42787_) || stack.m_204117_(RESIN))) {
                    boolean bottle = stack.m_150930_(Items.f_42787_);
                    // A bottle gives the configured honey loads, capped at the pot's maximum.
                    // Resin always gives one load.
                    honey = Math.min(SZConfig.fortPitchLoads(), bottle ? SZConfig.fortPitchHoneyLoads() : 1);
                    c.m_7407_(slot, 1);
                    // a bottle leaves its glass behind
                    if (bottle) putBack(c, new ItemStack(Items.f_42590_));
                    took = true;
                } else if (coal == 0 && stack.m_204117_(ItemTags.f_13160_)) {
                    coal = 1;
                    c.m_7407_(slot, 1);
                    took = true;
                }
            }
            c.m_6596_();
        }
        if (took) {
            testFeeds++;
            server.m_5594_(null, f_58858_, SoundEvents.f_11769_, SoundSource.BLOCKS, 0.6F, 0.8F);
        }
        // changed() runs even when nothing was taken. When an ingredient is still missing, it
        // schedules the next check.
        changed();
    }

    /** Quietly put an emptied bottle back somewhere in the chest. */
    private static void putBack(Container c, ItemStack glass) {
        for (int s = 0; s < c.m_6643_(); s++) {
            ItemStack there = c.m_8020_(s);
            // Glass goes into the first empty slot that accepts it, or onto an existing glass
            // stack with room. When neither exists it is dropped from the game.
            if (there.m_41619_() && c.m_7013_(s, glass)) { c.m_6836_(s, glass); return; }
            if (there.m_150930_(Items.f_42590_) && there.m_41613_() < there.m_41741_()) {
                there.m_41769_(1); return;
            }
        }
    }

    // --- pouring ------------------------------------------------------------

    /** Redstone: rising edges trigger a pour. */
    void signal(boolean now) {
        // Only a rising edge pours. A held signal or a falling edge does nothing.
        if (now && !powered) pour(null);
        if (powered != now) {
            powered = now;
            m_6596_();
        }
    }

    /** Pours one load onto the strip in front. Does nothing unless boiling
     * and off cooldown; a player then gets the status readout. */
    public boolean pour(@Nullable Player by) {
        if (!(f_58857_ instanceof ServerLevel server) || m_58901_()) return false;
        if (!boiling() || cooldown > 0) {
            if (by != null) status(by);
            return false;
        }
        // Pouring needs boiling, so both counts are at least 1 here and neither can go negative.
        honey--;
        coal--;
        // Heat resets only when this pour used the last load. While loads remain, the next pour
        // needs no reheat, only the cooldown.
        if (Math.min(honey, coal) == 0) heat = 0;
        cooldown = COOLDOWN;
        testPours++;
        List<AABB> columns = strip(server);
        // clients record the pour start through triggerEvent
        f_58857_.m_7696_(f_58858_, m_58900_().m_60734_(), PitchCauldronBlock.EVENT_TILT, 0);
        server.m_5594_(null, f_58858_, ModSounds.PITCH_POUR.get(), SoundSource.BLOCKS, 1.0F, 0.9F);
        server.m_142346_(by, GameEvent.f_223702_, f_58858_);
        for (AABB c : columns) {
            server.m_8767_(ParticleTypes.f_123780_, (c.f_82288_ + c.f_82291_) / 2, (c.f_82289_ + c.f_82292_) / 2,
                    (c.f_82290_ + c.f_82293_) / 2, 4, 0.3, (c.f_82292_ - c.f_82289_) / 4, 0.3, 0.0);
        }
        PitchPools.pour(server, f_58858_, owner, columns);
        changed();
        return true;
    }

    /** The columns in front of the pot, OUT blocks forward and SIDE blocks to
     * either side, each reaching from its floor up to the top of the pot.
     * Columns with no floor are left out. */
    public List<AABB> strip(ServerLevel level) {
        List<AABB> out = new ArrayList<>();
        BlockPos pot = f_58858_;
        Direction facing = facing(), side = facing.m_122427_();
        for (int k = 1; k <= OUT; k++) {
            for (int s = -SIDE; s <= SIDE; s++) {
                // The column sits k blocks forward and s blocks sideways. Side is the facing
                // rotated clockwise, and s runs from -1 to 1, giving 3×3 = 9 columns.
                BlockPos top = pot.m_5484_(facing, k).m_5484_(side, s);
                if (!NestAccess.loaded(level, top)) continue;
                BlockPos floor = floor(level, top);
                if (floor != null) {
                    // Each column spans from its floor y up to one block above the pot's own y.
                    // Lower columns are therefore taller.
                    out.add(new AABB(top.m_123341_(), floor.m_123342_(), top.m_123343_(),
                            top.m_123341_() + 1, pot.m_123342_() + 1, top.m_123343_() + 1));
                }
            }
        }
        return out;
    }

    /** The floor position of each of strip()'s columns. */
    public List<BlockPos> floors(ServerLevel level) {
        List<BlockPos> out = new ArrayList<>();
        // The box minimum corner is the floor cell, because minY was set from floor.
        for (AABB c : strip(level)) out.add(BlockPos.m_274561_(c.f_82288_, c.f_82289_, c.f_82290_));
        return out;
    }

    /** Walks down from top to the first open cell that holds fluid or stands
     * on a collidable block, or sits just above a collidable cell. Gives up
     * after MAX_DROP and returns the lowest cell reached. Null when top
     * itself is collidable. */
    @Nullable
    private static BlockPos floor(ServerLevel level, BlockPos top) {
        BlockPos c = top;
        for (int dy = 0; dy <= MAX_DROP; dy++) {
            c = top.m_6625_(dy);
            // Scanning starts at the column's top cell. A solid top gives null, so that column is
            // skipped. A solid cell further down means the cell just above it is the floor.
            if (!level.m_8055_(c).m_60812_(level, c).m_83281_()) return dy == 0 ? null : c.m_7494_();
            BlockPos below = c.m_7495_();
            // A cell counts as floor when it holds fluid or stands on a collidable block. Pitch
            // then settles on water or lava as well as on ground.
            if (!level.m_6425_(c).m_76178_() || !level.m_8055_(below).m_60812_(level, below).m_83281_()) return c;
        }
        // After MAX_DROP + 1 open cells the lowest cell checked is returned. A column over a deep
        // drop still reaches at most 16 blocks below its top.
        return c;
    }

    // --- interaction ----------------------------------------------------------

    /** A player's use of the pot: loads the held ingredient, or pours with
     * an empty main hand. */
    InteractionOutcome click(Player player, ItemStack stack, InteractionHand hand) {
        int max = SZConfig.fortPitchLoads();
        if (stack.m_150930_(Items.f_42787_)) {
            if (honey < max) {
                // One bottle adds several loads, capped at max. If room exists only for part of
                // them, the rest are lost.
                honey = Math.min(max, honey + SZConfig.fortPitchHoneyLoads());
                player.m_21008_(hand, ItemUtils.m_41813_(stack, player,
                        new ItemStack(Items.f_42590_))); // bottle → glass bottle, swap or overflow
                f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11769_, SoundSource.BLOCKS, 1.0F, 0.8F);
                changed();
            }
            status(player);
            return InteractionOutcome.TOOK;
        }
        if (stack.m_204117_(RESIN)) {
            if (honey < max) {
                honey++;
                // Creative players keep the item.
                if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11967_, SoundSource.BLOCKS, 0.8F, 0.8F);
                changed();
            }
            status(player);
            return InteractionOutcome.TOOK;
        }
        if (stack.m_204117_(ItemTags.f_13160_)) {
            if (coal < max) {
                coal++;
                if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11874_, SoundSource.BLOCKS, 0.5F, 0.6F);
                changed();
            }
            status(player);
            return InteractionOutcome.TOOK;
        }
        // In the off hand, anything other than an ingredient passes, so the main-hand use still
        // runs.
        if (hand != InteractionHand.MAIN_HAND) return InteractionOutcome.PASS;
        if (stack.m_41619_() && pour(player)) return InteractionOutcome.TOOK; // empty hand pours
        status(player);
        return InteractionOutcome.TOOK;
    }

    enum InteractionOutcome { TOOK, PASS }

    /** Shows the pot's state on the player's action bar. */
    public void status(Player player) {
        if (honey == 0 && coal == 0) {
            player.m_5661_(Component.m_237115_("zenrovel.pitch_pot.empty"), true);
            return;
        }
        int loads = Math.min(honey, coal);
        Component state = loads == 0
                ? Component.m_237115_("zenrovel.pitch_pot.cold")
                : cooldown > 0
                ? Component.m_237110_("zenrovel.pitch_pot.resting", (cooldown + 19) / 20)
                : boiling()
                ? Component.m_237115_("zenrovel.pitch_pot.boiling")
                : Component.m_237110_("zenrovel.pitch_pot.heating",
                (boilTicks() - heat + 19) / 20);
        player.m_5661_(Component.m_237110_("zenrovel.pitch_pot.status",
                loads, SZConfig.fortPitchLoads(), honey, coal, state), true);
    }

    /** What breaking hands back: whole bottles, honeycomb for the remaining
     * honey loads, and the coal loads. */
    public List<ItemStack> contents() {
        List<ItemStack> out = new ArrayList<>();
        int per = Math.max(1, SZConfig.fortPitchHoneyLoads());
        // The pot returns whole bottles first and the remainder as honeycomb. For example, with 3
        // loads per bottle, 7 honey gives 2 bottles and 1 comb.
        int bottles = honey / per, combs = honey % per;
        if (bottles > 0) out.add(new ItemStack(Items.f_42787_, bottles));
        if (combs > 0) out.add(new ItemStack(Items.f_42784_, combs));
        if (coal > 0) out.add(new ItemStack(Items.f_42414_, coal));
        return out;
    }

    // --- persistence -------------------------------------------------------------

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        honey = Math.max(0, tag.m_128451_("Honey"));
        coal = Math.max(0, tag.m_128451_("Coal"));
        heat = Math.max(0, tag.m_128451_("Heat"));
        cooldown = Math.max(0, tag.m_128451_("Cooldown"));
        powered = tag.m_128471_("Powered");
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        // Server saves carry no Loads value, so on load it is worked out from honey and coal.
        clientLoads = tag.m_128441_("Loads") ? tag.m_128451_("Loads") : Math.min(honey, coal);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("Honey", honey);
        tag.m_128405_("Coal", coal);
        tag.m_128405_("Heat", heat);
        tag.m_128405_("Cooldown", cooldown);
        tag.m_128379_("Powered", powered);
        // The owner is written only when it is set. Loading treats a missing key as no owner.
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        // Clients receive only the loads count, not the separate honey, coal or heat values.
        tag.m_128405_("Loads", Math.min(honey, coal));
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public boolean m_7531_(int id, int param) {
        if (id != PitchCauldronBlock.EVENT_TILT) return super.m_7531_(id, param);
        if (f_58857_ != null && f_58857_.f_46443_) pourStart = f_58857_.m_46467_();
        return true; // clients record when the pour started
    }

    @Override
    public net.minecraft.world.phys.AABB getRenderBoundingBox() {
        // the block, slightly inflated
        return new net.minecraft.world.phys.AABB(f_58858_).m_82377_(0.6, 0.4, 0.6);
    }
}
