package com.zenrovel.warrior;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Roles;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestRecruiting;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.secret.Chronicle;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Spawning a captain from an egg: the zombie is dressed as a captain and joins the nearest active nest in the Overworld that has no
 * captain yet, within {@link #JOIN_RANGE}; otherwise it stands alone under the war banner.
 */
public final class CaptainEgg {

    /** How far a nest's gate or heart may be from the spawned captain for him to join it. */
    public static final int JOIN_RANGE = 64;

    private CaptainEgg() {}

    /**
     * Spawns a zombie as by a spawn egg and turns it into a captain.
     *
     * @param stack the egg item, or {@code null}
     * @param player who spawned it, or {@code null}
     * @param offsetUp passed on to the entity type's spawn
     * @return the captain, or {@code null} if the spawn failed
     */
    @Nullable
    public static Zombie spawn(ServerLevel level, BlockPos at, @Nullable ItemStack stack,
                               @Nullable Player player, boolean offsetUp) {
        Zombie zombie = EntityType.f_20501_.m_262451_(level,
            stack != null ? stack.m_41783_() : null,
            stack != null ? EntityType.m_263562_(level, stack, player) : null,
            at, MobSpawnType.SPAWN_EGG, true, offsetUp);
        if (zombie == null) return null;

        // a captain never rides: dismount, and a chicken mount stops being a jockey mount
        Entity mount = zombie.m_20202_();
        if (mount != null) {
            zombie.m_8127_();
            if (mount instanceof Chicken chicken) chicken.m_28273_(false);
        }

        // The nest is picked before dressing because the banner he wears depends on it.
        Nest n = nestToJoin(level, zombie.m_20183_());
        dress(level, zombie, n);
        // He is added to the level only after dressing, and joined only after being added, so
        // adoption sees a complete captain already in the world.
        level.m_47205_(zombie);
        if (n != null) {
            join(level, n, zombie);
        }
        else {
            zombie.m_21530_(); // without a nest he is kept from despawning
        }
        return zombie;
    }

    /**
     * The nest a captain at {@code pos} would join: the nearest active, undissolved nest in the Overworld within {@link #JOIN_RANGE}
     * of its gate or heart that has no captain yet, or {@code null}.
     */
    @Nullable
    public static Nest nestToJoin(ServerLevel level, BlockPos pos) {
        if (!SZConfig.warriorCaptain()) return null;
        if (level.m_46472_() != Level.f_46428_) return null;
        Nest best = null;
        // Distances are squared, so the range limit is squared too: 64 blocks gives 4096.
        double bestDistance = (double) JOIN_RANGE * JOIN_RANGE;
        for (Nest n : NestManager.nests(level)) {
            if (n.state != NestState.ACTIVE || n.dissolved) continue;
            double distance = n.gate().m_123331_(pos);
            if (n.heart != null) distance = Math.min(distance, n.heart.m_123331_(pos));
            // A tie with the best so far still passes, so among equally near nests the later one
            // in the list wins.
            if (distance > bestDistance) continue;
            // Counting captains runs only for nests within range, the costlier check coming last.
            if (Warband.captains(n, NestManager.bank(level, n)) != 0) continue;
            best = n;
            bestDistance = distance;
        }
        return best;
    }

    /**
     * Equips the captain: iron warrior gear, the nest's banner (or the war banner without a nest) in the chest slot, and captain
     * health.
     *
     * @param n the nest it joins, or {@code null} to stand alone
     */
    static void dress(ServerLevel level, Mob mob, @Nullable Nest n) {
        // Marks the role as already rolled so the usual random role choice does not overwrite the
        // captain's gear.
        mob.getPersistentData().m_128379_("zenrovel_role_rolled", true);
        // A baby zombie is grown to an adult before gearing.
        if (mob instanceof Zombie zombie) zombie.m_6863_(false);
        // The head slot is emptied before the loadout is equipped.
        mob.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        Roles.equip(mob, new Roles.Loadout(Role.WARRIOR, Roles.Tier.IRON), level.m_46791_());
        mob.m_8061_(EquipmentSlot.CHEST, n != null
            ? NestBanner.banner(Warband.design(n), n.id)
            : NestBanner.banner(NestBanner.WAR_BANNER, -2));
        // The banner always drops when he dies, and the next call keeps him from picking up items
        // that could displace it.
        mob.m_21508_(EquipmentSlot.CHEST);
        mob.m_21553_(false);
        Warriors.captainHealth(mob);
    }

    /** Adopts the captain into the nest and records the naming in its chronicle. */
    static void join(ServerLevel level, Nest n, Mob mob) {
        NestRecruiting.adopt(level, n, mob, NestRecruiting.Source.COMMAND);
        long day = Chronicle.day(level);
        // The naming day is stored on the warband and also noted in the chronicle under the same
        // day.
        n.warband.named = day;
        n.jobsDirty = true;
        Chronicle.note(n, day, "captain_named", 0, 0, "");
        // Marks the saved nest data dirty so the adoption and chronicle entry are written out.
        NestManager.data(level).m_77762_();
    }
}
