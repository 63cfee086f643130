/*
 * Game tests for how sleeping and daybreak interact with nest raids and village raids. Each test
 * sets the static SZConfig test switches at its start, builds its scene once the level has loaded,
 * and then either posts Forge bed and sleep-finished events directly or runs the time command. It
 * then checks the nest banks, the raid logs, the raid records and the entities left in the world.
 * The two bed and skip helpers go straight onto the event bus, so their effects can be checked on
 * the next line. The command tests instead chain steps that wait until a raid has left its bank.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CartDriver;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.nest.village.Cowboys;
import com.zenrovel.nest.village.Freed;
import com.zenrovel.nest.village.VillageBodies;
import com.zenrovel.nest.village.VillageRaid;
import com.zenrovel.nest.village.VillageRaids;
import com.zenrovel.nest.village.VillageRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.level.SleepFinishedTimeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests for the sleep guard: beds refused while a raid is out, and what a
 * skipped night or a clock set to day leaves standing near a player.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class SleepTests {

  /**
   * Template name shared by every test in this class.
   */
  private static final String ARENA = "arena";

  /**
   * Returns whatever result status the listeners left on the event, and fires no sleep of its own.
   * Null means no listener set a problem, which the tests read as the bed being accepted.
   * OTHER_PROBLEM is read as the raid guard refusing it.
   */
  private static @Nullable Player.BedSleepingProblem bed(ServerPlayer player, BlockPos bed) {
    PlayerSleepInBedEvent event = new PlayerSleepInBedEvent(player, Optional.of(bed));
    MinecraftForge.EVENT_BUS.post(event);
    return event.getResultStatus();
  }

  /**
   * Keeps only translatable messages whose key starts with "message.zenrovel.", in the order they
   * were said. Chat from elsewhere never enters the equality checks, and an empty input gives an
   * empty list.
   */
  private static List<String> lines(List<Component> said) {
    List<String> keys = new ArrayList<>();
    for (Component c : said) {
      if (c.m_214077_() instanceof TranslatableContents t && t.m_237508_().startsWith("message.zenrovel.")) {
        keys.add(t.m_237508_());
      }
    }
    return keys;
  }

  /** Posts the event Vanilla fires when a night is slept through, waking at the next day. */
  private static void nightSkipped(ServerLevel level) {
    // The wake time is the next multiple of 24000 above the current value, using integer division.
    // Example: from 30000, 30000 / 24000 = 1, so the new time is (1 + 1) * 24000 = 48000. From
    // 18000 it is 24000. The current value goes in as the event's third argument.
    MinecraftForge.EVENT_BUS.post(new SleepFinishedTimeEvent(level,
        (level.m_46468_() / 24000L + 1L) * 24000L, level.m_46468_()));
  }

  /**
   * Builds a COLD raid nest at the given offset through the kit, then adds two FORAGER sleepers
   * with the same item and a -1 argument each.
   */
  private static Nest raidNest(GameTestHelper h, int dx, int dz) {
    Nest n = RaidTestKit.raidNest(h, dx, dz, NestTemp.COLD);
    NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
    NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
    return n;
  }

  /**
   * Runs the bed event for the raid's owner in every raid stage and cart state. It then checks the
   * spawn point, a guest's bed, the guard switch, and a village raid through its stages and at a
   * distance.
   */
  @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_sleep_refused", m_177042_ = 100)
  public static void sleepIsRefusedWhileARaidIsOut(GameTestHelper h) {
    RaidTests.setup(h);
    RaidTestKit.arenaScale();
    SZConfig.testNestMaxLive = 0;
    SZConfig.testRaidMaxAlive = 0;
    // The near-camp rule is off and the guard is on, so any refusal seen here comes from the raid
    // sleep guard.
    SZConfig.testRaidNoSleepNearCamp = false;
    SZConfig.testRaidSleepGuard = true;

    ZenroVelTests.whenLoaded(h, () -> {
      ServerLevel level = h.m_177100_();

      Nest n = raidNest(h, 150, 0);
      RaidTestKit.Ear owner = RaidTestKit.ear(h, 3, 7);
      RaidTestKit.Ear guest = RaidTestKit.ear(h, 5, 7, false);
      RaidTestKit.bed(h, 3, 9);
      // The same relative spot as the bed placed above, turned into a level position, because the
      // event and the spawn-point check both take level positions.
      BlockPos bed = h.m_177449_(new BlockPos(3, 2, 9));

      // The target lists only the owner's UUID, so the guest standing two blocks away at 5,7 does
      // not own the raided base.
      Raid r = RaidTestKit.paperRaid(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[] {owner.m_20148_()}));

      // Every stage with and without a cart: MARCH, CAMP and ASSAULT refuse
      // the bed; the cart only picks the message while marching.
      for (RaidStage stage : RaidStage.values()) {
        // Each stage is paired with both PAPER and NONE, giving two rounds per stage.
        for (Raid.CartState cart : new Raid.CartState[] {Raid.CartState.PAPER, Raid.CartState.NONE}) {
          r.stage = stage;
          r.cart.state = cart;
          // Cleared each round so the message check sees only this round's lines.
          owner.said.clear();

          Player.BedSleepingProblem answer = bed(owner, bed);
          // Expected outcome: a refusal in MARCH, CAMP and ASSAULT, and the cart key only for
          // MARCH with PAPER. Example: MARCH with NONE gives the home key, CAMP with PAPER gives
          // the home key, and RETURN gives no refusal and an empty list.
          boolean refused = stage == RaidStage.MARCH || stage == RaidStage.CAMP || stage == RaidStage.ASSAULT;
          String key = stage == RaidStage.MARCH && cart == Raid.CartState.PAPER
              ? "message.zenrovel.raid.nosleep.cart"
              : "message.zenrovel.raid.nosleep.home";
          h.m_246336_(refused ? answer == Player.BedSleepingProblem.OTHER_PROBLEM : answer == null,
              stage + " (cart " + cart + "): the bed said " + answer);
          // The list must equal exactly one key, so a guard that speaks twice or with a second key
          // fails.
          h.m_246336_(lines(owner.said).equals(refused ? List.of(key) : List.of()),
              stage + " (cart " + cart + "): the player was told " + lines(owner.said));
        }
      }

      // Even refused, the bed sets the spawn point.
      h.m_246336_(bed.equals(owner.m_8961_()), "The refused bed did not set the spawn point: " + owner.m_8961_());

      // A guest is not refused: the raid is on somebody else's base.
      r.stage = RaidStage.ASSAULT;
      // The stage is ASSAULT, which refuses the owner, yet the guest must get null and hear
      // nothing.
      h.m_246336_(bed(guest, bed) == null && lines(guest.said).isEmpty(), "A guest's bed is refused for somebody else's base");

      // With the guard off, the bed is not refused.
      SZConfig.testRaidSleepGuard = false;
      // The raid is still in ASSAULT, so a null answer can only come from the switch being off.
      // The switch is turned back on straight after, because the village checks need it.
      h.m_246336_(bed(owner, bed) == null, "raids.noSleepWhileRaided off, and the bed refuses");
      SZConfig.testRaidSleepGuard = true;
      // RETURN did not refuse in the loop, so this raid no longer touches the village checks
      // below.
      r.stage = RaidStage.RETURN;

      // A village raid still mustering at its nest does not refuse the bed.
      VillageTestKit.arenaRaid(9);
      Nest vn = VillageTestKit.nest(h, -150, 1, 4);
      BlockPos bell = VillageTestKit.bell(h, 12, 8);
      VillageRegistry.Village v = VillageTestKit.village(h, bell, 3, 1, 0, 16);
      VillageRaid vr = VillageTestKit.start(h, vn, v);
      // The stage is checked in the same condition as the bed, so a raid that already left MUSTER
      // fails here too.
      h.m_246336_(vr.stage == VillageRaid.Stage.MUSTER && bed(guest, bed) == null,
          "A village raid mustering at its nest refuses the bed");

      // Riding out, at the village and riding home nearby, the bed is refused.
      vr.stage = VillageRaid.Stage.RIDE;
      // Cleared before each stage so each line check sees only that stage's message.
      guest.said.clear();
      h.m_246336_(bed(guest, bed) == Player.BedSleepingProblem.OTHER_PROBLEM
          && lines(guest.said).equals(List.of("message.zenrovel.raid.nosleep.village")),
          "A village raid on its way there: the bed said yes, or the line " + lines(guest.said));
      vr.stage = VillageRaid.Stage.RAID;
      guest.said.clear();
      h.m_246336_(bed(guest, bed) == Player.BedSleepingProblem.OTHER_PROBLEM
          && lines(guest.said).equals(List.of("message.zenrovel.raid.nosleep.village")),
          "A village raid at the village: the bed said yes, or the line " + lines(guest.said));

      // Ending the raid as DONE at its edge must move it to HOME. The guest has not moved, so the
      // bed is still expected to be refused. No message is checked for HOME.
      VillageRaids.testEnd(level, vn, VillageRaid.End.DONE, vr.edge);
      h.m_246336_(vr.stage == VillageRaid.Stage.HOME && bed(guest, bed) == Player.BedSleepingProblem.OTHER_PROBLEM,
          "A village raid on its way home next to him: the bed said yes");

      // 200 blocks off, the bed is not refused.
      Vec3 at = guest.m_20182_();
      // Only x changes, by 200. The raid is still in HOME, so distance alone must lift the
      // refusal.
      guest.m_6027_(at.f_82479_ + 200.0, at.f_82480_, at.f_82481_);
      h.m_246336_(bed(guest, bed) == null, "A village raid 200 blocks off refuses the bed");

      h.m_177412_();
    });
  }

  /**
   * A skipped night ends the raids, but a cart near a player is left
   * standing where it stood.
   */
  @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_sleep_cart", m_177042_ = 200)
  public static void aSkippedNightLeavesTheCartNearAPlayer(GameTestHelper h) {
    // Raids A and B are near the owner and C is 40 blocks off; the night is skipped once for A and
    // B, then again for C. The test contrasts what stays standing with what is removed.
    RaidTests.setup(h);
    RaidTestKit.arenaScale();
    SZConfig.testNestMaxLive = 0;
    SZConfig.testRaidMaxAlive = 0;
    SZConfig.testRaidSleepGuard = true;

    ZenroVelTests.whenLoaded(h, () -> {
      ServerLevel level = h.m_177100_();
      ServerPlayer owner = RaidTestKit.owner(h, 2, 2);

      // A. In camp, with a loaded cart and a raider near the player.
      Nest a = raidNest(h, 150, 0);
      Raid ra = RaidTestKit.inCamp(h, a, RaidTestKit.target(h, a, 2, 2, new UUID[] {owner.m_20148_()}));
      RaidTestKit.campAt(h, a, ra, 10, 4);
      RaidTestKit.holdCamp(ra);
      // Train, cart and driver are taken now so the checks after the skip look at the same
      // entities.
      CartHorse trainA = RaidTestKit.trainOut(h, a, ra, 9, 5, RaidTestKit.WEST);
      RaidCart cartA = trainA.cart();
      CartDriver driverA = cartA.driver();
      // Two items go in the cart, and both positions are recorded before the skip. The cart must
      // stay within 0.5 blocks right after it, and the horse within 0.5 blocks 40 ticks later.
      RaidTestKit.load(cartA, new ItemStack(Items.f_42415_, 2));
      Vec3 standsA = cartA.m_20182_();
      Vec3 horseA = trainA.m_20182_();
      // The raider is placed at relative 5,2,5, a few blocks from the owner at 2,2, and joins raid
      // A as a FIGHTER.
      Mob raider = RaidTestKit.member(h, a, ra, h.m_177168_(EntityType.f_20501_, 5, 2, 5), RaidRole.FIGHTER);

      // B. On the assault.
      Nest b = raidNest(h, -150, 0);
      Raid rb = RaidTestKit.inCamp(h, b, RaidTestKit.target(h, b, 2, 2, new UUID[] {owner.m_20148_()}));
      RaidTestKit.campAt(h, b, rb, 10, 9);
      // B is moved on from camp to ASSAULT, so the skip meets one camping raid and one assaulting
      // raid.
      RaidTestKit.assault(h, b, rb);
      RaidCart cartB = RaidTestKit.trainOut(h, b, rb, 6, 9, RaidTestKit.WEST).cart();

      // Without this check, a later failure could come from the far-player path instead of the
      // near one.
      h.m_246336_(RaidBodies.playerNear(level, ra) && RaidBodies.playerNear(level, rb), "The player is not near the raids");

      nightSkipped(level);

      // A and B: the raids end or turn back, but the carts stay.
      NestBank bankA = NestManager.bank(level, a);
      // The newest raid-log entry, or null when the log is empty.
      NestMemory.RaidLogEntry last = a.memory.raidLog.isEmpty() ? null : a.memory.raidLog.get(a.memory.raidLog.size() - 1);
      // A must be gone from its bank and logged with end SLEEP.
      h.m_246336_(bankA.raid == null && last != null && last.id() == ra.id && last.end() == RaidEnd.SLEEP,
          "A: the raid in camp is not over: " + last);
      // The cart must be alive, not removed, abandoned and no longer raid-owned, and within 0.5
      // blocks of where it stood. It must still hold both items, and the raid record must mark the
      // cart LOST.
      h.m_246336_(cartA.m_6084_() && !cartA.m_213877_() && cartA.isAbandoned() && !cartA.isRaids()
              && cartA.m_20182_().m_82554_(standsA) < 0.5 && RaidTestKit.inCart(cartA, Items.f_42415_) == 2
              && ra.cart.state == Raid.CartState.LOST,
          "A: the cart is not left where it stood, the player's, with his diamonds: alive " + cartA.m_6084_()
              + ", abandoned " + cartA.isAbandoned() + ", moved " + cartA.m_20182_().m_82554_(standsA)
              + ", diamonds " + RaidTestKit.inCart(cartA, Items.f_42415_) + ", " + ra.cart.state);
      // The driver must be alive and no longer riding.
      h.m_246336_(driverA != null && driverA.m_6084_() && !driverA.m_20159_(), "A: the driver did not jump off");
      h.m_246336_(raider.m_6084_() && !raider.m_213877_(), "A: the raider in the player's sight went to paper");

      NestBank bankB = NestManager.bank(level, b);
      // Unlike A, B stays in its bank, turned to RETREAT with end SLEEP. The message notes when it
      // finished instead.
      h.m_246336_(bankB.raid == rb && rb.stage == RaidStage.RETREAT && rb.end == RaidEnd.SLEEP,
          "B: the assault did not turn back: " + rb.stage + " " + rb.end + (bankB.raid == null ? " (finished)" : ""));
      h.m_246336_(cartB.m_6084_() && cartB.isAbandoned() && rb.cart.state == Raid.CartState.LOST,
          "B: the cart is not left: " + rb.cart.state);

      // C. In camp, but the player is 40 blocks off.
      Nest c = raidNest(h, 0, 150);
      Raid rc = RaidTestKit.inCamp(h, c, RaidTestKit.target(h, c, 2, 2, new UUID[] {owner.m_20148_()}));
      RaidTestKit.campAt(h, c, rc, 10, 14);
      RaidTestKit.holdCamp(rc);
      CartHorse trainC = RaidTestKit.trainOut(h, c, rc, 9, 13, RaidTestKit.WEST);
      RaidCart cartC = trainC.cart();
      // The owner moves 40 blocks along z after A and B have already been handled, so only C is
      // measured from the new spot.
      owner.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_() + 40.0);

      h.m_246336_(!RaidBodies.playerNear(level, rc), "The player 40 blocks off is near the raid");

      // The second skip finds A already out of its bank and B in RETREAT; this round is checked
      // only on C.
      nightSkipped(level);

      // C: finished, and its train goes to paper.
      NestBank bankC = NestManager.bank(level, c);
      NestMemory.RaidLogEntry lastC = c.memory.raidLog.isEmpty() ? null : c.memory.raidLog.get(c.memory.raidLog.size() - 1);
      h.m_246336_(bankC.raid == null && lastC != null && lastC.id() == rc.id && lastC.end() == RaidEnd.SLEEP,
          "C: the raid nobody is near is not finished: " + lastC);
      // Where A's cart stayed, C's horse and cart must both be removed, and the cart must not be
      // marked abandoned.
      h.m_246336_(trainC.m_213877_() && cartC.m_213877_() && !cartC.isAbandoned(), "C: its train did not go to paper");

      // 40 ticks on, the abandoned cart still stands on its horse with the diamonds.
      h.m_177425_().m_177544_(40).m_177562_(() -> h.m_246336_(
          cartA.m_6084_() && cartA.isAbandoned()
              && RaidTestKit.inCart(cartA, Items.f_42415_) == 2
              && trainA.m_20182_().m_82554_(horseA) < 0.5 && cartA.m_20202_() == trainA,
          "A: the abandoned cart did not stay where it stood with the diamonds: alive " + cartA.m_6084_()
              + ", removed " + cartA.m_146911_() + ", abandoned " + cartA.isAbandoned()
              + ", diamonds " + RaidTestKit.inCart(cartA, Items.f_42415_)
              + ", moved " + cartA.m_20182_().m_82554_(standsA)
              + " (" + standsA + " -> " + cartA.m_20182_() + ")"
              + ", its horse " + (cartA.m_20202_() != null ? cartA.m_20202_().m_20182_() : null)))
          .m_177543_();
    });
  }

  /**
   * Runs the command through the kit and requires its output to include the "commands.time.set"
   * key.
   */
  private static void timeSetDay(GameTestHelper h) {
    // Sets the clock the way a player would, by command.
    NestTestKit.CommandRun run = NestTestKit.command(h, "time set day");
    h.m_246336_(run.has("commands.time.set"), "/time set day did not run: " + run.said());
  }

  /**
   * As above, but the clock is set to day by command instead of a night
   * being skipped.
   */
  @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_jump_cart", m_177042_ = 200)
  public static void aTimeSetDayLeavesTheCartNearAPlayer(GameTestHelper h) {
    // Same scene as the skipped-night test, but C is built at the start, and the raids end at dawn
    // through the command instead of the posted event.
    RaidTests.setup(h);
    RaidTestKit.arenaScale();
    SZConfig.testNestMaxLive = 0;
    SZConfig.testRaidMaxAlive = 0;
    SZConfig.testRaidSleepGuard = true;

    ZenroVelTests.whenLoaded(h, () -> {
      ServerLevel level = h.m_177100_();
      // The clock is set to 18000 before any raid is built, so everything starts at night ahead of
      // the command.
      NestTestKit.time(h, 18000L);
      ServerPlayer owner = RaidTestKit.owner(h, 2, 2);

      Nest a = raidNest(h, 150, 0);
      Raid ra = RaidTestKit.inCamp(h, a, RaidTestKit.target(h, a, 2, 2, new UUID[] {owner.m_20148_()}));
      RaidTestKit.campAt(h, a, ra, 10, 4);
      RaidTestKit.holdCamp(ra);
      CartHorse trainA = RaidTestKit.trainOut(h, a, ra, 9, 5, RaidTestKit.WEST);
      RaidCart cartA = trainA.cart();
      CartDriver driverA = cartA.driver();
      RaidTestKit.load(cartA, new ItemStack(Items.f_42415_, 2));
      Vec3 standsA = cartA.m_20182_();
      Mob raider = RaidTestKit.member(h, a, ra, h.m_177168_(EntityType.f_20501_, 5, 2, 5), RaidRole.FIGHTER);

      Nest b = raidNest(h, -150, 0);
      Raid rb = RaidTestKit.inCamp(h, b, RaidTestKit.target(h, b, 2, 2, new UUID[] {owner.m_20148_()}));
      RaidTestKit.campAt(h, b, rb, 10, 9);
      RaidTestKit.assault(h, b, rb);
      RaidCart cartB = RaidTestKit.trainOut(h, b, rb, 6, 9, RaidTestKit.WEST).cart();

      Nest c = raidNest(h, 0, 150);
      Raid rc = RaidTestKit.inCamp(h, c, RaidTestKit.target(h, c, 2, 2, new UUID[] {owner.m_20148_()}));
      // C gets no camp spot and no train. The check below requires that no player counts as near
      // it.
      RaidTestKit.holdCamp(rc);

      h.m_246336_(RaidBodies.playerNear(level, ra) && RaidBodies.playerNear(level, rb)
          && !RaidBodies.playerNear(level, rc), "The player is not near A and B, or near C");

      NestBank bankA = NestManager.bank(level, a);
      NestBank bankB = NestManager.bank(level, b);
      NestBank bankC = NestManager.bank(level, c);

      // After two ticks all three raids must still be out before the clock is set.
      h.m_177425_().m_177544_(2)
          .m_177562_(() -> h.m_246336_(
              bankA.raid == ra && bankB.raid == rb && rb.stage == RaidStage.ASSAULT && bankC.raid == rc,
              "A raid ended before the clock was set: A " + bankA.raid + ", B " + rb.stage + ", C " + bankC.raid))
          .m_177562_(() -> timeSetDay(h))
          .m_177552_(() -> h.m_246336_(bankA.raid == null, "A is not over yet"))
          .m_177562_(() -> {
            NestMemory.RaidLogEntry last = a.memory.raidLog.isEmpty() ? null : a.memory.raidLog.get(a.memory.raidLog.size() - 1);
            h.m_246336_(last != null && last.id() == ra.id && last.end() == RaidEnd.DAWN,
                "A: the raid in camp did not end at dawn: " + last);
            // Here the cart may have moved up to 1.0 block, where the skipped-night test allows
            // 0.5.
            h.m_246336_(cartA.m_6084_() && !cartA.m_213877_() && cartA.isAbandoned() && !cartA.isRaids()
                    && cartA.m_20182_().m_82554_(standsA) < 1.0 && RaidTestKit.inCart(cartA, Items.f_42415_) == 2
                    && ra.cart.state == Raid.CartState.LOST,
                "A: the cart is not left where it stood, the player's, with his diamonds: alive " + cartA.m_6084_()
                    + ", removed " + cartA.m_146911_() + ", abandoned " + cartA.isAbandoned()
                    + ", moved " + cartA.m_20182_().m_82554_(standsA) + ", diamonds " + RaidTestKit.inCart(cartA, Items.f_42415_)
                    + ", " + ra.cart.state);
            h.m_246336_(driverA != null && driverA.m_6084_() && !driverA.m_20159_(), "A: the driver did not jump off");
            h.m_246336_(raider.m_6084_() && !raider.m_213877_(), "A: the raider in the player's sight went to paper");
            // At dawn B may still be retreating, or already finished.
            NestMemory.RaidLogEntry lastB = b.memory.raidLog.isEmpty() ? null : b.memory.raidLog.get(b.memory.raidLog.size() - 1);
            // B is accepted either still in its bank in RETREAT with end DAWN, or already logged
            // with end DAWN.
            h.m_246336_(bankB.raid == rb
                    ? rb.stage == RaidStage.RETREAT && rb.end == RaidEnd.DAWN
                    : lastB != null && lastB.id() == rb.id && lastB.end() == RaidEnd.DAWN,
                "B: the assault did not turn back at dawn: " + rb.stage + " " + rb.end);
            // B's cart must stay alive, not removed and abandoned, with the raid's cart state
            // LOST.
            h.m_246336_(cartB.m_6084_() && !cartB.m_213877_() && cartB.isAbandoned() && rb.cart.state == Raid.CartState.LOST,
                "B: the cart is not left: " + rb.cart.state + ", removed " + cartB.m_146911_());
          })
          .m_177552_(() -> h.m_246336_(bankC.raid == null, "C is not over yet"))
          .m_177562_(() -> {
            // C, with no player near, is finished at dawn; A's cart still stands.
            NestMemory.RaidLogEntry lastC = c.memory.raidLog.isEmpty() ? null : c.memory.raidLog.get(c.memory.raidLog.size() - 1);
            h.m_246336_(lastC != null && lastC.id() == rc.id && lastC.end() == RaidEnd.DAWN,
                "C: not finished at dawn: " + lastC);
            // Checked after C has ended, so A's cart must still stand with both items by then.
            h.m_246336_(cartA.m_6084_() && cartA.isAbandoned() && RaidTestKit.inCart(cartA, Items.f_42415_) == 2,
                "A: the abandoned cart is gone, or lost its diamonds");
          })
          .m_177543_();
    });
  }

  /**
   * Setting the clock to day frees the captives of a village raid near a
   * player, and the raid turns home.
   */
  @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_jump_captives", m_177042_ = 600)
  public static void aTimeSetDayFreesTheCaptivesNearAPlayer(GameTestHelper h) {
    // Same setup as the skipped-night captives test below, but dawn comes from the command, and
    // the results are checked in a separate step that waits for the raid to turn home.
    VillageTests.setup(h);
    SZConfig.testRaidSleepGuard = true;

    ZenroVelTests.whenLoaded(h, () -> {
      ServerLevel level = h.m_177100_();
      Nest n = VillageTestKit.cowboyNest(h, 1, 0);
      NestBank bank = NestManager.bank(level, n);
      BlockPos bell = VillageTestKit.bell(h, 12, 8);
      VillageRegistry.Village v = VillageTestKit.village(h, bell, 4, 2, 0, 16);

      // A player near the raid.
      RaidTestKit.ear(h, 8, 44, false);

      VillageRaid r = VillageTestKit.start(h, n, v);
      // One-element array so the later lambdas can read the cowboy the first step finds.
      CowboyZombie[] cowboy = new CowboyZombie[1];
      List<Villager> two = new ArrayList<>();

      h.m_177425_()
          .m_177552_(() -> cowboy[0] = mountedCowboy(h, r))
          .m_177562_(() -> {
            // Two villagers are tied at +1.5 and -1.5 from the bell. The raid's taken count must
            // then be exactly 2, with the raid in its RAID stage.
            two.add(VillageTestKit.tied(h, cowboy[0], bell, 1.5));
            two.add(VillageTestKit.tied(h, cowboy[0], bell, -1.5));
            h.m_246336_(r.taken == 2 && two.stream().allMatch(Captives::isCaptive) && r.stage == VillageRaid.Stage.RAID,
                "The two are not tied, or the raid is not at the village: " + r.stage);
            // Confirms the player placed earlier counts as near, so the command tests the
            // near-player path.
            h.m_246336_(VillageRaids.playerNearRaid(level, n, r), "The player is not near the raid");
            // Runs inside this step, after the preconditions, so no tick passes between the checks
            // and the command.
            timeSetDay(h);
          })
          // Wait until the raid turns home, or leaves the bank.
          .m_177552_(() -> h.m_246336_(r.stage == VillageRaid.Stage.HOME || bank.village != r, "The raid did not turn home yet"))
          .m_177562_(() -> {
            // The raid must still be in the bank, in HOME with end DAWN; a closed raid fails, and
            // the message says so.
            h.m_246336_(bank.village == r && r.stage == VillageRaid.Stage.HOME && r.end == VillageRaid.End.DAWN,
                "The raid was finished on paper, or did not turn home at dawn: " + r.stage + " " + r.end
                    + (bank.village == null ? " (closed)" : ""));
            for (Villager x : two) {
              // Each villager must be alive, not removed or leashed, no longer marked captive, and
              // listed as walking by its UUID.
              h.m_246336_(x.m_6084_() && !x.m_213877_() && !x.m_21523_() && !Captives.isCaptive(x) && Freed.walking(x.m_20148_()),
                  "A captive is not free where it stood, on its way home: leashed " + x.m_21523_() + ", marked " + Captives.isCaptive(x)
                      + ", walking " + Freed.walking(x.m_20148_()));
            }
            // The raid's count, its column and the bank's captives must all be empty.
            h.m_246336_(r.taken == 0 && r.column.isEmpty() && bank.captives.isEmpty(),
                "The raid still holds captives: taken " + r.taken + ", column " + r.column.size() + ", pen " + bank.captives.size());
            // The cowboy must still be alive and not removed, and hold no captives.
            h.m_246336_(cowboy[0].m_6084_() && !cowboy[0].m_213877_() && !cowboy[0].hasCaptives(),
                "The Cowboy went to paper before the player's eyes, or still has a rope");
          })
          .m_177543_();
    });
  }

  /**
   * Fetches the raid's live cowboy. Its check fails until the cowboy rides a mount that
   * Cowboys.isMount accepts, so the waiting step that calls it keeps retrying until then.
   */
  private static CowboyZombie mountedCowboy(GameTestHelper h, VillageRaid r) {
    CowboyZombie c = VillageTestKit.liveCowboy(h.m_177100_(), r);
    h.m_246336_(c != null && c.m_20159_() && Cowboys.isMount(c.m_20202_()),
        "(the Cowboy is not out on his horse yet)");
    return c;
  }

  /** A skipped night frees the captives of a village raid near a player too. */
  @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_sleep_captives", m_177042_ = 600)
  public static void aSkippedNightFreesTheCaptivesNearAPlayer(GameTestHelper h) {
    // The event is posted inside the same step as the tying, so the results are checked right
    // away, with no waiting step as in the command test.
    VillageTests.setup(h);
    SZConfig.testRaidSleepGuard = true;

    ZenroVelTests.whenLoaded(h, () -> {
      ServerLevel level = h.m_177100_();
      Nest n = VillageTestKit.cowboyNest(h, 1, 0);
      NestBank bank = NestManager.bank(level, n);
      BlockPos bell = VillageTestKit.bell(h, 12, 8);
      VillageRegistry.Village v = VillageTestKit.village(h, bell, 4, 2, 0, 16);
      RaidTestKit.ear(h, 8, 44, false);
      VillageRaid r = VillageTestKit.start(h, n, v);
      CowboyZombie[] cowboy = new CowboyZombie[1];
      List<Villager> two = new ArrayList<>();

      h.m_177425_()
          .m_177552_(() -> cowboy[0] = mountedCowboy(h, r))
          .m_177562_(() -> {
            two.add(VillageTestKit.tied(h, cowboy[0], bell, 1.5));
            two.add(VillageTestKit.tied(h, cowboy[0], bell, -1.5));
            h.m_246336_(r.taken == 2 && two.stream().allMatch(Captives::isCaptive), "The two are not tied");
            h.m_246336_(VillageRaids.playerNearRaid(level, n, r), "The player is not near the raid");
            // Posted only after both preconditions hold, so a failure below cannot come from a
            // raid that had no captives or no near player.
            nightSkipped(level);
            // The end must be SLEEP here, where the command test expects DAWN.
            h.m_246336_(bank.village == r && r.stage == VillageRaid.Stage.HOME && r.end == VillageRaid.End.SLEEP,
                "The raid was finished on paper, or did not turn home: " + r.stage + " " + r.end
                    + (bank.village == null ? " (closed)" : ""));
            for (Villager x : two) {
              h.m_246336_(x.m_6084_() && !x.m_213877_() && !x.m_21523_() && !Captives.isCaptive(x) && Freed.walking(x.m_20148_()),
                  "A captive is not free where it stood, on its way home: leashed " + x.m_21523_() + ", marked " + Captives.isCaptive(x)
                      + ", walking " + Freed.walking(x.m_20148_()));
            }
            h.m_246336_(r.taken == 0 && r.column.isEmpty() && bank.captives.isEmpty(),
                "The raid still holds captives: taken " + r.taken + ", column " + r.column.size() + ", pen " + bank.captives.size());
            // Besides being alive with no captives, the cowboy must still be among the raid's live
            // bodies.
            h.m_246336_(cowboy[0].m_6084_() && !cowboy[0].m_213877_() && !cowboy[0].hasCaptives()
                    && VillageBodies.live(level, r).contains(cowboy[0]),
                "The Cowboy went to paper before the player's eyes, or still has a rope");
          })
          .m_177543_();
    });
  }

}
