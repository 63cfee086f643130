package com.zenrovel.nest.village;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.hq.VillageMaps;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.reward.Hero;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.phys.Vec3;

/**
 * The column: the Cowboys' ropes during a village raid. A Cowboy takes villagers and wandering traders, leads them
 * leashed behind his horse, keeps the rest on paper in the raid's column, and brings them home to the nest's pens
 * or loses them when his ropes are cut.
 */
public final class Column {

    private Column() {
    }

    public static final double PREY_RANGE = 24;
    public static final int PREY_LOOKED = 8;
    /** How long a taken captive stays stunned. */
    public static final int STUN_TICKS = 40;
    public static final double WALK = 0.6;

    public static final double BEHIND = 8;

    /** No progress toward home for this long and the ropes are cut. */
    public static final long STUCK = 2400;
    public static final double STUCK_GAIN = 4;
    /** Close enough to where the raid set out that standing still is not being stuck. */
    public static final double ARRIVED = 8;
    /** Close enough to the pens that the walk is awaited, not failed. */
    public static final double PENS_NEAR = 16;

    /**
     * How long after the first ride out a raid with nothing taken keeps going before an exhausted village ends it.
     */
    public static final long NOTHING_LEFT = 1200;

    public static final int TRADER_OFFERS = 6;
    public static final double TRADER_NEAR = 24;

    /** The raid a mob rides in, with its nest and view. */
    record Out(Nest n, VillageRaid r, VillageRaids.View view) {
    }

    /** How many captives one Cowboy may hold on his ropes. */
    public static int ropes() {
        return SZConfig.villagesCaptivesPerCowboy();
    }

    @Nullable
    static Out out(ServerLevel level, Mob mob) {
        ZombieMind zm = ZombieMind.get(mob);
        NestLink link = zm != null ? zm.home : null;
        // A raid id of 0 means the mob is not riding in a raid.
        if (link == null || link.raid == 0) return null;
        Nest n = NestManager.byId(level, link.nestId);
        VillageRaid r = n != null ? NestManager.bank(level, n).village : null;
        // The mob must hold a role in the nest's current raid; a raid id from an older raid gives
        // no view.
        VillageRaids.View view = r != null && r.id == link.raid && r.roleOf(mob.m_20148_()) != null
                ? VillageRaids.view(n.id, r.id) : null;
        return view != null ? new Out(n, r, view) : null;
    }

    /**
     * The nearest villager or wandering trader this Cowboy may take now, or null when he is not mounted, his ropes
     * are full or the raid is not in its raiding stage.
     */
    @Nullable
    public static AbstractVillager prey(ServerLevel level, CowboyZombie c) {
        Out o = out(level, c);
        if (o == null || o.r.stage != VillageRaid.Stage.RAID || Cowboys.mountOf(c) == null || c.captives() >= ropes()) {
            return null;
        }
        VillageRegistry.Village village = VillageRegistry.of(level).byBell(o.r.bell);
        if (village == null) return null;
        List<AbstractVillager> near = level.m_6443_(AbstractVillager.class,
                c.m_20191_().m_82377_(PREY_RANGE, PREY_LOOKED, PREY_RANGE), v -> v.m_6084_() && !Captives.isCaptive(v));
        if (near.isEmpty()) return null;
        // Sorted by squared distance, so the nearest eight are tried first.
        near.sort(Comparator.comparingDouble(v -> v.m_20280_(c)));
        int adults = VillageRules.liveAdults(level, village).size();
        for (int i = 0; i < Math.min(PREY_LOOKED, near.size()); i++) {
            if (mayTake(o, near.get(i), adults)) return near.get(i);
        }
        return null;
    }

