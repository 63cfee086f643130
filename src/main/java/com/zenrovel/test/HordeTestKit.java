package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.ArcherZombie;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.BloodMoonWaves;
import com.zenrovel.event.ModDays;
import com.zenrovel.horde.Packs;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Shared builders for the horde-wide tests — the boxes, the packs, the moons. */
final class HordeTestKit {

    static final int ROOF = 10;   // height of a dark box's lid above its floor

    private HordeTestKit() {}

    /** Switch on the test hooks for packs, nest fake players and pack nights. */
    static void packsOn() {
        SZConfig.testPacks = true;
        SZConfig.testNestFakePlayers = true;
        Packs.testNight = true;
    }

    /** A player that cannot be hurt, placed at an absolute spot. */
    static ServerPlayer player(GameTestHelper h, Vec3 at) {
        return CrowTestKit.player(h, at, false);
    }

    /** The relative floor height of a test box: 48 blocks below the level's build
     *  height, measured from the test origin. Pair with {@link #clearBox}. */
    static int boxY(GameTestHelper h) {
        // The floor sits 48 blocks under the build height, in absolute terms, so the origin's
        // absolute y is subtracted to make it a relative height that m_177449_ can turn back into
        // an absolute one. The 48 blocks leave room for the ROOF-tall box below the build limit.
        return h.m_177100_().m_151558_() - 48 - h.m_177449_(BlockPos.f_121853_).m_123342_();
    }

