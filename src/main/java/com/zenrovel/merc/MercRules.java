package com.zenrovel.merc;

import com.zenrovel.defence.Shepherds;
import com.zenrovel.entity.ScoutZombie;
import com.zenrovel.fort.DecoyDummy;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.liza.Liza;
import com.zenrovel.nest.village.Hands;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.Tags;

/**
 * Friendship and hostility — the two predicates mercenary goals turn on. Hostility builds on
 * {@link HunterRules#foe}.
 */
public final class MercRules {
    private MercRules() {
    }

    /** Whether {@code e} is on the hire's side. */
    public static boolean friend(@Nullable Entity e) {
        if (e == null) {
            return false;
        }
        // A spectator is never a friend, so hires ignore spectating players.
        if (e instanceof Player player) {
            return !player.m_5833_();
        }
        // Villagers, golems, fellow mercenaries, decoy dummies and Liza.
        if (e instanceof AbstractVillager || e instanceof IronGolem || e instanceof SnowGolem
            || e instanceof Mercenary || e instanceof DecoyDummy
            || e instanceof Liza) {
            return true;
        }
        // Tamed animals and marked mobs count as friends too.
        if (e instanceof TamableAnimal tame && tame.m_21824_() || e instanceof AbstractHorse horse && horse.m_30614_()) {
            return true;
        }
        return e instanceof Mob mob && Hands.marked(mob.getPersistentData()) != null;
    }

    /** Whether {@code e} is something a mercenary attacks. */
    public static boolean foe(@Nullable Entity e) {
        // The shared hunter rule comes first; every check below can only remove foes from that
        // set.
        if (!HunterRules.foe(e)) {
            return false;
        }
        // Endermen and Wardens are never targeted.
        if (e instanceof EnderMan || e instanceof Warden) {
            return false;
        }
        // Neither are bosses.
        if (e.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)) {
            return false;
        }
        // A neutral mob is a foe only while it is aggressive towards a friend.
        if (e instanceof NeutralMob neutral && (neutral.m_5448_() == null
            || !friend(neutral.m_5448_()) || !neutral.m_21660_())) {
            return false;
        }
        // A scout zombie is left alone unless a player has hurt it or it has been sniffed.
        if (e instanceof ScoutZombie scout) {
            // The last hurt-by entity decides this, so damage from anyone other than a player does
            // not wake a scout.
            boolean active = scout.m_21188_() instanceof Player || Shepherds.sniffed(scout);
            if (!active) {
                return false;
            }
        }
        return true;
    }

    /** Whether an attacker is one to spare. */
    public static boolean spares(@Nullable Entity attacker) {
        return attacker instanceof Player || attacker instanceof Mercenary
            || attacker instanceof AbstractVillager || attacker instanceof IronGolem || attacker instanceof SnowGolem;
    }
}
