package com.zenrovel.defence;

import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.merc.MercGear;
import com.zenrovel.merc.MercRegistry;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.nest.HomeRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;

/**
 * The smiths keep the mercenaries' gear working: within a daily time window, a free toolsmith
 * walks to the nearby mercenaries with damaged hand items and a free armourer to those with
 * damaged armour, each visit taking back a share of the item's durability
 * ({@code maxDamage * SZConfig.defenceSmithsRepairPercent() / 100}, at least one point).
 * Each base gets at most one tool round and one armour round per day.
 */
public final class Smiths {

    /** Time-of-day window in which rounds may start. */
    public static final int FROM = 11000;
    /**
     * Rounds may still start at 13000 itself, since the check only rejects times past TO.
     */
    public static final int TO = 13000;
    /** Wearers per round. */
    public static final int MAX_STOPS = 10;
    /** Ticks before a base that had nothing to mend is examined again. */
    public static final long LOOK_EVERY = 200;
    /**
     * Walking speed handed to every mending tour.
     */
    public static final float SPEED = 0.6f;

    /** The hand slots the toolsmith tends. */
    static final EquipmentSlot[] HANDS = { EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND };

    /** Per base and half (tools or armour): the last time it was examined with nothing to mend. */
    private static final Map<Long, Long> LOOKED = new HashMap<>();

    /** Accounting: rounds started per half, items mended. */
    public static int toolRounds, armorRounds, mended;

    private Smiths() {}

    static void sweep(ServerLevel level, ServerPlayer player, BlockPos base,
            List<Villager> villagers, long now) {
        // Day time keeps counting across days, so it is folded into one 24000-tick day before the
        // window test.
        long tod = Math.floorMod(level.m_46468_(), 24000L);
        if (tod < FROM || tod > TO) return;
        long day = ModDays.day(level);
        DefenceData data = DefenceData.of(level);
        round(level, base, villagers, now, day, data, false);
        round(level, base, villagers, now, day, data, true);
    }

    private static void round(ServerLevel level, BlockPos base, List<Villager> villagers,
            long now, long day, DefenceData data, boolean armour) {
        DefenceData.Base entry = data.base(base, day, false);
        // A half already started on this day stays closed until the day number changes.
        if (entry != null && (armour ? entry.armorDay : entry.toolDay) == day) return;
        // A tour of the same half at this base still running blocks a second one, even on a new
        // day.
        if (rounding(base, armour)) return;
        // Doubling the packed position and adding the half gives tools and armour of one base
        // separate keys.
        long key = base.m_121878_() * 2 + (armour ? 1 : 0);
        Long looked = LOOKED.get(key);
        // The now >= looked test lets a clock that went backwards look again at once instead of
        // waiting.
        if (looked != null && now - looked < LOOK_EVERY && now >= looked) return;

        VillagerProfession trade = armour ? VillagerProfession.f_35586_ : VillagerProfession.f_35598_;
        Villager smith = null;
        for (Villager v : villagers) {
            // Takes the first free villager of the trade, in list order, not the nearest one.
            if (v.m_7141_().m_35571_() == trade && !Defence.busy(v)) {
                smith = v;
                break;
            }
        }
        if (smith == null) return;

        List<Mercenary> mercs = new ArrayList<>();
        for (MercRegistry.Record r : MercRegistry.of(level).near(base, 64.0)) {
            // Only living mercenaries with given, damaged gear of this half, within 64 blocks
            // horizontally (4096 squared) and inside the base, count as stops.
            if (!(level.m_8791_(r.id) instanceof Mercenary m) || !m.m_6084_()
                    || !worn(m, armour) || HomeRegistry.horizontalSq(m.m_20185_(), m.m_20189_(), base) > 4096.0
                    || !Defence.inside(level, base, m.m_20183_())) continue;
            mercs.add(m);
        }
        if (mercs.isEmpty()) {
            // Nothing worn to mend; don't look again for a while.
            if (LOOKED.size() > 128) LOOKED.clear();
            LOOKED.put(key, now);
            return;
        }
        // The lambda needs an effectively final copy of smith.
        Villager from = smith;
        // The nearest wearers come first, so the MAX_STOPS cap keeps the closest ones.
        mercs.sort(Comparator.comparingDouble(m -> m.m_20280_(from)));
        List<UUID> ids = new ArrayList<>();
        for (Mercenary m : mercs) {
            if (ids.size() >= MAX_STOPS) break;
            ids.add(m.m_20148_());
        }
        // A round that fails to start leaves the day open, so a later sweep may try again.
        if (Defence.start(new Mend(smith, ids, base, armour, now))) {
            if (armour) armorRounds++; else toolRounds++;
            // Only started rounds bind the day.
            entry = data.base(base, day, true);
            if (entry != null) {
                if (armour) entry.armorDay = day; else entry.toolDay = day;
                // Marks the saved data dirty so the day stamps persist.
                data.m_77762_();
            }
        }
    }

