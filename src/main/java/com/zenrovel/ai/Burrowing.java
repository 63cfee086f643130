package com.zenrovel.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.block.ZombieMoundBlockEntity;
import com.zenrovel.entity.SpecialZombieBase;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModTags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Lets zombies caught in burning daylight bury themselves: the mob is saved into a zombie
 * mound placed where it stands, and removed from the world.
 */
public final class Burrowing {

    private Burrowing() {}

    /** Persistent-data flag set once a zombie has dug up; it blocks burying until night. */
    public static final String DUG_UP_KEY = "zenrovel_dug_up";

    /**
     * Buries a loot-carrying special zombie exposed to the sun, if burrowing is enabled, it
     * has not dug up yet today and it neither rides nor is ridden. Returns true when it was
     * buried. At night the dug-up flag is cleared instead.
     */
    public static boolean tryBury(SpecialZombieBase zombie) {
        // Outside daytime the flag is cleared and nothing is buried, so a mob can bury at most
        // once per day.
        if (!zombie.m_9236_().m_46461_()) {
            zombie.getPersistentData().m_128473_(DUG_UP_KEY);   // night clears the flag
            return false;
        }
        // Only special zombies that carry loot burrow through this overload.
        if (!zombie.carriesLoot() || !SZConfig.BURROWING.get()
                || zombie.getPersistentData().m_128471_(DUG_UP_KEY)
                || !zombie.exposedToSun() || zombie.m_20159_() || zombie.m_20160_()) return false;
        return bury(zombie);
    }

    /**
     * Buries any mob exposed to the sun, if burrowing is enabled, it has not dug up yet today
     * and it neither rides nor is ridden. Returns true when it was buried. At night the
     * dug-up flag is cleared instead.
     */
    public static boolean tryBury(Mob mob) {
        if (!mob.m_9236_().m_46461_()) {
            mob.getPersistentData().m_128473_(DUG_UP_KEY);      // night clears the flag
            return false;
        }
        if (!SZConfig.BURROWING.get() || mob.getPersistentData().m_128471_(DUG_UP_KEY)
                || !exposedToSun(mob) || mob.m_20159_() || mob.m_20160_()) return false;
        return bury(mob);
    }

    /** Daylight that actually burns this mob: no helmet, no water or snow, open sky above. */
    public static boolean exposedToSun(Mob mob) {
        // Special zombies use their own exposure rule instead of the generic checks below.
        if (mob instanceof SpecialZombieBase z) return z.exposedToSun();
        return ZombieBrains.burnsInDaylight(mob) && mob.m_9236_().m_46461_()
                && mob.m_6844_(EquipmentSlot.HEAD).m_41619_() && !mob.m_5825_()
                && !mob.m_20071_() && !mob.f_146808_ && !mob.f_146809_
                && mob.m_9236_().m_45527_(BlockPos.m_274561_(mob.m_20185_(), mob.m_20188_(), mob.m_20189_()));
    }

    /** Marks the entity as dug up, so it will not bury itself again before night. */
    public static void dugUp(Entity mob) {
        mob.getPersistentData().m_128379_(DUG_UP_KEY, true);
    }

    /** Swaps the mob for a mound at its feet that stores it. False if griefing or raid rules
     *  refuse, the spot is not replaceable, or the ground is not burrow soil. */
    public static boolean bury(Mob mob) {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        // Griefing is checked here because placing the mound changes a block.
        if (!mob.m_6084_() || !ForgeEventFactory.getMobGriefingEvent(sl, mob)
                || !RaidRules.mayMound(mob, mob.m_20183_())) return false;
        BlockPos feet = mob.m_20097_();       // the block under its feet: the soil
        BlockPos mound = feet.m_7494_();
        BlockState at = sl.m_8055_(mound);
        // The spot above the soil must be replaceable and hold no fluid, so the mound never
        // overwrites a block or a waterlogged cell.
        if (!at.m_247087_() || !at.m_60819_().m_76178_()
                || !sl.m_8055_(feet).m_204336_(ModTags.BURROW_SOIL)) return false;
        CompoundTag blob = new CompoundTag();
        // Saving happens before any block changes, so a refused save leaves the world untouched.
        if (!mob.m_20086_(blob)) return false;              // refused: nothing was touched
        sl.m_7731_(mound, ModBlocks.ZOMBIE_MOUND.get().m_49966_(), 3);
        if (!(sl.m_7702_(mound) instanceof ZombieMoundBlockEntity gut)) {
            // Without a block entity the mob cannot be stored, so the mound is removed and the mob
            // stays alive.
            sl.m_7471_(mound, false);                       // no block entity: undo the mound
            return false;
        }
        // The mob is stored before it is discarded, so its saved data is never lost.
        gut.bury(blob);
        // dust plume of the soil it sank into
        sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, sl.m_8055_(feet)),
                mob.m_20185_(), mob.m_20186_() + 0.5D, mob.m_20189_(), 40, 0.4D, 0.4D, 0.4D, 0.1D);
        sl.m_5594_(null, mound, SoundEvents.f_144209_, SoundSource.BLOCKS, 1.2F, 0.6F);
        // The mob is discarded only after its data is stored in the mound.
        mob.m_146870_();
        return true;
    }

}
