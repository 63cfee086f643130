package com.zenrovel.nest.farm;

import com.zenrovel.ZenroVel;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidSpots;
import com.zenrovel.nest.raid.Wagon;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The stable: the wagon's paper train is shown parked in the stall while the nest is HOT and
 * nobody watches, and goes back on paper, as it was, once the nest cools or Peaceful comes, out
 * of sight. The shown copy is a view of the paper: a parked horse without AI, an empty cart of
 * the show's generation and its driver. Killed or led off, it is lost like a raid's wagon.
 */
public final class Stable {

    /** Ticks before a show that failed to come into the level is tried again. */
    public static final long RETRY = 600L;

    /** Per nest id: no show before this game time. */
    private static final Int2LongOpenHashMap NEXT = new Int2LongOpenHashMap();

    private Stable() {}

    /**
     * Drops every retry wait; NEXT is kept only in memory.
     */
    public static void clear() {
        NEXT.clear();
    }

    /** The nest's dug stall, or null (also while the stable is switched off). */
    @Nullable
    public static Extra room(Nest n) {
        // Switching the key off makes tick put a shown train back, just as a lost stall does.
        if (!Farmstead.on(Extra.STABLE)) return null;
        Extra e = NestExtras.of(n, Extra.STABLE);
        return e != null && e.state == 2 ? e : null;
    }

    /** The box around every cell of the stall. */
    public static BoundingBox box(Extra e) {
        BoundingBox box = new BoundingBox(BlockPos.m_122022_(e.cells[0]));
        for (long c : e.cells) box.m_162371_(BlockPos.m_122022_(c));
        return box;
    }

    /** Where the horse stands facing the manger, with the cart behind it. */
    public static RaidSpots.TrainSpot spot(Extra e) {
        BlockPos horse = e.spot(ExtraKit.SPOT_HORSE);
        BlockPos cart = e.spot(ExtraKit.SPOT_CART);
        // Without a facing the yaw is 0. A missing horse or cart spot falls back to the first
        // cell.
        float yaw = e.face != null ? e.face.m_122435_() : 0f;
        return new RaidSpots.TrainSpot(Vec3.m_82539_(horse != null ? horse : BlockPos.m_122022_(e.cells[0])),
                Vec3.m_82539_(cart != null ? cart : BlockPos.m_122022_(e.cells[0])), yaw);
    }

    /** The first passenger in a saved horse: its cart. */
    @Nullable
    public static CompoundTag passenger(CompoundTag horse) {
        // Only compound entries are read. A horse with no passengers gives null.
        ListTag list = horse.m_128437_("Passengers", 10);
        return list.isEmpty() ? null : list.m_128728_(0);
    }

    // ---- the show --------------------------------------------------------------------------

    /** Shows the paper train, puts it back, or clears a stale copy from the stall. */
    public static void tick(ServerLevel level, Nest n, NestLayout layout, long t) {
        NestBank bank = NestManager.bank(level, n);
        Wagon w = bank.wagon;
        // Resolves only when the horse is loaded, alive and not removed.
        CartHorse shown = w != null && w.show != null ? horse(level, w.show) : null;
        Extra e = room(n);
        if (e == null) {
            // The stall went or the key is off: whatever stands there goes back on paper.
            if (shown != null) {
                hide(w, shown);
                bank.m_77762_();
            }
            return;
        }
        // The sweep runs before the wagon check, so stale parked carts go even when the nest has
        // no wagon.
        sweep(level, n, e, w);
        if (w == null) return;
        RaidSpots.TrainSpot spot = spot(e);
        if (w.show != null) {
            if (shown == null) {
                // Gone from a loaded stall (an unloaded one brings it back with its chunk).
                if (NestAccess.entitiesHere(level, BlockPos.m_274446_(spot.horse()))) {
                    w.show = null;
                    bank.m_77762_();
                }
                return;
            }
            // A shown train that is no longer wanted goes back only while nobody is watching it.
            if (!wanted(level, n, w) && !RaidBodies.watched(level, shown.m_20182_())) {
                hide(w, shown);
                bank.m_77762_();
            }
            return;
        }
        // A nest with no failed try defaults to Long.MIN_VALUE, so it never waits.
        if (!wanted(level, n, w) || t < NEXT.getOrDefault(n.id, Long.MIN_VALUE)
                || !NestAccess.entitiesHere(level, BlockPos.m_274446_(spot.horse()))
                || RaidBodies.watched(level, spot.horse())) return;
        if (show(level, n, w, spot)) {
            bank.m_77762_();
        } else {
            // A failed show waits RETRY ticks: 600, which is 30 seconds at 20 ticks per second.
            NEXT.put(n.id, t + RETRY);
        }
    }

