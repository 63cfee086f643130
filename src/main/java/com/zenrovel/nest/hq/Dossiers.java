/*
 * Keeps a nest's dossiers on players, capped at MAX entries, and turns them into a book and sign
 * text. Each game-event hook (kill, delivered, scouted, mapped, raidEnded) returns early unless
 * on() holds. It then gets or creates the player's entry through of, recounts mercenaries with
 * mercs, and updates counters or flag bits. Most hooks finish with fact to mark the HQ due and the
 * nest data dirty; scouted and mapped call it only when something changed. On the reading side,
 * danger and mostDangerous rank entries, lines and pages build the text, and book stamps the item
 * with the nest id and a revision that revOf reads back.
 */
package com.zenrovel.nest.hq;

import com.mojang.authlib.GameProfile;
import com.zenrovel.SZConfig;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercRaids;
import com.zenrovel.merc.MercRegistry;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestNbt;
import com.zenrovel.nest.farm.TrophyRules;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.secret.Chronicle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraftforge.common.Tags;

/**
 * Досье гнезда на игроков (до {@link #MAX} записей): счёт смертей, украденные кровати,
 * что известно о базе и где в ней слабое место. Из досье собираются книга и таблички.
 */
public final class Dossiers {

    /**
     * The cap is enforced twice: load drops entries past it, and of evicts the entry with the
     * smallest seen before adding one.
     */
    public static final int MAX = 16;

    /** Битовые знания об игроке — то, что книга пишет в сводку. */
    public static final int TOWER = 1, LAVA = 2, GOLEMS = 4, RANGED = 8, WALLS = 16;
    /**
     * Each constant is a distinct power of two, so they combine in Entry.flags; BED is set both by
     * a delivered theft and by a scouting sighting.
     */
    public static final int CAT = 32, SCARECROW = 64, BED = 128;
    /** У игрока есть наёмники из реестра. */
    public static final int MERCS = 256;
    /**
     * FLAG_KEYS and FLAG_BITS are parallel arrays matched by index, and lines() walks them in this
     * order; BED and MERCS are left out because lines() prints them separately.
     */
    private static final String[] FLAG_KEYS = {"cat", "scarecrow", "tower", "lava", "golems",
            "ranged", "walls"};
    private static final int[] FLAG_BITS = {CAT, SCARECROW, TOWER, LAVA, GOLEMS, RANGED, WALLS};

    /** Тип дыры — индекс в списке (0 — дыры нет); в NBT хранится индекс. */
    public static final List<String> WEAK_KEYS = List.of("", "door_wood", "door_iron", "glass",
            "fence", "wall_wood", "wall_stone");
    /** Сторона дыры от центра цели (0 — неизвестна). */
    public static final List<String> SIDES = List.of("", "w", "e", "n", "s");

    /**
     * Key of the compound on the book stack that holds the Nest id and Rev; revOf reads it.
     */
    public static final String TAG = "zenrovel_dossier";

    /** Строк сводки на страницу книги. */
    static final int PAGE_LINES = 4;
    /** Оглавление: на первой странице под заголовком до 9 имён, на следующих — по 13. */
    static final int INDEX_FIRST = 9, INDEX_MORE = 13;

    /**
     * Mutable record whose fields the static hooks change directly; the owning Dossiers list is
     * its only container.
     */
    public static final class Entry {
        public UUID who;
        /** Последнее известное имя (ключ записи — uuid). */
        public String name = "";
        /**
         * kills counts deaths in the nest, beds counts stolen beds by stack count, and newBeds
         * counts scouting sightings of a bed after a theft.
         */
        public int kills, beds, newBeds;
        public int flags;
        /** День последней кражи кровати, -1 — не было. */
        public long bedTaken = -1;
        /** День кражи, после которой разведка уже засчитала новую кровать, -1 — нет. */
        public long bedNew = -1;
        /**
         * Latest day the entry was touched through of; it never moves backwards and is the
         * eviction key.
         */
        public long seen;
        /**
         * weak indexes WEAK_KEYS and side indexes SIDES; load clamps both into range.
         */
        public int weak;
        public int side;
        /** День, когда нарисована штабная карта, -1 — не рисовали. */
        public long mapped = -1;
        /** Число наёмников игрока по видам (индекс — MercKind.ordinal()). */
        public final int[] mercs = new int[MercKind.values().length];