    /** A closed stone box with an air interior; returns its floor height. @see #boxY */
    static int darkBox(GameTestHelper h, int x0, int z0, int x1, int z1) {
        ServerLevel level = h.m_177100_();
        int y = boxY(h);
        BlockState stone = Blocks.f_50069_.m_49966_(), air = Blocks.f_50016_.m_49966_();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // Only the rim columns are solid walls. Inside the rim, just the floor (dy 0) and
                // the lid (dy ROOF) are stone, which leaves the air pocket between them shut in on
                // every side.
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                for (int dy = 0; dy <= ROOF; dy++) {
                    level.m_7731_(h.m_177449_(new BlockPos(x, y + dy, z)),
                            edge || dy == 0 || dy == ROOF ? stone : air, 2);
                }
            }
        }
        return y;
    }

    /** Remove the box built by {@link #darkBox} — and every non-player entity still
     *  standing in it, so the next test starts from nothing. */
    static void clearBox(GameTestHelper h, int x0, int z0, int x1, int z1, int y) {
        ServerLevel level = h.m_177100_();
        // The box covers both corner blocks and is then grown by one block on each side, so mobs
        // standing against a wall, or half inside one, are still caught.
        AABB box = new AABB(h.m_177449_(new BlockPos(x0, y, z0)))
                .m_82367_(new AABB(h.m_177449_(new BlockPos(x1, y + ROOF, z1)))).m_82400_(1.0);
        // Players are left in place because they belong to the test framework or to other helpers.
        // Every other entity is discarded before the blocks are taken away.
        level.m_6443_(Entity.class, box, e -> !(e instanceof Player))
                .forEach(Entity::m_146870_);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int dy = 0; dy <= ROOF; dy++) {
                    level.m_7731_(h.m_177449_(new BlockPos(x, y + dy, z)), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    /** One plain vanilla zombie, without AI, feet on the block, added to the level. */
    static Zombie natural(GameTestHelper h, BlockPos rel) {
        Zombie zombie = EntityType.f_20501_.m_20615_(h.m_177100_());
        if (zombie == null) throw new GameTestAssertException("No zombie was made");
        Vec3 at = Vec3.m_82539_(h.m_177449_(rel));
        zombie.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        zombie.m_21557_(true);   // a still witness stays put
        h.m_177100_().m_7967_(zombie);
        return zombie;
    }

    /** A fresh pack of {@code n} persistent zombies on a 3-wide grid from {@code rel},
     *  tagged with one new pack id for tonight; the first is the leader.
     *  {@code still} turns their AI off. */
    static List<Zombie> pack(GameTestHelper h, int n, BlockPos rel, boolean still) {
        ServerLevel level = h.m_177100_();
        // The pack id is taken once, before the loop, so every member carries the same id.
        int id = Packs.newId(level.f_46441_);
        long night = ModDays.day(level);
        List<Zombie> pack = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            if (zombie == null) throw new GameTestAssertException("No zombie was made");
            // The grid advances one column for each zombie and starts a new row of three in z, so
            // zombie 4 (i=4) stands at offset (1, 0, 1).
            Vec3 at = Vec3.m_82539_(h.m_177449_(rel.m_7918_(i % 3, 0, i / 3)));
            zombie.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            zombie.m_21557_(still);
            // All the zombies share one id and one night. Only the first is flagged as leader, so
            // every pack has exactly one.
            Packs.tag(zombie, id, night, i == 0);
            // Making each zombie persistent keeps the pack from despawning partway through a test.
            zombie.m_21530_();
            level.m_7967_(zombie);
            pack.add(zombie);
        }
        return pack;
    }

    /** An archer, geared with a weapon in the main hand and a helmet;
     *  {@code still} pins it in place. */
    static ArcherZombie archer(GameTestHelper h, int x, int z, boolean still) {
        ArcherZombie archer =
                h.m_177168_(ModEntities.ARCHER.get(), x, 2, z);
        archer.m_8061_(EquipmentSlot.MAINHAND,
                new ItemStack(Items.f_42411_));
        archer.m_8061_(EquipmentSlot.HEAD,
                new ItemStack(Items.f_42407_));
        if (still) WarriorTestKit.still(h, archer);
        return archer;
    }

    /** Set the player as the mob's target and keep re-setting it every tick while
     *  both are alive. */
    static void hunt(GameTestHelper h, Mob mob, ServerPlayer player) {
        mob.m_6710_(player);
        h.m_177423_(() -> {
            // The check stops re-targeting once either one has died; the tick callback itself is
            // never removed.
            if (!(mob.m_6084_() && player.m_6084_())) return;
            // The target is set again only when it has changed, which puts back the player if the
            // mob's own AI picks a different target between ticks.
            if (mob.m_5448_() != player) mob.m_6710_(player);
        });
    }

    /** A position as the report prints it — relative to the test origin. */
    static String at(GameTestHelper h, Entity e) {
        // This is the absolute position of the test origin, which is subtracted so the printed
        // coordinates match the relative ones the test used.
        Vec3 o = h.m_177227_(Vec3.f_82478_);
        return String.format("%.1f %.1f %.1f", e.m_20185_() - o.f_82479_,
                e.m_20186_() - o.f_82480_, e.m_20189_() - o.f_82481_);
    }

    /** A mutant spawned at the spot; {@code still} sets its movement speed to zero. */
    static MutantZombie mutant(GameTestHelper h, int x, int z, boolean still) {
        MutantZombie mutant =
                h.m_177168_(ModEntities.MUTANT.get(), x, 2, z);
        // Movement speed is set to zero in place of turning the AI off, so the mutant can still
        // turn, target and attack while staying where it is.
        if (still) mutant.m_21051_(Attributes.f_22279_).m_22100_(0);
        return mutant;
    }

    /** A player at a spot relative to the test origin; {@code vulnerable} is passed on
     *  to {@link CrowTestKit#player}. */
    static ServerPlayer player(GameTestHelper h, Vec3 rel, boolean vulnerable) {
        return CrowTestKit.player(h, h.m_177227_(rel), vulnerable);
    }

    /** A wall of one block at depth {@code z}, across {@code x0..x1} and {@code y0..y1}. */
    static void wall(GameTestHelper h, int x0, int x1, int y0, int y1, int z, Block block) {
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                h.m_177100_().m_7731_(h.m_177449_(new BlockPos(x, y, z)), block.m_49966_(), 2);
            }
        }
    }

    /** Start a Blood Moon, then adjust the saved moon count so it reads as moon
     *  {@code number}, and set that moon's wave count to match. */
    static BloodMoonData moon(GameTestHelper h, int number) {
        ServerLevel level = h.m_177100_();
        // A moon that will not start fails the test at once, so the count is never adjusted on a
        // night with no moon.
        if (!BloodMoon.forceStart(level)) {
            throw new GameTestAssertException("The Blood Moon would not rise");
        }
        BloodMoonData data = BloodMoonData.get(level);
        // moonNumber() minus the stored moons is the offset that forceStart and any earlier nights
        // add on top of the stored count; taking that offset away from number makes moonNumber()
        // read exactly number afterwards. For example, if moonNumber() is 5 and moons is 3, the
        // offset is 2, so asking for moon 7 stores 5.
        data.moons = number - (data.moonNumber() - data.moons);
        // The wave count is recomputed from the adjusted number, since forceStart sized it for the
        // moon as it stood before the count changed.
        data.waves = BloodMoonWaves.count(data.moonNumber());
        return data;
    }

    /** A listening player from {@link RaidTestKit}, switched to survival mode. */
    static RaidTestKit.Ear ear(GameTestHelper h, int x, int z) {
        RaidTestKit.Ear ear = RaidTestKit.ear(h, x, z, false);
        ear.m_143403_(GameType.SURVIVAL);
        return ear;
    }

    // --- what a test reads back of a line of dialogue, and not its words

    /** Whether a line is a translation with this key. {@code args} are compared only
     *  when given. */
    static boolean is(@Nullable Component c, String key, Object... args) {
        // When no args are given, the arguments are ignored altogether. When some are given, they
        // must match in count, order and equals().
        return c != null && c.m_214077_() instanceof TranslatableContents t
                && t.m_237508_().equals(key)
                && (args.length == 0 || Arrays.equals(t.m_237523_(), args));
    }

    /** A line as a test names it — its key and arguments, falling back to the text
     *  for a line that isn't a translation. */
    static String key(@Nullable Component c) {
        return c == null ? "null" : c.m_214077_() instanceof TranslatableContents t
                ? t.m_237508_() + Arrays.toString(t.m_237523_()) : c.getString();
    }

    /** Put a test back to a clean night: every Blood Moon mob, mutant and crow within
     *  64 blocks of the origin removed, and the moon stopped. */
    static void clearMoon(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // The search reaches 64 blocks from the origin block in every direction, which is wider
        // than any single box, so mobs that wandered out of a box are cleared too.
        AABB around = new AABB(h.m_177449_(BlockPos.f_121853_)).m_82400_(64);
        level.m_6443_(Mob.class, around,
                m -> m.getPersistentData().m_128471_("zenrovel_bloodmoon")
                        || m instanceof MutantZombie
                        || m instanceof CrowEntity)
                .forEach(Entity::m_146870_);
        BloodMoon.forceStop(level);
    }
}