    /** The train belongs in the stall: a HOT live nest, a wagon on paper, no Peaceful. */
    private static boolean wanted(ServerLevel level, Nest n, Wagon w) {
        return w.has && w.nbt != null && n.temp == NestTemp.HOT && n.isAlive() && !n.dissolved
                && level.m_46791_() != Difficulty.PEACEFUL;
    }

    /** Brings a parked copy of the paper train into the stall. */
    private static boolean show(ServerLevel level, Nest n, Wagon w, RaidSpots.TrainSpot spot) {
        int gen = w.showGen + 1;
        // Works on a copy, so w.nbt is never changed by a show.
        CompoundTag nbt = w.nbt.m_6426_();
        nbt.m_128379_("NoAI", true);
        CompoundTag cart = passenger(nbt);
        if (cart == null) return false;
        cart.m_128405_("Nest", n.id);
        cart.m_128405_("Raid", RaidCart.PARKED);
        // The generation is what sweep and lost compare against the booked show.
        cart.m_128356_("Gen", gen);
        cart.m_128379_("Abandoned", false);
        // The load stays on paper; the parked cart is empty.
        cart.m_128473_("Items");
        if (!(EntityType.m_20645_(nbt, level, x -> x) instanceof CartHorse horse)
                || horse.cart() == null || horse.cart().driver() == null) {
            ZenroVel.LOGGER.warn("Nest {}: its wagon's train does not load as one; not shown", n.id);
            return false;
        }
        // Fresh ids, so a copy still lying in an unloaded chunk never clashes with this one.
        horse.m_20199_().forEach(x -> x.m_20084_(UUID.randomUUID()));
        RaidBodies.place(horse, spot);
        // The show is booked before the add, so the cart's join finds it ours.
        w.showGen = gen;
        w.show = new Wagon.Show(gen, horse.m_20148_());
        // The show counts only if the add succeeds and every rider is the entity the level holds
        // under its id. Otherwise the whole stack goes and the booking is undone. showGen stays
        // raised either way, so no generation is used twice.
        boolean joined = level.m_8860_(horse) && horse.m_20199_().allMatch(x -> level.m_8791_(x.m_20148_()) == x);
        if (!joined) {
            discard(horse);
            w.show = null;
        }
        return joined;
    }

    /** The shown horse when it is in the level, alive. */
    @Nullable
    private static CartHorse horse(ServerLevel level, Wagon.Show show) {
        return level.m_8791_(show.horse()) instanceof CartHorse h && h.m_6084_() && !h.m_213877_() ? h : null;
    }

    /** Back on paper: the parked copy goes; the paper was never touched. */
    private static void hide(Wagon w, CartHorse horse) {
        discard(horse);
        w.show = null;
    }

    private static void discard(Entity root) {
        // The stack is listed first, so nothing is removed while its riders are still being
        // walked.
        for (Entity x : root.m_20199_().toList()) {
            // A leaving cart is not counted as lost when it goes.
            if (x instanceof RaidCart c) c.markLeaving();
            x.m_146870_();
        }
    }

