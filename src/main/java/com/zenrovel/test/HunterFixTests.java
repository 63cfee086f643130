package com.zenrovel.test;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.zenrovel.SZConfig;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.hunter.BoltKind;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.hunter.RapidCrossbow;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.registry.ModCreativeTab;
import com.zenrovel.registry.ModItems;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tests for the hunter fixes: ballista bolts sparing captives and tamed horses,
 * technical items kept out of the creative tab, the Rapid Crossbow counting as
 * one-handed beside a shield, and the holy water damage config migration.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class HunterFixTests {
    private static final String ARENA = "arena";

    /**
     * Every test runs the shared setup first, so the fixture state matches the other suites.
     */
    static void setup(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
    }

    /** A mob with its AI off, so it stays where it is put, at the given full health. */
    private static <T extends Mob> T still(GameTestHelper helper, EntityType<T> type, Vec3 at, float max) {
        // The AI is turned off before the health is set, so the mob neither moves nor acts before
        // the bolt arrives. The maximum is raised before the current health, so a value above the
        // type's usual maximum is not cut back to it.
        T mob = helper.m_177173_(type, at);
        mob.m_21557_(true);
        mob.m_21051_(Attributes.f_22276_).m_22100_(max);
        mob.m_21153_(max);
        return mob;
    }

    /**
     * Failure text: the type id, then health as current/max, e.g. "… 87.0/100.0".
     */
    private static String about(LivingEntity e) {
        return e.m_6095_().m_147048_() + " " + e.m_21223_() + "/" + e.m_21233_();
    }

    /**
     * A heavy bolt hurts every mob in its path but the captive and the tamed horse,
     * and flies on to the zombie behind them. Another player is hurt only if the
     * shooter may hurt them; the shooter is never hurt.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_fix_ballista", m_177042_ = 100)
    public static void ballistaHurtsEveryoneButPetsAndCaptives(GameTestHelper helper) {
        setup(helper);

        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel sl = helper.m_177100_();
            ServerPlayer hunter = WarriorTestKit.vulnerable(helper, 1, 1);

            // Every mob in this list must be hurt. Each starts at full health, so any damage at
            // all shows as health below its maximum.
            List<Mob> zombies = new ArrayList<>();
            zombies.add(still(helper, EntityType.f_20514_, new Vec3(5.5, 2, 4), 100));
            zombies.add(still(helper, EntityType.f_20492_, new Vec3(5.5, 2, 6), 100));
            zombies.add(still(helper, EntityType.f_20460_, new Vec3(5.5, 2, 8), 150));

            // the captive and the tamed horse, with mobs behind them
            Villager captive = still(helper, EntityType.f_20492_, new Vec3(5.5, 2, 10), 20);
            // Held as a captive at the current game time, so the bolt's rule for sparing captives
            // applies to it.
            Captives.testHold(captive, 1, sl.m_46467_());
            Horse horse = still(helper, EntityType.f_20457_, new Vec3(5.5, 2, 11.5), 20);
            horse.m_30651_(true); // tamed
            zombies.add(still(helper, EntityType.f_20557_, new Vec3(5.5, 2, 13), 100));
            // Kept out of the list on purpose. A hurt fifth zombie proves the bolt passed through
            // the captive and the horse instead of stopping at them.
            Zombie fifth = still(helper, EntityType.f_20501_, new Vec3(5.5, 2, 14.5), 100);
            fifth.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));

            // another player in the second bolt's path
            ServerPlayer friend = WarriorTestKit.vulnerable(helper, 10, 8);
            // Read before either bolt is shot, so any later drop counts as a hit.
            float friendHP = friend.m_21223_();

            // Both bolts fly along +z from positions relative to the test. The first runs down x
            // 5.5 through every mob above. The second runs down x 10.5 toward the other player at
            // z 8.
            sl.m_7967_(BallistaBolt.shot(sl, hunter, BoltKind.HEAVY,
                helper.m_177227_(new Vec3(5.5, 2.9, 1.5)), new Vec3(0, 0, 1)));
            sl.m_7967_(BallistaBolt.shot(sl, hunter, BoltKind.HEAVY,
                helper.m_177227_(new Vec3(10.5, 2.9, 5.5)), new Vec3(0, 0, 1)));

            // Checked 20 ticks later, which gives the first bolt time to cover the column out to z
            // 14.5.
            helper.m_177306_(20, () -> {
                for (Mob z : zombies) {
                    helper.m_246336_(z.m_21223_() < z.m_21233_(), "The bolt flew through a " + about(z));
                }
                helper.m_246336_(captive.m_21223_() == 20 && horse.m_21223_() == 20,
                    "The bolt hurt the captive or the tamed horse: "
                    + about(captive) + ", " + about(horse));
                helper.m_246336_(fifth.m_21223_() < 100,
                    "The bolt stopped at the captive or the horse (the zombie behind them, its fifth, is whole)");
                // Whether this player may be hurt depends on the server's own rules, so either
                // answer is accepted. The actual damage and ballistaTarget must both agree with
                // it.
                boolean hurts = friend.m_7099_(hunter);
                helper.m_246336_(hurts == friend.m_21223_() < friendHP
                        && HunterRules.ballistaTarget(friend, hunter) == hurts,
                    "The other player (may be hurt: " + hurts + "): " + friend.m_21223_() + " of " + friendHP);
                // The shooter is never a target of its own bolt, and with no shooter known no
                // player is.
                helper.m_246336_(!HunterRules.ballistaTarget(hunter, hunter)
                        && !HunterRules.ballistaTarget(friend, null),
                    "The bolt may hurt its shooter, or a player with no shooter known");
                helper.m_246336_(hunter.m_21223_() == hunter.m_21233_(), "The bolt hurt its shooter");
                // Both players are removed before success is reported, so they do not carry over
                // into later tests.
                ZenroVelTests.leave(helper, hunter);
                ZenroVelTests.leave(helper, friend);
                helper.m_177412_();
            });
        });
    }

    /**
     * The acid glob and the meat hook stay registered but are shown in no creative
     * tab, while every other item but the ice core is shown.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_fix_tab", m_177042_ = 40)
    public static void technicalItemsAreInNoCreativeTab(GameTestHelper helper) {
        setup(helper);

        Item spit = ModItems.ACID_GLOB.get();
        Item hook = ModItems.MEAT_HOOK.get();
        helper.m_246336_(!ModCreativeTab.shown(spit) && !ModCreativeTab.shown(hook),
            "The spit or the meat hook is shown");
        // and they are still registered
        helper.m_246336_(ForgeRegistries.ITEMS.containsKey(ForgeRegistries.ITEMS.getKey(spit))
            && ForgeRegistries.ITEMS.containsKey(ForgeRegistries.ITEMS.getKey(hook)),
            "The technical items are no longer registered");

        // and every other item but the ice core is shown
        for (var item : ModItems.ITEMS.getEntries()) {
            // The ice core is skipped because it is also meant to be hidden, as the method comment
            // says.
            if (item.get() == spit || item.get() == hook || item.get() == ModItems.ICE_CORE.get()) continue;
            helper.m_246336_(ModCreativeTab.shown(item.get()), item.getId() + " is hidden from the tab");
        }

        // and the tab itself, once its contents are built
        CreativeModeTab tab = ModCreativeTab.SMART_ZOMBIES.get();
        // The tab's lists are built here first. Read unbuilt, they could be empty, and the
        // noneMatch checks would pass without proving anything.
        tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(
            helper.m_177100_().m_246046_(), false, helper.m_177100_().m_9598_()));
        // Both lists the tab exposes are checked, so neither of them can still hold the hidden
        // items.
        helper.m_246336_(tab.m_260957_().stream()
                .noneMatch(s -> s.m_150930_(spit) || s.m_150930_(hook))
            && tab.m_261235_().stream()
                .noneMatch(s -> s.m_150930_(spit) || s.m_150930_(hook)),
            "The tab still lists the spit or the meat hook");
        // A known item must be present, so an empty tab cannot pass the checks above.
        helper.m_246336_(tab.m_260957_().stream()
                .anyMatch(s -> s.m_150930_(ModItems.BALLISTA.get())),
            "The tab lost the ballista");
        helper.m_177412_();
    }

    /**
     * The Rapid Crossbow counts as one-handed beside a shield or a sword, in either
     * hand, but not with the other hand empty, not while reloading, and not when
     * nobody holds it.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_fix_rapid", m_177042_ = 40)
    public static void rapidCrossbowOneHandedBesideAShield(GameTestHelper helper) {
        setup(helper);

        ServerPlayer hunter = ZenroVelTests.realPlayer(helper, 7, 7);
        ItemStack rapid = new ItemStack(ModItems.RAPID_CROSSBOW.get());

        hunter.m_21008_(InteractionHand.MAIN_HAND, rapid);
        // A shield or a sword is needed beside it. An empty off hand does not make it one-handed.
        helper.m_246336_(!RapidCrossbow.oneHanded(hunter, rapid), "Held one-handed with the off hand empty");

        hunter.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42740_));
        helper.m_246336_(RapidCrossbow.oneHanded(hunter, rapid), "Not one-handed beside a shield");
        // a copy that is in neither hand is not held
        helper.m_246336_(!RapidCrossbow.oneHanded(hunter, rapid.m_41777_()),
            "A copy that is in no hand counted as held");

        // mid-reload is two hands no matter what is beside the gun
        rapid.m_41784_().m_128405_("SzReload", 10);
        // Both reload tags are set, so the stack reads as mid-reload.
        rapid.m_41784_().m_128405_("SzReloadOf", 20);
        helper.m_246336_(!RapidCrossbow.oneHanded(hunter, rapid),
            "One-handed while the crank turns (both hands crank)");
        // The tags are removed again so the off-hand check below sees a crossbow that is not
        // reloading.
        rapid.m_41784_().m_128473_("SzReload");
        rapid.m_41784_().m_128473_("SzReloadOf");

        // in the off hand, with a sword in the main hand
        hunter.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
        // Same stack object, so the identity check above now finds it in the off hand.
        hunter.m_21008_(InteractionHand.OFF_HAND, rapid);
        helper.m_246336_(RapidCrossbow.oneHanded(hunter, rapid),
            "Not one-handed in the off hand beside a sword");

        // With no holder the answer is false and nothing is thrown.
        helper.m_246336_(!RapidCrossbow.oneHanded(null, rapid), "One-handed with nobody holding it");
        ZenroVelTests.leave(helper, hunter);
        helper.m_177412_();
    }

    /**
     * A version 7 config with the old holy water damage of 8 is moved to 14 and
     * version 11 once; later runs change nothing, and a value an admin set
     * themselves is kept.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_fix_holy_migrate", m_177042_ = 100)
    public static void holyWaterDamageMigratesOnce(GameTestHelper helper) {
        setup(helper);

        helper.m_246336_(SZConfig.HUNTERS_HOLY_DAMAGE.getDefault() == 14.0,
            "The 1.9.4 version and default: 11, " + SZConfig.HUNTERS_HOLY_DAMAGE.getDefault());
        // The running server has already migrated its own file, so it must be at version 11 with a
        // damage of 14.
        helper.m_246336_(SZConfig.CONFIG_VERSION.get() == 11
                && SZConfig.huntersHolyWaterDamage() == 14,
            "The server's config: version " + SZConfig.CONFIG_VERSION.get()
            + ", holy water " + SZConfig.huntersHolyWaterDamage());

        Path dir = null;
        try {
            // A temporary directory, so the server's real config file is never touched.
            dir = Files.createTempDirectory("sz-config-194");

            // a version 7 file with the old holy water damage
            CommentedFileConfig v7 = SecretTestKit.cfgFile(dir.resolve("v7.toml"),
                "[hunters]\n\tholyWaterDamage = 8.0\n[internal]\n\tconfigVersion = 7\n");
            List<String> changed = new ArrayList<>();
            // migrate returns the version it moved from, or -1 when there was nothing to do. Each
            // changed value is added as "key value".
            int from = SZConfig.migrate(v7, changed);
            helper.m_246336_(from == 7
                    && SecretTestKit.number(v7, "hunters.holyWaterDamage") == 14.0
                    && SecretTestKit.number(v7, "internal.configVersion") == 11.0
                    && changed.equals(List.of("hunters.holyWaterDamage 14.0")),
                "1.9.3's file: from " + from + ", "
                + SecretTestKit.number(v7, "hunters.holyWaterDamage") + ", changed " + changed);

            // a second run finds nothing to migrate
            helper.m_246336_(SZConfig.migrate(v7) == -1,
                "The migration ran twice");

            // an admin's 8, set after the update, is left as it is
            v7.set("hunters.holyWaterDamage", 8.0);
            // The file is now at version 11, so an 8 set later is not taken for the old default.
            helper.m_246336_(SZConfig.migrate(v7) == -1
                    && SecretTestKit.number(v7, "hunters.holyWaterDamage") == 8.0,
                "The admin's 8 after the update was changed");
            v7.close();

            // an admin's own 10 in a version 7 file survives the migration
            CommentedFileConfig own = SecretTestKit.cfgFile(dir.resolve("own.toml"),
                "[hunters]\n\tholyWaterDamage = 10.0\n[internal]\n\tconfigVersion = 7\n");
            // Only the old value 8 is replaced. Any other value in a version 7 file is kept while
            // the version moves on.
            helper.m_246336_(SZConfig.migrate(own) == 7
                    && SecretTestKit.number(own, "hunters.holyWaterDamage") == 10.0,
                "The admin's 10 was changed");
            own.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            // Runs even when an assertion throws, so no temporary files are left behind. Failed
            // deletes are ignored.
            if (dir != null) {
                for (String f : new String[]{"v7.toml", "own.toml"}) {
                    try { Files.deleteIfExists(dir.resolve(f)); } catch (IOException ignored) {}
                }
                try { Files.deleteIfExists(dir); } catch (IOException ignored) {}
            }
        }
        helper.m_177412_();
    }
}