        /**
         * Sum over all kinds; mercs uses it to set or clear MERCS, and save uses it to skip
         * writing the array when it is all zero.
         */
        public int mercsTotal() {
            int n = 0;
            for (int m : mercs) n += m;
            return n;
        }

        /**
         * Holds the keys outside KEYS found on load; save starts from them, so foreign data
         * survives a load/save round-trip.
         */
        private CompoundTag unknown = new CompoundTag();

        Entry(UUID who) { this.who = who; }

        /**
         * Known keys are written over the carried unknown keys. Mapped and Mercs are omitted when
         * unset or empty, and load turns their absence back into -1 and zeros.
         */
        CompoundTag save() {
            CompoundTag tag = NestNbt.withUnknown(unknown);
            tag.m_128365_("Who", new IntArrayTag(UUIDUtil.m_235881_(who)));
            tag.m_128359_("Name", name);
            tag.m_128405_("Kills", kills);
            tag.m_128405_("Beds", beds);
            tag.m_128405_("NewBeds", newBeds);
            tag.m_128356_("BedTaken", bedTaken);
            tag.m_128356_("BedNew", bedNew);
            tag.m_128356_("Seen", seen);
            tag.m_128405_("Flags", flags);
            tag.m_128344_("Weak", (byte) weak);
            tag.m_128344_("Side", (byte) side);
            if (mapped >= 0) tag.m_128356_("Mapped", mapped);
            if (mercsTotal() > 0) tag.m_128385_("Mercs", mercs.clone());
            return tag;
        }

        /**
         * Keys that load reads itself; any other key in the tag goes to unknown.
         */
        private static final Set<String> KEYS = Set.of("Who", "Name", "Kills", "Beds", "NewBeds",
                "BedTaken", "BedNew", "Seen", "Flags", "Weak", "Side", "Mapped", "Mercs");

        @Nullable
        static Entry load(CompoundTag tag) {
            // The uuid is stored as an int array, and any length other than 4 yields null, which
            // load() skips.
            var who = tag.m_128465_("Who");
            if (who.length != 4) return null;
            var e = new Entry(UUIDUtil.m_235885_(who));
            e.name = tag.m_128461_("Name");
            // Counters are clamped to be non-negative; flags are taken as stored.
            e.kills = Math.max(0, tag.m_128451_("Kills"));
            e.beds = Math.max(0, tag.m_128451_("Beds"));
            e.newBeds = Math.max(0, tag.m_128451_("NewBeds"));
            // An absent key becomes -1 rather than 0, because day 0 would read as a real theft
            // day.
            e.bedTaken = tag.m_128441_("BedTaken") ? tag.m_128454_("BedTaken") : -1;
            e.bedNew = tag.m_128441_("BedNew") ? tag.m_128454_("BedNew") : -1;
            e.seen = tag.m_128454_("Seen");
            e.flags = tag.m_128451_("Flags");
            // A corrupt value is clamped rather than rejected: a stored Weak of 9 becomes 6, and
            // -2 becomes 0.
            e.weak = Math.max(0, Math.min(WEAK_KEYS.size() - 1, tag.m_128445_("Weak")));
            e.side = Math.max(0, Math.min(SIDES.size() - 1, tag.m_128445_("Side")));
            e.mapped = tag.m_128441_("Mapped") ? tag.m_128454_("Mapped") : -1;
            var mercs = tag.m_128465_("Mercs");
            // Only the overlapping prefix is copied, so an array saved with more or fewer
            // mercenary kinds still loads; extra counts are dropped and missing ones stay 0.
            for (int i = 0; i < Math.min(mercs.length, e.mercs.length); i++) {
                e.mercs[i] = Math.max(0, mercs[i]);
            }
            e.unknown = NestNbt.unknown(tag, KEYS);
            return e;
        }
    }

