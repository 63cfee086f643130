package com.zenrovel.horde;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.ModDays;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.world.DifficultyLevel;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Night packs. Each pass picks one player and may stand a pack of zombies in a ring around
 * them, out of their reach.
 */
public final class PackSpawner {
  // ~once a second at 20 TPS
  public static final int EVERY = 20;
  public static final int TRIES = 8;
  public static final int MEMBER_TRIES = 4;

  /** Horizontal ring, in blocks, where a pack may stand. */
  public static final double NEAR = 24;

  public static final double FAR = 56;
  /** Half-sizes of the box around the player in which zombies are counted: across and up. */
  public static final double COUNT_FLAT = 64;

  public static final double COUNT_UP = 48;
  /** A player within this many blocks below the surface gets a surface pack; deeper, one near their own height. */
  public static final int SURFACE_DEPTH = 8;
  /** How far up or down a floor is searched for a pack below the surface. */
  public static final int CAVE_RANGE = 12;
  /** How far members stand from the centre, and how far up or down their floor is searched. */
  public static final int MEMBER_REACH = 3;

  public static final int MEMBER_RISE = 2;
  public static final int PACK_CAP_RANGE = 200;

  /**
   * There is one rotation counter for all levels. It is reduced modulo the current player count on
   * every tick.
   */
  private static int turn;
  public static String lastWhy = "";

  private PackSpawner() {}

  /** Why no pack may come, or null. */
  @Nullable
  public static String closed(ServerLevel level) {
    if (level.m_46472_() != Level.f_46428_) return "dimension";
    if (!SZConfig.packsOn()) return "off";
    if (level.m_46791_() == Difficulty.PEACEFUL) return "peaceful";
    // A test pack setting bypasses both the game rule and the server check.
    if (SZConfig.testPacks == null
        && (!level.m_46469_().m_46207_(GameRules.f_46134_)
            || !level.m_7654_().m_7004_())) return "gamerule";
    if (!Packs.night(level)) return "day";
    if (ModDays.day(level) < SZConfig.packsFirstDay()) return "early";
    if (BloodMoon.isActive(level) && !SZConfig.packsOnBloodMoon()) return "moon";
    return null;
  }

  /** Alive, not spectating or in creative, and not a fake player unless tests allow it. */
  public static boolean eligible(ServerPlayer player) {
    return player.m_6084_()
        && !player.m_5833_()
        && !player.m_7500_()
        && (!(player instanceof FakePlayer) || SZConfig.testNestFakePlayers);
  }

  /**
   * One player per call, taking turns through the player list.
   */
  public static void tick(ServerLevel level) {
    List<ServerPlayer> players = level.m_6907_();
    if (players.isEmpty() || closed(level) != null) return;
    // The counter advances before it is used, so the first call serves index 1 when there are two
    // or more players.
    turn = (turn + 1) % players.size();
    ServerPlayer player = players.get(turn);
    if (eligible(player)) pass(level, player);
  }

  /**
   * A zombie, husk or zombie villager that is not persistent, not in a pack, not a blood-moon
   * spawn and has no home.
   */
  public static boolean natural(Zombie zombie) {
    EntityType<?> type = zombie.m_6095_();
    if (type != EntityType.f_20501_ && type != EntityType.f_20458_ && type != EntityType.f_20530_) return false;
    if (zombie.m_21532_() || Packs.member(zombie) || zombie.getPersistentData().m_128471_("zenrovel_bloodmoon")) return false;
    ZombieMind mind = ZombieMind.get(zombie);
    return mind == null || mind.home == null;
  }

