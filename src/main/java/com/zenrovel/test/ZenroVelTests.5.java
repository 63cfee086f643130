package com.zenrovel.test;
import com.mojang.authlib.GameProfile;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.Roles;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.entity.BloaterZombie;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.MeatHook;
import com.zenrovel.entity.Shooters;
import com.zenrovel.registry.ModEffects;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModTags;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The in-game test suite. The tests run in the "arena" template, so the coordinates here are
 * relative to that structure.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ZenroVelTests {

    /**
     * The players these tests created.
     */
    private static final List<ServerPlayer> TEST_PLAYERS = new ArrayList<>();

    /**
     * The pig is driven away every tick: while stunned it must stay put, once the stun wears off it
     * must move again, and it must not be stunned again right away.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_stun_mob", m_177042_ = 400)
    public static void aStunnedAnimalCannotMoveUntilItWearsOff(GameTestHelper h) {
        setup(h);
        SZConfig.testButcherStunChance = 1.0; // this test is about the stun, not the dice
        Pig pig = h.m_177168_(EntityType.f_20510_, 7, 2, 7);
        ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 5);
        butcher.m_6710_(pig);
        // Read the duration off the ability itself, so this test can grow with the tuning.
        int stun = ButcherZombie.stunTicks();

        long[] stunnedAt = {-1};
        Vec3[] held = {null};
        double[] movedWhileStunned = {0};
        Vec3[] freed = {null};
        boolean[] stunnedAgainTooSoon = {false};

        // Try to run the pig the whole time: far side of the arena, and re-fed its path every tick.
        Vec3 away = h.m_177227_(new Vec3(7.5, 2, 13.5));
        h.m_177423_(() -> {
            long now = h.m_177436_();
            // Nothing is measured until the stun lands; the tick it shows up becomes tick zero for
            // the timings below.
            if (stunnedAt[0] < 0) {
                if (StunnedEffect.isStunned(pig)) {
                    stunnedAt[0] = now;
                    // Later cleaver hits would knock the pig about and could restart the stun,
                    // which would spoil both the movement and the re-stun checks.
                    butcher.m_21557_(true); // no more hits from here on
                }
                return;
            }
            long in = now - stunnedAt[0];
            // The path is given again every tick, so a stun that only clears the path once would
            // still let the pig walk off.
            pig.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.2);
            // Sixteen ticks give the knockback from the hit time to settle before the held
            // position is taken.
            if (in == 16) {
                held[0] = pig.m_20182_(); // settled from the hit
            } else if (in > 16 && in < stun - 2) {
                movedWhileStunned[0] = Math.max(movedWhileStunned[0], pig.m_20182_().m_82554_(held[0]));
            } else if (in == stun + 5) {
                freed[0] = pig.m_20182_();
                // Five ticks after the stun ends the pig is free but should still be immune, so
                // this call must return false.
                stunnedAgainTooSoon[0] = StunnedEffect.stun(pig, stun); // expected to be refused
            }
        });

        h.m_177361_(() -> {
            h.m_246336_(stunnedAt[0] >= 0, "The cleaver did not stun the pig" + describe(h, butcher));
            h.m_246336_(freed[0] != null, "The stun has not worn off yet");
            h.m_246336_(movedWhileStunned[0] < 0.25, "The stunned pig still moved " + movedWhileStunned[0] + " blocks");
            h.m_277053_(stunnedAgainTooSoon[0], "Stunned again right after a stun");
            // More than 1.5 blocks since being freed shows that the movement speed was really put
            // back.
            h.m_246336_(pig.m_20182_().m_82554_(freed[0]) > 1.5, "The pig can't move after the stun wore off: " + pig.m_20182_().m_82554_(freed[0]) + " speed " + pig.m_21133_(Attributes.f_22279_));
        });
    }

    /**
     * A stunned player can neither walk nor swim, both speeds come back once the stun is removed,
     * and a player in creative mode cannot be stunned.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_stun_swim", m_177042_ = 100)
    public static void aStunnedPlayerCannotSwimOffEither(GameTestHelper h) {
        setup(h);
        ServerPlayer player = realPlayer(h, 7, 8);
        ServerPlayer creative = realPlayer(h, 9, 8);
        creative.m_143403_(GameType.CREATIVE);

        // Thirty ticks is far longer than this test, which reads the attributes in the same tick
        // and then removes the effect by hand.
        boolean stunned = StunnedEffect.stun(player, 30);
        double walk = player.m_21133_(Attributes.f_22279_);
        double swim = player.m_21133_(ForgeMod.SWIM_SPEED.get());
        player.m_21195_(ModEffects.STUNNED.get());
        double swimAfter = player.m_21133_(ForgeMod.SWIM_SPEED.get());

        boolean creativeStunned = StunnedEffect.stun(creative, 30);
        leave(h, player);
        leave(h, creative);

        h.m_246336_(stunned, "Could not stun the player");
        h.m_246336_(walk < 1e-6 && swim < 1e-6, "Stunned, the player can still walk (" + walk + ") or swim (" + swim + ")");
        // Swim speed must come back to exactly 1.0, so a modifier left behind by the stun fails
        // here.
        h.m_246336_(Math.abs(swimAfter - 1.0) < 1e-6, "The player swims at " + swimAfter + " after the stun");
        h.m_277053_(creativeStunned, "A player in creative mode was stunned");
        h.m_177412_();
    }

    // ---- MEAT HOOK ----

    /**
     * Watches one player against the Butcher's hook: when it was caught, how far the catch pushed
     * it away first, how close it was dragged in, when the hook let go and when the Butcher chopped it.
     * Distances while held are measured against where the Butcher stood at the catch.
     */
    private static final class HookWatch {
        private final ButcherZombie butcher;
        private final ServerPlayer player;
        private double lastDist = -1;
        private long caughtAt = -1;
        private Vec3 butcherAt;
        private double before;
        private double hop = Double.NEGATIVE_INFINITY;
        private double closest = Double.MAX_VALUE;
        private long letGoAt = -1;
        private long choppedAt = -1;

        HookWatch(ButcherZombie butcher, ServerPlayer player) {
            this.butcher = butcher;
            this.player = player;
        }

        void tick(GameTestHelper h) {
            long now = h.m_177436_();
            MeatHook hook = butcher.hook();
            boolean held = hook != null && hook.getHookedIn() == player;
            if (caughtAt < 0 && held) {
                caughtAt = now;
                butcherAt = butcher.m_20182_();
                // The distance from the tick before the catch, since this tick's position may
                // already show the pull.
                before = lastDist;
            }
            if (caughtAt >= 0) {
                // Distances are measured flat, ignoring height, from where the Butcher stood at
                // the catch, so a Butcher that walks or the player bobbing up and down does not
                // skew how far the player was dragged.
                double dist = flatDistance(player.m_20182_(), butcherAt);
                // Only the first two ticks after the catch count toward the hop, so the drag that
                // follows never reads as being knocked away.
                if (now - caughtAt <= 2) {
                    hop = Math.max(hop, dist - before);
                }
                if (letGoAt < 0 && !held) {
                    letGoAt = now;
                }
                // The closest approach keeps updating for ten ticks after the hook lets go, so
                // momentum left over from the drag still counts.
                if (letGoAt < 0 || now - letGoAt <= 10) {
                    closest = Math.min(closest, dist);
                }
                DamageSource last = player.m_21225_();
                // Only the first hit whose source is the Butcher is recorded; any later damage
                // leaves the chop time as it was.
                if (choppedAt < 0 && last != null && last.m_7640_() == butcher) {
                    choppedAt = now;
                }
            }
            // Updated last, so on the next tick it still holds this tick's distance as the
            // "before" value for a catch.
            lastDist = flatDistance(player.m_20182_(), butcher.m_20182_());
        }

        void assertDraggedIn(GameTestHelper h) {
            h.m_246336_(caughtAt >= 0, "The Butcher's hook has not caught the player" + describe(h, butcher));
            h.m_246336_(hop < 0.1, "The catch knocked the player " + String.format("%.2f", hop) + " away from the Butcher first");
            // Requires more than ten ticks since the let-go, so the closest-approach window above
            // has fully closed before the distances are judged.
            h.m_246336_(letGoAt >= 0 && h.m_177436_() - letGoAt > 10, "Still being dragged in");
            // The player must end up at least 5 blocks closer than at the catch and within 2.8
            // blocks, so a small tug or a far stop both fail.
            h.m_246336_(before - closest >= 5 && closest <= 2.8, "The hook did not drag the player in: from " + String.format("%.1f to %.1f", before, closest) + describe(h, butcher));
            // A floor of 1.2 blocks catches a drag that overshoots and pulls the player into the
            // Butcher's body.
            h.m_246336_(closest >= 1.2, "The player was dragged into the Butcher: " + String.format("%.2f", closest) + " from it");
            // The cleaver must land within ten ticks of the let-go; a late hit from ordinary
            // chasing does not count.
            h.m_246336_(choppedAt >= 0 && choppedAt - letGoAt <= 10, "No cleaver for the player dragged in (chopped at " + choppedAt + ", let go at " + letGoAt + ")" + describe(h, butcher));
        }

        private static double flatDistance(Vec3 a, Vec3 b) {
            return Math.sqrt(Mth.m_144952_(a.f_82479_ - b.f_82479_) + Mth.m_144952_(a.f_82481_ - b.f_82481_));
        }
    }

    /**
     * Counts the player's hurt cooldown down by one tick and puts it back at full health.
     */
    static void keepUp(ServerPlayer player) {
        // Lowering the cooldown by hand lets the next hit land instead of being ignored while the
        // player is still counted as just hurt.
        if (player.f_19802_ > 0) {
            player.f_19802_--;
        }
        // Healing to full keeps the player alive through a long test.
        player.m_21153_(player.m_21233_());
    }

    /**
     * Turns the player's body and head to the given yaw, looking straight ahead.
     */
    private static void face(ServerPlayer player, float yaw) {
        player.m_146922_(yaw);
        player.m_5616_(yaw);
        // The head yaw is set through its field as well, since the position of the head decides
        // which side counts as the back.
        player.f_20886_ = yaw;
        player.m_146926_(0f);
    }

    /**
     * A fake player that takes damage like a real one and has no spawn protection, placed at the
     * given spot and added to the level.
     */
    static ServerPlayer vulnerablePlayer(GameTestHelper h, int x, int z) {
        FakePlayer p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "sz-test-player")) {
            @Override
            public boolean m_6673_(DamageSource source) {
                return false; // a plain fake player is invulnerable to everything
            }
        };
        // Spawn protection is a private field, so it is switched off by reflection.
        try {
            // The field name is looked up as a string, so renaming it in the game makes this fail
            // with the exception below instead of quietly leaving the protection on.
            Field spawnProtection = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
            spawnProtection.setAccessible(true);
            spawnProtection.setInt(p, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't take the test player's spawn protection away", e);
        }
        place(h, p, x, z);
        // The player has to be added to the level, or mobs can't see it or target it.
        h.m_177100_().m_8834_(p);
        // Recorded so the players can be found again after the test.
        TEST_PLAYERS.add(p);
        return p;
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_weak_tag")
    public static void theBreakableBasicsAreInTheWeakTag(GameTestHelper h) {
        for (Block b : new Block[]{Blocks.f_50132_, Blocks.f_50154_, Blocks.f_50192_, Blocks.f_50058_,
                Blocks.f_50185_, Blocks.f_50214_, Blocks.f_50050_, Blocks.f_50217_}) {
            h.m_246336_(b.m_49966_().m_204336_(ModTags.WEAK), b + " is missing from zenrovel:weak");
        }
        h.m_177412_();
    }

    // ---- BUTCHER: hands only reach the breakable ----
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_hands_stone", m_177042_ = 6000)
    public static void butcherBreaksAStoneCellByHand(GameTestHelper h) {
        setup(h);
        cell(h, 11, 8, Blocks.f_50069_);
        Cow cow = h.m_177321_(EntityType.f_20557_, 11, 2, 8);
        ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 5, 2, 8);
        butcher.m_6710_(cow);
        h.m_177361_(() -> h.m_246336_(!cow.m_6084_(),
                "The Butcher did not break into the stone cell" + describe(h, butcher) + " stone left=" + countIn(h, Blocks.f_50069_, 2, 4)));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_hands_iron", m_177042_ = 700)
    public static void specialZombiesNeverBreakIron(GameTestHelper h) {
        setup(h);
        cell(h, 11, 8, Blocks.f_50075_);
        int iron = countIn(h, Blocks.f_50075_, 2, 4);
        Cow cow = h.m_177321_(EntityType.f_20557_, 11, 2, 8);
        ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 5, 2, 8);
        butcher.m_6710_(cow);
        h.m_177127_(600, () -> {
            h.m_246336_(countIn(h, Blocks.f_50075_, 2, 4) == iron, "The Butcher broke an iron block" + describe(h, butcher));
            h.m_177412_();
        });
    }

    // ---- MINER: needs the pickaxe ----

    /**
     * A zombie holding a pickaxe can break dirt and sand, and digs through a dirt cell to reach
     * the villager inside.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_miner_soil", m_177042_ = 1200)
    public static void minerDigsThroughDirt(GameTestHelper h) {
        setupRoles(h);
        cell(h, 11, 8, Blocks.f_50493_);
        Villager villager = h.m_177321_(EntityType.f_20492_, 11, 2, 8);
        // The miner is a plain zombie; only the pickaxe it holds sets its role.
        Zombie miner = zombieWith(h, 5, 8, new ItemStack(Items.f_42427_));
        miner.m_6710_(villager);
        h.m_246336_(Roles.canBreak(miner, Blocks.f_50493_.m_49966_()) && Roles.canBreak(miner, Blocks.f_49992_.m_49966_()),
                "A pickaxe can't dig dirt and sand");
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager), "The miner did not dig through the dirt" + describe(h, miner)));
    }

    // ---- GRIEFER: weapons ----

    /**
     * The dagger poisons, and a villager hit from behind takes at least 1.4 times the damage of
     * one hit from the front.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_dagger")
    public static void grieferDaggerPoisonsAndStabsInTheBack(GameTestHelper h) {
        setup(h);
        GrieferZombie griefer = h.m_177321_(ModEntities.GRIEFER.get(), 6, 2, 8);
        Villager facing = h.m_177321_(EntityType.f_20492_, 8, 2, 8);
        Villager turned = h.m_177321_(EntityType.f_20492_, 8, 2, 10);
        face(facing, 90f);  // facing west, toward the Griefer
        face(turned, -90f); // facing east, its back to the Griefer
        griefer.m_7327_(facing);
        griefer.m_7327_(turned);
        // Both villagers start at full health, so the health lost is the damage taken from one
        // hit.
        float front = facing.m_21233_() - facing.m_21223_();
        float back = turned.m_21233_() - turned.m_21223_();
        h.m_246336_(facing.m_21023_(MobEffects.f_19614_) && turned.m_21023_(MobEffects.f_19614_), "The dagger did not poison");
        // Front damage must be above zero, or a ratio against a zero front hit would pass without
        // proving anything.
        h.m_246336_(front > 0 && back >= front * 1.4f, "No stab in the back: front " + front + ", back " + back);
        h.m_177412_();
    }

    /**
     * With a player in range the Griefer throws fire bottles. Fire is looked for every tick, since
     * it may burn out before the test ends.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_bottle", m_177042_ = 400)
    public static void grieferThrowsFireBottles(GameTestHelper h) {
        setup(h);
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);
        ServerPlayer player = realPlayer(h, 11, 8); // something to throw at
        boolean[] fire = {false};
        // Checked and added up every tick, since fire that landed can burn out before the end.
        h.m_177423_(() -> fire[0] |= countIn(h, Blocks.f_50083_, 1, 4) > 0);
        h.m_177361_(() -> {
            h.m_246336_(fire[0], "No fire bottle landed" + describe(h, griefer));
            leave(h, player);
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_smoke")
    public static void grieferSmokeBombBlinds(GameTestHelper h) {
        setup(h);
        GrieferZombie griefer = h.m_177321_(ModEntities.GRIEFER.get(), 7, 2, 8);
        griefer.throwSmokeBomb();
        // Blocks 0 to 16 on each side and 0 to 12 up cover the whole arena template.
        AABB arena = new AABB(h.m_177449_(new BlockPos(0, 0, 0)), h.m_177449_(new BlockPos(16, 12, 16)));
        h.m_277053_(h.m_177100_().m_45976_(AreaEffectCloud.class, arena).isEmpty(), "No smoke cloud");
        h.m_246336_(griefer.m_21023_(MobEffects.f_19596_), "The Griefer did not sprint off");
        h.m_177412_();
    }

    /**
     * The Griefer raises the dagger before it stabs, so the first hit must not land before tick 5,
     * and it must poison.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_stab", m_177042_ = 300)
    public static void grieferStabsAfterRaisingTheDagger(GameTestHelper h) {
        setup(h);
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 6, 2, 8);
        Villager villager = h.m_177321_(EntityType.f_20492_, 7, 2, 8); // one block away
        griefer.pickFight(villager);
        long[] firstHit = {-1};
        h.m_177423_(() -> {
            // The first tick the villager falls below full health is when the first hit landed;
            // that tick is measured against the start of the test.
            if (firstHit[0] < 0 && villager.m_21223_() < villager.m_21233_()) {
                firstHit[0] = h.m_177436_();
            }
        });
        h.m_177361_(() -> {
            h.m_246336_(firstHit[0] >= 0 && villager.m_21023_(MobEffects.f_19614_), "The Griefer never stabbed" + describe(h, griefer));
            h.m_246336_(firstHit[0] >= 5, "The stab landed with no wind-up, at tick " + firstHit[0]);
        });
    }

    /**
     * Hitting with the dagger item poisons the target, and a Griefer stays right-handed even when
     * told to be left-handed.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_dagger_item")
    public static void theDaggerPoisonsAndTheGrieferIsRightHanded(GameTestHelper h) {
        setup(h);
        Villager villager = h.m_177321_(EntityType.f_20492_, 7, 2, 8);
        Zombie zombie = zombie(h, 5, 8); // the attacker argument
        ItemStack dagger = new ItemStack(ModItems.GRIEFER_DAGGER.get());
        // The zombie only fills the attacker argument; the item's hit effect is called directly,
        // with no real swing.
        dagger.m_41720_().m_7579_(dagger, villager, zombie);
        h.m_246336_(villager.m_21023_(MobEffects.f_19614_), "The dagger item did not poison");
        GrieferZombie griefer = h.m_177321_(ModEntities.GRIEFER.get(), 9, 2, 8);
        griefer.m_21559_(true); // try to make it left-handed
        h.m_246336_(griefer.m_5737_() == HumanoidArm.RIGHT, "A left-handed Griefer would hold its loot in the dagger hand");
        h.m_177412_();
    }

    // ---- BLOATER ----
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_bloater_arrows")
    public static void bloaterTakesHalfDamageFromArrows(GameTestHelper h) {
        setup(h);
        BloaterZombie bloater = h.m_177321_(ModEntities.BLOATER.get(), 7, 2, 8);
        Player shooter = bait(h, 12, 8);
        Zombie puncher = zombie(h, 5, 8);
        float before = bloater.m_21223_();
        bloater.m_6469_(h.m_177100_().m_269111_().m_269418_(new Arrow(h.m_177100_(), shooter), shooter), 10);
        float shot = before - bloater.m_21223_();
        // Without resetting the hurt cooldown, the punch in the same tick would be thrown away,
        // and the punch damage would read zero.
        bloater.f_19802_ = 0; // so the second hit in the same tick is not ignored
        float mid = bloater.m_21223_();
        bloater.m_6469_(h.m_177100_().m_269111_().m_269333_(puncher), 10);
        float punched = mid - bloater.m_21223_();
        // The punch has to do more than 9 of its 10 damage, so a punch that was cut down for some
        // other reason does not turn the ratio into a false pass.
        h.m_246336_(punched > 9 && Math.abs(shot / punched - 0.5f) < 0.01f,
                "An arrow should do half the damage of a punch: arrow " + shot + ", punch " + punched);
        h.m_246336_(bloater.m_21133_(Attributes.f_22278_) >= 1.0,
                "The Bloater can be knocked back");
        // Taking damage from an arrow also marks whoever shot it as a shooter.
        h.m_246336_(Shooters.isShooting(shooter), "Hurting it with an arrow did not count as shooting");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_bloater_burst", m_177042_ = 100)
    public static void bloaterBurstsIntoPoisonAndLittleZombies(GameTestHelper h) {
        setup(h);
        BloaterZombie bloater = h.m_177321_(ModEntities.BLOATER.get(), 7, 2, 8);
        bloater.m_6074_(); // dies -> burst
        h.m_177127_(5, () -> {
            AABB arena = new AABB(h.m_177449_(new BlockPos(0, 0, 0)), h.m_177449_(new BlockPos(16, 12, 16)));
            // Only clouds with a radius of about 3 count, so a smaller cloud is not taken for the
            // burst, and exactly one is allowed.
            h.m_246336_(h.m_177100_().m_6443_(AreaEffectCloud.class, arena, c -> c.m_19743_() >= 2.9F).size() == 1, "No poison cloud where it burst");
            // Only living baby zombies are counted, and the number has to fall inside the range
            // set in the config.
            int babies = h.m_177100_().m_6443_(Zombie.class, arena, z -> z.m_6162_() && z.m_6084_()).size();
            h.m_246336_(babies >= SZConfig.BLOATER_MIN_BABIES.get() && babies <= SZConfig.BLOATER_MAX_BABIES.get(), "Wrong number of little zombies: " + babies);
            h.m_246336_(bloater.m_213877_(), "The burst Bloater's body is still there");
            h.m_177412_();
        });
    }

}
