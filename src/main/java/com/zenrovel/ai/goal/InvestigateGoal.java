package com.zenrovel.ai.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.ai.path.PathBudget;
import com.zenrovel.entity.SpecialZombie;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

/**
 * Walks to whatever the zombie was told to check, and when it gets there without finding anything,
 * looks around for a few seconds before giving up.
 */
public class InvestigateGoal extends Goal {
    private final PathfinderMob mob;
    private final ZombieMind mind;

    @Nullable private Vec3 dest;
    /**
     * Both start at -1 so the first interest, version 0 or higher, always counts as new.
     */
    private int seenVersion = -1;
    private int listenedVersion = -1;
    private boolean searching;
    private int listenTicks;
    private int repathTicks;
    private int searchTicks;
    private int wanderTicks;
    private int noProgressTicks;
    private double bestDist;
    private final PathBudget.Turn turn = new PathBudget.Turn();

    public InvestigateGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public boolean m_8036_() {
        return mob.m_5448_() == null && !mob.m_20159_() && !deaf()
                && mind.hasInterest(mob.m_9236_().m_46467_());
    }

    @Override
    public boolean m_8045_() {
        if (mob.m_5448_() != null || mob.m_20159_() || deaf()) {
            return false;
        }
        // While searching, the cleared interest no longer matters; the countdown alone decides
        // when to stop.
        return searching ? searchTicks > 0 : mind.hasInterest(mob.m_9236_().m_46467_());
    }

    /**
     * Zombies that don't answer calls ignore interests, as do those whose nest keeps them deaf right
     * now.
     */
    private boolean deaf() {
        return mob instanceof SpecialZombie special && !special.answersCalls()
                || mind.home != null && mind.home.deafNow();
    }

    @Override
    public void m_8056_() {
        goToInterest();
    }

    private void goToInterest() {
        this.seenVersion = mind.interestVersion();
        this.dest = mind.interestPos();
        this.searching = false;
        mind.searching = false;
        mind.investigating = mind.interest();
        this.repathTicks = 0;
        this.noProgressTicks = 0;
        this.bestDist = Double.MAX_VALUE;
        this.listenTicks = 0;
        // Only a sound needs to be stood still for and heard; everything else gets walked to at once.
        if (mind.interest() == ZombieMind.Interest.NOISE && listenedVersion != seenVersion) {
            listenTicks = 10 + mob.m_217043_().m_188503_(15);
            // Other modules can read pauseUntil to hold the zombie still while it listens, for 10
            // to 24 ticks.
            mind.pauseUntil = mob.m_9236_().m_46467_() + listenTicks;
        }
        listenedVersion = seenVersion;
    }

    @Override
    public void m_8037_() {
        // Something new was heard or warranted checking: drop what we were doing and go to that instead.
        if (mind.interestVersion() != seenVersion && mind.hasInterest(mob.m_9236_().m_46467_())) {
            goToInterest();
        }
        if (dest == null) {
            return;
        }

        if (listenTicks > 0) {
            listenTicks--;
            mob.m_21573_().m_26573_();
            mob.m_21563_().m_24946_(dest.f_82479_, dest.f_82480_ + 1, dest.f_82481_);
            return;
        }

        if (searching) {
            tickSearch();
            return;
        }

        // Straight-line distance from the mob to the destination in blocks.
        double dist = Math.sqrt(mob.m_20238_(dest));
        if (dist < 2.5) {
            startSearching();
            return;
        }

        // Progress needs a gain of at least half a block, so jitter around a blocked spot still
        // counts as stuck.
        if (dist < bestDist - 0.5) {
            bestDist = dist;
            noProgressTicks = 0;
        } else if (!turn.waiting() && ++noProgressTicks > 200) {
            startSearching(); // spent 10 seconds without getting meaningfully closer: give up walking
            return;
        }

        mob.m_21563_().m_24946_(dest.f_82479_, dest.f_82480_ + 1, dest.f_82481_);
        if (--repathTicks <= 0) {
            int wait = turn.ask(PathBudget.INVESTIGATE, mob.m_9236_(), mob.m_217043_());
            // If the path budget is busy, try again after the wait it gives instead of the usual
            // 30-tick repath.
            if (wait > 0) {
                repathTicks = wait;
                return;
            }
            repathTicks = 30;
            Vec3 to = loadedToward(dest);
            if (to != null) {
                mob.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_,
                        mind.interest() == ZombieMind.Interest.NOISE ? 1.0 : 1.15);
            }
        }
    }

    /**
     * Where a path can actually be asked for: the destination itself if its chunk is loaded, else the
     * furthest loaded point 24, 16 or 8 blocks towards it, or null if none is loaded.
     */
    @Nullable
    private Vec3 loadedToward(Vec3 dest) {
        var level = mob.m_9236_();
        if (level.m_46749_(BlockPos.m_274446_(dest))) {
            return dest;
        }
        Vec3 way = new Vec3(dest.f_82479_ - mob.m_20185_(), 0, dest.f_82481_ - mob.m_20189_());
        // A destination straight above or below in an unloaded chunk has no horizontal direction
        // to step along.
        if (way.m_82556_() < 1.0E-4) {
            return null;
        }
        way = way.m_82541_();
        // Try the furthest loaded step first, so one path covers as much of the gap as it can.
        for (double ahead : new double[] {24, 16, 8}) {
            Vec3 at = mob.m_20182_().m_82549_(way.m_82490_(ahead));
            if (level.m_46749_(BlockPos.m_274446_(at))) {
                return at;
            }
        }
        return null;
    }

    private void startSearching() {
        int seconds = SZConfig.SEARCH_SECONDS.get();
        // A lost sighting gets a longer look around than any other interest.
        searchTicks = mind.interest() == ZombieMind.Interest.LAST_SEEN ? seconds * 20 : seconds * 10;
        searching = true;
        mind.searching = true;
        wanderTicks = 0;
        // Clearing the interest bumps its version, so the seen version is re-read to keep tick
        // from treating the clear as a new interest.
        mind.clearInterest();
        seenVersion = mind.interestVersion();
    }

    private void tickSearch() {
        searchTicks--;
        if (--wanderTicks <= 0) {
            wanderTicks = 40 + mob.m_217043_().m_188503_(40);
            Vec3 spot = LandRandomPos.m_148488_(mob, 6, 3);
            if (spot != null) {
                mob.m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0.9);
            }
        }
        if (mob.m_21573_().m_26571_() && mob.m_217043_().m_188503_(15) == 0) {
            // Glances at a random point up to 8 blocks away on each axis, at eye height, about
            // once every 15 idle ticks.
            mob.m_21563_().m_24946_(mob.m_20185_() + mob.m_217043_().m_188503_(17) - 8,
                    mob.m_20188_(), mob.m_20189_() + mob.m_217043_().m_188503_(17) - 8);
        }
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
        mind.investigating = null;
        mind.searching = false;
        searching = false;
        dest = null;
        // Gives back any pending path budget turn so the next run starts afresh.
        turn.reset();
    }
}
