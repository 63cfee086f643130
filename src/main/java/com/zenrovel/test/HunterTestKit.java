package com.zenrovel.test;

import com.zenrovel.hunter.ArrowKind;
import com.zenrovel.hunter.HunterArrow;
import com.zenrovel.nest.NestManager;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Fixtures for the hunter tests. */
final class HunterTestKit {
    private HunterTestKit() {}

    /** A zombie wearing a helmet, at the given spot. */
    static Zombie zombie(GameTestHelper helper, int x, int z) {
        Zombie zombie = helper.m_177168_(EntityType.f_20501_, x, 2, z);
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        return zombie;
    }

    /** Spawns a hunter arrow at a spot relative to the test, shot along the given direction. */
    static HunterArrow launch(GameTestHelper helper, ArrowKind kind,
                               Vec3 from, Vec3 dir, double speed, @Nullable Entity owner) {
        // The relative spot is turned into a world position before the arrow is made.
        Vec3 pos = helper.m_177227_(from);
        HunterArrow arrow = HunterArrow.at(
            helper.m_177100_(), pos.f_82479_, pos.f_82480_, pos.f_82481_, kind);
        // The owner is set before the arrow is shot and added to the level. A null owner leaves
        // the arrow with none.
        arrow.m_5602_(owner);
        arrow.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, (float) speed, 0);
        helper.m_177100_().m_7967_(arrow);
        return arrow;
    }

    /** Sets a home for a new player id at the given spot, stamped with the current day. */
    static UUID home(GameTestHelper helper, int x, int z) {
        UUID id = UUID.randomUUID();
        // The day stamp is the day time in whole days of 24000 ticks, e.g. 50000 gives day 2.
        NestManager.data(helper.m_177100_()).homes.respawn(id, helper.m_177449_(new BlockPos(x, 2, z)),
            helper.m_177100_().m_46468_() / 24000L);
        return id;
    }

    /** Drops the player's home. */
    static void unhome(GameTestHelper helper, UUID id) {
        NestManager.data(helper.m_177100_()).homes.players().remove(id);
    }

    /** How many of an item lie on the ground in the arena. */
    static int dropped(GameTestHelper helper, Item item) {
        // The box runs from the arena's origin to relative (16, 10, 16).
        AABB box = new AABB(helper.m_177449_(BlockPos.f_121853_), helper.m_177449_(new BlockPos(16, 10, 16)));
        // Stack sizes are summed, so one stack of 3 counts as 3.
        return helper.m_177100_().m_6443_(ItemEntity.class, box, e -> e.m_32055_().m_150930_(item)).stream()
            .mapToInt(e -> e.m_32055_().m_41613_()).sum();
    }
}