    public final List<Entry> list = new ArrayList<>(2);

    /**
     * Replaces the whole list. Non-compound items, invalid entries, repeats of a uuid (the first
     * one wins) and anything past MAX are dropped.
     */
    public void load(ListTag tag) {
        list.clear();
        for (var t : tag) {
            var e = t instanceof CompoundTag c ? Entry.load(c) : null;
            if (e != null && list.size() < MAX && find(e.who) == null) list.add(e);
        }
    }

    public ListTag save() {
        var tag = new ListTag();
        list.forEach(e -> tag.add(e.save()));
        return tag;
    }

    @Nullable
    public Entry find(UUID who) {
        // Linear scan, which is cheap with at most MAX entries.
        for (var e : list) if (e.who.equals(who)) return e;
        return null;
    }

    /** Запись на игрока (при переполнении вытесняется самая давняя); имя обновляется, если известно. */
    Entry of(UUID who, @Nullable String name, long day) {
        // When the list is full, the entry with the smallest seen is removed. Stream.min keeps the
        // first of equal entries, so with days 3, 1 and 1 the earlier day-1 entry goes. The new
        // entry starts at seen 0 and takes the day below.
        var e = find(who);
        if (e == null) {
            if (list.size() >= MAX) {
                list.remove(list.stream().min(Comparator.comparingLong(x -> x.seen)).orElse(list.get(0)));
            }
            e = new Entry(who);
            list.add(e);
        }
        // A null or empty name keeps the previously known one.
        if (name != null && !name.isEmpty()) e.name = name;
        // Taking the max means a call with an older day cannot make the entry look staler.
        e.seen = Math.max(e.seen, day);
        return e;
    }

    public static boolean on() {
        return SZConfig.hqEnabled() && SZConfig.hqDossiers();
    }

    /** Игрок убил кого-то из гнезда: счёт смертей в досье (день — по верхнему миру). */
    public static void kill(Nest n, @Nullable Entity killer) {
        // Only real players standing in a server level are counted; kills by mobs or other
        // entities are ignored.
        if (!(on() && killer instanceof Player p && NestManager.isRealPlayer(p)
                && p.m_9236_() instanceof ServerLevel level)) return;
        // The day, the mercenary registry and the save all use the server's overworld level,
        // whatever dimension the killer is in.
        var over = level.m_7654_().m_129783_();
        mercs(over, n.dossiers.of(p.m_20148_(), p.m_6302_(), Chronicle.day(over))).kills++;
        fact(over, n);
    }

    /** В банк гнезда доставлена кровать из раида: кража записывается на первого владельца цели. */
    public static void delivered(ServerLevel level, Nest n, NestBank bank, ItemStack stack) {
        var r = bank.raid;
        // Needs an active bank raid with at least one owner and a stack that TrophyRules counts as
        // a bed.
        if (!(on() && r != null && !r.owners.isEmpty() && TrophyRules.bed(stack))) return;
        var owner = r.owners.get(0);
        long day = Chronicle.day(level);
        var e = mercs(level, n.dossiers.of(owner, name(level, owner), day));
        // Counts by stack size, with a minimum of one: a stack of 3 beds adds 3.
        e.beds += Math.max(1, stack.m_41613_());
        // scouted compares this theft day with bedNew to detect a replacement bed.
        e.bedTaken = day;
        e.flags |= BED;
        fact(level, n);
    }

