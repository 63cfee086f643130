package com.zenrovel.entity.goal;

import com.zenrovel.entity.BruteZombie;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Plain baby zombies are brute ammo. When no imp is held, the brute
 * walks up to a nearby plain baby and pockets it. Any equipment on a
 * baby keeps it off the list.
 *
 * <p>Only babies within 10 blocks that the brute can see and reach by
 * a full path are taken.
 */
public class BruteReloadGoal extends Goal {

    private static final int GIVE_UP_TICKS = 200;
    /**
     * How long a baby stays out of the reload list after it proved
     * unreachable.
     */
    private static final long IGNORE_TICKS = 600;

    private final BruteZombie brute;
    @Nullable
    private Zombie baby;
    @Nullable
    private Path path;
    private long nextCheck;
    private int ticks;

    /** Unreachable babies and the game time until which they are skipped. */
    private final Map<UUID, Long> ignored = new HashMap<>();

    public BruteReloadGoal(BruteZombie brute) {
        this.brute = brute;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        long now = brute.m_9236_().m_46467_();
        if (now < nextCheck || brute.hasImp() || brute.throwsLeft() <= 0
            || brute.isStunned() || brute.m_20159_() || !brute.m_20096_()) {
            return false;
        }
        // Not while a target is within six blocks.
        nextCheck = now + 20;
        // The check slot is spent before the range test, so a close target still pushes the next
        // scan 20 ticks out.
        if (brute.m_5448_() != null && brute.m_20280_(brute.m_5448_()) < 36) return false;

        // Expired entries are dropped first so a baby whose time is up can be picked again this
        // scan.
        ignored.values().removeIf(until -> until <= now);
        List<Zombie> babies = brute.m_9236_().m_6443_(
            Zombie.class, brute.m_20191_().m_82377_(10, 4, 10),
            z -> z != brute && isPlainLittleOne(z) && !ignored.containsKey(z.m_20148_()));
        babies.sort(Comparator.comparingDouble(z -> z.m_20280_(brute)));

        // Not only the nearest: if that baby is stranded, a farther one
        // may not be. Try a few before giving up.
        for (Zombie z : babies.subList(0, Math.min(3, babies.size()))) {
            if (!brute.m_21574_().m_148306_(z)) continue;
            Path p = brute.m_21573_().m_6570_(z, 1);
            if (p != null && p.m_77403_()) {
                baby = z;
                path = p;
                return true;
            }
            // A null path is not remembered, so only a baby with a computed but partial path is
            // skipped for IGNORE_TICKS.
            if (p != null) ignored.put(z.m_20148_(), now + IGNORE_TICKS);
        }
        // Nothing usable was found, so the next scan waits 100 ticks rather than 20.
        nextCheck = now + 100;
        return false;
    }

    /** Exactly what {@link BruteThrowGoal} hurls: a plain zombie baby,
     *  free of riders, mounts, leashes and gear. */
    private static boolean isPlainLittleOne(Zombie z) {
        // Babies only, alive, not persistent, with no mount, rider or leash; anything else is
        // refused.
        if (z.m_6095_() != EntityType.f_20501_ || !z.m_6162_() || !z.m_6084_() || z.m_21525_()
            || z.m_20159_() || z.m_20160_() || z.m_21532_() || z.m_21523_()) {
            return false;
        }
        // Named means claimed; only the debug label is exempt.
        if (z.m_8077_() && !z.getPersistentData().m_128471_("zenrovel_debug_label")) {
            return false;
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Any non-empty slot, armour or hands, disqualifies the baby.
            if (!z.m_6844_(slot).m_41619_()) return false;
        }
        return true;
    }

    @Override
    public void m_8056_() {
        ticks = 0;
        brute.m_21573_().m_26536_(path, 1.0);
    }

    @Override
    public boolean m_8045_() {
        // The timeout ends the goal here, and m_8041_ then reads ticks to decide whether to ignore
        // the baby.
        return baby != null && baby.m_6084_() && isPlainLittleOne(baby) && !brute.hasImp() && ticks < GIVE_UP_TICKS
            && !brute.isStunned();  // a flinch is not unreachability
    }

    @Override
    public void m_8037_() {
        ticks++;
        if (baby == null) return;
        // Reach is 2.5 blocks in 3D and under 1.5 blocks of height, so a baby on a ledge above is
        // not taken.
        if (brute.m_20280_(baby) < 2.5 * 2.5 && Math.abs(baby.m_20186_() - brute.m_20186_()) < 1.5
            && brute.m_142582_(baby)) {
            // The baby is removed before the imp flag is set, so it cannot be pocketed twice.
            baby.m_146870_();
            brute.setHasImp(true);
            brute.m_9236_().m_6263_(null, brute.m_20185_(), brute.m_20186_(), brute.m_20189_(),
                SoundEvents.f_12019_, SoundSource.HOSTILE, 1, 0.6F);
            baby = null;
        } else if (ticks % 10 == 0) {
            brute.m_21573_().m_5624_(baby, 1.0);
        }
    }

    @Override
    public void m_8041_() {
        // Only a timeout marks the baby as unreachable.
        if (baby != null && !brute.hasImp() && ticks >= GIVE_UP_TICKS) {
            ignored.put(baby.m_20148_(), brute.m_9236_().m_46467_() + IGNORE_TICKS);
        }
        baby = null;
        path = null;
        brute.m_21573_().m_26573_();
    }
}