  /**
   * One pass for one player: counts the zombies around them and stands a pack if they fall
   * short of the target. Returns how many were stood up.
   */
  public static int pass(ServerLevel level, ServerPlayer player) {
    // Passes are counted even when the pass is refused.
    Packs.passes++;
    // The gate is checked again because pass is public and can be called without going through
    // tick.
    String why = closed(level);
    if (why != null) {
      lastWhy = why;
      return 0;
    }

    AABB box =
        new AABB(
            player.m_20185_() - COUNT_FLAT,
            player.m_20186_() - COUNT_UP,
            player.m_20189_() - COUNT_FLAT,
            player.m_20185_() + COUNT_FLAT,
            player.m_20186_() + COUNT_UP,
            player.m_20189_() + COUNT_FLAT);
    int natural = 0;
    int packed = 0;
    for (Zombie zombie : level.m_45976_(Zombie.class, box)) {
      // Pack members fill the quota, and only natural zombies raise the target.
      if (Packs.member(zombie)) {
        packed++;
      } else if (natural(zombie)) {
        natural++;
      }
    }

    DifficultyLevel lv = DifficultyLevel.now();
    int target =
        Packs.extraTarget(
            natural,
            lv.packs(SZConfig.zombieSpawnMultiplier()),
            lv.cap(SZConfig.maxPackZombiesPerPlayer(), PACK_CAP_RANGE));
    int size = Packs.size(level.f_46441_, target, packed, SZConfig.packMin(), SZConfig.packMax());
    // A size of zero or less means the player already has enough pack zombies near them.
    if (size <= 0) {
      lastWhy = "full " + packed + "/" + target;
      return 0;
    }
    return spawn(level, player.m_20182_(), size, false);
  }

  /**
   * The command's spawn: a full-size pack around the player, ignoring spawn light rules.
   */
  public static int command(ServerLevel level, ServerPlayer player) {
    return spawn(level, player.m_20182_(), SZConfig.packMax(), true);
  }

  /**
   * Stands a pack of {@code size} around {@code from}, trying up to TRIES spots. With
   * {@code anyLight} the natural spawn rules are skipped.
   */
  static int spawn(ServerLevel level, Vec3 from, int size, boolean anyLight) {
    RandomSource random = level.f_46441_;
    for (int t = 0; t < TRIES; t++) {
      int[] column = column(random, from);
      BlockPos centre = spot(level, from, column[0], column[1]);
      if (centre == null) continue;
      Kinds kinds = kinds(level, centre, random);
      if (kinds == null) {
        // No zombies breed here: only a command pack goes on, as plain zombies
        if (!anyLight) continue;
        // A command pack in a biome with no zombies goes ahead with plain zombies and no villager
        // share.
        kinds = new Kinds(EntityType.f_20501_, 0.0);
      }

      boolean[] archers = Packs.compose(random, size, ModDays.day(level));
      EntityType<? extends Zombie> first = kindFor(kinds, archers[0], random);
      // Only the first member must fit at the centre. If it does not, the whole spot is dropped
      // and another is tried.
      if (!fits(level, first, centre, anyLight)) continue;
      int paper =
          Newspapers.packSlot(
              random, archers, ModDays.day(level), SZConfig.newspaperPackChance(), SZConfig.newspaperFirstDay());
      // The first centre that fits ends the search, even if few members end up standing.
      return make(level, centre, kinds, archers, paper, first, anyLight);
    }
    lastWhy = "no spot";
    return 0;
  }

  /** A random column in the ring around {@code from}, or inside the test box when one is set. */
  private static int[] column(RandomSource random, Vec3 from) {
    BoundingBox box = Packs.testSpotBox;
    if (box != null) {
      return new int[] {
        box.m_162395_() + random.m_188503_(box.m_71056_()), box.m_162398_() + random.m_188503_(box.m_71058_())
      };
    }
    double a = random.m_188500_() * Math.PI * 2.0;
    // The distance is uniform between NEAR and FAR (24 to 56), so spots near the inner edge of the
    // ring are denser per area.
    double d = NEAR + random.m_188500_() * (FAR - NEAR);
    return new int[] {Mth.m_14107_(from.f_82479_ + Math.cos(a) * d), Mth.m_14107_(from.f_82481_ + Math.sin(a) * d)};
  }

