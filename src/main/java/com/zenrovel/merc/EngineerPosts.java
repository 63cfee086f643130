package com.zenrovel.merc;

import com.zenrovel.SZConfig;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.Mortar;
import com.zenrovel.hunter.TsarCrew;
import com.zenrovel.hunter.TsarMortar;
import com.zenrovel.merc.goal.MercPostGoal;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestAccess;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CauldronBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Posting mercenaries: after a pick, the owner clicks a ballista (Engineers only)
 * or a block to post the picked merc there.
 */
public final class EngineerPosts {

    /** How long a pick stays open: 10 seconds. */
    public static final int PICK_TICKS = 200;
    /**
     * A path check in canStand runs only when the merc is within this many blocks of the cell.
     */
    public static final double WAY_CHECK = 24.0;

    /**
     * One open pick: the merc's UUID, the mode he had before the pick, and the game tick after
     * which the pick is no longer valid.
     */
    private record Pick(UUID merc, MercMode was, long until) {}

    /**
     * Keyed by player UUID, so each player holds at most one pick and a new pick replaces the old
     * one.
     */
    private static final Map<UUID, Pick> PICKS = new HashMap<>();

    private EngineerPosts() {}

    public static void clear() {
        PICKS.clear();
    }

    /**
     * Expired picks from every player are swept here, so the map only grows with players who
     * picked within the last PICK_TICKS. A pick at tick 1000 holds through tick 1200.
     */
    static void pick(ServerPlayer player, Mercenary m, MercMode was) {
        long now = player.m_284548_().m_46467_();
        PICKS.values().removeIf(p -> p.until() < now);
        PICKS.put(player.m_20148_(), new Pick(m.m_20148_(), was, now + PICK_TICKS));
    }

    public static boolean picking(ServerPlayer player) {
        Pick p = PICKS.get(player.m_20148_());
        // The pick is still open on the tick that equals its end, which matches the expiry test in
        // clicked and clickedBlock.
        return p != null && p.until() >= player.m_284548_().m_46467_();
    }

    /** A ballista was clicked after a pick. True if the click was handled. */
    public static boolean clicked(ServerPlayer player, Ballista b) {
        Pick p = PICKS.get(player.m_20148_());
        // Mortars only take a post when mortar crews are allowed to fire.
        if (p == null || !SZConfig.mercsEngineerPosts()
                || b instanceof Mortar && !SZConfig.huntersMortarCrewFires()) {
            return false;
        }
        ServerLevel level = player.m_284548_();
        // A pick of a non-Engineer, or of a merc no longer in this level, leaves the pick in place
        // so a block click can still use it.
        if (!(level.m_8791_(p.merc()) instanceof Mercenary picked) || picked.kind() != MercKind.ENGINEER) {
            return false;
        }
        // From here the pick is used up, whether the post below succeeds or not.
        PICKS.remove(player.m_20148_());
        if (p.until() < level.m_46467_()
                || !(level.m_8791_(p.merc()) instanceof Mercenary m)
                || !m.m_6084_() || !m.isOwner(player)) {
            return false;
        }
        // Ballista posts are leashed to 64 blocks horizontally from the base, compared as squares
        // (4096), and the ballista must be in the merc's level.
        if (m.base() == null || b.m_9236_() != m.m_9236_()
                || HomeRegistry.horizontalSq(b.m_20185_(), b.m_20189_(), m.base()) > 64.0 * 64.0) {
            player.m_5661_(Component.m_237110_("zenrovel.merc.engineer.too_far",
                    m.m_7755_()).m_130940_(ChatFormatting.YELLOW), true);
            return true;
        }
        String at = b.m_146903_() + " " + b.m_146904_() + " " + b.m_146907_();
        // A Tsar mortar gives each posted Engineer a crew role of his own.
        if (b instanceof TsarMortar tsar) {
            TsarCrew.Role had = tsar.posted().roleOf(m);
            // An Engineer already on this crew keeps his role; otherwise he takes a free one, and
            // null means every role is taken.
            TsarCrew.Role role = had != null ? had : tsar.posted().free(level, tsar);
            if (role == null) {
                player.m_5661_(Component.m_237110_("zenrovel.tsar.crew.full",
                        m.m_7755_()).m_130940_(ChatFormatting.YELLOW), true);
                return true;
            }
            post(m, b, p.was());
            tsar.roleOf(m);
            player.m_5661_(Component.m_237110_(
                    "zenrovel.merc.engineer.tsar." + role.name().toLowerCase(Locale.ROOT),
                    m.m_7755_(), at).m_130940_(ChatFormatting.GREEN), false);
            level.m_6263_(null, b.m_20185_(), b.m_20186_(), b.m_20189_(), SoundEvents.f_11745_,
                    SoundSource.PLAYERS, 0.7f, 1.2f);
            return true;
        }
        post(m, b, p.was());
        player.m_5661_((b instanceof Mortar
                ? Component.m_237110_("zenrovel.merc.engineer.posted_mortar", m.m_7755_(), at)
                : Component.m_237110_("zenrovel.merc.engineer.posted",
                m.m_7755_(), b.m_7755_(), at)).m_130940_(ChatFormatting.GREEN), false);
        level.m_6263_(null, b.m_20185_(), b.m_20186_(), b.m_20189_(), SoundEvents.f_11745_, SoundSource.PLAYERS, 0.7f, 1.2f);
        return true;
    }

