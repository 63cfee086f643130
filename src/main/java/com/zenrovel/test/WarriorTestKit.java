package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.warrior.NestBanner;
import com.zenrovel.warrior.WarriorKind;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Everything warrior tests repeat, named: the helmeted test zombie, the warrior loadouts, the
 * dropped-item search, the sleepers and the shared blacksmith name.
 */
final class WarriorTestKit {
    /** The blacksmith entry a forge nest is given. */
    static final String SMITH = "zenrovel:blacksmith#-";

    /**
     * Static helpers only; never instantiated.
     */
    private WarriorTestKit() {}

    /**
     * Turns the warrior feature on for the test server; the flag is never reset here, so later
     * tests in the same run see it set.
     */
    static void on() { SZConfig.testWarriors = true; }

    /** A test zombie with the player-armor helmet on and {@code hand} in the hand. */
    static Zombie holding(GameTestHelper h, ItemStack hand, int x, int z) {
        // Spawned at relative y 2, one block above the usual test floor; x and z are relative to
        // the test structure.
        Zombie zombie = h.m_177168_(EntityType.f_20501_, x, 2, z);
        // The helmet keeps the zombie from burning in daylight, so sun damage cannot skew health
        // checks.
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        zombie.m_8061_(EquipmentSlot.MAINHAND, hand);
        return zombie;
    }

    /** A corps member of {@code kind}: its axe, the shield in the off hand, the captain's banner. */
    static Zombie warrior(GameTestHelper h, WarriorKind kind, int x, int z) {
        // Every kind starts with the axe; only the shieldbearer and the captain get an extra
        // piece.
        Zombie zombie = holding(h, new ItemStack(Items.f_42383_), x, z);
        if (kind == WarriorKind.SHIELDBEARER) {
            zombie.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
        } else if (kind == WarriorKind.CAPTAIN) {
            // Owner id -1 marks a banner tied to no nest, unlike the sleeper version, which uses
            // the nest's id.
            zombie.m_8061_(EquipmentSlot.CHEST, NestBanner.banner(NestBanner.BLOOD, -1));
        }
        return zombie;
    }

    /** Hurts the mob down to {@code share} of its max health, clearing its i-frames first. */
    static void hurtTo(GameTestHelper h, Mob mob, float share) {
        // Resetting the invulnerable timer lets a second hit in the same tick land instead of
        // being ignored.
        mob.f_19802_ = 0;
        // Damage equals current minus target health, so the result is independent of prior damage:
        // at 20 max and 15 current, share 0.5 deals 5. If the mob is already below the target, the
        // amount is zero or negative.
        mob.m_6469_(h.m_177100_().m_269111_().m_269264_(),
                mob.m_21223_() - mob.m_21233_() * share);
    }

    /** The dropped items of {@code item} within {@code radius} of the mob. */
    static List<ItemEntity> dropped(Mob mob, Item item, double radius) {
        // The box starts as the mob's block cell and is inflated by radius on every side, so it is
        // a cube, not a sphere.
        return mob.m_9236_().m_6443_(ItemEntity.class,
                new AABB(mob.m_20183_()).m_82400_(radius), e -> e.m_32055_().m_150930_(item));
    }

    /** A dropped stack at a relative spot, with its pickup delay set to the default. */
    static ItemEntity drop(GameTestHelper h, ItemStack stack, int x, int z) {
        // The y of 2 is relative, like the spawn helpers; the item is then centred in x and z on
        // the absolute block.
        BlockPos pos = h.m_177449_(new BlockPos(x, 2, z));
        ItemEntity item = new ItemEntity(h.m_177100_(), pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, stack);
        // Without the default delay the item could stay un-pickable or be picked up at once,
        // depending on how it was created.
        item.m_32061_();
        h.m_177100_().m_7967_(item);
        return item;
    }

    /** The shared test nest: a forge data nest plus one blacksmith. */
    static Nest forgeNest(int id, long g, long day) {
        // The 3 is passed through unchanged to the forge kit; its meaning lies there.
        Nest n = ForgeTestKit.dataNest(id, 3, g, day);
        // Adds exactly one virtual blacksmith under the shared key, so tests can match it by
        // SMITH.
        n.virtual.put(SMITH, 1);
        return n;
    }