    /**
     * Whether the villager may be taken: alive, not yet a captive, adult, unnamed, not trading, without grace and
     * outside the zone; a villager must also belong to the raided village and be takeable.
     */
    static boolean mayTake(Out o, AbstractVillager v, int adults) {
        if (!v.m_6084_() || Captives.isCaptive(v) || v.m_6162_() || v.m_8077_() || v.m_35306_()
                || Grace.on(v) || VillageRules.inCircle(o.view.zone, v.m_20185_(), v.m_20189_(), 0)) {
            return false;
        }
        return v instanceof WanderingTrader
                || v instanceof Villager villager && VillageRules.of(villager, o.r.bell)
                && VillageRules.takeable(villager, adults);
    }

    /** The Cowboy takes a villager: stunned, tied to his horse and counted. */
    public static boolean take(ServerLevel level, CowboyZombie c, AbstractVillager v) {
        Out o = out(level, c);
        AbstractHorse horse = Cowboys.mountOf(c);
        VillageRegistry.Village village = o != null ? VillageRegistry.of(level).byBell(o.r.bell) : null;
        if (o == null || horse == null || village == null || o.r.stage != VillageRaid.Stage.RAID
                || c.captives() >= ropes() || !mayTake(o, v, VillageRules.liveAdults(level, village).size())) {
            return false;
        }
        StunnedEffect.stun(v, STUN_TICKS);
        tie(level, o, c, horse, v);
        // A taken villager lowers what the village still has to give; traders don't count.
        if (v instanceof Villager && village.takeable > 0) {
            village.takeable--;
            NestManager.data(level).m_77762_();
        }
        return true;
    }

    /** Ties the villager to the Cowboy's horse without the raid's checks; for tests. */
    public static boolean testTie(ServerLevel level, CowboyZombie c, AbstractVillager v) {
        Out o = out(level, c);
        AbstractHorse horse = Cowboys.mountOf(c);
        if (o == null || horse == null) return false;
        tie(level, o, c, horse, v);
        return true;
    }

    /** Marks, leashes and tracks the captive and records the take. */
    private static void tie(ServerLevel level, Out o, CowboyZombie c, AbstractHorse horse, AbstractVillager v) {
        long now = level.m_46467_();
        // A sleeping villager is woken and a riding one dismounted first, so the leash and stun
        // apply to a free-standing mob.
        if (v.m_5803_()) {
            v.m_5796_();
        }
        if (v.m_20159_()) {
            v.m_8127_();
        }
        // A trader is marked with village 0, having no village of his own.
        Captives.mark(v, o.n.id, o.r.id, v instanceof WanderingTrader ? 0 : o.r.bell, c.m_20148_(), now);
        v.m_21530_(); // a captive must not despawn
        v.m_21463_(horse, true);
        Captives.track(v, now);
        if (v instanceof WanderingTrader trader) {
            trader(level, o.r, trader);
        }
        o.r.taken++;
        VillageMaps.caught(level, o.r.bell, v.m_20183_());
        ropes(level, o.r, c);
        NestManager.bank(level, o.n).m_77762_();
        ZenroVel.LOGGER.info("Nest {} village raid {}: the Cowboy took a {} at {} ({} on his rope)",
                o.n.id, o.r.id, v instanceof WanderingTrader ? "wandering trader" : "villager",
                VillageRaids.pos(v.m_20183_()), c.captives());
    }

    /**
     * A taken trader: his despawn delay is cleared, his llamas are unleashed, and the results of his offers go
     * into the raid's load.
     */
    private static void trader(ServerLevel level, VillageRaid r, WanderingTrader trader) {
        trader.m_35891_(0);
        for (Llama llama : level.m_6443_(Llama.class, trader.m_20191_().m_82400_(16),
                l -> l.m_21524_() == trader)) {
            llama.m_21455_(true, false);
        }
        int taken = 0;
        for (MerchantOffer offer : trader.m_6616_()) {
            // At most TRADER_OFFERS results per trader and the load is capped at 12 stacks; empty
            // results don't use up a slot.
            if (taken >= TRADER_OFFERS || r.load.size() >= VillageRaid.MAX_LOAD) break;
            ItemStack result = offer.m_45368_();
            if (!result.m_41619_()) {
                // Copied so the raid's load does not share stacks with the trader's offers.
                r.load.add(result.m_41777_());
                taken++;
            }
        }
    }

