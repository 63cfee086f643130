/*
 * Ground navigation that answers path searches from a per-level memory of earlier searches.
 * install swaps a mob's navigation by reflection when it is exactly GroundPathNavigation (or, for
 * the drowned, its land navigation) for a SmartNavigation or ClimbingNavigation. The old finder's
 * node limit goes across in a thread-local and the old evaluator's settings are copied afterwards.
 * The navigation's MemoPathFinder first looks up PathMemory under a block key and then a
 * box-corner key, returning a copy of the path on a hit. On a miss it runs the ordinary search
 * while the CachingWalkNodeEvaluator records what it touched, then stores the result. m_7638_
 * gives the memory its per-tick heartbeat and m_200903_ forwards changed blocks, so memos near
 * changes or after a missed tick are dropped.
 */
package com.zenrovel.ai.path;

import com.zenrovel.ZenroVel;
import com.zenrovel.ai.Climbing;
import com.zenrovel.ai.ClimbingMoveControl;
import com.zenrovel.ai.ClimbingNavigation;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.reflect.Field;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Ground navigation whose path finder answers from {@link PathMemory} when it can.
 * {@link #install} puts it in place of plain vanilla ground navigations by reflection.
 */
public class SmartNavigation extends GroundPathNavigation {

    /** Statistics: searches run and remembered paths returned. */
    public static long searches;
    /**
     * Raised once per remembered path the finder returns, as searches is once per ordinary search,
     * so the two together count every call of MemoPathFinder, probes included.
     */
    public static long memoHits;

    /** With the {@code zenrovel.pathcheck} property, every remembered path is also searched
     *  and the two are compared. */
    static final boolean CHECK = Boolean.getBoolean("zenrovel.pathcheck");
    /**
     * checks counts every comparison made by check, matching or not; checkFailures only the
     * mismatches.
     */
    public static long checks;
    public static long checkFailures;

    // counts a check; only the first 50 failures are logged
    static void check(boolean same, String what) {
        checks++;
        // The pre-increment keeps checkFailures counting after logging stops: the 51st failure
        // still raises the count to 51 but writes no warning.
        if (!same && ++checkFailures <= 50) {
            ZenroVel.LOGGER.warn("Smart Zombies path check failed: {}", what);
        }
    }

    /** The max visited nodes for the path finder made during the constructor, taken from the
     *  replaced navigation. */
    private static final ThreadLocal<Integer> PENDING_MAX_NODES = new ThreadLocal<>();

    /**
     * Built by m_5532_ during the superclass constructor; probe returns null while it is still
     * unset.
     */
    private PathFinder finder;

    // private fields reached by reflection
    private static @Nullable Field navigationField;
    private static @Nullable Field moveControlField;
    private static @Nullable Field drownedGroundField;
    private static @Nullable Field pathFinderField;
    private static @Nullable Field maxNodesField;
    private static @Nullable Field nodesMultiplierField;
    private static @Nullable Field avoidSunField;
    /**
     * Set on the first call so the lookups and their warnings happen once; a null navigationField
     * afterwards makes install do nothing for any mob.
     */
    private static boolean reflectionTried;
    /**
     * Limits install's failure warning to one per run, whichever mob caused it.
     */
    private static boolean installFailureLogged;

    public SmartNavigation(Mob mob, Level level) {
        // The superclass constructor builds the path finder through m_5532_, so PENDING_MAX_NODES
        // has to be set before this call for a replaced navigation's node limit to apply.
        super(mob, level);
    }

    private static final String PATHFINDER_PROFILER = "pathfind";

     @Override
     protected final PathFinder m_5532_(int maxVisitedNodes) {
         CachingWalkNodeEvaluator evaluator = this.createEvaluator();
         // The same evaluator object is kept in the inherited field and by MemoPathFinder, so
         // settings applied through the navigation reach the evaluator that records touched
         // positions.
         this.f_26508_ = evaluator;
         this.f_26508_.m_77351_(true);

         // Outside replacing the thread-local is empty and the superclass's limit is used; inside
         // it, the replaced finder's limit takes precedence.
         Integer pending = PENDING_MAX_NODES.get();
         this.finder = new MemoPathFinder(this, evaluator, pending != null ? pending : maxVisitedNodes);
         return this.finder;
     }

     /** A path from the mob to the cell, or null when the mob can't path now. */
     @Nullable
     public Path probe(BlockPos cell, int accuracy) {
        if (this.finder == null) {
            return null;
        }
        // No search when the mob is below the level's m_141937_ value or when m_7632_ reports
        // false.
        if (this.f_26494_.m_20186_() < this.f_26495_.m_141937_() || !this.m_7632_()) {
            return null;
        }
        float range = (float) this.f_26494_.m_21133_(Attributes.f_22277_);
        BlockPos from = this.f_26494_.m_20183_();
        // The region reaches range plus 8 in every direction, truncated: a range of 35.0 gives r =
        // 43, a box 87 blocks wide.
        int r = (int) (range + 8);
        this.f_26495_.m_46473_().m_6180_(PATHFINDER_PROFILER);
        // The profiler section is closed in finally, so a search that throws still leaves the
        // profiler balanced.
        try {
            PathNavigationRegion region = new PathNavigationRegion(this.f_26495_,
                    from.m_7918_(-r, -r, -r), from.m_7918_(r, r, r));
            // Runs through MemoPathFinder, so a probe can be answered from memory and its result
            // stored like any other search, with one target and multiplier 1.
            return this.finder.m_77427_(region, this.f_26494_, Set.of(cell), range, accuracy, 1.0F);
        } finally {
            this.f_26495_.m_46473_().m_7238_();
        }
     }

     protected CachingWalkNodeEvaluator createEvaluator() {
         return new CachingWalkNodeEvaluator();
     }

     /** Gives the level's path memory its heartbeat every tick. */
     @Override
     public void m_7638_() {
         // Only a navigation that is the mob's current one in a loaded mob sends heartbeats; a
         // memory that misses a tick forgets everything, as changes may have gone unseen.
         if (hearsBlockChanges()) {
             PathMemory.of(this.f_26495_).heartbeat(this.f_26495_.m_46467_());
         }
         super.m_7638_();
     }

     /** Whether this is the mob's active navigation and the mob is in the world. */
     boolean hearsBlockChanges() {
         return this.f_26494_.m_21573_() == this && this.f_26494_.isAddedToWorld();
     }

     /** Drops the remembered paths the changed block may affect. */
     @Override
     public boolean m_200903_(BlockPos pos) {
         // Runs before the superclass handles the change; PathMemory returns at once when it holds
         // no memos, and skips the same position twice in one tick if nothing was stored in
         // between.
         PathMemory.of(this.f_26495_).blockChanged(this.f_26495_, pos);
         return super.m_200903_(pos);
     }

     /** Keeps apart the memos of navigations that search differently. */
     protected int memoVariant() {
         // Part of PathMemory.Key, so a subclass returning another number keeps its memos from
         // answering this class's searches.
         return 0;
     }

     private static boolean reflection() {
         if (!reflectionTried) {
             reflectionTried = true;
             try {
                 // The local is assigned to navigationField last, so if any of these lookups
                 // throws, navigationField stays null and install gives up entirely.
                 Field navigation = ObfuscationReflectionHelper.findField(Mob.class, "f_21344_");
                 moveControlField = ObfuscationReflectionHelper.findField(Mob.class, "f_21342_");
                 pathFinderField = ObfuscationReflectionHelper.findField(PathNavigation.class, "f_26512_");
                 maxNodesField = ObfuscationReflectionHelper.findField(PathFinder.class, "f_77421_");
                 nodesMultiplierField = ObfuscationReflectionHelper.findField(PathNavigation.class, "f_26511_");
                 avoidSunField = ObfuscationReflectionHelper.findField(GroundPathNavigation.class, "f_26446_");
                 navigationField = navigation;
             } catch (RuntimeException exception) {
                 navigationField = null;
                 ZenroVel.LOGGER.warn("Smart Zombies: can't install the smart zombies' pathfinding (faster, and ladders) on vanilla zombies, they keep vanilla's (the mod's own zombies have theirs anyway)", exception);
             }
             // Looked up separately: failing here only leaves the drowned with vanilla navigation
             // while other mobs are still converted.
             try {
                 drownedGroundField = ObfuscationReflectionHelper.findField(Drowned.class, "f_32341_");
             } catch (RuntimeException exception) {
                 drownedGroundField = null;
                 ZenroVel.LOGGER.warn("Smart Zombies: can't reach the drowned's land navigation, drowned keep vanilla's", exception);
             }
         }
         return navigationField != null;
     }

     /** Replaces the mob's plain ground navigation (for the drowned, its land one) with a smart
      *  one, and gives a climbing navigation a climbing move control. Failures are logged once. */
     public static void install(Mob mob) {
         if (!reflection()) {
             return;
         }
         try {
             // The exact-class checks below skip subclasses, SmartNavigation included, so a second
             // install on the same mob replaces nothing.
             PathNavigation own = (PathNavigation) navigationField.get(mob);
             MoveControl moveControl = (MoveControl) moveControlField.get(mob);
             PathNavigation walking = own;
             if (mob instanceof Drowned drowned) {
                 if (drownedGroundField == null) {
                     return;
                 }
                 walking = (PathNavigation) drownedGroundField.get(drowned);
                 // The drowned's land navigation is replaced in its own field, and also as the
                 // active navigation when the mob is using it or its active one is plain ground
                 // navigation.
                 if (walking != null && walking.getClass() == GroundPathNavigation.class) {
                     SmartNavigation fresh = replacing(mob, (GroundPathNavigation) walking);
                     drownedGroundField.set(drowned, fresh);
                     if (own == walking || (own != null && own.getClass() == GroundPathNavigation.class)) {
                         // the drowned is using its land navigation right now
                         navigationField.set(mob, fresh);
                     }
                     // Points at the new navigation so the move-control check below sees the
                     // climbing kind.
                     walking = fresh;
                 }
             } else if (own != null && own.getClass() == GroundPathNavigation.class) {
                 walking = replacing(mob, (GroundPathNavigation) own);
                 navigationField.set(mob, walking);
             }
             // The old control is wrapped, and skipped when already a ClimbingMoveControl, so
             // repeated installs don't nest controls.
             if (walking instanceof ClimbingNavigation && moveControl != null
                     && !(moveControl instanceof ClimbingMoveControl)) {
                 moveControlField.set(mob, new ClimbingMoveControl(mob, moveControl));
             }
         } catch (ReflectiveOperationException | RuntimeException exception) {
             if (!installFailureLogged) {
                 installFailureLogged = true;
                 ZenroVel.LOGGER.warn("Smart Zombies: can't install the smart zombies' pathfinding on {}, it keeps its own (logged once)", mob, exception);
             }
         }
     }

     private static SmartNavigation replacing(Mob mob, GroundPathNavigation old) throws ReflectiveOperationException {
         // the path finder is made in the constructor, so its node limit is handed over beforehand
         int maxNodes = maxNodesField.getInt(pathFinderField.get(old));
         PENDING_MAX_NODES.set(maxNodes);
         SmartNavigation fresh;
         // The thread-local is cleared in finally so a failing constructor leaves no stale limit
         // for the next navigation made on this thread.
         try {
             fresh = Climbing.fits(mob)
                     ? new ClimbingNavigation(mob, mob.m_9236_())
                     : new SmartNavigation(mob, mob.m_9236_());
         } finally {
             PENDING_MAX_NODES.remove();
         }
         // carry over the old navigation's settings
         NodeEvaluator settings = old.m_26575_();
         // Copied after construction because the new evaluator exists only once the constructor
         // has run: four flags come from the old evaluator, the sun flag and node multiplier from
         // the old navigation.
         fresh.m_26477_(settings.m_77360_());
         fresh.m_148214_(settings.m_77357_());
         fresh.m_7008_(settings.m_77361_());
         fresh.m_255224_(settings.m_255100_());
         fresh.m_26490_(avoidSunField.getBoolean(old));
         fresh.m_26529_(nodesMultiplierField.getFloat(old));
         return fresh;
     }

     /** Path finder that returns remembered paths when it can and remembers what it finds. */
     private static final class MemoPathFinder extends PathFinder {

         private final SmartNavigation navigation;
         private final CachingWalkNodeEvaluator evaluator;

         MemoPathFinder(SmartNavigation navigation, CachingWalkNodeEvaluator evaluator, int maxVisitedNodes) {
             // The superclass searches with the caching evaluator, so the searches it runs are the
             // ones being recorded.
             super(evaluator, maxVisitedNodes);
             this.navigation = navigation;
             this.evaluator = evaluator;
         }

         @Override
         @Nullable
         public Path m_77427_(PathNavigationRegion region, Mob mob, Set<BlockPos> targets,
                              float maxDistance, int reach, float multiplier) {
             Level level = mob.m_9236_();
             long now = level.m_46467_();
             PathMemory memory = PathMemory.of(level);
             // The finder beats too, covering a search that comes before this tick's m_7638_; a
             // missed tick is still caught by get.
             if (navigation.hearsBlockChanges()) {
                 memory.heartbeat(now);
             }
             // only searches from the ground, not swimming or riding, are remembered
             boolean eligible = mob.m_20096_() && !mob.m_20069_() && !mob.m_20159_() && !mob.m_20160_();
             // atCorners is built only when the block key misses, and reused when storing.
             PathMemory.Key atBlock = null;
             PathMemory.Key atCorners = null;
             if (eligible) {
                 // the key by block first, then the one by box corners
                 atBlock = PathMemory.Key.of(mob, navigation, targets, maxDistance, reach, multiplier, false);
                 // The block key has zero corners and so matches any search starting from the same
                 // block with equal settings; the corner key adds the floored x and z bounds of
                 // the box.
                 PathMemory.Memo known = memory.get(atBlock, now);
                 if (known == null) {
                     atCorners = PathMemory.Key.of(mob, navigation, targets, maxDistance, reach, multiplier, true);
                     known = memory.get(atCorners, now);
                 }
                 if (known != null) {
                     memoHits++;
                     // A fresh node list each time, so the caller can advance the path without
                     // altering the memo's list.
                     Path copy = known.copy();
                     if (CHECK) {
                         // With checking on, the real search only feeds the comparison; the copy
                         // is what is returned and nothing new is stored.
                         Path real = super.m_77427_(region, mob, targets, maxDistance, reach, multiplier);
                         check(samePath(copy, real), "remembered path for " + mob + " at "
                                 + mob.m_20183_() + " to " + targets + ": " + describe(copy)
                                 + " but a search gives " + describe(real) + " (age " + (now - known.time) + ")");
                     }
                     return copy;
                 }
             }
             searches++;
             // Ineligible searches get a null set, and the null later rules out storing their
             // result.
             LongOpenHashSet touched = eligible ? new LongOpenHashSet() : null;
             evaluator.recordTouched(touched);
             Path path;
             LongOpenHashSet noted;
             try {
                 path = super.m_77427_(region, mob, targets, maxDistance, reach, multiplier);
             } finally {
                 // Read in finally and recording then switched off, so a search that throws leaves
                 // the evaluator no longer recording into this set.
                 noted = evaluator.noted();
                 evaluator.recordTouched(null);
             }
             // Not stored without a path, with no touched group to tie it to block changes, or
             // when the evaluator reports a partial collision.
             if (path != null && touched != null && !touched.isEmpty()
                     && !evaluator.sawPartialCollision()) {
                 // stored under the block key when the search started at the mob's own block
                 PathMemory.Key key = evaluator.startedAtOwnBlock() ? atBlock
                         : atCorners != null ? atCorners
                         : PathMemory.Key.of(mob, navigation, targets, maxDistance, reach, multiplier, true);
                 memory.put(key.withCopiedTargets(), new PathMemory.Memo(path, touched, noted, now));
             }
             return path;
         }

         /** Whether the paths have the same nodes, target and reach. */
         private static boolean samePath(Path a, @Nullable Path b) {
             // A null real path counts as a mismatch; otherwise count, reached flag and target
             // must match before nodes are compared pairwise.
             if (b == null || a.m_77398_() != b.m_77398_() || a.m_77403_() != b.m_77403_()
                     || !a.m_77406_().equals(b.m_77406_())) {
                 return false;
             }
             for (int i = 0; i < a.m_77398_(); i++) {
                 if (!a.m_77396_(i).equals(b.m_77396_(i))) {
                     return false;
                 }
             }
             return true;
         }

         private static String describe(@Nullable Path path) {
             return path == null ? "no path"
                     : path.m_77398_() + " nodes to " + path.m_77395_()
                             + (path.m_77403_() ? " (reaches)" : " (partial)");
         }
     }
}
