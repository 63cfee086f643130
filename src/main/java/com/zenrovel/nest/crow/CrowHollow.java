package com.zenrovel.nest.crow;

import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.raid.RaidLoot;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.TrapControl;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.InvWrapper;

/**
 * The hollow barrel in a flock's tree. Loot delivered to the nest goes into it, or is
 * held on the flock while its cell isn't loaded; a player who opens it raises the nest's
 * alarm and has crows sent at them.
 *
 * <p>The barrel carries the owning nest's id under {@link #MARK} in its persistent data,
 * and only a barrel marked with a nest's id counts as that nest's hollow.
 */
public final class CrowHollow {
    /** Persistent-data key holding the owning nest's id on the barrel. */
    public static final String MARK = "zenrovel_hollow";
    /** Crows sent at a player who opens the hollow. */
    public static final int FLOCK = 6;
    /** Ticks after an opening during which another opening sends no crows. */
    public static final int ANGRY_TICKS = 600;
    public static final double REACH = 64.0;

    /** Ticks the nest's crow alarm stays raised after an opening. */
    public static final int ALARM_TICKS = 100;

    /** Per nest: the game time of the last opening that sent crows. */
    private static final Int2LongOpenHashMap OPENED = new Int2LongOpenHashMap();

    private CrowHollow() {
    }

    /**
     * Forgets every recorded opening, so the next opening of any nest sends crows.
     */
    public static void clear() {
        OPENED.clear();
    }

    /** Whether the feature is on in the settings. */
    public static boolean on(CrowSettings s) {
        return s.enabled() && s.hollow();
    }

    /** Mark {@code barrel} as {@code nestId}'s hollow. */
    public static void mark(@Nullable BlockEntity barrel, int nestId) {
        if (barrel != null) {
            barrel.getPersistentData().m_128405_(MARK, nestId);
            barrel.m_6596_();
        }
    }

    /** Whether {@code barrel} is a container marked as {@code nestId}'s hollow. */
    public static boolean isHollow(@Nullable BlockEntity barrel, int nestId) {
        // The id must match too, so a barrel carried over from another nest doesn't count.
        return barrel instanceof Container && barrel.getPersistentData().m_128441_(MARK)
                && barrel.getPersistentData().m_128451_(MARK) == nestId;
    }

    /** The position of the tree's hollow cell, or null while the tree has no place. */
    @Nullable
    public static BlockPos cell(CrowFlock.Tree tree) {
        return tree.pos == null ? null : CrowTree.cell(tree, CrowFlock.Tree.HOLLOW);
    }

    /** Whether the tree's hollow cell is placed. */
    public static boolean placed(CrowFlock.Tree tree) {
        return tree.pos != null && (tree.placed & CrowFlock.Tree.HOLLOW_BIT) != 0;
    }

    /** Whether {@code pos} is loaded; never, when the unloaded-hollow test setting is on. */
    private static boolean loaded(ServerLevel level, BlockPos pos) {
        // The test setting makes every hollow act as unloaded, which forces loot into the hold.
        return !SZConfig.testHollowUnloaded && NestAccess.loaded(level, pos);
    }

    /** The nest's own barrel, or null when the cell isn't placed, isn't loaded or isn't its hollow. */
    @Nullable
    public static Container barrel(ServerLevel level, Nest n) {
        CrowFlock.Tree tree = n.crows.tree;
        if (!placed(tree)) {
            return null;
        }
        BlockPos pos = cell(tree);
        if (!loaded(level, pos)) {
            return null;
        }
        BlockEntity be = NestAccess.blockEntity(level, pos);
        return isHollow(be, n.id) ? (Container) be : null;
    }

    /**
     * Feed {@code stack} into the nest's hollow barrel; returns what wasn't taken. When
     * the cell isn't loaded the loot is held on the flock ({@link #hold}) instead.
     */
    public static ItemStack deliver(ServerLevel overworld, Nest n, ItemStack stack) {
        CrowFlock f = n.crows;
        // Rejected stacks are returned whole.
        if (stack.m_41619_() || !n.isAlive() || n.dissolved || !placed(f.tree)
                || !on(CrowSettings.get())) return stack;
        if (!loaded(overworld, cell(f.tree))) {
            ItemStack rest = hold(f, stack);
            // The hold lives on the flock, so the nest data is marked dirty for saving.
            NestManager.data(overworld).m_77762_();
            return rest;               // past the bound the overflow returns to the caller
        }
        Container barrel = barrel(overworld, n);
        return barrel != null ? insert(barrel, stack) : stack;
    }

    /** Insert a copy of {@code stack} into {@code barrel}, returning what didn't fit. */
    static ItemStack insert(Container barrel, ItemStack stack) {
        ItemStack rest = ItemHandlerHelper.insertItemStacked(
                new InvWrapper(barrel), stack.m_41777_(), false);
        barrel.m_6596_();
        return rest;
    }

