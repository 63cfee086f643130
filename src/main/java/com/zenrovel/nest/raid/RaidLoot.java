package com.zenrovel.nest.raid;

import com.zenrovel.entity.CollectorZombie;
import com.zenrovel.entity.Loot;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestEvents;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestThieves;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.hq.Dossiers;
import com.zenrovel.registry.ModTags;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

/** Every way an item gets from a sack or a cart into the camp's ledger.
 *  The value is credited where the item is handed over. */
public final class RaidLoot {
    /** How many overflow stacks to retry each interval. */
    public static final int RETRY_STACKS = 8;
    /** Retry interval in ticks. */
    public static final int RETRY_EVERY = 600;

    private RaidLoot() {}

    // -------- unloading into the stable --------

    /**
     * Pull a returning crew's load into the camp ledger. Every deposit that does not
     * fit overflows into the wagon. Clears {@code load}.
     *
     * @param availableAt the tick the load becomes usable
     * @return value unloaded
     */
    public static int unload(ServerLevel level, Nest n, List<ItemStack> load, long availableAt) {
        // An empty load returns before anything is marked dirty.
        if (load.isEmpty()) return 0;
        NestLayout layout = NestManager.layoutCached(n);
        int value = 0;
        for (ItemStack stack : load) {
            if (stack.m_41619_()) continue;
            value += deliver(level, n, layout, stack, availableAt, false);
        }
        // The caller's list is emptied so the same load cannot be credited twice.
        load.clear();
        NestManager.bank(level, n).m_77762_();
        NestManager.data(level).m_77762_();
        return value;
    }

    /** Deliver one item: trophy logging, treasury banking, ledger credit, analytics. */
    private static int deliver(ServerLevel level, Nest n, @Nullable NestLayout layout,
                                ItemStack stack, long availableAt, boolean live) {
        NestBank bank = NestManager.bank(level, n);
        // A copy is worked on so that the caller's stack stays whole for the stats, dossier,
        // events and value below.
        ItemStack rest = stack.m_41777_();
        // capped at 16 trophies
        if (rest.m_41720_() instanceof BlockItem blockItem
                && blockItem.m_40614_().m_49966_().m_204336_(ModTags.MARAUDER_LOOT)
                && bank.trophies.size() < NestBank.MAX_TROPHIES
                && (layout == null || NestThieves.takesTrophies(n, layout))) {
            // A trophy takes one item out of the copy, so only the rest reaches the treasury; the
            // full stack is still credited.
            bank.trophies.add(new NestBank.Trophy(blockItem.m_40614_().m_49966_(),
                    rest.m_41620_(1), availableAt));
        }
        // live deliveries go through the live treasury, others through the cached one
        rest = live ? Treasury.deposit(level, n, rest, availableAt)
                : Treasury.depositCached(level, n, rest, availableAt);
        // Whatever the treasury refused overflows into the wagon, created on demand, so deliveries
        // never drop items.
        if (!rest.m_41619_()) wagon(bank).add(rest, availableAt);
        n.stats.delivered++;
        Dossiers.delivered(level, n, bank, stack);
        NestEvents.onDelivered(n, stack);
        bank.m_77762_();
        return Loot.value(stack);
    }

    // -------- carry entities into the cart --------

    /**
     * Transfer of everything a boarding entity carries into the cart.
     * Returns the value moved; sets {@code failed[0]=true} when the cart is missing
     * or could not take the whole load.
     */
    public static int intoCart(Mob carrier, RaidCart cart, boolean[] failed) {
        var handlerOpt = cart.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve();
        if (handlerOpt.isEmpty()) { failed[0] = true; return 0; }
        IItemHandler cartHandler = handlerOpt.get();

        if (carrier instanceof CollectorZombie collector) {
            int worth = collector.emptyInto(s -> ItemHandlerHelper.insertItemStacked(cartHandler, s, false));
            // Failure is judged by what the collector still carries after emptying, not by the
            // returned worth.
            failed[0] = collector.carriesLoot();
            return worth;
        }
        if (carrier instanceof MarauderZombie marauder) {
            ItemStack barrel = marauder.carried().m_41777_();
            if (barrel.m_41619_()) return 0;
            // A dry-run insert first: the barrel moves only when the cart can take all of it, so a
            // marauder never hands over half a barrel.
            if (!ItemHandlerHelper.insertItemStacked(cartHandler, barrel.m_41777_(), true).m_41619_()) {
                failed[0] = true; return 0;            // cart can't take the barrel
            }
            ItemHandlerHelper.insertItemStacked(cartHandler, barrel.m_41777_(), false);
            marauder.handOver();
            return Loot.value(barrel);
        }
        ItemStack sack = NestThieves.loot(carrier).m_41777_();
        if (sack.m_41619_()) return 0;
        ItemStack over = ItemHandlerHelper.insertItemStacked(cartHandler, sack.m_41777_(), false);
        // Whatever the cart refused goes back to the carrier, so nothing is lost on a full cart.
        NestThieves.keep(carrier, over);
        failed[0] = !over.m_41619_();
        // Only the part that went in is valued; with a sack of 10 and 3 left over, the value of 7
        // items is returned.
        return Loot.value(sack.m_255036_(sack.m_41613_() - over.m_41613_()));
    }

