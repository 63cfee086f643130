package com.zenrovel.nest.crow;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.ItemClaims;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.entity.Loot;
import com.zenrovel.entity.WaterRules;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.ModDays;
import com.zenrovel.event.TowerWatch;
import com.zenrovel.hunter.KeptBarrels;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.farm.Garden;
import com.zenrovel.nest.hq.WarMaps;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidLoot;
import com.zenrovel.nest.raid.RaidScouting;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModSounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The crow errands: sorties, raid escorts, the daily scout, the item snatchers and the crop-gleaning day crows. Each errand gets an
 * explicit end so a crow never wanders off with a fetched item.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class CrowDirector {
   public static final int AT = 10;
   public static final int SORTIE_MAX = 6;
   public static final int SORTIE_TICKS = 2400;
   public static final int REST_TICKS = 1200;
   public static final int DOWN_TICKS = 200;
   public static final int GIVE_UP = 600;
   public static final int SPAWNS = 2;
   public static final int ABOVE = 20;
   /** Closer arrival distances tried after the configured one, farthest first. */
   private static final int[] CLOSER = {40, 32, 24, 16};
   private static final double MOON_NEAR = 40;
   private static final double MOON_FAR = 56;
   private static final int MOON_TRIES = 4;
   public static final double CAMP_UP = 24.0D;
   public static final int RAID_STEP = 20;
   public static final double BASE_MARGIN = 16.0D;
   public static final double MEMBER_NEAR = 32.0D;
   public static final int SEND_TICKS = 100;
   public static final int LOAD_BACK = 600;
   private static int generation = 1;
   public static final long SCOUT_FROM = 1000L;
   public static final long SCOUT_TO = 11000L;
   public static final int SCOUT_TICKS = 900;
   public static final int SCOUT_SLACK = 1200;
   public static final int SCOUT_STALE_DAYS = 3;
   public static final double SCOUT_ARRIVE_UP = 24.0D;
   public static final double ARRIVE_UP = 16.0D;
   public static final int SNATCH_EVERY = 40;
   public static final int SNATCH_SCAN = 24;
   public static final int SNATCH_AGE = 40;
   public static final int SNATCH_COOLDOWN = 1200;
   public static final int SNATCHERS = 2;
   public static final int SNATCH_TICKS = 600;
   public static final int GLEANERS = 3;
   public static final int GLEAN_SCAN = 32;
   public static final int GLEAN_MIN = 4;
   public static final int GLEAN_RETRY = 600;
   public static final int GLEAN_TICKS = 1200;
   public static final int BASE_SCANS = 7;
   public static final long GLEAN_FROM = 2000L;
   public static final long GLEAN_TO = 11000L;
   public static final int GLEAN_SPAN = 7000;
   private static final Map<UUID, Long> SNATCH_REST = new HashMap<>();
   private static final Set<UUID> SCAN_FAULTED = new HashSet<>();
   private static final Map<Long, CrowRules.Visit> VISITS = new HashMap<>();
   /** Errand starts per job since the last reset. */
   public static final int[] STARTED = new int[CrowJob.values().length];

   private CrowDirector() {
   }

   /** The control pass for one nest's flock. True when the nest data changed. */
   public static boolean tick(ServerLevel level, Nest n, long t) {
      CrowSettings s = CrowSettings.get();
      if (!s.enabled()) {
         return false;
      }
      CrowFlock f = n.crows;
      boolean dirty = false;
      // crowGen only differs after testReset bumps the generation. Each nest then runs firstPass
      // once, on its first tick afterwards, before anything else reads its outings.
      if (n.crowGen != generation) {
         n.crowGen = generation;
         dirty = firstPass(level, n, t);
      }
      if (f.grewDay == -1L && n.stage >= 2) {
         dirty |= CrowFlock.first(n, ModDays.day(level), s);
      }
      dirty |= tree(level, n, t, s);
      if (!f.reports.isEmpty()) {
         dirty |= reports(level, n, t);
      }
      dirty |= gleaning(level, n, t, s);
      if (f.outs.isEmpty()) {
         return dirty;
      }
      // Iterates over a copy, because finished outings are removed from f.outs inside the loop.
      for (CrowOuting o : new ArrayList<>(f.outs)) {
         if (!o.done && o.job == CrowJob.SORTIE) {
            dirty |= sortie(level, n, o, t, s);
         } else if (!o.done && o.job.dayErrand()) {
            dirty |= errand(level, n, o, t, s);
         } else if (!o.done && o.job == CrowJob.RAID) {
            dirty |= raidOut(level, n, o, t, s);
         }
         // An outing is removed only when done, with no live bodies, and past its return time. Its
         // glean visit is forgotten with it.
         if (o.done && o.live == 0 && t >= o.back) {
            // Back home: the crows never spawned rejoin the home count.
            f.home = Math.min(CrowFlock.MAX_HOME, f.home + o.n);
            f.outs.remove(o);
            VISITS.remove(visitKey(n.id, o.id));
            dirty = true;
         }
      }
      return dirty;
   }

   /**
    * First pass after a reset: each outing is squared with the bodies that still exist, and loads whose carrier is gone are delivered.
    */
   private static boolean firstPass(ServerLevel level, Nest n, long now) {
      boolean dirty = false;
      for (CrowOuting o : n.crows.outs) {
         int bodies = CrowBodies.bodiesOf(n.id, o.id).size();
         boolean folded = false;
         // Bodies that no longer exist return to the unspawned count o.n, so o.n + o.live still
         // adds up to the outing's crows. With live 4 and 1 body left, live becomes 1 and n grows
         // by 3.
         if (o.live > bodies) {    // missing bodies go back on the unspawned count
            o.n += o.live - bodies;
            o.live = bodies;
            folded = true;
         }
         Iterator<CrowOuting.Carry> it = o.carry.iterator();
         while (it.hasNext()) {
            CrowOuting.Carry c = it.next();
            if (!CrowBodies.hasBody(c.body())) {
               CrowBodies.deliver(level, n, c.item(), now);
               it.remove();
               folded = true;
            }
         }
         // The runtime maps (visits, snatch rests) were cleared at the reset, so a day errand
         // still under way is ended instead of resumed. Only an outing still marked fresh is left
         // to run.
         if (!o.done && o.job.dayErrand() && !o.fresh) {
            o.done = true;
            folded = true;
         }
         // A folded or ended outing gets at least LOAD_BACK ticks before it can rejoin the home
         // count. That gives the recounted bodies time to land.
         if (folded && o.done) {
            o.back = Math.max(o.back, now + LOAD_BACK);
         }
         dirty |= folded;
      }
      return dirty;
   }

   /**
    * Sends the nearest ready flock on a sortie at the player. True when one took off.
    */
   public static boolean callFor(ServerLevel level, ServerPlayer player, long now) {
      CrowSettings s = CrowSettings.get();
      if (!s.enabled() || !s.dive() || level.m_46791_() == Difficulty.PEACEFUL) {
         return false;
      }
      if ((s.huntOnMoon() || !BloodMoon.isActive(overworld(level)))
            && CrowScare.scaredAt(level, player.m_20182_()) == null) {
         UUID uuid = player.m_20148_();
         int busy = TowerWatch.sortieNest(player);
         if (busy != 0) {
            Nest b = NestManager.byId(level, busy);
            if (b != null && b.isAlive() && !b.dissolved && sortieOf(b, uuid) != null) {
               return false;
            }
            // The recorded nest no longer has a live sortie at this player, so the claim is
            // cleared before a new one may start.
            TowerWatch.setSortieNest(uuid, 0);  // a stale claim: the sortie is gone
         }
         if (now < TowerWatch.restUntil(player)) {
            return false;
         }
         long day = ModDays.day(level);
         Nest best = null;
         // The search starts at the configured range squared. Only nests within range can win, and
         // a tie goes to the later nest in the list.
         double bestD = (double) s.range() * s.range();
         for (Nest n : NestManager.nests(level)) {
            CrowFlock f = n.crows;
            // Same gates as mayRun, except this one checks the rest time and not the day budget,
            // and also allows no second open sortie from the nest.
            if (n.state == NestState.ACTIVE && n.isAlive() && !n.dissolved && f.home >= 1
                  && !f.scattered(day, s) && now >= f.restUntil && f.outs.size() < CrowFlock.MAX_OUTS
                  && sortieOf(n, null) == null) {
               Vec3 home = CrowBodies.homeOf(n);
               double dx = home.f_82479_ - player.m_20185_();
               double dz = home.f_82481_ - player.m_20189_();
               double d = dx * dx + dz * dz;
               if (d <= bestD) {
                  best = n;
                  bestD = d;
               }
            }
         }
         if (best == null) {
            return false;
         }
         int size = Math.min(best.crows.home, SORTIE_MAX);
         CrowOuting o = best.crows.start(CrowJob.SORTIE, size, now);
         if (o == null) {
            return false;
         }
         o.size = size;
         o.target = uuid;
         o.at = player.m_20183_().m_121878_();
         // A negative flight time means it is derived from the distance.
         o.arrive = now + (s.flightTicks() >= 0 ? s.flightTicks() : Math.round(Math.max(0.0D, Math.sqrt(bestD) - s.arrive()) * 2.5D));
         takeOff(level, best, o);
         TowerWatch.setSortieNest(uuid, best.id);
         NestManager.data(level).m_77762_();
         return true;
      } else {
         return false;
      }
   }

   @Nullable
   public static CrowOuting sortieOf(Nest n, @Nullable UUID target) {
      for (CrowOuting o : n.crows.outs) {
         if (o.job == CrowJob.SORTIE && !o.done && (target == null || target.equals(o.target))) {
            return o;
         }
      }
      return null;
   }

   private static boolean sortie(ServerLevel level, Nest n, CrowOuting o, long now, CrowSettings s) {
      ServerPlayer target = o.target != null && level.m_46003_(o.target) instanceof ServerPlayer p ? p : null;
      // Ends when the target is gone or safe, the night is over, the target stayed under cover, or half the flock is spent.
      boolean end = target == null || !target.m_6084_() || target.m_5833_() || target.m_7500_() || !s.dive()
            || CrowScare.scaredAt(level, target.m_20182_()) != null
            || (!o.sent && (!TowerWatch.night(level) && !BloodMoon.isActive(level)
                  || now - Math.max(o.since, s.fixes() ? TowerWatch.lastExposed(target) : TowerWatch.lastOut(target)) >= DOWN_TICKS))
            || o.size > 0 && 2 * (o.size - o.n - o.live) >= o.size // half the flock gone
            || now - o.since >= SORTIE_TICKS || o.hollow && now - o.since >= GIVE_UP;
      if (end) {
         end(level, n, o, now, s, target);
         return true;
      }
      if (now >= o.arrive && o.n > 0) {
         int made = 0;
         for (int i = 0; i < SPAWNS && o.n > 0; i++) {
            Vec3 at = arrival(level, n, target, s);
            if (at == null) {
               // Leaving the loop without spawning keeps o.n intact. The remaining crows are tried
               // again on a later tick.
               break;  // no free spot: try again next tick
            }
            // Each extra body spawned in the same tick sits one block higher, so two crows never
            // share a spawn box.
            CrowEntity crow = CrowBodies.spawn(level, at.m_82520_(0.0D, i, 0.0D), o.job, n.id, o.id, o.target);
            if (crow == null) {
               break;
            }
            crow.setSent(o.sent);
            made++;
         }
         // When no body could be placed for GIVE_UP ticks after the arrival time, and none is out,
         // the outing ends rather than waiting forever.
         if (made == 0 && o.live == 0 && now - o.arrive >= GIVE_UP) {
            end(level, n, o, now, s, target);
            return true;
         }
         return made > 0;
      }
      return false;
   }

   /** A free spawn point above the player, approached from the nest. Null = nowhere right now. */
   @Nullable
   static Vec3 arrival(ServerLevel level, Nest n, ServerPlayer target, CrowSettings s) {
      return arrival(level, n, target.m_20182_(), ARRIVE_UP, s);
   }

   /** A free spawn point above a spot, approached from the nest's side. */
   @Nullable
   static Vec3 arrival(ServerLevel level, Nest n, Vec3 to, double up, CrowSettings s) {
      return arrivalFrom(level, to, CrowBodies.homeOf(n), up, s);
   }

   /** A free spawn point above a spot, approached from {@code from}: the configured distance first, then closer ones, then straight above. */
   @Nullable
   static Vec3 arrivalFrom(ServerLevel level, Vec3 to, Vec3 from, double up, CrowSettings s) {
      Vec3 dir = new Vec3(from.f_82479_ - to.f_82479_, 0, from.f_82481_ - to.f_82481_);
      // When the target stands on the nest's own column, the direction would be zero. South (+z)
      // is used instead.
      dir = dir.m_82556_() > 1.0E-4D ? dir.m_82541_() : new Vec3(0, 0, 1);
      double top = level.m_151558_() - 4.0D;
      int[] tries = new int[CLOSER.length + 1];
      int count = 0;
      // Closer distances are only added below the configured one. With arrive 30 the order is 30,
      // 24, 16; with arrive 48 it is 48, 40, 32, 24, 16. The array is sized for the configured
      // distance plus all four.
      tries[count++] = s.arrive();    // the configured distance is always tried first
      for (int d : CLOSER) {
         if (d < s.arrive()) {
            tries[count++] = d;
         }
      }
      for (int i = 0; i < count; i++) {
         double x = to.f_82479_ + dir.f_82479_ * tries[i];
         double z = to.f_82481_ + dir.f_82481_ * tries[i];
         int surface = CrowEntity.surface(level, x, z);
         // A surface of Integer.MIN_VALUE means the column has no usable surface, so that distance
         // is skipped.
         if (surface == Integer.MIN_VALUE) {
            continue;
         }
         // Height is at least `up` above the target and at least 8 above the local surface, and
         // never above the build top minus 4.
         Vec3 at = new Vec3(x, Math.min(Math.max(to.f_82480_ + up, surface + 8.0D), top), z);
         if (free(level, at, s)) {
            return at;
         }
      }
      Vec3 above = new Vec3(to.f_82479_, Math.min(to.f_82480_ + ABOVE, top), to.f_82481_);
      return free(level, above, s) ? above : null;
   }

   /** A spawn point in an entity-ticking chunk, within view of a real player, with room for a crow. */
   private static boolean free(ServerLevel level, Vec3 at, CrowSettings s) {
      // Spawning needs an entity-ticking chunk and a real player within view. Otherwise the body
      // would sit frozen or unseen.
      if (!NestAccess.entityTicking(level, BlockPos.m_274446_(at)) || !inView(level, at, s.view())) {
         return false;
      }
      AABB box = ModEntities.CROW.get().m_20680_().m_20384_(at.f_82479_, at.f_82480_, at.f_82481_);
      return level.m_45772_(box);
   }

   @Nullable
   public static Vec3 moonArrival(ServerLevel level, Vec3 to, RandomSource random, CrowSettings s) {
      double top = level.m_151558_() - 4.0D;
      for (int i = 0; i < MOON_TRIES; i++) {
         double angle = random.m_188500_() * Math.PI * 2.0D;
         // A random ring around the spot, scaled to the configured arrival distance.
         double d = s.arrive() * (MOON_NEAR + random.m_188500_() * (MOON_FAR - MOON_NEAR)) / 48.0D;
         double x = to.f_82479_ + Math.cos(angle) * d;
         double z = to.f_82481_ + Math.sin(angle) * d;
         int surface = CrowEntity.surface(level, x, z);
         if (surface == Integer.MIN_VALUE) {
            continue;
         }
         Vec3 at = new Vec3(x, Math.min(Math.max(to.f_82480_ + ARRIVE_UP, surface + 8.0D), top), z);
         if (free(level, at, s)) {
            return at;
         }
      }
      Vec3 above = new Vec3(to.f_82479_, Math.min(to.f_82480_ + ABOVE, top), to.f_82481_);
      return free(level, above, s) ? above : null;
   }

   /** Sends up to SORTIE_MAX of the nest's crows at the player right away. Null = nothing there to send. */
   @Nullable
   public static CrowOuting send(ServerLevel level, Nest n, ServerPlayer player, long now) {
      int size = Math.min(n.crows.home, SORTIE_MAX);
      CrowOuting o = size > 0 ? n.crows.start(CrowJob.SORTIE, size, now) : null;
      if (o == null) {
         return null;
      }
      o.size = size;
      o.target = player.m_20148_();
      o.at = player.m_20183_().m_121878_();
      o.arrive = now + SEND_TICKS;
      o.sent = true;
      takeOff(level, n, o);
      TowerWatch.setSortieNest(player.m_20148_(), n.id);
      NestManager.data(level).m_77762_();
      return o;
   }

   /**
    * Ends an outing: every body flies home, and a real sortie puts the flock and its target to rest.
    */
   static void end(ServerLevel level, Nest n, CrowOuting o, long now, CrowSettings s, @Nullable ServerPlayer target) {
      o.done = true;
      // Without a live target, the return time is measured from the outing's stored spot.
      Vec3 from = target != null ? target.m_20182_() : Vec3.m_82512_(BlockPos.m_122022_(o.at));
      // o.back only ever moves later, so a longer return set earlier is kept.
      o.back = Math.max(o.back, now + CrowBodies.eta(n, from, s));
      for (CrowEntity crow : CrowBodies.bodiesOf(n.id, o.id)) {
         crow.setJob(CrowJob.HOME);
      }
      // Only a real sortie rests the flock and the target for REST_TICKS. A hollow one spent
      // nothing and rests neither.
      if (o.job == CrowJob.SORTIE && !o.hollow) { // a hollow swarm spent nothing
         n.crows.restUntil = Math.max(n.crows.restUntil, now + REST_TICKS);
         restTarget(level, n, o, now);
      }
   }

   /**
    * Rests the sortie's target and drops their sortie claim if it is on this nest.
    */
   private static void restTarget(ServerLevel level, Nest n, CrowOuting o, long now) {
      if (o.target == null) {
         return;
      }
      TowerWatch.rest(o.target, now + REST_TICKS);
      // The claim is dropped only when it points at this nest, so a newer sortie from another nest
      // keeps its claim.
      if (level.m_46003_(o.target) instanceof ServerPlayer p && TowerWatch.sortieNest(p) == n.id) {
         TowerWatch.setSortieNest(o.target, 0);
      }
   }

   /** One peck landed (or missed) for a crow this nest owns: bookkeeping only. */
   public static void counted(ServerLevel level, CrowEntity crow, boolean hit) {
      counted(level, crow, hit, null);
   }

   /**
    * One peck landed (or missed). A raid crow's hit also counts toward the live raid's dives when the pecked player is out of reach or unknown.
    */
   public static void counted(ServerLevel level, CrowEntity crow, boolean hit, @Nullable ServerPlayer pecked) {
      if (crow.nestId() == 0) {
         return;
      }
      // Nest data lives on the overworld whichever dimension the crow is in. Without a server, the
      // given level is used.
      ServerLevel overworld = level.m_7654_() != null ? level.m_7654_().m_129783_() : level;
      Nest n = NestManager.byId(overworld, crow.nestId());
      if (n != null) {
         if (hit) {
            n.crows.stats.hits++;
            CrowOuting o = crow.job() == CrowJob.RAID ? n.crows.outing(crow.outing()) : null;
            NestBank bank = o != null ? NestManager.bank(overworld, n) : null;
            // A hit counts for the raid only when the outing belongs to the raid currently held in
            // the bank. A stale outing id is ignored.
            if (bank != null && bank.raid != null && bank.raid.id == o.raid) {
               o.hits++;
               // A pecked player out of reach, or an unknown one, also adds a dive to the raid.
               if (pecked == null || TowerWatch.outOfReach(pecked)) {
                  bank.raid.dives++;
                  bank.m_77762_();
               }
            }
         } else {
            n.crows.stats.dives++;
         }
         NestManager.data(overworld).m_77762_();
      }
   }

   /**
    * The tree's throttled life: the tree and garden checks, the roost alarm, keeping roosting bodies on their own perches and spawning missing roosters near a player.
    */
   private static boolean tree(ServerLevel level, Nest n, long t, CrowSettings s) {
      CrowFlock f = n.crows;
      CrowFlock.Tree tree = f.tree;
      List<CrowEntity> roost = roosting(n);
      if (tree.pos == null) {                // no tree: nothing may roost
         roost.forEach(CrowDirector::flyOff);
         return false;
      }
      boolean dirty = false;
      Vec3 centre = CrowTree.centre(tree);
      // Checks run more often with a player near; a cold nest skips the tree check.
      boolean near = NestManager.playerWithin(level, centre, 64.0D, true);
      int every = near ? CrowTree.CHECK_NEAR : CrowTree.CHECK_FAR;
      // The second test pulls a check scheduled too far ahead back into step. This happens when a
      // player comes near and the interval drops from 600 to 40.
      if (n.temp != NestTemp.COLD && (t >= n.crowCheckAt || n.crowCheckAt > t + every)) {
         n.crowCheckAt = t + every;
         dirty = CrowTree.check(level, n, t);
         // The roost is re-read after the check, because the check may have changed which bodies
         // exist or roost.
         roost = roosting(n);       // the check may have changed the roost
      }
      if ((n.garden.pos != null || n.garden2.pos != null) && (near || n.temp != NestTemp.COLD) && (t >= n.gardenCheckAt || n.gardenCheckAt > t + every)) {
         n.gardenCheckAt = t + every;
         dirty |= Garden.watch(level, n, t, near);
      }
      long day = ModDays.day(level);
      // tree.pos is tested again because the check above may have dropped the tree.
      if (tree.pos == null || f.scattered(day, s)) {
         roost.forEach(CrowDirector::flyOff);
         return dirty;
      }
      if (!roost.isEmpty() && spooked(level, centre, s)) {
         n.crowAlarmUntil = Math.max(n.crowAlarmUntil, t + 40L);
      }
      // Keep as many perched as there are crows home, each on its own usable perch.
      int keep = Math.min(f.home, CrowTree.PERCHES);
      boolean taken[] = new boolean[CrowTree.PERCHES];
      List<CrowEntity> unseated = new ArrayList<>(0);
      int kept = 0;
      for (CrowEntity crow : roost) {
         int p = crow.perch();
         if (kept >= keep) {
            flyOff(crow);  // more bodies than crows home
         } else if (p >= 0 && p < CrowTree.PERCHES && !taken[p] && CrowTree.stand(level, n, p) != null) {
            taken[p] = true;
            kept++;
         } else {   // no valid perch of its own: seated below
            unseated.add(crow);
         }
      }
      for (CrowEntity crow : unseated) {
         // Once `keep` is reached, remaining unseated bodies get -1 and fly off.
         int p = kept < keep ? freePerch(level, n, taken) : -1;
         if (p < 0) {
            flyOff(crow);  // no perch left for it
         } else {
            crow.setPerch(p);
            taken[p] = true;
            kept++;
         }
      }
      // Missing roosters are spawned only with a player near and the tree chunk entity-ticking. At
      // most SPAWNS per pass.
      if (!near || kept >= keep || !NestAccess.entityTicking(level, tree.pos)) {
         return dirty;
      }
      // kept rises with each spawn. A failed spawn returns at once, leaving the rest for a later
      // pass.
      for (int i = 0; i < SPAWNS && kept < keep; kept++, i++) {
         int p = freePerch(level, n, taken);
         Vec3 at = p >= 0 ? CrowTree.stand(level, n, p) : null;
         CrowEntity crow = at != null ? CrowBodies.spawn(level, at, CrowJob.ROOST, n.id, 0, null) : null;
         if (crow == null) {
            return dirty;
         }
         crow.setPerch(p);
         taken[p] = true;
      }
      return dirty;
   }

   /** This nest's bodies roosting on the tree. */
   public static List<CrowEntity> roosting(Nest n) {
      List<CrowEntity> list = CrowBodies.bodiesOf(n.id, 0);
      list.removeIf(crow -> crow.job() != CrowJob.ROOST);
      return list;
   }

   private static void flyOff(CrowEntity crow) {
      crow.setPerch(-1);
      crow.setJob(CrowJob.LEAVE);
   }

   private static int freePerch(ServerLevel level, Nest n, boolean[] taken) {
      for (int i = 0; i < CrowTree.PERCHES; i++) {
         if (!taken[i] && CrowTree.stand(level, n, i) != null) {
            return i;
         }
      }
      return -1;
   }

   /** A living cat near the tree, or a scarecrow nearby, spooks the roost. */
   private static boolean spooked(ServerLevel level, Vec3 centre, CrowSettings s) {
      if (s.catRadius() > 0 && !level.m_6443_(Cat.class, new AABB(centre, centre).m_82400_(s.catRadius()), LivingEntity::m_6084_).isEmpty()) {
         return true;
      }
      return CrowRules.scarecrowNear(level, BlockPos.m_274446_(centre));
   }

   /** An empty-beaked body of an outing settles on a free perch of its own tree instead of flying on home. True when it did. */
   public static boolean joinRoost(ServerLevel level, CrowEntity crow) {
      if (crow.nestId() == 0 || crow.outing() == 0 || !crow.m_21205_().m_41619_()) {
         return false;
      }
      ServerLevel overworld = level.m_7654_() != null ? level.m_7654_().m_129783_() : level;
      Nest n = NestManager.byId(overworld, crow.nestId());
      CrowSettings s = CrowSettings.get();
      if (n == null || !n.isAlive() || n.dissolved || !s.enabled()) {
         return false;
      }
      CrowFlock f = n.crows;
      if (f.tree.pos == null || f.scattered(ModDays.day(level), s)
            || !NestManager.playerWithin(level, CrowTree.centre(f.tree), 64.0D, true)) {
         return false;
      }
      List<CrowEntity> roost = roosting(n);
      boolean[] taken = new boolean[CrowTree.PERCHES];
      for (CrowEntity c : roost) {
         if (c.perch() >= 0 && c.perch() < CrowTree.PERCHES) {
            taken[c.perch()] = true;
         }
      }
      // A full roost of 10 never accepts another body, even if a perch index is free.
      int p = roost.size() < CrowTree.PERCHES ? freePerch(level, n, taken) : -1;
      if (p < 0) {
         return false;
      }
      CrowOuting o = f.outing(crow.outing());
      if (o != null) {
         // The body leaves the outing: one less live body there and one more home, capped at 24.
         o.live = Math.max(0, o.live - 1);
      }
      // A body carrying a report files it on settling.
      CrowBodies.fileReport(n, crow, overworld.m_46467_());
      f.home = Math.min(CrowFlock.MAX_HOME, f.home + 1);
      crow.joinOuting(0);
      crow.setPerch(p);
      crow.setTarget((UUID) null);
      crow.setSent(false);
      crow.setJob(CrowJob.ROOST);
      NestManager.data(overworld).m_77762_();
      return true;
   }

   /**
    * Roosting bodies take off as the outing, up to its count; the rest comes from bodies beyond the home count.
    */
   static void takeOff(ServerLevel level, Nest n, CrowOuting o) {
      int burst = 0;
      for (CrowEntity crow : roosting(n)) {
         // Roosting bodies join only up to the outing's unspawned count. Each one moves from o.n
         // to o.live.
         if (o.n <= 0) {
            break;
         }
         crow.joinOuting(o.id);
         crow.setPerch(-1);
         crow.setTarget(o.target);
         crow.setSent(o.sent);
         crow.setJob(o.job);
         o.n--;
         o.live++;
         // The take-off sound is capped even when the whole flock leaves.
         if (burst++ < 3) {
            level.m_6263_(null, crow.m_20185_(), crow.m_20186_(), crow.m_20189_(), ModSounds.CROW_TAKEOFF.get(), crow.m_5720_(), 0.6F, 0.7F);
         }
      }
      leaveHome(n, o);
   }

   /**
    * Roosting crows near the player rise against them as a hollow sortie of up to {@code max}. Returns how many went up.
    */
   public static int angryFlock(ServerLevel level, Nest n, ServerPlayer player, long now, int max) {
      CrowSettings s = CrowSettings.get();
      if (!s.enabled() || !s.dive() || level.m_46791_() == Difficulty.PEACEFUL || max <= 0
            || CrowScare.scaredAt(level, player.m_20182_()) != null) {
         return 0;
      }
      List<CrowEntity> near = new ArrayList<>(max);
      for (CrowEntity crow : roosting(n)) {
         // 4096 is 64 squared: only roosting crows in the player's dimension and within 64 blocks
         // rise. The list is capped at max.
         if (near.size() < max && crow.m_9236_() == player.m_9236_() && crow.m_20280_(player) <= 4096.0D) {
            near.add(crow);
         }
      }
      CrowOuting o = near.isEmpty() ? null : n.crows.start(CrowJob.SORTIE, near.size(), now);
      if (o == null) {
         return 0;
      }
      o.size = near.size();
      o.target = player.m_20148_();
      o.at = player.m_20183_().m_121878_();
      // The crows are already in the air, so the arrival is now and nothing is left to spawn
      // later.
      o.arrive = now;
      o.sent = true;
      o.hollow = true;
      int burst = 0;
      for (CrowEntity crow : near) {
         crow.joinOuting(o.id);
         crow.setPerch(-1);
         crow.setTarget(o.target);
         crow.setSent(true);
         crow.setJob(CrowJob.SORTIE);
         o.n--;
         o.live++;
         if (burst++ < 3) {
            level.m_6263_(null, crow.m_20185_(), crow.m_20186_(), crow.m_20189_(), ModSounds.CROW_TAKEOFF.get(), crow.m_5720_(), 0.6F, 0.7F);
         }
      }
      leaveHome(n, o);
      NestManager.data(level).m_77762_();
      return near.size();
   }

   /**
    * Home bodies beyond the home count join the outing as leavers, those already leaving first.
    */
   private static void leaveHome(Nest n, CrowOuting o) {
      List<CrowEntity> bodies = CrowBodies.bodiesOf(n.id, 0);
      // Only bodies beyond the home count may leave as this outing. Ones already leaving are taken
      // first, then the rest, while o.n lasts.
      int extra = bodies.size() - n.crows.home;
      if (extra <= 0) {
         return;
      }
      bodies.sort(Comparator.comparingInt(c -> c.job() == CrowJob.LEAVE ? 0 : 1));
      for (CrowEntity crow : bodies) {
         if (extra-- <= 0 || o.n <= 0) {
            break;
         }
         crow.joinOuting(o.id);
         crow.setPerch(-1);
         crow.setJob(CrowJob.LEAVE);
         o.n--;
         o.live++;
      }
   }

   // ---- raid seams --------------------------------------------------------

   /**
    * A raid takes an escort of crows along; a target with the tower lesson gets at least the raid crow count. A scattered flock sends none.
    */
   public static void joinRaid(Nest n, Raid r, NestMemory.TargetMemory t) {
      CrowSettings s = CrowSettings.get();
      CrowFlock f = n.crows;
      boolean tower = Lesson.TOWER.in(t.lessons);
      if (!s.enabled() || !s.raids() || (!tower && s.raidEscort() <= 0) || f.scattered(r.day, s)) {
         return;
      }
      // A target with the tower lesson gets at least raidCrows, always capped by the crows home.
      int crows = Math.min(f.home, tower ? Math.max(s.raidCrows(), s.raidEscort()) : s.raidEscort());
      // The outing starts at the raid's start time, not the current tick.
      CrowOuting o = crows > 0 ? f.start(CrowJob.RAID, crows, r.since) : null;
      if (o == null) {
         return;
      }
      leaveHome(n, o);
      o.size = crows;
      o.raid = r.id;
      o.at = r.target.m_121878_();
      r.crows = crows;
   }

   /**
    * One step of a raid: counts tower time while out-of-reach players are near raid members, picks a target for the raid crows (owners first, then nearest) and spawns them at it.
    */
   public static void raidStep(ServerLevel level, Nest n, Raid r, long now) {
      CrowSettings s = CrowSettings.get();
      if (!s.enabled() || !s.raids()) {
         return;
      }
      Vec3 base = Vec3.m_82539_(r.target);
      double reach = r.extent + BASE_MARGIN;
      List<ServerPlayer> out = new ArrayList<>(1);
      for (ServerPlayer player : level.m_6907_()) {
         double dx = player.m_20185_() - base.f_82479_;
         double dz = player.m_20189_() - base.f_82481_;
         // Tower time counts only players within the raid extent plus BASE_MARGIN who are out of
         // reach. A raid member must also be within MEMBER_NEAR (32) of one of them.
         if (dx * dx + dz * dz <= reach * reach && player.m_6084_() && CrowRules.counted(player) && TowerWatch.outOfReach(player)) {
            out.add(player);
         }
      }
      if (!out.isEmpty() && memberNear(level, r, out)) {
         // Each step adds RAID_STEP to the tower time. The first such player's position is kept as
         // the tower spot.
         r.tower += RAID_STEP;
         if (r.towerAt == null) {
            r.towerAt = out.get(0).m_20183_();
         }
      }
      CrowOuting o = raidOuting(n, r.id);
      if (o == null || o.done) {
         return; // no raid crows: the tower time above still counted
      }
      List<ServerPlayer> pick = out;
      // With hunting on and nobody out of reach, players in the open within the same radius become
      // targets too.
      if (pick.isEmpty() && s.hunt()) {
         pick = new ArrayList<>(1);
         for (ServerPlayer player : level.m_6907_()) { // hunting also takes players in the open
            double dx = player.m_20185_() - base.f_82479_;
            double dz = player.m_20189_() - base.f_82481_;
            if (dx * dx + dz * dz <= reach * reach && player.m_6084_() && CrowRules.counted(player) && TowerWatch.inTheOpen(level, player)) {
               pick.add(player);
            }
         }
      }
      ServerPlayer target = null;
      double best = Double.MAX_VALUE;
      boolean owner = false;
      for (ServerPlayer player : pick) {
         boolean own = r.owners.contains(player.m_20148_());
         double d = player.m_20238_(base);
         // An owner always beats a non-owner. Between equals the nearer one wins, so the first
         // owner seen replaces any closer stranger.
         if (own && !owner || (own == owner) && d < best) {
            target = player;
            best = d;
            owner = own;
         }
      }
      if (target != null) {
         o.outAt = now;
         o.target = target.m_20148_();
         o.at = target.m_20183_().m_121878_();
         NestManager.data(level).m_77762_();
      }
      // With no target for 200 ticks since the last one, raid crows either go home (hunting) or
      // drop their old target and circle.
      boolean circle = target == null && now - o.outAt >= 200L;
      for (CrowEntity crow : CrowBodies.bodiesOf(n.id, o.id)) {
         // With hunting on, a body sent home earlier takes up the raid again once a target
         // appears.
         if (s.hunt() && crow.job() == CrowJob.HOME && target != null) {
            crow.setJob(CrowJob.RAID);
         }
         if (crow.job() == CrowJob.RAID) {
            crow.setErrandAt(r.camp);
            if (target != null) {
               crow.setTarget(target.m_20148_());
            } else if (circle && s.hunt()) {
               crow.setJob(CrowJob.HOME);
            } else if (circle) {
               crow.setTarget((UUID) null);   // no target for a while: drop the old one
            }
         }
      }
      if (target == null || !s.dive()) {
         return;
      }
      for (int i = 0; i < SPAWNS && o.n > 0; i++) {
         // Raid crows come in from the camp's side of the target, not the nest's.
         Vec3 at = arrivalFrom(level, target.m_20182_(), Vec3.m_82539_(r.camp), ARRIVE_UP, s);
         CrowEntity crow = at != null ? CrowBodies.spawn(level, at.m_82520_(0.0D, i, 0.0D), CrowJob.RAID, n.id, o.id, target.m_20148_()) : null;
         if (crow == null) {
            break;
         }
         crow.setErrandAt(r.camp);
      }
   }

   /** Whether a live raid member is within MEMBER_NEAR of one of the players. */
   private static boolean memberNear(ServerLevel level, Raid r, List<ServerPlayer> players) {
      for (Mob mob : RaidBodies.live(level, r)) {
         for (ServerPlayer player : players) {
            if (mob.m_20280_(player) <= MEMBER_NEAR * MEMBER_NEAR) {
               return true;
            }
         }
      }
      return false;
   }

   /** The raid is over: its crows fly home, back no sooner than {@code home}. */
   public static void raidHome(ServerLevel level, Nest n, Raid r, long home) {
      CrowOuting o = raidOuting(n, r.id);
      if (o == null || o.done) {
         return;
      }
      o.done = true;
      o.back = Math.max(o.back, home);
      for (CrowEntity crow : CrowBodies.bodiesOf(n.id, o.id)) {
         crow.setJob(CrowJob.HOME);
      }
      NestManager.data(level).m_77762_();
   }

   @Nullable
   public static CrowOuting raidOuting(Nest n, int raidId) {
      for (CrowOuting o : n.crows.outs) {
         if (o.job == CrowJob.RAID && o.raid == raidId) {
            return o;
         }
      }
      return null;
   }

   /** A raid outing whose raid is gone ends; outside the assault its raid crows head home. True = ended. */
   private static boolean raidOut(ServerLevel level, Nest n, CrowOuting o, long now, CrowSettings s) {
      Raid r = NestManager.bank(level, n).raid;
      // The bank's raid is gone or is a newer one, so this outing's raid is over.
      if (r == null || r.id != o.raid) {
         end(level, n, o, now, s, null);
         return true;
      }
      // Outside the assault stage, raid crows head home, but the outing stays open for the next
      // stage.
      if (r.stage != RaidStage.ASSAULT) {
         for (CrowEntity crow : CrowBodies.bodiesOf(n.id, o.id)) {
            if (crow.job() == CrowJob.RAID) {
               crow.setJob(CrowJob.HOME);
            }
         }
      }
      return false;
   }

   /** The flock scatters: every outing ends, every body drops what it carries and leaves the nest for good. A negative day records no scatter. */
   public static void scatter(ServerLevel level, Nest n, long day, String why) {
      CrowFlock f = n.crows;
      // The home count goes to zero first, so none of the bodies below are kept or reseated.
      f.home = 0;
      for (CrowOuting o : f.outs) {
         if (o.job == CrowJob.SORTIE && !o.done) {
            // Only open sorties rest their target and drop its claim.
            restTarget(level, n, o, level.m_46467_());
         }
         // Unspawned crows are lost with the flock. Nothing returns to home when these outings
         // finish.
         o.n = 0;
         o.done = true;
      }
      f.tree.complete = false;
      int burst = 0;
      // An outing id of -1 asks for all bodies of the nest, roosting or out.
      for (CrowEntity crow : CrowBodies.bodiesOf(n.id, -1)) {
         // The sounds play for at most three roosting bodies.
         if (crow.job() == CrowJob.ROOST && burst++ < 3) {
            level.m_6263_(null, crow.m_20185_(), crow.m_20186_(), crow.m_20189_(), ModSounds.CROW_TAKEOFF.get(), crow.m_5720_(), 0.6F, 0.7F);
            level.m_6263_(null, crow.m_20185_(), crow.m_20186_(), crow.m_20189_(), ModSounds.CROW_AMBIENT.get(), crow.m_5720_(), 1.0F, 0.5F);
         }
         crow.setPerch(-1);
         // Each body drops its own load where it is.
         CrowOuting o = f.outing(crow.outing());
         ItemStack carried = crow.m_21205_();
         if (!carried.m_41619_()) {
            crow.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            crow.m_19983_(carried);
         }
         if (o != null) {
            // The carried item is dropped in the world, so it is taken off the outing's carry list
            // and is not delivered again.
            o.takeCarry(crow.m_20148_());
            o.live = Math.max(0, o.live - 1);
         }
         f.stats.lost++;
         crow.leaveNest();
         crow.setJob(CrowJob.LEAVE);
      }
      // A negative day, as from onNestGone, scatters without marking the flock scattered or
      // counting it.
      if (day >= 0L) {
         f.scattered = day;
         f.stats.scattered++;
         ZenroVel.LOGGER.debug("Nest {}: its crows scattered ({})", n.id, why);
      }
      NestManager.data(level.m_7654_() != null ? level.m_7654_().m_129783_() : level).m_77762_();
   }

   /**
    * The nest is gone: the hollow's hold goes to the inbox, the flock scatters, and the outings' carried loads go to the inbox or, when it is full, the raid wagon.
    */
   public static void onNestGone(ServerLevel level, Nest n) {
      CrowFlock f = n.crows;
      // Done before the empty-flock return below.
      CrowHollow.holdToInbox(overworld(level), n);
      if (f.home == 0 && f.outs.isEmpty()) {
         return;
      }
      // scatter dropped the items held by bodies. Loads still on the carry lists go to the inbox,
      // and whatever does not fit goes to the raid wagon.
      scatter(level, n, -1L, "gone");
      ServerLevel overworld = overworld(level);
      long now = overworld.m_46467_();
      for (CrowOuting o : f.outs) {
         for (CrowOuting.Carry c : o.carry) {
            ItemStack rest = Treasury.intoInbox(overworld, n, c.item(), now);
            if (!rest.m_41619_()) {
               RaidLoot.wagon(NestManager.bank(overworld, n)).add(rest, now);
            }
         }
         o.carry.clear();
      }
      f.outs.clear();
      NestManager.bank(overworld, n).m_77762_();
   }

   /**
    * Resets the flock: all bodies are banked, carried loads delivered, outings folded back into the home count, and the tree dropped.
    */
   public static void reset(ServerLevel level, Nest n) {
      ServerLevel overworld = level.m_7654_() != null ? level.m_7654_().m_129783_() : level;
      // Banking every body first means none is left to double-count against the home count below.
      for (CrowEntity crow : CrowBodies.bodiesOf(n.id, -1)) {
         CrowBodies.bank((ServerLevel) crow.m_9236_(), crow, false);
      }
      CrowFlock f = n.crows;
      long now = overworld.m_46467_();
      for (CrowOuting o : f.outs) {
         if (o.job == CrowJob.SORTIE && !o.done && o.target != null
               && level.m_46003_(o.target) instanceof ServerPlayer p && TowerWatch.sortieNest(p) == n.id) {
            TowerWatch.setSortieNest(o.target, 0);
         }
         for (CrowOuting.Carry c : o.carry) {
            CrowBodies.deliver(overworld, n, c.item(), now);
         }
         // Each outing returns both its unspawned and its live crows, capped at 24.
         f.home = Math.min(CrowFlock.MAX_HOME, f.home + o.n + o.live);
      }
      f.outs.clear();
      f.restUntil = 0L;
      f.scattered = -1L;
      // The tree is dropped, and its retry day cleared, so a new tree may be sought at once.
      CrowTree.drop(overworld, n, ModDays.day(overworld), "reset");
      f.tree.retryDay = -1L;
      NestManager.data(overworld).m_77762_();
   }

   // ---- errands: scout, snatchers, gleaners -------------------------------

   /** Whether a real player stands within {@code view} blocks horizontally. */
   private static boolean inView(ServerLevel level, Vec3 at, double view) {
      for (ServerPlayer player : level.m_6907_()) {
         double dx = player.m_20185_() - at.f_82479_;
         double dz = player.m_20189_() - at.f_82481_;
         if (NestManager.isRealPlayer(player) && dx * dx + dz * dz <= view * view) {
            return true;
         }
      }
      return false;
   }

   /**
    * One step of a day errand (scout, snatch, glean): ends it when switched off, over time, worked out or without its item or visit; otherwise spawns its crows over the spot.
    */
   private static boolean errand(ServerLevel level, Nest n, CrowOuting o, long now, CrowSettings s) {
      boolean on = switch (o.job) {
         case SCOUT -> s.scouts();
         case SNATCH -> s.shinies() || s.food();
         default -> s.crops() && s.cropsPerVisit() > 0;
      };
      // A scout's limit is its circling time plus SCOUT_SLACK. With the default 900 that is 2100
      // ticks after arrival.
      long limit = switch (o.job) {
         case SCOUT -> SCOUT_SLACK + scoutTicks();
         case SNATCH -> SNATCH_TICKS;
         default -> GLEAN_TICKS;
      };
      ItemEntity item = null;
      if (o.job == CrowJob.SNATCH) {
         item = o.target != null && level.m_8791_(o.target) instanceof ItemEntity e && e.m_6084_() ? e : null;
         if (item != null) {
            // The snatch spot follows the item, so the crows spawn over where it lies now.
            o.at = item.m_20183_().m_121878_();   // the item may drift; the crows follow it
         }
      }
      boolean working = false;
      for (CrowEntity crow : CrowBodies.bodiesOf(n.id, o.id)) {
         working |= crow.job() == o.job;
      }
      boolean end = !on
            || now >= o.arrive && now - o.arrive >= limit
            || o.shown >= Math.max(1, o.size) && !working       // all spawned and nobody is still working
            || o.job == CrowJob.SNATCH && item == null && o.live == 0
            || o.job == CrowJob.GLEAN && visit(n, o) == null;
      if (end) {
         end(level, n, o, now, s, null);
         return true;
      }
      // Max(1, size) lets an errand of size 0 still show one crow.
      if (now < o.arrive || o.n <= 0 || o.shown >= Math.max(1, o.size)) {
         return false;
      }
      Vec3 to = Vec3.m_82539_(BlockPos.m_122022_(o.at));
      int made = 0;
      // o.shown counts every body ever spawned, so a crow lost on the way is not replaced.
      for (int i = 0; i < SPAWNS && o.n > 0 && o.shown < Math.max(1, o.size); i++) {
         Vec3 at = arrival(level, n, to, o.job == CrowJob.SCOUT ? SCOUT_ARRIVE_UP : ARRIVE_UP, s);
         CrowEntity crow = at != null ? CrowBodies.spawn(level, at.m_82520_(0.0D, i, 0.0D), o.job, n.id, o.id, o.target) : null;
         if (crow == null) {
            break;
         }
         crow.setErrandAt(BlockPos.m_122022_(o.at));
         crow.setSent(o.sent);
         o.shown++;
         made++;
      }
      if (made == 0 && o.live == 0 && now - o.arrive >= GIVE_UP) {
         end(level, n, o, now, s, null);
         return true;
      }
      return made > 0;
   }

   /**
    * Starts a day errand within the day's outing budget and sets its arrival time from the distance. Null when none could start.
    */
   @Nullable
   private static CrowOuting errandOut(Nest n, CrowJob job, int crows, BlockPos at, @Nullable UUID target, long now, CrowSettings s) {
      CrowFlock f = n.crows;
      // At most 5 day errands a day per nest. mayRun also caps the open outings at 8.
      if (f.dayOuts() >= CrowFlock.DAY_OUTS) {
         return null;
      }
      CrowOuting o = f.start(job, crows, now);
      if (o == null) {
         return null;
      }
      leaveHome(n, o);
      o.size = crows;
      o.target = target;
      o.at = at.m_121878_();
      STARTED[job.ordinal()]++;
      Vec3 home = CrowBodies.homeOf(n);
      double dx = home.f_82479_ - (at.m_123341_() + 0.5D);
      double dz = home.f_82481_ - (at.m_123343_() + 0.5D);
      // Same flight rule as callFor, measured from the nest home to the block centre of the errand
      // spot.
      o.arrive = now + (s.flightTicks() >= 0 ? s.flightTicks() : Math.round(Math.max(0.0D, Math.sqrt(dx * dx + dz * dz) - s.arrive()) * 2.5D));
      return o;
   }

   /** The nest's own gates for an outing: active, alive, crows home, not scattered, inside the day budget and the outing cap. */
   private static boolean mayRun(Nest n, long day, CrowSettings s) {
      CrowFlock f = n.crows;
      return n.state == NestState.ACTIVE && n.isAlive() && !n.dissolved && f.home >= 1 && !f.scattered(day, s)
            && f.dayOuts() < CrowFlock.DAY_OUTS && f.outs.size() < CrowFlock.MAX_OUTS;
   }

   /**
    * Whether the time of day lies in [from, to).
    */
   public static boolean daytime(ServerLevel level, long from, long to) {
      // floorMod keeps the time of day in 0..23999 even for a negative day time.
      long tod = Math.floorMod(level.m_46468_(), 24000L);
      return tod >= from && tod < to;
   }

   /** The scout's circling time; a test setting may override it. */
   private static int scoutTicks() {
      return SZConfig.testCrowScoutTicks >= 0 ? SZConfig.testCrowScoutTicks : SCOUT_TICKS;
   }

   /** The day scout's circling time (900 unless a test setting overrides it). */
   public static int scoutCircle() {
      return scoutTicks();
   }

   /**
    * Sends a scout crow over the player's home by day, when the player is home and the spot is not already scouted. True when one went out.
    */
   public static boolean offerScout(ServerLevel level, ServerPlayer player, RaidScouting.Census census, long day) {
      CrowSettings s = CrowSettings.get();
      if (!s.enabled() || !s.scouts() || level.m_46791_() == Difficulty.PEACEFUL
            || !CrowRules.counted(player) || !daytime(level, SCOUT_FROM, SCOUT_TO)
            || !NestManager.data(level).homes.isHome(level, player.m_20148_())) {
         return false;
      }
      BlockPos centre = census.centre();
      if (CrowScare.scaredAt(level, Vec3.m_82512_(centre)) != null) {
         return false;
      }
      Nest n = RaidScouting.nearestNest(level, centre);
      // With fixes on, fall back to the nearest nest that can actually send one.
      if (s.fixes() && (n == null || !mayRun(n, day, s) || !inRange(n, centre, s))) {
         n = scoutNest(level, centre, day, s);
      }
      if (n == null || !mayRun(n, day, s)) {
         return false;
      }
      // Without fixes, a nest scouts once a day. With fixes, the per-spot check below decides.
      if (!s.fixes() && n.crows.scoutDay == day || !inRange(n, centre, s)) {
         return false;
      }
      if (s.fixes()) {
         if (scoutedToday(level, centre, day)) {
            return false;
         }
      } else {
         for (NestMemory.TargetMemory t : n.memory.targets) {
            // 48 * 48: a remembered target within 48 blocks, seen less than SCOUT_STALE_DAYS days
            // ago, needs no new scout.
            if (HomeRegistry.horizontalSq(centre.m_123341_() + 0.5D, centre.m_123343_() + 0.5D, t.pos) <= 48.0D * 48.0D
                  && day - t.seenDay < SCOUT_STALE_DAYS) {
               return false;
            }
         }
      }
      CrowOuting o = errandOut(n, CrowJob.SCOUT, 1, centre, player.m_20148_(), level.m_46467_(), s);
      if (o == null) {
         return false;
      }
      // The spot is recorded at the send, so other nests skip it today even if the scout never
      // arrives.
      n.crows.scoutDay = day;
      n.crows.scoutedOn(centre.m_121878_(), day);
      NestManager.data(level).m_77762_();
      return true;
   }

   /**
    * A forced scout over the player's census centre, leaving soon regardless of the day gates. Null when none could go.
    */
   @Nullable
   public static CrowOuting scout(ServerLevel level, Nest n, ServerPlayer player, long now) {
      if (n.crows.home < 1) {
         return null;
      }
      BlockPos centre = RaidScouting.census(level, player).centre();
      CrowOuting o = errandOut(n, CrowJob.SCOUT, 1, centre, player.m_20148_(), now, CrowSettings.get());
      if (o == null) {
         return null;
      }
      // A forced scout arrives after SEND_TICKS, whatever the distance.
      o.arrive = now + SEND_TICKS;
      o.sent = true;
      NestManager.data(level).m_77762_();
      return o;
   }

   @Nullable
   private static Nest scoutNest(ServerLevel level, BlockPos centre, long day, CrowSettings s) {
      Nest best = null;
      double bestSq = Double.MAX_VALUE;
      for (Nest n : NestManager.nests(level)) {
         if (!mayRun(n, day, s) || !inRange(n, centre, s)) {
            continue;
         }
         Vec3 home = CrowBodies.homeOf(n);
         double dx = home.f_82479_ - (centre.m_123341_() + 0.5D);
         double dz = home.f_82481_ - (centre.m_123343_() + 0.5D);
         if (dx * dx + dz * dz < bestSq) {
            best = n;
            bestSq = dx * dx + dz * dz;
         }
      }
      return best;
   }

   /** Was a spot within 48 blocks scouted today by any nest? */
   static boolean scoutedToday(ServerLevel level, BlockPos centre, long day) {
      for (Nest other : NestManager.nests(level)) {
         for (CrowFlock.Gleaned g : other.crows.scouted) {
            // 2304 is 48 squared: any nest's scout within 48 blocks of the spot today counts.
            if (g.day == day && HomeRegistry.horizontalSq(centre.m_123341_() + 0.5D, centre.m_123343_() + 0.5D, BlockPos.m_122022_(g.key)) <= 2304.0D) {
               return true;
            }
         }
      }
      return false;
   }

   private static boolean inRange(Nest n, BlockPos pos, CrowSettings s) {
      Vec3 home = CrowBodies.homeOf(n);
      double dx = home.f_82479_ - (pos.m_123341_() + 0.5D);
      double dz = home.f_82481_ - (pos.m_123343_() + 0.5D);
      return dx * dx + dz * dz <= (double) s.range() * s.range();
   }

   /**
    * A scout has circled its spot: when an owner is home (or the scout was sent), it takes a census and carries the report home.
    */
   public static void scoutCircling(ServerLevel level, CrowEntity crow) {
      BlockPos at = crow.errandAt();
      if (at == null || crow.nestId() == 0) {
         return;
      }
      ServerLevel overworld = level.m_7654_() != null ? level.m_7654_().m_129783_() : level;
      HomeRegistry homes = NestManager.data(overworld).homes;
      List<UUID> owners = new ArrayList<>(homes.ownersOf(at));
      boolean home = false;
      for (UUID owner : owners) {
         Player p = overworld.m_46003_(owner);
         // 4096 is 64 squared: an owner counts as home within 64 blocks of the spot.
         home |= CrowRules.counted(p) && HomeRegistry.horizontalSq(p.m_20185_(), p.m_20189_(), at) <= 4096.0D;
      }
      // A sent scout over a spot without owners reports to its target.
      if (crow.sent() && owners.isEmpty() && crow.target() != null) {
         owners.add(crow.target());
         home = true;
      }
      // An unsent scout reports only when an owner is home.
      if (!home && !crow.sent()) {
         return;
      }
      // The census is taken for the scout's target, or else the first owner, or for nobody.
      RaidScouting.Census c = RaidScouting.guardedCensus(overworld, at, crow.target() != null ? crow.target() : owners.isEmpty() ? null : owners.get(0), overworld.m_46467_());
      if (c == null) {
         return;
      }
      CrowFlock.Report r = new CrowFlock.Report();
      r.pos = c.centre();
      for (UUID owner : owners) {
         // A report keeps at most four owners.
         if (r.owners.size() < CrowFlock.Report.MAX_OWNERS) {
            r.owners.add(owner);
         }
      }
      r.wealth = c.wealth();
      r.score = c.score();
      r.extent = c.extent();
      crow.setReport(r);
   }

   /** Filed reports that are due become target memories of a live nest. */
   private static boolean reports(ServerLevel level, Nest n, long now) {
      CrowFlock f = n.crows;
      boolean dirty = false;
      Iterator<CrowFlock.Report> it = f.reports.iterator();
      while (it.hasNext()) {
         CrowFlock.Report r = it.next();
         // Reports wait until their due tick. A due report is always removed, and becomes a memory
         // only for a live nest with owners.
         if (now < r.at) {
            continue;
         }
         it.remove();
         dirty = true;
         if (!n.isAlive() || n.dissolved || r.owners.isEmpty()) {
            continue;
         }
         NestMemory.TargetMemory t = RaidScouting.note(level, n, r.pos, new ArrayList<>(r.owners), r.wealth, r.score, r.extent, "crow", ModDays.day(level));
         WarMaps.scouted(level, n, t, r);
         f.stats.scouted++;
      }
      return dirty;
   }

   /**
    * A crow finished at its spot: a gleaner just heads home, any other errand ends.
    */
   public static void errandDone(ServerLevel level, CrowEntity crow) {
      Nest n = nestOf(level, crow);
      CrowOuting o = n != null ? n.crows.outing(crow.outing()) : null;
      if (o == null || o.done) {
         crow.setJob(CrowJob.HOME);
         return;
      }
      if (o.job == CrowJob.GLEAN) {
         crow.setJob(CrowJob.HOME);
      } else {
         end(level, n, o, level.m_46467_(), CrowSettings.get(), null);
      }
      NestManager.data(overworld(level)).m_77762_();
   }

   @Nullable
   private static Nest nestOf(ServerLevel level, CrowEntity crow) {
      return crow.nestId() != 0 ? NestManager.byId(overworld(level), crow.nestId()) : null;
   }

   private static ServerLevel overworld(ServerLevel level) {
      return level.m_7654_() != null ? level.m_7654_().m_129783_() : level;
   }

   /**
    * The per-player snatch scans, each player on its own beat. A failing scan rests that player and is logged once.
    */
   public static void scans(ServerLevel level, long t) {
      CrowSettings s = CrowSettings.get();
      if (!s.enabled() || !(s.shinies() || s.food()) || level.m_46791_() == Difficulty.PEACEFUL) {
         return;
      }
      for (ServerPlayer player : level.m_6907_()) {
         // Each player gets their own beat. The UUID hash shifts the phase, so each player is
         // scanned once every SNATCH_EVERY (40) ticks, on the tick where the sum lands on 10.
         // floorMod keeps a negative hash in 0..39, which plain % would not.
         if (Math.floorMod(t + player.m_20148_().hashCode(), SNATCH_EVERY) != 10) {
            continue;
         }
         try {
            snatchScan(level, player, t);
         } catch (RuntimeException e) {
            // A failing scan must not break the server tick: rest this player's scans for a while.
            SNATCH_REST.put(player.m_20148_(), t + 6000L);
            if (SCAN_FAULTED.add(player.m_20148_())) {
               ZenroVel.LOGGER.error("Smart Zombies: the snatchers' look around {} failed; his is skipped for {} ticks",
                     player.m_36316_().getName(), 6000, e);
            }
         }
      }
      // Every SNATCH_COOLDOWN ticks, expired rests are purged so the map does not grow.
      if (t % SNATCH_COOLDOWN == 0L) {
         SNATCH_REST.values().removeIf(until -> until <= t);
      }
   }

   /** One snatchers' look around one player. True = an errand went up. */
   public static boolean snatchScan(ServerLevel level, ServerPlayer player, long now) {
      CrowSettings s = CrowSettings.get();
      if (!s.enabled() || !(s.shinies() || s.food()) || level.m_46791_() == Difficulty.PEACEFUL
            || !CrowRules.counted(player) || player.m_9236_() != level || level.m_46472_() != Level.f_46428_) {
         return false;
      }
      if (CrowScare.scaredAt(level, player.m_20182_()) != null) {
         return false;
      }
      UUID uuid = player.m_20148_();
      Long until = SNATCH_REST.get(uuid);
      // No new snatch while the player is resting, or while SNATCHERS (2) snatch crows are already
      // live within 64 blocks.
      if (until != null && now < until || CrowBodies.liveNear(player.m_20182_(), 64.0D, CrowJob.SNATCH) >= SNATCHERS) {
         return false;
      }
      long day = ModDays.day(level);
      Nest best = null;
      double bestD = (double) s.range() * s.range();
      for (Nest n : NestManager.nests(level)) {
         if (!mayRun(n, day, s)) {
            continue;
         }
         Vec3 home = CrowBodies.homeOf(n);
         double dx = home.f_82479_ - player.m_20185_();
         double dz = home.f_82481_ - player.m_20189_();
         double d = dx * dx + dz * dz;
         if (d <= bestD) {
            best = n;
            bestD = d;
         }
      }
      if (best == null) {
         return false;
      }
      Mob phantom = NestManager.phantom(level);
      List<ItemEntity> items = level.m_6443_(ItemEntity.class, player.m_20191_().m_82400_(SNATCH_SCAN),
            e -> e.m_6084_() && e.m_32059_() >= SNATCH_AGE && !e.m_32063_() && CrowRules.wanted(e.m_32055_()) && !KeptBarrels.keptItem(e) && e.m_20280_(player) <= 24.0D * 24.0D);
      if (items.isEmpty()) {
         return false;
      }
      // Most valuable first, then nearest.
      items.sort(Comparator.comparingInt((ItemEntity e) -> -Loot.value(e.m_32055_())).thenComparingDouble(e -> e.m_20280_(player)));
      NestBank bank = NestManager.bank(level, best);
      for (ItemEntity item : items) {
         BlockPos pos = item.m_20183_();
         // The check uses only the part a crow would take, capped at snatchMax, so the inbox needs
         // room for that much and no more.
         ItemStack catch_ = item.m_32055_().m_255036_(Math.min(item.m_32055_().m_41613_(), s.snatchMax()));
         if (ItemClaims.isFree(item, phantom) && NestManager.nestAt(level, pos) == null && CrowRules.openAbove(level, pos)
               && Treasury.inboxFits(bank, catch_) && !fetched(level, item.m_20148_())
               && CrowRules.maySnatch(level, item, null)) {
            CrowOuting o = errandOut(best, CrowJob.SNATCH, 1, pos, item.m_20148_(), now, s);
            if (o == null) {
               // An errand that fails to start here is over the day budget, so lesser items are
               // not tried.
               return false;     // over the day's budget
            }
            // One successful snatch rests the player's scans for SNATCH_COOLDOWN ticks.
            SNATCH_REST.put(uuid, now + SNATCH_COOLDOWN);
            NestManager.data(level).m_77762_();
            return true;
         }
      }
      return false;
   }

   /** Only one crow goes after any given item, from any nest. */
   private static boolean fetched(ServerLevel level, UUID item) {
      for (Nest n : NestManager.nests(level)) {
         for (CrowOuting o : n.crows.outs) {
            if (o.job == CrowJob.SNATCH && !o.done && item.equals(o.target)) {
               return true;
            }
         }
      }
      return false;
   }

   /** Rests a player's snatch scans until the given tick. */
   public static void snatchRest(UUID player, long until) {
      SNATCH_REST.put(player, until);
   }

   /**
    * Once a day, from a seeded hour until GLEAN_TO, sends gleaners to the crops around a player in range, retrying every GLEAN_RETRY ticks.
    */
   private static boolean gleaning(ServerLevel level, Nest n, long now, CrowSettings s) {
      if (!s.crops() || s.cropsPerVisit() <= 0) {
         return false;
      }
      long day = ModDays.day(level);
      long tod = Math.floorMod(level.m_46468_(), 24000L);
      // A glean runs at most once a day, between the seeded start and GLEAN_TO. A retry time more
      // than GLEAN_RETRY ahead is ignored, so a stale far value cannot block it.
      if (n.crowGleanDay == day || tod >= CrowDirector.GLEAN_TO || tod < gleanFrom(n, day) || now < n.crowGleanAt && n.crowGleanAt - now <= GLEAN_RETRY) {
         return false;
      }
      // The retry time is set before the gates, so a nest that fails them waits GLEAN_RETRY ticks
      // before trying again.
      n.crowGleanAt = now + GLEAN_RETRY;
      if (!mayRun(n, day, s) || !NestManager.griefing(level, n)) {
         return false;
      }
      for (ServerPlayer player : level.m_6907_()) {
         if (!CrowRules.counted(player) || !inRange(n, player.m_20183_(), s) || CrowScare.scaredAt(level, player.m_20182_()) != null) {
            continue;
         }
         CrowRules.Visit v = visit(level, n, player, day, s);
         if (v == null) {
            continue;     // already gleaned today, or too few crops
         }
         // At most GLEANERS (3) crows, and never more than are home.
         CrowOuting o = errandOut(n, CrowJob.GLEAN, Math.min(n.crows.home, GLEANERS), v.spot, player.m_20148_(), now, s);
         if (o == null) {
            return false;
         }
         VISITS.put(visitKey(n.id, o.id), v);
         // Recorded at the send, so the spot counts as gleaned today even if the crows never land.
         List<CrowFlock.Gleaned> g = n.crows.gleaned;
         // The gleaned list keeps the last 16 spots. The oldest is dropped first.
         if (g.size() >= CrowFlock.MAX_GLEANED) {
            g.remove(0);
         }
         g.add(new CrowFlock.Gleaned(v.key, day));
         n.crowGleanDay = day;
         return true;
      }
      return false;
   }

   /** The day's earliest glean time, derived from the nest seed and the day. */
   public static long gleanFrom(Nest n, long day) {
      // The same nest and day always give the same start. It lies in GLEAN_FROM + 0..GLEAN_SPAN-1,
      // that is ticks 2000..8999.
      RandomSource rng = RandomSource.m_216335_(n.plan.seed() ^ day * 0x9E3779B97F4A7C15L ^ 0x43726f7773L);
      return GLEAN_FROM + rng.m_188503_(GLEAN_SPAN);
   }

   /** The crops a glean errand around this player would visit, keyed by the nearest home or the village. Null when not worth the trip. */
   @Nullable
   static CrowRules.Visit visit(ServerLevel level, Nest n, ServerPlayer player, long day, CrowSettings s) {
      BlockPos feet = player.m_20183_();
      Long key = null;
      // The player's nearby homes come before the village, nearest first.
      List<BlockPos> homes = new ArrayList<>();
      for (BlockPos base : NestManager.data(level).homes.basesOf(player.m_20148_())) {
         // Homes within 64 blocks (4096 squared) of the player key the visit. The nearest one
         // wins.
         if (HomeRegistry.horizontalSq(player.m_20185_(), player.m_20189_(), base) <= 4096.0D) {
            homes.add(base);
         }
      }
      homes.sort(Comparator.comparingDouble(base -> HomeRegistry.horizontalSq(player.m_20185_(), player.m_20189_(), base)));
      if (!homes.isEmpty()) {
         key = homes.get(0).m_121878_();
      }
      if (key == null && s.villages()) {
         key = CrowRules.villageKey(level, feet);
      }
      // No home and no village key, or a spot gleaned today within 48 blocks, means no visit.
      if (key == null || gleaned(level, key, day)) {
         return null;
      }
      List<BlockPos> crops = CropScan.find(level, feet, GLEAN_SCAN);
      if (s.fixes() && !homes.isEmpty()) {
         // Also scan around up to seven nearby homes.
         LinkedHashSet<BlockPos> all = new LinkedHashSet<>(crops);
         for (int i = 0; i < Math.min(homes.size(), BASE_SCANS); i++) {
            all.addAll(CropScan.find(level, homes.get(i), GLEAN_SCAN));
         }
         crops = new ArrayList<>(all);
      }
      // The count is checked before and after the open-sky and peck filters. Both must leave at
      // least GLEAN_MIN (4) crops.
      if (crops.size() < GLEAN_MIN) {
         return null;
      }
      CrowRules.Visit v = new CrowRules.Visit(key, feet, WaterRules.housesNear(level, feet), new ArrayList<>(crops.size()));
      for (BlockPos crop : crops) {
         if (CrowRules.openAbove(level, crop) && CrowRules.mayPeck(level, crop, v, null)) {
            v.crops.add(crop);
         }
      }
      return v.crops.size() >= GLEAN_MIN ? v : null;
   }

   /** Was a spot within 48 blocks gleaned today by any nest? */
   private static boolean gleaned(ServerLevel level, long key, long day) {
      BlockPos at = BlockPos.m_122022_(key);
      for (Nest n : NestManager.nests(level)) {
         for (CrowFlock.Gleaned g : n.crows.gleaned) {
            // 2304 is 48 squared: any nest's glean within 48 blocks today counts.
            if (g.day == day && HomeRegistry.horizontalSq(at.m_123341_() + 0.5D, at.m_123343_() + 0.5D, BlockPos.m_122022_(g.key)) <= 2304.0D) {
               return true;
            }
         }
      }
      return false;
   }

   private static long visitKey(int nestId, int outing) {
      // Packs the nest id into the high 32 bits and the outing id into the low 32. The mask keeps
      // a negative outing id from sign-extending over the nest half. Nest 3, outing 5 gives (3 <<
      // 32) | 5 = 12884901893.
      return (long) nestId << 32 | (long) outing & 0xFFFFFFFFL;
   }

   @Nullable
   private static CrowRules.Visit visit(Nest n, CrowOuting o) {
      return VISITS.get(visitKey(n.id, o.id));
   }

   /** Test hook: sets the visit of an outing. */
   public static void testVisit(Nest n, CrowOuting o, CrowRules.Visit v) {
      VISITS.put(visitKey(n.id, o.id), v);
   }

   /** The visit of the crow's running outing, if any. */
   @Nullable
   public static CrowRules.Visit visitOf(ServerLevel level, CrowEntity crow) {
      Nest n = nestOf(level, crow);
      CrowOuting o = n != null ? n.crows.outing(crow.outing()) : null;
      return o != null && !o.done ? visit(n, o) : null;
   }

   /** Each gleaner's share of the per-visit crops, at least one. */
   public static int perGleaner(CrowSettings s) {
      // This is a ceiling division. With cropsPerVisit 10 and 3 gleaners, each gets (10 + 2) / 3 =
      // 4; with 1, each still gets 1.
      return Math.max(1, (s.cropsPerVisit() + GLEANERS - 1) / GLEANERS);
   }

   /** The next crop this body should peck, ripe first and then nearest, claimed for it. Null = the visit is worked down to its target. */
   @Nullable
   public static BlockPos nextCrop(ServerLevel level, CrowEntity crow) {
      CrowRules.Visit v = visitOf(level, crow);
      // Pecked plus claimed crops may not pass the per-visit target, so claims in flight count
      // against it.
      if (v == null || v.pecked + v.claimed.size() >= CrowSettings.get().cropsPerVisit()) {
         return null;
      }
      BlockPos best = null;
      boolean bestRipe = false;
      double bestD = Double.MAX_VALUE;
      Iterator<BlockPos> it = v.crops.iterator();
      while (it.hasNext()) {
         BlockPos pos = it.next();
         if (v.claimed.contains(pos.m_121878_())) {
            continue;
         }
         BlockState state = NestAccess.state(level, pos);
         if (state == null) {
            // An unloaded crop is skipped but stays on the list. A crop that may no longer be
            // pecked is dropped for good.
            continue;   // unloaded: keep it for later
         }
         if (!CrowRules.mayPeck(level, pos, v, crow)) {
            it.remove();
            continue;
         }
         boolean ripe = CrowRules.ripe(state);
         double d = crow.m_20238_(Vec3.m_82512_(pos));
         // Ripe beats near.
         if (best == null || ripe && !bestRipe || ripe == bestRipe && d < bestD) {
            best = pos;
            bestRipe = ripe;
            bestD = d;
         }
      }
      if (best != null) {
         // The chosen crop is claimed at once, so another gleaner in the same visit skips it.
         v.claimed.add(best.m_121878_());
      }
      return best;
   }

   /** A crop is done with: its claim and spot are dropped, and a peck is counted. */
   public static void cropDone(ServerLevel level, CrowEntity crow, BlockPos pos, boolean pecked) {
      CrowRules.Visit v = visitOf(level, crow);
      if (v == null) {
         return;
      }
      v.claimed.remove(pos.m_121878_());
      // The spot leaves the visit whether or not it was pecked. Only a peck counts toward the
      // target.
      v.crops.remove(pos);
      if (pecked) {
         v.pecked++;
         Nest n = nestOf(level, crow);
         if (n != null) {
            n.crows.stats.pecked++;
            NestManager.data(overworld(level)).m_77762_();
         }
      }
   }

   /** The crow let go of a crop: its claim is freed, the spot stays. */
   public static void cropLetGo(ServerLevel level, CrowEntity crow, BlockPos pos) {
      CrowRules.Visit v = visitOf(level, crow);
      if (v != null) {
         v.claimed.remove(pos.m_121878_());
      }
   }

   /** The glean visit is over: the outing ends, or a stray body just heads home. */
   public static void gleanOver(ServerLevel level, CrowEntity crow) {
      Nest n = nestOf(level, crow);
      CrowOuting o = n != null ? n.crows.outing(crow.outing()) : null;
      if (o == null || o.done || o.job != CrowJob.GLEAN) {
         crow.setJob(CrowJob.HOME);
         return;
      }
      end(level, n, o, level.m_46467_(), CrowSettings.get(), null);
      NestManager.data(overworld(level)).m_77762_();
   }

   /** Forgets all runtime state; every nest reconciles its outings again on its next tick. */
   public static void testReset() {
      // Bumping the generation makes every nest run firstPass on its next tick.
      generation++;
      SNATCH_REST.clear();
      SCAN_FAULTED.clear();
      VISITS.clear();
      Arrays.fill(STARTED, 0);
   }

   @SubscribeEvent
   public static void onServerStarting(ServerStartingEvent event) {
      // The static maps outlive a world, so they are cleared at server start and again at stop.
      testReset();
   }

   @SubscribeEvent
   public static void onServerStopped(ServerStoppedEvent event) {
      testReset();
   }
}
