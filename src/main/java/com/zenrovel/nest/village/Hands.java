package com.zenrovel.nest.village;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.command.ChatUi;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.secret.Chronicle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The converts a nest keeps as trade hands. They live in the nest's live registry or bank like everyone else, with
 * job {@link Job#TRADE}, up to {@link #per()} per trade, oldest first.
 *
 * <p>A convert the cure takes leaves the ledger and is noted in {@link Chronicle}; one that dies just leaves the
 * ledger.
 * @see Trade
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Hands {

    /** Chronicle note kind for a convert the cure took. */
    public static final String CURED = "cured";

    /** Hard cap per trade. */
    public static final int MAX_PER_TRADE = 4;

    /** Test hook: number of cures seen. */
    public static int testCured;

    /** One convert in a nest's ledger: who, which trade, and the day it was enlisted. */
    public record Entry(UUID uuid, Trade trade, long day) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("U", uuid);
            tag.m_128359_("T", trade.key());
            tag.m_128356_("Day", day);
            return tag;
        }

        /** @return the entry, or null if the trade is unknown or the UUID is missing. */
        @Nullable
        static Entry load(CompoundTag tag) {
            Trade t = Trade.byKey(tag.m_128461_("T"));
            // A missing or unknown trade, or a missing UUID, drops the entry rather than failing
            // the whole load.
            return t != null && tag.m_128403_("U") ? new Entry(tag.m_128342_("U"), t, tag.m_128454_("Day")) : null;
        }
    }

    private Hands() {
    }

    /** @return whether converts take on trades at all. */
    public static boolean on() {
        return SZConfig.villagesTrades() && per() > 0;
    }

    /** @return {@link SZConfig#villagesHandsPerTrade()}, clamped to {@link #MAX_PER_TRADE}. */
    public static int per() {
        // A zero or negative setting yields zero or less, which on() treats as trades off.
        return Math.min(MAX_PER_TRADE, SZConfig.villagesHandsPerTrade());
    }

    /**
     * @return How many of this nest's converts practice the given trade, capped at {@link #per()}.
     */
    public static int count(Nest n, Trade t) {
        if (!on()) return 0;
        int c = 0;
        for (Entry e : n.village.hands) c += e.trade() == t ? 1 : 0;
        // The cap hides any surplus left by a lowered per() until the next day pass trims the
        // ledger.
        return Math.min(c, per());
    }

    /** The trade a given entity practices for this nest, or null if it is not one of its converts. */
    @Nullable
    public static Trade of(Nest n, UUID uuid) {
        if (!on()) return null;
        for (Entry e : n.village.hands) if (e.uuid().equals(uuid)) return e.trade();
        return null;
    }

    /** The trade stamped into a converted mob, or null for any other mob. */
    @Nullable
    public static Trade marked(CompoundTag persistent) {
        return persistent.m_128425_("zenrovel_converted", 10)
                ? Trade.byKey(persistent.m_128469_("zenrovel_converted").m_128461_("Trade")) : null;
    }

    /** {@link #marked} for a saved entity, which keeps its conversion data under ForgeData. */
    @Nullable
    static Trade markedSaved(CompoundTag entityNbt) {
        return marked(entityNbt.m_128469_("ForgeData"));
    }

    /** Adds a convert to the ledger. @return true if it was added (it was a convert and there was a hand free). */
    private static boolean take(Nest n, UUID uuid, @Nullable Trade t, long day) {
        // A convert already in the ledger is never entered twice, and a trade at its per() count
        // takes no one new.
        if (!on() || t == null || of(n, uuid) != null || count(n, t) >= per()) return false;
        n.village.hands.add(new Entry(uuid, t, day));
        return true;
    }

    /** Sets a sleeper's job and re-stamps its saved data and kind in one place. */
    private static void job(NestBank.Sleeper s, Job job) {
        s.job = job;
        // The saved data is re-stamped before the kind is read back from it, so the kind reflects
        // the new job.
        NestLink.restampSaved(s.nbt, job, s.raid);
        s.kind = ResidentKind.ofSaved(s.nbt, job);
    }

    /** Enlists a sleeping convert as a trade hand. */
    public static boolean enlist(Nest n, NestBank.Sleeper s, long day) {
        if (!take(n, s.uuid, markedSaved(s.nbt), day)) return false;
        job(s, Job.TRADE);
        return true;
    }

    /** Enlists a live convert, updating its link and live entry in the same step. */
    public static boolean enlist(Nest n, Mob mob, long day) {
        NestLink link = NestPopulation.linkOf(mob, n.id);
        // Bails before touching the ledger when the mob has no link to this nest, so no entry is
        // added for an unlinked mob.
        if (link == null || !take(n, mob.m_20148_(), marked(mob.getPersistentData()), day)) return false;
        link.job = Job.TRADE;
        link.trade = marked(mob.getPersistentData());
        link.write(mob);
        Nest.LiveEntry entry = NestPopulation.liveEntry(n, mob.m_20148_());
        if (entry != null) entry.job = Job.TRADE;
        // Marks jobs dirty here because the live mob's job changed outside the day pass.
        n.jobsDirty = true;
        return true;
    }

    /** Drops a convert from the ledger (killed, or cured). @return true if it was one. */
    public static boolean remove(Nest n, UUID uuid) {
        return n.village.hands.removeIf(e -> e.uuid().equals(uuid));
    }

    /**
     * The day pass: drop converts that are no longer here, enlist new ones, and send sleepers that lost their
     * trade back to foraging.
     */
    public static void daily(Nest n, NestBank bank, long d) {
        List<Entry> hands = n.village.hands;
        boolean changed = false;
        boolean on = on();

        if (!on) {
            // With trades off, the ledger empties.
            changed = !hands.isEmpty();
            hands.clear();
        } else if (!hands.isEmpty()) {
            // Drop converts no longer in this nest, and keep at most per() hands per trade, oldest first.
            Set<UUID> here = new HashSet<>();
            for (Nest.LiveEntry e : n.live) here.add(e.uuid);
            for (NestBank.Sleeper s : bank.sleepers) here.add(s.uuid);
            int[] per = new int[Trade.values().length];
            List<Entry> kept = new ArrayList<>(hands.size());
            for (Entry e : hands)
                if (here.contains(e.uuid()) && per[e.trade().ordinal()]++ < per()) kept.add(e);
            changed = kept.size() != hands.size();
            hands.clear();
            hands.addAll(kept);
        }

        // Runs after the prune so a sleeper dropped from the ledger this pass is already seen as
        // handless and goes back to foraging.
        for (NestBank.Sleeper s : bank.sleepers) {
            boolean hand = of(n, s.uuid) != null;
            if (s.job == Job.TRADE && !hand) {
                job(s, Job.FORAGER);
                changed = true;
            } else if (on && !hand && s.raid == 0 && s.job != Job.RECRUIT && s.job != Job.RAIDER
                    && enlist(n, s, d))
                changed = true;
        }
        if (changed) {
            n.jobsDirty = true;
            bank.m_77762_();
        }
    }

    static ListTag save(List<Entry> hands) {
        ListTag list = new ListTag();
        for (Entry e : hands) list.add(e.save());
        return list;
    }

    static void load(List<Entry> hands, ListTag list) {
        hands.clear();
        int[] per = new int[Trade.values().length];
        for (int i = 0; i < list.size(); i++) {
            Entry e = Entry.load(list.m_128728_(i));
            // Keep at most MAX_PER_TRADE entries per trade.
            if (e != null && per[e.trade().ordinal()]++ < MAX_PER_TRADE) hands.add(e);
        }
    }

    /** A nest's own convert died: it leaves the ledger, with no chronicle note. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Only the server side acts, and only for mobs carrying the conversion mark.
        if (event.isCanceled() || !(dead.m_9236_() instanceof ServerLevel level)
                || !dead.getPersistentData().m_128441_("zenrovel_converted")) return;
        // Nests are looked up and saved through the overworld whatever level the mob died in.
        ServerLevel overworld = level.m_7654_().m_129783_();
        Nest n = NestManager.byId(overworld, dead.getPersistentData().m_128469_("zenrovel_converted").m_128451_("Nest"));
        if (n != null && remove(n, dead.m_20148_())) {
            n.jobsDirty = true;
            NestManager.data(overworld).m_77762_();
        }
    }

    /**
     * A convert was cured: it leaves the ledger, the nest's chronicle notes it with the curer's name, and the
     * villager is sent on its way.
     */
    @SubscribeEvent
    public static void onCure(LivingConversionEvent.Post event) {
        if (!(event.getEntity() instanceof ZombieVillager zombie)
                || !(event.getOutcome() instanceof Villager villager)
                || !(villager.m_9236_() instanceof ServerLevel level)
                || !zombie.getPersistentData().m_128425_("zenrovel_converted", 10)) return;
        CompoundTag mark = zombie.getPersistentData().m_128469_("zenrovel_converted");
        ServerLevel overworld = level.m_7654_().m_129783_();
        Nest n = NestManager.byId(overworld, mark.m_128451_("Nest"));

        // The curer, as vanilla recorded it (null for quiet cures).
        CompoundTag saved = new CompoundTag();
        // The curer is only readable from the zombie's saved form, so it is written out to a
        // scratch tag first.
        zombie.m_7380_(saved);
        UUID curer = saved.m_128403_("ConversionPlayer") ? saved.m_128342_("ConversionPlayer") : null;

        if (n != null) {
            if (remove(n, zombie.m_20148_())) n.jobsDirty = true;
            // The chronicle note is written even when the convert was not in the ledger; an
            // unknown curer gets an empty name.
            Chronicle.note(overworld, n, CURED, 0, 0, curer != null ? Chronicle.name(level.m_7654_(), curer) : "");
            NestManager.data(overworld).m_77762_();
        }
        if (Captives.isCaptive(villager)) Captives.unmark(villager); // drop the captive mark
        // Far or nest-born converts get no home position, passed as 0 to send them on their way.
        boolean far = mark.m_128471_("Far") || mark.m_128471_("Born");
        Grace.give(villager, far);
        Freed.way(level, villager, far ? 0L : mark.m_128454_("Home"),
                Freed.freer(curer != null ? level.m_7654_().m_6846_().m_11259_(curer) : null));
        testCured++; // test hook: cure-event count
        ZenroVel.LOGGER.info("Nest {}: a convert was cured and goes home", mark.m_128451_("Nest"));
    }

    /** @return the nest's hands line: each trade with its count, or the "none" line. */
    public static Component infoLine(Nest n) {
        MutableComponent list = Component.m_237113_("");
        int shown = 0;
        for (Trade t : Trade.values()) {
            int c = count(n, t);
            if (c <= 0) continue;
            // Separators go between entries only, never before the first shown trade.
            if (shown++ > 0) list.m_130946_(", ");
            list.m_7220_(Component.m_237110_("zenrovel.ui.hands.entry",
                    Component.m_237115_("zenrovel.trade." + t.key()), ChatUi.num(c)));
        }
        // When every trade counts zero, including when trades are off, the "none" line is shown
        // instead of an empty list.
        return shown == 0 ? Component.m_237115_("zenrovel.ui.hands.none")
                : Component.m_237110_("zenrovel.ui.hands", list);
    }

    /** Test hook: resets the cure count. */
    public static void clear() {
        testCured = 0;
    }
}
