package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.fort.DecoyDummy;
import com.zenrovel.liza.Liza;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.nest.village.Hands;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * The shared rules for hunter gear, in one place: what counts as a foe, what a ballista may
 * shoot, and where a block may be placed.
 */
public final class HunterRules {

    private HunterRules() {}

    /** Living hostiles, minus marked mobs, converting zombie villagers and tamed animals. */
    public static boolean foe(@Nullable Entity entity) {
        // Only living, alive, Enemy entities can be foes; null fails the instanceof check.
        if (!(entity instanceof LivingEntity living) || !living.m_6084_() || !(entity instanceof Enemy)) {
            return false;
        }
        if (entity instanceof Mob mob && Hands.marked(mob.getPersistentData()) != null) {
            return false;
        }
        if (entity instanceof ZombieVillager villager && villager.m_34408_()) {
            return false;
        }
        // Tamed animals and tamed horses are never foes, even if they are also Enemy.
        return (!(entity instanceof TamableAnimal tame) || !tame.m_21824_())
                && (!(entity instanceof AbstractHorse horse) || !horse.m_30614_());
    }

    /**
     * Whether a ballista's bolt may strike {@code entity}: players only when a player shooter may
     * harm them; never the shooter, tamed animals, captives, marked mobs or converting zombie
     * villagers.
     */
    public static boolean ballistaTarget(@Nullable Entity entity, @Nullable Entity shooter) {
        // Unlike foe, this needs no Enemy; any living non-shooter is a target unless excluded
        // below.
        if (!(entity instanceof LivingEntity living) || !living.m_6084_() || entity == shooter) {
            return false;
        }
        // Armor stands, mercenaries, dummies and Liza are never targets.
        if (entity instanceof ArmorStand
                || entity instanceof Mercenary
                || entity instanceof DecoyDummy
                || entity instanceof Liza) {
            return false;
        }
        if (entity instanceof Player player) {
            // A player is a target only for a player shooter allowed to hurt them; never
            // spectators or creative players.
            return !player.m_5833_() && !player.m_7500_()
                    && shooter instanceof Player gunner && player.m_7099_(gunner);
        }
        if ((entity instanceof TamableAnimal tame && tame.m_21824_())
                || (entity instanceof AbstractHorse horse && horse.m_30614_())) {
            return false;
        }
        // Captives are spared.
        if (Captives.isCaptive(entity)) {
            return false;
        }
        if (entity instanceof Mob mob && Hands.marked(mob.getPersistentData()) != null) {
            return false;
        }
        return !(entity instanceof ZombieVillager villager && villager.m_34408_());
    }

    /** Mutant zombies take the configured ballista multiplier. */
    public static float boltDamage(Entity target, float damage) {
        return target instanceof MutantZombie ? damage * SZConfig.mutantBallistaMultiplier() : damage;
    }

    /**
     * Whether {@code by} may put a block at {@code at}: loaded, inside the world border, allowed
     * to the player, not in someone else's overworld home, and not cancelled by Forge.
     */
    public static boolean mayPlace(Level level, BlockPos at, @Nullable Entity by, Direction face) {
        // Client levels are always refused; this runs only on the server.
        if (!(level instanceof ServerLevel server) || !NestAccess.loaded(server, at) || !level.m_6857_().m_61937_(at)) {
            return false;
        }
        if (by instanceof Player player && !level.m_7966_(player, at)) {
            return false;
        }
        // Homes are checked only in the overworld and only when there is a placer; ownerless
        // placement is not home-checked.
        if (by != null && level.m_46472_() == Level.f_46428_) {
            List<UUID> owners = NestManager.data(server).homes.ownersOf(at);
            // Inside a home, only an owner may place; a non-player placer there always fails.
            if (!owners.isEmpty() && (!(by instanceof Player player) || !owners.contains(player.m_20148_()))) {
                return false;
            }
        }
        // onBlockPlace returns true when the placement was cancelled.
        return !ForgeEventFactory.onBlockPlace(by, BlockSnapshot.create(level.m_46472_(), level, at), face);
    }
}