    /** Hands the rider his captives (those loaded near him) and his reserve (those still on paper). */
    static void ropes(ServerLevel level, VillageRaid r, CowboyZombie c) {
        List<UUID> live = new ArrayList<>();
        for (Mob captive : Captives.of(level, c.m_20148_())) {
            live.add(captive.m_20148_());
        }
        int paper = 0;
        for (VillageRaid.Held held : r.column) {
            // Counts this rider's entries in the column; other riders' paper stays off his ropes.
            paper += held.rider().equals(c.m_20148_()) ? 1 : 0;
        }
        c.setRopes(live, paper);
    }

    /* ---------------- heartbeat ---------------- */

    /**
     * Refreshes each Cowboy's ropes, brings his paper captives out behind him where entities tick, and on the way
     * home checks whether his column is stuck.
     */
    static void step(ServerLevel level, Nest n, VillageRaid r, VillageRaids.View view, List<Mob> live, long now) {
        for (Mob mob : live) {
            if (!(mob instanceof CowboyZombie c)) continue;
            ropes(level, r, c);
            if (c.paperRopes() > 0 && Cowboys.mountOf(c) != null
                    && NestAccess.entityTicking(level, c.m_20183_())) {
                out(level, r, c);
            }
            if (r.stage == VillageRaid.Stage.HOME && c.hasCaptives()) {
                stuck(level, n, r, view, c, now);
            }
        }
    }

    /**
     * On the way home, a Cowboy that gains no ground toward where the raid set out for {@link #STUCK} ticks has
     * his ropes cut and his captives freed where he stands.
     */
    private static void stuck(ServerLevel level, Nest n, VillageRaid r, VillageRaids.View view, CowboyZombie c,
                              long now) {
        double d = VillageRules.flat(c.m_20183_(), r.from);
        // Within ARRIVED of the start, or within PENS_NEAR of the pens, waiting is not being stuck
        // and the record is cleared.
        if (d <= ARRIVED || view.pens != null
                && VillageRules.flat(c.m_20183_(), view.pens) <= PENS_NEAR) {
            view.progress.remove(c.m_20148_());
            return;
        }
        double[] best = view.progress.get(c.m_20148_());
        // Only a gain of more than STUCK_GAIN counts as progress: with a best of 100 blocks,
        // moving to 97 keeps the old time, but 95 resets it.
        if (best == null || d < best[0] - STUCK_GAIN) {
            view.progress.put(c.m_20148_(), new double[]{d, now});
            return;
        }
        // The best distance and the time it was reached share one double array; the time goes back
        // to a long here.
        if (now - (long) best[1] >= STUCK) {
            view.progress.remove(c.m_20148_());
            // No player is named, so the freeing is credited to a player near the Cowboy if there
            // is one.
            int freed = cut(level, n.id, c.m_20148_(), c.m_20182_(), null);
            ZenroVel.LOGGER.info("Nest {} village raid {}: the column stuck in sight at {}, the ropes cut ({} free)",
                    n.id, r.id, VillageRaids.pos(c.m_20183_()), freed);
        }
    }

    /** True if a live captive on the Cowboy's ropes is more than 8 blocks from his horse. */
    public static boolean lagging(ServerLevel level, CowboyZombie c) {
        AbstractHorse horse = Cowboys.mountOf(c);
        if (horse == null) return false;
        for (UUID rope : c.ropes()) {
            // Compares squared distances: 8 blocks squared is 64.
            if (level.m_8791_(rope) instanceof Mob m && m.m_6084_() && m.m_20280_(horse) > BEHIND * BEHIND) {
                return true;
            }
        }
        return false;
    }

