/*
 * Static helpers for the Masters GameTests: one resets the shared SZConfig test switches and
 * clears villagers, the rest build mercenaries, zombies and shepherd dogs at positions relative to
 * the test structure. Most positions go through h.m_177449_ with the height fixed at 2. Hiring,
 * placing and villagers come from MercTestKit, the dog from Shepherds.bring, and helpers that get
 * no entity back throw GameTestAssertException.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.defence.ShepherdDog;
import com.zenrovel.defence.Shepherds;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.Mercenary;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

/** Helpers and defaults shared by the Masters GameTests. */
final class MastersTestKit {
    /**
     * The class only holds static helpers.
     */
    private MastersTestKit() {
    }

    /** Resets the test switches, sets the time of day and clears the villagers around the arena. */
    static void on197(GameTestHelper h, long time) {
        // MercTestKit.on() runs before the SZConfig fields below are reset.
        MercTestKit.on();
        SZConfig.testDefence = true;
        SZConfig.testDefenceOff.clear();
        // Each call puts these SZConfig fields back to the same values, so a test does not start
        // with what an earlier test set.
        SZConfig.testManAtArms = null;
        SZConfig.testManAtArmsHealth = -1.0;
        SZConfig.testMercWear = null;
        SZConfig.testQuiverFromChest = null;
        SZConfig.testWhipThrow = null;
        h.m_177100_().m_8615_(24000L + time);
        // The box is built on the block from at(h, 8, 8) and passed through m_82400_(80.0); the
        // loop walks a copy of the found list while calling m_146870_ on each villager.
        for (Villager v : new ArrayList<>(h.m_177100_().m_45976_(
                Villager.class, new AABB(at(h, 8, 8)).m_82400_(80.0)))) {
            v.m_146870_();
        }
    }

    static BlockPos at(GameTestHelper h, int x, int z) {
        // x and z are relative to the structure, and y is always 2.
        return h.m_177449_(new BlockPos(x, 2, z));
    }

    /**
     * Unlike zombie below, this builds the zombie itself and puts it at fractional offsets x and z
     * from the structure's origin, two blocks up.
     */
    static Zombie idleZombie(GameTestHelper h, double x, double z, float health) {
        Zombie zombie = EntityType.f_20501_.m_20615_(h.m_177100_());
        // m_20615_ can come back null, which is turned into a test failure.
        if (zombie == null) throw new GameTestAssertException("No zombie was made");
        BlockPos at = h.m_177449_(BlockPos.f_121853_);
        zombie.m_6863_(false);
        zombie.m_7678_(at.m_123341_() + x, at.m_123342_() + 2, at.m_123343_() + z, 0.0F, 0.0F);
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        zombie.m_21409_(EquipmentSlot.HEAD, 0f);
        zombie.m_21530_();
        h.m_177100_().m_7967_(zombie);
        // Both predicates accept every goal, so both goal selectors are left empty.
        zombie.f_21345_.m_262460_(g -> true);
        zombie.f_21346_.m_262460_(g -> true);
        // f_22284_ goes to 0.0, and f_22276_'s base is set to health before m_21153_ receives the
        // same value.
        zombie.m_21051_(Attributes.f_22284_).m_22100_(0.0);
        zombie.m_21051_(Attributes.f_22276_).m_22100_(health);
        zombie.m_21153_(health);
        return zombie;
    }

    /**
     * Generic so callers keep their own mob type; besides emptying both goal selectors it calls
     * m_147343_ on m_6274_() and m_26573_ on m_21573_().
     */
    static <T extends Mob> T still(T mob) {
        mob.f_21345_.m_262460_(g -> true);
        mob.f_21346_.m_262460_(g -> true);
        mob.m_6274_().m_147343_();
        mob.m_21573_().m_26573_();
        return mob;
    }

    static Mercenary merc(GameTestHelper h, ServerPlayer owner, MercKind kind, int bedX, int bedZ,
                          int x, int z, MercMode mode) {
        // The bed at (bedX, bedZ) is made first and passed to hire; the merc is then moved to (x,
        // 2, z) in the given mode.
        Mercenary merc = MercTestKit.hire(h, owner, kind, MercTestKit.bed(h, bedX, bedZ));
        MercTestKit.place(h, merc, x, 2, z, mode);
        return merc;
    }

    static Zombie zombie(GameTestHelper h, int x, int z) {
        // Spawned through h.m_177168_ at relative (x, 2, z), then given m_21557_(true) and the
        // same head item as idleZombie.
        Zombie zombie = h.m_177168_(EntityType.f_20501_, x, 2, z);
        zombie.m_21557_(true);
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        return zombie;
    }

    static ShepherdDog dog(GameTestHelper h, ServerPlayer owner, BlockPos base, int x, int z) {
        // The shepherd is made at (x, z) with profession f_35597_ and level 1, then
        // Shepherds.bring is asked for its dog at base.
        Villager shepherd = MercTestKit.villager(h, x, z, VillagerProfession.f_35597_, 1);
        ShepherdDog dog = Shepherds.bring(h.m_177100_(), owner, base, shepherd);
        // A null dog becomes a test failure naming the shepherd's position.
        if (dog == null) throw new GameTestAssertException("No dog came to the shepherd at "
                + shepherd.m_20183_());
        return dog;
    }

    static void face(Mercenary merc, float yaw) {
        // The same yaw goes to all five rotation values, so they all agree.
        merc.m_146922_(yaw);
        merc.m_5618_(yaw);
        merc.m_5616_(yaw);
        merc.f_19859_ = yaw;
        merc.f_20886_ = yaw;
    }
}