    /**
     * A forager sleeper of {@code kind} (none when null) added to the bank; the zombie is saved to
     * nbt and then discarded.
     */
    static NestBank.Sleeper kindSleeper(GameTestHelper h, Nest n, NestBank bank, @Nullable WarriorKind kind) {
        // Created without being added to the world, so it never ticks before it is saved.
        Zombie mob = EntityType.f_20501_.m_20615_(h.m_177100_());
        if (kind != null) {
            mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            if (kind == WarriorKind.SHIELDBEARER) {
                mob.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
            } else if (kind == WarriorKind.CAPTAIN) {
                mob.m_8061_(EquipmentSlot.CHEST, NestBanner.banner(NestBanner.BLOOD, n.id));
            }
        }
        // The link must be written before saving so that it ends up in the nbt the sleeper holds.
        new NestLink(n.id, Job.FORAGER, true, 0L).write(mob);
        CompoundTag nbt = new CompoundTag();
        // Saving comes before discard; once removed, the saved copy in the bank is the only form
        // left.
        mob.m_20086_(nbt);
        mob.m_146870_();
        // The sleeper's UUID equals the discarded zombie's UUID, so a woken resident keeps the
        // same identity.
        NestBank.Sleeper s = new NestBank.Sleeper(mob.m_20148_(), nbt, ResidentKind.ofSaved(nbt, Job.FORAGER),
                Job.FORAGER, -1, 0L);
        bank.sleepers.add(s);
        return s;
    }

    /** A real player at a relative spot, with nest fake players enabled. */
    static ServerPlayer player(GameTestHelper h, int x, int z) {
        // Sets a global flag that stays on for later tests in the run.
        SZConfig.testNestFakePlayers = true;
        return ZenroVelTests.realPlayer(h, x, z);
    }

    /** A player that can be hurt, with nest fake players enabled. */
    static ServerPlayer vulnerable(GameTestHelper h, int x, int z) {
        SZConfig.testNestFakePlayers = true;
        return ZenroVelTests.vulnerablePlayer(h, x, z);
    }