    /**
     * Buffer loot on the flock: merges into held stacks of the same kind, then appends,
     * capped at {@link CrowFlock#MAX_HOLD} stacks; returns whatever still didn't fit.
     */
    static ItemStack hold(CrowFlock f, ItemStack stack) {
        ItemStack rest = stack.m_41777_();
        for (ItemStack held : f.hollowHold) {
            if (ItemHandlerHelper.canItemStacksStack(held, rest)) {
                // Moves only what fits under the held stack's max size.
                int move = Math.min(rest.m_41613_(), held.m_41741_() - held.m_41613_());
                if (move > 0) {
                    held.m_41769_(move);
                    rest.m_41774_(move);
                }
                if (rest.m_41619_()) return ItemStack.f_41583_;
            }
        }
        while (!rest.m_41619_() && f.hollowHold.size() < CrowFlock.MAX_HOLD) {
            // Each new held stack is split off at up to its max size, so oversized input fills
            // several slots.
            f.hollowHold.add(rest.m_41620_(rest.m_41741_()));
        }
        return rest;
    }

    /**
     * Empty the nest's hollow hold into its barrel; what the barrel can't take, or all of
     * it when there's no barrel, goes to the treasury. Returns whether there was a hold to
     * empty.
     */
    static boolean flushHold(ServerLevel overworld, Nest n, CrowSettings s, long now) {
        List<ItemStack> hold = n.crows.hollowHold;
        // Under the test setting the hold is kept, not flushed.
        if (hold.isEmpty() || SZConfig.testHollowUnloaded) return false;
        // With the feature off, everything goes to the treasury.
        Container barrel = on(s) ? barrel(overworld, n) : null;
        for (ItemStack stack : hold) {
            ItemStack rest = barrel != null ? insert(barrel, stack) : stack;
            if (!rest.m_41619_()) CrowBodies.treasury(overworld, n, rest, now);
        }
        hold.clear();
        return true;
    }

    /** Move the whole hollow hold to the nest's treasury. */
    static void holdToTreasury(ServerLevel level, Nest n) {
        List<ItemStack> hold = n.crows.hollowHold;
        if (hold.isEmpty()) return;
        // Falls back to the given level when it has no server.
        ServerLevel overworld = level.m_7654_() != null ? level.m_7654_().m_129783_() : level;
        long now = overworld.m_46467_();
        for (ItemStack stack : hold) {
            CrowBodies.treasury(overworld, n, stack, now);
        }
        hold.clear();
    }

    /** Move the whole hollow hold to the nest's inbox; what doesn't fit goes to the wagon. */
    static void holdToInbox(ServerLevel overworld, Nest n) {
        List<ItemStack> hold = n.crows.hollowHold;
        if (hold.isEmpty()) return;
        long now = overworld.m_46467_();
        for (ItemStack stack : hold) {
            ItemStack rest = Treasury.intoInbox(overworld, n, stack, now);
            if (!rest.m_41619_()) {
                RaidLoot.wagon(NestManager.bank(overworld, n)).add(rest, now);
            }
        }
        hold.clear();
        // The bank is marked dirty once after every stack has been moved.
        NestManager.bank(overworld, n).m_77762_();
    }

    /**
     * The nest whose hollow barrel is at {@code pos}, or null. The nest must be alive,
     * not dissolved, and have its hollow cell placed at exactly {@code pos}.
     */
    @Nullable
    public static Nest ownerOf(ServerLevel level, BlockPos pos) {
        BlockEntity be = NestAccess.loaded(level, pos) ? NestAccess.blockEntity(level, pos) : null;
        // Only a marked block entity can belong to a nest.
        if (be == null || !be.getPersistentData().m_128441_(MARK)) return null;
        Nest n = NestManager.byId(level, be.getPersistentData().m_128451_(MARK));
        // The mark alone is not enough: the barrel must also sit exactly at that nest's hollow
        // cell.
        return n == null || !n.isAlive() || n.dissolved || !placed(n.crows.tree)
                        || !pos.equals(cell(n.crows.tree))
                ? null : n;
    }

    /**
     * A player opened the nest's hollow: raises the nest's crow alarm and, at most once per
     * {@link #ANGRY_TICKS}, sends an angry flock at them. Returns the crows sent.
     */
    public static int opened(ServerLevel level, Nest n, Player player) {
        CrowSettings s = CrowSettings.get();
        // Non-server players, and players TrapControl spares, raise nothing.
        if (!TrapControl.springsFor(player) || !(player instanceof ServerPlayer sp)
                || !on(s)) return 0;
        ServerLevel overworld = level.m_7654_().m_129783_();
        if (n.crows.scattered(ModDays.day(overworld), s)) return 0;
        long now = overworld.m_46467_();
        // The alarm is only ever extended, never cut short.
        n.crowAlarmUntil = Math.max(n.crowAlarmUntil, now + ALARM_TICKS);
        long last = OPENED.getOrDefault(n.id, Long.MIN_VALUE);
        // The now >= last check ensures a time that went backwards does not silence the crows.
        if (last != Long.MIN_VALUE && now >= last && now - last < ANGRY_TICKS) return 0;
        OPENED.put(n.id, now);
        Chronicle.note(overworld, n, "hollow", 0, 0, player.m_6302_());
        NestManager.data(overworld).m_77762_();
        return CrowDirector.angryFlock(overworld, n, sp, now, FLOCK);
    }

    /** @return occupied slots in the hollow barrel, or -1 when it isn't there. */
    public static int stacks(ServerLevel level, Nest n) {
        Container barrel = barrel(level, n);
        if (barrel == null) return -1;
        int count = 0;
        for (int i = 0; i < barrel.m_6643_(); i++) {
            if (!barrel.m_8020_(i).m_41619_()) count++;
        }
        return count;
    }
}