  /**
   * Where a pack may stand over this column, or null: inside the ring, on the surface or
   * near the player's height below it, and not within NEAR of a player.
   */
  @Nullable
  public static BlockPos spot(ServerLevel level, Vec3 from, int x, int z) {
    double dx = x + 0.5 - from.f_82479_;
    double dz = z + 0.5 - from.f_82481_;
    // The distance is measured from the block centre, as a square, against the squared ring
    // bounds.
    double flat = dx * dx + dz * dz;
    int py = Mth.m_14107_(from.f_82480_);
    // The loaded check uses the column at the player's own height.
    if (flat < NEAR * NEAR
        || flat > FAR * FAR
        || !level.m_143340_(new BlockPos(x, py, z))) return null;

    int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    BlockPos at;
    // With the surface at 70, a player at y 62 or above gets a surface spot. Deeper players get a
    // floor near their own height.
    if (py >= surface - SURFACE_DEPTH) {
      at = standable(level, at = new BlockPos(x, surface, z), EntityType.f_20501_) ? at : null;
    } else {
      at = floorNear(level, x, py, z, CAVE_RANGE, EntityType.f_20501_);
    }
    // No player may be within NEAR of the chosen spot.
    if (at == null || level.m_45914_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, NEAR)) return null;
    return at;
  }

  private static boolean standable(ServerLevel level, BlockPos pos, EntityType<?> type) {
    return level.m_46739_(pos)
        && NaturalSpawner.m_47051_(SpawnPlacements.Type.ON_GROUND, level, pos, type);
  }

  @Nullable
  private static BlockPos floorNear(ServerLevel level, int x, int y, int z, int range, EntityType<?> type) {
    for (int d = 0; d <= range * 2; d++) {
      // Heights alternate outward from y: y, y+1, y-1, y+2 and so on. A range of 12 covers 25
      // heights.
      int at = y + (d % 2 == 0 ? -(d / 2) : (d + 1) / 2);
      BlockPos pos = new BlockPos(x, at, z);
      if (standable(level, pos, type)) return pos;
    }
    return null;
  }

  /** A plain zombie or husk (by biome share), and the share of villager zombies this biome breeds. */
  record Kinds(EntityType<? extends Zombie> plain, double villagerShare) {}

  /** The biome's monster spawn weights by kind; null if no plain zombies or husks spawn here. */
  @Nullable
  static Kinds kinds(ServerLevel level, BlockPos pos, RandomSource random) {
    int zombies = 0, husks = 0, villagers = 0;
    for (MobSpawnSettings.SpawnerData data :
        level.m_204166_(pos).m_203334_().m_47518_().m_151798_(MobCategory.MONSTER).m_146338_()) {
      int w = data.m_142631_().m_146281_();
      if (data.f_48404_ == EntityType.f_20501_) {
        zombies += w;
      } else if (data.f_48404_ == EntityType.f_20458_) {
        husks += w;
      } else if (data.f_48404_ == EntityType.f_20530_) {
        villagers += w;
      }
    }
    if (zombies + husks <= 0) return null;
    // The plain kind is rolled by weight. With zombie weight 95 and husk weight 80, a husk comes
    // up 80 times in 175.
    EntityType<? extends Zombie> plain = random.m_188503_(zombies + husks) < zombies ? EntityType.f_20501_ : EntityType.f_20458_;
    // The villager share is taken over all three weights, not just the plain ones.
    return new Kinds(plain, (double) villagers / (zombies + husks + villagers));
  }

  /** A pack member of this slot and kind: an archer, a villager zombie, or the biome's plain zombie/husk. */
  private static EntityType<? extends Zombie> kindFor(Kinds kinds, boolean archer, RandomSource random) {
    if (archer) return ModEntities.ARCHER.get();
    return kinds.villagerShare() > 0.0 && random.m_188500_() < kinds.villagerShare() ? EntityType.f_20530_ : kinds.plain();
  }

  /** Could a pack member of {@code type} stand here (a footing and clear air; within the spawn rules unless {@code anyLight})? */
  private static boolean fits(ServerLevel level, EntityType<? extends Zombie> type, BlockPos pos, boolean anyLight) {
    return level.m_143340_(pos)
        && standable(level, pos, type)
        && (anyLight || SpawnPlacements.m_217074_(type, level, MobSpawnType.NATURAL, pos, level.f_46441_))
        && level.m_45772_(type.m_20585_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5));
  }

  /** Stand the pack at {@code centre}, members within a few blocks; returns how many were made. */
  private static int make(
      ServerLevel level,
      BlockPos centre,
      Kinds kinds,
      boolean[] archers,
      int paper,
      EntityType<? extends Zombie> first,
      boolean anyLight) {
    RandomSource random = level.f_46441_;
    int id = Packs.newId(random);
    long night = ModDays.day(level);
    List<BlockPos> taken = new ArrayList<>();
    int made = 0;
    boolean led = false; // the first member that is neither archer nor newspaper leads

    for (int i = 0; i < archers.length; i++) {
      // Slot 0 is always first and never the newspaper zombie, since packSlot never picks slot 0.
      EntityType<? extends Zombie> type =
          i == 0 ? first : i == paper ? ModEntities.NEWSPAPER.get() : kindFor(kinds, archers[i], random);
      // A member with no free spot is skipped, and the pack simply comes out smaller.
      BlockPos pos = i == 0 ? centre : memberSpot(level, centre, type, taken, anyLight);
      if (pos == null) continue;
      // The leader is the first non-archer, non-newspaper member that actually spawns. A failed
      // spawn leaves the leadership open for the next one.
      boolean lead = !led && type != ModEntities.ARCHER.get() && type != ModEntities.NEWSPAPER.get();
      Zombie mob = member(level, type, pos, id, night, lead, anyLight);
      if (mob != null) {
        taken.add(pos);
        made++;
        led |= lead;
      }
    }

    if (made > 0) {
      Packs.spawned += made;
      lastWhy = "";
    } else lastWhy = "none fit";
    return made;
  }

  /** A standable, untaken spot within a few blocks of {@code centre} (at {@code centre.y} ± 2), or null. */
  @Nullable
  private static BlockPos memberSpot(
      ServerLevel level, BlockPos centre, EntityType<? extends Zombie> type, List<BlockPos> taken, boolean anyLight) {
    RandomSource random = level.f_46441_;
    for (int t = 0; t < MEMBER_TRIES; t++) {
      int dx = random.m_188503_(MEMBER_REACH * 2 + 1) - MEMBER_REACH;
      int dz = random.m_188503_(MEMBER_REACH * 2 + 1) - MEMBER_REACH;
      // Offsets lie within a disc of radius 3 and exclude the centre. All four tries may fail.
      if (dx * dx + dz * dz > MEMBER_REACH * MEMBER_REACH || dx == 0 && dz == 0) continue;
      BlockPos column = centre.m_7918_(dx, 0, dz);
      if (!level.m_143340_(column)) continue;
      BlockPos pos = floorNear(level, column.m_123341_(), centre.m_123342_(), column.m_123343_(), MEMBER_RISE, type);
      // taken stops two members from being placed on the same block.
      if (pos != null && !taken.contains(pos) && fits(level, type, pos, anyLight)) return pos;
    }
    return null;
  }

  /**
   * One member, spawned as NATURAL and passed through Forge's spawn-position and
   * finalize-spawn events, then tagged into the pack and made persistent. {@code anyLight}
   * skips the spawn-position check. Returns null when the spawn is refused.
   */
  @Nullable
  public static Zombie member(
      ServerLevel level, EntityType<? extends Zombie> type, BlockPos pos, int id, long night, boolean lead, boolean anyLight) {
    Zombie mob = type.m_20615_(level);
    if (mob == null) return null;
    // Each member gets a random facing.
    mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360.0F, 0.0F);
    if (!anyLight && !ForgeEventFactory.checkSpawnPosition(mob, level, MobSpawnType.NATURAL)) return null;
    // The finalize event runs even for anyLight spawns, and a listener may cancel the spawn.
    ForgeEventFactory.onFinalizeSpawn(mob, level, level.m_6436_(pos), MobSpawnType.NATURAL, null, null);
    if (mob.isSpawnCancelled()) return null;
    Packs.tag(mob, id, night, lead);
    mob.m_21530_();
    // The value 40 is in ticks: 40 ticks at 20 per second is 2 seconds.
    if (SZConfig.emergePacksOn()) Emerge.start(mob, 40); // 2s
    // The member counts only if the level accepts it. Tagging and persistence happen before that,
    // on the mob object.
    return level.m_8860_(mob) ? mob : null;
  }
}
