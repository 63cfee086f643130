package com.zenrovel.merc.goal;

import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.hunter.SightMarks;
import com.zenrovel.merc.BaseInside;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercRules;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.warrior.CaptainRage;
import com.zenrovel.warrior.WarriorKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Picks and keeps a mercenary's target. A foe near a called wall comes first; otherwise the lowest
 * {@link #tier} foe in its zone that it can see, nearest first. The current target is kept unless a
 * lower tier is in sight, and dropped once it has gone unseen too long.
 */
public class MercTargetGoal extends Goal {

    /** Reads foes every so many ticks. */
    public static final int SCAN_EVERY = 10;
    /** How long a hurt still counts, in ticks. */
    public static final int HURT_MEMORY = 100;
    /** Foes tried down the list before it gives up. */
    public static final int LOS_CHECKS = 8;
    /** Ticks without line of sight before the target is dropped. */
    public static final int UNSEEN_DROP = 100;
    /** A crossbowman takes a creeper only farther away than this. */
    public static final double CREEPER_ARROWS = 6.0;
    /** Kinds other than the crossbowman take a crow only within this. */
    public static final double CROW_REACH = 3.5;
    /** How far it will hunt from its own feet. */
    public static final double SEARCH = 32.0;
    /** Height either side of it it bothers with. */
    public static final double VERTICAL = 12.0;
    /** A melee merc keeping inside still takes foes this close, wherever they stand. */
    public static final double NEAR_SELF = 3.0;

    private final Mercenary merc;
    private int unseen;

    public MercTargetGoal(Mercenary merc) {
        this.merc = merc;
        this.m_7021_(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        return merc.fights();
    }

    @Override
    public boolean m_8045_() {
        return merc.fights();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        unseen = 0;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = merc.m_5448_();
        if (target != null && !keeps(target)) {
            merc.m_6710_(null);
            target = null;
        }

        // Scans are staggered by entity id so mercs don't all read foes on the same tick; each
        // scan stands for SCAN_EVERY ticks of sight.
        if ((merc.f_19797_ + merc.m_19879_()) % SCAN_EVERY == 0) {
            if (target != null) {
                // Unseen grows by SCAN_EVERY per scan without sight, so with 10 and 100 the target
                // goes after ten blind scans in a row.
                unseen = merc.m_21574_().m_148306_(target) ? 0 : unseen + SCAN_EVERY;
                if (unseen >= UNSEEN_DROP) target = null;
            }

            // The target just dropped for being unseen is passed as null, so pick may choose it
            // again only if it is in sight now.
            LivingEntity best = pick(target);
            // Compared by reference; setting only on change keeps the unseen count for a target
            // that stays.
            if (best != merc.m_5448_()) {
                merc.m_6710_(best);
                unseen = 0;
            }
        }

        // Aggressive follows whatever target is held after this tick, including one cleared by
        // keeps.
        merc.m_21561_(merc.m_5448_() != null);

        // Reports a fight at its base once per scan, not every tick.
        if (merc.m_5448_() != null && merc.base() != null && (merc.f_19797_ + merc.m_19879_()) % SCAN_EVERY == 0)
            Mercenary.noteBaseFight(merc.base(), merc.m_9236_().m_46467_());
    }

    @Override
    public void m_8041_() {
        merc.m_6710_(null);
        merc.m_21561_(false);
    }

    /** Kept while alive, not removed, in its level, a foe its kind may fight, and in its zone and inside, or near a call. */
    private boolean keeps(LivingEntity target) {
        // A foe near a called wall is kept even outside its zone, matching pick's wall-first
        // search.
        return target.m_6084_() && !target.m_213877_() && target.m_9236_() == merc.m_9236_() && MercRules.foe(target) && allowed(merc, target) && ((merc.inZone(target) && inside(merc, target)) || merc.nearCall(target));
    }

    /**
     * A melee merc that keeps inside only takes foes inside its base, or within {@link #NEAR_SELF} of itself.
     * Every other merc takes them anywhere.
     */
    public static boolean inside(Mercenary merc, LivingEntity e) {
        // Compares squared distance, so NEAR_SELF 3.0 means 9.0 against m_20280_.
        if (merc.kind().melee() && merc.keepsInside() && merc.m_9236_() instanceof ServerLevel sl) return merc.m_20280_(e) <= NEAR_SELF * NEAR_SELF || BaseInside.ours(sl, merc.base(), e.m_20183_());
        return true;
    }

    @Nullable
    private LivingEntity pick(@Nullable LivingEntity current) {
        BlockPos wall = merc.calledWall();
        if (wall != null) {
            Vec3 w = Vec3.m_82512_(wall);
            final double r = 6;
            // Searches a 6-block box around the wall centre, then trims to the 6-block sphere and
            // takes the nearest; no zone or inside check applies here.
            LivingEntity near = merc.m_9236_().m_6443_(LivingEntity.class, new AABB(w, w).m_82400_(r), e -> e != merc && e.m_6084_() && MercRules.foe(e) && allowed(merc, e) && e.m_20238_(w) <= r * r).stream().min(Comparator.comparingDouble(e -> e.m_20238_(w))).orElse(null);
            if (near != null) return near;
        }

        Vec3 c = merc.zoneCenter();
        double reach = SEARCH;
        // Reach covers the far edge of the zone from where the merc stands, capped at SEARCH: 20
        // from a centre with radius 15 gives min(32, 35) = 32.
        if (c != null) reach = Math.min(SEARCH, merc.zoneRadius() + Math.sqrt(merc.m_20238_(c)));

        List<LivingEntity> found = new ArrayList<>(merc.m_9236_().m_6443_(LivingEntity.class, merc.m_20191_().m_82377_(reach, VERTICAL, reach), e -> e != merc && MercRules.foe(e) && allowed(merc, e) && merc.inZone(e) && inside(merc, e)));
        if (found.isEmpty()) return null;
        // Sorted by tier, then nearest first within a tier.
        found.sort(Comparator.comparingInt((LivingEntity e) -> tier(merc, e)).thenComparingDouble(merc::m_20280_));

        // MAX_VALUE means no current target to keep, so any sighted foe wins.
        int currentTier = current != null && keeps(current) ? tier(merc, current) : Integer.MAX_VALUE;
        int looked = 0;
        for (LivingEntity e : found) {
            int tier = tier(merc, e);
            // The list is sorted, so once tiers reach the current one nothing better lies ahead
            // and the current target stays.
            if (tier >= currentTier) return current;
            if (merc.m_21574_().m_148306_(e)) return e;
            // Only LOS_CHECKS foes get a sight test, bounding cost in crowds; a better one further
            // down is missed this scan.
            if (++looked >= LOS_CHECKS) break;
        }
        // Returns null rather than a current that keeps has already rejected.
        return currentTier == Integer.MAX_VALUE ? null : current;
    }

    /**
     * What each kind may fight: medics nothing, creepers only a crossbowman and only past {@link #CREEPER_ARROWS},
     * crows a crossbowman or anyone within {@link #CROW_REACH}, everything else anyone.
     */
    public static boolean allowed(Mercenary merc, LivingEntity e) {
        MercKind kind = merc.kind();
        if (kind == MercKind.MEDIC) return false;
        // A creeper is refused as it closes inside 6 blocks, so keeps drops it then.
        if (e instanceof Creeper) return kind == MercKind.CROSSBOWMAN && merc.m_20280_(e) > CREEPER_ARROWS * CREEPER_ARROWS;
        if (e instanceof CrowEntity) return kind == MercKind.CROSSBOWMAN || merc.m_20280_(e) <= CROW_REACH * CROW_REACH;
        return true;
    }

    /** Lower fights first: marked, hurt a friend, raging captain, captain, cowboy, warrior or special, the rest, crows. */
    public static int tier(Mercenary merc, LivingEntity e) {
        // A mark outranks everything, even a foe hurting a friend.
        if (SightMarks.marked(e)) return -1;
        if (hurtAFriend(merc, e)) return 0;
        if (e instanceof Mob mob) {
            WarriorKind warrior = WarriorKind.of(mob);
            if (warrior == WarriorKind.CAPTAIN) return CaptainRage.is(mob) ? 1 : 2;
            if (e instanceof CowboyZombie) return 3;
            if (warrior != null || e instanceof SpecialZombie) return 4;
        }
        return e instanceof CrowEntity ? 6 : 5;
    }

    private static boolean hurtAFriend(Mercenary merc, LivingEntity e) {
        LivingEntity hurt = e.m_21214_();
        // The foe's last hurt target counts only if it is a player or a mercenary and within
        // HURT_MEMORY ticks of the foe's own age.
        if (hurt != null && (hurt instanceof Player || hurt instanceof Mercenary) && e.f_19797_ - e.m_21215_() <= HURT_MEMORY) return true;
        if (merc.m_21188_() == e && merc.f_19797_ - merc.m_21213_() <= HURT_MEMORY) return true;
        ServerPlayer owner = merc.owner();
        // The owner's attacker counts only with a live owner; otherwise nothing more is checked.
        if (owner != null) return owner.m_21188_() == e && owner.f_19797_ - owner.m_21213_() <= HURT_MEMORY;
        return false;
    }
}
