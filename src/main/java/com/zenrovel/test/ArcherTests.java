package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.entity.ArcherZombie;
import com.zenrovel.entity.SpitterZombie;
import com.zenrovel.event.BloodMoonWaves;
import com.zenrovel.horde.HordeArrows;
import com.zenrovel.registry.ModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests for the Archer: a ranged attacker that keeps its distance and is WORSE
 * at shooting than the Spitter.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ArcherTests {

    private static final String ARENA = "arena";

    // ---- helpers ----

    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        // Every test in this class needs this flag on, so it is set here after the shared setup.
        SZConfig.testNestFakePlayers = true;
    }

    private static String state(GameTestHelper h, ArcherZombie archer, ServerPlayer player) {
        return "archer at " + HordeTestKit.at(h, archer) + ", "
                + String.format("%.1f", archer.m_20270_(player)) + " off, aim " + archer.aim()
                + ", shots " + ArcherZombie.shots + ", player " + player.m_21223_();
    }

    // ---- shooting ----

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_archer_shoots", m_177042_ = 520)
    public static void archerShootsFromRangeAndBacksOff(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // Zero spread makes the first arrow land, so the lost health equals exactly one
            // arrow's damage.
            ArcherZombie.testInaccuracy = 0F; // a guaranteed hit, to count the damage by

            ArcherZombie archer = HordeTestKit.archer(h, 7, 1, false);
            // Archer at z 1, player at z 13: 12 blocks, inside the default range of 16.
            ServerPlayer player = ZenroVelTests.vulnerablePlayer(h, 7, 13); // 12 blocks away
            HordeTestKit.hunt(h, archer, player);
            long start = h.m_177100_().m_46467_();

            long[] at = {0};
            h.m_177425_()
                .m_177552_(() -> h.m_246336_(ArcherZombie.shots > 0,
                        "(no shot yet: " + state(h, archer, player) + ")"))
                .m_177562_(() -> h.m_246336_(h.m_177100_().m_46467_() - start <= 120,
                        "His first shot came only after " + (h.m_177100_().m_46467_() - start) + " ticks"))
                .m_177552_(() -> h.m_246336_(player.m_21223_() < 20,
                        "(not hit yet: " + state(h, archer, player) + ")"))
                .m_177562_(() -> {
                    // His arrow did its damage, no more...
                    float lost = 20 - player.m_21223_();
                    h.m_246336_(Math.abs(lost - SZConfig.archerArrowDamage()) < 0.01F,
                            "His arrow did " + lost + ", not " + SZConfig.archerArrowDamage());
                    // ...and soon enough.
                    h.m_246336_(h.m_177100_().m_46467_() - start <= 300,
                            "Hurt only after " + (h.m_177100_().m_46467_() - start));

                    // Put the archer in place and move the target inside his minimum range.
                    BlockPos near = new BlockPos(7, 2, 9); // 4 blocks
                    // Moved to z 5 with the player at z 9, 4 blocks apart, so he is inside the
                    // archer's minimum range and must back off.
                    Vec3 mid = Vec3.m_82539_(h.m_177449_(new BlockPos(7, 2, 5)));
                    archer.m_7678_(mid.f_82479_, mid.f_82480_, mid.f_82481_, 0F, 0F);
                    // His current path is dropped, so backing off comes from his own reaction, not
                    // an old route.
                    archer.m_21573_().m_26573_();
                    Vec3 pos = Vec3.m_82539_(h.m_177449_(near));
                    player.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 180F, 0F);
                    // Start of the back-off clock; the check allows him 100 ticks to reach 6
                    // blocks.
                    at[0] = h.m_177100_().m_46467_();
                })
                .m_177552_(() -> {
                    // keepUp is called while waiting, so the player is still there for the archer
                    // to retreat from.
                    ZenroVelTests.keepUp(player);
                    h.m_246336_(archer.m_20270_(player) >= 6,
                            "(not backed off yet: " + state(h, archer, player) + ")");
                })
                .m_177562_(() -> {
                    h.m_246336_(h.m_177100_().m_46467_() - at[0] <= 100,
                            "He backed off only after " + (h.m_177100_().m_46467_() - at[0]));
                    ZenroVelTests.leave(h, player);
                })
                .m_177543_();
        });
    }

    // ---- it is WORSE at shooting than the Spitter - it has a WIDER spread ----

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_archer_spread")
    public static void archerIsWorseThanTheSpitter(GameTestHelper h) {
        setup(h);
        // Wider volley = a worse shot. At EVERY difficulty the archer is worse.
        for (Difficulty d : new Difficulty[]{Difficulty.EASY, Difficulty.NORMAL, Difficulty.HARD}) {
            float archer = ArcherZombie.inaccuracy(d);
            float spitter = SpitterZombie.inaccuracy(d);
            h.m_246336_(archer > spitter,
                    d + ": the archer's spread " + archer + " is not wider than the Spitter's " + spitter);

            // ...and that is what it shows on the target, not only in a number.
            int his = ArcherZombie.hits(RandomSource.m_216335_(195L + d.m_19028_()),
                    archer, 12D, 200);
            int its = ArcherZombie.hits(RandomSource.m_216335_(195L + d.m_19028_()),
                    spitter, 12D, 200);
            h.m_246336_(his < its, d + ": of 200 shots at 12 blocks the archer hit " + his
                    + ", the Spitter " + its);
        }
        // The archer's spread widens by 3 per step down: 6 on hard, 9 on normal, 12 on easy.
        h.m_246336_(ArcherZombie.inaccuracy(Difficulty.HARD) == 6
                        && ArcherZombie.inaccuracy(Difficulty.NORMAL) == 9
                        && ArcherZombie.inaccuracy(Difficulty.EASY) == 12,
                "The archer's spread is not 6 / 9 / 12");

        // The defaults: 16 range, 2.5 s, 3 damage, on in the blood moon.
        h.m_246336_(SZConfig.ARCHER_RANGE.getDefault() == 16
                        && SZConfig.ARCHER_COOLDOWN.getDefault() == 2.5
                        && SZConfig.ARCHER_ARROW_DAMAGE.getDefault() == 3.0
                        && SZConfig.ARCHER_IN_BLOOD_MOON.getDefault(),
                "The [archer] defaults");

        // Faster at higher difficulty.
        int normal = SZConfig.archerCooldownTicks(Difficulty.NORMAL);
        int hard = SZConfig.archerCooldownTicks(Difficulty.HARD);
        // 2.5 s is 50 ticks at 20 per second, so normal uses the default cooldown; hard is
        // shorter, at 40.
        h.m_246336_(normal == 50 && hard == 40, "The cooldown: " + normal + " / " + hard);
        h.m_177412_();
    }

    // ---- arrows fly THROUGH the zombies in the way ----

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_archer_through", m_177042_ = 300)
    public static void archerArrowsFlyThroughTheHorde(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ArcherZombie.testInaccuracy = 0F;

            ArcherZombie archer = HordeTestKit.archer(h, 7, 1, true);
            ServerPlayer player = ZenroVelTests.vulnerablePlayer(h, 7, 13);
            // Placed at z 9, between archer at z 1 and player at z 13, so it is in the line of
            // fire.
            Zombie zombie = HordeTestKit.natural(h, new BlockPos(7, 2, 9)); // in the line
            HordeTestKit.hunt(h, archer, player);

            h.m_177361_(() -> {
                // The player is hit...
                h.m_246336_(player.m_21223_() < 20,
                        "(not hit yet: " + state(h, archer, player) + ", skips " + HordeArrows.skips + ")");
                // ...and THROUGH the zombie in the way, without touching it.
                h.m_246336_(zombie.m_21223_() == zombie.m_21233_(),
                        "The zombie in the way was hurt: " + zombie.m_21223_());
                // skips shows an arrow passed a zombie; without it a miss that never crossed the
                // zombie would also leave it unhurt.
                h.m_246336_(HordeArrows.skips > 0,
                        "No arrow went through the zombie (it was never in the way?)");
                ZenroVelTests.leave(h, player);
            });
        });
    }

    // ---- it joins the waves, and only from wave 2 ----

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_archer_waves")
    public static void archersJoinTheWavesOnlyFromWaveTwo(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();

        var one = new com.zenrovel.event.BloodMoonWaves.Spawn(
                ModEntities.ARCHER.get(), null);
        // A Spawn of the archer type with no role counts as an archer and not as a special.
        h.m_246336_(!one.special() && one.archer(),
                "An archer is a special in the cut (1.9.6: a group of his own)");

        int total = 0;
        // Thirty seeds over six moon and wave pairs; the total check below needs more than 30
        // archers across all of them, so the feature cannot quietly produce almost none.
        for (long seed = 1; seed <= 30; seed++) {
            for (int[] mw : new int[][]{{1, 1}, {3, 1}, {1, 2}, {3, 2}, {3, 5}, {6, 6}}) {
                int moon = mw[0], wave = mw[1];

                // The same seed is composed twice, without and with archers, so each slot of the
                // two lists can be compared one to one.
                SZConfig.testArchersInWaves = false;
                List<BloodMoonWaves.Spawn> off =
                        BloodMoonWaves.compose(moon, wave, RandomSource.m_216335_(seed), 1);
                SZConfig.testArchersInWaves = true;
                List<BloodMoonWaves.Spawn> on =
                        BloodMoonWaves.compose(moon, wave, RandomSource.m_216335_(seed), 1);

                // Archers only replace zombies, never add or drop any, so the two lists must be
                // the same length.
                h.m_246336_(on.size() == off.size(), "Moon " + moon + " wave " + wave + ": another size");

                int archers = 0;
                int plain = 0;
                int free = 0; // zombies an archer could take - professionals excepted
                for (int i = 0; i < on.size(); i++) {
                    var a = on.get(i);
                    var b = off.get(i);
                    // A plain zombie is any non-carrier with a role, warriors included; free below
                    // leaves out warriors and professionals too.
                    if (b.role() != null && !b.carrier()) {
                        plain++;
                    }
                    if (b.role() != null && b.role() != Role.WARRIOR
                            && b.warrior() == null && !b.carrier()) {
                        free++;
                    }

                    if (a.type() == ModEntities.ARCHER.get()) {
                        archers++;
                        // An archer takes the slot of a plain zombie - never of a warrior.
                        h.m_246336_(b.role() != null && b.role() != Role.WARRIOR && b.warrior() == null,
                                "An archer in the place of " + b);
                    } else {
                        // Everything else is identical to the archerless composition.
                        h.m_246336_(a.equals(b), "Moon " + moon + " wave " + wave + " seed " + seed
                                + ": " + a + " instead of " + b);
                    }
                }

                // No archer on the first wave; after that a share of the plain
                // zombies, never more than there are free slots.
                int want = wave < 2 ? 0
                        : Math.min(BloodMoonWaves.archerCount(plain, false,
                                SZConfig.archerWaveShare(), SZConfig.archerWaveMin()), free);
                h.m_246336_(archers == want, "Moon " + moon + " wave " + wave + " seed " + seed
                        + ": " + archers + " archers for " + plain + " plain zombies ("
                        + free + " NORMAL ones and professionals)");
                total += archers;
            }
        }
        h.m_246336_(total > 30, "Hardly any archer in the waves: " + total);
        h.m_177412_();
    }

    // ---- a raised shield stops an archer's arrow ----

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_archer_shield", m_177042_ = 200)
    public static void aRaisedShieldStopsAnArchersArrow(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ArcherZombie.testInaccuracy = 0F; // a guaranteed hit, to count the damage by
            ArcherZombie archer = HordeTestKit.archer(h, 7, 1, true);
            // Hold his volley, so the only arrow is the one of the test.
            archer.nextShot = Long.MAX_VALUE / 4;

            ServerPlayer shielded = WarriorTestKit.vulnerable(h, 5, 10);
            ServerPlayer bare = WarriorTestKit.vulnerable(h, 9, 10);
            for (ServerPlayer p : new ServerPlayer[]{shielded, bare}) {
                // Health raised to 60 so a stray extra arrow cannot kill a player before the
                // checks run.
                p.m_21051_(Attributes.f_22276_).m_22100_(60D);
                p.m_21153_(60F);
                p.m_7678_(p.m_20185_(), p.m_20186_(), p.m_20189_(), 180F, 0F);
                p.m_5616_(180F);
            }

            shielded.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42740_));
            shielded.m_6672_(InteractionHand.OFF_HAND);
            float[] low = {60F};
            int[] blocked = {0};
            // Runs every tick: records the lowest health seen, so a hit healed or reset later
            // still fails the check, and keeps the shielded player facing 180 with no food drain.
            h.m_177423_(() -> {
                low[0] = Math.min(low[0], shielded.m_21223_());
                shielded.m_9240_();
                shielded.m_146922_(180F);
                shielded.m_5616_(180F);
            });

            float d = SZConfig.archerArrowDamage();
            h.m_177306_(10, () -> {
                h.m_246336_(shielded.m_21254_(), "The test player is not holding the shield up");

                // A shot crossing the player on the facing side is stopped by the
                // shield; the same shot with none up does its damage, and so does a
                // shot coming from behind the shield.
                float front = hit(level, archer, shielded, 1.0);
                float open = hit(level, archer, bare, 1.0);
                float back = hit(level, archer, shielded, -1.0);
                h.m_246336_(front == 0F, "An archer's arrow went through the raised shield: " + front);
                h.m_246336_(Math.abs(open - d) < 0.01F, "With no shield: " + open + ", not " + d);
                h.m_246336_(Math.abs(back - d) < 0.01F, "From behind the shield: " + back + ", not " + d);

                // Resets the low mark, since the hit calls above dropped and restored health; the
                // live shot is judged from here on.
                low[0] = 60F;
                // Snapshot of the block counter, so only a block after this shot counts.
                blocked[0] = HordeArrows.testArcherBlocked;
                archer.shootAt(shielded);
                // Set again because shootAt may schedule his next volley.
                archer.nextShot = Long.MAX_VALUE / 4;
            });
            // By now the arrow has crossed the arena.
            h.m_177306_(45, () -> {
                h.m_246336_(HordeArrows.testArcherBlocked > blocked[0],
                        "His shot never came into the shield (shots " + ArcherZombie.shots
                                + ", health " + shielded.m_21223_() + ")");
                h.m_246336_(low[0] == 60F && shielded.m_21223_() == 60F,
                        "His shot went through the raised shield: health down to " + low[0]);

                // ...and the same shot at the player without a shield does its damage.
                archer.shootAt(bare);
                archer.nextShot = Long.MAX_VALUE / 4;
            });
            h.m_177306_(80, () -> {
                float lost = 60F - bare.m_21223_();
                h.m_246336_(Math.abs(lost - d) < 0.01F,
                        "His shot at the player with no shield took " + lost + ", not " + d);
                ZenroVelTests.leave(h, shielded);
                ZenroVelTests.leave(h, bare);
                h.m_177412_();
            });
        });
    }

    /// Sends one arrow across a player and returns the damage he took - 0
    /// when a RAISED shield stopped it.
    private static float hit(ServerLevel level, ArcherZombie archer, ServerPlayer player, double from) {
        // Builds a real arrow owned by the archer only to serve as the damage source's direct
        // entity; it is never added to the level, and the tag is what marks it as an archer's
        // arrow.
        Arrow arrow = new Arrow(level, archer);
        arrow.m_20049_("SzArcher"); // tagged as an archer's arrow
        // The arrow sits 0.6 blocks off the player along z, on the side given by from, and its
        // motion points back across him, so from = 1.0 and from = -1.0 arrive from opposite sides
        // of the player facing 180.
        arrow.m_6034_(player.m_20185_(), player.m_20186_() + 1.2,
                player.m_20189_() - 0.6 * from);
        arrow.m_20334_(0D, -0.05, 1.4 * from);

        // Invulnerability ticks left by an earlier hit would swallow this one and return 0, which
        // would read as a blocked shot.
        player.f_19802_ = 0; // let this shot count, whatever landed just before it
        float before = player.m_21223_();
        // The 5 damage passed here is not what the test expects to see lost; front, open and back
        // are compared against the configured arrow damage, so the archer's arrow damage decides
        // the amount, not this argument.
        player.m_6469_(level.m_269111_().m_269418_(arrow, archer), 5F);
        // Cleared again so the next call of hit in the same tick is not swallowed by this one.
        player.f_19802_ = 0;
        float lost = before - player.m_21223_();
        // Health goes back to the raised maximum of 60, so each call starts from the same health
        // and the three calls in one tick don't affect each other.
        player.m_21153_(60F);
        arrow.m_146870_();
        return lost;
    }

}
