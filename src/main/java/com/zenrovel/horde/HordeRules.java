package com.zenrovel.horde;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ArcherZombie;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.liza.Liza;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.nest.village.Hands;
import com.zenrovel.warrior.WarriorKind;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.player.Player;

/**
 * Shared answers to who belongs to the horde ({@link #horde}), who the horde may hurt
 * ({@link #victim}), and which zombies are ordinary and free ({@link #plainZombie}).
 */
public final class HordeRules {

    private HordeRules() {}

    // -- the host -------------------------------------------------------------------------------------

    /**
     * True for special zombies, crows, and anything with a zombie mind.
     * @param e the entity
     * @return whether the entity belongs to the horde
     */
    public static boolean horde(@Nullable Entity e) {
        // Anything with a zombie mind counts, not only the mod's own types.
        return e != null && (e instanceof SpecialZombie || e instanceof CrowEntity
                || ZombieMind.get(e) != null);
    }

    // -- anything with hit points we have business with -----------------------------------------------

    /**
     * A living, non-hostile entity that is not a captive, not Liza, not a creative or spectator
     * player, not a marked mob and not a zombie villager being cured.
     * @param e the candidate
     * @return whether they are a possible victim
     */
    public static boolean victim(@Nullable Entity e) {
        if (!(e instanceof LivingEntity le) || !le.m_6084_()) return false;
        // Every hostile mob is left out, so the horde never counts one of its kind as a victim.
        if (e instanceof Enemy) return false;
        if (Captives.isCaptive(e)) return false;
        if (e instanceof Liza) return false;
        // Only players in survival or adventure mode can be victims.
        if (e instanceof Player p) return !p.m_5833_() && !p.m_7500_();
        if (e instanceof Mob m && Hands.marked(m.getPersistentData()) != null) return false;
        if (e instanceof ZombieVillager v && v.m_34408_()) return false;
        return true;
    }

    // -- the number -----------------------------------------------------------------------------------

    /**
     * An ordinary zombie, free to be counted and used: alive, unmounted, not special (archers
     * excepted), not a zombified piglin, not a warrior, captive, marked, seized or pile, not a zombie
     * villager being cured, not emerging, and without a home.
     *
     * @param e the candidate
     * @return whether it is a plain zombie
     */
    public static boolean plainZombie(@Nullable Entity e) {
        if (!(e instanceof Zombie z) || !z.m_6084_()) return false;
        // Mobs without AI, riding, being ridden, leashed or custom-named are not free.
        if (z.m_21525_() || z.m_20159_() || z.m_20160_()
                || z.m_21523_() || z.m_8077_()) return false;
        if (z instanceof ZombifiedPiglin) return false;
        if (z instanceof SpecialZombie && !(z instanceof ArcherZombie)) return false;     // archers are the exception
        if (WarriorKind.of(z) != null) return false;
        if (Captives.isCaptive(z)) return false;
		if (Hands.marked(z.getPersistentData()) != null) return false;
		if (z.getPersistentData().m_128471_("zenrovel_seized")) return false;
		if (z.getPersistentData().m_128441_("zenrovel_pile")) return false;
        if (z instanceof ZombieVillager zv && zv.m_34408_()) return false;
        if (Emerge.emerging(z)) return false;
        // A zombie with a home is not free.
        ZombieMind zm = ZombieMind.get(z);
        // A plain zombie with no zombie mind counts as free too.
        return zm == null || zm.home == null;
    }
}
