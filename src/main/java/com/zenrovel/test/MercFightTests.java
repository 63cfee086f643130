/*
 * Game tests that pit hired mercenaries against zombies in one shared arena and check how each
 * kind fights. The crossbowman's aim, fire discipline and choice of target are checked, along with
 * the man-at-arms' post-keeping and shield and the medic's healing. Other tests cover ranks earned
 * from merit, friendly fire, and which zombies go after mercenaries. Each test runs setup, defers
 * its body until the structure is loaded, turns the mercenary features on and makes it night
 * before spawning anything. Most then start a sequence that waits for a condition and checks
 * timing against a tick taken before the wait. The sequence checks side effects and then succeeds.
 * Several checks read static counters on the goal classes (shots, blocks, heals, scans) and global
 * SZConfig fields, so that state is shared by every test rather than owned by one.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.AcidGlob;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.entity.SpitterZombie;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.hunter.BoltKind;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMerit;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.MercRank;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.goal.CrossbowGoal;
import com.zenrovel.merc.goal.GuardMeleeGoal;
import com.zenrovel.merc.goal.HuntMercenaryGoal;
import com.zenrovel.merc.goal.MedicGoal;
import com.zenrovel.nest.village.Trade;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.reward.ModAdvancements;
import com.zenrovel.warrior.WarriorKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Бои наёмников: арбалетчик, латник, лекарь, ранги за заслуги и отношение к своим.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class MercFightTests {

    /**
     * Template name used by every test here; with the prefix turned off by the class annotation it
     * is taken as is, not joined to the class name.
     */
    private static final String ARENA = "arena";

    /**
     * Delegates to the common ZenroVelTests setup, and every test calls it before anything else.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    /**
     * Counts an entity as unhurt when current health is at or above its maximum, so 20 of 20
     * passes and 19.5 of 20 fails; used for the owner, villagers, the wolf and zombies that must
     * come out untouched.
     */
    private static boolean full(LivingEntity e) {
        return e.m_21223_() >= e.m_21233_();
    }

    /** Арбалетчик со столба перебивает трёх зомби, не задевая хозяина и не сходя с места. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_xbow_zombie", m_177042_ = 700)
    public static void crossbowmanShootsZombies(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            MercTestKit.night(h);
            // The owner stands away from the pillar, and his health is checked at the end to prove
            // no bolt strayed into him.
            ServerPlayer player = MercTestKit.owner(h, 8, 13, 8, 8);
            Mercenary merc = MercTestKit.hire(h, player, MercKind.CROSSBOWMAN, MercTestKit.bed(h, 4, 11));
            // каменный столб 3×3×3, на который его ставят
            for (int x = 1; x <= 3; x++)
                for (int z = 6; z <= 8; z++)
                    for (int y = 2; y <= 4; y++)
                        h.m_177245_(new BlockPos(x, y, z), Blocks.f_50069_);
            // The pillar fills x 1–3, z 6–8 and y 2–4, so cell (2, 5, 7) is the centre of its top;
            // STAND mode is meant to keep him there.
            MercTestKit.place(h, merc, 2, 5, 7, MercMode.STAND);
            // Three zombies spread across z 3, 7 and 11 at the far side (x 14), so he has to turn
            // to reach each one.
            List<Zombie> zombies = List.of(
                    MercTestKit.zombie(h, 14, 3), MercTestKit.zombie(h, 14, 7), MercTestKit.zombie(h, 14, 11));
            // Start tick, taken after spawning, so the time check below measures the fight alone.
            long t0 = h.m_177436_();
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(zombies.stream().noneMatch(Entity::m_6084_),
                            "Zombies alive: " + zombies.stream().filter(Entity::m_6084_).count()
                            + ", shots " + CrossbowGoal.shots + ", target " + merc.m_5448_()))
                    .m_177562_(() -> {
                        // All three must be dead within 500 ticks of the zombies appearing.
                        h.m_246336_(h.m_177436_() - t0 <= 500, "All dead only after " + (h.m_177436_() - t0) + " ticks");
                        // Exactly 3 merit for three zombies: one credit per kill, so a zombie lost
                        // to anything else, or extra credit, fails the check.
                        h.m_246336_(merc.merit() == 3, "Merit " + merc.merit());
                        // The owner must be unhurt, i.e. no bolt hit him.
                        h.m_246336_(full(player), "The player beside the line was hurt: " + player.m_21223_());
                        // Squared distance to the bottom centre of the pillar-top cell in world
                        // coordinates, so under 2.0 means within about 1.41 blocks of where he was
                        // placed.
                        h.m_246336_(merc.m_20238_(Vec3.m_82539_(h.m_177449_(new BlockPos(2, 5, 7)))) < 2.0,
                                "He left his wall");
                    })
                    .m_177543_();
        });
    }

    /** Житель стоит между ним и зомби: через жителя он не стреляет, а стрела наёмника пролетает сквозь жителя без вреда. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_xbow_friend", m_177042_ = 300)
    public static void crossbowmanHoldsFireOverFriends(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            MercTestKit.night(h);
            ServerLevel level = h.m_177100_();
            ServerPlayer player = MercTestKit.owner(h, 8, 13, 8, 8);
            Mercenary merc = MercTestKit.hire(h, player, MercKind.CROSSBOWMAN, MercTestKit.bed(h, 4, 11));
            // Merc at x 2, villager at x 7 and zombie at x 13 all share z = 7, so the villager
            // stands right on his line of fire.
            MercTestKit.place(h, merc, 2, 2, 7, MercMode.STAND);
            Zombie zombie = MercTestKit.zombie(h, 13, 7);
            Villager villager = MercTestKit.villager(h, 7, 7, VillagerProfession.f_35590_, 1);
            // One-element arrays let the later lambdas change values that the sequence steps
            // share.
            boolean[] targeted = new boolean[1];
            double[] passed = {Double.NEGATIVE_INFINITY}; // насколько далеко за жителем успела пролететь стрела
            Arrow[] arrow = new Arrow[1];
            // For 100 ticks it records whether he ever took the zombie as his target, then checks
            // that he held fire. A hand-made arrow is then fired through the villager and followed
            // for 12 ticks before the last checks.
            h.m_177425_()
                    .m_177559_(100, () ->
                            targeted[0] |= merc.m_5448_() == zombie)
                    .m_177562_(() -> {
                        // Shows that no shot means he held fire, not that he never noticed the
                        // zombie.
                        h.m_246336_(targeted[0], "The zombie behind the villager was never his target");
                        // The check needs CrossbowGoal.shots to be zero at the start of this test,
                        // since it reads the shared counter directly.
                        h.m_246336_(CrossbowGoal.shots == 0 && full(villager) && full(zombie),
                                "He shot over the villager: shots " + CrossbowGoal.shots + ", villager " + villager.m_21223_());
                        // стрела от его имени летит прямо сквозь жителя
                        Arrow a = new Arrow(level, merc);
                        // Starts 3 blocks on the low-x side of the villager and 1.2 above its
                        // feet, so moving along +x it must cross the villager's body.
                        a.m_6034_(villager.m_20185_() - 3, villager.m_20186_() + 1.2, villager.m_20189_());
                        // Aimed straight along +x at speed 2.0 with no spread, so its path is
                        // fixed.
                        a.m_6686_(1, 0, 0, 2.0F, 0.0F);
                        // High base damage, so any hit would show plainly in the villager's
                        // health.
                        a.m_36781_(6.0);
                        level.m_7967_(a);
                        arrow[0] = a;
                    })
                    .m_177559_(12, () -> {
                        // Samples only while the arrow still exists and keeps the farthest point
                        // reached past the villager along x. An arrow stopped at the villager
                        // stays near zero or below, and one removed from the first tick leaves the
                        // value at negative infinity.
                        if (!arrow[0].m_213877_())
                            passed[0] = Math.max(passed[0], arrow[0].m_20185_() - villager.m_20185_());
                    })
                    .m_177562_(() -> {
                        h.m_246336_(full(villager), "His arrow hurt the villager: " + villager.m_21223_());
                        // More than one block past the villager means the arrow went on through
                        // instead of stopping in it.
                        h.m_246336_(passed[0] > 1.0, "The arrow did not fly on past the villager (" + passed[0] + ")");
                    })
                    .m_177543_();
        });
    }

    /** Порядок целей: капитан, затем ковбой, затем простой зомби и только потом ворона. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_targets", m_177042_ = 400)
    public static void targetPriority(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            // Also turns on the warrior features so a captain can be spawned.
            WarriorTestKit.on();
            MercTestKit.night(h);
            ServerPlayer player = MercTestKit.owner(h, 8, 13, 8, 8);
            Mercenary merc = MercTestKit.hire(h, player, MercKind.CROSSBOWMAN, MercTestKit.bed(h, 4, 11));
            MercTestKit.place(h, merc, 2, 2, 7, MercMode.STAND);
            // The plain zombie is nearest (x 8) and the captain farthest (x 13), so the expected
            // order is not nearest-first.
            Zombie zombie  = MercTestKit.zombie(h, 8, 7);
            CrowEntity crow = MercTestKit.crow(h, 9, 4, 3);
            CowboyZombie cowboy = VillageTestKit.cowboy(h, 12, 2, 10);
            // The cowboy gets no AI so it stays put and does not join the fight; the same is done
            // for the captain.
            cowboy.m_21557_(true);
            Zombie captain = WarriorTestKit.warrior(h, WarriorKind.CAPTAIN, 13, 4);
            captain.m_21557_(true);
            // Fails early if no captain was made, so a wrong order is not blamed on targeting.
            h.m_246336_(WarriorKind.of(captain) == WarriorKind.CAPTAIN, "No captain made");
            // каждую новую цель записываем и сразу убираем, чтобы он взялся за следующую
            List<Entity> order = new ArrayList<>();
            // Runs each tick: when his target is alive and differs from the last one logged, it is
            // appended and at once removed from the world, which forces him to pick again. The
            // alive check and the last-entry check stop one entity being logged twice while he
            // still holds it.
            h.m_177423_(() -> {
                LivingEntity t = merc.m_5448_();
                if (t != null && t.m_6084_() && (order.isEmpty() || order.get(order.size() - 1) != t)) {
                    order.add(t);
                    t.m_146870_();
                }
            });
            // Waits for four logged targets, then checks the exact order: captain, cowboy, zombie,
            // crow.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(order.size() >= 4, "Targets so far: " + names(order)))
                    .m_177562_(() -> {
                        h.m_246336_(order.get(0) == captain && order.get(1) == cowboy, "Not the captain, then the Cowboy: " + names(order));
                        h.m_246336_(order.get(2) == zombie && order.get(3) == crow, "The crow not after the ground foes: " + names(order));
                    })
                    .m_177543_();
        });
    }

    /**
     * Builds a space-separated list of each entity type's description id, with a trailing space,
     * for the failure messages.
     */
    private static String names(List<Entity> order) {
        StringBuilder b = new StringBuilder();
        for (Entity e : order) b.append(e.m_6095_().m_20675_()).append(' ');
        return b.toString();
    }

    /** Латник на посту бьёт подошедших, но не уходит за дальним зомби. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_maa_post", m_177042_ = 900)
    public static void manAtArmsHoldsHisPost(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            MercTestKit.night(h);
            // стена по z = 5 с единственным проходом у x = 4, где и стоит пост
            for (int x = 1; x <= 14; x++) if (x != 4) for (int y = 2; y <= 4; y++)
                h.m_177245_(new BlockPos(x, y, 5), Blocks.f_50069_);
            ServerPlayer player = MercTestKit.owner(h, 4, 1, 8, 8);
            Mercenary merc = MercTestKit.hire(h, player, MercKind.MAN_AT_ARMS, MercTestKit.bed(h, 10, 9));
            MercTestKit.place(h, merc, 4, 2, 5, MercMode.STAND);
            // Creative mode keeps the owner out of the fight, so the walkers deal with the merc
            // alone.
            player.m_143403_(GameType.CREATIVE);
            // Bottom centre of the post cell in world coordinates; the per-tick check measures
            // from here.
            Vec3 post = Vec3.m_82539_(h.m_177449_(new BlockPos(4, 2, 5)));
            // Walkers start about 7 and 9.4 blocks from the post, while the far zombie at (13, 11)
            // is dx 9 and dz 6, about 10.8 off.
            List<Zombie> walkers = List.of(walker(h, 3, 12), walker(h, 9, 13));
            Zombie far = MercTestKit.zombie(h, 13, 11);
            double[] off = new double[1];
            boolean[] chased = new boolean[1];
            // Each tick it keeps the largest horizontal distance from the post (height is ignored)
            // and notes whether he ever targeted the far zombie.
            h.m_177423_(() -> {
                double dx = merc.m_20185_() - post.f_82479_, dz = merc.m_20189_() - post.f_82481_;
                off[0] = Math.max(off[0], Math.sqrt(dx * dx + dz * dz));
                chased[0] |= merc.m_5448_() == far;
            });
            long t0 = h.m_177436_();
            // Waits until both walkers are dead; the message lists their targets and his health to
            // show why they are not.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(walkers.stream().noneMatch(Entity::m_6084_),
                            "Walkers alive: " + walkers.stream().filter(Entity::m_6084_).count()
                            + ", his health " + merc.m_21223_()
                            + ", their targets " + walkers.stream().map(w -> String.valueOf(w.m_5448_())).toList()))
                    .m_177562_(() -> {
                        // Both walkers must be dead within 700 ticks of the wait starting.
                        h.m_246336_(h.m_177436_() - t0 <= 700, "Killed only after " + (h.m_177436_() - t0) + " ticks");
                        h.m_246336_(merc.m_6084_(), "He died at his post");
                        // He may step up to 3.5 blocks from the post horizontally to fight, but no
                        // more.
                        h.m_246336_(off[0] <= 3.5, "He left his post by " + off[0]);
                        // Only passes if he never targeted the far zombie and it is still alive at
                        // full health.
                        h.m_246336_(!chased[0] && far.m_6084_() && full(far), "He went after the zombie 10 off");
                    })
                    .m_177543_();
        });
    }

    /**
     * Spawns a vanilla zombie at ground level y = 2 at the given relative x and z. Tests that need
     * zombies to stay up through daylight use it.
     */
    private static Zombie walker(GameTestHelper h, int x, int z) {
        Zombie zombie = h.m_177168_(EntityType.f_20501_, x, 2, z);
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_)); // в шлеме не сгорит на солнце
        return zombie;
    }

    /** Латник переключает на себя зомби, напавшего на хозяина, и закрывается щитом от кислоты плевуна. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_maa_cover", m_177042_ = 400)
    public static void manAtArmsCoversThePlayer(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            MercTestKit.night(h);
            ServerLevel level = h.m_177100_();
            ServerPlayer player = MercTestKit.owner(h, 4, 7, 8, 8);
            Mercenary merc = MercTestKit.hire(h, player, MercKind.MAN_AT_ARMS, MercTestKit.bed(h, 2, 11));
            // FOLLOW mode, one block from the owner, so he moves with the owner instead of holding
            // a spot.
            MercTestKit.place(h, merc, 5, 2, 7, MercMode.FOLLOW);
            Zombie zombie = walker(h, 10, 7);
            zombie.m_6710_(player); // зомби идёт на хозяина, латник должен увести его на себя
            // Owner's health before the zombie arrives, compared after the switch.
            float health = player.m_21223_();
            long t0 = h.m_177436_();
            SpitterZombie[] spitter = new SpitterZombie[1];
            float[] before = new float[1];
            int[] blocks = new int[1];
            AcidGlob[] thrown = new AcidGlob[1];
            StringBuilder trace = new StringBuilder();
            // First waits until the zombie has switched its target from the owner to the merc,
            // then checks timing and the owner's health, then sets up the Spitter phase.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(zombie.m_5448_() == merc,
                            "The zombie still goes for " + (zombie.m_5448_() != null ? zombie.m_5448_().m_7755_().getString() : null)))
                    .m_177562_(() -> {
                        // The switch must happen within 60 ticks of the zombie being told to go
                        // for the owner.
                        h.m_246336_(h.m_177436_() - t0 <= 60, "Turned on him only after " + (h.m_177436_() - t0) + " ticks");
                        h.m_246336_(player.m_21223_() >= health, "The player was hurt");
                        // The zombie is removed so only the Spitter matters in the shield phase.
                        zombie.m_146870_();
                        spitter[0] = h.m_177168_(ModEntities.SPITTER.get(), 12, 2, 7);
                        // The Spitter has no AI and only holds the merc as its target, so it
                        // throws nothing; the acid glob below is made by hand to control its path.
                        spitter[0].m_21557_(true);
                        spitter[0].m_6710_(merc);
                    })
                    .m_177552_(() -> h.m_246336_(merc.m_5448_() == spitter[0] && merc.m_21254_(),
                            "No shield up against the Spitter: target " + merc.m_5448_() + ", blocking " + merc.m_21254_()))
                    .m_177562_(() -> {
                        // Health and the shared block counter are read just before the throw, so
                        // the checks compare changes and ignore counts left over from earlier.
                        before[0] = merc.m_21223_();
                        blocks[0] = GuardMeleeGoal.blocks;
                        // кислота летит в него со стороны плевуна, с двух блоков
                        Vec3 to    = merc.m_20182_().m_82520_(0, 1.2, 0);
                        // Horizontal unit vector from him toward the Spitter: the y part is zeroed
                        // before normalising, so a Spitter straight along +x gives (1, 0, 0).
                        Vec3 dir   = spitter[0].m_20182_().m_82546_(merc.m_20182_()).m_82542_(1, 0, 1).m_82541_();
                        // Start point 2 blocks from the aim point on the Spitter's side.
                        Vec3 from  = to.m_82549_(dir.m_82490_(2.0));
                        // The glob is owned by the Spitter, so it counts as the Spitter's attack.
                        AcidGlob glob = new AcidGlob(level, spitter[0]);
                        glob.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
                        // Thrown back along the reversed direction with a slight lift of 0.05,
                        // speed 1.0 and no spread; in the +x case it starts 2 blocks out and flies
                        // along -x into him.
                        glob.m_6686_(-dir.f_82479_, 0.05, -dir.f_82481_, 1.0F, 0.0F);
                        level.m_7967_(glob);
                        thrown[0] = glob;
                    })
                    .m_177559_(15, () ->
                            trace.append(String.format(Locale.ROOT, "[%s %.1f,%.1f b%s h%.0f y%.0f] ",
                                    thrown[0].m_213877_() ? "x" : "o",
                                    thrown[0].m_20185_() - merc.m_20185_(), thrown[0].m_20189_() - merc.m_20189_(),
                                    merc.m_21254_() ? 1 : 0, merc.m_21223_(), merc.m_6080_())))
                    .m_177562_(() -> {
                        // The shared block counter must have grown since the snapshot.
                        h.m_246336_(GuardMeleeGoal.blocks > blocks[0], "His shield blocked nothing: " + trace);
                        // Health must not have dropped below the snapshot.
                        h.m_246336_(merc.m_21223_() >= before[0],
                                "The glob hurt him through the shield: " + merc.m_21223_() + " < " + before[0] + " " + trace);
                    })
                    .m_177543_();
        });
    }

    /** Лекарь лечит хозяина и раненого латника, держится подальше от зомби и сам не нападает. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_medic", m_177042_ = 500)
    public static void medicHealsTheHurt(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            MercTestKit.night(h);
            ServerPlayer player = MercTestKit.owner(h, 10, 10, 8, 8);
            // A food level of 10 is too low for the owner to regenerate on his own, so any gain
            // has to come from the medic.
            player.m_36324_().m_38705_(10);
            // The owner starts at 10 and must reach 14 or more.
            player.m_21153_(10.0F);
            Mercenary guard = MercTestKit.hire(h, player, MercKind.MAN_AT_ARMS, MercTestKit.bed(h, 13, 1));
            MercTestKit.place(h, guard, 12, 2, 12, MercMode.STAND);
            // The guard starts at 15 and must reach 19 or more; STAND at (12, 12) keeps him far
            // from the zombie.
            guard.m_21153_(15.0F);
            Mercenary medic = MercTestKit.hire(h, player, MercKind.MEDIC, MercTestKit.bed(h, 1, 10));
            // The medic follows the owner and starts only 3 blocks from the zombie, so the
            // distance check shows he moved away.
            MercTestKit.place(h, medic, 4, 2, 6, MercMode.FOLLOW);
            Zombie zombie = MercTestKit.zombie(h, 4, 3);
            long t0 = h.m_177436_();
            // Waits until both patients have gained at least 4 health; the message includes the
            // shared heal counter.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(player.m_21223_() >= 14.0F && guard.m_21223_() >= 19.0F,
                            "Not healed: player " + player.m_21223_() + ", the man-at-arms " + guard.m_21223_()
                            + ", heals " + MedicGoal.heals))
                    .m_177562_(() -> {
                        // Both heals must be done within 360 ticks.
                        h.m_246336_(h.m_177436_() - t0 <= 360, "Healed only after " + (h.m_177436_() - t0) + " ticks");
                        // The zombie must be unhurt: the guard is far off on STAND and the medic
                        // must not attack it.
                        h.m_246336_(full(zombie), "The medic hurt the zombie");
                        h.m_246336_(medic.m_20270_(zombie) > 3.0,
                                "He did not keep away from the zombie: " + medic.m_20270_(zombie));
                        // At least 2 merit, since both patients were healed, and no target at the
                        // end.
                        h.m_246336_(medic.merit() >= 2 && medic.m_5448_() == null,
                                "Merit " + medic.merit() + ", target " + medic.m_5448_());
                    })
                    .m_177543_();
        });
    }

    /** Ранги за убийства: прибавка здоровья и брони, достижение хозяину, у лекаря свои пороги. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_ranks", m_177042_ = 100)
    public static void ranksFromKills(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            MercTestKit.night(h);
            // Global config: advancements are on for tests, and the veteran and hero thresholds
            // are lowered to 2 and 4 merit so a few kills are enough.
            SZConfig.testAdvancements = true;
            SZConfig.testVeteranMerit = 2;
            SZConfig.testHeroMerit = 4;
            ServerPlayer player = MercTestKit.owner(h, 8, 13, 8, 8);
            Mercenary merc = MercTestKit.hire(h, player, MercKind.CROSSBOWMAN, MercTestKit.bed(h, 4, 11));
            MercTestKit.place(h, merc, 2, 2, 2, MercMode.STAND);
            // Base armour, so the rank bonuses can be checked as exact additions.
            double armor = merc.m_21133_(Attributes.f_22284_);

            // One kill gives 1 merit, still below the veteran threshold of 2.
            killBy(h, merc, 12, 12);
            h.m_246336_(merc.rank() == MercRank.NOVICE && merc.merit() == 1, "One kill: " + merc.rank() + " " + merc.merit());

            // Health is dropped to 10 before the second kill, so the 40/40 check shows that
            // promotion also refills health.
            merc.m_21153_(10.0F);
            killBy(h, merc, 12, 13);
            // Veteran: maximum health 40 and armour up by 2 over the base.
            h.m_246336_(merc.rank() == MercRank.VETERAN && merc.m_21233_() == 40.0F && merc.m_21223_() == 40.0F,
                    "Two kills: " + merc.rank() + ", health " + merc.m_21223_() + "/" + merc.m_21233_());
            h.m_246336_(merc.m_21133_(Attributes.f_22284_) == armor + 2.0, "Armour " + merc.m_21133_(Attributes.f_22284_));

            // Two more kills bring merit to 4, the hero threshold: maximum 50 and armour up by 4.
            killBy(h, merc, 13, 12);
            killBy(h, merc, 13, 13);
            h.m_246336_(merc.rank() == MercRank.HERO && merc.m_21233_() == 50.0F
                    && merc.m_21133_(Attributes.f_22284_) == armor + 4.0,
                    "Four kills: " + merc.rank() + ", max " + merc.m_21233_());
            h.m_246336_(ModAdvancements.done(player, "mercenary_hero"), "No «Squad Hero» for his owner");
            // As a hero his crossbow charge time is 15 ticks.
            h.m_246336_(CrossbowGoal.chargeTicks(merc) == 15, "A hero's charge " + CrossbowGoal.chargeTicks(merc));

            // The medic has his own thresholds here: 3 merit leaves him a novice, 4 makes him a
            // veteran with a heal of 5.0, and 8 makes him a hero.
            Mercenary medic = MercTestKit.hire(h, player, MercKind.MEDIC, MercTestKit.bed(h, 7, 2));
            MercMerit.add(medic, 3);
            h.m_246336_(medic.rank() == MercRank.NOVICE, "A medic veteran after 3 bandages");
            MercMerit.add(medic, 1);
            h.m_246336_(medic.rank() == MercRank.VETERAN && MedicGoal.heal(medic) == 5.0F, "A medic after 4: " + medic.rank());
            MercMerit.add(medic, 4);
            h.m_246336_(medic.rank() == MercRank.HERO, "A medic after 8: " + medic.rank());
            // Nothing here needs waiting, so the test succeeds directly.
            h.m_177412_();
        });
    }

    /**
     * Spawns a zombie and hits it for 1000 with a damage source naming the merc as the attacker,
     * so it dies at once and the kill is his.
     */
    private static void killBy(GameTestHelper h, Mercenary merc, int x, int z) {
        Zombie zombie = MercTestKit.zombie(h, x, z);
        zombie.m_6469_(merc.m_269291_().m_269333_(merc), 1000.0F);
        // Fails if the blow did not kill, since the merit checks rely on each call making exactly
        // one kill.
        h.m_246336_(!zombie.m_6084_(), "The zombie survived his blow");
    }

    /** Наёмник не ранит жителя, волка хозяина и самого хозяина; удар хозяина и болт его баллисты не ранят наёмника. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_friends", m_177042_ = 400)
    public static void mercenariesNeverHurtFriends(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            MercTestKit.night(h);
            ServerLevel level = h.m_177100_();
            ServerPlayer player = MercTestKit.owner(h, 7, 9, 8, 8);
            Mercenary merc = MercTestKit.hire(h, player, MercKind.MAN_AT_ARMS, MercTestKit.bed(h, 12, 12));
            // Arms him with a sword enchanted to level 3 before placing him among friends.
            ItemStack sword = new ItemStack(Items.f_42388_);
            sword.m_41663_(Enchantments.f_44983_, 3);
            merc.wear(EquipmentSlot.MAINHAND, sword);
            // He stands at (7, 7) with the villager at (8, 8), the wolf at (6, 8) and the zombies
            // at (8, 6) and (6, 6), so friends are within a block or two of every fight.
            MercTestKit.place(h, merc, 7, 2, 7, MercMode.STAND);
            Villager villager = MercTestKit.villager(h, 8, 8, VillagerProfession.f_35590_, 1);
            Wolf wolf = h.m_177168_(EntityType.f_20499_, 6, 2, 8);
            // The wolf has no AI so it stays put, and it is tamed with the owner's id so it counts
            // as his pet.
            wolf.m_21557_(true);
            wolf.m_7105_(true);
            wolf.m_21816_(player.m_20148_());
            List<Zombie> zombies = List.of(MercTestKit.zombie(h, 8, 6), MercTestKit.zombie(h, 6, 6));
            float playerHealth = player.m_21223_();
            // Waits until both zombies are dead, then checks that no friend lost health.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(zombies.stream().noneMatch(Entity::m_6084_),
                            "Zombies alive: " + zombies.stream().filter(Entity::m_6084_).count()))
                    .m_177562_(() -> {
                        h.m_246336_(full(villager) && full(wolf) && player.m_21223_() >= playerHealth,
                                "A friend was hurt: villager " + villager.m_21223_() + ", wolf " + wolf.m_21223_()
                                + ", player " + player.m_21223_());
                        // Resets him to 20 health and clears his hurt cooldown, so a blow from the
                        // owner that did damage would not be ignored and would show.
                        merc.m_21153_(20.0F);
                        merc.f_19802_ = 0;
                        // A player attack of 6 from his owner must leave him at exactly 20.
                        merc.m_6469_(level.m_269111_().m_269075_(player), 6.0F);
                        h.m_246336_(merc.m_21223_() == 20.0F, "The player's blow hurt him: " + merc.m_21223_());
                        // тяжёлый болт хозяина летит прямо в него
                        Vec3 from = merc.m_20182_().m_82520_(-4.0, 1.0, 0.0);
                        level.m_7967_(BallistaBolt.shot(level, player, BoltKind.HEAVY, from, new Vec3(1.0, 0.0, 0.0)));
                    })
                    .m_177546_(10, () ->
                            h.m_246336_(merc.m_21223_() == 20.0F, "The ballista's bolt hurt him: " + merc.m_21223_()))
                    .m_177543_();
        });
    }

    /** Пока наёмников нет, зомби их не ищут; с появлением наёмника зомби быстро берут его в цель. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_zombie_target", m_177042_ = 300)
    public static void zombiesAttackMercenaries(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            MercTestKit.night(h);
            ServerLevel level = h.m_177100_();
            // The only mob at first: a zombie that survives daylight, with no mercenary anywhere.
            Zombie zombie = walker(h, 12, 12);
            Mercenary[] merc = new Mercenary[1];
            long[] t0 = new long[1];
            h.m_177425_()
                    .m_177546_(40, () -> {
                        h.m_246336_(Mercenary.loaded(level) == 0, "Mercenaries counted as loaded: " + Mercenary.loaded(level));
                        h.m_246336_(HuntMercenaryGoal.scans == 0,
                                "The zombies searched for mercenaries " + HuntMercenaryGoal.scans + " times");
                        ServerPlayer player = MercTestKit.owner(h, 2, 13, 8, 8);
                        merc[0] = MercTestKit.hire(h, player, MercKind.MAN_AT_ARMS, MercTestKit.bed(h, 2, 2));
                        MercTestKit.place(h, merc[0], 4, 2, 5, MercMode.STAND);
                        // Creative mode keeps the owner from drawing the zombie himself.
                        player.m_143403_(GameType.CREATIVE);
                        // Exactly one mercenary must now count as loaded.
                        h.m_246336_(Mercenary.loaded(level) == 1, "One mercenary loaded: " + Mercenary.loaded(level));
                        t0[0] = h.m_177436_();
                    })
                    .m_177552_(() -> h.m_246336_(zombie.m_5448_() == merc[0],
                            "The zombie's target: " + zombie.m_5448_()))
                    .m_177562_(() -> h.m_246336_(h.m_177436_() - t0[0] <= 60,
                            "It turned on him only after " + (h.m_177436_() - t0[0]) + " ticks"))
                    .m_177543_();
        });
    }

    /** Обращённый житель и наёмник не трогают друг друга, а простой зомби на наёмника идёт. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_convert_peace", m_177042_ = 200)
    public static void convertsLeaveMercenariesAlone(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            MercTestKit.night(h);
            ServerPlayer player = MercTestKit.owner(h, 2, 13, 8, 8);
            // Creative mode keeps the owner out of it, so the merc is the only one left to target.
            player.m_143403_(GameType.CREATIVE);
            Mercenary merc = MercTestKit.hire(h, player, MercKind.MAN_AT_ARMS, MercTestKit.bed(h, 2, 2));
            MercTestKit.place(h, merc, 4, 2, 5, MercMode.STAND);
            ZombieVillager convert = h.m_177168_(EntityType.f_20530_, 8, 2, 8);
            // метка обращённого: ремесло и гнездо
            CompoundTag mark = new CompoundTag();
            mark.m_128359_("Trade", Trade.SMITH.key());
            mark.m_128405_("Nest", 1);
            // The mark sits under "zenrovel_converted" in the zombie villager's persistent data,
            // holding a smith trade key and a nest number.
            convert.getPersistentData().m_128365_("zenrovel_converted", mark);
            Zombie plain = walker(h, 12, 12);
            // Flags: 0 for the convert targeting the merc, 1 for the merc targeting the convert, 2
            // for the plain zombie targeting the merc. Once set they stay set.
            boolean[] seen = new boolean[3];
            h.m_177423_(() -> {
                seen[0] |= convert.m_5448_() == merc;
                seen[1] |= merc.m_5448_() == convert;
                seen[2] |= plain.m_5448_() == merc;
            });
            // Waits until the plain zombie goes for him, which shows he can be targeted at all.
            // After 40 more ticks it checks that the convert is alive and that neither it nor the
            // merc ever took the other as a target.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(seen[2], "The plain zombie never went for him"))
                    .m_177546_(40, () -> {
                        h.m_246336_(convert.m_6084_() && !seen[0], "The convert went for him");
                        h.m_246336_(!seen[1], "He went for the convert");
                    })
                    .m_177543_();
        });
    }

}