    /** Разведка принесла набросок базы: флаги по отметкам; кровать после кражи — значит, поставили новую. */
    public static void scouted(ServerLevel level, Nest n, NestMemory.TargetMemory t,
                               @Nullable BaseMap.Sketch s) {
        var owner = t.owner();
        if (!on() || owner == null || s == null) return;
        long day = Chronicle.day(level);
        var e = n.dossiers.of(owner, name(level, owner), day);
        // Snapshots taken before mercs runs, so a MERCS flag change from the recount also triggers
        // fact.
        int before = e.flags;
        int newbeds = e.newBeds;
        mercs(level, e);
        // Only the CAT, SCARECROW and BED mark kinds are handled; the switch ignores all others.
        for (var m : s.marks) switch (m.kind()) {
            case CAT -> e.flags |= CAT;
            case SCARECROW -> e.flags |= SCARECROW;
            case BED -> {
                e.flags |= BED;
                // A new bed is counted once per theft. After a theft on day 5, a sighting on day 7
                // sets newBeds to 1 and bedNew to 5, and later sightings add nothing. A theft on
                // day 10 lets the next sighting count again.
                if (e.bedTaken >= 0 && e.bedNew != e.bedTaken && day >= e.bedTaken) {
                    e.newBeds++;
                    e.bedNew = e.bedTaken;
                }
            }
        }
        if (e.flags != before || e.newBeds != newbeds) fact(level, n);
    }

    /** Нарисована штабная карта базы игрока: день записывается в досье. */
    public static void mapped(ServerLevel level, Nest n, NestMemory.TargetMemory t, long day) {
        var owner = t.owner();
        if (!on() || owner == null) return;
        var e = mercs(level, n.dossiers.of(owner, name(level, owner), day));
        // The mercenary recount always runs, but fact runs only when the map day actually changes.
        if (e.mapped != day) {
            e.mapped = day;
            fact(level, n);
        }
    }

    /** Итоги раида: уроки цели и раида — во флаги, место прорыва — в слабое место базы. */
    public static void raidEnded(ServerLevel level, Nest n, Raid r, @Nullable NestMemory.TargetMemory t) {
        // The target memory's owner wins; otherwise the first raid owner is used, and with neither
        // nothing is recorded.
        var owner = t != null && t.owner() != null ? t.owner()
                : r.owners.isEmpty() ? null : r.owners.get(0);
        if (!on() || owner == null) return;
        var e = mercs(level, n.dossiers.of(owner, name(level, owner), Chronicle.day(level)));
        // Target lessons and raid lessons are ORed together, so flags only gain bits here and are
        // never cleared.
        int bits = (t != null ? t.lessons : 0) | r.lessons;
        e.flags |= (Lesson.TOWER.in(bits) ? TOWER : 0) | (Lesson.LAVA.in(bits) ? LAVA : 0)
                | (Lesson.GOLEMS.in(bits) ? GOLEMS : 0) | (Lesson.RANGED.in(bits) ? RANGED : 0)
                | (Lesson.WALLS.in(bits) ? WALLS : 0);
        // indexOf gives -1 for an unknown kind and 0 for the empty kind, and weak > 0 rejects
        // both.
        int weak = WEAK_KEYS.indexOf(r.breachKind);
        if (r.breach && r.breachAt != null && weak > 0) {
            e.weak = weak;
            // Only the latest qualifying breach is kept, replacing any earlier weak spot and side.
            e.side = side(r.target, r.breachAt);
        }
        fact(level, n);
    }

    /** Пересчёт наёмников игрока по реестру; флаг MERCS — если они есть. */
    public static Entry mercs(ServerLevel level, Entry e) {
        // Counts are rebuilt from scratch each time; with MercRaids off they stay zero and MERCS
        // is cleared.
        Arrays.fill(e.mercs, 0);
        if (MercRaids.on()) {
            for (var rec : MercRegistry.of(level).of(e.who)) {
                // The index is clamped to the last slot, so an ordinal past the array's end cannot
                // throw.
                e.mercs[Math.min(e.mercs.length - 1, rec.kind.ordinal())]++;
            }
        }
        e.flags = e.mercsTotal() > 0 ? e.flags | MERCS : e.flags & ~MERCS;
        return e;
    }

    /** Штабу пора обновиться, данные гнёзд — сохранить. */
    private static void fact(ServerLevel level, Nest n) {
        // Marks the HQ for an update, then marks the nest saved data dirty so the change is
        // persisted.
        Hq.setDue(level, n);
        NestManager.data(level).m_77762_();
    }

