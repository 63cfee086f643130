/*
 * Runs a nest's smithy: a daily simulation turns iron, coal, leather and planks held in the bank's
 * forge stock into pieces on a rack, and hands those pieces to sleeping, virtual, raiding and live
 * residents. ready gates the daily run, intake and the tick work, and latches n.forge.ready once
 * the workshop is built or its stage is planned. The per-tick tick method keeps the furniture
 * mask, the station mask, the treasury top-ups, the shown barrels and the furnace lights in step
 * with the world. Block breaks and chunk loads are only queued from their events (BREAKS, STALE)
 * and are processed on the next server tick, where a failure faults just that nest. clear resets
 * all static queues and counters on server start and stop.
 */
package com.zenrovel.nest.forge;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Hearing;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.OreStore;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.farm.Infirmary;
import com.zenrovel.nest.farm.LumberYard;
import com.zenrovel.nest.farm.Slaughterhouse;
import com.zenrovel.nest.farm.Stable;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.village.Hands;
import com.zenrovel.nest.village.Trade;
import com.zenrovel.warrior.Berserk;
import com.zenrovel.warrior.NestBanner;
import com.zenrovel.warrior.Warband;
import com.zenrovel.warrior.WarriorKind;

import it.unimi.dsi.fastutil.longs.Long2IntLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The nest forge: the smith's workshop, its stock and furniture, and the
 * block and chunk events that keep them honest.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class NestForge {

    private NestForge() {}

    public static final long SALT = 302517479269L;

    public static final int STEP = 100;
    public static final int STEP_AT = 50;
    /**
     * Radius in blocks used by stock: a barrel shown while the nest is not hot is hidden only once
     * no player is this close.
     */
    public static final double HIDE_RADIUS = 32.0;

    /** Resets all static state (server start and stop). */
    public static void clear() {
        // The queues and the checked set are static, so they outlive a server in the same process;
        // clearing drops entries whose nest ids belong to the previous server.
        BREAKS.clear();
        STALE.clear();
        CHECKED.clear();
        alarms = 0;
        NestFurniture.clear();
        NestLarder.clear();
        Infirmary.clear();
        Stable.clear();
        OreStore.clear();
        // Forces the hearing mute counter back to zero, so the next server starts with noises
        // heard.
        Hearing.muted = 0;
    }

    /** True when the nest's plan has a workshop room. */
    public static boolean hasWorkshop(Nest n) {
        // Rooms are matched by the enum constant's name, because plan rooms store their type as a
        // string. Without a workshop, ready is false.
        for (var r : n.plan.rooms()) {
            if (RoomType.WORKSHOP.name().equals(r.type())) return true;
        }
        return false;
    }

    /**
     * Whether the forge machinery runs for this nest. With a layout the workshop unit
     * is resolved first; without one the stored flag decides.
     */
    public static boolean ready(Nest n, @Nullable NestLayout L) {
        // Config, liveness, an active state and not being dissolved come first; failing any of
        // them returns false without touching the stored latch.
        if (!SZConfig.forgeEnabled() || !n.isAlive()
            || n.state != NestState.ACTIVE || n.dissolved) return false;
        if (!hasWorkshop(n)) return false;
        // With a layout, the workshop's unit index is resolved again and stored, so later calls
        // without a layout (daily, intake) reuse it. A negative unit means the layout has no
        // workshop and clears the latch.
        if (L != null) {
            n.forge.unit = L.roomUnit(RoomType.WORKSHOP);
            if (n.forge.unit < 0) { n.forge.ready = false; return false; }
        }
        // A unit index outside unitState reads as state 0, so neither build-state rule below
        // applies and only the stage rule can set the latch.
        int state = n.forge.unit >= 0 && n.forge.unit < n.unitState.length
            ? n.unitState[n.forge.unit] : 0;
        // Unit state 3 forces the forge off, even if it was latched ready before.
        if (state == 3) { n.forge.ready = false; return false; }
        // A workshop unit in state 2 at stage 3 or later turns the forge on directly, but only
        // when a layout was passed.
        if (L != null && state == 2 && n.stage >= 3) { n.forge.ready = true; return true; }
        // Otherwise the latch is set once stage 3 is reached and planned has passed the third
        // stage's end. Once set, it stays until one of the false branches above clears it.
        if (!n.forge.ready && n.stage >= 3 && n.planned >= stageEnd3(n)) {
            n.forge.ready = true;
        }
        return n.forge.ready;
    }

    private static int stageEnd3(Nest n) {
        // A third-stage end of zero or less becomes Integer.MAX_VALUE, so planned never reaches it
        // and the stage rule never fires.
        return n.stageEnd[2] > 0 ? n.stageEnd[2] : Integer.MAX_VALUE;
    }

    /** True while the forge is broken or some of its core furniture was skipped. */
    public static boolean cold(Nest n) {
        // && binds tighter than ||. The forge is cold when it is broken with some core piece
        // missing from the furniture mask, or when any core piece was skipped, broken or not.
        // Example: brokenDay 5 with every core bit still set is not cold.
        return n.forge.brokenDay >= 0 && (n.forge.furniture & NestFurniture.CORE) != NestFurniture.CORE
            || (n.forge.skipped & NestFurniture.CORE) != 0;
    }

    // --- smith presence --------------------------------------------------

    public static final String SMITH_TYPE = "zenrovel:blacksmith#";
    public static final String SMITH_KIND = "zenrovel:blacksmith#-";

    /**
     * This is a prefix match, so every kind beginning with SMITH_TYPE counts, SMITH_KIND included.
     */
    public static boolean isSmith(String kind) { return kind.startsWith(SMITH_TYPE); }

    /** True if the nest has a smith anywhere: live, sleeping, virtual or reserved for a raid. */
    public static boolean hasSmith(Nest n, NestBank b) {
        // The sources are checked in the order live, sleeping, virtual (counts above zero only)
        // and raid reserve, and the first match returns.
        for (Nest.LiveEntry e : n.live) if (isSmith(e.kind)) return true;
        for (NestBank.Sleeper s : b.sleepers) if (isSmith(s.kind)) return true;
        for (var ve : n.virtual.object2IntEntrySet()) {
            if (ve.getIntValue() > 0 && isSmith(ve.getKey())) return true;
        }
        if (b.raid != null) for (var r : b.raid.reserve) if (isSmith(r.kind())) return true;
        return false;
    }

    /** A smith is due once none is present and the return delay after the last death has passed. */
    public static boolean smithDue(Nest n, NestBank b, long day, ForgeSettings s) {
        // A smithDied of -1 means no death is recorded, so a missing smith is due at once.
        // Otherwise the days since the death must reach smithReturnDays: a smith who died on day
        // 10 with 3 return days is due from day 13.
        return s.enabled() && n.forge.ready && n.state == NestState.ACTIVE && !hasSmith(n, b)
            && (n.forge.smithDied == -1L || day - n.forge.smithDied >= s.smithReturnDays());
    }

    public static boolean smithHeld(Nest n, NestBank b, ForgeSettings s) {
        // This is the same test as smithDue without the return delay, so it also holds during the
        // waiting days.
        return s.enabled() && n.forge.ready && n.state == NestState.ACTIVE && !hasSmith(n, b);
    }

    // --- stations --------------------------------------------------------

    /** The station mask: the stored scan plus whatever the trophies hold. */
    public static int stations(Nest n, NestBank b, ForgeSettings s) {
        // With stations turned off the mask is 0, whatever was scanned or taken as a trophy.
        if (!s.stations()) return 0;
        int m = n.forge.stations;
        // Trophy block states are ORed in, so a station held as a trophy counts even if no alcove
        // scan found it.
        for (NestBank.Trophy t : b.trophies) m |= Station.of(t.state());
        return m;
    }

    public static int stations(Nest n, NestBank b) {
        return stations(n, b, ForgeSettings.get());
    }

    /** Rescans the workshop alcoves for station blocks. False when the workshop is not
     *  built or a cell is unloaded; the stored mask is then kept. */
    public static boolean readStations(ServerLevel level, Nest n, NestLayout L) {
        // Only a workshop unit in state 2 is scanned; any other state leaves the stored mask and
        // stationsAt untouched.
        int unit = L.roomUnit(RoomType.WORKSHOP);
        if (unit < 0 || unit >= n.unitState.length || n.unitState[unit] != 2) return false;
        int m = 0;
        for (var ts : L.anchors().trophySlots) {
            // A trophy slot has one or two cells, and both are read.
            for (var p : ts.second() != null ? List.of(ts.pos(), ts.second()) : List.of(ts.pos())) {
                BlockState st = NestAccess.state(level, p);
                // An unloaded cell aborts before any assignment, so a partial scan never replaces
                // the stored mask.
                if (st == null) return false;
                m |= Station.of(st);
            }
        }
        // The slaughterhouse niche adds its station too when the nest has one.
        var niche = Slaughterhouse.niche(n);
        if (niche != null) {
            BlockState st = NestAccess.state(level, niche.pos());
            if (st == null) return false;
            m |= Station.of(st);
        }
        n.forge.stations = m;
        // Here stationsAt becomes a stored time, which stops tick from rescanning on every tick.
        n.forge.stationsAt = level.m_46467_();
        return true;
    }

    public static void stationPlaced(Nest n, BlockState placed) {
        // This only adds bits. A station that disappears is caught by readStations after a break
        // recheck.
        n.forge.stations |= Station.of(placed);
    }

    // --- the alarm bell --------------------------------------------------

    /** Minimum ticks between two rings. */
    public static final long BELL_EVERY = 200;

    /** Rings the first bell found in the alcoves; returns its position, or null when
     *  there is no bell, the feature is off, or the bell is cooling down. */
    public static @Nullable BlockPos ringBell(
        ServerLevel level, Nest n, NestLayout L, long now
    ) {
        var s = ForgeSettings.get();
        // A ring needs the feature flags, a bell bit in the stored mask (trophies are not
        // consulted here) and BELL_EVERY since the last ring. Rung at 1000, the next ring is
        // possible from 1200.
        if (!s.enabled() || !s.stations() || !s.alarmBell()
            || !Station.BELL.in(n.forge.stations) || now - n.bellAt < BELL_EVERY) return null;
        for (var ts : L.anchors().trophySlots) {
            for (var p : ts.second() != null ? List.of(ts.pos(), ts.second()) : List.of(ts.pos())) {
                BlockState st = NestAccess.state(level, p);
                if (st != null && st.m_60734_() instanceof BellBlock bell) {
                    // The cooldown stamp is set before ringing, so it holds even if the ring
                    // throws.
                    n.bellAt = now;
                    Hearing.muted++; // the bell's own ring is not heard as a noise
                    // try/finally keeps the mute counter balanced whatever the ring does, so only
                    // this ring goes unheard.
                    try {
                        bell.m_152188_(null, level, p, null);
                    } finally {
                        Hearing.muted--;
                    }
                    return p;
                }
            }
        }
        return null;
    }

    // --- the day ---------------------------------------------------------

    public static void daily(Nest n, NestBank b, long day, SimEnv env, ForgeSettings s) {
        // ready is called without a layout here, so it relies on the unit and the latch that the
        // last tick stored.
        if (!s.enabled() || n.state != NestState.ACTIVE || n.dissolved || !ready(n, null)) return;
        // Seeding from the plan seed and the day gives the same nest on the same day the same
        // rolls.
        RandomSource rng = RandomSource.m_216335_(n.plan.seed() ^ day * 0x9E3779B97F4A7C15L ^ 0x466F726765L);
        int sta = stations(n, b, s);
        ForgeStock st = b.forge;
        boolean smith = hasSmith(n, b);
        int made = 0, ironForged = 0, diamondForged = 0;
        // Ore arrives whether or not a smith is present or the forge is cold, so stock builds up
        // for a returning smith.
        boolean dirty = paperOre(n, b, env, s) > 0;

        if (smith && !cold(n)) {
            // Smelting and lumber run before planning, so iron and planks made today can be spent
            // on today's orders.
            dirty |= smelt(st, sta, s) > 0;
            var census = census(n, b);
            dirty |= lumber(n, census, st, sta, s) > 0;
            // The settings handed to the planner are widened by the count of smith-trade hands in
            // the nest.
            var stock = s.withExtraPieces(Hands.count(n, Trade.SMITH));
            // The planner receives the day of the last diamond piece, and every diamond piece made
            // below moves that day forward.
            for (var o : ForgePlanner.plan(census, st, sta, stock, day, n.forge.diamondDay)) {
                ItemStack item = ForgePlanner.make(o, sta, n.id, rng);
                // An empty result skips the order without charging materials or counting it.
                if (item.m_41619_()) continue;
                if (o.piece() == ForgePlanner.Piece.SHIELD && s.warriors()) {
                    NestBanner.onShield(item, Warband.design(n));
                }
                st.rack.add(item);
                // The stock drops by exactly the costs carried on the order, charged only once the
                // item exists.
                st.iron -= o.iron();
                st.coal -= o.coal();
                st.diamond -= o.diamond();
                st.leather -= o.leather();
                st.planks -= o.planks();
                if (o.tier() == ForgePlanner.Tier.DIAMOND) {
                    n.forge.diamondDay = day;
                    diamondForged++;
                } else if (o.tier() == ForgePlanner.Tier.IRON
                    || o.tier() == ForgePlanner.Tier.CHAIN) {
                    ironForged++;
                }
                made++;
            }
            // diamondsHeld counts the diamond pieces the census sees on residents plus the rank-4
            // pieces still on the rack.
            int held = census.diamonds();
            for (ItemStack it : st.rack) held += ForgePlanner.rank(it) == 4 ? 1 : 0;
            n.forge.diamondsHeld = held;
        }

        // Hand-out runs every day, smith or not.
        boolean equipped = handOut(n, b, sta, s);
        // Repair needs both a smith and an anvil station. It runs after the hand-out, so gear
        // given today can be mended today.
        if (smith && Station.ANVIL.in(sta)) dirty |= repair(b, s) > 0;

        // The chronicle is told on every day that gets this far, zero-forged days included.
        Chronicle.forged(n, day, ironForged, diamondForged);

        // The bank is marked dirty only when something changed; made adds today's count to the
        // running total.
        if (made > 0 || equipped || dirty) {
            n.forge.made += made;
            b.m_77762_();
        }
        // Kind changes from the hand-out flag the nest's jobs for recomputation.
        if (equipped) n.jobsDirty = true;
    }

    // --- lumber ----------------------------------------------------------

    /** Most logs taken from the lumber yard per day. */
    public static final int LUMBER_LOGS = 2;

    /** Turns logs from the lumber yard into shield planks when planks run low. */
    static int lumber(
        Nest n, ForgePlanner.Census census, ForgeStock st, int sta, ForgeSettings s
    ) {
        // Nothing is done without warriors, with six or more planks in stock, or when the planner
        // wants no shields.
        if (!s.warriors() || st.planks >= 6
            || ForgePlanner.shieldsWanted(census, st, sta, s) <= 0) return 0;
        // Logs are limited by LUMBER_LOGS and by how many whole logs fit under the plank cap: 10
        // planks of room at 4 per log gives 10 / 4 = 2.
        int logs = Math.min(LUMBER_LOGS, (ForgeStock.PLANKS_CAP - st.planks) / ForgeStock.PLANKS_PER_LOG);
        // The yard may hand over fewer logs than asked; only what it returns is turned into
        // planks.
        logs = LumberYard.takeLogs(n, logs);
        st.planks += logs * ForgeStock.PLANKS_PER_LOG;
        return logs;
    }

    // --- the ore feed ----------------------------------------------------

    /** Daily raw iron and coal for a nest that mines, within the stock caps. */
    public static int paperOre(Nest n, NestBank b, SimEnv env, ForgeSettings s) {
        // Only nests at stage 3 or later whose environment allows mine segments and griefing, and
        // that have a miner, get ore.
        if (s.paperOre() <= 0 || n.stage < 3
            || env.maxMineSegments() <= 0 || !env.griefing()) return 0;
        if (!NestSim.hasMiner(n, b)) return 0;
        ForgeStock st = b.forge;
        // Raw iron comes only when metal is on. It is clamped to the room left under RAW_CAP and
        // floored at zero if the stock is already over the cap.
        int raw = ForgePlanner.metal(s)
            ? Math.max(0, Math.min(s.paperOre(), ForgeStock.RAW_CAP - st.raw)) : 0;
        // Coal is half the ore rate rounded up, clamped the same way: paperOre 3 gives (3 + 1) / 2
        // = 2 coal, and paperOre 1 gives 1.
        int coal = Math.max(0, Math.min((s.paperOre() + 1) / 2, ForgeStock.COAL_CAP - st.coal));
        st.raw += raw;
        st.coal += coal;
        return raw + coal;
    }

    // --- dressing --------------------------------------------------------

    /** Puts rack and shown-barrel pieces on a mob's free slots; returns the number worn. */
    public static int dress(
        ServerLevel level, Nest n, Mob mob, String kind, Job job
    ) {
        var s = ForgeSettings.get();
        // There are two independent reasons to dress: full armour for everyone, or a shield for a
        // swordsman whose offhand is empty and who is not berserk.
        boolean armor = s.dressAll() && s.armour();
        boolean swordKit = s.warriors() && mob.m_21206_().m_41619_()
            && WarriorKind.of(mob) == WarriorKind.SWORDSMAN && !Berserk.is(mob);
        // ordinary filters out the kinds and jobs the planner does not dress.
        if (!s.enabled() || (!armor && !swordKit) || n.state != NestState.ACTIVE || n.dissolved
            || !ForgePlanner.ordinary(kind, job)) return 0;
        var bank = NestManager.bank(level, n);
        boolean sun = ForgePlanner.burnsInDaylight(kind);
        int equipped = 0;
        var rack = bank.forge.rack;
        // i advances only when nothing was taken, because removing index i shifts the next piece
        // into it.
        for (int i = 0; i < rack.size();) {
            var slot = bare(mob, rack.get(i), sun, armor, swordKit);
            if (slot != null) {
                mob.m_8061_(slot, rack.remove(i));
                // The drop chance is set per slot as each piece goes on.
                mob.m_21409_(slot, s.dropChance());
                equipped++;
            } else {
                i++;
            }
        }
        // The shown barrel: only this nest's pieces, and only into free slots.
        var barrel = shownBarrel(level, n, bank);
        // Barrel slots are read in place. A null barrel ends the loop at once.
        for (int slot = 0; barrel != null && slot < barrel.m_6643_(); slot++) {
            ItemStack piece = barrel.m_8020_(slot);
            // Pieces stamped for another nest are never worn from this barrel.
            boolean ours = Forged.nestOf(piece) == n.id;
            var fit = ours ? bare(mob, piece, sun, armor, swordKit) : null;
            if (fit != null) {
                // The mob gets a copy and the barrel slot is emptied, so the piece exists only
                // once.
                mob.m_8061_(fit, piece.m_41777_());
                mob.m_21409_(fit, s.dropChance());
                barrel.m_6836_(slot, ItemStack.f_41583_);
                equipped++;
            }
        }
        if (equipped > 0) {
            // The forge stock is marked dirty whenever the rack or the barrel lost a piece.
            bank.forge.setDirty();
            // A swordsman who took a shield changes kind.
            var shieldEntry = swordKit && !mob.m_21206_().m_41619_()
                ? NestPopulation.liveEntry(n, mob.m_20148_()) : null;
            if (shieldEntry != null) shieldEntry.kind = ResidentKind.of(mob, shieldEntry.job);
        }
        return equipped;
    }

    /** The free slot a piece would go to, or null. Burning mobs never get a helmet this way. */
    private static @Nullable EquipmentSlot bare(
        Mob mob, ItemStack piece, boolean sun, boolean armor, boolean swordKit
    ) {
        // Unknown items map to no slot. Shields go to the offhand only for a sword kit, and other
        // pieces go to their armour slot only when armour dressing is on.
        var p = ForgePlanner.Piece.of(piece);
        var slot = p == null ? null
            : p == ForgePlanner.Piece.SHIELD
                ? (swordKit ? EquipmentSlot.OFFHAND : null)
                : (armor ? p.armourSlot() : null);
        // An occupied slot yields null, so nothing is ever replaced here; helmets are refused for
        // mobs that burn in daylight.
        return slot == null || !mob.m_6844_(slot).m_41619_() ? null
            : slot == EquipmentSlot.HEAD && sun ? null : slot;
    }

    /** The forge barrel while it is shown and passes the stale check, else null. */
    private static @Nullable net.minecraft.world.level.block.entity.BarrelBlockEntity
        shownBarrel(ServerLevel level, Nest n, NestBank b) {
        // Only a shown stock has a barrel to dress from. The layout comes from the cache and may
        // be missing.
        var L = b.forge.shown() ? NestManager.layoutCached(n) : null;
        BlockPos cell = L != null ? NestFurniture.forgeCell(L, 3) : null;
        // A barrel that fails the stale check is not used.
        if (cell == null || !Stockpile.checkStale(level, n, cell, b.forge)) return null;
        return Stockpile.barrel(level, n, cell, b.forge);
    }

    /** Why no armour is being worn: "off", "ok", "nobody", "rack", "materials" or "weapons". */
    public static String armourWhy(
        ServerLevel level, Nest n, NestBank b, long day
    ) {
        var s = ForgeSettings.get();
        // The reasons are tested in a fixed order, and the first that applies is returned.
        if (!s.armour()) return "off";
        // The code works on a copy that includes the shown barrel, so pieces moved into the barrel
        // still count.
        ForgeStock st = withShown(level, n, b);
        for (ItemStack it : st.rack) {
            var p = ForgePlanner.Piece.of(it);
            // Any armour piece on the rack means armour is available.
            if (p != null && p.armourSlot() != null) return "ok";
        }
        var c = census(n, b);
        // With dressAll on, up to max(1, rackSize / 6) residents outside are added to the demand,
        // capped by the number outside; rackSize 20 gives 3.
        int bought = s.dressAll() ? Math.max(1, s.rackSize() / 6) : 0;
        // With no bare slot and no outside demand, nobody needs armour.
        if (c.bareChest() + c.bareLegs() + c.bareFeet() + c.bareHead()
            + Math.min(bought, c.outside()) <= 0) return "nobody";
        int sta = stations(n, b, s);
        // If today's plan holds any armour piece, the answer is ok.
        for (var o : ForgePlanner.plan(c, st, sta, s, day, n.forge.diamondDay)) {
            if (o.piece().armourSlot() != null) return "ok";
        }
        // A full rack blocks new pieces.
        if (st.rack.size() >= s.rackSize()) return "rack";
        // Iron worth adds raw iron that the fuel can smelt (8 per coal plus leftover fuel): iron
        // 2, raw 10, coal 1 and fuel 0 give 2 + min(10, 8) = 10.
        int ironWorth = st.iron + (ForgePlanner.metal(s)
            ? Math.min(st.raw, st.coal * 8 + st.fuel) : 0);
        boolean midTier = ForgePlanner.metal(s) && st.coal >= 1
            && ironWorth >= ForgePlanner.cost(ForgePlanner.Piece.CHESTPLATE, ForgePlanner.Tier.CHAIN);
        boolean leathered = st.leather >= ForgePlanner.cost(ForgePlanner.Piece.BOOTS, ForgePlanner.Tier.LEATHER);
        // If chain chestplate or leather boots are affordable yet no armour was planned, the
        // planner's output went to other pieces and "weapons" is reported; otherwise "materials".
        return midTier || leathered ? "weapons" : "materials";
    }

    /** The stock with the shown barrel's contents folded into a copy; the stock itself
     *  when the barrel is missing or its stamp does not match. */
    private static ForgeStock withShown(ServerLevel level, Nest n, NestBank b) {
        ForgeStock paper = b.forge;
        var L = paper.shown() ? NestManager.layoutCached(n) : null;
        BlockPos cell = L != null ? NestFurniture.forgeCell(L, 3) : null;
        var barrel = cell != null ? Stockpile.barrel(level, n, cell, paper) : null;
        // A barrel whose stamp differs from the stock's generation is ignored, and the plain stock
        // is returned.
        if (barrel == null || Stockpile.stampOf(barrel) != paper.gen()) return paper;
        // The copy's dirty callback does nothing, so folding the barrel in never marks the real
        // stock.
        ForgeStock s = new ForgeStock(() -> {});
        s.iron = paper.iron;
        s.raw = paper.raw;
        s.coal = paper.coal;
        s.fuel = paper.fuel;
        s.diamond = paper.diamond;
        s.leather = paper.leather;
        s.planks = paper.planks;
        // Rack items are copied so that absorbing into the copy cannot change stacks in the real
        // rack.
        paper.rack.forEach(i -> s.rack.add(i.m_41777_()));
        for (int i = 0; i < barrel.m_6643_(); i++) {
            var it = barrel.m_8020_(i);
            // Only items the stock owns are absorbed, and forged pieces only when they belong to
            // this nest.
            if (paper.owns(it) && (!Forged.isForged(it) || Forged.nestOf(it) == n.id)) s.absorb(it.m_41777_());
        }
        return s;
    }

    // --- smelt + repair --------------------------------------------------

    public static int smelt(ForgeStock st, int sta, ForgeSettings s) {
        if (!ForgePlanner.metal(s)) return 0;
        // The furnace and blast stations each double the daily cap, so with both present the cap
        // is four times smeltPerDay.
        int cap = s.smeltPerDay() * (Station.FURNACE.in(sta) ? 2 : 1) * (Station.BLAST.in(sta) ? 2 : 1);
        // Items are limited by the cap, raw iron, fuel (8 units per coal plus leftover fuel) and
        // the room under IRON_CAP.
        int items = Math.min(Math.min(cap, st.raw), Math.min(st.coal * 8 + st.fuel, ForgeStock.IRON_CAP - st.iron));
        if (items <= 0) return 0;
        int burnt = Math.min(st.fuel, items);
        items -= burnt; // leftover fuel is used first
        // Coal is burnt whole, rounded up, and the unused part of the last coal becomes fuel.
        // Worked example: raw 10, coal 1, fuel 3, ample cap and room gives items 10, burnt 3, then
        // 7 left; coalNeed (7 + 7) / 8 = 1; coal ends 0, fuel 3 - 3 + 8 - 7 = 1, raw 0, iron +10.
        int coalNeed = (items + 8 - 1) / 8;
        st.coal -= coalNeed;
        st.fuel = st.fuel - burnt + coalNeed * 8 - items;
        st.raw -= burnt + items;
        st.iron += burnt + items;
        return burnt + items;
    }

    /** Fraction of durability used before a piece counts as worn. */
    public static final double REPAIR_WORN = 0.30;
    public static final int REPAIRS_PER_DAY = 2;

    /** Mends worn iron and chain gear of sleepers at home, guards first. */
    static int repair(NestBank b, ForgeSettings s) {
        // Pass 0 mends guards and pass 1 all other ordinary sleepers at home; sleepers on a raid
        // are skipped.
        if (!ForgePlanner.metal(s)) return 0;
        int done = 0;
        for (int pass = 0; pass < 2; pass++) {
            boolean wantGuard = pass == 0;
            for (var sl : b.sleepers) {
                if (sl.raid != 0 || !ForgePlanner.ordinary(sl.kind, sl.job)
                    || (sl.job == Job.GUARD) != wantGuard) continue;
                for (var slot : REPAIRED) {
                    // The whole repair stops once REPAIRS_PER_DAY pieces are mended or iron runs
                    // out; each mend costs one iron.
                    if (done >= REPAIRS_PER_DAY || b.forge.iron <= 0) return done;
                    var piece = SleeperGear.get(sl.nbt, slot);
                    // Only iron and chain pieces are mended, and slots are taken in REPAIRED
                    // order, hand first.
                    if (!ForgePlanner.isIron(piece) && !ForgePlanner.isChain(piece)) continue;
                    // Pieces that cannot be damaged, and pieces worn below 30% of their maximum,
                    // are skipped: a piece with a maximum of 240 needs at least 72.
                    if (!piece.m_41763_()
                        || piece.m_41773_() < piece.m_41776_() * REPAIR_WORN) continue;
                    // A mend removes half the maximum, not below zero: 100 of 240 becomes 0, and
                    // 200 becomes 80.
                    piece.m_41721_(Math.max(0, piece.m_41773_() - piece.m_41776_() / 2));
                    // The piece is written back with the slot's existing drop chance kept.
                    SleeperGear.set(sl.nbt, slot, piece, SleeperGear.dropChance(sl.nbt, slot));
                    b.forge.iron--;
                    done++;
                }
            }
        }
        return done;
    }

    /** Slots the repair looks at, in order. */
    private static final EquipmentSlot[] REPAIRED = {
        EquipmentSlot.MAINHAND, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
        EquipmentSlot.FEET, EquipmentSlot.HEAD,
    };

    // --- census assembly + hand-out --------------------------------------

    /** Live, sleeping and virtual residents, as the planner's census. Sleepers out on a
     *  raid count as raiders. */
    public static ForgePlanner.Census census(Nest n, NestBank b) {
        List<ForgePlanner.Resident> residents = new ArrayList<>();
        // Live residents go in without saved gear data.
        for (Nest.LiveEntry e : n.live) residents.add(new ForgePlanner.Resident(e.kind, e.job, null));
        for (NestBank.Sleeper s : b.sleepers) residents.add(new ForgePlanner.Resident(
            s.kind, s.raid == 0 ? s.job : Job.RAIDER, s.nbt));
        // Virtual residents count as foragers, with their multiplicity.
        for (var ve : n.virtual.object2IntEntrySet()) {
            // The form with a count lets one entry stand for many residents of the same kind.
            residents.add(new ForgePlanner.Resident(ve.getKey(), Job.FORAGER, null, ve.getIntValue()));
        }
        return ForgePlanner.census(residents, n.id);
    }

    /** Hands rack pieces to sleepers at home, then hand items and shields to virtual
     *  residents. Returns true when any kind changed. */
    static boolean handOut(Nest n, NestBank b, int sta, ForgeSettings s) {
        // An empty rack returns at once, before any pass.
        if (b.forge.rack.isEmpty()) return false;
        List<NestBank.Sleeper> wearers = new ArrayList<>();
        for (NestBank.Sleeper ws : b.sleepers) {
            // Only sleepers at home in the guard, worker, forager or trade jobs, and of an
            // ordinary kind, are armed.
            if (ws.raid == 0 && (ws.job == Job.GUARD || ws.job == Job.WORKER
                    || ws.job == Job.FORAGER || ws.job == Job.TRADE)
                && ForgePlanner.ordinary(ws.kind, ws.job)) wearers.add(ws);
        }
        // used is indexed by rack position. The rack is not changed until dropGone, so the indices
        // stay aligned through all three passes.
        boolean[] used = new boolean[b.forge.rack.size()];
        boolean dirty = arm(n, b, wearers, false, sta, s, used);
        var rack = b.forge.rack;
        for (int i = 0; i < rack.size(); i++) {
            var hp = ForgePlanner.Piece.of(rack.get(i));
            if (used[i] || hp == null || !hp.hand()) continue;
            // Each unused hand piece turns one plain virtual resident into its armed kind; the
            // loop stops when none is left.
            String base = plainVirtual(n);
            if (base == null) break;
            int left = n.virtual.getInt(base) - 1;
            // The count moves from the base kind to the new kind, and a count that reaches zero
            // removes the key rather than storing 0.
            if (left > 0) n.virtual.put(base, left); else n.virtual.removeInt(base);
            n.virtual.addTo(ResidentKind.withHand(base, rack.get(i)), 1);
            used[i] = true;
            dirty = true;
        }
        // Spare shields turn virtual swordsmen into shieldbearers.
        for (int i = 0; s.warriors() && i < rack.size(); i++) {
            if (used[i] || ForgePlanner.Piece.of(rack.get(i)) != ForgePlanner.Piece.SHIELD) continue;
            String sword = swordsmanVirtual(n);
            if (sword == null) break;
            int left = n.virtual.getInt(sword) - 1;
            if (left > 0) n.virtual.put(sword, left); else n.virtual.removeInt(sword);
            n.virtual.addTo(ResidentKind.withWarrior(sword, WarriorKind.SHIELDBEARER), 1);
            used[i] = true;
            dirty = true;
        }
        dropGone(rack, used);
        return dirty;
    }

    /** A virtual swordsman kind with a positive count, or null. */
    private static @Nullable String swordsmanVirtual(Nest n) {
        for (var ve : n.virtual.object2IntEntrySet()) {
            if (ve.getIntValue() > 0 && ResidentKind.parse(ve.getKey()).warriorKind() == WarriorKind.SWORDSMAN) {
                return ve.getKey();
            }
        }
        return null;
    }

    private static boolean arm(
        Nest n, NestBank b, List<NestBank.Sleeper> wearers, boolean allEquip,
        int sta, ForgeSettings s, boolean[] used
    ) {
        var rack = b.forge.rack;
        List<ForgePlanner.Wearer> views = new ArrayList<>();
        for (NestBank.Sleeper s2 : wearers) {
            // With allEquip, every wearer is shown to the planner as a guard, whatever the
            // sleeper's own job.
            views.add(new ForgePlanner.Wearer(allEquip ? Job.GUARD : s2.job, s2.kind, s2.nbt));
        }
        boolean dirty = false;
        for (var h : ForgePlanner.handOut(rack, views, sta, s, n.id)) {
            var wr = wearers.get(h.wearer());
            // On a swap, the old piece's melt value returns to iron, capped at IRON_CAP.
            if (h.swap()) {
                var old = SleeperGear.get(wr.nbt, h.slot());
                b.forge.iron = Math.min(ForgeStock.IRON_CAP, b.forge.iron + ForgePlanner.melt(old)); // the old piece is melted down
            }
            // The rack stack itself is stored in the sleeper's data with the configured drop
            // chance, and its rack index is marked used.
            SleeperGear.set(wr.nbt, h.slot(), rack.get(h.rack()), s.dropChance());
            used[h.rack()] = true;
            // Armour slots leave the kind as it is; only mainhand and offhand changes recompute it
            // from the saved gear and report dirty.
            if (h.slot() != EquipmentSlot.MAINHAND && h.slot() != EquipmentSlot.OFFHAND) continue;
            wr.kind = ResidentKind.ofSaved(wr.nbt, wr.job);
            dirty = true;
        }
        return dirty;
    }

    private static void dropGone(List<ItemStack> rack, boolean[] used) {
        for (int i = rack.size() - 1; i >= 0; i--) if (used[i]) rack.remove(i); // descending: indices stay valid
    }

    /** A non-special virtual kind with the "normal" role and a positive count, or null. */
    private static @Nullable String plainVirtual(Nest n) {
        for (var ve : n.virtual.object2IntEntrySet()) {
            var rk = ResidentKind.parse(ve.getKey());
            if (ve.getIntValue() > 0 && !rk.isSpecial() && "normal".equals(rk.role())) {
                return ve.getKey();
            }
        }
        return null;
    }

    /** Raid start: arms the raid's sleepers from the rack, then gives spare hand items and
     *  shields to reserved fighters. Special kinds are skipped. */
    public static void armParty(Nest n, NestBank b, Raid r) {
        var s = ForgeSettings.get();
        // Nothing happens with the feature off or an empty rack.
        if (!s.enabled() || b.forge.rack.isEmpty()) return;
        List<NestBank.Sleeper> wearers = new ArrayList<>();
        for (NestBank.Sleeper s2 : b.sleepers) {
            // Only sleepers of this raid are armed, and special kinds are left out.
            if (s2.raid != r.id) continue;
            if (ResidentKind.parse(s2.kind).isSpecial()) continue;
            wearers.add(s2);
        }
        var rack = b.forge.rack;
        boolean[] used = new boolean[rack.size()];
        // allEquip is true here, so raiders are planned as guards whatever their job.
        arm(n, b, wearers, true, stations(n, b, s), s, used);
        for (int i = 0; i < rack.size(); i++) {
            var hp = ForgePlanner.Piece.of(rack.get(i));
            if (used[i] || hp == null || !hp.hand()) continue;
            // Each spare hand piece goes to the first reserved fighter of the normal role with no
            // earlier kind recorded (was is null); the replaced entry keeps its role.
            for (int k = 0; k < r.reserve.size(); k++) {
                var rs = r.reserve.get(k);
                var rk = ResidentKind.parse(rs.kind());
                if (rs.role() == RaidRole.FIGHTER && rs.was() == null
                    && !rk.isSpecial() && "normal".equals(rk.role())) {
                    r.reserve.set(k, new Raid.Reserved(
                        ResidentKind.withHand(rs.kind(), rack.get(i)), rs.role(), null));
                    used[i] = true;
                    break;
                }
            }
        }
        // With warriors on, each spare shield then turns the first swordsman in the reserve with
        // no earlier kind into a shieldbearer.
        for (int i = 0; s.warriors() && i < rack.size(); i++) {
            if (used[i] || ForgePlanner.Piece.of(rack.get(i)) != ForgePlanner.Piece.SHIELD) continue;
            for (int k = 0; k < r.reserve.size(); k++) {
                var rs = r.reserve.get(k);
                if (rs.was() == null && ResidentKind.parse(rs.kind()).warriorKind() == WarriorKind.SWORDSMAN) {
                    r.reserve.set(k, new Raid.Reserved(
                        ResidentKind.withWarrior(rs.kind(), WarriorKind.SHIELDBEARER), rs.role(), null));
                    used[i] = true;
                    break;
                }
            }
        }
        dropGone(rack, used);
        // The bank is marked dirty whether or not anything was handed out.
        b.m_77762_();
    }

    // --- intake ----------------------------------------------------------

    /** Takes what the forge can use from the stack into the stock, up to the caps;
     *  returns the remainder. */
    public static ItemStack intake(Nest n, NestBank b, ItemStack stack) {
        // Forged pieces, dead or inactive nests and a forge that is not ready get the stack back
        // unchanged.
        if (stack.m_41619_() || Forged.isForged(stack) || !n.isAlive() || n.state != NestState.ACTIVE
            || n.dissolved || !ready(n, null)) return stack;
        var s = ForgeSettings.get();
        ForgeStock st = b.forge;
        boolean metal = ForgePlanner.metal(s);
        // Each branch sets the units per item, the current amount, the cap and where to add. The
        // first matching branch wins, so an item matching several tags goes to the earliest
        // branch.
        int each, have, cap;
        java.util.function.IntConsumer store;
        if (metal && (stack.m_204117_(Tags.Items.INGOTS_IRON) || stack.m_204117_(Tags.Items.STORAGE_BLOCKS_IRON))) {
            each = stack.m_204117_(Tags.Items.STORAGE_BLOCKS_IRON) ? 9 : 1;
            have = st.iron; cap = ForgeStock.IRON_CAP; store = amt -> st.iron += amt;
        } else if (metal && (stack.m_204117_(Tags.Items.RAW_MATERIALS_IRON)
            || stack.m_204117_(Tags.Items.STORAGE_BLOCKS_RAW_IRON))) {
            each = stack.m_204117_(Tags.Items.STORAGE_BLOCKS_RAW_IRON) ? 9 : 1;
            have = st.raw; cap = ForgeStock.RAW_CAP; store = amt -> st.raw += amt;
        } else if (stack.m_204117_(ItemTags.f_13160_)
            || stack.m_204117_(Tags.Items.STORAGE_BLOCKS_COAL)) {
            each = stack.m_204117_(Tags.Items.STORAGE_BLOCKS_COAL) ? 9 : 1;
            have = st.coal; cap = ForgeStock.COAL_CAP; store = amt -> st.coal += amt;
        } else if (ForgePlanner.diamonds(s) && stack.m_204117_(Tags.Items.GEMS_DIAMOND)) {
            each = 1; have = st.diamond; cap = ForgeStock.DIAMOND_CAP; store = amt -> st.diamond += amt;
        } else if (s.armour() && stack.m_204117_(Tags.Items.LEATHER)) {
            each = 1; have = st.leather; cap = ForgeStock.LEATHER_CAP; store = amt -> st.leather += amt;
        } else if (s.warriors() && metal
            && (stack.m_204117_(ItemTags.f_13182_) || stack.m_204117_(ItemTags.f_13168_))) {
            // 1 log = 4 planks
            each = stack.m_204117_(ItemTags.f_13182_) ? ForgeStock.PLANKS_PER_LOG : 1;
            have = st.planks; cap = ForgeStock.PLANKS_CAP; store = amt -> st.planks += amt;
        } else {
            return stack;
        }
        // Worked example: 5 iron blocks at 9 each with 20 units of room gives 20 / 9 = 2 blocks
        // taken, 18 iron stored and 3 blocks returned.
        int total = Math.min(stack.m_41613_(), Math.max(0, cap - have) / each);
        if (total <= 0) return stack;
        store.accept(total * each);
        st.setDirty();
        // The caller's stack is not shrunk. A shrunk copy is returned, or the empty stack when all
        // was taken.
        ItemStack rest = stack.m_41777_();
        rest.m_41774_(total);
        return rest.m_41619_() ? ItemStack.f_41583_ : rest;
    }

    /** What the treasury fetch takes, in priority order. */
    private static final List<java.util.function.Predicate<ItemStack>> FETCHED = List.of(
        (java.util.function.Predicate<ItemStack>) it -> it.m_204117_(Tags.Items.INGOTS_IRON),
        (java.util.function.Predicate<ItemStack>) it -> it.m_204117_(Tags.Items.RAW_MATERIALS_IRON),
        (java.util.function.Predicate<ItemStack>) it -> it.m_204117_(ItemTags.f_13160_),
        (java.util.function.Predicate<ItemStack>) it -> it.m_204117_(Tags.Items.LEATHER),
        (java.util.function.Predicate<ItemStack>) it -> it.m_204117_(ItemTags.f_13168_),
        (java.util.function.Predicate<ItemStack>) it -> it.m_204117_(ItemTags.f_13182_));
    public static final int FETCH_MAX = 16;

    private static final java.util.UUID NOBODY = new java.util.UUID(0, 0);

    /**
     * Tops the stock up from the treasury, at most once per day and at most
     * {@link #FETCH_MAX} units. Returns units moved, or -1 when the fetch did not run.
     */
    static int fetch(ServerLevel level, Nest n, NestLayout L, long day, ForgeSettings s) {
        // Returns -1 when treasury fetching is off, when it already ran today, when the treasury
        // is locked by someone else, or when no treasury chest is loaded.
        if (!s.fromTreasury() || n.forge.fetchDay == day
            || Treasury.lockedByOther(n, NOBODY, level.m_46467_())
            || !Treasury.anyChestLoaded(level, n, L)) return -1;
        // The day is marked before taking, so a fetch that moves nothing still uses up the day.
        n.forge.fetchDay = day;
        var b = NestManager.bank(level, n);
        ForgeStock st = b.forge;
        boolean metal = ForgePlanner.metal(s);
        int moved = 0;
        // Kinds are taken in FETCHED order until FETCH_MAX units have moved in total, so earlier
        // kinds can use the whole allowance.
        for (int i = 0; i < FETCHED.size() && moved < FETCH_MAX; i++) {
            int room = switch (i) {
                case 0 -> metal ? ForgeStock.IRON_CAP - st.iron : 0;
                case 1 -> metal ? ForgeStock.RAW_CAP - st.raw : 0;
                case 2 -> ForgeStock.COAL_CAP - st.coal;
                case 3 -> s.armour() ? ForgeStock.LEATHER_CAP - st.leather : 0;
                case 4 -> s.warriors() && metal ? ForgeStock.PLANKS_CAP - st.planks : 0;
                // Room for logs is counted in logs: the whole logs that fit under the plank cap.
                default -> s.warriors() && metal ? (ForgeStock.PLANKS_CAP - st.planks) / ForgeStock.PLANKS_PER_LOG : 0;
            };
            if (room <= 0) continue;
            var want = FETCHED.get(i);
            // Forged items are never taken. The amount asked is the smaller of the room and the
            // allowance left.
            int got = Treasury.takeUpTo(level, n, L,
                it -> want.test(it) && !Forged.isForged(it), Math.min(room, FETCH_MAX - moved));
            switch (i) {
                case 0 -> st.iron += got;
                case 1 -> st.raw += got;
                case 2 -> st.coal += got;
                case 3 -> st.leather += got;
                case 4 -> st.planks += got;
                default -> st.planks += got * ForgeStock.PLANKS_PER_LOG; // a log = 4 planks
            }
            // moved counts items, so a log counts as one unit although it adds PLANKS_PER_LOG
            // planks.
            moved += got;
        }
        if (moved > 0) st.setDirty();
        return moved;
    }

    private static long today(ServerLevel level) {
        return ModDays.day(level);
    }

    // --- furniture tick --------------------------------------------------

    /** Tracks the furniture, refreshes stations, fetches stock, shows or hides the
     *  barrels and lights the furnaces. */
    public static void tick(ServerLevel level, Nest n, NestLayout L, long t) {
        // The stale check is retried every tick until the forge barrel's cell is loaded and the
        // nest enters CHECKED.
        if (!CHECKED.contains(n.id)) checkStale(level, n, L);
        // Calling ready with the layout also refreshes the stored workshop unit for the
        // layout-free callers.
        if (!ready(n, L)) return;
        var f = n.forge;
        long day = today(level);
        boolean larder = NestLarder.ready(n, L);
        // Every piece believed standing is tested against its block. Unloaded cells (null state)
        // are left as they are.
        for (var p : NestFurniture.pieces(n, L, larder)) {
            if ((f.furniture & p.mask()) == 0) continue;
            var standing = NestAccess.state(level, p.pos());
            if (standing != null && !standing(level, n, p, standing)) gone(n, p, day);
        }
        // Larder pieces are wanted only when the larder is ready and the slaughterhouse does not
        // hold it.
        boolean larderSet = larder && !Slaughterhouse.holdsLarder(n, L);
        // Wanted bits are pieces 0–4 (0x1F) with the larder set, else pieces 0–3 (0x0F), minus any
        // skipped bits. For example, skipped 0x02 without the larder gives 0x0D.
        int wanted = 0x1F & (larderSet ? 0x1FF : 0x0F) & ~f.skipped;
        // Everything wanted stands again: the forge is no longer broken.
        if (f.brokenDay >= 0 && (f.skipped & NestFurniture.CORE) == 0
            && (f.furniture & wanted) == wanted) {
            // Breakage clears only when no core piece is skipped and every wanted piece stands
            // again.
            f.brokenDay = -1;
        }
        // A negative stationsAt means no scan has succeeded yet, so the scan is retried each tick
        // until one does.
        if (f.stationsAt < 0) readStations(level, n, L);
        ForgeSettings settings = ForgeSettings.get();
        // Both fetches hold themselves to once a day.
        fetch(level, n, L, day, settings);
        OreStore.fetch(level, n, L, day, settings);
        var b = NestManager.bank(level, n);
        stock(level, n, L, 3, b.forge);
        if (larder) stock(level, n, L, 4, b.larder);
        // The furnaces stay lit while the smith struck no more than 100 before t; a smithAt of 0
        // or less keeps them out.
        light(level, n, L, n.smithAt > 0 && t - n.smithAt <= 100);
    }

    private static boolean standing(ServerLevel level, Nest n, NestFurniture.Piece p, BlockState here) {
        // A stock piece must also hold this nest's barrel of the right stock kind, so a plain
        // barrel block is not enough.
        if (!NestFurniture.stands(p.bit(), here)) return false;
        return p.stock() == null
            || Stockpile.isStockBarrel(NestAccess.blockEntity(level, p.pos()), n.id, p.stock());
    }

    /** Marks a piece as gone: pieces that are not rebuilt count as taken, others break the forge. */
    static void gone(Nest n, NestFurniture.Piece p, long day) {
        var f = n.forge;
        // Pieces that are not rebuilt are recorded in taken and do not break the forge. Rebuilt
        // pieces set brokenDay, keeping the first break day if the forge is already broken.
        f.furniture &= ~p.mask();
        if (!p.rebuilt()) {
            f.taken |= p.mask();
        } else if (f.brokenDay < 0) {
            f.brokenDay = day;
        }
    }

    // --- barrels ---------------------------------------------------------

    private static void stock(ServerLevel level, Nest n, NestLayout L, int piece, Stock s) {
        // Nothing happens while the cell is unknown or unloaded.
        BlockPos pos = NestFurniture.cell(n, L, piece);
        if (pos == null || !NestAccess.loaded(level, pos)) return;
        // When the barrel piece is not standing, only the shown flag is cleared and no block work
        // is done.
        if ((n.forge.furniture & 1 << piece) == 0) {
            if (s.shown()) s.shown(false);
            return;
        }
        // A hot nest shows a non-empty stock; an empty stock is neither shown nor hidden while
        // hot.
        if (n.temp == NestTemp.HOT) {
            if (!s.isEmpty()) Stockpile.show(level, n, pos, s);
        } else if (s.shown()
            && !NestManager.playerWithin(level, net.minecraft.world.phys.Vec3.m_82512_(pos), HIDE_RADIUS, true)) {
            // Not hot: hidden again once no player is within 32 blocks.
            Stockpile.hide(level, n, pos, s);
        }
    }

    /** Lights or puts out the forge furnace and the alcove stations. */
    private static void light(ServerLevel level, Nest n, NestLayout L, boolean lit) {
        // Bit 0 is the forge furnace piece, which is only switched while that piece stands.
        if ((n.forge.furniture & 1) != 0) {
            light(level, NestFurniture.forgeCell(L, 0), lit);
        }
        // Alcove and niche cells are passed on whatever they hold, because the single-cell
        // overload ignores anything that is not a furnace.
        for (var ts : L.anchors().trophySlots) {
            light(level, ts.pos(), lit);
            if (ts.second() != null) light(level, ts.second(), lit);
        }
        var niche = Slaughterhouse.niche(n);
        if (niche != null) light(level, niche.pos(), lit);
    }

    private static void light(ServerLevel level, @Nullable BlockPos pos, boolean lit) {
        var st = pos != null ? NestAccess.state(level, pos) : null;
        // Returns when the cell is unloaded, is not one of the three listed furnace blocks, or is
        // already in the wanted lit state.
        if (st == null || !(st.m_60713_(Blocks.f_50094_) || st.m_60713_(Blocks.f_50620_) || st.m_60713_(Blocks.f_50619_))
            || st.m_61143_(AbstractFurnaceBlock.f_48684_) == lit) return;
        // Only an idle furnace is switched; one that is cooking is left alone.
        if (NestAccess.blockEntity(level, pos) instanceof AbstractFurnaceBlockEntity fb
            && fb.m_8020_(0).m_41619_() && fb.m_8020_(1).m_41619_()) {
            // Only the lit property changes; the rest of the block state is kept.
            NestAccess.setBlock(level, pos, st.m_61124_(AbstractFurnaceBlock.f_48684_, lit), 2);
        }
    }

    /** Records when the smith last worked. */
    public static void struck(Nest n, long gameTime) {
        // tick reads this stamp to decide whether the furnaces burn.
        n.smithAt = gameTime;
    }

    // --- workstation hooks -----------------------------------------------

    /** Where the smith stands to work, or null when the furniture is missing, the spot
     *  is not built or someone is standing there. */
    public static @Nullable net.minecraft.world.phys.Vec3 smithSpot(
        ServerLevel level, Nest n, NestLayout L
    ) {
        var a = L.anchors();
        int need = 0x01 | 0x04; // pieces 0 and 2 (the anvil)
        // There is no spot without the anchor, with either needed piece missing, or with the spot
        // not yet built.
        if (a.smithSpot == null || (n.forge.furniture & need) != need
            || !NestPopulation.built(n, a, a.smithSpot)) return null;
        var stand = NestPopulation.standSpot(level, a.smithSpot);
        if (stand == null) return null;
        // The box covers the spot's cell and the one above it, and any entity there that passes
        // the filter blocks the spot.
        var box = new net.minecraft.world.phys.AABB(a.smithSpot)
            .m_82363_(0.0, 1.0, 0.0);
        return level.m_6443_(net.minecraft.world.entity.LivingEntity.class, box,
            e -> e.m_6084_() && !e.m_5833_()).isEmpty() ? stand : null;
    }

    /** The anvil's cell. */
    public static @Nullable BlockPos anvil(NestLayout L) {
        return NestFurniture.forgeCell(L, 2);
    }

    // --- break and stale checks ------------------------------------------

    /** True when the packed position is a standing forge or larder piece. */
    public static boolean isFurniture(Nest n, NestLayout L, long packed) {
        // An empty furniture mask answers at once.
        if (n.forge.furniture == 0) return false;
        // Positions are compared packed, and a cell counts only while its piece bit is set.
        for (var f : L.anchors().forgeCells) {
            if (f.pos().m_121878_() == packed && (n.forge.furniture & 1 << f.piece()) != 0) return true;
        }
        for (var f : NestLarder.cells(n, L)) {
            if (f.pos().m_121878_() == packed && (n.forge.furniture & 1 << f.piece()) != 0) return true;
        }
        return false;
    }

    /** Re-reads the nest's stock barrels against their stocks. */
    public static boolean checkStale(ServerLevel level, Nest n) {
        var L = NestManager.layoutIfReady(n);
        return L != null && checkStale(level, n, L);
    }

    private static boolean checkStale(ServerLevel level, Nest n, NestLayout L) {
        // The larder barrel is checked when loaded, but its result is not returned.
        var lb = NestLarder.barrel(n, L);
        if (lb != null && NestAccess.loaded(level, lb)) {
            Stockpile.checkStale(level, n, lb, NestManager.bank(level, n).larder);
        }
        BlockPos fb = NestFurniture.forgeCell(L, 3);
        if (fb != null && NestAccess.loaded(level, fb)) {
            // The nest enters CHECKED as soon as the forge barrel is loaded, whatever the check
            // returns, so tick stops retrying.
            CHECKED.add(n.id);
            return Stockpile.checkStale(level, n, fb, NestManager.bank(level, n).forge);
        }
        return false;
    }

    /** The nest whose stock barrel stands at this position, or null. */
    public static @Nullable Nest stockOwner(ServerLevel level, BlockPos pos) {
        var be = NestAccess.blockEntity(level, pos);
        // Only barrels carrying the stock tag resolve, and only when the named nest recognises the
        // barrel as its forge or larder stock.
        if (!(be instanceof net.minecraft.world.level.block.entity.BarrelBlockEntity)
            || !be.getPersistentData().m_128441_("zenrovel_stock")) return null;
        var owner = NestManager.byId(level, be.getPersistentData().m_128451_("zenrovel_nest"));
        return owner != null && stockAt(level, owner, pos) != null ? owner : null;
    }

    /** The stock (forge or larder) whose barrel stands at this position, or null. */
    private static @Nullable Stock stockAt(ServerLevel level, Nest n, BlockPos pos) {
        var be = NestAccess.blockEntity(level, pos);
        var b = NestManager.bank(level, n);
        // The forge is tested before the larder.
        if (Stockpile.isStockBarrel(be, n.id, b.forge.kind())) return b.forge;
        if (Stockpile.isStockBarrel(be, n.id, b.larder.kind())) return b.larder;
        return null;
    }

    /** Runs the stale check on the barrel at one position. */
    public static boolean checkStaleAt(ServerLevel level, Nest n, BlockPos pos) {
        if (testStaleThrows) throw new IllegalStateException("test: a chest's item handler threw");
        var s = stockAt(level, n, pos);
        // Only a forge stock marks the nest checked; a larder check does not.
        if (s != null && Stockpile.checkStale(level, n, pos, s)) {
            if (s instanceof ForgeStock) CHECKED.add(n.id);
            return true;
        }
        return false;
    }

    /** Test switch: makes {@link #checkStaleAt} throw. */
    public static boolean testStaleThrows;

    public static boolean isForgeBarrel(ServerLevel level, Nest n, BlockPos pos) {
        return stockAt(level, n, pos) instanceof ForgeStock;
    }

    /** Hides the shown barrels before a new day is simulated. */
    public static void beforeDay(ServerLevel level, Nest n) {
        var b = NestManager.bank(level, n);
        // The method runs only when a barrel is shown and a new day has begun since lastDay.
        if (!b.forge.shown() && !b.larder.shown()) return;
        if (today(level) <= n.lastDay) return;
        var L = NestManager.layoutCached(n);
        if (L == null) return;
        BlockPos fb = NestFurniture.forgeCell(L, 3);
        // Each barrel is hidden only if loaded; an unloaded one stays flagged shown.
        if (b.forge.shown() && fb != null && NestAccess.loaded(level, fb)) {
            Stockpile.hide(level, n, fb, b.forge);
        }
        BlockPos lb = NestLarder.barrel(n, L);
        if (b.larder.shown() && lb != null && NestAccess.loaded(level, lb)) {
            Stockpile.hide(level, n, lb, b.larder);
        }
    }

    /** Queues every stock barrel in a loaded chunk for a stale check on the next tick. */
    public static void onChunkLoad(net.minecraft.world.level.chunk.LevelChunk chunk) {
        // Only barrels with the stock tag are queued, keyed by packed position, and a later load
        // of the same position overwrites the nest id.
        for (var be : chunk.m_62954_().values()) {
            if (!(be instanceof BarrelBlockEntity)) continue;
            var data = be.getPersistentData();
            if (!data.m_128441_("zenrovel_stock")) continue;
            STALE.put(be.m_58899_().m_121878_(), data.m_128451_("zenrovel_nest"));
        }
    }

    /** Barrels waiting for a stale check: packed position to nest id. */
    private static final Long2IntLinkedOpenHashMap STALE = new Long2IntLinkedOpenHashMap();

    /** Nests whose forge barrel has been checked since start. */
    private static final it.unimi.dsi.fastutil.ints.IntOpenHashSet CHECKED =
        new it.unimi.dsi.fastutil.ints.IntOpenHashSet();

    /**
     * This caps the break queue; further breaks before the next end-of-tick run are dropped.
     */
    private static final int BREAK_CAP = 64;

    public static void runStale(ServerLevel level) {
        // The whole queue is drained, and each entry is removed before its check, so a check that
        // throws cannot repeat.
        long t = level.m_46467_();
        while (!STALE.isEmpty()) {
            // The key is read first, because removeFirstInt removes that entry and returns only
            // its value.
            BlockPos pos = BlockPos.m_122022_(STALE.firstLongKey());
            Nest n = NestManager.byId(level, STALE.removeFirstInt());
            // A missing, dead or still-faulted nest just loses the entry.
            if (n != null && n.isAlive() && t >= n.faultUntil) {
                try {
                    checkStaleAt(level, n, pos);
                } catch (RuntimeException e) {
                    // A failing check faults only that nest, and the rest of the queue continues.
                    NestManager.fault(n, t, e);
                }
            }
        }
    }

    /** Breaks of forge furniture and alcoves, rechecked on the tick after the event. */
    private static final List<Break> BREAKS = new ArrayList<>();

    /**
     * real records whether a real player broke the block; only real breaks raise the alarm.
     */
    private record Break(int nestId, BlockPos pos, BlockState was, boolean real) {}

    public static void runBreaks(ServerLevel level) {
        // A snapshot is processed, so breaks queued during the rechecks wait for the next run.
        var batch = new ArrayList<>(BREAKS);
        BREAKS.clear();
        long now = level.m_46467_();
        for (var b : batch) {
            var n = NestManager.byId(level, b.nestId);
            if (n == null || !n.isAlive() || now < n.faultUntil) continue;
            try {
                recheck(level, n, b.pos, b.was, b.real);
            } catch (RuntimeException e) {
                NestManager.fault(n, now, e);
            }
        }
    }

    public static boolean staleQueued(int nestId) {
        // This is a scan over the queued values.
        return STALE.containsValue(nestId);
    }

    public static void uncheck(int nestId) {
        // Removing the id makes the next tick rerun the forge barrel's stale check.
        CHECKED.remove(nestId);
    }

    public static void recheck(ServerLevel level, Nest n, BlockPos pos) {
        // This form passes no previous state, so it never rescans stations, and the break is
        // treated as real.
        recheck(level, n, pos, null, true);
    }

    /** Number of alarms raised by broken furniture. */
    public static int alarms;

    /** Marks furniture at the cell gone if it no longer stands, rescans stations when an
     *  alcove station changed, and raises the alarm for a real player's break. */
    private static void recheck(
        ServerLevel level, Nest n, BlockPos pos, @Nullable BlockState was, boolean real
    ) {
        // Nothing happens without a ready layout or a loaded cell.
        var L = NestManager.layoutIfReady(n);
        var now = NestAccess.state(level, pos);
        if (L == null || now == null) return;
        boolean changed = false;
        // All pieces, larder ones included, are tested; only those at this cell that are believed
        // standing but no longer stand are marked gone.
        for (var p : NestFurniture.pieces(n, L, true)) {
            if (!p.pos().equals(pos) || (n.forge.furniture & p.mask()) == 0
                || standing(level, n, p, now)) continue;
            gone(n, p, today(level));
            changed = true;
        }
        // Stations are rescanned only when an alcove cell changed from a state that was a station.
        // Block states are shared instances, so != compares states.
        if (isAlcove(n, L, pos) && was != null && now != was && Station.of(was) != 0) {
            readStations(level, n, L);
            changed = true;
        }
        // The alarm is raised only for a real player's break that changed something, and the
        // counter counts those alarms.
        if (changed && real) {
            alarms++;
            NestPopulation.alarm(level, n, NestPopulation.Alarm.CALL,
                net.minecraft.world.phys.Vec3.m_82512_(pos), null);
        }
    }

    private static boolean isAlcove(Nest n, NestLayout L, BlockPos pos) {
        for (Anchors.TrophySlot slot : L.anchors().trophySlots) {
            if (slot.pos().equals(pos) || pos.equals(slot.second())) return true;
        }
        // The niche is matched by packed position.
        return Slaughterhouse.isNiche(n, pos.m_121878_());
    }

    /** Queues a player's break of forge furniture or an alcove for a recheck. */
    @net.minecraftforge.eventbus.api.SubscribeEvent(
        priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST
    )
    public static void onBreak(net.minecraftforge.event.level.BlockEvent.BreakEvent event) {
        // The break is ignored unless it is on a server level of the compared dimension, made by a
        // player, below the queue cap, and with the forge enabled.
        if (!(event.getLevel() instanceof ServerLevel level)
            || level.m_46472_() != net.minecraft.world.level.Level.f_46428_
            || event.getPlayer() == null || BREAKS.size() >= BREAK_CAP || !SZConfig.forgeEnabled()) return;
        Nest n = NestManager.nestAt(level, event.getPos());
        var L = n != null ? NestManager.layoutIfReady(n) : null;
        // Only furniture cells and alcoves are queued.
        if (L == null || (!isFurniture(n, L, event.getPos().m_121878_())
            && !isAlcove(n, L, event.getPos()))) return;
        // The break event fires before the block is removed, so the recheck on the tick reads the
        // result. At LOWEST priority this handler runs after the others, and a cancelled break
        // leaves the block standing, so the recheck finds nothing gone.
        BREAKS.add(new Break(n.id, event.getPos().m_7949_(),
            event.getState(), NestManager.isRealPlayer(event.getPlayer())));
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onChunk(net.minecraftforge.event.level.ChunkEvent.Load event) {
        // Loads in other dimensions, or of chunks that are not LevelChunk, are ignored.
        if (event.getLevel() instanceof ServerLevel level
            && level.m_46472_() == net.minecraft.world.level.Level.f_46428_
            && event.getChunk() instanceof net.minecraft.world.level.chunk.LevelChunk chunk) {
            onChunkLoad(chunk);
        }
    }

    /** Stale checks run at the start of a server tick, break rechecks at the end. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        var server = event.getServer();
        if (server == null) return;
        var level = server.m_129783_();
        if (level == null) return;
        if (event.phase == net.minecraftforge.event.TickEvent.Phase.START) {
            if (!STALE.isEmpty()) runStale(level);
        } else if (!BREAKS.isEmpty()) {
            runBreaks(level);
        }
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Clearing at start drops anything left from an earlier server in the same process.
        clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        clear();
    }
}