    /** Zeroes the mob's movement speed and switches off a boolean game rule. */
    static void still(GameTestHelper h, Mob mob) {
        // Zero base speed stops walking while leaving the AI running, so the zombie still targets
        // and swings.
        mob.m_21051_(Attributes.f_22279_).m_22100_(0.0);
        // This game rule is global for the level, so it also applies to every other mob in the
        // batch.
        h.m_177100_().m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, h.m_177100_().m_7654_());
    }

    /** Moves the player {@code gap} blocks south of the mob. */
    static void southOf(ServerPlayer player, Mob mob, double gap) {
        // Zero yaw and pitch make the player face south, away from the mob, along +z.
        player.m_7678_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_() + gap, 0.0F, 0.0F);
    }

    /** An arrow owned by {@code owner}, placed {@code dz} blocks off the mob along z. */
    static Arrow arrowAt(GameTestHelper h, Mob mob, double dz, ServerPlayer owner) {
        // The 1.2 lift puts the arrow at about body height instead of at the feet.
        Arrow arrow = new Arrow(h.m_177100_(), mob.m_20185_(), mob.m_20186_() + 1.2, mob.m_20189_() + dz);
        arrow.m_5602_(owner);
        return arrow;
    }

    /** Ticks the player {@code ticks} times. */
    static void fly(ServerPlayer player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Runs the player's full tick by hand, since the test drives it outside the normal
            // loop.
            player.m_9240_();
        }
    }

    /** A cold raid nest with two axe-carrying forager sleepers. */
    static Nest raidNest(GameTestHelper h) {
        // A raid nest with id 150 and the cold temperature; the two sleepers below are added on
        // top.
        Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        return n;
    }

    /** The cosine of the angle at {@code from} between {@code a} and {@code b}, in the xz plane. */
    static double cosine(Vec3 from, Vec3 a, Vec3 b) {
        double ax = a.f_82479_ - from.f_82479_, az = a.f_82481_ - from.f_82481_;
        double bx = b.f_82479_ - from.f_82479_, bz = b.f_82481_ - from.f_82481_;
        // The 1e-6 floor prevents division by zero when a or b sits on from; the result is then 0
        // instead of NaN.
        return (ax * bx + az * bz) / Math.max(1.0e-6, Math.sqrt(ax * ax + az * az) * Math.sqrt(bx * bx + bz * bz));
    }

    /** A resident sleeper of {@code job} holding {@code hand}, added to the bank. */
    static NestBank.Sleeper sleeper(GameTestHelper h, Nest n, NestBank bank, Job job, ItemStack hand) {
        // Unlike kindSleeper, this zombie's nbt comes from the forge kit, and it is added to the
        // given bank, not the nest's own.
        NestBank.Sleeper s = ForgeTestKit.sleeper(h, n, EntityType.f_20501_, job, hand);
        bank.sleepers.add(s);
        return s;
    }

    /**
     * Counts the ticks the player is below max health and keeps it up every tick.
     * The array is {@code {hurtTicks, lastHurtGameTime}}.
     */
    static long[] hurts(GameTestHelper h, ServerPlayer player) {
        // Starts at 0 ticks hurt and -1 as the last hurt time, meaning never hurt.
        long[] hurt = {0, -1};
        h.m_177423_(() -> {
            // Checked before keepUp, so any damage since the last tick is counted before health is
            // restored.
            if (player.m_21223_() < player.m_21233_()) {
                hurt[0]++;
                // The last hurt time is absolute game time, not the helper's relative tick.
                hurt[1] = h.m_177100_().m_46467_();
            }
            ZenroVelTests.keepUp(player);
        });
        return hurt;
    }

    /** A still swordsman targeting the player, who stands {@code gap} south of it holding {@code hand}. */
    static Zombie swordsmanBefore(GameTestHelper h, ServerPlayer player, int x, double gap, ItemStack hand) {
        // Relative z 4, so the player stands at 4 plus gap.
        Zombie zombie = warrior(h, WarriorKind.SWORDSMAN, x, 4);
        still(h, zombie);
        // The target is set before the player is moved; the teleport does not clear it.
        zombie.m_6710_(player);
        southOf(player, zombie, gap);
        player.m_21008_(InteractionHand.MAIN_HAND, hand);
        return zombie;
    }

    /** Clear the mob's i-frames, hit it with the player's attack, and say whether it lost health. */
    static boolean hit(ServerPlayer player, Mob mob) {
        mob.f_19802_ = 0;
        float before = mob.m_21223_();
        player.m_5706_(mob);
        // Only a drop in health counts, so a hit that is blocked or fully absorbed returns false.
        return mob.m_21223_() < before;
    }

    /** Stamps the sleeper's saved forge data with its veteran raid count. */
    static void veteran(NestBank.Sleeper s, int raids) {
        // The tag getter yields an empty compound when the key is absent; putting it back below
        // makes sure a new compound ends up stored.
        CompoundTag data = s.nbt.m_128469_("ForgeData");
        data.m_128405_("zenrovel_veteran", raids);
        s.nbt.m_128365_("ForgeData", data);
    }

    /** Horizontal distance from the mob to {@code pos}'s centre. */
    static double flat(Mob mob, BlockPos pos) {
        double dx = mob.m_20185_() - (pos.m_123341_() + 0.5), dz = mob.m_20189_() - (pos.m_123343_() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * The material of a column: on the ring band 5.5 to 7 from the origin, planks between 25 and 45
     * degrees, glass between -48 and -32, stone elsewhere; air off the band.
     */
    static String ringColumn(BlockPos pos) {
        // Doubles avoid int overflow when squaring large coordinates; the origin here is the
        // absolute world origin.
        double d = Math.sqrt((double) pos.m_123341_() * pos.m_123341_() + (double) pos.m_123343_() * pos.m_123343_());
        // The band is half-open: 5.5 is inside and 7.0 is outside.
        if (d < 5.5 || d >= 7.0) {
            return "air";
        }
        // atan2(z, x) puts positive angles toward +z, so "planks" lies to the south-east and
        // "glass" to the north-east.
        double angle = Math.toDegrees(Math.atan2(pos.m_123343_(), pos.m_123341_()));
        if (angle >= 25 && angle <= 45) {
            return "planks";
        }
        if (angle >= -48 && angle <= -32) {
            return "glass";
        }
        return "stone";
    }

    /** The ring's block at {@code pos}: its column's material at y 64-65, glass only on top, air elsewhere. */
    static BlockState ringCell(BlockPos pos, @Nullable Object unused) {
        // Only two layers, y 64 and 65, are built; every other height is air, whatever the column.
        if (pos.m_123342_() < 64 || pos.m_123342_() > 65) {
            return Blocks.f_50016_.m_49966_();
        }
        return switch (ringColumn(pos)) {
            case "planks" -> Blocks.f_50705_.m_49966_();
            // Glass columns keep a solid lower block, with glass only in the top layer.
            case "glass" -> (pos.m_123342_() == 65 ? Blocks.f_50058_ : Blocks.f_152589_).m_49966_();
            case "stone" -> Blocks.f_152589_.m_49966_();
            // Catches "air" and any other string ringColumn might return.
            default -> Blocks.f_50016_.m_49966_();
        };
    }
}
