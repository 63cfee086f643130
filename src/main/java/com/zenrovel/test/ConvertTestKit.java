package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.village.Captive;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.nest.village.Conversion;
import com.zenrovel.nest.village.HandWork;
import com.zenrovel.nest.village.Hands;

import javax.annotation.Nullable;

import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Helpers for the conversion tests: nests with ordinary zombies and an optional warden,
 * captives, converts and hands.
 */
final class ConvertTestKit {

    private ConvertTestKit() {
    }

    /**
     * G is the long value that the data nest and the simulated nights are all built on. Keep it
     * the same in every call.
     */
    static final long G = 9_000_000L;
    /**
     * One simulated day is 400 ticks here, not the full 24000.
     */
    static final long DAY = 400L;

    /** Switches the test overrides for conversions, trades, cowboys and the warden off. */
    static void on191() {
        VillageTestKit.on190();
        SZConfig.testConvert = null;
        SZConfig.testTrades = null;
        SZConfig.testCowboyArrivals = false;
        SZConfig.testWarden = false;
    }

    /** A data nest holding {@code plain} ordinary zombies, and a warden if asked. */
    static Nest nest(int id, int plain, boolean warden) {
        Nest n = ForgeTestKit.dataNest(id, 3, G, DAY);
        n.virtual.clear();
        // The zombie is added under the entry "minecraft:zombie#normal". The warden below is added
        // as one "zenrovel:jailer#-".
        if (plain > 0) n.virtual.addTo("minecraft:zombie#normal", plain);
        if (warden) n.virtual.addTo("zenrovel:jailer#-", 1);
        return n;
    }

    static SimEnv env(GameTestHelper h, NestBank bank) {
        return ForgeTestKit.quiet(h, bank);
    }

    static void night(Nest n, SimEnv env, int k) {
        ForgeTestKit.night(n, env, G, DAY, k);
    }

    /** A plains villager of the given profession and level, held at the nest and saved as a captive. */
    static Captive captive(GameTestHelper h, Nest n, VillagerProfession profession, int level, int bread) {
        ServerLevel world = h.m_177100_();
        Villager v = EntityType.f_20492_.m_20615_(world);
        if (v == null) throw new GameTestAssertException("No villager could be made");
        v.m_34375_(v.m_7141_().m_35567_(VillagerType.f_35819_).m_35565_(profession).m_35561_(level));
        // This turns the villager into an adult before it is saved. The saved record, not the live
        // entity, becomes the captive.
        v.m_35546_(1);
        v.m_6616_();
        if (bread > 0) v.m_35311_().m_19173_(new ItemStack(Items.f_42406_, bread));
        Captives.testHold(v, n.id, world.m_46467_());
        CompoundTag nbt = new CompoundTag();
        v.m_20086_(nbt);
        // The villager is discarded once its NBT has been saved, so only the captive record is
        // left and no live villager stays in the world.
        v.m_146870_();
        return new Captive(v.m_20148_(), nbt, 0L, world.m_46467_());
    }

    /** A captive turned into a resident, put asleep in the bank and enlisted as a hand. */
    static NestBank.Sleeper converted(GameTestHelper h, Nest n, NestBank bank, VillagerProfession profession, long dayWork) {
        // Unlike hand, this passes G where hand passes the game time.
        NestBank.Sleeper made = Conversion.toResident(n, captive(h, n, profession, 1, 0), dayWork, G);
        if (made == null) throw new GameTestAssertException("No convert was made");
        bank.sleepers.add(made);
        Hands.enlist(n, made, dayWork);
        return made;
    }

    static String markedTrade(NestBank.Sleeper s) {
        // The trade is read from ForgeData under zenrovel_converted. An empty string comes
        // back when the mark is missing.
        return s.nbt.m_128469_("ForgeData")
                .m_128469_("zenrovel_converted").m_128461_("Trade");
    }

    @Nullable
    static NestBank.Sleeper convert(NestBank bank) {
        for (NestBank.Sleeper s : bank.sleepers)
            if ("minecraft:zombie_villager".equals(s.nbt.m_128461_("id"))) return s;
        return null;
    }

