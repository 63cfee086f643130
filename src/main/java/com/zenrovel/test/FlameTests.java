/*
 * Game tests for soul-fire braziers, blessed watch fires and pitch cauldrons, each run in the
 * "arena" template as a scripted sequence of timed steps. Every test calls setup, then puts its
 * body inside ZenroVelTests.whenLoaded, builds walls, fences, engines and held-still zombies with
 * the kit helpers in test-relative coordinates, and asserts on health, burn ticks, blessing counts
 * or container contents with failure messages that carry the observed values. Some tests set
 * static SZConfig test fields before their sequence, and others switch them partway through to
 * compare a default with its alternative. Several read static counters kept by
 * WatchFireBlockEntity, PitchPools and PitchCauldronBlockEntity, and the weather tests end the
 * rain again in their last step.
 */
package com.zenrovel.test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.ai.Scaffolding;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.goal.BruteRamGoal;
import com.zenrovel.event.ModDays;
import com.zenrovel.fort.PitchPools;
import com.zenrovel.fort.block.PitchCauldronBlockEntity;
import com.zenrovel.fort.block.WatchFireBlockEntity;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.Fright;
import com.zenrovel.hunter.SoulBrazier;
import com.zenrovel.hunter.SoulBurn;
import com.zenrovel.hunter.ThrownHolyWater;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.registry.ModEnchantments;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The soul brazier, the watch fire's blessing and the pitch cauldrons.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class FlameTests {
    private static final String ARENA = "arena";

    static void setup(GameTestHelper h) {
        // Every test below calls this as its first statement, before deferring the rest of its
        // body to whenLoaded.
        ZenroVelTests.setup(h);
    }

    // -- the brazier ----------------------------------------------------------------------------

    private static SoulBrazier brazierOn(GameTestHelper h, int x, int top, int z, float yaw) {
        // The wall-top block is converted from test-relative to world coordinates; the brazier is
        // then centred on it (+0.5 on x and z) and stood one block above it (+1.0 on y), so
        // relative (7, 6, 1) puts it over that block's centre on level 7.
        BlockPos wallTop = h.m_177449_(new BlockPos(x, top, z));
        SoulBrazier b = ModEntities.SOUL_BRAZIER.get().m_20615_(h.m_177100_());
        b.place(wallTop.m_123341_() + 0.5, wallTop.m_123342_() + 1.0, wallTop.m_123343_() + 0.5, yaw, null);
        // The entity is added to the level only after place has positioned and turned it.
        h.m_177100_().m_7967_(b);
        // Every brazier from this helper starts with a 16-item stack in rack slot 0, so callers
        // need not load it themselves.
        b.setRack(0, new ItemStack(Items.f_42049_, 16));
        return b;
    }

    /** A row of fences with gaps at the given x. */
    private static void fences(GameTestHelper h, int x0, int x1, int y, int z, int... gaps) {
        for (int x = x0; x <= x1; x++) {
            boolean gap = false;
            // A cell is a gap when its x equals any of the varargs; with no gaps the whole
            // inclusive run x0..x1 is fenced.
            for (int g : gaps) gap |= g == x;
            // Example: fences(h, 4, 11, 7, 1, 7) fills x 4 to 6 and 8 to 11 at y 7, z 1, leaving x
            // 7 open.
            if (!gap) h.m_177100_().m_46597_(h.m_177449_(new BlockPos(x, y, z)), Blocks.f_50132_.m_49966_());
        }
    }

    private static void rain(ServerLevel level) {
        // The third argument true makes it rain; tests that call this end the rain in their last
        // step with the same call, a large first value and both flags false.
        level.m_8606_(0, 6000, true, false);
    }

    private static boolean hurt(Zombie z, float health) {
        // Strictly below, so a zombie still at its spawn health counts as unhurt; callers pass the
        // health the zombie was spawned with.
        return z.m_21223_() < health;
    }

    /** The barrels tilt down far enough to burn a zombie at the very foot of the wall. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_1994_flame_foot", m_177042_ = 400)
    public static void brazierReachesTheWallFoot(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // A wall with a fenced parapet; the brazier stands behind the gap at x=7.
            FortTestKit.wall(h, 4, 11, 0, 1, 6);
            // The parapet is open only at x 7, the column the brazier stands in, so its barrels
            // fire through that gap.
            fences(h, 4, 11, 7, 1, 7);
            SoulBrazier b = brazierOn(h, 7, 6, 1, 0);
            Zombie foot = FortTestKit.still(h, EntityType.f_20501_, 7, 2, 100f);  // at the very foot
            // The offsets in these comments count from z 2: 6.0 − 2 = 4, 9.5 − 2 = 7.5 and 13.0 −
            // 2 = 11, all on the gap's centre line x 7.5.
            Zombie four = SiegeTestKit.still(h, EntityType.f_20501_, new Vec3(7.5, 2, 6.0), 100f); // 4 out
            Zombie seven = SiegeTestKit.still(h, EntityType.f_20501_, new Vec3(7.5, 2, 9.5), 100f); // 7.5 out
            Zombie far = SiegeTestKit.still(h, EntityType.f_20501_, new Vec3(7.5, 2, 13.0), 100f);  // 11 out, barrels don't reach

            // Each stage sets a pitch and then idles 40 ticks before checking the matching zombie;
            // three stages take 3 × 40 = 120 ticks, which the 130-tick burn outlasts.
            h.m_177425_().m_177562_(() -> {
                b.m_146926_(70f);
                b.burnFor(null, 130);
            }).m_177544_(40)
              .m_177562_(() -> {
                  // Checked first so a blocked barrel fails with its own message instead of
                  // showing up as a missed zombie.
                  h.m_246336_(b.barrelClear(), "The barrel over the parapet's gap is blocked");
                  // Lost health alone isn't enough; a positive SoulBurn.ticks ties the damage to
                  // the soul burn.
                  h.m_246336_(hurt(foot, 100f) && SoulBurn.ticks(foot) > 0,
                        "The zombie at the foot: health " + foot.m_21223_());
                  b.m_146926_(45f); // now it has to cover 4 blocks
              }).m_177544_(40)
              .m_177562_(() -> {
                  h.m_246336_(hurt(four, 100f), "The zombie 4 out: health " + four.m_21223_());
                  b.m_146926_(25f); // 7.5 blocks
              }).m_177544_(40)
              .m_177562_(() -> {
                  h.m_246336_(hurt(seven, 100f), "The zombie 7.5 out: health " + seven.m_21223_());
                  // The far zombie must be untouched on both counts: exactly its 100 spawn health
                  // and zero burn ticks.
                  h.m_246336_(far.m_21223_() == 100f && SoulBurn.ticks(far) == 0, "The zombie 11 out was burned");
                  // No fire block is left anywhere in the arena.
                  for (BlockPos p : BlockPos.m_121940_(h.m_177449_(new BlockPos(0, 2, 0)),
                          h.m_177449_(new BlockPos(15, 8, 15))))
                      h.m_246336_(!h.m_177100_().m_8055_(p).m_204336_(BlockTags.f_13076_), "A fire block at " + p);
              }).m_177543_();
        });
    }

    /** It burns on the wall top in front of it. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_1994_flame_top", m_177042_ = 200)
    public static void brazierStillBurnsTheWallTop(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            FortTestKit.wall(h, 4, 11, 0, 4, 4);
            SoulBrazier b = brazierOn(h, 7, 4, 1, 0);
            // The zombie stands on the wall top at z 3.0, close in front of the brazier.
            Zombie onTop = SiegeTestKit.still(h, EntityType.f_20501_, new Vec3(7.5, 5.0, 3.0), 100f);
            // The apex z must exceed the zombie's z, so the zombie stands nearer the brazier than
            // the barrels' mouths; the failure message prints both positions.
            h.m_246336_(b.apex().f_82481_ > onTop.m_20189_(), "The zombie is not behind the barrels' mouths: apex "
                  + b.apex() + ", zombie " + onTop.m_20182_());
            // A 40-tick burn; the check comes at 30 ticks, while it is still going.
            b.burnFor(null, 40);
            h.m_177425_().m_177544_(30)
              .m_177562_(() -> h.m_246336_(hurt(onTop, 100f) && SoulBurn.ticks(onTop) > 0,
                    "The zombie on the wall top in front: health " + onTop.m_21223_()))
              .m_177543_();
        });
    }

    /**
     * Drives a brazier and a plain ballista toward pitch 89 and checks that each stops at its own
     * limit, 70 for the brazier and 60 for the ballista.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_1994_flame_tilt", m_177042_ = 100)
    public static void brazierTiltsToSeventy(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            SoulBrazier b = SiegeTestKit.ballista(h, ModEntities.SOUL_BRAZIER.get(), 7, 1, 7, 0);
            Ballista plain = SiegeTestKit.ballista(h, ModEntities.BALLISTA.get(), 11, 1, 7, 0);
            // Twenty calls toward pitch 89 push each engine's pitch against its limit; the
            // assertions compare exactly with 70f and 60f, so the clamp must land on the limit
            // itself.
            for (int i = 0; i < 20; i++) {
                b.turnTowards(0, 89f);
                plain.turnTowards(0, 89f);
            }
            h.m_246336_(b.m_146909_() == 70f, "The brazier's tilt " + b.m_146909_());
            h.m_246336_(plain.m_146909_() == 60f, "The ballista's tilt " + plain.m_146909_()); // the ballista's limit is unchanged
            Vec3 m = b.muzzle(0);
            // At full downward tilt, the muzzle of barrel 0 must lie below both the trunnion and
            // the entity's own y.
            h.m_246336_(m.f_82480_ < b.trunnion().f_82480_ && m.f_82480_ < b.m_20186_(), "The muzzle " + m
                  + " is not below the trunnions " + b.trunnion());
            // Nothing here waits, so the test ends on the tick it started.
            h.m_177412_();
        });
    }

    /** By default soul fire burns but doesn't frighten. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_1994_flame_fright", m_177042_ = 200)
    public static void soulFireDoesNotFrighten(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            SoulBrazier b = SiegeTestKit.ballista(h, ModEntities.SOUL_BRAZIER.get(), 7, 1, 2, 0);
            b.setRack(0, new ItemStack(Items.f_42049_, 8));
            Zombie z = MastersTestKit.idleZombie(h, 7.5, 6.5, 200f);
            // Saved so the first check can require that, after 60 ticks of burning, the zombie has
            // moved less than one block and is still in reach.
            Vec3 start = z.m_20182_();
            // The 60-tick burn matches the 60-tick idle that follows, so the checks run just as it
            // ends.
            b.burnFor(null, 60);

            h.m_177425_().m_177544_(60)
              .m_177562_(() -> {
                  h.m_246336_(hurt(z, 200f) && SoulBurn.ticks(z) > 0, "Not burned: health " + z.m_21223_());
                  h.m_246336_(!Fright.is(z), "The zombie was frightened");
                  h.m_246336_(z.m_20182_().m_82554_(start) < 1.0 && b.inReach(z),
                        "The zombie left the cone: " + z.m_20182_().m_82554_(start));
                  // With brazierFright on, soul fire frightens.
                  SZConfig.testBrazierFright = Boolean.TRUE;
                  // A second 20-tick burn with the flag on; the sequence idles those 20 ticks and
                  // then requires Fright.is.
                  b.burnFor(null, 20);
              })
              .m_177544_(20)
              .m_177562_(() -> h.m_246336_(Fright.is(z), "brazierFright = true did not frighten"))
              .m_177543_();
        });
    }

    /** Soul fire keeps burning in the rain but water puts it out; with soulFireInRain off the rain does too. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_1994_flame_rain", m_177042_ = 300)
    public static void soulBurnKeepsBurningInRain(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The dry zombie stands in open air at x 7.5; the wet one stands at x 11.5, in the
            // cell filled with water next.
            Zombie z = SiegeTestKit.still(h, EntityType.f_20501_, new Vec3(7.5, 2, 7.5), 200f);
            Zombie wet = SiegeTestKit.still(h, EntityType.f_20501_, new Vec3(11.5, 2, 7.5), 200f);
            level.m_46597_(h.m_177449_(new BlockPos(11, 2, 7)), Blocks.f_49990_.m_49966_());
            // The four horizontal neighbours of the water cell are all set, enclosing it on every
            // side.
            for (Direction d : Direction.Plane.HORIZONTAL)
                level.m_46597_(h.m_177449_(new BlockPos(11, 2, 7).m_121945_(d)), Blocks.f_50058_.m_49966_());

            rain(level);
            // A one-element array lets a lambda record whether it rains at the dry zombie, since
            // lambdas capture only effectively final locals.
            boolean[] rains = new boolean[1];
            // Waits 40 ticks after the weather change, then samples the rain flag and sets both
            // zombies burning for 400 ticks.
            h.m_177425_().m_177544_(40)
              .m_177562_(() -> {
                  rains[0] = z.m_20071_();
                  SoulBurn.set(z, 400);
                  SoulBurn.set(wet, 400);
              })
              .m_177544_(40)
              .m_177562_(() -> {
                  h.m_246336_(!z.m_20072_(), "The dry zombie stands in water");
                  // The burn was set to 400 ticks only 40 ticks ago, so a zero here means
                  // something put it out, not that it ran down.
                  h.m_246336_(SoulBurn.ticks(z) > 0, "The rain put the soul fire out (raining there: " + rains[0] + ")");
                  // The wet zombie got the same 400 ticks, so reaching zero here means the water
                  // ended its burn.
                  h.m_246336_(SoulBurn.ticks(wet) == 0, "The water did not put the soul fire out");
                  // With soulFireInRain off, the rain puts soul fire out.
                  SZConfig.testSoulFireInRain = Boolean.FALSE;
              })
              .m_177544_(5)
              .m_177562_(() -> {
                  // If it wasn't raining at the dry zombie when sampled, this passes without
                  // testing the flag; otherwise five ticks with the flag false must have cleared
                  // the burn.
                  h.m_246336_(!rains[0] || SoulBurn.ticks(z) == 0, "soulFireInRain = false: still burning in the rain");
                  // Ends the rain: rain's call mirrored with a large first value and both flags
                  // off.
                  level.m_8606_(1000000, 0, false, false);
              })
              .m_177543_();
        });
    }

    /** The engineer sits at a brazier and burns a zombie within the cone's reach. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_1994_flame_engineer", m_177042_ = 1500)
    public static void engineerUsesTheConeReach(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            SiegeTestKit.on198(h);
            MercTestKit.on();
            MercTestKit.night(h);
            ServerPlayer player = MercTestKit.owner(h, 13, 2, 8, 8);
            Mercenary merc = MercTestKit.hire(h, player, MercKind.ENGINEER, MercTestKit.bed(h, 2, 12));
            // The test gives the engineer no order to use the brazier; the first waiting step
            // requires it to end up riding it.
            MercTestKit.place(h, merc, 2, 2, 5, MercMode.PATROL);

            SoulBrazier b = SiegeTestKit.ballista(h, ModEntities.SOUL_BRAZIER.get(), 8, 2, 3, 0);
            b.setRack(0, new ItemStack(Items.f_42049_, 16));
            Zombie zombie = SiegeTestKit.still(h, EntityType.f_20501_, new Vec3(8.5, 2, 13.0), 200f);
            // The zombie is beyond the old range around the bowl.
            double fromBowl = zombie.m_20182_().m_82520_(0, zombie.m_20206_() * 0.5, 0).m_82554_(b.bowl());
            // More than range + 1 puts the zombie clearly outside a sphere of the configured range
            // around the bowl, so a burn shows the cone reaches past that radius.
            h.m_246336_(fromBowl > SZConfig.huntersBrazierRange() + 1.0, "The zombie is within the old cone: " + fromBowl);

            // Waiting steps retry their assertion each tick until it holds or the 1500-tick limit
            // runs out.
            h.m_177425_().m_177552_(() -> {
                  h.m_246336_(merc.m_20202_() == b, "The engineer did not sit at the brazier");
              })
              .m_177552_(() -> h.m_246336_(hurt(zombie, 200f) && SoulBurn.ticks(zombie) > 0,
                    "The zombie was not burned yet"))
              .m_177562_(() -> {
                  // Once burned, the zombie must also pass inReach, so the hit counts as inside
                  // the cone; it is then removed.
                  h.m_246336_(b.inReach(zombie), "Burned out of the cone's reach");
                  zombie.m_146870_();
              })
              .m_177543_();
        });
    }

    // -- the watch fire -------------------------------------------------------------------------

    /**
     * Holy water and the Hallowing book bless a watch fire, one bottle per click; the lang files name
     * the fire in both languages.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_1994_flame_hallow", m_177042_ = 300)
    public static void watchFireHallowedByHolyWater(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            WatchFireBlockEntity fire = FortTestKit.brazier(h, 8, 8, 0);
            ServerPlayer player = ZenroVelTests.realPlayer(h, 6, 8);
            // The hand checks below depend on items being used up, so the player must not be in
            // creative mode.
            h.m_246336_(!player.m_150110_().f_35937_, "A creative test player");
            long day = ModDays.day(level);
            // No blessing, last blessed five days ago.
            fire.bless(0, day - 5);

            // One bottle of holy water.
            h.m_246336_(FortTestKit.useBlock(player, fire.m_58899_(), new ItemStack(ModItems.HOLY_WATER.get())).m_19077_(),
                    "A click with holy water did nothing");
            // One bottle must give exactly one blessing level, replace the old day − 5 stamp with
            // today's day, and leave the item the bottle returns in the hand.
            h.m_246336_(fire.blessing() == 1 && fire.blessedDay() == day
                            && player.m_21205_().m_150930_(Items.f_42590_),
                    "One bottle: blessing " + fire.blessing() + ", day " + fire.blessedDay()
                            + ", hand " + player.m_21205_());

            // The second bottle, a splash one, raises the blessing and the fire starts guarding.
            FortTestKit.useBlock(player, fire.m_58899_(), new ItemStack(ModItems.SPLASH_HOLY_WATER.get()));
            // The splash bottle leaves the hand empty, raises the blessing to 2 and makes the fire
            // guard.
            h.m_246336_(fire.blessing() == 2 && player.m_21205_().m_41619_() && fire.guarding(),
                    "Two bottles: blessing " + fire.blessing() + ", hand " + player.m_21205_());

            // A thrown splash bottle breaking 1.5 blocks off the fire.
            Vec3 at = Vec3.m_82539_(fire.m_58899_()).m_82520_(1.5, 1.5, 0);
            ThrownHolyWater bottle = new ThrownHolyWater(level, at.f_82479_, at.f_82480_, at.f_82481_);
            bottle.m_37446_(new ItemStack(ModItems.SPLASH_HOLY_WATER.get()));
            // Starting 1.5 blocks up and 1.5 along x from the fire, the bottle falls straight down
            // at 0.6 per tick, so it breaks beside the fire, not on it.
            bottle.m_20334_(0, -0.6, 0);
            level.m_7967_(bottle);

            // The book: a Hallowing II book on another fire.
            WatchFireBlockEntity other = FortTestKit.brazier(h, 4, 4, 1);
            // A Hallowing level 2 book, used on the second fire.
            ItemStack book = EnchantedBookItem.m_41161_(new EnchantmentInstance(ModEnchantments.HALLOWING.get(), 2));
            h.m_246336_(FortTestKit.useBlock(player, other.m_58899_(), book).m_19077_(), "A click with the book did nothing");
            // The book must leave blessing 2, an empty hand and today's day on that fire.
            h.m_246336_(other.blessing() == 2 && player.m_21205_().m_41619_() && other.blessedDay() == day,
                    "The book II on a I fire: " + other.blessing() + ", hand " + player.m_21205_());

            // The names: the item and the entity have the same name in each language.
            JsonObject ru = lang("ru_ru");
            JsonObject en = lang("en_us");
            // The item and entity keys must carry the same name in each language; the remaining
            // checks need two keys to exist and one value to start with the given words.
            h.m_246336_("Сторожевой костёр".equals(ru.get("item.zenrovel.brazier").getAsString())
                            && "Сторожевой костёр".equals(ru.get("entity.zenrovel.brazier").getAsString())
                            && "Watch Fire".equals(en.get("item.zenrovel.brazier").getAsString())
                            && "Watch Fire".equals(en.get("entity.zenrovel.brazier").getAsString())
                            && ru.has("zenrovel.brazier.hallow.hint") && en.has("zenrovel.brazier.hallowed")
                            && ru.get("zenrovel.brazier.fuel_only").getAsString().startsWith("Душевная жаровня"),
                    "The names: " + ru.get("item.zenrovel.brazier") + " / " + en.get("item.zenrovel.brazier"));

            // The first step waits until the thrown bottle reports itself gone, that is, broken.
            h.m_177425_().m_177552_(() -> {
                        h.m_246336_(bottle.m_213877_(), "The bottle has not broken yet");
                    })
                    .m_177562_(() -> {
                        // The splash must raise the first fire from 2 to 3, and the static
                        // testHallowed counter must show at least four hallowings.
                        h.m_246336_(fire.blessing() == 3 && WatchFireBlockEntity.testHallowed >= 4,
                                "The splash 1.5 off: blessing " + fire.blessing()
                                        + ", hallowings " + WatchFireBlockEntity.testHallowed);
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    private static JsonObject lang(String name) {
        // Reads the lang file from the classpath; a missing file gives a null stream, which the
        // InputStreamReader constructor rejects with a NullPointerException.
        try (InputStream in = FlameTests.class.getResourceAsStream("/assets/zenrovel/lang/" + name + ".json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            // Any read or parse failure becomes a GameTestAssertException, so the test fails
            // naming the file instead of with a bare error.
            throw new GameTestAssertException("No " + name + ".json: " + e);
        }
    }

    // -- the burning pitch ----------------------------------------------------------------------

    /**
     * Burning pitch in the rain: the pour hurts, and the burning pool goes on hurting.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_1994_flame_pitch", m_177042_ = 400)
    public static void pitchPourHurtsMoreInRain(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            FortTestKit.wall(h, 2, 14, 4, 5, 5);
            PitchCauldronBlockEntity pot = FortTestKit.pot(h, 8, 6, 5, Direction.SOUTH);
            Zombie z = MastersTestKit.idleZombie(h, 8.5, 7.5, 100f);

            // The pot is loaded with fill(1, 1) and testPitchBoil is set to 0 before the rain
            // starts.
            pot.fill(1, 1);
            SZConfig.testPitchBoil = 0;
            rain(level);

            // After 30 ticks the pot pours and its damage is read at once; the sequence then idles
            // for the configured pool lifetime, requires at least 30 total damage and at least 12
            // pool hits, and stops the rain.
            h.m_177425_().m_177544_(30).m_177562_(() -> {
                // The pour alone does the pitch damage once.
                h.m_246336_(pot.pour(null), "It did not pour");
                // Health lost right after pour(null) returns true, read before any pool tick can
                // add to it.
                float took = 100f - z.m_21223_();
                // The window 5.5 < took ≤ 6.0 accepts one hit of the configured 6 and rejects a
                // second one, which would reach about 12; fortPitchDamage must also be 6 for the
                // window to fit.
                h.m_246336_(took > 5.5f && took <= 6.0f && SZConfig.fortPitchDamage() == 6.0f,
                        "The pour alone took " + (100f - z.m_21223_()));
            }).m_177544_(SZConfig.fortPitchPoolTicks()).m_177562_(() -> {
                // The zombie stood in the burning pool for its whole life.
                h.m_246336_(100f - z.m_21223_() >= 30f && PitchPools.testPoolHurt >= 12,
                        "8 s in the burning pitch took " + (100f - z.m_21223_())
                                + " (strip blows " + PitchPools.testPoolHurt + ")");
                // Stop the rain.
                level.m_8606_(1_000_000, 0, false, false);
            }).m_177543_();
        });
    }

    /** The pot's loads by hand, what it gives back, its recipe, and the feed from a chest beside it. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_1994_flame_feed", m_177042_ = 400)
    public static void pitchLoadsAndChestFeed(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = ZenroVelTests.realPlayer(h, 1, 1);
            FortTestKit.wall(h, 2, 6, 4, 5, 5);
            PitchCauldronBlockEntity a = FortTestKit.pot(h, 3, 6, 5, Direction.SOUTH);

            // A honey bottle: the empty bottle goes back to the hand.
            FortTestKit.useBlock(player, a.m_58899_(), new ItemStack(Items.f_42787_));
            // A bottle must add 2 to honey and leave the empty bottle item in the hand.
            h.m_246336_(a.honey() == 2 && player.m_21205_().m_150930_(Items.f_42590_),
                    "A honey bottle gave " + a.honey());
            // A slime ball: only one of the stack is used.
            FortTestKit.useBlock(player, a.m_58899_(), new ItemStack(Items.f_42518_, 2));
            // One item from a stack of 2 adds 1, taking honey from 2 to 3 and leaving one in the
            // hand.
            h.m_246336_(a.honey() == 3 && player.m_21205_().m_41613_() == 1,
                    "A slime ball: honey " + a.honey());
            // A honeycomb: the hand is left empty.
            PitchCauldronBlockEntity b = FortTestKit.pot(h, 5, 6, 5, Direction.SOUTH);
            FortTestKit.useBlock(player, b.m_58899_(), new ItemStack(Items.f_42784_));
            // On a fresh pot this item adds 1 and leaves the hand empty.
            h.m_246336_(b.honey() == 1 && player.m_21205_().m_41619_(),
                    "A honeycomb gave " + b.honey());

            // What each pot gives back.
            List<ItemStack> backA = a.contents();
            List<ItemStack> backB = b.contents();
            // contents lists what each pot gives back, in order: pot a two single stacks, pot b
            // one.
            h.m_246336_(backA.size() == 2 && backA.get(0).m_150930_(Items.f_42787_) && backA.get(0).m_41613_() == 1
                            && backA.get(1).m_150930_(Items.f_42784_) && backA.get(1).m_41613_() == 1,
                    "Pot a gives back " + backA);
            h.m_246336_(backB.size() == 1 && backB.get(0).m_150930_(Items.f_42784_) && backB.get(0).m_41613_() == 1,
                    "Pot b gives back " + backB);

            // The recipe takes sticks, not iron.
            Recipe<?> recipe = level.m_7465_().m_44043_(new ResourceLocation("zenrovel", "pitch_pot")).orElse(null);
            // A failed assertion throws, so the loop below never reads a null recipe.
            h.m_246336_(recipe != null, "No pitch pot recipe");
            boolean sticks = false, iron = false;
            // Each flag turns true if any ingredient accepts the probe item; sticks must be
            // accepted and iron by none.
            for (Ingredient i : recipe.m_7527_()) {
                sticks |= i.test(new ItemStack(Items.f_42398_));
                iron |= i.test(new ItemStack(Items.f_42416_));
            }
            h.m_246336_(sticks && !iron, "The recipe: sticks " + sticks + ", iron " + iron);

            // A chest beside the pot feeds it.
            FortTestKit.wall(h, 9, 13, 4, 5, 5);
            PitchCauldronBlockEntity fed = FortTestKit.pot(h, 11, 6, 5, Direction.SOUTH);
            // The chest sits at x 12, right next to the fed pot at x 11.
            BlockPos chestAt = h.m_177449_(new BlockPos(12, 6, 5));
            level.m_46597_(chestAt, Blocks.f_50087_.m_49966_());
            ChestBlockEntity chest = (ChestBlockEntity) level.m_7702_(chestAt);
            chest.m_6836_(0, new ItemStack(Items.f_42787_, 2));
            // Stacks of 2 and 3, so taking one of each leaves 1 and 2, which the second step
            // checks.
            chest.m_6836_(1, new ItemStack(Items.f_42413_, 3));

            // A lever on the other side of the pot.
            BlockPos lever = new BlockPos(10, 6, 5);
            // The lever position stays test-relative: the level call converts it here, while the
            // helper's lever call later takes it as is.
            level.m_46597_(h.m_177449_(lever), Blocks.f_50164_.m_49966_()
                    .m_61124_(LeverBlock.f_53179_, AttachFace.FLOOR));

            // testPitchBoil is 5 for this run, not 0 as in the pour tests.
            SZConfig.testPitchBoil = 5;
            h.m_177425_().m_177552_(() -> {
                // Waits until the pot reports one load and the static feed counter is at least 1.
                h.m_246336_(fed.loads() == 1 && PitchCauldronBlockEntity.testFeeds >= 1,
                        "Not fed yet: honey " + fed.honey() + ", coal " + fed.coal());
            }).m_177562_(() -> {
                // One item taken from each stack; the empty bottle went into the chest.
                h.m_246336_(fed.honey() == 2 && chest.m_8020_(0).m_41613_() == 1 && chest.m_8020_(1).m_41613_() == 2
                                && MercTestKit.count(level, chestAt, Items.f_42590_) == 1,
                        "The chest after the feed: " + chest.m_8020_(0) + ", " + chest.m_8020_(1));
            }).m_177544_(10).m_177562_(() -> {
                // The lever pours the fed pot once.
                h.m_177421_(lever);
            }).m_177544_(4).m_177562_(() -> {
                // Exactly one pour is required after the lever, counted by the static testPours.
                h.m_246336_(PitchCauldronBlockEntity.testPours == 1,
                        "The lever after the feed: pours " + PitchCauldronBlockEntity.testPours);
                ZenroVelTests.leave(h, player);
            }).m_177543_();
        });
    }

    /**
     * A zombie in burning pitch can neither break nor build; a Brute there still breaks but at half
     * strength, and rams only half the blocks.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_1994_flame_stick", m_177042_ = 200)
    public static void zombiesInPitchCannotBreak(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            SZConfig.testRoles = false; // no roles
            FortTestKit.wall(h, 2, 14, 4, 5, 5);
            PitchCauldronBlockEntity pot = FortTestKit.pot(h, 8, 6, 5, Direction.SOUTH);
            Zombie in = MastersTestKit.idleZombie(h, 7.5, 7.5, 100f);   // on the pour's border
            Zombie out = MastersTestKit.idleZombie(h, 3.5, 10.5, 100f); // away from the pour
            // The Brute stands at x 9.5, near the pour, held still like the zombies.
            Mob brute = MastersTestKit.still(h.m_177173_(ModEntities.BRUTE.get(), new Vec3(9.5, 2, 7.5)));
            // A dirt block to break and an air cell to build in.
            BlockPos dirt = h.m_177449_(new BlockPos(12, 2, 12));
            level.m_46597_(dirt, Blocks.f_50493_.m_49966_());
            // Left as air, for Scaffolding.place to try to build in.
            BlockPos air = h.m_177449_(new BlockPos(12, 2, 10));

            // Before the pour: the zombie breaks dirt, the Brute rams all four blocks.
            h.m_246336_(BlockBreaker.canBreakQuick(in, level, dirt, level.m_8055_(dirt)), "A zombie cannot break dirt at all");
            // The Brute's break progress per tick before the pitch; later the value must be
            // exactly half of this, within 1e-6.
            float before = BlockBreaker.progressPerTick(brute, level, dirt, level.m_8055_(dirt));
            List<BlockPos> ram = List.of(new BlockPos(9, 2, 9), new BlockPos(9, 3, 9), new BlockPos(10, 2, 9), new BlockPos(10, 3, 9));
            // Before the pitch, rammed with a limit of 10 must return all four listed positions.
            h.m_246336_(BruteRamGoal.rammed(brute, ram, 10, false).size() == 4, "The ram before the pitch");

            pot.fill(1, 1);
            SZConfig.testPitchBoil = 0;
            // Three ticks in, the pot pours and every pitch check runs on that same step.
            h.m_177425_().m_177544_(3).m_177562_(() -> {
                h.m_246336_(pot.pour(null), "It did not pour");
                // Only the zombie on the pour's border may be inside the burning strip.
                h.m_246336_(PitchPools.inBurningPitch(in) && !PitchPools.inBurningPitch(out),
                        "The strip's index: in " + PitchPools.inBurningPitch(in) + ", out " + PitchPools.inBurningPitch(out));
                // The zombie in the pitch may neither break nor build.
                h.m_246336_(!BlockBreaker.canBreakQuick(in, level, dirt, level.m_8055_(dirt)), "A zombie in the pitch may break");
                // Scaffolding.place must refuse for the zombie stuck in the pitch.
                h.m_246336_(!Scaffolding.place(level, air, in), "A zombie in the pitch built");
                h.m_246336_(BlockBreaker.canBreakQuick(out, level, dirt, level.m_8055_(dirt)), "The zombie outside may not break");
                // The Brute still breaks, but at half strength.
                h.m_246336_(BlockBreaker.canBreakQuick(brute, level, dirt, level.m_8055_(dirt)), "The Brute in the pitch may not break");
                float now = BlockBreaker.progressPerTick(brute, level, dirt, level.m_8055_(dirt));
                h.m_246336_(Math.abs(now - before * 0.5f) < 1e-6f, "The Brute's blow in the pitch " + now + ", before " + before);
                List<BlockPos> half = BruteRamGoal.rammed(brute, ram, 10, false);
                // With the same arguments as before, only the two x 10 positions remain; the last
                // step then waits the pool lifetime plus 5 ticks, so the pitch has gone out when
                // the zombie is tested again.
                h.m_246336_(half.size() == 2 && half.stream().allMatch(p -> p.m_123341_() == 10), "The Brute's ram in the pitch: " + half);
            }).m_177544_(SZConfig.fortPitchPoolTicks() + 5)
              .m_177562_(() -> {
                  // The pitch went out: the zombie may break again.
                  h.m_246336_(!PitchPools.inBurningPitch(in) && BlockBreaker.canBreakQuick(in, level, dirt, level.m_8055_(dirt)),
                          "Still stuck after the pitch went out");
              })
              .m_177543_();
        });
    }

    /**
     * Engines on the wall's edge fill their parapet cells: a zombie pushed against them stays on the
     * wall top, while one at a real gap falls.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_1994_flame_parapet", m_177042_ = 200)
    public static void enginesOnTheWallEdgeLeaveNoHole(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            FortTestKit.wall(h, 2, 14, 2, 3, 6);
            // The parapet at y 7, z 3 runs from x 2 to 14 with gaps at x 5, 9 and 13: the brazier
            // and the pot stand in the first two, and the third stays empty as the real hole.
            fences(h, 2, 14, 7, 3, 5, 9, 13);
            SoulBrazier b = brazierOn(h, 5, 6, 3, 0);
            PitchCauldronBlockEntity pot = FortTestKit.pot(h, 9, 7, 3, Direction.SOUTH);
            Zombie byBrazier = MastersTestKit.idleZombie(h, 5.5, 2.5, 20f);
            Zombie byPot = MastersTestKit.idleZombie(h, 9.5, 2.5, 20f);
            // All three zombies stand at z 2.5 in front of their gap columns, with 20 health each.
            Zombie byHole = MastersTestKit.idleZombie(h, 13.5, 2.5, 20f);
            // Lift all three onto the wall top.
            for (Zombie z : new Zombie[]{byBrazier, byPot, byHole})
                z.m_6027_(z.m_20185_(), h.m_177449_(new BlockPos(0, 7, 0)).m_123342_(), z.m_20189_());
            int top = h.m_177449_(new BlockPos(0, 7, 0)).m_123342_();
            // The brazier must be collidable as an entity, and the pot's block must have a
            // non-empty collision shape; both are needed to fill their parapet cells.
            h.m_246336_(b.m_5829_()
                            && !h.m_177100_().m_8055_(pot.m_58899_()).m_60812_(h.m_177100_(), pot.m_58899_()).m_83281_(),
                    "The engines are not solid");

            // Getting off the brazier leaves the rider on the wall top beside it.
            Zombie rider = MastersTestKit.idleZombie(h, 5.5, 1.5, 20f);
            // The rider is moved onto the brazier's position before mounting it.
            rider.m_6027_(b.m_20185_(), b.m_20186_(), b.m_20189_());
            h.m_246336_(rider.m_7998_(b, true), "The rider could not get on the brazier");
            rider.m_8127_();
            BlockPos down = rider.m_20183_();
            // The landing block must be at wall-top height, at the world z of relative 2 just in
            // front of the engine row, and within one block of the brazier's x.
            h.m_246336_(down.m_123342_() == top && down.m_123343_() == h.m_177449_(new BlockPos(0, 0, 2)).m_123343_()
                            && Math.abs(down.m_123341_() - b.m_146903_()) <= 1,
                    "Got off the brazier at " + h.m_177452_(down));
            rider.m_146870_();

            h.m_177425_().m_177559_(40, () -> {
                // Push all three toward the parapet.
                for (Zombie z1 : new Zombie[]{byBrazier, byPot, byHole}) {
                    // After 40 ticks each zombie gets a z velocity of 0.25 toward the parapet,
                    // keeping its current vertical speed.
                    z1.m_20334_(0, z1.m_20184_().f_82480_, 0.25);
                    z1.f_19864_ = true;
                }
            }).m_177544_(20).m_177562_(() -> {
                // Within 20 ticks the zombie at the open hole must fall more than a block below
                // the top, which shows the push is strong enough.
                h.m_246336_(byHole.m_20186_() < top - 1.0,
                        "The push did not even drop the zombie at the real hole: y " + byHole.m_20186_());
                // The other two must stay within 0.01 of the top, held by the engine in their
                // cell.
                h.m_246336_(byBrazier.m_20186_() >= top - 0.01 && byPot.m_20186_() >= top - 0.01,
                        "Through an engine's cell: by the brazier y " + byBrazier.m_20186_() + ", by the pot y "
                                + byPot.m_20186_() + " (top " + top + ")");
                byHole.m_146870_();
            }).m_177543_();
        });
    }
}
