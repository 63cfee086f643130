/*
 * Helpers for reward game tests: they reset the config switches, place real and fake players,
 * spawn warriors and captive librarians, and kill mobs while adding up the experience orbs dropped
 * around them. A player given a base goes through lives, which sets the vanilla respawn point and
 * also files it with the nest data's homes. Measuring orbs means clearing, killing, counting, then
 * clearing again, so each kill is counted on its own. Several helpers set
 * SZConfig.testNestFakePlayers to true as a side effect and never reset it.
 */
package com.zenrovel.test;

import com.mojang.authlib.GameProfile;
import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.warrior.WarriorKind;
import com.zenrovel.warrior.Warriors;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.FakePlayer;

final class RewardTestKit {
  /**
   * Nest id passed to Captives.testHold for every captive made here, so all captives belong to
   * this one nest.
   */
  static final int NEST = 9921;
  private RewardTestKit() {}

  /** Resets the village settings and the reward test switches. */
  static void on192() {
    VillageTestKit.on190();
    SZConfig.testSettle = null;
    SZConfig.testFreedGrace = null;
    SZConfig.testRewards = null;
    SZConfig.testAdvancements = null;
    // The two count switches go back to -1, where the other switches go back to null.
    SZConfig.testMushroomRooms = -1;
    SZConfig.testGardenPlots = -1;
    SZConfig.testWellFed = null;
    SZConfig.testRoomsGrow = null;
    SZConfig.testRoomLook = null;
  }

  // ---- players ----------------------------------------------------------