    /** How many zombie villagers the bank holds. */
    static int converts(NestBank bank) {
        int converts = 0;
        for (NestBank.Sleeper s : bank.sleepers)
            if ("minecraft:zombie_villager".equals(s.nbt.m_128461_("id"))) converts++;
        return converts;
    }

    /** A captive turned and enlisted as a hand today; fails the test if either step fails. */
    static NestBank.Sleeper hand(GameTestHelper h, Nest n, VillagerProfession profession) {
        ServerLevel level = h.m_177100_();
        // The work day is the day count, where one day is 24000 ticks. For example, 50000 ticks
        // gives day 2.
        long dayWork = level.m_46468_() / 24000L;
        NestBank.Sleeper converted = Conversion.toResident(n, captive(h, n, profession, 1, 0), dayWork, level.m_46467_());
        if (converted != null && Hands.enlist(n, converted, dayWork)) return converted;
        // The message tells which step failed: the conversion itself, or enlisting into a free
        // hand slot.
        throw new GameTestAssertException("No hand was made: " + (converted == null ? "no convert" : "no slot"));
    }

    /** {@link #hand}, put asleep in the nest's bank. */
    static NestBank.Sleeper handAsleep(GameTestHelper h, Nest n, VillagerProfession profession) {
        NestBank bank = NestManager.bank(h.m_177100_(), n);
        NestBank.Sleeper converted = hand(h, n, profession);
        bank.sleepers.add(converted);
        // The bank is marked dirty so that the added sleeper is saved.
        bank.m_77762_();
        return converted;
    }

    /** {@link #hand}, loaded from its record into the world at {@code pos}, wearing a helmet. */
    static ZombieVillager handAt(GameTestHelper h, Nest n, VillagerProfession profession, Vec3 pos) {
        ServerLevel level = h.m_177100_();
        NestBank.Sleeper made = hand(h, n, profession);
        // The hand is loaded straight from its record, so it keeps its mind and its link to the
        // nest. The callback places it before it joins the world.
        Entity prison = EntityType.m_20645_(made.nbt, level, e -> {
            e.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0F, 0.0F);
            return e;
        });
        if (!(prison instanceof ZombieVillager prisoner))
            throw new GameTestAssertException("The hand's record did not load: " + prison);
        // The hand is given a helmet.
        prisoner.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        level.m_7967_(prisoner);
        return prisoner;
    }

    /** The mob's link to its nest, read from its mind. */
    @Nullable
    static NestLink link(@Nullable Mob mob) {
        ZombieMind m = mob != null ? ZombieMind.get(mob) : null;
        return m != null ? m.home : null;
    }

    /** A one-line description of a hand's state for failure messages. */
    static String about(@Nullable Mob mob) {
        NestLink link = link(mob);
        ZombieMind m = mob != null ? ZombieMind.get(mob) : null;
        return mob == null ? " (no hand out)" : " (at " + mob.m_20183_()
                + ", " + (link != null ? link.job + "/" + link.phase + " " + link.trade + ", post " + link.post : "unlinked")
                + ", task " + (m != null ? m.task : null)
                + ", target " + mob.m_5448_()
                + ", alive " + mob.m_6084_()
                + ", place " + (mob.m_9236_() instanceof ServerLevel lvl && link != null && link.phase == NestLink.Phase.TRADE
                        ? HandWork.place(lvl, mob, link) : null)
                + ", nav " + (mob.m_21573_().m_26571_() ? "done" : mob.m_21573_().m_26567_())
                + ", goals " + mob.f_21345_.m_25386_().map(g -> g.m_26015_().getClass().getSimpleName()).toList()
                + ", pos " + mob.m_20182_() + ")";
    }

    /** The sum of the counts of today's chronicle events with this code, 0 if today is another day. */
    static int chronicled(Nest n, long dayWork, String code) {
        int told = 0;
        // Events from any other day count as 0, even when their code matches.
        if (n.chronicle.todayDay == dayWork)
            for (Chronicle.Event e : n.chronicle.today)
                told += e.code().equals(code) ? e.a() : 0;
        return told;
    }

}
