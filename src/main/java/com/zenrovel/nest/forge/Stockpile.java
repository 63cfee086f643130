package com.zenrovel.nest.forge;

import com.zenrovel.ZenroVel;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.Treasury;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.InvWrapper;

/**
 * Nest barrels that display a {@link Stock}.
 *
 * <p>{@link #show} moves the stock's items into the barrel, {@link #hide} takes them back into the
 * stock and deposits anything else in the treasury. Each barrel carries a generation stamp; a barrel
 * whose stamp differs from the stock's generation is stale and is cleared by {@link #checkStale}.
 */
public final class Stockpile {
    private Stockpile() {}

    public static final String STOCK_KEY = "zenrovel_stock";
    /** Generation of the stock that the barrel's contents belong to. */
    public static final String GEN_KEY = "zenrovel_stock_gen";

    /** Marks the barrel as a nest chest holding the given kind of stock. */
    public static void mark(@Nullable final BlockEntity barrel, final int nestId, final String kind) {
        // A null block entity is ignored so callers can pass a lookup result directly.
        if (barrel == null) {
            return;
        }
        // The nest-chest mark comes first; isStockBarrel needs both it and the kind string.
        Treasury.markChest(barrel, nestId);
        barrel.getPersistentData().m_128359_(STOCK_KEY, kind);
        barrel.m_6596_();
    }

    /**
     * Removes the stock kind, the generation stamp and the nest mark, so the barrel is no longer a
     * nest chest for either check.
     */
    public static void unmark(@Nullable final BlockEntity barrel) {
        if (barrel == null) {
            return;
        }
        final CompoundTag data = barrel.getPersistentData();
        data.m_128473_(STOCK_KEY);
        data.m_128473_(GEN_KEY);
        data.m_128473_("zenrovel_nest");
        barrel.m_6596_();
    }

    /**
     * All three conditions must hold: a barrel, a chest of this nest, and the same stock kind.
     */
    public static boolean isStockBarrel(@Nullable final BlockEntity be, final int nestId, final String kind) {
        return be instanceof BarrelBlockEntity
                && Treasury.isNestChest(be, nestId)
                && kind.equals(be.getPersistentData().m_128461_(STOCK_KEY));
    }

    @Nullable
    public static BarrelBlockEntity barrel(final ServerLevel level, final Nest n, final BlockPos pos, final Stock stock) {
        final BlockEntity be = NestAccess.blockEntity(level, pos);
        // The cast is sound because isStockBarrel already required a BarrelBlockEntity.
        return isStockBarrel(be, n.id, stock.kind()) ? (BarrelBlockEntity) be : null;
    }

    // -- up-to-date ----

    /**
     * Compares the barrel's stamp with the stock's generation. On a mismatch the barrel's copies of
     * stock items are deleted, everything else is deposited in the treasury (what does not fit stays),
     * and the barrel is stamped anew. An unstamped barrel is only stamped.
     *
     * @return {@code false} if there is no stock barrel at {@code pos}
     */
    public static boolean checkStale(final ServerLevel level, final Nest n, final BlockPos pos, final Stock stock) {
        final BarrelBlockEntity barrel = barrel(level, n, pos, stock);
        if (barrel == null) {
            return false;
        }
        final CompoundTag data = barrel.getPersistentData();
        // Only a present stamp that differs counts as stale; an absent stamp falls through to
        // stamping alone.
        if (data.m_128441_(GEN_KEY) && data.m_128451_(GEN_KEY) != stock.gen()) {
            int deleted = 0;
            for (int i = 0; i < barrel.m_6643_(); i++) {
                final ItemStack item = barrel.m_8020_(i);
                if (item.m_41619_()) {
                    continue;
                }
                // Stock items in a stale barrel are copies whose counts the stock already holds,
                // so they are deleted rather than deposited.
                if (stock.owns(item)) {
                    deleted += item.m_41613_();
                    barrel.m_6836_(i, ItemStack.f_41583_);
                    continue;
                }
                // Whatever the treasury cannot take stays in the slot.
                barrel.m_6836_(i, Treasury.deposit(level, n, item, level.m_46467_()));
            }
            // After clearing, none of the stock is on display any more.
            stock.shown(false);
            ZenroVel.LOGGER.info(
                    "Nest {}: its {} barrel was stale (stamp {}, bank {}): {} items removed, "
                            + "the bank's stock is used",
                    n.id, stock.kind(), data.m_128451_(GEN_KEY), stock.gen(), deleted);
        } else if (data.m_128441_(GEN_KEY)) {
            // Returning here avoids rewriting an unchanged stamp and marking the block entity
            // dirty.
            return true; // up to date
        }
        stamp(barrel, stock.gen());
        return true;
    }

