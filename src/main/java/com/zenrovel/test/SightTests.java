/*
 * Game tests for a mounted ballista sight. They cover marking foes through the scope, the damage
 * bonus and target pull that a mark gives, headshot damage and its conditions, the scope and
 * dismount packets, where a seated rider's eyes sit, and whether the rangefinder's simulated path
 * matches a real bolt. Each test calls setup, then does its work inside ZenroVelTests.whenLoaded,
 * and mostly schedules steps in a chain. Lambdas in that chain share state through one-element
 * arrays and lists, because captured locals must stay effectively final. Several tests write
 * static fields on SZConfig, SightMarks and Headshots, and their assertions expect the counters to
 * start from zero in each test.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.defence.ShepherdDog;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.hunter.BoltKind;
import com.zenrovel.hunter.BoltPath;
import com.zenrovel.hunter.Headshots;
import com.zenrovel.hunter.NetheriteBallista;
import com.zenrovel.hunter.SightMarks;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.network.ModNetwork;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Игровые тесты прицела баллисты.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class SightTests {

    private static final String ARENA = "arena";

    /** Высота глаз сидящего над ногами машины. */
    private static final double SEAT_EYE = 1.57;

    /**
     * Runs the shared test setup before the SiegeTestKit.on198 step, and every test here calls it
     * first.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        SiegeTestKit.on198(h);
    }

    /**
     * Passes amount, the entity's m_21230_ value and its f_22285_ attribute into
     * CombatRules.m_19272_. Tests can then compare the health lost with an expected raw figure
     * after the same reduction.
     */
    private static float afterArmour(LivingEntity entity, float amount) {
        return CombatRules.m_19272_(amount, entity.m_21230_(), (float) entity.m_21133_(Attributes.f_22285_));
    }

    /**
     * Yaw in degrees built from the negated x and the z of the direction. aim and look use it so a
     * rider and a ballista agree on the same heading.
     */
    private static float yaw(Vec3 direction) {
        return (float) (Mth.m_14136_(-direction.f_82479_, direction.f_82481_) * 57.2957763671875);
    }

    /**
     * Pitch in degrees from the y of the direction against its horizontal part, negated so that
     * looking up gives a negative pitch, as in the -90 used for looking skyward.
     */
    private static float pitch(Vec3 direction) {
        return (float) (-Mth.m_14136_(direction.f_82480_, direction.m_165924_()) * 57.2957763671875);
    }

    /** Поворачивает всадника глазами на точку. */
    private static void look(ServerPlayer rider, Vec3 at) {
        Vec3 d = at.m_82546_(rider.m_146892_());
        turn(rider, yaw(d), pitch(d));
    }

    /**
     * Writes the yaw into three rotation fields and the pitch into two, so one call leaves the
     * rider's stored rotations in agreement.
     */
    private static void turn(ServerPlayer rider, float yaw, float pitch) {
        rider.m_146922_(yaw);
        rider.f_19859_ = yaw;
        rider.m_5616_(yaw);
        rider.m_146926_(pitch);
        rider.f_19860_ = pitch;
    }

    /**
     * Aims from 0.7 above the ballista's feet, the same height the rangefinder test uses for its
     * muzzle. A null rider leaves only the machine turned, and a rider who is given gets the same
     * angles.
     */
    private static void aim(Ballista ballista, ServerPlayer rider, Vec3 at) {
        Vec3 d = at.m_82546_(ballista.m_20182_().m_82520_(0, 0.7, 0));
        ballista.m_146922_(yaw(d));
        ballista.m_146926_(pitch(d));
        if (rider != null) turn(rider, yaw(d), pitch(d));
    }

    /**
     * Point on the entity's vertical axis at share of its height. For a 2-high mob, share 0.87 is
     * 1.74 above the feet, which is the head, and 0.55 is 1.1, the chest.
     */
    private static Vec3 at(LivingEntity entity, double share) {
        return entity.m_20182_().m_82520_(0, entity.m_20206_() * share, 0);
    }

    /**
     * True only when the glow effect is present and its m_19557_ value reaches atLeast. A missing
     * effect gives false rather than an error.
     */
    private static boolean glowing(LivingEntity entity, int atLeast) {
        MobEffectInstance glow = entity.m_21124_(MobEffects.f_19619_);
        return glow != null && glow.m_19557_() >= atLeast;
    }

    /* ---- прицел отмечает ровно то, что в перекрестии ---- */

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_198_sight_mark", m_177042_ = 300)
    public static void sightMarksTheFoeInTheCrosshair(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            // Called for its effect at the start of the test, and the returned level is not kept.
            helper.m_177100_();
            NetheriteBallista ballista = SiegeTestKit.ballista(helper,
                ModEntities.NETHERITE_BALLISTA.get(),
                2, 2, 2, 0F);
            ServerPlayer rider = ZenroVelTests.realPlayer(helper, 2, 3);
            SiegeTestKit.seat(helper, rider, ballista);
            // The foe spot lies 12 blocks along z from the ballista at z 2, the distance the
            // range-8 step later relies on.
            Vec3 spot = new Vec3(2.5, 2, 14.5);
            Villager villager = SiegeTestKit.still(helper, EntityType.f_20492_, spot, 20F);
            // Two slots, one for the first zombie and one for the second, so the chained lambdas
            // can swap foes on the same spot.
            final Zombie[] zombie = new Zombie[2];

            // настоящий пакет прицела (2 — SCOPE_ON), от имени всадника
            helper.m_177425_().m_177544_(2).m_177562_(() -> {
                // Sent as if from the rider, which goes through the same permission path a client
                // packet would; scoping(rider) then confirms the sight is up for that rider.
                ModNetwork.BallistaPacket.act(rider, (byte) 2);
                helper.m_246336_(ballista.scoping(rider), "SCOPE_ON from the rider did not scope");
                look(rider, at(villager, 0.6));
            })
            // жителя прицел не отмечает
            .m_177544_(20).m_177562_(() -> {
                // A villager must get neither a mark nor the glow effect, so the sight is expected
                // to pick only hostile targets.
                helper.m_246336_(!SightMarks.marked(villager) && !villager.m_21023_(MobEffects.f_19619_),
                    "The sight marked a villager");
                // The villager is removed before the zombie is spawned on the same spot, so only
                // one entity sits in the crosshair.
                villager.m_146870_();
                zombie[0] = SiegeTestKit.still(helper, EntityType.f_20501_, spot, 20F);
                look(rider, at(zombie[0], 0.6));
            })
            // зомби в 12 блоках в перекрестии получает метку
            .m_177544_(20).m_177562_(() -> {
                // A mark must come with a glow that lasts at least 180, and the message prints
                // both halves so a failure shows which one is missing.
                helper.m_246336_(SightMarks.marked(zombie[0]) && glowing(zombie[0], 180),
                    "The zombie in the crosshair 12 off: marked " + SightMarks.marked(zombie[0])
                    + ", glow " + zombie[0].m_21124_(MobEffects.f_19619_));
                // The link must be two-way: the ballista records the zombie's UUID, and the zombie
                // records the ballista's UUID as its marker.
                helper.m_246336_(zombie[0].m_20148_().equals(ballista.marked())
                        && ballista.m_20148_().equals(SightMarks.markedBy(zombie[0])),
                    "The ballista's last mark: " + ballista.marked());
                zombie[0].m_146870_();
                // второй — за стеной: сквозь камень прицел не метит
                HordeTestKit.wall(helper, 1, 3, 2, 5, 8, Blocks.f_50069_);
                // The second zombie is spawned after the stone wall is placed between the ballista
                // and the spot, so the line of sight is blocked from the start.
                zombie[1] = SiegeTestKit.still(helper, EntityType.f_20501_, spot, 20F);
                look(rider, at(zombie[1], 0.6));
            })
            .m_177544_(20).m_177562_(() -> {
                helper.m_246336_(!SightMarks.marked(zombie[1]), "The sight marked a zombie behind a stone wall");

                // стена снята, но прицел опущен (3 — SCOPE_OFF): метки быть не должно
                HordeTestKit.wall(helper, 1, 3, 2, 5, 8, Blocks.f_50016_);
                // The same wall call with a different block clears the stone first, so only the
                // lowered sight can keep the zombie unmarked.
                ModNetwork.BallistaPacket.act(rider, (byte) 3);
                helper.m_246336_(!ballista.scoping(), "SCOPE_OFF did not end the sight");
                look(rider, at(zombie[1], 0.6));
            })
            .m_177544_(20).m_177562_(() -> {
                helper.m_246336_(!SightMarks.marked(zombie[1]), "A zombie was marked with nobody looking through the sight");

                // прицел с дальностью 8 не видит цель в 12
                SZConfig.testSightRange = 8;
                // The scope is raised again only after the range is set to 8, so the first sight
                // check already uses the shorter range against the foe 12 off.
                ModNetwork.BallistaPacket.act(rider, (byte) 2);
            })
            .m_177544_(20).m_177562_(() -> {
                helper.m_246336_(!SightMarks.marked(zombie[1]), "The sight of range 8 marked a zombie 12 off");
                // The range is set back to -1 right after the check, and the next step expects a
                // mark again, so the test relies on this reset.
                SZConfig.testSightRange = -1;
            })
            // стены нет, дальность прежняя: метка встаёт
            .m_177544_(20).m_177562_(() -> {
                // The sight was raised in the range step and is still up, so with no wall and the
                // range reset the zombie is marked.
                helper.m_246336_(SightMarks.marked(zombie[1]), "With the wall gone and the range back the zombie was not marked");
                ZenroVelTests.leave(helper, rider);
            })
            .m_177543_();
        });
    }

    /* ---- отмеченный берёт удар крепче и притягивает огонь ---- */

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_198_sight_focus", m_177042_ = 400)
    public static void markedFoeTakesMoreAndDrawsFire(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            // Sets the world up for the 6000L figure that the crossbowman and dog part needs,
            // before any entity is spawned.
            MastersTestKit.on197(helper, 6000L);
            MercTestKit.night(helper);
            var level = helper.m_177100_();
            ServerPlayer owner = MercTestKit.owner(helper, 8, 13, 8, 8);

            // Both zombies get 300 health so that one blow of 8 leaves them alive and the health
            // lost can be read as a difference.
            Zombie marked = SiegeTestKit.still(helper, EntityType.f_20501_, new Vec3(3.5, 2, 3.5), 300F);
            Zombie plain = SiegeTestKit.still(helper, EntityType.f_20501_, new Vec3(6.5, 2, 3.5), 300F);
            // Marks directly with null for the two other arguments, so no ballista is involved,
            // and the deadline is 400 beyond the value read from the level.
            SightMarks.mark(marked, null, level.m_46467_() + 400L, null);

            // один и тот же удар в 8: отмеченный получает как от 10
            marked.m_6469_(level.m_269111_().m_269075_(owner), 8F);
            // The same amount from the same kind of source hits the unmarked twin, which isolates
            // the mark's bonus.
            plain.m_6469_(level.m_269111_().m_269075_(owner), 8F);
            // Health lost, read as 300 minus what remains.
            float lostMarked = 300F - marked.m_21223_();
            float lostPlain = 300F - plain.m_21223_();
            // With a reduction of r, the marked zombie must lose 10·r and the plain one 8·r, each
            // within 0.05. The expected ratio is 10/8, which is 1.25 before armour.
            helper.m_246336_(Math.abs(lostMarked - afterArmour(marked, 10F)) < 0.05F
                    && Math.abs(lostPlain - afterArmour(plain, 8F)) < 0.05F,
                "A blow of 8: the marked lost " + lostMarked + ", the other " + lostPlain);
            // Exactly one crit is counted: the marked hit adds one and the plain hit adds none.
            helper.m_246336_(SightMarks.testCrits == 1, "Crits: " + SightMarks.testCrits);
            marked.m_146870_();
            plain.m_146870_();

            // A crossbowman placed in STAND mode keeps its position, so any target it picks comes
            // from selection and not from walking up to something.
            Mercenary merc = MercTestKit.hire(helper, owner, MercKind.CROSSBOWMAN, MercTestKit.bed(helper, 4, 11));
            MercTestKit.place(helper, merc, 2, 2, 7, MercMode.STAND);
            ShepherdDog dog = MastersTestKit.dog(helper, owner, MastersTestKit.at(helper, 8, 8), 3, 12);
            // ближний стоит рядом, дальний отмечен
            Zombie near = SiegeTestKit.still(helper, EntityType.f_20501_, new Vec3(8.5, 2, 4.5), 300F);
            // The far zombie lies about 7.8 blocks from the near one, and only the far one is
            // marked.
            Zombie far = SiegeTestKit.still(helper, EntityType.f_20501_, new Vec3(13.5, 2, 10.5), 300F);
            SightMarks.mark(far, null, level.m_46467_() + 400L, null);

            // Flags are set once and never cleared, so a target seen for a single tick still
            // counts.
            boolean[] mercOnFar = {false};
            boolean[] dogOnFar = {false};
            boolean[] mercOnNear = {false};
            // The check runs on every tick of the window of 40, and the assertions come after it.
            helper.m_177425_().m_177559_(40, () -> {
                mercOnFar[0] |= merc.m_5448_() == far;
                // Counts the near zombie only when it was picked before the far one. Switching to
                // the far one later still leaves this flag set.
                mercOnNear[0] |= merc.m_5448_() == near && !mercOnFar[0];
                dogOnFar[0] |= dog.m_5448_() == far;
            }).m_177562_(() -> {
                // Passes only if the crossbowman took the marked foe and never chose the near one
                // first, while the dog only has to reach the far one at some point.
                helper.m_246336_(mercOnFar[0] && !mercOnNear[0],
                    "The crossbowman's target: the marked one " + mercOnFar[0]
                        + ", the near one first " + mercOnNear[0] + ", now " + merc.m_5448_());
                helper.m_246336_(dogOnFar[0], "The dog's target: " + dog.m_5448_());
                ZenroVelTests.leave(helper, owner);
            }).m_177543_();
        });
    }

    /* ---- выстрел в голову бьёт втрое, а голова не падает ---- */

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_198_sight_head", m_177042_ = 200)
    public static void headshotTriplesAndKnocksTheHeadOff(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            var level = helper.m_177100_();
            // Reload is set to 0 so the ballista can fire again within a few steps; the value is
            // not restored here.
            SZConfig.testBallistaReload = 0;
            NetheriteBallista ballista = SiegeTestKit.ballista(helper,
                ModEntities.NETHERITE_BALLISTA.get(),
                8, 2, 2, 0F);
            // Eight heavy bolts in slot 0, enough for the three shots this test fires.
            ballista.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 8));
            ServerPlayer rider = ZenroVelTests.realPlayer(helper, 8, 3);
            SiegeTestKit.seat(helper, rider, ballista);

            // Three zombies spread along x at the same z: the head target, the chest target, and a
            // weak one with 40 health.
            Zombie head = SiegeTestKit.still(helper, EntityType.f_20501_, new Vec3(4.5, 2, 8.5), 300F);
            Zombie chest = SiegeTestKit.still(helper, EntityType.f_20501_, new Vec3(8.5, 2, 8.5), 300F);
            // слабый: выстрел в голову его убивает
            Zombie weak = SiegeTestKit.still(helper, EntityType.f_20501_, new Vec3(12.5, 2, 8.5), 40F);

            // Expected body damage of a netherite bolt. For example, a base of 10 with a factor of
            // 1.5 gives 15.
            float base = SZConfig.huntersBallistaDamage() * SZConfig.huntersNetheriteDamageFactor();
            // Expected headshot damage before armour. With the example above and a multiplier of 3
            // this gives 45.
            float triple = base * SZConfig.huntersHeadshotMultiplier();
            List<BallistaBolt> bolts = new ArrayList<>();
            // Turns the rider straight up after each shot, so the view no longer points at any
            // zombie between the steps.
            Runnable skyward = () -> turn(rider, 0F, -90F); //  взгляд всадника в небо

            helper.m_177425_().m_177544_(2).m_177562_(() -> {
                // голову всадник берёт через настоящий прицел
                ModNetwork.BallistaPacket.act(rider, (byte) 2);
                // Aims at 0.87 of the zombie's height, the point these tests use for the head.
                aim(ballista, rider, at(head, 0.87));
                // fire returns the bolt, and sniper() must be true because the rider has the scope
                // up.
                BallistaBolt bolt = ballista.fire(rider);
                helper.m_246336_(bolt != null && bolt.sniper(), "The scoping rider's bolt: " + bolt);
                bolts.add(bolt);
                // The sight stays raised for the next shot, so the chest bolt is still a sniper
                // bolt.
                skyward.run();
            })
            .m_177544_(3).m_177562_(() -> {
                // в грудь — снайперский болт без надбавки
                aim(ballista, rider, at(chest, 0.55));
                // A scoped shot at 0.55 of the height must get the base damage only, so the
                // headshot bonus depends on the hit point and not on the scope alone.
                bolts.add(ballista.fire(rider));
                skyward.run();
            })
            .m_177544_(5).m_177562_(() -> {
                // Both zombies started at 300, so the difference is the damage taken.
                float lostHead = 300F - head.m_21223_();
                float lostChest = 300F - chest.m_21223_();
                // The headshot tolerance is 1.0, looser than the 0.5 for the chest.
                helper.m_246336_(Math.abs(lostHead - afterArmour(head, triple)) < 1.0F,
                    "A headshot took " + lostHead + ", wanted " + afterArmour(head, triple));
                helper.m_246336_(Math.abs(lostChest - afterArmour(chest, base)) < 0.5F,
                    "A sniper's bolt in the chest took " + lostChest + ", wanted " + afterArmour(chest, base));
                // One headshot is counted, but no packet is sent yet, because the head zombie
                // survived.
                helper.m_246336_(Headshots.testShots == 1 && Headshots.testPackets == 0,
                    "Headshots " + Headshots.testShots + ", packets " + Headshots.testPackets);
                helper.m_246336_(!SightMarks.marked(head) && !SightMarks.marked(chest),
                    "A zombie got marked on the way");

                // 40 hp: выстрел в голову убивает, за убийство уходит пакет
                aim(ballista, rider, at(weak, 0.87));
                // This shot goes at the 40-health zombie's head, so the tripled damage is expected
                // to kill it.
                bolts.add(ballista.fire(rider));
                skyward.run();
            })
            .m_177544_(5).m_177562_(() -> {
                // The kill must follow from the third bolt, which is what the packet count checks
                // next.
                helper.m_246336_(!weak.m_6084_(), "The 40-health zombie lived through a headshot: " + weak.m_21223_());
                helper.m_246336_(Headshots.testShots == 2 && Headshots.testPackets == 1,
                    "After the kill: headshots " + Headshots.testShots + ", packets " + Headshots.testPackets);
                // The recorded line pairs the shooter's UUID with the headshot message key.
                helper.m_246336_(Headshots.testLines.contains(rider.m_20148_() + " zenrovel.sight.headshot"),
                    "The shooter's lines: " + Headshots.testLines);
            })
            // ни головы-предмета, ни блока черепа на арене
            .m_177544_(40).m_177562_(() -> {
                // Covers the arena from the origin to the relative position 16,10,16.
                AABB arena = new AABB(helper.m_177449_(BlockPos.f_121853_),
                    helper.m_177449_(new BlockPos(16, 10, 16)));
                helper.m_246336_(level.m_6443_(ItemEntity.class, arena,
                        e -> e.m_32055_().m_150930_(Items.f_42681_)).isEmpty(),
                    "A zombie head dropped");
                // Scans every block in 0..15 by 1..8 by 0..15 and fails on the first skull block
                // of either kind found.
                for (BlockPos pos : BlockPos.m_121940_(helper.m_177449_(new BlockPos(0, 1, 0)),
                        helper.m_177449_(new BlockPos(15, 8, 15)))) {
                    helper.m_246336_(!level.m_8055_(pos).m_60713_(Blocks.f_50314_)
                            && !level.m_8055_(pos).m_60713_(Blocks.f_50315_),
                        "A zombie's skull block at " + pos);
                }
                ZenroVelTests.leave(helper, rider);
            })
            .m_177543_();
        });
    }

    /* ---- без прицела выстрела в голову нет ---- */

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_198_sight_only", m_177042_ = 200)
    public static void headshotOnlyThroughTheSight(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            // Reload 0 lets the netherite ballista fire twice in this test.
            SZConfig.testBallistaReload = 0;
            NetheriteBallista netherite = SiegeTestKit.ballista(helper,
                ModEntities.NETHERITE_BALLISTA.get(), 4, 2, 2, 0F);
            Ballista ordinary = SiegeTestKit.ballista(helper,
                ModEntities.BALLISTA.get(), 12, 2, 2, 0F);
            netherite.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 8));
            ordinary.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 8));
            ServerPlayer onN = ZenroVelTests.realPlayer(helper, 4, 3);
            ServerPlayer onO = ZenroVelTests.realPlayer(helper, 12, 3);
            SiegeTestKit.seat(helper, onN, netherite);
            SiegeTestKit.seat(helper, onO, ordinary);

            Zombie nZombie = SiegeTestKit.still(helper, EntityType.f_20501_, new Vec3(4.5, 2, 8.5), 300F);
            Zombie oZombie = SiegeTestKit.still(helper, EntityType.f_20501_, new Vec3(12.5, 2, 8.5), 300F);
            // The mutant gets the no-AI flag and 1000 health, so it stays still and survives a
            // boosted headshot.
            MutantZombie mutant = HordeTestKit.mutant(helper, 8, 11, true);
            mutant.m_21557_(true);
            mutant.m_21051_(Attributes.f_22276_).m_22100_(1000D);
            mutant.m_21153_(1000F);

            // The raw bolt damage and the netherite factor are read once here, then reused by the
            // later steps.
            float bolt = SZConfig.huntersBallistaDamage();
            float netheriteFactor = SZConfig.huntersNetheriteDamageFactor();

            helper.m_177425_().m_177544_(2).m_177562_(() -> {
                // оба в голову без прицела: урон обычный
                aim(netherite, onN, at(nZombie, 0.87));
                // No scope packet was sent yet, so this shot at the head must come out with
                // sniper() false.
                BallistaBolt b1 = netherite.fire(onN);
                helper.m_246336_(b1 != null && !b1.sniper(), "A bolt without the sight is a sniper's: " + b1);
                aim(ordinary, onO, at(oZombie, 0.87));
                BallistaBolt b2 = ordinary.fire(onO);
                helper.m_246336_(b2 != null && !b2.sniper(), "The ordinary ballista's bolt is a sniper's: " + b2);
                // Raising the sight on the ordinary ballista after its shot has no effect on the
                // damage the earlier bolt does.
                ModNetwork.BallistaPacket.act(onO, (byte) 2);
                // Both riders turn away so the next step reads only the damage from the shots
                // already fired.
                turn(onN, 0F, -90F);
                turn(onO, 0F, -90F);
            })
            .m_177544_(5).m_177562_(() -> {
                float lostN = 300F - nZombie.m_21223_();
                float lostO = 300F - oZombie.m_21223_();
                // An unscoped head hit must do plain netherite damage, factor included, with no
                // headshot bonus.
                helper.m_246336_(Math.abs(lostN - afterArmour(nZombie, bolt * netheriteFactor)) < 0.5F,
                    "A netherite bolt at the head without the sight took " + lostN
                        + ", wanted " + afterArmour(nZombie, bolt * netheriteFactor));
                helper.m_246336_(Math.abs(lostO - afterArmour(oZombie, bolt)) < 0.5F,
                    "An ordinary bolt at the head took " + lostO);
                // No headshot is counted without the sight, so the counter is still 0 before the
                // mutant shot.
                helper.m_246336_(Headshots.testShots == 0, "Headshots without the sight: " + Headshots.testShots);

                // мутанту в голову через прицел
                ModNetwork.BallistaPacket.act(onN, (byte) 2);
                // Aims at the mutant's head after raising the sight on the netherite machine.
                aim(netherite, onN, at(mutant, 0.87));
                BallistaBolt b3 = netherite.fire(onN);
                helper.m_246336_(b3 != null && b3.sniper(), "The scoping rider's bolt at the mutant: " + b3);
                turn(onN, 0F, -90F);
            })
            .m_177544_(5).m_177562_(() -> {
                // Expected damage is bolt × factor × mutant multiplier × headshot ÷ 2. For
                // example, 10 × 1.5 × 2 × 3 ÷ 2 = 45 before armour.
                float want = afterArmour(mutant, bolt * netheriteFactor
                    * SZConfig.mutantBallistaMultiplier() * SZConfig.huntersHeadshotMultiplier() / 2F);
                float lost = 1000F - mutant.m_21223_();
                helper.m_246336_(Math.abs(lost - want) < 1F,
                    "The mutant's headshot took " + lost + ", wanted " + want);
                // One headshot and no packet, because the mutant with 1000 health survives.
                helper.m_246336_(Headshots.testShots == 1 && Headshots.testPackets == 0,
                    "The mutant: headshots " + Headshots.testShots + ", packets " + Headshots.testPackets);
                ZenroVelTests.leave(helper, onN);
                ZenroVelTests.leave(helper, onO);
            })
            .m_177543_();
        });
    }

    /* ---- прицел и выход из седла по пакету ---- */

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_198_sight_seat", m_177042_ = 100)
    public static void scopeAndTapToLeave(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            NetheriteBallista netherite = SiegeTestKit.ballista(helper,
                ModEntities.NETHERITE_BALLISTA.get(), 4, 2, 4, 0F);
            Ballista ordinary = SiegeTestKit.ballista(helper,
                ModEntities.BALLISTA.get(), 11, 2, 4, 0F);
            ServerPlayer rider = ZenroVelTests.realPlayer(helper, 4, 5);
            ServerPlayer stranger = ZenroVelTests.realPlayer(helper, 6, 8);
            ServerPlayer other = ZenroVelTests.realPlayer(helper, 11, 5);
            SiegeTestKit.seat(helper, rider, netherite);
            SiegeTestKit.seat(helper, other, ordinary);

            // чужой игрок баллистой не управляет (4 — DISMOUNT)
            ModNetwork.BallistaPacket.act(stranger, (byte) 2);
            // A scope packet from a player who is not riding the ballista leaves it unscoped.
            helper.m_246336_(!netherite.scoping(), "A player not riding it scoped");
            // A dismount packet from that stranger must leave the real rider still seated.
            ModNetwork.BallistaPacket.act(stranger, (byte) 4);
            helper.m_246336_(rider.m_20202_() == netherite, "A player not riding it got its rider off");

            // The same scope packet succeeds once it comes from the seated rider.
            ModNetwork.BallistaPacket.act(rider, (byte) 2);
            helper.m_246336_(netherite.scoping(rider), "The rider's SCOPE_ON did not scope");

            // всадник сошёл — прицел опущен и с новой посадкой не возвращается
            rider.m_8127_();
            // The sight drops as soon as the rider gets off, and scoping() with no argument must
            // be false.
            helper.m_246336_(!netherite.scoping(), "The sight stayed up after the rider left");
            // Reseating does not restore the scope, so a new seat always starts with the sight
            // lowered.
            SiegeTestKit.seat(helper, rider, netherite);
            helper.m_246336_(!netherite.scoping(), "The sight came back with the seat");

            // The dismount packet from the seated rider of a netherite ballista removes that
            // rider.
            ModNetwork.BallistaPacket.act(rider, (byte) 4);
            helper.m_246336_(rider.m_20202_() == null, "DISMOUNT did not get the rider off");
            // на обычной баллисте эти пакеты всадника не снимают
            ModNetwork.BallistaPacket.act(other, (byte) 4);
            // Neither the dismount nor the scope packet moves the rider of an ordinary ballista.
            ModNetwork.BallistaPacket.act(other, (byte) 2);
            helper.m_246336_(other.m_20202_() == ordinary, "DISMOUNT got a player off an ordinary ballista");
            ZenroVelTests.leave(helper, rider);
            ZenroVelTests.leave(helper, stranger);
            ZenroVelTests.leave(helper, other);
            // This test finishes directly without a step chain, since every check above runs in
            // the same tick.
            helper.m_177412_();
        });
    }

    /* ---- глаза сидящего позади и выше оси ---- */

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_199_seat_eye", m_177042_ = 100)
    public static void seatedEyesSitBehindAndAboveTheAxle(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            // все три машины с креслом
            Ballista[] engines = {
                SiegeTestKit.ballista(helper, ModEntities.NETHERITE_BALLISTA.get(), 3, 2, 4, 0F),
                SiegeTestKit.ballista(helper, ModEntities.BALLISTA.get(), 8, 2, 4, 0F),
                SiegeTestKit.ballista(helper, (EntityType<? extends Ballista>) ModEntities.SOUL_BRAZIER.get(), 13, 2, 4, 0F)
            };
            // One rider is reused for all machines and headings, and gets off between each
            // seating.
            ServerPlayer rider = ZenroVelTests.realPlayer(helper, 8, 8);

            // Nine cases: three machines, each turned to three headings.
            for (Ballista engine : engines) {
                for (float yaw : new float[] {0F, 90F, -135F}) {
                    engine.m_146922_(yaw);
                    engine.f_19859_ = yaw;
                    // The previous yaw is set to the same value so the seating starts from a
                    // settled rotation.
                    SiegeTestKit.seat(helper, rider, engine); //  посадка после поворота
                    // Applies the machine's rider placement before the eye position is read.
                    engine.m_7332_(rider);
                    // The eye position relative to the machine's feet.
                    Vec3 eye = rider.m_146892_().m_82546_(engine.m_20182_());
                    // глаз на 0.6 позади оси по направлению машины
                    Vec3 back = Vec3.m_82498_(0F, yaw).m_82490_(-0.6);
                    // Both the height, which must match SEAT_EYE, and the horizontal offset must
                    // agree within 0.02. The horizontal check uses the distance in x and z only.
                    helper.m_246336_(
                        Math.abs(eye.f_82480_ - SEAT_EYE) < 0.02
                            && Math.hypot(eye.f_82479_ - back.f_82479_, eye.f_82481_ - back.f_82481_) < 0.02,
                        "The seated eye on " + engine.m_6095_().m_20675_() + " turned " + yaw
                            + " is at " + eye + " from its feet, not " + SEAT_EYE + " up and 0.6 back");
                    // The rider gets off before the next case; seat is called for every case.
                    rider.m_8127_(); //  сойти перед следующей посадкой
                }
            }
            ZenroVelTests.leave(helper, rider);
            for (Ballista engine : engines) engine.m_146870_();
            helper.m_177412_();
        });
    }

    /* ---- путь дальномера совпадает с полётом болта ---- */

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_198_sight_path", m_177042_ = 200)
    public static void rangefinderPathMatchesTheBolt(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            // The wall spans x 1..4 and y 2..14 at z 10, in front of the ballista at x 2, z 1
            // facing yaw 0.
            var level = helper.m_177100_();
            NetheriteBallista ballista = SiegeTestKit.ballista(helper,
                ModEntities.NETHERITE_BALLISTA.get(), 2, 2, 1, 0F);

            // стена на пути болта
            for (int y = 2; y <= 14; y++)
                for (int x = 1; x <= 4; x++)
                    level.m_46597_(helper.m_177449_(new BlockPos(x, y, 10)), Blocks.f_50069_.m_49966_());

            // A pitch of -30 raises the shot, but over a distance of about 9 blocks the wall still
            // catches it below y 14.
            ballista.m_146926_(-30F); //  вверх, но всё равно в стену
            ballista.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 2));
            // The simulation starts from the machine's own aim direction, so it follows the same
            // heading fire uses.
            Vec3 dir = ballista.aim();
            // The muzzle is 0.7 up, as in aim, and 0.9 along the aim direction.
            Vec3 muzzle = ballista.m_20182_().m_82520_(0, 0.7, 0).m_82549_(dir.m_82490_(0.9));
            // Simulates with the ballista's own bolt speed and 60 steps.
            BoltPath.Path path = BoltPath.simulate(level, muzzle, dir, ballista.boltSpeed(), 60);
            // The absolute z of the wall's near face, the minimum z of the block row at relative
            // 10.
            double face = helper.m_177449_(new BlockPos(0, 0, 10)).m_123343_();
            // The path must end blocked, its end must lie on the face within 0.01, and no point
            // may pass the face.
            helper.m_246336_(path.block()
                    && Math.abs(path.end().f_82481_ - face) < 0.01
                    && path.points().stream().allMatch(p -> p.f_82481_ <= face + 0.01),
                "The path into the wall: blocked " + path.block() + ", end " + path.end()
                    + ", the wall's face at z " + face);

            // настоящий болт, выпущенный без всадника
            BallistaBolt shot = ballista.fire(null);
            // fire(null) shoots with no rider, and the bolt is kept for the position check later.
            helper.m_246336_(shot != null, "The netherite ballista did not fire");

            // медленный болт идёт дугой вниз, и место попадания совпадает с расчётом
            Vec3 from = helper.m_177227_(new Vec3(10.5, 3.7, 1.5));
            // -25 pitch points upward, and at speed 0.8 the path has to rise and then fall back
            // below its start to pass.
            Vec3 slowDir = Vec3.m_82498_(-25F, 0F);
            BoltPath.Path arc = BoltPath.simulate(level, from, slowDir, 0.8, 60);
            helper.m_246336_(arc.block() && arc.end().f_82480_ < from.f_82480_,
                "The slow bolt's path never came down: " + arc.end());
            // A real heavy bolt with the same start, direction and speed as the simulated arc, so
            // the two can be compared.
            BallistaBolt slow = BallistaBolt.shot(level, null, BoltKind.HEAVY, from, slowDir, 0.8F, 1.0F);
            level.m_7967_(slow);

            // After 60, both bolts must have come to rest within 1.0 of their predicted end
            // points.
            helper.m_177306_(60L, () -> {
                double fast = shot.m_20182_().m_82554_(path.end());
                double arcing = slow.m_20182_().m_82554_(arc.end());
                helper.m_246336_(fast < 1.0, "The bolt stuck " + fast + " from the predicted point "
                    + path.end() + " (at " + shot.m_20182_() + ")");
                helper.m_246336_(arcing < 1.0, "The slow bolt landed " + arcing + " from the predicted point "
                    + arc.end() + " (at " + slow.m_20182_() + ")");
                // The wall is removed and both bolts discarded after the checks, leaving the arena
                // empty.
                for (int y = 2; y <= 14; y++)
                    for (int x = 1; x <= 4; x++)
                        level.m_46597_(helper.m_177449_(new BlockPos(x, y, 10)), Blocks.f_50016_.m_49966_());
                shot.m_146870_();
                slow.m_146870_();
                helper.m_177412_();
            });
        });
    }
}