    /** Parked carts of this nest in the stall that are not the current show. */
    private static void sweep(ServerLevel level, Nest n, Extra e, @Nullable Wagon w) {
        // Grown by 4 blocks so a cart pushed just outside the stall is still caught.
        AABB box = AABB.m_82321_(box(e)).m_82400_(4.0);
        for (RaidCart c : level.m_6443_(RaidCart.class, box, c -> c.isParked() && c.nestId == n.id && !c.isLeaving())) {
            // Only the current show's generation survives. With no show booked, every parked cart
            // of this nest goes.
            if (w == null || w.show == null || c.gen != w.show.gen()) discard(c.m_20201_());
        }
    }

    /** Peaceful: the shown train goes back on paper, watched or not. True when one went. */
    public static boolean peaceful(ServerLevel level, Nest n) {
        NestBank bank = NestManager.bank(level, n);
        Wagon w = bank.wagon;
        CartHorse shown = w != null && w.show != null ? horse(level, w.show) : null;
        if (shown == null) return false;
        // Unlike tick, this ignores whether anyone is watching.
        hide(w, shown);
        bank.m_77762_();
        return true;
    }

    /** The nest is abandoned: the shown train goes back on paper. */
    public static void abandon(ServerLevel level, Nest n) {
        NestBank bank = NestManager.bank(level, n);
        Wagon w = bank.wagon;
        if (w == null || w.show == null) return;
        CartHorse shown = horse(level, w.show);
        // The booking is cleared even when the horse is not loaded. A copy left in an unloaded
        // chunk then no longer matches, so lost ignores it and sweep discards it.
        if (shown != null) discard(shown);
        w.show = null;
        bank.m_77762_();
    }

    /**
     * The shown train was captured (its horse killed, led off, or its driver gone): the wagon is
     * lost that day, the horse gets its AI back, and the chronicle names who did it.
     */
    public static void lost(ServerLevel level, RaidCart cart, String why, @Nullable Entity by) {
        // Nests and their banks are looked up in the overworld, whatever level the cart was in.
        // The day still comes from the cart's level.
        ServerLevel overworld = level.m_7654_().m_129783_();
        Nest n = NestManager.byId(overworld, cart.nestId);
        if (n == null) return;
        NestBank bank = NestManager.bank(overworld, n);
        Wagon w = bank.wagon;
        // Only the booked generation counts, so older copies cannot lose the wagon.
        if (w == null || w.show == null || w.show.gen() != cart.gen) return;
        w.has = false;
        w.nbt = null;
        w.show = null;
        w.lostDay = ModDays.day(level);
        // Only the cart's vehicle gets its AI back.
        if (cart.m_20202_() instanceof Mob horse) horse.m_21557_(false);
        // Only a player is named; any other cause leaves the name empty.
        Chronicle.note(overworld, n, "cart_lost_home", 0, 0, by instanceof Player p ? p.m_36316_().getName() : "");
        bank.m_77762_();
        NestManager.data(overworld).m_77762_();
        ZenroVel.LOGGER.info("Nest {}: the wagon in its stable is lost ({})", n.id, why);
    }

    /** Where the nest's wagon is, for nest secrets. */
    public static Component line(ServerLevel level, Nest n) {
        NestBank bank = NestManager.bank(level, n);
        Wagon w = bank.wagon;
        if (w != null && w.show != null) return Component.m_237115_("zenrovel.command.secrets.stable.shown");
        if (w != null && w.has) return Component.m_237115_("zenrovel.command.secrets.stable.paper");
        // The checks run in a fixed order: shown, on paper, out on a raid, ever lost, none.
        if (bank.raid != null && bank.raid.cart.state != Raid.CartState.NONE) {
            return Component.m_237115_("zenrovel.command.secrets.stable.out");
        }
        if (w != null && w.everLost()) return Component.m_237110_("zenrovel.command.secrets.stable.lost", w.lostDay);
        return Component.m_237115_("zenrovel.command.secrets.stable.none");
    }
}