    /** Saves the Cowboy's live captives to the column as paper and removes them from the world. */
    static int stow(ServerLevel level, VillageRaid r, CowboyZombie c) {
        int done = 0;
        for (Mob captive : Captives.of(level, c.m_20148_())) {
            Captives.Mark m = Captives.mark(captive);
            if (m == null) continue;
            if (captive.m_20159_()) {
                captive.m_8127_();
            }
            // The horse is kept so a captive whose save fails can be leashed to it again and stays
            // on the ropes.
            AbstractHorse runHorse = captive.m_21524_() instanceof AbstractHorse h ? h : null;
            captive.m_21455_(false, false);
            CompoundTag nbt = new CompoundTag();
            // A captive that refuses to save is left in the world rather than removed with no
            // paper copy.
            if (!captive.m_20086_(nbt)) {
                if (runHorse != null) {
                    captive.m_21463_(runHorse, true);
                }
                continue;
            }
            r.column.add(new VillageRaid.Held(nbt, m.home(), c.m_20148_()));
            Captives.untrack(captive.m_20148_());
            // Discarded, not killed: the saved tag in the column is now the only copy.
            captive.m_146870_(); // removed, not killed
            done++;
        }
        if (done > 0) {
            ropes(level, r, c);
        }
        return done;
    }

