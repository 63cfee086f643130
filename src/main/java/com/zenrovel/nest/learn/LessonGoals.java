package com.zenrovel.nest.learn;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ArcherZombie;
import com.zenrovel.entity.SpitterZombie;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.RaidView;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Installs the goals that make a lesson visible as behaviour, and tracks which
 * mobs are currently trampling stakes so that others can tell when one is close
 * by.
 */
public final class LessonGoals {

    /** Behind is this far, horizontally. */
    public static final double BEHIND = 6.0;

    /** Mobs presently trampling stakes, and which patch. WeakHashMap: gone with the entity. */
    private static final Map<Mob, BlockPos> TRAMPLING = new WeakHashMap<>();

    private LessonGoals() {}

    /** Add the lesson goals to a mob. */
    public static void install(PathfinderMob mob) {
        // Lane walking runs at priority 1, and trampling and keg shooting run at 0. Both of those
        // can therefore take the MOVE flag from it.
        mob.f_21345_.m_25352_(1, new LaneGoal(mob));
        mob.f_21345_.m_25352_(0, new TrampleStakesGoal(mob));
        // Only ranged mobs can shoot kegs.
        if (mob instanceof ArcherZombie || mob instanceof SpitterZombie) {
            mob.f_21345_.m_25352_(0, new KegShotGoal(mob));
        }
    }

    /** Forget every trampling mob. */
    public static void clear() {
        // The map is static and shared by every level, so clearing it forgets tramplers
        // everywhere.
        TRAMPLING.clear();
    }

    /** Record the stakes {@code mob} is trampling, or forget it when {@code stakes} is null. */
    static void trampling(Mob mob, @Nullable BlockPos stakes) {
        if (stakes == null) {
            TRAMPLING.remove(mob);
        } else {
            TRAMPLING.put(mob, stakes);
        }
    }

    /** Is {@code mob} known to be trampling stakes? */
    public static boolean trampling(Mob mob) {
        return TRAMPLING.containsKey(mob);
    }

    /**
     * Is some other living mob in the same level that is trampling stakes
     * within {@link #BEHIND} blocks of {@code mob}, horizontally?
     */
    public static boolean behindTrampler(Mob mob) {
        // A mob that is trampling never counts as being behind a trampler.
        if (TRAMPLING.isEmpty() || TRAMPLING.containsKey(mob)) {
            return false;
        }
        // Weak keys can linger until collected, so dead mobs and mobs in other levels are filtered
        // out here.
        for (Mob t : TRAMPLING.keySet()) {
            if (t != null && t.m_6084_() && t.m_9236_() == mob.m_9236_()) {
                double dx = t.m_20185_() - mob.m_20185_();
                double dz = t.m_20189_() - mob.m_20189_();
                // The squared distance is compared to avoid a square root: within 6 blocks means
                // dx² + dz² ≤ 36.
                if (dx * dx + dz * dz <= BEHIND * BEHIND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Where this mob is heading: its living target, then the raid target during
     * an assault, then its mind's interest, then the blood-moon player.
     */
    @Nullable
    public static Vec3 destination(Mob mob) {
        LivingEntity prey = mob.m_5448_();
        if (prey != null && prey.m_6084_()) {
            return prey.m_20182_();
        }
        CompoundTag link = NestLink.tag(mob);
        // A Raid value of 0 means the mob is not in a raid.
        if (link != null && link.m_128451_("Raid") != 0) {
            RaidView view = RaidDirector.view(link.m_128451_("Nest"), link.m_128451_("Raid"));
            // Only the ASSAULT stage redirects the mob to the raid target. Other stages fall
            // through.
            if (view != null && view.stage == RaidStage.ASSAULT) {
                return Vec3.m_82539_(view.target);
            }
        }
        ZombieMind mind = ZombieMind.get(mob);
        // An interest counts only while it is current at this game time.
        if (mind != null && mind.hasInterest(mob.m_9236_().m_46467_()) && mind.interestPos() != null) {
            return mind.interestPos();
        }
        // A blood-moon hunter heads for its tracked player while that player is
        // alive and not a spectator.
        CompoundTag data = mob.getPersistentData();
        if (data.m_128471_("zenrovel_bloodmoon") && data.m_128403_("zenrovel_bloodmoon_player")) {
            Player player = mob.m_9236_().m_46003_(data.m_128342_("zenrovel_bloodmoon_player"));
            if (player != null && player.m_6084_() && !player.m_5833_()) {
                return player.m_20182_();
            }
        }
        // null means there is no destination, so the lane goal will not start or continue.
        return null;
    }

    /** Horizontal distance between two points. */
    static double flat(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