    /** Сторона точки от центра (код SIDES, 1–4). */
    public static int side(BlockPos centre, BlockPos at) {
        // The dominant horizontal axis decides, and ties go to x. Centre (0,0) to (-5,2) gives 1
        // (w); (1,-4) gives 3 (n); the centre itself gives 2 (e). The result is never 0.
        int dx = at.m_123341_() - centre.m_123341_();
        int dz = at.m_123343_() - centre.m_123343_();
        return Math.abs(dx) >= Math.abs(dz) ? dx < 0 ? 1 : 2 : dz < 0 ? 3 : 4;
    }

    /** Чем закрыт проход в точке (ключ WEAK_KEYS); если в точке воздух — смотрим блок выше.
     *  Пустая строка — там тоже воздух или блок не загружен. */
    public static String weakKind(ServerLevel level, BlockPos at) {
        // A null state is treated as an unloaded block. Air at the point falls back to the block
        // one above.
        var s = NestAccess.state(level, at);
        if (s != null && s.m_60795_()) s = NestAccess.state(level, at.m_7494_());
        if (s == null || s.m_60795_()) return "";
        // Doors and trapdoors count as door_iron only for the two named blocks; every other door
        // is door_wood.
        if (s.m_60734_() instanceof DoorBlock || s.m_60734_() instanceof TrapDoorBlock) {
            return s.m_60713_(Blocks.f_50166_) || s.m_60713_(Blocks.f_50376_) ? "door_iron" : "door_wood";
        }
        // Checks run in order: glass, then fence or fence gate, then the four tags mapped to wood
        // walls. Any other non-air block falls through to wall_stone.
        if (s.m_204336_(Tags.Blocks.GLASS) || s.m_204336_(Tags.Blocks.GLASS_PANES)) return "glass";
        if (s.m_204336_(BlockTags.f_13039_) || s.m_60734_() instanceof FenceGateBlock) return "fence";
        if (s.m_204336_(BlockTags.f_13090_) || s.m_204336_(BlockTags.f_13106_)
                || s.m_204336_(BlockTags.f_13097_) || s.m_204336_(BlockTags.f_13096_)) return "wall_wood";
        return "wall_stone";
    }

    /** Ник по uuid: онлайн → в этом мире → кэш профилей; null, если имя неизвестно. */
    @Nullable
    static String name(ServerLevel level, UUID who) {
        // Lookup order is online players, then entities in this level, then the server profile
        // cache, which may be null.
        var online = level.m_7654_().m_6846_().m_11259_(who);
        if (online != null) return online.m_6302_();
        var here = level.m_46003_(who);
        if (here != null) return here.m_6302_();
        var cache = level.m_7654_().m_129927_();
        Optional<GameProfile> g = cache != null ? cache.m_11002_(who) : Optional.empty();
        return g.map(GameProfile::getName).orElse(null);
    }

    /** Цель в памяти гнезда, среди владельцев которой есть игрок, или null. */
    @Nullable
    static NestMemory.TargetMemory home(Nest n, UUID who) {
        // The first target in memory order that lists the player as an owner.
        for (var t : n.memory.targets) if (t.owners.contains(who)) return t;
        return null;
    }

    /** Угроза 0–2 по числу смертей и опасности цели игрока. */
    public static int danger(Nest n, Entry e, long day) {
        // Either source can raise the threat: kills 4 with feared 1 gives 1, kills 2 with feared 6
        // gives 2, and kills 12 gives 2 whatever feared is.
        var t = home(n, e.who);
        int feared = t != null ? t.dangerEff(day) : 0;
        return e.kills >= 10 || feared >= 6 ? 2 : e.kills >= 3 || feared >= 2 ? 1 : 0;
    }

    /** Самые опасные: по угрозе, затем по смертям, затем по свежести. */
    public static List<Entry> mostDangerous(Nest n, long day, int count) {
        // Sorts a copy so the stored list order, which eviction ties depend on, is left as is. The
        // returned subList is a view of that copy.
        var v = new ArrayList<>(n.dossiers.list);
        // Negated keys make each level descending: highest threat first, then more kills, then the
        // most recent seen.
        v.sort(Comparator.comparingInt((Entry e) -> -danger(n, e, day))
                .thenComparingInt(e -> -e.kills)
                .thenComparingLong(e -> -e.seen));
        return v.subList(0, Math.min(count, v.size()));
    }