    /** Spawns the Cowboy's paper captives behind his horse and leashes them to it. */
    static int out(ServerLevel level, VillageRaid r, CowboyZombie c) {
        AbstractHorse horse = Cowboys.mountOf(c);
        if (horse == null) return 0;
        List<VillageRaid.Held> mine = new ArrayList<>();
        for (VillageRaid.Held held : r.column) {
            if (held.rider().equals(c.m_20148_())) {
                mine.add(held);
            }
        }
        if (mine.isEmpty()) return 0;
        // Entries are pulled out before spawning and only failures are added back, so a rider's
        // paper count never counts one captive twice; a Cowboy who spawns all of them is left with
        // none on paper.
        r.column.removeAll(mine);
        long now = level.m_46467_();
        int done = 0;
        for (VillageRaid.Held held : mine) {
            UUID uuid = held.uuid();
            // The same UUID already in the level means the captive is out in the world, so this
            // paper entry is dropped rather than spawned a second time.
            if (uuid != null && level.m_8791_(uuid) != null) {
                continue; // already in the world: the paper copy is dropped
            }
            Entity spawned = EntityType.m_20642_(held.nbt(), level).orElse(null);
            if (!(spawned instanceof Mob captive)) {
                r.column.add(held);
                continue;
            }
            // The index is done, not the loop position, so captives skipped or failed leave no gap
            // in the line behind the horse.
            Vec3 spot = behind(level, horse, captive, done);
            captive.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, horse.m_146908_(), 0);
            if (!level.m_7967_(captive)) {
                r.column.add(held); // could not spawn: he stays on paper
                continue;
            }
            captive.m_21463_(horse, true);
            Captives.track(captive, now);
            done++;
        }
        ropes(level, r, c);
        return done;
    }

    /** A free spot behind the horse for the given captive in line, or the horse's own position. */
    private static Vec3 behind(ServerLevel level, AbstractHorse horse, Mob captive, int index) {
        // Turns the horse's yaw from degrees to radians; sin and minus cos of it step backwards
        // from where the horse faces.
        float yaw = horse.m_146908_() * 0.017453292F;
        // Each captive stands 1.2 further back: the first at 2.0, the second at 3.2, the third at
        // 4.4 blocks.
        double back = 2.0 + index * 1.2;
        Vec3 at = new Vec3(horse.m_20185_() + Mth.m_14031_(yaw) * back, horse.m_20186_(),
                horse.m_20189_() - Mth.m_14089_(yaw) * back);
        BlockPos cell = BlockPos.m_274446_(at);
        // Falls back to the horse's own position when the spot is in a chunk that does not tick or
        // its box would collide.
        return NestAccess.entityTicking(level, cell)
                && level.m_45756_(captive, captive.m_6095_().m_20680_().m_20393_(at))
                ? at : horse.m_20182_();
    }

    /** A captive that joined the world is dropped from the column and the nest's held captives. */
    static void joined(ServerLevel level, Mob mob, Captives.Mark m) {
        Nest n = NestManager.byId(level, m.nest());
        if (n == null) return;
        NestBank bank = NestManager.bank(level, n);
        UUID uuid = mob.m_20148_();
        boolean dropped = bank.village != null && bank.village.column.removeIf(h -> uuid.equals(h.uuid()));
        // Only nest captives not marked out are dropped; those out keep their entry.
        dropped |= bank.captives.removeIf(c -> c.uuid.equals(uuid) && !c.out);
        if (dropped) {
            bank.m_77762_();
            ZenroVel.LOGGER.info("Nest {}: a captive joined the world while on paper too; the paper copy is dropped", n.id);
        }
    }

    /* ---------------- cut ropes ---------------- */

    /**
     * A Cowboy's ropes are cut: every captive he held, live or on paper, is set free at the given spot, the freeing
     * is credited to the player, and the raid's count drops by the number freed. Paper captives that cannot be
     * released are kept by the nest.
     */
    public static int cut(ServerLevel level, int nestId, UUID rider, Vec3 at, @Nullable ServerPlayer by) {
        Nest n = nestId != 0 ? NestManager.byId(level, nestId) : null;
        NestBank bank = n != null ? NestManager.bank(level, n) : null;
        VillageRaid r = bank != null ? bank.village : null;
        // Only a real player gets the credit; otherwise a player near the spot is looked for.
        ServerPlayer freer = by != null && NestManager.isRealPlayer(by) ? by : Freed.freer(level, at);
        int freed = 0;
        // 1) The live captives on his ropes.
        for (Mob captive : Captives.of(level, rider)) {
            Freed.free(captive, freer);
            freed++;
        }
        if (r != null) {
            // 2) His captives on paper in the column.
            List<VillageRaid.Held> mine = new ArrayList<>();
            for (VillageRaid.Held held : r.column) {
                if (held.rider().equals(rider)) mine.add(held);
            }
            // Removed before release so every entry of this rider either leaves the column as
            // freed or is moved to the nest's captives, never both.
            r.column.removeAll(mine);
            for (VillageRaid.Held held : mine) {
                if (release(level, held, at, Freed.freer(freer))) {
                    freed++;
                } else {
                    // Could not be released here: the nest keeps him.
                    bank.captives.add(captive(held, level.m_46467_()));
                }
            }
            // 3) The raid's count drops by everyone freed.
            r.taken = Math.max(0, r.taken - freed);
            bank.m_77762_();
            if (level.m_8791_(rider) instanceof CowboyZombie cz) {
                ropes(level, r, cz);
            }
        }
        if (freed > 0) {
            ZenroVel.LOGGER.info("Nest {}: the ropes of a Cowboy dropped at {}, {} captives free",
                    nestId, VillageRaids.pos(BlockPos.m_274446_(at)), freed);
            Hero.escaped(level, n, freed, freer);
        }
        return freed;
    }

    /** Frees one live captive and lowers the raid's count. */
    static void free(ServerLevel level, @Nullable VillageRaid r, Mob mob) {
        Captives.Mark m = Captives.mark(mob);
        Freed.free(mob);
        if (r != null && m != null) {
            r.taken = Math.max(0, r.taken - 1);
            Nest n = NestManager.byId(level, m.nest());
            if (n != null) NestManager.bank(level, n).m_77762_();
        }
    }

    /**
     * The night was slept through with a player near: every captive of the raid, live or on paper, is set free and
     * the raid's count drops accordingly. Paper captives that cannot be released are kept by the nest.
     */
    static int freeAll(ServerLevel level, Nest n, NestBank bank, VillageRaid r, BlockPos at) {
        int freed = 0;
        for (Mob captive : Captives.ofRaid(level, n.id, r.id)) {
            free(level, r, captive);
            freed++;
        }
        long now = level.m_46467_();
        // Copied and cleared first, so entries that fail to release go to the nest's captives
        // instead of staying in the column.
        List<VillageRaid.Held> paper = new ArrayList<>(r.column);
        r.column.clear();
        for (VillageRaid.Held held : paper) {
            UUID uuid = held.uuid();
            // Already in the world: freed by the live pass above or never removed, so it is
            // neither released nor counted.
            if (uuid != null && level.m_8791_(uuid) != null) {
                continue;
            }
            // A held entry with no UUID gets a fresh random one for the release.
            if (Freed.release(level, uuid != null ? uuid : UUID.randomUUID(), held.nbt(), held.home(), at, null)) {
                r.taken = Math.max(0, r.taken - 1);
                freed++;
            } else {
                // Could not be released here: the nest keeps him.
                bank.captives.add(captive(held, now));
            }
        }
        for (Mob ambient : VillageBodies.live(level, r)) {
            if (ambient instanceof CowboyZombie cz) {
                ropes(level, r, cz);
            }
        }
        if (freed > 0 || !paper.isEmpty()) {
            bank.m_77762_();
            ZenroVel.LOGGER.info("Nest {} village raid {}: the night was slept through with a player near, {} captives free ({} waited on paper)",
                    n.id, r.id, freed, paper.size());
        }
        return freed;
    }

    /**
     * Spawns a paper captive, unmarked and unleashed, free at the given spot; true if he is in the world afterwards.
     */
    private static boolean release(ServerLevel level, VillageRaid.Held held, Vec3 at, @Nullable UUID by) {
        UUID uuid = held.uuid();
        if (uuid != null && level.m_8791_(uuid) != null) {
            return true; // already in the world
        }
        // Works on a copy so the held tag is left unchanged if the release fails and the entry
        // goes to the nest.
        CompoundTag nbt = held.nbt().m_6426_();
        Captives.unmark(nbt);   // the re-spawn is set free, not re-captured
        nbt.m_128473_("Leash"); // the ropes fell
        // Checked before spawning so a captive is never placed where he could not move, and the
        // caller keeps him for the nest instead.
        if (!NestAccess.entityTicking(level, BlockPos.m_274446_(at))) {
            return false; // never spawned where entities don't tick
        }
        Entity spawned = EntityType.m_20642_(nbt, level).orElse(null);
        if (spawned instanceof Mob captive) {
            captive.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, captive.m_146908_(), 0);
            if (!level.m_7967_(captive)) {
                return false;
            }
            // A villager with no home village gets the other kind of grace.
            Grace.give(captive, captive instanceof Villager && held.home() == 0);
            // A freed trader gets his despawn delay back; anyone else is shown the way home.
            if (captive instanceof WanderingTrader trader) {
                // Puts back the despawn delay that was cleared to zero when he was taken.
                trader.m_35891_(Freed.TRADER_DESPAWN);
            } else {
                Freed.way(level, captive, held.home(), by);
            }
            return true;
        }
        return false;
    }

    /* ---------------- arrival ---------------- */

    /**
     * The column arrives home: paper captives are placed in the nest's pens and the trader's goods go into the
     * treasury.
     */
    static void home(ServerLevel level, Nest n, NestBank bank, VillageRaid r, long at) {
        long now = level.m_46467_();
        // Counts the whole column, including entries already in the world and skipped below.
        int brought = r.column.size();
        int banked = 0;
        for (VillageRaid.Held held : r.column) {
            UUID uuid = held.uuid();
            if (uuid != null && level.m_8791_(uuid) != null) {
                continue; // already in the world
            }
            Captive c = captive(held, now);
            Captives.place(n, bank, c, r);
            bank.captives.add(c);
            banked++;
        }
        r.column.clear();
        // Noted when captives came home, or when the raid rode out even with nothing brought.
        if (SZConfig.rewards() && (brought > 0 || r.firstOut >= 0)) {
            Chronicle.note(level, n, brought > 0 ? "vraid" : "vraid_none", brought, 0, "");
        }
        for (ItemStack stack : r.load) {
            Treasury.depositCached(level, n, stack, at);
        }
        int goods = r.load.size();
        r.load.clear();
        if (banked > 0 || goods > 0) {
            bank.m_77762_();
            ZenroVel.LOGGER.info("Nest {} village raid {}: {} captives home ({} held), {} stacks of a trader's goods into the treasury",
                    n.id, r.id, banked, bank.captives.size(), goods);
        }
    }

    /** Runs the homecoming directly; for tests. */
    public static void testHome(ServerLevel level, Nest n, VillageRaid r) {
        home(level, n, NestManager.bank(level, n), r, level.m_46467_());
    }

    /** The nest's captive made from a paper one. */
    private static Captive captive(VillageRaid.Held held, long now) {
        CompoundTag nbt = held.nbt().m_6426_();
        Captives.markHeld(nbt);
        UUID uuid = held.uuid();
        return new Captive(uuid != null ? uuid : UUID.randomUUID(), nbt, held.home(), now);
    }

    /* ---------------- the toll question ---------------- */

    /**
     * Whether the raid's taking is over: all Cowboys are out and none can take another captive, or something was
     * taken (or long enough has passed) and nobody takeable is left.
     */
    static boolean done(ServerLevel level, VillageRaid r, VillageRaids.View view, VillageRegistry.Village village,
                        List<Mob> live, long now) {
        int cowboys = 0;
        boolean canTake = false;
        for (Mob mob : live) {
            if (mob instanceof CowboyZombie cowboy) {
                cowboys++;
                canTake |= Cowboys.mountOf(cowboy) != null && cowboy.captives() < ropes();
            }
        }
        // Fewer live Cowboys than the raid's Cowboy roles means some are not out yet, so the
        // taking is not judged.
        if (cowboys == 0 || cowboys < r.count(VillageRaid.Role.COWBOY)) {
            return false; // not all Cowboys are out
        }
        // All Cowboys are out and none is mounted with a free rope, so nobody can take more.
        if (!canTake) {
            return true;
        }
        // firstOut below zero means nobody has ridden out yet; with nothing taken, the raid waits
        // NOTHING_LEFT ticks after the first ride out before an empty village ends it.
        if (r.taken == 0 && (r.firstOut < 0 || now - r.firstOut < NOTHING_LEFT)) {
            return false; // nothing taken yet and too soon to give up
        }
        return !anyTakeable(level, r, view, village);
    }

    /** Whether a takeable villager outside the zone or a free wandering trader near the village is left. */
    private static boolean anyTakeable(ServerLevel level, VillageRaid r, VillageRaids.View view,
                                       VillageRegistry.Village village) {
        List<Villager> adults = VillageRules.liveAdults(level, village);
        // Villagers are searched only if taking one would still leave at least villagesKeep
        // adults; with a keep of 3, four live adults are needed.
        if (adults.size() - 1 >= SZConfig.villagesKeep()) {
            for (Villager v : adults) {
                if (VillageRules.takeablePerson(v) && !v.m_35306_()
                        && !VillageRules.inCircle(view.zone, v.m_20185_(), v.m_20189_(), 0)) {
                    return true;
                }
            }
        }
        // Traders are searched within the village radius plus 24 blocks of the bell; named traders
        // and captives are skipped.
        return !level.m_6443_(WanderingTrader.class, VillageRaids.around(r.bellPos(), village.radius + TRADER_NEAR),
                t -> t.m_6084_() && !t.m_8077_() && !Captives.isCaptive(t)).isEmpty();
    }

    /** The raid's captives: those live in the world and those on paper in the column. */
    public static int held(ServerLevel level, Nest n, VillageRaid r) {
        return Captives.count(level, n.id, r.id) + r.column.size();
    }
}