    // -------- cart unloading --------

    /** Move one non-empty cart slot into the bank of the cart's current raid. Returns
     *  whether an item moved. */
    public static boolean unloadOne(ServerLevel level, RaidCart cart) {
        Nest n = NestManager.byId(level, cart.nestId);
        Raid r = n != null ? NestManager.bank(level, n).raid : null;
        // A cart from an older or finished raid unloads nothing, so its slots stay put.
        if (r == null || r.id != cart.raidId) return false;
        // The cart is treated as 27 slots; one stack moves per call, so unloading is spread over
        // several calls.
        for (int i = 0; i < RaidPlanner.CART_SLOTS; i++) {
            ItemStack stack = cart.m_8020_(i);
            if (stack.m_41619_()) continue;
            // The current tick is the usable tick here, and the layout may be null if not ready,
            // in which case trophies are not gated by the layout.
            r.delivered += deliver(level, n, NestManager.layoutIfReady(n), stack,
                    level.m_46467_(), true);
            cart.m_6836_(i, ItemStack.f_41583_);
            level.m_6263_(null, cart.m_20185_(), cart.m_20186_(), cart.m_20189_(),
                    SoundEvents.f_11747_, SoundSource.BLOCKS, 0.5F, 0.9F);
            NestManager.data(level).m_77762_();
            return true;
        }
        return false;
    }

    // -------- cart into the wagon / stable --------

    /** Moves everything inside the cart into the overflow wagon. */
    public static void cartIntoStable(ServerLevel level, Nest n, Raid r, RaidCart cart) {
        long now = level.m_46467_();
        for (int i = 0; i < RaidPlanner.CART_SLOTS; i++) {
            ItemStack s = cart.m_8020_(i);
            if (s.m_41619_()) continue;
            wagon(NestManager.bank(level, n)).add(s.m_41777_(), now);
            cart.m_6836_(i, ItemStack.f_41583_);
            // Cart contents bypass the treasury here but still count as delivered value for the
            // raid.
            r.delivered += Loot.value(s);
            n.stats.delivered++;
            NestEvents.onDelivered(n, s);
        }
        NestManager.bank(level, n).m_77762_();
        NestManager.data(level).m_77762_();
    }

    // -------- overflow retry --------

    /** Retry a bounded slice of overflow stacks. Returns how many moved.
     *  Uses the cached treasury. */
    public static int retryOverflow(ServerLevel level, Nest n) {
        NestBank bank = NestManager.bank(level, n);
        Wagon w = bank.wagon;
        if (w == null || w.load.isEmpty()) return 0;
        int moved = 0;
        // The bound counts stacks that made progress, so at most RETRY_STACKS entries change per
        // call; i only advances past entries left partly banked.
        for (int i = 0; i < w.load.size() && moved < RETRY_STACKS; ) {
            Wagon.Entry e = w.load.get(i);
            ItemStack rest = Treasury.depositCached(level, n, e.stack.m_41777_(), e.at);
            // Nothing from this entry fitted, so later entries are unlikely to fit either;
            // stopping here keeps the wagon order and skips pointless deposits.
            if (rest.m_41613_() == e.stack.m_41613_()) break;   // still full — stop hammering
            moved++;
            if (rest.m_41619_()) {
                // Removal shifts the next entry into slot i, so i is not advanced.
                w.load.remove(i);           // fully banked; next entry shifts into slot i
            } else {
                // The original arrival tick is kept on the remainder, so a partly banked stack
                // keeps its place in time.
                w.load.set(i, new Wagon.Entry(rest, e.at));     // partial — keep remainder
                i++;
            }
        }
        if (moved > 0) bank.m_77762_();
        return moved;
    }

    // -------- room junk --------

    /** Whether the link's current raid takes junk, given the free cart slots. */
    public static boolean junkRoom(ServerLevel level, @Nullable NestLink link) {
        Nest n = link != null ? NestManager.byId(level, link.nestId) : null;
        Raid r = n != null ? NestManager.bank(level, n).raid : null;
        // link is non-null here, since a null link leaves n and r null and returns above.
        if (r == null || r.id != link.raid) return false;
        RaidView v = RaidDirector.view(n.id, r.id);
        // The director's view of cart slots wins when it knows a count (zero or more); otherwise
        // the raid's own load size is used.
        int free = RaidPlanner.CART_SLOTS - (v != null && v.cartSlots >= 0 ? v.cartSlots : r.load.size());
        Wagon w = NestManager.bank(level, n).wagon;
        return RaidPlanner.takeJunk(false, free, w != null ? w.junkStacks() : 0);
    }

    /** Ensure the bank has a wagon to take overflow. */
    public static Wagon wagon(NestBank bank) {
        if (bank.wagon == null) bank.wagon = new Wagon();
        return bank.wagon;
    }
}
