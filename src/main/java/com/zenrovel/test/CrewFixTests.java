package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.defence.WallBrace;
import com.zenrovel.fort.block.BearTrapBlock;
import com.zenrovel.fort.block.BearTrapBlockEntity;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.hunter.BoltPath;
import com.zenrovel.hunter.NetheriteBallista;
import com.zenrovel.merc.EngineerPosts;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.Sappers;
import com.zenrovel.merc.goal.EngineerGoal;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** The @GameTests of the crew fixes: the posting of an engineer, the unreachable ballista passed
 *  over, one engineer turning a crank, the sapper's own wares on the Blood Moon's evening, the
 *  converging aim of the netherite ballista, and the crew's texts. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class CrewFixTests {
  private static final String ARENA = "arena";

  static void setup(GameTestHelper h) {
    ZenroVelTests.setup(h);
    SiegeTestKit.on198(h);
    // Cleared so the crew fixes are active in every test of this class.
    SZConfig.testCrewFixesOff = false;
  }

  /** A stone wall, well inside the arena. */
  private static void wall(GameTestHelper h, int x0, int x1, int z, int top) {
    for (int x = x0; x <= x1; x++)
      for (int y = 2; y <= top; y++) h.m_177245_(new BlockPos(x, y, z), Blocks.f_50222_);
  }

  /** One ballista, set facing [yaw] at [top] above the base - never loaded. */
  private static <T extends Ballista> T engineOn(GameTestHelper h, EntityType<T> type, int x, int top,
      int z, float yaw) {
    BlockPos at = h.m_177449_(new BlockPos(x, top, z));
    T b = type.m_20615_(h.m_177100_());
    b.place(at.m_123341_() + 0.5, at.m_123342_() + 1, at.m_123343_() + 0.5, yaw, null);
    h.m_177100_().m_7967_(b);
    return b;
  }

  /** A click on him and then on a ballista posts the engineer: at dusk he mans his wall-top post,
   *  hits a foe, stays there all night, gets down after sunrise with a way to his bed, and a
   *  further click ends the post. */
  @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_crewfix_post", m_177042_ = 2400)
  public static void postedEngineerMansAWallTopBallistaAtDusk(GameTestHelper h) {
    // Time is set to daytime first, so the opening check can show he does not sit on his post
    // before dusk.
    setup(h); ZenroVelTests.whenLoaded(h, () -> {
      MercTestKit.on(); ServerLevel level = h.m_177100_(); level.m_8615_(33_000);
      ServerPlayer player = MercTestKit.owner(h, 13, 10, 8, 8);
      Mercenary merc = MercTestKit.hire(h, player, MercKind.ENGINEER, MercTestKit.bed(h, 2, 12));
      MercTestKit.place(h, merc, 8, 2, 8, MercMode.PATROL);
      wall(h, 5, 11, 4, 5);
      Ballista b = engineOn(h, ModEntities.BALLISTA.get(), 8, 5, 4, 180);
      BlockPos bed = merc.bed();
      b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 16));
      player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
      merc.m_6096_(player, InteractionHand.MAIN_HAND);
      h.m_246336_(EngineerPosts.picking(player) && merc.mode() != MercMode.PATROL,
          "The click on him started no pick: mode " + merc.mode());
      b.m_6096_(player, InteractionHand.MAIN_HAND);
      h.m_246336_(b.m_20148_().equals(merc.engineId()) && merc.mode() == MercMode.PATROL
          && !player.m_20159_(), "Not posted by the click on the ballista: post " + merc.engineId()
          + ", mode " + merc.mode() + ", seated " + player.m_20159_());
      // Single-element arrays let the sequence lambdas share and update the foe and the start
      // tick.
      Zombie[] foe = new Zombie[1]; long[] at = {0};
      h.m_177425_()
        // By day with no fight he does not sit on his post.
        .m_177559_(60, () -> h.m_246336_(!merc.m_20159_(), "He sat on his post by day with no fight"))
        .m_177562_(() -> { level.m_8615_(37_100); at[0] = h.m_177436_(); })
        .m_177552_(() -> h.m_246336_(merc.m_20202_() == b, "The posted engineer is not on his"
          + " wall-top ballista (at " + merc.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_))
          + ", label " + merc.task() + ", passed over " + EngineerGoal.skips + ")"))
        .m_177562_(() -> { h.m_246336_(h.m_177436_() - at[0] <= 500, "He took " + (h.m_177436_() - at[0])
          + " ticks to man it"); h.m_246336_(EngineerGoal.skips == 0, "He passed his reachable post over");
          // A foe outside, in front of his post.
          foe[0] = SiegeTestKit.still(h, EntityType.f_20501_, new Vec3(8.5, 2, 0.5), 200f); })
        .m_177559_(20, () -> {})
        .m_177562_(() -> h.m_246336_(merc.task() == 1, "His label at the ballista: " + merc.task()))
        .m_177552_(() -> h.m_246336_(foe[0].m_21223_() < 200f, "The foe outside was not hit"
          + " (shots " + EngineerGoal.shots + ")"))
        .m_177562_(() -> { foe[0].m_146870_();
          h.m_246336_(merc.m_20202_() == b, "He left his post after the foe"); })
        // The foe is gone, but it is still night: he stays on his post.
        .m_177559_(250, () -> h.m_246336_(merc.m_20202_() == b, "He got up at night with no foe:"
          + " his post is all night"))
        .m_177562_(() -> { level.m_8615_(48_500); at[0] = h.m_177436_(); })
        .m_177552_(() -> h.m_246336_(!merc.m_20159_(), "He still sits there after sunrise"))
        .m_177562_(() -> { h.m_246336_(h.m_177436_() - at[0] >= 150, "He got up " + (h.m_177436_() - at[0])
          + " ticks after sunrise");
          // Down off the wall, and with a way he can walk to his bed.
          double up = merc.m_20186_() - h.m_177449_(BlockPos.f_121853_).m_123342_();
          // The wall runs up to y 5 along z 4. Being under 2.5 above the base and more than 5
          // along z puts him on the ground on the inner side, not on the wall top.
          h.m_246336_(up < 2.5 && merc.m_20189_() - h.m_177449_(BlockPos.f_121853_).m_123343_() > 5,
            "He got up onto the wall top: at "
            + merc.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_))); })
        .m_177546_(10, () -> {
          // A path that reaches the bed proves where he got down still connects to it. A partial
          // path that ends short fails the check.
          Path way = merc.m_21573_().m_7864_(bed, 1);
          h.m_246336_(way != null && way.m_77403_(), "No way from where he got down to his bed: at "
            + merc.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)) + ", on ground " + merc.m_20096_()
            + (way == null ? ", no path" : ", path ends at " + way.m_77395_()));
          // And a click ends it.
          merc.m_6096_(player, InteractionHand.MAIN_HAND);
          h.m_246336_(merc.engineId() == null && merc.mode() == MercMode.PATROL,
            "The post was not ended: " + merc.engineId()); })
        .m_177543_();
    });
  }

  /** An engineer passes over a nearer ballista he cannot reach and mans the reachable one. */
  @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_crewfix_skip", m_177042_ = 1200)
  public static void unreachableEngineIsPassedOver(GameTestHelper h) {
    setup(h); ZenroVelTests.whenLoaded(h, () -> {
      MercTestKit.on(); MercTestKit.night(h); ServerLevel level = h.m_177100_();
      ServerPlayer player = MercTestKit.owner(h, 13, 2, 8, 8);
      Mercenary merc = MercTestKit.hire(h, player, MercKind.ENGINEER, MercTestKit.bed(h, 2, 12));
      MercTestKit.place(h, merc, 5, 2, 10, MercMode.PATROL);
      // A ballista high up, the nearer one.
      Ballista high = SiegeTestKit.ballista(h, ModEntities.BALLISTA.get(), 5, 8, 8, 0);
      high.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 16));
      // And a reachable ballista farther off.
      Ballista low = engineOn(h, ModEntities.BALLISTA.get(), 13, 1, 13, 0);
      low.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 16));
      // The skip only shows something if the unreachable ballista is the nearer one.
      h.m_246336_(merc.m_20280_(high) < merc.m_20280_(low), "The pillar's ballista is not the nearer one");
      // A fight at the base every tick; he must never sit on the high one.
      BlockPos base = h.m_177449_(new BlockPos(8, 2, 8));
      boolean[] noReach = {false};
      h.m_177423_(() -> {
        // A fight is reported at the base on every tick so the engineer keeps wanting to man a
        // ballista all test long.
        Mercenary.noteBaseFight(base, level.m_46467_());
        // Latched with |= because label 4 may show for only a tick before he moves on. A plain
        // check at the end could miss it.
        noReach[0] |= merc.task() == 4;
        h.m_246336_(merc.m_20202_() != high, "He sat on the pillar's ballista");
      });
      h.m_177425_()
        .m_177552_(() -> h.m_246336_(merc.m_20202_() == low, "He never manned the reachable ballista"
          + " (passed over " + EngineerGoal.skips + ", label " + merc.task() + ")"))
        .m_177562_(() -> h.m_246336_(EngineerGoal.skips >= 1 && noReach[0], "The pillar's ballista"
          + " was not passed over: " + EngineerGoal.skips + " (label seen " + noReach[0] + ")"))
        .m_177543_();
    });
  }

  /** Two engineers and a player firing one ballista: only one of them turns its crank, the other
   *  mans the free ballista. */
  @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_crewfix_crank", m_177042_ = 1500)
  public static void oneEngineerTurnsACrank(GameTestHelper h) {
    setup(h); ZenroVelTests.whenLoaded(h, () -> {
      MercTestKit.on(); MercTestKit.night(h); ServerLevel level = h.m_177100_();
      ServerPlayer player = MercTestKit.owner(h, 13, 2, 8, 8);
      Mercenary one = MercTestKit.hire(h, player, MercKind.ENGINEER, MercTestKit.bed(h, 2, 12));
      Mercenary two = MercTestKit.hire(h, player, MercKind.ENGINEER, MercTestKit.bed(h, 4, 12));
      MercTestKit.place(h, one, 6, 2, 9, MercMode.PATROL);
      MercTestKit.place(h, two, 7, 2, 9, MercMode.PATROL);
      // Two ballistas, both fed; the player sits on the first.
      Ballista a = engineOn(h, ModEntities.BALLISTA.get(), 6, 1, 5, 180);
      Ballista b = engineOn(h, ModEntities.BALLISTA.get(), 11, 1, 5, 180);
      a.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 64));
      b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 16));
      SiegeTestKit.seat(h, player, a);
      BlockPos next = h.m_177449_(new BlockPos(15, 2, 8));
      h.m_177423_(() -> {
        Mercenary.noteBaseFight(next, level.m_46467_());
        // The player fires whenever it is loaded, so a crank is always wanted.
        if (a.reload() == 0) a.fire(player);
        // Fails only when both engineers hold this ballista's id at once. One cranking and the
        // other elsewhere passes.
        h.m_246336_(!a.m_20148_().equals(one.cranking) || !a.m_20148_().equals(two.cranking),
          "Both engineers went to the one crank");
      });
      h.m_177425_()
        // One is on the free ballista, the other is turning - exactly one of them each.
        .m_177552_(() -> {
          Mercenary seated = b.engineer();
          // Whoever is not on the free ballista must be the one at the crank. If neither is seated
          // on it, cranker stays null and the check fails.
          Mercenary cranker = seated == one ? two : seated == two ? one : null;
          h.m_246336_(seated != null && cranker != null && a.crew() == cranker.m_19879_(),
            "Not one at the crank and one on the free ballista: seated " + (seated != null)
            + ", crew " + a.crew() + " (ids " + one.m_19879_() + ", " + two.m_19879_() + ")");
        })
        // And the free ballista's engineer stays on it.
        .m_177559_(40, () -> h.m_246336_(b.engineer() != null, "The free ballista's engineer left it"))
        .m_177543_();
    });
  }

  /** A sapper sets his own traps and braces besides the satchel's on the Blood Moon's evening,
   *  and takes them back into his satchel when they have stood long enough. */
  @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_crewfix_sapper", m_177042_ = 3000)
  public static void sapperSetsHisOwnOnABloodMoonEvening(GameTestHelper h) {
    setup(h); ZenroVelTests.whenLoaded(h, () -> {
      MercTestKit.on(); ServerLevel level = h.m_177100_();
      level.m_8615_(230_000);
      // A ring of wall round the base, with a doorway at x 8 on the z 12 side.
      for (int i = 4; i <= 12; i++) for (int y = 2; y <= 4; y++) {
        for (BlockPos p : new BlockPos[] { new BlockPos(i, y, 4), new BlockPos(i, y, 12),
            new BlockPos(4, y, i), new BlockPos(12, y, i) })
          if (p.m_123343_() != 12 || p.m_123341_() != 8 || y > 3) h.m_177245_(p, Blocks.f_50222_);
      }
      ServerPlayer player = MercTestKit.owner(h, 10, 6, 8, 8);
      BlockPos base = h.m_177449_(new BlockPos(8, 2, 8));
      // The sappers' test origin, well off the base.
      Sappers.testFrom = base.m_7918_(-30, 0, -30);
      Mercenary merc = MercTestKit.hire(h, player, MercKind.SAPPER, MercTestKit.bed(h, 10, 9));
      BlockPos chest = MercTestKit.chest(h, 9, 10, new ItemStack(Items.f_42406_, 16));
      // A trap and a brace in his satchel.
      merc.intoSatchel(new ItemStack(ModItems.BEAR_TRAP.get()));
      merc.intoSatchel(new ItemStack(ModItems.WALL_BRACE.get()));
      int own = SZConfig.mercsSapperOwnTraps(), ownBraces = SZConfig.mercsSapperOwnBraces();
      // The later counts assume two own traps and two own braces a night, so the test fails early
      // if the config gives other numbers.
      h.m_246336_(own == 2 && ownBraces == 2, "His own a night: " + own + " traps, " + ownBraces + " braces");
      AABB arena = new AABB(h.m_177449_(BlockPos.f_121853_)).m_82363_(16, 8, 16);
      int[] out = {0};
      h.m_177425_()
        .m_177552_(() -> h.m_246336_(merc.task() == 1049347,
          "His label: " + Integer.toHexString(merc.task())))
        // A plain night: no evening's work. Then on to the Blood Moon's evening.
        .m_177562_(() -> {
          h.m_246336_(Sappers.testEvenings == 0, "He worked on a plain night");
          level.m_8615_(251_200); merc.eatAt(chest); })
        // The Blood Moon's evening: his work, and its line to his owner.
        .m_177552_(() -> h.m_246336_(Sappers.testEvenings == 1,
          "No evening's work on the Blood Moon's evening"))
        .m_177562_(() -> {
          h.m_246336_("zenrovel.merc.sapper.set_moon".equals(Sappers.testLine)
            && Sappers.testTraps == 1 && Sappers.testBraces == 1,
            "His owner heard " + Sappers.testLine + " (" + Sappers.testTraps + " traps, "
            + Sappers.testBraces + " braces of the satchel)");
          level.m_8615_(230_000); })
        // All set: the satchel's trap and brace, and his own besides.
        .m_177552_(() -> h.m_246336_(merc.sapperJob == null && Sappers.testSet == Sappers.testOwnSet + 2
          && Sappers.testOwnSet >= 3,
          "Not set: " + Sappers.testSet + " (his own " + Sappers.testOwnSet + ")"))
        .m_177562_(() -> {
          List<BearTrapBlockEntity> traps = FortTestKit.traps(h).stream()
            .filter(t -> Sappers.his(t, merc.m_20148_())).toList();
          List<WallBrace> braces = level.m_6443_(WallBrace.class, arena, e -> Sappers.his(e, merc.m_20148_()));
          List<BearTrapBlockEntity> ownTraps = traps.stream().filter(Sappers::own).toList();
          List<WallBrace> ownBraceList = braces.stream().filter(Sappers::own).toList();
          // Every trap and brace of his is either the single satchel one or one of his own, and
          // his own on the ground must match the count he reports as set.
          h.m_246336_(traps.size() == 1 + ownTraps.size() && braces.size() == 1 + ownBraceList.size()
            && !ownTraps.isEmpty() && !ownBraceList.isEmpty()
            && ownTraps.size() + ownBraceList.size() == Sappers.testOwnSet,
            traps.size() + " traps (" + ownTraps.size() + " his own), "
            + braces.size() + " braces (" + ownBraceList.size() + " his own)");
          // The two own pieces removed by hand below give nothing back, so only the rest are
          // expected to return to the satchel at morning. With 3 own set, 1 should come back.
          out[0] = Sappers.testOwnSet - 2;
          h.m_246336_(merc.inSatchel(s -> !s.m_41619_()) == 0, "The satchel is not empty");
          // Picking up his own trap and knocking down his own brace give nothing and drop no item.
          BearTrapBlock.pickUp(level, ownTraps.get(0).m_58899_(), player);
          ownBraceList.get(0).knockDown();
          h.m_246336_(player.m_150109_().m_18947_(ModItems.BEAR_TRAP.get()) == 0,
            "The player got his own trap");
          h.m_246336_(level.m_6443_(ItemEntity.class, arena,
            e -> e.m_32055_().m_150930_(ModItems.WALL_BRACE.get())
              || e.m_32055_().m_150930_(ModItems.BEAR_TRAP.get())).isEmpty(),
            "His own brace dropped an item");
          // The rest of his own have stood long enough; by morning all go back into his satchel.
          for (Entity e : level.m_6443_(Entity.class, arena, Sappers::own))
            e.getPersistentData().m_128356_("SzSapperOwn", 10);
          for (BearTrapBlockEntity t : FortTestKit.traps(h))
            if (Sappers.own(t)) t.setSapper(t.sapper(), 10);
          level.m_8615_(264_500); })
        // Morning: all taken back, his own into the satchel with the rest.
        .m_177552_(() -> {
          h.m_246336_(merc.inSatchel(Sappers.TRAP) == 1 && merc.inSatchel(Sappers.BRACE) == 1
            && FortTestKit.traps(h).isEmpty() && level.m_6443_(WallBrace.class, arena, e -> true).isEmpty(),
            "Not all back: satchel " + merc.inSatchel(Sappers.TRAP) + " traps, "
            + merc.inSatchel(Sappers.BRACE) + " braces; out " + FortTestKit.traps(h).size() + " traps, "
            + level.m_6443_(WallBrace.class, arena, e -> true).size() + " braces"); })
        .m_177562_(() -> {
          h.m_246336_(Sappers.testOwnBack == out[0],
            "His own taken back: " + Sappers.testOwnBack + " of " + out[0]);
          h.m_246336_(merc.inSatchel(s -> !s.m_41619_()) == 2, "His own went into the satchel"); })
        .m_177543_();
    });
  }

  /** The netherite ballista aims at the crosshair's point rather than parallel to the look, its
   *  bolt lands there, and the dotted path starts past the muzzle and is evenly spaced. */
  @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_crewfix_converge", m_177042_ = 400)
  public static void convergingAimHitsTheCrosshairPoint(GameTestHelper h) {
    setup(h); ZenroVelTests.whenLoaded(h, () -> {
      ServerLevel level = h.m_177100_();
      Ballista.testDropAim = Boolean.FALSE;
      NetheriteBallista b = SiegeTestKit.ballista(h, ModEntities.NETHERITE_BALLISTA.get(), 3, 3, 3, 0);
      for (int y = 2; y <= 12; y++) for (int x = 0; x <= 6; x++)
        level.m_46597_(h.m_177449_(new BlockPos(x, y, 13)), Blocks.f_50069_.m_49966_()); // a 7-wide wall
      b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 4));
      ServerPlayer player = ZenroVelTests.realPlayer(h, 1, 1);
      SiegeTestKit.seat(h, player, b);
      // The player looks at a point on the wall, off to the side of and above his eye.
      Vec3 eye = player.m_146892_();
      // The target is 0.6 to the side of and 1.5 above the eye, on the wall face at z 13. This
      // makes a parallel aim from the offset muzzle land measurably away from it.
      Vec3 aimAt = new Vec3(eye.f_82479_ + 0.6, eye.f_82480_ + 1.5,
        h.m_177449_(new BlockPos(0, 0, 13)).m_123343_());
      Vec3 look = aimAt.m_82546_(eye);
      // 57.2957763671875 turns radians into degrees. Yaw uses atan2 of -x and z, and pitch is
      // negated so that looking up is a negative angle.
      player.m_146922_((float) (Mth.m_14136_(-look.f_82479_, look.f_82481_) * 57.2957763671875));
      player.m_146926_((float) (-Mth.m_14136_(look.f_82480_, look.m_165924_()) * 57.2957763671875));
      BallistaBolt[] shot = new BallistaBolt[1]; Vec3[] point = new Vec3[1];
      h.m_177425_()
        .m_177559_(20, () -> {})
        .m_177562_(() -> {
          // The crosshair's point is on the target, and the aim points at it within half a degree.
          point[0] = NetheriteBallista.crosshair(level, player, b, b.sightRange());
          // The crosshair ray must land within 0.2 of the chosen point, or every later check would
          // measure against the wrong target.
          h.m_246336_(point[0].m_82554_(aimAt) < 0.2, "The crosshair's point " + point[0]
            + ", not " + aimAt);
          Vec3 rail = b.m_20182_().m_82520_(0, 0.7, 0);
          Vec3 want = point[0].m_82546_(rail).m_82541_();
          // Clamped because rounding can push a dot product of unit vectors just past 1, and acos
          // would then return NaN.
          double off = Math.toDegrees(Math.acos(Mth.m_14008_(b.aim().m_82526_(want), -1, 1)));
          h.m_246336_(off < 0.5, "The aim is " + off + "° off the crosshair's point");
          // A parallel aim from the muzzle would miss the point.
          Vec3 parallel = Vec3.m_82498_(player.m_146909_(), player.m_146908_());
          // Starts the parallel shot from the same 0.9 muzzle offset as the real one, so only the
          // direction differs.
          Vec3 from = rail.m_82549_(parallel.m_82490_(0.9));
          BoltPath.Path old = BoltPath.simulate(level, from, parallel, b.boltSpeed(), 60);
          // If the parallel shot also landed near the point, the test could not tell converging
          // aim from parallel aim.
          h.m_246336_(old.end().m_82554_(point[0]) > 0.8, "The parallel aim would hit the point too: " + old.end());
          // The path's dots: the first 1.5 past the muzzle, then 1.75 apart, none in the landing's ring.
          Vec3 muzzle = rail.m_82549_(b.aim().m_82490_(0.9));
          BoltPath.Path path = BoltPath.simulate(level, muzzle, b.aim(), b.boltSpeed(), 60);
          List<Vec3> line = new ArrayList<>(); line.add(muzzle); line.addAll(path.points());
          // The first dot is 1.5 past the muzzle, the rest are 1.75 apart, at most 80 of them, and
          // none within 0.75 of the landing.
          List<Vec3> dots = BoltPath.along(line, 1.5, 1.75, 80, 0.75);
          double total = muzzle.m_82554_(path.end());
          h.m_246336_(path.block() && path.end().m_82554_(point[0]) < 0.5,
            "The path lands at " + path.end() + ", not at " + point[0]);
          // At least (total - 2.25) / 1.75 dots are required, where 2.25 is the first offset plus
          // the landing ring. With a total of 20 that is 10 dots.
          h.m_246336_(Math.abs(dots.get(0).m_82554_(muzzle) - 1.5) < 0.05
              && dots.size() >= (int) ((total - 2.25) / 1.75),
            dots.size() + " dots over " + total + " blocks, the first " + dots.get(0).m_82554_(muzzle) + " past the muzzle");
          for (int i = 1; i < dots.size(); i++) h.m_246336_(Math.abs(dots.get(i).m_82554_(dots.get(i - 1)) - 1.75) < 0.05,
            "Dots " + i + " apart " + dots.get(i).m_82554_(dots.get(i - 1)));
          // The last dot must keep clear of the ring around the landing, allowing a little
          // tolerance under 0.75.
          h.m_246336_(dots.get(dots.size() - 1).m_82554_(path.end()) >= 0.7, "A dot in the landing's ring");
          shot[0] = b.fire(player);
          h.m_246336_(shot[0] != null, "The ballista did not fire");
        })
        .m_177559_(30, () -> {})
        .m_177562_(() -> {
          // The bolt stuck at the crosshair's point.
          double miss = shot[0].m_20182_().m_82554_(point[0]);
          // A flying bolt is allowed a wider margin, 0.6, than the simulated path, which is
          // allowed 0.5.
          h.m_246336_(miss < 0.6, "The bolt stuck " + miss + " from the crosshair's point " + point[0]
            + " (at " + shot[0].m_20182_() + ")");
          shot[0].m_146870_(); player.m_8127_();
          // Replaces the wall placed above with air.
          for (int y = 2; y <= 12; y++) for (int x = 0; x <= 6; x++)
            level.m_46597_(h.m_177449_(new BlockPos(x, y, 13)), Blocks.f_50016_.m_49966_()); })
        .m_177543_();
    });
  }

  static final List<String> KEYS = List.of(
    "zenrovel.merc.engineer.pick", "zenrovel.merc.engineer.posted",
    "zenrovel.merc.engineer.unposted", "zenrovel.merc.engineer.too_far",
    "zenrovel.merc.engineer.no_reach", "zenrovel.merc.engineer.post_gone",
    "zenrovel.merc.task.1", "zenrovel.merc.task.2", "zenrovel.merc.task.3",
    "zenrovel.merc.task.4", "zenrovel.merc.task.sapper",
    "zenrovel.merc.sapper.set_moon",
    "zenrovel.merc.hire.hint.crossbowman", "zenrovel.merc.hire.hint.man_at_arms",
    "zenrovel.merc.hire.hint.medic", "zenrovel.merc.hire.hint.engineer",
    "zenrovel.merc.hire.hint.standard_bearer", "zenrovel.merc.hire.hint.sapper",
    "zenrovel.cmd.mercs.post", "zenrovel.cmd.mercs.no_post",
    "zenrovel.cmd.mercs.sapping", "zenrovel.help.tip.mercs.more",
    "zenrovel.merc.kind.engineer.desc", "zenrovel.merc.kind.sapper.desc");

  /** Every crew line is in both languages with the same placeholders. */
  @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_crewfix_texts", m_177042_ = 100)
  public static void crewTextsInBothLanguages(GameTestHelper h) {
    setup(h); ZenroVelTests.whenLoaded(h, () -> {
      Map<String, String> en = SecretTestKit.lang("en_us"), ru = SecretTestKit.lang("ru_ru");
      List<String> problems = new ArrayList<>();
      for (String key : KEYS) {
        String e = en.get(key), r = ru.get(key);
        // A missing or blank line is reported once and skipped, so placeholders() is never handed
        // a null.
        if (e == null || r == null || e.isBlank() || r.isBlank()) { problems.add("missing " + key); continue; }
        if (!placeholders(e).equals(placeholders(r)))
          problems.add("placeholders of " + key + ": " + placeholders(e) + " / " + placeholders(r));
      }
      // Every MercKind must have a hire hint, including any kind not listed in KEYS.
      for (MercKind kind : MercKind.values())
        if (!en.containsKey("zenrovel.merc.hire.hint." + kind.id())) problems.add("no hire hint for " + kind.id());
      // getOrDefault covers a missing key. The plain get that follows runs only when the first
      // contains() passed, so the key is present by then.
      if (!ru.getOrDefault("zenrovel.help.tip.mercs.more", "").contains("Закрепи")
        || !ru.get("zenrovel.help.tip.mercs.more").contains("Кровавой луной"))
        problems.add("the mercs tip does not tell of the post and the Blood Moon's evening");
      h.m_246336_(problems.isEmpty(), "Text problems: " + problems);
      h.m_177412_();
    });
  }

  /** The placeholder set of a pattern, positional and sequential both read as is. */
  private static List<String> placeholders(String text) {
    List<String> out = new ArrayList<>();
    // Captures an optional positional index and the conversion. A literal "%%" is matched only so
    // that it is skipped and can never be read as a placeholder.
    Matcher m = Pattern.compile("%(?:(\\d+)\\$)?([sd%])").matcher(text);
    int next = 1;
    while (m.find()) {
      if (m.group(2).equals("%")) continue;
      // A positional placeholder keeps its own index, and a sequential one takes the next counter
      // value. The counter is separate from positional indexes, so "%2$s %1$s" gives [1, 2], "%s
      // %d" gives [1, 2], and "%1$s %s" gives [1, 1].
      out.add(m.group(1) != null ? m.group(1) : String.valueOf(next++));
    }
    // Sorting makes the check ignore order, so a translation that reorders its positional
    // arguments still matches the English set.
    out.sort(null);
    return out;
  }
}