    private static boolean rounding(BlockPos base, boolean armour) {
        for (Defence.Errand e : Defence.ERRANDS.values()) {
            if (e instanceof Mend m && m.armour == armour && m.base.equals(base)) return true;
        }
        return false;
    }

    static EquipmentSlot[] slots(boolean armour) {
        return armour ? MercGear.ARMOR : HANDS;
    }

    /** A given, damaged piece of this half's gear: the only thing worth a walk. */
    static boolean worn(Mercenary m, boolean armour) {
        for (EquipmentSlot slot : slots(armour)) {
            ItemStack stack = m.m_6844_(slot);
            if (m.given(slot) && stack.m_41763_() && stack.m_41768_()) return true;
        }
        return false;
    }

    /** One visit's share: the config percent of full durability, never less than a point. */
    public static int share(ItemStack stack) {
        // Example: max durability 250 at 10 percent gives 25 points; 5 at 10 percent gives 0,
        // raised to 1.
        return Math.max(1, stack.m_41776_() * SZConfig.defenceSmithsRepairPercent() / 100);
    }

    /**
     * The round as a tour: at each wearer, mend every damaged piece by one share, then move on.
     */
    static final class Mend extends Tour {
        final BlockPos base;
        final boolean armour;

        Mend(Villager v, List<UUID> stops, BlockPos base, boolean armour, long now) {
            super(v, stops, now, SPEED);
            // Stores an immutable copy of base, because rounding compares against it with equals.
            this.base = base.m_7949_();
            this.armour = armour;
        }

        @Override
        boolean wanted(ServerLevel level, Entity e, long now) {
            // A wearer mended elsewhere in the meantime drops out of the tour.
            return e instanceof Mercenary m && worn(m, armour);
        }

        @Override
        void act(ServerLevel level, Villager v, Entity e, long now) {
            if (!(e instanceof Mercenary m)) return;
            int n = 0;
            for (EquipmentSlot slot : slots(armour)) {
                ItemStack stack = m.m_6844_(slot);
                if (!m.given(slot) || !stack.m_41763_() || !stack.m_41768_()) continue;
                // Damage never goes below zero, so a nearly whole item ends fully mended.
                stack.m_41721_(Math.max(0, stack.m_41773_() - share(stack)));
                n++;
            }
            // No sound, particles or count when nothing was mended at this stop.
            if (n == 0) return;
            mended += n;
            v.m_21563_().m_148051_(e);
            level.m_6263_(null, e.m_20185_(), e.m_20186_(), e.m_20189_(), SoundEvents.f_12471_,
                    SoundSource.NEUTRAL, 0.8f, 1.0f);
            level.m_8767_(ParticleTypes.f_123797_, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5,
                    e.m_20189_(), 8, 0.3, 0.4, 0.3, 0.15);
            level.m_8767_(ParticleTypes.f_123756_, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5,
                    e.m_20189_(), 2, 0.2, 0.2, 0.2, 0.0);
        }
    }

    static void clear() {
        LOOKED.clear();
        toolRounds = armorRounds = mended = 0;
    }
}