    private static String shown(Entry e) {
        return e.name.isEmpty() ? "???" : e.name;
    }

    /** Строки сводки по одному игроку. */
    public static List<Component> lines(Nest n, Entry e, long day) {
        // Lines come in a fixed order: name, threat, kills, bed, stolen count, map day, weak spot,
        // flag lines, mercenaries, plan.
        var lines = new ArrayList<Component>(8);
        lines.add(Component.m_237110_("zenrovel.dossier.name", shown(e)));
        lines.add(Component.m_237115_("zenrovel.dossier.danger." + danger(n, e, day)));
        if (e.kills > 0) lines.add(Component.m_237110_("zenrovel.dossier.kills", e.kills));
        boolean bed = (e.flags & BED) != 0 || e.beds > 0; // разведка видит кровать и без кражи
        if (bed) lines.add(Component.m_237115_("zenrovel.dossier.bed"));
        // The stolen count is shown only once a replacement bed has also been sighted.
        if (e.beds > 0 && e.newBeds > 0) lines.add(Component.m_237110_("zenrovel.dossier.bed.stolen", e.beds));
        if (e.mapped >= 0) lines.add(Component.m_237110_("zenrovel.dossier.mapped", e.mapped));
        // The weak spot is printed only when both the kind and the side are known.
        if (e.weak > 0 && e.side > 0) lines.add(Component.m_237110_("zenrovel.dossier.weak",
                Component.m_237115_("zenrovel.dossier.weak." + WEAK_KEYS.get(e.weak)),
                Component.m_237115_("zenrovel.dossier.side." + SIDES.get(e.side))));
        for (int i = 0; i < FLAG_KEYS.length; i++) {
            if ((e.flags & FLAG_BITS[i]) != 0) lines.add(Component.m_237115_("zenrovel.dossier." + FLAG_KEYS[i]));
        }
        var mercs = mercsLine(e);
        if (mercs != null) lines.add(mercs);
        // план складывается из известного
        var plan = Component.m_237115_("zenrovel.dossier.plan.night");
        // The plan always has the night and again parts, with the bed part inserted between them
        // only when a bed is known.
        if (bed) plan.m_130946_(" ").m_7220_(Component.m_237115_("zenrovel.dossier.plan.bed"));
        plan.m_130946_(" ").m_7220_(Component.m_237115_("zenrovel.dossier.plan.again"));
        lines.add(Component.m_237110_("zenrovel.dossier.plan", plan));
        return lines;
    }

    /** Строка о наёмниках игрока по видам — или null, если их нет. */
    @Nullable
    public static Component mercsLine(Entry e) {
        int total = e.mercsTotal();
        // Requires both the MERCS flag and a positive total, so a stale flag or stale counts alone
        // print nothing.
        if ((e.flags & MERCS) == 0 || total <= 0) return null;
        var kinds = Component.m_237119_();
        var all = MercKind.values();
        for (int i = 0; i < e.mercs.length; i++) {
            if (e.mercs[i] <= 0) continue;
            // The comma goes before every kind except the first appended one.
            if (!kinds.m_7360_().isEmpty()) kinds.m_130946_(", ");
            kinds.m_7220_(Component.m_237110_("zenrovel.dossier.mercs." + all[i].id(),
                    e.mercs[i]));
        }
        return Component.m_237110_("zenrovel.dossier.mercs", total, kinds);
    }

