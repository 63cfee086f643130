package com.zenrovel.test;
import com.mojang.authlib.GameProfile;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.BloaterZombie;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.ScreamerZombie;
import com.zenrovel.entity.Shooters;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonWaves;
import com.zenrovel.registry.ModEntities;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * In-game GameTests for the mod's zombies, run in the "arena" template.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ZenroVelTests {

    // --- bloater wall-shield -------------------------------------------------

    /** When a player shoots, the Bloater steps in front of the zombies between it and the shooter. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_bloater_shield", m_177042_ = 400)
    public static void bloaterStepsInFrontOfTheHordeWhenShotAt(GameTestHelper h) {
        setup(h);
        for (int z = 7; z <= 9; z++) {
            Zombie zombie = h.m_177321_(EntityType.f_20501_, 4, 2, z);
            zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        }
        BloaterZombie bloater = h.m_177168_(ModEntities.BLOATER.get(), 2, 2, 3);
        Player shooter = bait(h, 14, 8);
        bloater.m_6710_(shooter);
        // A real arrow coming into the world - as a bow fires it - must count.
        Arrow arrow = new Arrow(h.m_177100_(), shooter);
        h.m_177100_().m_7967_(arrow);
        h.m_246336_(Shooters.isShooting(shooter),
                "A player's arrow coming into the world did not count as shooting");
        // The arrow is removed straight away; from here on the shooter is kept marked as shooting
        // every tick instead.
        arrow.m_146870_();
        // Marks the shooter every tick so the shooting state does not lapse while the Bloater
        // moves into position.
        h.m_177423_(() -> Shooters.markShot(shooter));

        // Absolute x of the test origin, taken away from the Bloater's x to get its x inside the
        // test.
        int originX = h.m_177449_(BlockPos.f_121853_).m_123341_();
        h.m_177127_(300L, () -> {
            double x = bloater.m_20185_() - originX;
            ZombieMind mind = ZombieMind.get(bloater);
            h.m_246336_(mind != null && mind.task == ZombieMind.Activity.SHIELD,
                    "The Bloater is not shielding" + describe(h, bloater));
            Path path = bloater.m_21573_().m_26570_();
            List<Mob> pack = h.m_177100_()
                    .m_6443_(Mob.class, bloater.m_20191_().m_82400_(10.0),
                            m -> m != bloater && ZombieMind.get(m) != null);
            String packInfo = " pack=" + pack.size() + " at " + pack.stream()
                    .map(m -> m.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_())
                    .collect(Collectors.joining("; "))
                    + " players=" + h.m_177100_().m_6907_().size()
                    + " shooting=" + Shooters.isShooting(shooter)
                    + " inWater=" + bloater.m_20069_();
            // The zombies stand at x=4 and the shooter at x=14, so in front of the horde means
            // strictly between 5.5 and 10.
            h.m_246336_(x > 5.5 && x < 10.0, "The Bloater is not standing in front of the horde, at x=" + x
                    + describe(h, bloater) + " path="
                    + (path == null ? "none" : "next " + (path.m_77392_() ? "-"
                            : path.m_77400_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_())
                            + " end " + path.m_77406_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_()
                            + " reached=" + path.m_77403_()) + packInfo);
            h.m_177412_();
        });
    }

    /** A Bloater does not bite a villager on the other side of a stone wall. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_bloater_wall", m_177042_ = 400)
    public static void bloaterDoesNotBiteThroughAWall(GameTestHelper h) {
        setup(h);
        // A stone wall at x=8, from y=2 to 6 and z=1 to 14, splits the villager at x=9 from the
        // Bloater at x=5.
        for (int y = 2; y <= 6; y++) {
            for (int z = 1; z <= 14; z++) h.m_177107_(8, y, z, Blocks.f_50069_);
        }
        Villager villager = h.m_177321_(EntityType.f_20492_, 9, 2, 8);
        BloaterZombie bloater = h.m_177168_(ModEntities.BLOATER.get(), 5, 2, 8);
        bloater.m_6710_(villager);

        h.m_177127_(300L, () -> {
            h.m_246336_(!wasAttacked(villager),
                    "The Bloater bit through the wall" + describe(h, bloater));
            h.m_177412_();
        });
    }

    // --- griefer barrage -----------------------------------------------------

    /** The Griefer keeps stabbing a target that stands still - roughly
     *  one attack every 15 ticks. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_rhythm", m_177042_ = 400)
    public static void grieferKeepsStabbingAStandingTarget(GameTestHelper h) {
        setup(h);
        // The golem and Griefer are spawned only once the area is loaded, so the stab count does
        // not start on an unloaded arena.
        whenLoaded(h, () -> {
            IronGolem golem = h.m_177321_(EntityType.f_20460_, 8, 2, 8);
            GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 5, 2, 8);
            griefer.pickFight(golem);

            // Health is sampled every tick; a drop of at least 2.5 from the last tick counts as
            // one stab, so smaller losses are not counted.
            float[] last = {golem.m_21223_()};
            int[] stabs = {0};
            h.m_177423_(() -> {
                if (last[0] - golem.m_21223_() >= 2.5F) stabs[0]++; // a drop of 2.5 health or more is a stab
                last[0] = golem.m_21223_();
            });
            h.m_177306_(300L, () -> {
                // 300 ticks at one stab per 15 ticks is 20 stabs.
                h.m_246336_(stabs[0] >= 15, "Only " + stabs[0] + " stabs in 15 seconds "
                        + "(one every 0.75 s would be 20)" + describe(h, griefer));
                h.m_177412_();
            });
        });
    }

    // --- scream --------------------------------------------------------------

    /** Casting a fishing rod does not count as shooting. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_not_a_shot")
    public static void fishingIsNotShooting(GameTestHelper h) {
        setup(h);
        Player angler = bait(h, 7, 8);
        FishingHook hook = new FishingHook(angler, h.m_177100_(), 0, 0);
        h.m_177100_().m_7967_(hook);
        h.m_246336_(!Shooters.isShooting(angler), "Casting a fishing rod counted as shooting");
        hook.m_146870_();
        h.m_177412_();
    }

    /** The Screamer screams, enrages the zombies around it and sends them to the player. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_screamer_call", m_177042_ = 200)
    public static void screamerCallsAndRagesTheHorde(GameTestHelper h) {
        setup(h);
        Zombie near = zombie(h, 3, 4);
        Zombie far = zombie(h, 3, 12);
        ScreamerZombie screamer = h.m_177168_(ModEntities.SCREAMER.get(), 5, 2, 8);
        Player prey = bait(h, 12, 8);
        screamer.m_6710_(prey);

        // Note the game time of the first tick the Screamer is screaming.
        long[] screamedAt = {Long.MAX_VALUE};
        h.m_177423_(() -> {
            // Only the first tick in SCREAM state is recorded; later ticks keep the earliest time,
            // which the interest-time check below compares against.
            if (screamedAt[0] == Long.MAX_VALUE && screamer.getState() == ScreamerZombie.State.SCREAM) {
                screamedAt[0] = h.m_177100_().m_46467_();
            }
        });

        h.m_177361_(() -> {
            h.m_246336_(screamedAt[0] != Long.MAX_VALUE, "No scream yet" + describe(h, screamer));
            for (Zombie zombie : List.of(near, far)) {
                ZombieMind mind = ZombieMind.get(zombie);
                h.m_246336_(zombie.m_21023_(MobEffects.f_19600_)
                                && zombie.m_21023_(MobEffects.f_19596_),
                        "A zombie was not fired up by the scream" + describe(h, zombie) + describe(h, screamer));
                h.m_246336_(mind != null && mind.interest() == ZombieMind.Interest.HORDE_CALL
                                && mind.interestPos() != null
                                && mind.interestPos().m_82554_(prey.m_20182_()) < 1.0
                                && mind.interestTime() >= screamedAt[0],
                        "A zombie was not sent to the player by the scream" + describe(h, zombie));
            }
        });
    }

    /** A hit while the Screamer draws breath chokes the scream. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_screamer_choke", m_177042_ = 200)
    public static void aHitChokesTheScream(GameTestHelper h) {
        setup(h);
        Zombie zombie = zombie(h, 3, 4);
        ScreamerZombie screamer = h.m_177168_(ModEntities.SCREAMER.get(), 5, 2, 8);
        Player prey = bait(h, 12, 8);
        screamer.m_6710_(prey);

        boolean[] hit = {false};
        boolean[] called = {false};
        h.m_177423_(() -> {
            // The hit lands once, five ticks into the inhale, so the scream is choked mid-breath
            // rather than before it starts or after it fires.
            if (!hit[0] && screamer.getState() == ScreamerZombie.State.INHALE && screamer.stateTicks >= 5) {
                hit[0] = true;
                // An arrow hit from the player.
                screamer.m_6469_(h.m_177100_().m_269111_().m_269418_(new Arrow(h.m_177100_(), prey), prey), 1.0F);
            }
            ZombieMind mind = ZombieMind.get(zombie);
            // Either the strength effect or a horde-call interest counts as the horde being
            // called; the flag is sticky, so one tick of either fails the test.
            called[0] |= zombie.m_21023_(MobEffects.f_19600_)
                    || (mind != null && mind.interest() == ZombieMind.Interest.HORDE_CALL);
        });

        h.m_177127_(60L, () -> {
            h.m_246336_(hit[0], "The Screamer never started to draw breath" + describe(h, screamer));
            h.m_246336_(!called[0], "The horde was called although the hit should have choked the scream"
                    + describe(h, zombie));
            h.m_246336_(screamer.getState() == ScreamerZombie.State.IDLE,
                    "The Screamer is stuck mid-scream: " + screamer.getState());
            h.m_177412_();
        });
    }

    /** Between screams the Screamer keeps its distance instead of walking in for a bite. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_screamer_keep_away", m_177042_ = 200)
    public static void screamerKeepsAwayBetweenScreams(GameTestHelper h) {
        setup(h);
        ScreamerZombie screamer = h.m_177168_(ModEntities.SCREAMER.get(), 6, 2, 8);
        Player prey = bait(h, 10, 8);
        screamer.m_6710_(prey);
        // Pushes the next scream 1000 ticks out, past the 80-tick check, so only the keep-away
        // behaviour is seen.
        screamer.nextScream = h.m_177100_().m_46467_() + 1000L; // not until the test is over

        h.m_177127_(80L, () -> {
            double dist = screamer.m_20270_(prey);
            h.m_246336_(dist >= 6.0, "Between screams the Screamer did not back off: "
                    + dist + " blocks" + describe(h, screamer));
            // Any damage to the player, even a single bite, fails this check.
            h.m_246336_(prey.m_21223_() >= prey.m_21233_(), "It went in to bite");
            h.m_177412_();
        });
    }

    // --- griefer -------------------------------------------------------------

    /** The Griefer lobs a fire bottle at a player in range but never targets a player who did not touch it. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_thief_no_fight", m_177042_ = 400)
    public static void grieferLobsABottleButNeverPicksAFight(GameTestHelper h) {
        setup(h);
        ServerPlayer player = realPlayer(h, 11, 8);
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 4, 2, 8);
        boolean[] fire = {false};
        boolean[] targeted = {false};
        h.m_177423_(() -> {
            // Fire anywhere within the counted area is taken as a thrown bottle; the flag stays
            // set once seen.
            fire[0] |= countIn(h, Blocks.f_50083_, 1, 4) > 0; // fire left by a bottle
            targeted[0] |= griefer.m_5448_() != null;
        });
        h.m_177127_(300L, () -> {
            leave(h, player);
            h.m_246336_(!targeted[0], "The Griefer went for a player that never touched it" + describe(h, griefer));
            h.m_246336_(fire[0], "The Griefer did not lob a fire bottle at a player in range" + describe(h, griefer));
            h.m_177412_();
        });
    }

    /** While a player stands by the chest the Griefer lies in wait; once the
     *  player has left, it robs the chest. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_thief_waits", m_177042_ = 1400)
    public static void grieferWaitsForThePlayerToLeaveTheChest(GameTestHelper h) {
        setup(h);
        lootChest(h, 12, 8, new ItemStack(Items.f_42415_, 3));
        ServerPlayer player = realPlayer(h, 12, 10);
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

        // At 300 ticks the Griefer must not have looted yet and must be lurking; only then is the
        // player moved away from the chest.
        h.m_177127_(300L, () -> {
            h.m_246336_(!griefer.hasLoot(), "The Griefer robbed a chest right under the player's nose" + describe(h, griefer));
            ZombieMind mind = ZombieMind.get(griefer);
            h.m_246336_(mind != null && mind.task == ZombieMind.Activity.LURK,
                    "The Griefer is not lying in wait" + describe(h, griefer));
            place(h, player, 2, 2); // away from the chest
        });
        h.m_177361_(() -> {
            // The loot must show up after tick 300, that is after the player left, and is checked
            // by the diamonds in the Griefer's main hand.
            h.m_246336_(h.m_177436_() > 300L && griefer.m_21205_().m_150930_(Items.f_42415_),
                    "The Griefer did not rob the chest once the player had left" + describe(h, griefer));
            leave(h, player);
        });
    }

    /** A player comes by while it is at the chest: the Griefer grabs the diamonds,
     *  leaves the chest standing, and runs. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_thief_caught", m_177042_ = 800)
    public static void grieferCaughtAtTheChestGrabsAndRuns(GameTestHelper h) {
        setup(h);
        BlockPos chest = lootChest(h, 11, 8, new ItemStack(Items.f_42415_, 3),
                new ItemStack(Items.f_42594_, 32));
        ServerPlayer player = realPlayer(h, 2, 2);
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 6, 2, 8);
        BlockPos chestAbs = h.m_177449_(chest);
        long[] reached = {-1};
        h.m_177423_(() -> {
            // Records the first tick the Griefer can reach into the chest; ten ticks later the
            // player is moved next to it, so it is caught at the chest.
            if (reached[0] < 0 && griefer.canReachInto(chestAbs)) {
                reached[0] = h.m_177436_();
            } else if (reached[0] >= 0 && h.m_177436_() == reached[0] + 10L) {
                place(h, player, 8, 8);
            }
        });
        h.m_177361_(() -> {
            // At least 12 ticks after the reach gives the player's arrival two ticks to take
            // effect.
            h.m_246336_(reached[0] >= 0 && h.m_177436_() > reached[0] + 12L,
                    "The Griefer never got to the chest" + describe(h, griefer));
            h.m_246336_(griefer.m_21205_().m_150930_(Items.f_42415_),
                    "Caught, the Griefer did not grab the diamonds" + describe(h, griefer));
            // The chest block must still be there, so being caught has to stop the Griefer from
            // breaking it.
            h.m_246336_(h.m_177232_(chest).m_60713_(Blocks.f_50087_),
                    "Caught, the Griefer still finished breaking the chest");
            h.m_246336_(griefer.isEscaping(), "Caught, the Griefer did not run" + describe(h, griefer));
            leave(h, player);
        });
    }

    /** The Griefer does not join a fight between a player and another zombie. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_thief_other_fight", m_177042_ = 300)
    public static void grieferStaysOutOfOtherZombiesFights(GameTestHelper h) {
        setup(h);
        ServerPlayer player = realPlayer(h, 7, 8);
        Zombie zombie = zombie(h, 8, 8);
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 4, 2, 12);
        boolean[] targeted = {false};
        h.m_177423_(() -> targeted[0] |= griefer.m_5448_() != null);
        // The player hits the other zombie at tick 5, starting a fight the Griefer must keep out
        // of.
        h.m_177127_(5L, () -> zombie.m_6469_(h.m_177100_().m_269111_().m_269075_(player), 1.0F));
        h.m_177127_(200L, () -> {
            leave(h, player);
            h.m_246336_(!targeted[0], "The Griefer joined another zombie's fight" + describe(h, griefer));
            h.m_177412_();
        });
    }

    /** Hit by a player, the Griefer throws smoke, runs, and does not come back for the player. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_thief_hit", m_177042_ = 400)
    public static void grieferHitThrowsSmokeAndRuns(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerPlayer player = realPlayer(h, 2, 8);
            GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

            h.m_177306_(5L, () -> {
                griefer.m_6469_(h.m_177100_().m_269111_().m_269075_(player), 1.0F);
                // The smoke cloud is searched for in the whole arena box, from (0,0,0) to
                // (16,12,16) in test coordinates.
                AABB arena = new AABB(h.m_177449_(new BlockPos(0, 0, 0)), h.m_177449_(new BlockPos(16, 12, 16)));
                h.m_246336_(!h.m_177100_().m_45976_(AreaEffectCloud.class, arena).isEmpty(),
                        "Hit, the Griefer threw no smoke");
                h.m_246336_(griefer.isEscaping(), "Hit, the Griefer is not running");
            });

            // The farthest the Griefer has been from the player so far.
            float[] farthest = {0};
            // Keeps the largest distance seen, so a Griefer that gets away and later comes closer
            // still passes the 105-tick check; the 205-tick check covers a return.
            h.m_177423_(() -> farthest[0] = Math.max(farthest[0], griefer.m_20270_(player)));
            h.m_177306_(105L, () -> h.m_246336_(farthest[0] >= 4,
                    "The Griefer did not get away: at most " + farthest[0] + " blocks" + describe(h, griefer)));

            h.m_177306_(125L, () -> {
                h.m_246336_(griefer.m_5448_() == null, "The Griefer still bears a grudge after getting away" + describe(h, griefer));
                ZombieMind mind = ZombieMind.get(griefer);
                // A Griefer with no mind passes; one with a mind must not be heading to where it
                // last saw the player.
                h.m_246336_(mind == null || mind.interest() != ZombieMind.Interest.LAST_SEEN,
                        "The Griefer is going back to where it last saw the player" + describe(h, griefer));
            });

            h.m_177306_(205L, () -> {
                leave(h, player);
                h.m_246336_(griefer.m_20270_(player) >= 4, "The Griefer came back to the player" + describe(h, griefer));
                h.m_177412_();
            });
        });
    }

    // --- helpers -------------------------------------------------------------

    /**
     * Places a fake {@link ServerPlayer} at (x, z) in the test, adds it to the
     * level and remembers it in {@link #TEST_PLAYERS}.
     */
    static ServerPlayer realPlayer(GameTestHelper h, int x, int z) {
        // Each call makes a fresh profile with a random UUID, so every test player is a separate
        // fake player.
        FakePlayer player = FakePlayerFactory.get(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "sz-test-player"));
        place(h, player, x, z);
        // Adding to the level is what lets the zombies see this player as a player in the world.
        h.m_177100_().m_8834_(player);
        // Every player made here is remembered in the list; nothing in this class ever removes one
        // from it.
        TEST_PLAYERS.add(player);
        return player;
    }

    /** Fake players added by the tests. */
    private static final List<ServerPlayer> TEST_PLAYERS = new ArrayList<>();

    static void track(ServerPlayer player) {
        TEST_PLAYERS.add(player);
    }

    private static void place(GameTestHelper h, ServerPlayer player, int x, int z) {
        // Centres the player on the block at height 2 of the test, facing yaw and pitch zero.
        Vec3 at = Vec3.m_82539_(h.m_177449_(new BlockPos(x, 2, z)));
        player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
    }

    /** Take a player out of the level, unless it is already gone. */
    static void leave(GameTestHelper h, ServerPlayer player) {
        // Discarding a player already removed is skipped, so calling this twice for one player is
        // harmless.
        if (!player.m_213877_()) player.m_284548_().m_143261_(player, Entity.RemovalReason.DISCARDED);
    }

    // --- blood moon waves -----------------------------------------------------

    /** The make-up of the blood moon waves on the first and third moon, and the
     *  blood moon days following the configured first day and interval. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_bm_schedule")
    public static void bloodMoonWavesFollowTheSchedule(GameTestHelper h) {
        setup(h);
        // Turns off smoothing of special spawns, so the wave counts below are exact numbers
        // instead of spread out over waves.
        SZConfig.testSmoothSpecials = false;
        // A fixed seed of 7 makes every compose call below draw the same sequence each run; the
        // calls share this one source, so reordering or adding a call changes what later waves
        // draw.
        RandomSource random = RandomSource.m_216335_(7L);

        // First moon, wave 1: 9 plain zombies, no warriors.
        List<BloodMoonWaves.Spawn> w1 = BloodMoonWaves.compose(1, 1, random);
        h.m_246336_(w1.size() == 9 && w1.stream().allMatch(s -> s.type() == EntityType.f_20501_ && s.role() != Role.WARRIOR),
                "Wave 1 should be 9 plain zombies and professionals: " + waveSummary(w1));
        // Wave 2: 11 plain zombies.
        List<BloodMoonWaves.Spawn> w2 = BloodMoonWaves.compose(1, 2, random);
        h.m_246336_(w2.size() == 11 && w2.stream().allMatch(s -> s.type() == EntityType.f_20501_),
                "Wave 2: " + waveSummary(w2));
        // Wave 3: a Screamer and a Spitter, no Butcher yet.
        List<BloodMoonWaves.Spawn> w3 = BloodMoonWaves.compose(1, 3, random);
        h.m_246336_(w3.size() == 13 && count(w3, ModEntities.SCREAMER.get()) == 1
                        && count(w3, ModEntities.SPITTER.get()) == 1
                        && count(w3, ModEntities.BUTCHER.get()) == 0,
                "Wave 3: " + waveSummary(w3));
        // Wave 4: a Butcher, a Griefer and a Marauder, no Bloater yet.
        List<BloodMoonWaves.Spawn> w4 = BloodMoonWaves.compose(1, 4, random);
        h.m_246336_(w4.size() == 18 && count(w4, ModEntities.BUTCHER.get()) == 1
                        && count(w4, ModEntities.GRIEFER.get()) == 1
                        && count(w4, ModEntities.MARAUDER.get()) == 1
                        && count(w4, ModEntities.BLOATER.get()) == 0,
                "Wave 4: " + waveSummary(w4));
        // Wave 5: a Bloater and a Sapper, no Brute yet.
        List<BloodMoonWaves.Spawn> w5 = BloodMoonWaves.compose(1, 5, random);
        h.m_246336_(w5.size() == 20 && count(w5, ModEntities.BLOATER.get()) == 1
                        && count(w5, ModEntities.SAPPER.get()) == 1
                        && count(w5, ModEntities.BRUTE.get()) == 0,
                "Wave 5: " + waveSummary(w5));
        // Later waves: one Brute.
        List<BloodMoonWaves.Spawn> w9 = BloodMoonWaves.compose(1, 9, random);
        // Wave 9 stands for every wave from 6 on: 23 spawns with a single Brute.
        h.m_246336_(w9.size() == 23 && count(w9, ModEntities.BRUTE.get()) == 1, "Wave 6 and on: " + waveSummary(w9));
        // Third moon, wave 1: a bigger wave with two Screamers.
        List<BloodMoonWaves.Spawn> third = BloodMoonWaves.compose(3, 1, random);
        h.m_246336_(third.size() == 17 && count(third, ModEntities.SCREAMER.get()) == 2,
                "Third moon, wave 1: " + waveSummary(third));
        // Third moon, wave 6: two Brutes.
        h.m_246336_(count(BloodMoonWaves.compose(3, 6, random), ModEntities.BRUTE.get()) == 2, "Third moon: two Brutes");

        // Days: the first blood moon on the configured first day, then every configured interval.
        ServerLevel level = h.m_177100_();
        // The blood moon days are checked against the configured values rather than fixed numbers,
        // so the assertion holds for whatever first day and interval the config carries.
        int first = (int) SZConfig.BLOOD_MOON_FIRST_DAY.get();
        // An interval below one is raised to one, so the day arithmetic below never steps by zero
        // or backwards; with an interval of one every day after the first is a blood moon, which
        // is why the next-day check is skipped then.
        int every = Math.max(1, (int) SZConfig.BLOOD_MOON_INTERVAL.get());
        h.m_246336_(BloodMoon.isBloodMoonDay(level, first)
                        && BloodMoon.isBloodMoonDay(level, first + every)
                        && BloodMoon.isBloodMoonDay(level, first + 2L * every)
                        && (first == 0 || !BloodMoon.isBloodMoonDay(level, first - 1))
                        && (every == 1 || !BloodMoon.isBloodMoonDay(level, first + 1)),
                "Not every " + every + "th night from day " + first);
        h.m_177412_();
    }

}