  /** A player standing at this spot, with a respawn base filed if one is given. */
  static ServerPlayer freer(GameTestHelper h, BlockPos at, @Nullable BlockPos base) {
    // NestTestKit.player makes the player at relative cell 8,8, and the next line moves it to at,
    // which is used as an absolute position because it is not passed through the helper.
    ServerPlayer player = NestTestKit.player(h, 8, 8);
    player.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0F, 0F);
    if (base != null) lives(h, player, base);
    return player;
  }

  /** A fake player that is never added to the world: away. */
  static ServerPlayer away(GameTestHelper h, @Nullable BlockPos base) {
    SZConfig.testNestFakePlayers = true;
    FakePlayer player = new FakePlayer(h.m_177100_(),
        new GameProfile(UUID.randomUUID(), "sz-test-away"));
    if (base != null) lives(h, player, base);
    return player;
  }

  /** A fake player that records every system message it is sent. */
  static final class Listener extends FakePlayer {
    /**
     * Every message sent to this player, kept in the order it arrived.
     */
    final List<Component> said = new ArrayList<>();
    Listener(ServerLevel level) {
      super(level, new GameProfile(UUID.randomUUID(), "sz-test-listener"));
    }
    /**
     * Records the message instead of delivering it, whether or not it is an overlay.
     */
    @Override public void m_240418_(Component message, boolean overlay) {
      said.add(message);
    }
    /**
     * Returns only translatable messages whose key matches, in the order they were sent; literal
     * messages are skipped, and the list is empty when nothing matches.
     */
    List<TranslatableContents> read(String key) {
      List<TranslatableContents> out = new ArrayList<>();
      for (Component line : said) {
        if (line.m_214077_() instanceof TranslatableContents t
            && t.m_237508_().equals(key)) {
          out.add(t);
        }
      }
      return out;
    }
  }

  /**
   * Unlike away, this player is added to the level and tracked; x and z are relative to the test,
   * and y is fixed at 2.
   */
  static Listener listener(GameTestHelper h, int x, int z) {
    SZConfig.testNestFakePlayers = true;
    ServerLevel level = h.m_177100_();
    Listener player = new Listener(level);
    BlockPos at = h.m_177449_(new BlockPos(x, 2, z));
    player.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0F, 0F);
    level.m_8834_(player);
    ZenroVelTests.track(player);
    return player;
  }

  // ---- orbs -------------------------------------------------------------

  static int orbs(ServerLevel level, AABB box) {
    int sum = 0;
    // Orbs already removed are skipped, and each orb's value is multiplied by its saved Count.
    // Math.max makes an orb with no Count tag, which reads as 0, count once: value 3 with Count 4
    // adds 12, and value 3 with no tag adds 3.
    for (ExperienceOrb orb : level.m_6443_(ExperienceOrb.class, box, o -> !o.m_213877_())) {
      CompoundTag tag = orb.m_20240_(new CompoundTag());
      sum += orb.m_20801_() * Math.max(1, tag.m_128451_("Count"));
    }
    return sum;
  }

  static void clearOrbs(ServerLevel level, AABB box) {
    level.m_45976_(ExperienceOrb.class, box).forEach(Entity::m_146870_);
  }

  // ---- the living -------------------------------------------------------

  /** A fresh zombie of a kind, dressed as a resident of the nest or, without one, as a moon warrior. */
  static Zombie warrior(GameTestHelper h,
      WarriorKind kind, @Nullable Nest n, int x, int z) {
    Zombie zombie =
        EntityType.f_20501_.m_20615_(h.m_177100_());
    if (zombie == null) throw new IllegalStateException("No zombie could be made");
    BlockPos at = h.m_177449_(new BlockPos(x, 2, z));
    zombie.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0F, 0F);
    // These two items go on first, so equipResident or dressMoon can still replace them.
    zombie.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
    zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
    if (n != null) Warriors.equipResident(zombie, kind, n);
    else Warriors.dressMoon(zombie, kind);
    h.m_177100_().m_7967_(zombie);
    return zombie;
  }

  /** Kills the mob with a hit from the player, and returns the orb value it drops. */
  static int kill(GameTestHelper h, ServerPlayer player, Mob mob) {
    ServerLevel level = h.m_177100_();
    // Orbs are looked for in the mob's box grown by 3 blocks on every side.
    AABB box = mob.m_20191_().m_82400_(3.0);
    clearOrbs(level, box);
    // Without this reset, a mob hit only a moment before could ignore the blow, and the death
    // assertion would fail.
    mob.f_19802_ = 0;   // no hurt cooldown from an earlier hit
    // A player attack with 1000 damage, so the death and its orbs are credited to the player.
    mob.m_6469_(level.m_269111_().m_269104_(mob, player), 1000F);
    h.m_246336_(mob.m_21224_(), "The " + WarriorKind.of(mob) + " did not die");
    int xp = orbs(level, box);
    // Clearing again keeps these orbs out of the next count made in the same box.
    clearOrbs(level, box);
    return xp;
  }

  // ---- lives ------------------------------------------------------------

  /**
   * Sets this player's respawn point to the base and files the respawn with
   * the nest data's homes.
   */
  static void lives(GameTestHelper h, ServerPlayer player, BlockPos base) {
    ServerLevel level = h.m_177100_();
    player.m_9158_(Level.f_46428_, base, 0F, true, false);
    // Filed under the player's UUID with the current mod day.
    NestManager.data(level).homes.respawn(player.m_20148_(), base, ModDays.day(level));
  }

  // ---- villagers --------------------------------------------------------

  /** A librarian held captive by the test nest, with trades. Its AI is off unless asked. */
  static Villager captive(GameTestHelper h, BlockPos at, long home, boolean ai) {
    ServerLevel level = h.m_177100_();
    Villager v = EntityType.f_20492_.m_20615_(level);
    if (v == null) throw new GameTestAssertException("No villager could be made");
    v.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0F, 0F);
    // AI is turned off when ai is false.
    v.m_21557_(!ai);
    v.m_21530_();
    // Librarian profession at level 2.
    v.m_34375_(v.m_7141_().m_35565_(VillagerProfession.f_35594_).m_35561_(2));
    // Two place memories point 300 blocks away.
    GlobalPos far = GlobalPos.m_122643_(level.m_46472_(), at.m_7918_(0, 0, -300));
    v.m_6274_().m_21879_(MemoryModuleType.f_26362_, far);
    v.m_6274_().m_21879_(MemoryModuleType.f_26360_, far);
    level.m_7967_(v);
    // Trades are checked after the villager joins the level; a librarian with none fails the test
    // straight away.
    if (v.m_6616_().isEmpty()) {
      throw new GameTestAssertException("The librarian has no trades");
    }
    // A home of 0 means no home, so the overload without a home is used instead.
    if (home != 0L) {
      Captives.testHold(v, NEST, level.m_46467_(), home);
    } else {
      Captives.testHold(v, NEST, level.m_46467_());
    }
    return v;
  }
}
