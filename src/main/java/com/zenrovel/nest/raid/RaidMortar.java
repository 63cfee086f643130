package com.zenrovel.nest.raid;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.defence.Defence;
import com.zenrovel.entity.ZombieMortar;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Diary;
import com.zenrovel.registry.ModEntities;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.ObjectBidirectionalIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Mortar carts that nests bring on raids: buying and crewing them, rolling them out, and stowing them again. */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class RaidMortar {
  private RaidMortar() {}

  public static final String TAG = "SzMortar";
  public static final String HAULER = "hauler", AIMER = "aimer", LOADER = "loader";
  /** The crew size. */
  public static final int PEOPLE = 4;
  /** How many rings around the crew leader are searched for room to place the cart. */
  private static final int OUT_RINGS = 3;

  public static int testJoined, testShort, testOut, testIn, testHome;
  public static void clear() { testJoined = testShort = testOut = testIn = testHome = 0; }

  /** The iron the nest can pay with: ingots plus raw. */
  public static int iron(NestBank bank) { return bank.forge.iron + bank.forge.raw; }

  /** Bring a mortar on a raid: pay for it with nest iron and reserve plain virtuals as its crew. */
  public static boolean joinRaid(final ServerLevel level, final Nest nest, final NestBank bank, final Raid raid,
      final NestMemory.TargetMemory target, final boolean town) {
    // At most one mortar per raid; a second call leaves the bank and crew untouched.
    if (raid.mortar != null) return false;
    if (!RaidPlanner.mortarWanted(nest.stage, target.wallFails, iron(bank), town, raid.probe)) return false;
    final List<String> crew = plain(nest, PEOPLE);
    // Checked before any iron is taken, so a short crew costs nothing.
    if (crew.size() < PEOPLE) { testShort++; return false; }
    final int price = SZConfig.zombieMortarIronCost();
    // Ingots pay first and raw covers the rest. With a price of 10, 6 ingots and 9 raw, that
    // leaves 0 ingots and 5 raw; if raw runs short it clamps at 0 instead of going negative.
    final int fromIron = Math.min(price, bank.forge.iron);
    bank.forge.iron -= fromIron;
    bank.forge.raw = Math.max(0, bank.forge.raw - (price - fromIron));
    bank.forge.setDirty();
    for (String key : crew) {
      // Each crew key takes one head off its virtual count, and an emptied key is removed so the
      // map never holds zero or negative counts.
      nest.virtual.addTo(key, -1);
      if (nest.virtual.getInt(key) <= 0) nest.virtual.removeInt(key);
      raid.reserve.add(new Raid.Reserved(key, RaidRole.MORTAR));
    }
    // Raid size counts the crew even before any of them exist as entities.
    raid.size += PEOPLE;
    raid.mortar = new Raid.Mortar(SZConfig.zombieMortarShells(), SZConfig.zombieMortarHealth());
    final BlockPos home = nest.gate();
    Chronicle.note(level, nest, "zombie_mortar", 0, 0, Diary.direction(raid.target.m_123341_() - home.m_123341_(), raid.target.m_123343_() - home.m_123343_()));
    bank.m_77762_();
    nest.jobsDirty = true;
    testJoined++;
    ZenroVel.LOGGER.info("Nest {} raid {}: it brings its mortar ({} iron, {} shells)", nest.id, raid.id, price, raid.mortar.shells);
    return true;
  }

  /** Up to {@code count} plain virtual keys from the nest, one per head. */
  static List<String> plain(final Nest nest, final int count) {
    final List<String> out = new ArrayList<>(count);
    ObjectBidirectionalIterator<Object2IntMap.Entry<String>> it = nest.virtual.object2IntEntrySet().iterator();
    while (it.hasNext()) {
      final Object2IntMap.Entry<String> e = it.next();
      if (!RaidPlanner.plain(RaidPlanner.Candidate.virtual(e.getKey()))) continue;
      // A key worth several heads can fill several slots, so the list may repeat a key; the count
      // caps the total across keys.
      for (int i = 0; i < e.getIntValue() && out.size() < count; i++) out.add(e.getKey());
    }
    return out;
  }

  /** Roster hook: gives a joining mob a crew slot (two haulers, then aimer, then loader) and tags it. */
  public static void joined(final Raid raid, final Mob mob) {
    final Raid.Mortar m = raid.mortar;
    if (m == null) return;
    final UUID id = mob.m_20148_();
    String slot = slot(m, id);
    if (slot == null) {
      // The slot order is fixed: the first two joiners haul, the third aims and the fourth loads.
      // Any extras get no slot and no tag.
      if (m.haulers.size() < 2) { m.haulers.add(id); slot = HAULER; }
      else if (m.aimer == null) { m.aimer = id; slot = AIMER; }
      else if (m.loader == null) { m.loader = id; slot = LOADER; }
    }
    // Only slotted mobs get the tag, and cartOf depends on it to skip untagged mobs cheaply.
    if (slot != null) mob.getPersistentData().m_128359_(TAG, slot);
  }

  public static @Nullable String slot(final Raid.Mortar m, final UUID id) {
    if (m.haulers.contains(id)) return HAULER;
    if (id.equals(m.aimer)) return AIMER;
    if (id.equals(m.loader)) return LOADER;
    return null;
  }

  /** Roster hook: mortar crew keep off while their cart is live and whole. */
  public static boolean keepsOff(final ServerLevel level, final Raid raid, final @Nullable RaidRole role) {
    // A broken or stowed cart releases its crew back to normal raider behaviour.
    return role == RaidRole.MORTAR && raid.mortar != null && !raid.mortar.broken && live(level, raid.mortar) != null;
  }

  /** The nest's current raid with this id; null when the nest is gone or the raid is over. */
  public static @Nullable Raid raidOf(final ServerLevel level, final int nestId, final int raidId) {
    // Negative ids mean the entity has no nest, so no lookup is made.
    if (nestId < 0) return null;
    final Nest nest = NestManager.byId(level, nestId);
    if (nest == null || !nest.isAlive() || nest.dissolved) return null;
    final Raid raid = NestManager.bank(level, nest).raid;
    // A stale raid id, such as one from a carts or mob that outlived its raid, resolves to null.
    return raid != null && raid.id == raidId ? raid : null;
  }

  /** Marks the nest's bank dirty after a change to the mortar row. */
  public static void dirty(final ServerLevel level, final int nestId) {
    final Nest nest = NestManager.byId(level, nestId);
    if (nest != null) NestManager.bank(level, nest).m_77762_();
  }

  /** The live cart entity of the row, or null when it is not out. */
  public static @Nullable ZombieMortar live(final ServerLevel level, final Raid.Mortar m) {
    // The row must say out, the uuid must resolve to a ZombieMortar, and that entity must be
    // alive; any other entity under the uuid counts as absent.
    return m.out && m.cart != null && level.m_8791_(m.cart) instanceof ZombieMortar zm && zm.m_6084_() ? zm : null;
  }

  /** The cart a raider is crewing, or null. */
  public static @Nullable ZombieMortar cartOf(final ServerLevel level, final Mob mob) {
    if (!mob.getPersistentData().m_128441_(TAG)) return null;
    final NestLink link = RaidRules.raiderLink(mob);
    // A raid id of 0 means the raider is not on a raid.
    final Raid raid = link == null || link.raid == 0 ? null : raidOf(level, link.nestId, link.raid);
    final Raid.Mortar m = raid == null ? null : raid.mortar;
    // Membership is checked against the row as well as the tag, so a stale tag from an earlier
    // raid yields null.
    if (m == null || m.broken || !m.crew(mob.m_20148_())) return null;
    return live(level, m);
  }

  /** The raider's crew slot, or null. */
  public static @Nullable String roleOf(final ServerLevel level, final Mob mob) {
    final NestLink link = RaidRules.raiderLink(mob);
    final Raid raid = link == null || link.raid == 0 ? null : raidOf(level, link.nestId, link.raid);
    return raid == null || raid.mortar == null ? null : slot(raid.mortar, mob.m_20148_());
  }

  /** The raider's index among the haulers; -1 when it is not one. */
  public static int shaftOf(final ServerLevel level, final Mob mob) {
    final NestLink link = RaidRules.raiderLink(mob);
    final Raid raid = link == null || link.raid == 0 ? null : raidOf(level, link.nestId, link.raid);
    return raid == null || raid.mortar == null ? -1 : raid.mortar.haulers.indexOf(mob.m_20148_());
  }

  /** True when the view says home and one of the raid's owners is at home. */
  public static boolean ownerHome(final ServerLevel level, final Raid raid, final RaidView view) {
    if (!view.homeNow) return false;
    for (UUID id : raid.owners)
      if (level.m_46003_(id) instanceof ServerPlayer player && Defence.atHome(level, player)) return true;
    return false;
  }

  /** A parking spot for the cart near the given point; null when there is none. */
  public static @Nullable BlockPos findSpot(final ServerLevel level, final Raid raid, final RaidView view, final Vec3 near) {
    return MortarSpot.find(level, raid, view.zone, near);
  }

  /** Where the haulers pull the cart: on retreat, up to 32 blocks from the camp toward the raid's origin;
   * otherwise the mortar's spot. */
  public static @Nullable Vec3 haulTo(final ServerLevel level, final ZombieMortar cart) {
    final Raid raid = raidOf(level, cart.nestId(), cart.raidId());
    final RaidView view = raid == null ? null : RaidDirector.view(cart.nestId(), cart.raidId());
    if (raid == null || raid.mortar == null || view == null) return null;
    if (view.stage == RaidStage.RETREAT) {
      final double dx = view.from.m_123341_() - view.camp.m_123341_(), dz = view.from.m_123343_() - view.camp.m_123343_();
      final double d = Math.sqrt(dx * dx + dz * dz);
      // Within a block of the origin the direction is undefined, so the camp itself is used
      // instead of dividing by near-zero.
      if (d < 1) return Vec3.m_82539_(view.camp);
      final double go = Math.min(d, 32);
      // Moves along the unit vector toward the origin, capped at 32. With the camp at (0, 0) and
      // the origin at (60, 80), d is 100 and the target is about (19.5, 26.1), offset to block
      // centres.
      return new Vec3(view.camp.m_123341_() + 0.5 + dx / d * go, view.camp.m_123342_(), view.camp.m_123343_() + 0.5 + dz / d * go);
    }
    return raid.mortar.spot != null ? Vec3.m_82539_(raid.mortar.spot) : null;
  }

  /** Per-raid step: stows a cart that is no longer ticking or watched, and once the camp is set rolls the
   * cart out beside the crew leader. */
  public static void raidStep(final ServerLevel level, final Nest nest, final Raid raid) {
    final Raid.Mortar m = raid.mortar;
    if (m == null || m.broken) return;
    final ZombieMortar out = live(level, m);
    if (out != null) {
      // A cart in unticking chunks or out of any player's sight is stowed, so it only exists as an
      // entity while someone can see it.
      final boolean witnessed = NestAccess.entityTicking(level, out.m_20183_()) && RaidBodies.watched(level, out.m_20182_());
      if (!witnessed) toPaper(level, nest, m, out);
      return;
    }
    if (m.out) {
      // the row says out but the entity is gone
      m.out = false;
      NestManager.bank(level, nest).m_77762_();
    }
    // Carts roll out only during CAMP or ASSAULT, and only once the camp position exists.
    if (raid.stage != RaidStage.CAMP && raid.stage != RaidStage.ASSAULT || !raid.campSet) return;
    final Mob lead = leader(level, raid, m);
    if (lead == null) return;
    final BlockPos at = lead.m_20183_();
    // No spawning where a player would see it pop in.
    if (!RaidBodies.visible(level, at, null) || RaidBodies.popIn(level, at) || RaidSpots.seen(level, at)) return;
    final Vec3 spot = room(level, lead);
    // The cart spawns facing the raid target.
    if (spot != null) out(level, nest, raid, spot, yawTo(spot, Vec3.m_82539_(raid.target)));
  }

  /** The first live hauler, else the first other crew member. */
  private static @Nullable Mob leader(final ServerLevel level, final Raid raid, final Raid.Mortar m) {
    Mob any = null;
    for (Mob mob : RaidBodies.live(level, raid)) {
      final String slot = slot(m, mob.m_20148_());
      if (HAULER.equals(slot)) return mob;
      if (slot != null && any == null) any = mob;
    }
    return any;
  }

  /** A standing spot for the cart in rings around the mob. */
  private static @Nullable Vec3 room(final ServerLevel level, final Mob lead) {
    final BlockPos at = lead.m_20183_();
    for (int r = 0; r <= OUT_RINGS; r++)
      for (int i = 0, n = r == 0 ? 1 : 8; i < n; i++) {
        final double a = i * Math.PI / 4;
        final BlockPos p = BlockPos.m_274561_(at.m_123341_() + 0.5 + Math.cos(a) * r * 1.5, at.m_123342_(), at.m_123343_() + 0.5 + Math.sin(a) * r * 1.5);
        for (int dy = 0; dy <= 1; dy++) {
          final Vec3 spot = NestPopulation.standSpot(level, p.m_6630_(dy));
          if (spot != null && fits(level, spot)) return spot;
        }
      }
    return null;
  }

  static boolean fits(final ServerLevel level, final Vec3 spot) {
    return ZombieMortar.mayRoll(level, spot) && level.m_45772_(ModEntities.ZOMBIE_MORTAR.get().m_20680_().m_20393_(spot));
  }

  /** Yaw that faces the cart from one point toward another. */
  private static float yawTo(final Vec3 at, final Vec3 target) {
    // atan2 in radians converted to degrees, then shifted by 90 to match the entity yaw
    // convention.
    return (float) (Mth.m_14136_(target.f_82481_ - at.f_82481_, target.f_82479_ - at.f_82479_) * 57.2957763671875) - 90f;
  }

  /** Bring the cart off paper. Null when there is no mortar row or the spawn is refused. */
  public static @Nullable ZombieMortar out(final ServerLevel level, final Nest nest, final Raid raid, final Vec3 at, final float yaw) {
    final Raid.Mortar m = raid.mortar;
    final ZombieMortar cart = m == null ? null : ModEntities.ZOMBIE_MORTAR.get().m_20615_(level);
    if (cart == null) return null;
    cart.raid(nest.id, raid.id);
    cart.crew(m.haulers, m.aimer, m.loader);
    cart.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 55f);
    cart.m_5618_(yaw);
    cart.m_5616_(yaw);
    // A health of 0 means nothing is stored, so the cart keeps its default; a stored value never
    // exceeds max health.
    if (m.health > 0) cart.m_21153_(Math.min(cart.m_21233_(), m.health));
    // The row is filled before the spawn because the join hook (onJoin) and live() read it.
    m.cart = cart.m_20148_();
    m.out = true;
    if (!level.m_7967_(cart)) {   // spawn refused — undo the row
      m.out = false;
      m.cart = null;
      return null;
    }
    testOut++;
    NestManager.bank(level, nest).m_77762_();
    return cart;
  }

  /** Cart off the field, onto paper. Its health is kept. */
  static void toPaper(final ServerLevel level, final Nest nest, final Raid.Mortar m, final ZombieMortar cart) {
    // Health is saved before the discard so the next roll-out restores it.
    m.health = cart.m_21223_();
    m.out = false;
    cart.m_146870_();
    testIn++;
    NestManager.bank(level, nest).m_77762_();
  }

  /** Raid over: an unwatched cart is discarded, a cart nobody holds falls apart, a held cart is let go. */
  public static void raidHome(final ServerLevel level, final Nest nest, final Raid raid) {
    final Raid.Mortar m = raid.mortar;
    if (m == null) return;
    final ZombieMortar cart = live(level, m);
    if (cart != null) {
      // The same test as raidStep: a cart nobody can see just vanishes.
      final boolean held = RaidBodies.watched(level, cart.m_20182_()) && NestAccess.entityTicking(level, cart.m_20183_());
      if (!held) cart.m_146870_();
      else if (cart.holders(level).isEmpty()) cart.fallApart(level);
      else cart.letGo();
    }
    // The row is cleared whichever branch ran, so a later onJoin cancels any leftover copy on
    // disk.
    m.out = false;
    testHome++;
  }

  /** The cart broke: mark the row broken and empty. */
  public static void broken(final ServerLevel level, final ZombieMortar cart) {
    final Raid raid = raidOf(level, cart.nestId(), cart.raidId());
    final Raid.Mortar m = raid == null ? null : raid.mortar;
    // A late break event from an older cart must not break the current row.
    if (m == null || !cart.m_20148_().equals(m.cart)) return;   // not the cart this row owns
    m.broken = true;
    m.out = false;
    m.health = 0;
    dirty(level, cart.nestId());
  }

  /** Level-load guard: a cart loaded from disk only stays when a live, unbroken mortar row still owns it. */
  @SubscribeEvent
  public static void onJoin(final EntityJoinLevelEvent event) {
    // Only server-side disk loads are checked; fresh spawns from out() pass.
    if (event.getLevel().m_5776_() || !event.loadedFromDisk()) return;
    if (!(event.getEntity() instanceof ZombieMortar cart) || !(event.getLevel() instanceof ServerLevel level)) return;
    final Raid raid = raidOf(level, cart.nestId(), cart.raidId());
    final Raid.Mortar m = raid == null ? null : raid.mortar;
    // Cancelling drops stale or duplicate carts that were saved with their chunk after the row
    // moved on.
    if (m == null || m.broken || !m.out || !cart.m_20148_().equals(m.cart) || cart.orphan())
      event.setCanceled(true);
  }

  /** Test helper: spawns the cart with a full crew of four zombies at its crew spots. */
  public static @Nullable ZombieMortar spawnTrain(final ServerLevel level, final Nest nest, final Raid raid,
      final Vec3 at, final float yaw) {
    // Creates a row without paying iron or reserving crew.
    if (raid.mortar == null) raid.mortar = new Raid.Mortar(SZConfig.zombieMortarShells(), SZConfig.zombieMortarHealth());
    final ZombieMortar cart = out(level, nest, raid, at, yaw);
    if (cart == null) return null;
    final Vec3[] spots = {cart.tip(0), cart.tip(1), cart.backSpot(), cart.boxSpot()};
    for (int i = 0; i < spots.length; i++) {
      final Zombie mob = EntityType.f_20501_.m_20615_(level);
      if (mob == null) continue;
      mob.m_7678_(spots[i].f_82479_, at.f_82480_, spots[i].f_82481_, yaw, 0f);
      // the crew spot is blocked — stand at the cart's position instead
      if (!level.m_45756_(mob, mob.m_20191_())) mob.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0f);
      // The difficulty is taken from the spot, not from the fallback position.
      mob.m_6518_(level, level.m_6436_(BlockPos.m_274446_(spots[i])), MobSpawnType.EVENT, null, null);
      mob.m_6863_(false);
      mob.getPersistentData().m_128379_("zenrovel_role_rolled", true);
      level.m_7967_(mob);
      final NestLink link = NestPopulation.link(level, nest, mob, Job.RAIDER, true);
      link.raid = raid.id;
      link.write(mob);
      raid.members.add(new Raid.Member(mob.m_20148_(), RaidRole.MORTAR));
      raid.size++;
      joined(raid, mob);
      final ZombieMind mind = ZombieMind.get(mob);
      if (mind != null) RaidDirector.memberTick(level, nest, mob, mind, link, level.m_46467_());
    }
    // out() pushed an empty crew, so it is re-sent now that joined() has filled the slots.
    cart.crew(raid.mortar.haulers, raid.mortar.aimer, raid.mortar.loader);   // the crew filled in after the cart spawned
    NestManager.bank(level, nest).m_77762_();
    return cart;
  }
}