    private static void stamp(final BlockEntity barrel, final int gen) {
        barrel.getPersistentData().m_128405_(GEN_KEY, gen);
        barrel.m_6596_();
    }

    /** The barrel's stamp, or {@code -1} if it has none. */
    public static int stampOf(@Nullable final BlockEntity barrel) {
        // -1 stands for no stamp or no barrel.
        return barrel != null && barrel.getPersistentData().m_128441_(GEN_KEY)
                ? barrel.getPersistentData().m_128451_(GEN_KEY) : -1;
    }

    // -- show / hide ----

    /**
     * Moves as much of the stock into the barrel as fits.
     *
     * @return the number of stacks that were moved at least partly
     */
    public static int show(final ServerLevel level, final Nest n, final BlockPos pos, final Stock stock) {
        // checkStale runs before the lookup below, so any stale contents are cleared before new
        // items go in.
        if (stock.isEmpty() || !checkStale(level, n, pos, stock)) {
            return 0;
        }
        // Not null here, because checkStale returned true for the same position.
        final BarrelBlockEntity barrel = barrel(level, n, pos, stock);
        final IItemHandler handler = new InvWrapper(barrel);
        int moved = 0;
        for (final ItemStack stack : stock.asStacks()) {
            // Insert a copy; the stock is reduced only by what fit.
            final ItemStack rest = ItemHandlerHelper.insertItemStacked(handler, stack.m_41777_(), false);
            // Only what fit is taken from the stock, so a full barrel leaves the stock unchanged.
            final int count = stack.m_41613_() - rest.m_41613_();
            if (count > 0) {
                stock.remove(stack, count);
                moved++;
            }
        }
        if (moved > 0) {
            // Bumping the generation and stamping the barrel keeps the two in step; a barrel left
            // with an older stamp is treated as stale later.
            stock.gen(stock.gen() + 1);
            stamp(barrel, stock.gen());
            stock.shown(true);
        }
        return moved;
    }

    /**
     * Takes the barrel's contents back: stock items are absorbed into the stock, anything else that
     * is not {@link Forged} is deposited in the treasury. What fits nowhere stays in the barrel.
     *
     * @return the number of slots that changed
     */
    public static int hide(final ServerLevel level, final Nest n, final BlockPos pos, final Stock stock) {
        // Hiding a stale barrel first clears it, so its outdated copies are never absorbed back
        // into the stock.
        if (!checkStale(level, n, pos, stock)) {
            return 0;
        }
        final BarrelBlockEntity barrel = barrel(level, n, pos, stock);
        final Container box = barrel;
        int moved = 0;
        boolean left = false;
        for (int i = 0; i < box.m_6643_(); i++) {
            final ItemStack item = box.m_8020_(i);
            if (item.m_41619_()) {
                continue;
            }
            ItemStack rest = stock.absorb(item.m_41777_());
            // Forged items are never deposited, so any the stock does not absorb stay in the
            // barrel.
            if (!rest.m_41619_() && !Forged.isForged(rest)) {
                rest = Treasury.deposit(level, n, rest, level.m_46467_());
            }
            // A slot counts as changed only if its count moved; an item that went nowhere is left
            // in place.
            if (rest.m_41613_() != item.m_41613_()) {
                box.m_6836_(i, rest.m_41619_() ? ItemStack.f_41583_ : rest);
                moved++;
            }
            // The stock still counts as shown while some of its items remain in the barrel.
            left |= !rest.m_41619_() && stock.owns(rest);
        }
        // The generation advances even when nothing moved, so the barrel always ends up stamped
        // with the current generation.
        stock.gen(stock.gen() + 1);
        stamp(barrel, stock.gen());
        stock.shown(left);
        return moved;
    }
}