    /**
     * A block was clicked after a pick. Usable blocks (doors, chests, levers,
     * bells, beds and the like) are left to their normal use. True if the click
     * was handled.
     */
    public static boolean clickedBlock(ServerPlayer player, BlockPos pos) {
        Pick p = PICKS.get(player.m_20148_());
        ServerLevel level = player.m_284548_();
        if (p == null || !SZConfig.mercsWallPosts()) {
            return false;
        }
        // An expired or invalid pick is dropped.
        if (p.until() < level.m_46467_()
                || !(level.m_8791_(p.merc()) instanceof Mercenary m)
                || !m.m_6084_() || !m.isOwner(player)) {
            PICKS.remove(player.m_20148_());
            return false;
        }
        // Same 64-block leash from his base as a ballista post.
        if (m.base() == null
                || HomeRegistry.horizontalSq(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, m.base()) > 64.0 * 64.0) {
            // A click out of range ends the pick, so the owner must pick again.
            PICKS.remove(player.m_20148_());
            player.m_5661_(Component.m_237110_("zenrovel.merc.post.too_far",
                    m.m_7755_()).m_130940_(ChatFormatting.YELLOW), true);
            return true;
        }
        // Unloaded or usable blocks keep the pick open and the click goes through.
        if (!NestAccess.loaded(level, pos) || usable(level, pos)) {
            return false;
        }
        // The merc is posted on the cell above the clicked block, not on the block itself.
        BlockPos cell = pos.m_7494_();
        // The cell above must be one he can stand on and reach.
        if (!canStand(level, m, cell)) {
            player.m_5661_(Component.m_237110_("zenrovel.merc.post.cannot",
                    m.m_7755_()).m_130940_(ChatFormatting.YELLOW), true);
            return true;
        }
        PICKS.remove(player.m_20148_());
        m.postOn(cell);
        m.writeRecord();
        player.m_5661_(Component.m_237110_("zenrovel.merc.post.set",
                m.m_7755_(), cell.m_123341_() + " " + cell.m_123342_() + " " + cell.m_123343_())
                .m_130940_(ChatFormatting.GREEN), false);
        level.m_5594_(null, pos, SoundEvents.f_11672_, SoundSource.PLAYERS, 0.7f, 1.1f);
        return true;
    }

    /**
     * Whether the merc can stand on the cell. When he is in the same level,
     * settled and within 24 blocks, a path to the cell must also lead there.
     */
    public static boolean canStand(ServerLevel level, Mercenary m, BlockPos cell) {
        if (!BaseInside.standable(level, cell)) {
            return false;
        }
        // The path is only checked when the merc is in this level, not riding, on the ground or in
        // water, and within 24 blocks (576 squared) of the cell centre.
        if (m.m_9236_() != level || m.m_20159_() || !m.m_20096_() && !m.m_20069_()
                || m.m_20238_(Vec3.m_82539_(cell)) > WAY_CHECK * WAY_CHECK) {
            return true; // no path check possible from here; standable is enough
        }
        // Asks for a path to the cell with an accuracy of 1.
        return MercPostGoal.leadsThere(m.m_21573_().m_7864_(cell, 1), cell);
    }

    /** Blocks with a use of their own on click: block entities, menus, doors, switches and the like. */
    static boolean usable(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        Block block = state.m_60734_();
        // Anything with a block entity or a menu counts as usable, as well as the listed
        // interactive block types.
        return level.m_7702_(pos) != null // a chest, a furnace, a lectern...
                || state.m_60750_(level, pos) != null // a crafting table, an anvil, a grindstone...
                || block instanceof DoorBlock || block instanceof TrapDoorBlock
                || block instanceof FenceGateBlock || block instanceof ButtonBlock
                || block instanceof LeverBlock || block instanceof BedBlock
                || block instanceof BellBlock || block instanceof NoteBlock
                || block instanceof DiodeBlock // the redstone bits, repeaters and comparators
                || block instanceof CakeBlock || block instanceof CandleBlock
                || block instanceof RespawnAnchorBlock || block instanceof ComposterBlock
                || block instanceof CauldronBlock || block instanceof AbstractCauldronBlock;
    }

    public static void post(Mercenary m, Ballista b, @Nullable MercMode was) {
        m.postAt(b);
        // Restore the mode the merc had before the pick.
        if (was != null && was != m.mode()) {
            m.setMode(was);
        }
        m.writeRecord();
    }
}