    /** Страницы книги: обложка с оглавлением по угрозе, затем сводка каждого по PAGE_LINES строк. */
    public static List<Component> pages(Nest n, long day) {
        var pages = new ArrayList<Component>();
        var title = Component.m_237115_("zenrovel.dossier.title").m_130946_("\n")
                .m_7220_(Component.m_237115_("zenrovel.dossier.author")).m_130946_("\n\n")
                .m_7220_(Component.m_237115_("zenrovel.dossier.index"));
        // Asking for MAX entries returns all of them, ranked by threat.
        var order = mostDangerous(n, day, MAX);
        var index = title;
        for (int i = 0; i < order.size(); i++) {
            // The first index page holds the title plus names 0–8, and new pages start at i = 9,
            // 22, 35 and so on. With 16 entries that is 9 names and then 7. Each new page starts
            // with a name, with no leading newline.
            if (i >= INDEX_FIRST && (i - INDEX_FIRST) % INDEX_MORE == 0) {
                pages.add(index);
                index = Component.m_237119_().m_130946_(shown(order.get(i)));
            } else {
                index.m_130946_("\n").m_130946_(shown(order.get(i)));
            }
        }
        // Always added, so a nest with no dossiers still gets a title page.
        pages.add(index);
        for (var e : order) {
            var lines = lines(n, e, day);
            // Each player's lines are split into chunks of PAGE_LINES: 9 lines give pages of 4, 4
            // and 1, with blank-line separators inside a page.
            for (int from = 0; from < lines.size(); from += PAGE_LINES) {
                var page = Component.m_237119_();
                for (int i = from; i < Math.min(lines.size(), from + PAGE_LINES); i++) {
                    if (i > from) page.m_130946_("\n\n");
                    page.m_7220_(lines.get(i));
                }
                pages.add(page);
            }
        }
        return pages;
    }

    /** Книга-досье без штабных карт. */
    public static ItemStack book(Nest n, long day, int rev) {
        return book(null, n, day, rev);
    }

    /** С уровнем — ещё и страницы штабных карт. */
    public static ItemStack book(@Nullable ServerLevel level, Nest n, long day, int rev) {
        var stack = new ItemStack(Items.f_42615_);
        var tag = stack.m_41784_();
        tag.m_128359_("title", "Dossier");
        tag.m_128359_("author", "Gramotey");
        tag.m_128405_("generation", 3);
        var pages = new ListTag();
        var all = pages(n, day);
        // Staff map pages are appended after all dossier pages, and only when a level is given.
        if (level != null) all.addAll(VillageMaps.pages(level, n, day));
        // Each page is stored as its JSON-serialized text component.
        for (var page : all) pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(page)));
        tag.m_128365_("pages", pages);
        var mark = new CompoundTag();
        // Nest id and revision together let revOf tell whether this copy is current for this nest.
        mark.m_128405_("Nest", n.id);
        mark.m_128405_("Rev", rev);
        tag.m_128365_(TAG, mark);
        // The display name is the translated title with italics turned off.
        stack.m_41714_(Component.m_237115_("zenrovel.dossier.title")
                .m_130938_(s -> s.m_131155_(false)));
        return stack;
    }

    /** Ревизия досье, с которой взята книга; -1 — не досье или не это гнездо. */
    public static int revOf(ItemStack book, Nest n) {
        var tag = book.m_41783_();
        // Returns -1 when the stack has no tag, when TAG is missing or not a compound (type 10),
        // or when the nest id differs.
        return tag != null && tag.m_128425_(TAG, 10)
                && tag.m_128469_(TAG).m_128451_("Nest") == n.id
                ? tag.m_128469_(TAG).m_128451_("Rev") : -1;
    }

    /** Табличка: имя (до 15 знаков), угроза, смерти, план. */
    public static SignText sign(Nest n, Entry e, long day) {
        // The name is cut to its first 15 characters; the sign only distinguishes threat 0 from
        // threat above 0.
        String name = shown(e);
        return new SignText()
                .m_276913_(0, Component.m_237113_(name.length() > 15 ? name.substring(0, 15) : name))
                .m_276913_(1, Component.m_237115_(danger(n, e, day) > 0
                        ? "zenrovel.dossier.sign.danger" : "zenrovel.dossier.sign.calm"))
                .m_276913_(2, Component.m_237110_("zenrovel.dossier.sign.kills", e.kills))
                .m_276913_(3, Component.m_237115_("zenrovel.dossier.sign.plan"));
    }
}
