package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.forge.ForgeSettings;
import com.zenrovel.nest.forge.ForgeStock;
import com.zenrovel.nest.forge.Forged;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.forge.Station;
import java.util.List;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ForgeTests {

    // -----------------------------------------------------------------------
    //  冶炼要煤
    // -----------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_smelt", m_177042_ = 200)
    public static void smeltingNeedsCoal(GameTestHelper h) {
        // Each test rebuilds the arena and switches the forge on before waiting for the level to
        // load, so settings left by an earlier test do not carry into this one.
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            var s = ForgeSettings.get();
            ForgeStock f;

            // ---- 一组矿 + 一块煤 --------------------------------------------------
            f = new ForgeStock(() -> {});
            f.raw = 20;
            f.coal = 1;
            // One coal smelts eight raw ore with no station bit set: 20 raw and 1 coal give 8
            // iron, leave 12 raw and burn all the fuel.
            h.m_246336_(NestForge.smelt(f, 0, s) == 8 && f.coal == 0 && f.fuel == 0 && f.iron == 8 && f.raw == 12,
                    "Raw 20, coal 1: " + f.iron);
            f.coal = 0;
            // With the coal gone, nothing may smelt, even though 12 raw ore are still waiting.
            h.m_246336_(NestForge.smelt(f, 0, s) == 0 && f.raw == 12, "Smelted without coal");

            // ---- 炉子 / 高炉 ------------------------------------------------------
            int furnace = Station.FURNACE.bit, blast = Station.BLAST.bit;
            f.iron = 0;
            f.raw = 40;
            f.coal = 10;
            // A furnace doubles the day's output and burns one coal per eight ore: 40 raw gives 16
            // iron for 2 coal, leaving 8.
            h.m_246336_(NestForge.smelt(f, furnace, s) == 16 && f.coal == 8, "A furnace: " + f.iron + ", coal " + f.coal);
            // The blast furnace also gives 16, on its own bit.
            h.m_246336_(NestForge.smelt(f, blast, s) == 16, "A blast furnace smelted " + f.iron);

            f.raw = 40;
            f.iron = 0;
            // The station bits add up when OR-ed together: both stations together give 16 + 16 =
            // 32 from a fresh 40 raw.
            h.m_246336_(NestForge.smelt(f, furnace | blast, s) == 32, "Both smelted " + f.iron);

            // ---- 燃料是按份数烧的 --------------------------------------------------
            f.iron = 0;
            f.raw = 3;
            f.coal = 1;
            f.fuel = 0;
            // A coal is burned whole, and what it does not use stays in fuel. With 3 raw, the
            // coal's 8 portions smelt 3 and leave 5.
            h.m_246336_(NestForge.smelt(f, 0, s) == 3 && f.coal == 0 && f.fuel == 5, "The last coal's fuel: " + f.fuel);
            f.raw = 10;
            // The leftover 5 fuel is used before any coal, so 10 raw with no coal still smelts 5
            // and empties the fuel.
            h.m_246336_(NestForge.smelt(f, 0, s) == 5 && f.fuel == 0 && f.coal == 0, "The fuel carried over: " + f.iron);

            // ---- 有一座待建的炉子，过一夜 ------------------------------------------
            long g = 9_000_000L;
            long day = 400L;
            NestBank bank = new NestBank();
            // A data-only nest with one blacksmith stands in for a real village, so the test needs
            // no placed blocks.
            Nest n = ForgeTestKit.dataNest(9600, 3, g, day);
            n.virtual.put("zenrovel:blacksmith#-", 1);
            crowd(n);
            // A furnace that is only pending still counts as a station. 20 raw and 3 coal give 16
            // iron and leave 4 raw and 1 coal, which is the furnace rate of 2 coal per 16 ore.
            ForgeTestKit.pending(bank, Blocks.f_50094_);
            bank.forge.raw = 20;
            bank.forge.coal = 3;
            ForgeTestKit.night(n, ForgeTestKit.quiet(h, bank), g, day, 1);
            h.m_246336_(bank.forge.iron == 16 && bank.forge.raw == 4 && bank.forge.coal == 1,
                    "The day with a pending furnace: iron " + bank.forge.iron);
            h.m_177412_();
        });
    }

    // -----------------------------------------------------------------------
    //  铁器跟着铁走
    // -----------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_iron", m_177042_ = 200)
    public static void ironGearFollowsIron(GameTestHelper h) {
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            long g = 9_000_000L;
            long day = 400L;
            NestBank bank = new NestBank();
            Nest n = stoneNest(h, 9610, bank, g, day);

            // Enough iron for several nights, but only 5 coal. The coal, not the iron, decides
            // when iron work stops.
            bank.forge.iron = 20;
            bank.forge.coal = 5;
            var env = ForgeTestKit.quiet(h, bank);
            ForgeTestKit.night(n, env, g, day, 1);
            // The first night arms both guards with iron swords at one coal each, so the coal goes
            // from 5 to 3.
            h.m_246336_("iron_sword iron_sword".equals(hands(bank, Job.GUARD)) && bank.forge.coal == 3,
                    "Night 1: " + ForgeTestKit.gear(bank));
            ForgeTestKit.night(n, env, g, day, 2);
            ForgeTestKit.night(n, env, g, day, 3);

            // Two pieces a night over three nights makes 6. Once the coal runs out, the later
            // pieces fall back to non-iron gear, and 4 iron stays unused.
            h.m_246336_(n.forge.made == 6
                            && bank.forge.coal == 0
                            && bank.forge.iron == 4
                            && ForgeTestKit.count(bank, Items.f_42465_) == 3
                            && ForgeTestKit.count(bank, Items.f_42428_) == 1,
                    "3 nights: made " + n.forge.made + ", coal " + bank.forge.coal + ", iron "
                            + bank.forge.iron + ": " + ForgeTestKit.gear(bank));

            // 没有砧子，这些都做不出来
            for (var late : List.of(Items.f_42469_, Items.f_42470_, Items.f_42471_,
                    Items.f_42466_, Items.f_42467_)) {
                // These pieces need an anvil, and this nest has none, so none may appear however
                // much iron is in stock.
                h.m_246336_(ForgeTestKit.count(bank, late) == 0, "Made without an anvil: " + late);
            }

            // 没有煤：铁不动
            NestBank cold = new NestBank();
            Nest s0 = stoneNest(h, 9611, cold, g, day);
            cold.forge.iron = 20;
            var coldEnv = ForgeTestKit.quiet(h, cold);
            for (int k = 1; k <= 3; k++) {
                ForgeTestKit.night(s0, coldEnv, g, day, k);
            }
            // With no coal the iron is never touched. The night still makes its pieces, but from
            // the lower tier only.
            h.m_246336_(s0.forge.made == 3
                            && cold.forge.iron == 20
                            && ForgeTestKit.count(cold, Items.f_42425_) == 2
                            && ForgeTestKit.count(cold, Items.f_42465_) == 0,
                    "Coal 0: " + ForgeTestKit.gear(cold));

            // forge.armour = false
            SZConfig.testForgeArmour = false;
            NestBank bare = new NestBank();
            Nest s1 = stoneNest(h, 9612, bare, g, day);
            bare.forge.iron = 20;
            bare.forge.coal = 5;
            var bareEnv = ForgeTestKit.quiet(h, bare);
            for (int k = 1; k <= 3; k++) {
                ForgeTestKit.night(s1, bareEnv, g, day, k);
            }
            // With armour off, every piece made goes to the hands or tools, and none to the chest.
            h.m_246336_(s1.forge.made == 3 && ForgeTestKit.count(bare, Items.f_42383_) == 2
                            && ForgeTestKit.count(bare, Items.f_42386_) == 1
                            && ForgeTestKit.count(bare, Items.f_42465_) == 0,
                    "forge.armour = false: " + ForgeTestKit.gear(bare));
            h.m_177412_();
        });
    }

    // -----------------------------------------------------------------------
    //  砧子：铁甲与修补
    // -----------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_anvil", m_177042_ = 200)
    public static void anvilMakesArmourAndRepairs(GameTestHelper h) {
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            long g = 9_000_000L;
            long day = 400L;
            NestBank bank = new NestBank();
            Nest n = stoneNest(h, 9620, bank, g, day);
            // A pending anvil unlocks armour. Iron and coal are refilled to 64 before every night,
            // so only the daily budget limits output.
            ForgeTestKit.pending(bank, Blocks.f_50322_);

            var env = ForgeTestKit.quiet(h, bank);
            for (int k = 1; k <= 6; k++) {
                bank.forge.iron = 64;
                bank.forge.coal = 64;
                ForgeTestKit.night(n, env, g, day, k);
                // The anvil raises the budget to three pieces a night, so the total after night k
                // must be 3k.
                h.m_246336_(n.forge.made == 3 * k, "Night " + k + " with an anvil: made " + n.forge.made);
            }
            h.m_246336_(
                    ForgeTestKit.count(bank, Items.f_42469_) == 6 && ForgeTestKit.count(bank, Items.f_42470_) == 6
                            && ForgeTestKit.count(bank, Items.f_42471_) == 3,
                    "Armour with an anvil: " + ForgeTestKit.gear(bank));

            // 做出来穿在身上的几乎是新的
            for (var s : bank.sleepers) {
                var chest = SleeperGear.get(s.nbt, EquipmentSlot.CHEST);
                // New anvil work must carry at most 11% of its full damage, so "worn" here means
                // more than that.
                h.m_246336_(chest.m_41773_() <= chest.m_41776_() * 0.11, "An anvil's piece is worn: " + chest.m_41773_());
            }

            // ---- 修 --------------------------------------------------------------
            NestBank worn = new NestBank();
            Nest s2 = ForgeTestKit.dataNest(9621, 3, g, day);
            s2.virtual.put("zenrovel:blacksmith#-", 1);
            for (int i = 0; i < 3; i++) {
                var s = ForgeTestKit.sleeper(h, s2, EntityType.f_20501_, Job.GUARD, new ItemStack(Items.f_42425_));
                var chest = new ItemStack(Items.f_42469_);
                // Damage is set to 60% of the maximum, so 40% of the durability is left.
                chest.m_41721_((int) (chest.m_41776_() * 0.60)); // 还剩四成
                SleeperGear.set(s.nbt, EquipmentSlot.CHEST, chest, 0.085F);
                worn.sleepers.add(s);
            }
            ForgeTestKit.pending(worn, Blocks.f_50322_);
            worn.forge.iron = 5;

            // forge.stations = false —— 连砧子一起关
            SZConfig.testForgeStations = false;
            ForgeTestKit.night(s2, ForgeTestKit.quiet(h, worn), g, day, 1);
            h.m_246336_(worn.forge.iron == 5, "Repaired with forge.stations = false");
            // The override is cleared before the next night so that night runs with stations on
            // again.
            SZConfig.testForgeStations = null;

            // 开了，三块里修两块：铁两块
            ForgeTestKit.night(s2, ForgeTestKit.quiet(h, worn), g, day, 2);
            int broken = 0;
            for (var s : worn.sleepers) {
                var chest = SleeperGear.get(s.nbt, EquipmentSlot.CHEST);
                double left = (double) chest.m_41773_() / chest.m_41776_();
                // A repaired chestplate comes back under 11% damage. Any other must still be at
                // its set 60%, so a partial repair fails the second check.
                if (left < 0.11) {
                    broken++;
                }
                h.m_246336_(left < 0.11 || left > 0.59, "A chestplate " + left + " worn");
            }
            // Only two of the three worn pieces are repaired, at one iron each, so 5 iron drops to
            // 3.
            h.m_246336_(broken == 2 && worn.forge.iron == 3, "Repairs: " + broken + ", iron left " + worn.forge.iron);

            // forge.stations = false
            SZConfig.testForgeStations = false;
            NestBank plain = new NestBank();
            Nest s3 = stoneNest(h, 9622, plain, g, day);
            ForgeTestKit.pending(plain, Blocks.f_50322_);
            plain.forge.iron = 64;
            plain.forge.coal = 64;
            ForgeTestKit.night(s3, ForgeTestKit.quiet(h, plain), g, day, 1);
            ForgeTestKit.night(s3, ForgeTestKit.quiet(h, plain), g, day, 2);
            // With stations off, the anvil is ignored even when pending. The budget stays at two a
            // night (4 over two nights), and no chestplates are made.
            h.m_246336_(
                    s3.forge.made == 4 && ForgeTestKit.count(plain, Items.f_42469_) == 0,
                    "forge.stations = false: " + ForgeTestKit.gear(plain));
            h.m_177412_();
        });
    }

    // -----------------------------------------------------------------------
    //  钻石器只用真钻石做
    // -----------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_diamond", m_177042_ = 200)
    public static void diamondGearOnlyFromRealDiamonds(GameTestHelper h) {
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            long g = 9_000_000L;
            long day = 400L;

            // 没有钻石，做不出钻石件
            NestBank none = new NestBank();
            Nest s0 = guardNest(h, 9630, none, g, day);
            ForgeTestKit.pending(none, Blocks.f_50322_);
            none.forge.coal = 10;
            ForgeTestKit.night(s0, ForgeTestKit.quiet(h, none), g, day, 1);
            // Coal alone cannot make a diamond piece. Diamonds come only from the stock's diamond
            // count.
            h.m_246336_(ForgeTestKit.diamonds(none) == 0, "A diamond piece from nothing");

            // 有钻石：一件一件出，隔七天一件
            NestBank bank = new NestBank();
            Nest n = guardNest(h, 9631, bank, g, day);
            ForgeTestKit.pending(bank, Blocks.f_50322_);
            bank.forge.diamond = 8;
            bank.forge.coal = 10;
            var env = ForgeTestKit.quiet(h, bank);

            ForgeTestKit.night(n, env, g, day, 1);
            // A diamond piece costs 2 diamonds (8 to 6), and diamondDay records the day after the
            // start day as the day it was made.
            h.m_246336_(ForgeTestKit.count(bank, Items.f_42388_) == 1 && bank.forge.diamond == 6
                            && n.forge.diamondDay == day + 1,
                    "Night 1: " + ForgeTestKit.gear(bank));

            for (int k = 2; k <= 7; k++) {
                ForgeTestKit.night(n, env, g, day, k);
            }
            // Nights 2 to 7 fall inside the seven-day wait, so the count must stay at one.
            h.m_246336_(ForgeTestKit.diamonds(bank) == 1, "A diamond piece within 7 days: " + ForgeTestKit.gear(bank));

            ForgeTestKit.night(n, env, g, day, 8);
            // Night 8 is seven days after night 1, so the second piece is allowed.
            h.m_246336_(ForgeTestKit.diamonds(bank) == 2 && ForgeTestKit.count(bank, Items.f_42475_) == 1,
                    "Night 8: " + ForgeTestKit.gear(bank));

            // 第三件不出
            n.forge.diamondDay = -1;
            bank.forge.diamond = 8;
            ForgeTestKit.night(n, env, g, day, 9);
            h.m_246336_(ForgeTestKit.diamonds(bank) == 2, "A third diamond piece: " + ForgeTestKit.gear(bank));

            // 丢了钻石剑，再补一把
            for (var s : bank.sleepers) {
                if (SleeperGear.get(s.nbt, EquipmentSlot.MAINHAND).m_150930_(Items.f_42388_)) {
                    SleeperGear.set(s.nbt, EquipmentSlot.MAINHAND, ItemStack.f_41583_, 0.085F);
                    // After a piece is removed from the nbt, the kind is worked out again so the
                    // planner sees the guard as unarmed.
                    s.kind = com.zenrovel.nest.ResidentKind.ofSaved(s.nbt, s.job);
                }
            }
            ForgeTestKit.night(n, env, g, day, 10);
            // A lost diamond sword is replaced, and the total stays at two because the limit
            // counts what is held.
            h.m_246336_(ForgeTestKit.diamonds(bank) == 2 && ForgeTestKit.count(bank, Items.f_42388_) == 1,
                    "After a loss: " + ForgeTestKit.gear(bank));

            // ---- 没砧子什么都出不了 ------------------------------------------------
            NestBank noAnvil = new NestBank();
            Nest n2 = guardNest(h, 9632, noAnvil, g, day);
            noAnvil.forge.diamond = 8;
            noAnvil.forge.coal = 10;
            ForgeTestKit.night(n2, ForgeTestKit.quiet(h, noAnvil), g, day, 1);
            // Diamonds and coal are not enough without an anvil.
            h.m_246336_(ForgeTestKit.diamonds(noAnvil) == 0, "A diamond piece without an anvil");

            // ---- forge.maxTier = iron ----------------------------------------------
            SZConfig.testForgeMaxTier = "iron";
            NestBank capped = new NestBank();
            Nest n3 = guardNest(h, 9633, capped, g, day);
            ForgeTestKit.pending(capped, Blocks.f_50322_);
            capped.forge.diamond = 8;
            capped.forge.coal = 10;
            ForgeTestKit.night(n3, ForgeTestKit.quiet(h, capped), g, day, 1);
            // A tier cap of iron blocks diamond work even with an anvil and diamonds in stock.
            h.m_246336_(ForgeTestKit.diamonds(capped) == 0, "A diamond piece with forge.maxTier = iron");

            // ---- forge.maxTier = stone ---------------------------------------------
            SZConfig.testForgeMaxTier = "stone";
            NestBank stone = new NestBank();
            Nest n4 = guardNest(h, 9634, stone, g, day);
            ForgeTestKit.pending(stone, Blocks.f_50322_);
            stone.forge.iron = 20;
            stone.forge.raw = 10;
            stone.forge.coal = 10;
            ForgeTestKit.night(n4, ForgeTestKit.quiet(h, stone), g, day, 1);
            // A stone cap leaves both iron and raw ore untouched, and only stone pieces are made.
            h.m_246336_(
                    ForgeTestKit.count(stone, Items.f_42425_) == 1 && ForgeTestKit.count(stone, Items.f_42383_) == 0
                            && stone.forge.iron == 20 && stone.forge.raw == 10,
                    "forge.maxTier = stone: " + ForgeTestKit.gear(stone));
            h.m_177412_();
        });
    }

    // -----------------------------------------------------------------------
    //  锻造台：升级
    // -----------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_upgrade", m_177042_ = 200)
    public static void smithingTableUpgrades(GameTestHelper h) {
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            long g = 9_000_000L;
            long day = 400L;

            // 一天的预算归零：这几件一个都做不出来，只验换装本身
            SZConfig.testForgePiecesPerDay = 0;
            NestBank bank = new NestBank();
            Nest n = ForgeTestKit.dataNest(9640, 3, g, day);
            n.virtual.put("zenrovel:blacksmith#-", 1);
            crowd(n);

            // 一把剑、一件胸甲，都是这个巢自己打出来的
            var guard = ForgeTestKit.sleeper(h, n, EntityType.f_20501_, Job.GUARD,
                    Forged.mark(new ItemStack(Items.f_42425_), n.id));
            var ironChest = Forged.mark(new ItemStack(Items.f_42469_), n.id);
            SleeperGear.set(guard.nbt, EquipmentSlot.CHEST, ironChest, 0.085F);
            bank.sleepers.add(guard);
            // The rack holds this nest's own better pieces, ready to replace what the guard wears.
            bank.forge.rack.add(Forged.mark(new ItemStack(Items.f_42383_), n.id));
            bank.forge.rack.add(Forged.mark(new ItemStack(Items.f_42473_), n.id));

            // 没有锻造台：什么都不换
            var env = ForgeTestKit.quiet(h, bank);
            ForgeTestKit.night(n, env, g, day, 1);
            // Without a smithing table, nothing leaves the rack.
            h.m_246336_(
                    SleeperGear.get(guard.nbt, EquipmentSlot.MAINHAND).m_150930_(Items.f_42425_)
                            && bank.forge.rack.size() == 2,
                    "Swapped without a smithing table: " + ForgeTestKit.gear(bank));

            // 有了锻造台就换上
            ForgeTestKit.pending(bank, Blocks.f_50625_);
            ForgeTestKit.night(n, env, g, day, 2);
            // Each swap hands the old iron piece back as iron (4 in total for the two pieces), and
            // the resident's kind is refreshed to match the new gear.
            h.m_246336_(
                    SleeperGear.get(guard.nbt, EquipmentSlot.MAINHAND).m_150930_(Items.f_42383_)
                            && SleeperGear.get(guard.nbt, EquipmentSlot.CHEST).m_150930_(Items.f_42473_)
                            && bank.forge.rack.isEmpty()
                            && bank.forge.iron == 4
                            && "minecraft:zombie#warrior:iron".equals(guard.kind),
                    "The upgrades: " + ForgeTestKit.gear(bank) + ", iron back " + bank.forge.iron + ", kind "
                            + guard.kind);

            // 钻石件不换
            h.m_246336_(
                    !com.zenrovel.nest.forge.ForgePlanner.swappable(
                            Forged.mark(new ItemStack(Items.f_42388_), n.id), 0.085F, n.id),
                    "A diamond piece is swappable");

            // ---- 换装只换自己家的活儿 ---------------------------------------------
            NestBank others = new NestBank();
            Nest n2 = ForgeTestKit.dataNest(9641, 3, g, day);
            n2.virtual.put("zenrovel:blacksmith#-", 1);
            ForgeTestKit.pending(others, Blocks.f_50625_);

            var named = Forged.mark(new ItemStack(Items.f_42425_), n2.id);
            named.m_41714_(Component.m_237113_("Pointy"));
            var enchanted = Forged.mark(new ItemStack(Items.f_42425_), n2.id);
            enchanted.m_41663_(Enchantments.f_44986_, 1);

            var held = List.of(
                    Forged.mark(new ItemStack(Items.f_42425_), n2.id),
                    named, // 改过名
                    enchanted, // 附了魔
                    new ItemStack(Items.f_42425_), // 没标记
                    Forged.mark(new ItemStack(Items.f_42425_), n2.id + 1) // 别家的活儿
                    );
            for (int i = 0; i < held.size(); i++) {
                var s = ForgeTestKit.sleeper(h, n2, EntityType.f_20501_, Job.GUARD, null);
                // The first sword is otherwise identical to a plain marked piece. Only its 2.0
                // drop chance must keep it from being swapped.
                SleeperGear.set(s.nbt, EquipmentSlot.MAINHAND, held.get(i), i == 0 ? 2.0F : 0.085F);
                s.kind = com.zenrovel.nest.ResidentKind.ofSaved(s.nbt, s.job);
                others.sleepers.add(s);
                others.forge.rack.add(Forged.mark(new ItemStack(Items.f_42383_), n2.id));
            }
            ForgeTestKit.night(n2, ForgeTestKit.quiet(h, others), g, day, 1);
            // Renamed, enchanted, unmarked, or made by another nest: none of the five may be
            // swapped, and all five rack pieces remain.
            h.m_246336_(
                    ForgeTestKit.count(others, Items.f_42425_) == 5 && others.forge.rack.size() == 5,
                    "A piece that is not the nest's own was swapped: " + ForgeTestKit.gear(others));
            h.m_177412_();
        });
    }

    // -----------------------------------------------------------------------
    //  磨刀石
    // -----------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_grind", m_177042_ = 200)
    public static void grindstoneSharpens(GameTestHelper h) {
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            long g = 9_000_000L;
            long day = 400L;
            NestBank bank = new NestBank();
            Nest n = guardNest(h, 9650, bank, g, day);
            // Only a grindstone is pending, so the one change to expect is sharpening.
            ForgeTestKit.pending(bank, Blocks.f_50623_);
            ForgeTestKit.night(n, ForgeTestKit.quiet(h, bank), g, day, 1);

            int sharp = 0;
            for (var s : bank.sleepers) {
                var hand = SleeperGear.get(s.nbt, EquipmentSlot.MAINHAND);
                h.m_246336_(hand.m_150930_(Items.f_42425_) || hand.m_150930_(Items.f_42428_), "A guard holds " + hand);
                if (hand.getEnchantmentLevel(Enchantments.f_44977_) == 1) {
                    sharp++;
                }
            }
            // Exactly two of the guards' blades gain level 1 sharpness.
            h.m_246336_(sharp == 2, "Not sharpened: " + ForgeTestKit.gear(bank));

            // 工具磨不了
            var random = net.minecraft.util.RandomSource.m_216335_(1L);
            int grind = Station.GRINDSTONE.bit;
            // Even with the grindstone bit set, a pickaxe is a tool and must not be sharpened.
            var pick = com.zenrovel.nest.forge.ForgePlanner.make(
                    new com.zenrovel.nest.forge.ForgePlanner.Order(
                            com.zenrovel.nest.forge.ForgePlanner.Piece.PICKAXE,
                            com.zenrovel.nest.forge.ForgePlanner.Tier.STONE,
                            0,
                            0,
                            0,
                            0),
                    grind,
                    1,
                    random);
            // 这把剑没有磨刀石就不磨
            var plain = com.zenrovel.nest.forge.ForgePlanner.make(
                    new com.zenrovel.nest.forge.ForgePlanner.Order(
                            com.zenrovel.nest.forge.ForgePlanner.Piece.SWORD,
                            com.zenrovel.nest.forge.ForgePlanner.Tier.STONE,
                            0,
                            0,
                            0,
                            0),
                    0,
                    1,
                    random);
            h.m_246336_(
                    pick.getEnchantmentLevel(Enchantments.f_44977_) == 0
                            && plain.getEnchantmentLevel(Enchantments.f_44977_) == 0,
                    "Sharpened: a pickaxe, or a sword without a grindstone");
            h.m_177412_();
        });
    }
}
