// Stand-in for Minecraft's PathFinder: a plain A* search over the evaluator's nodes toward the nearest of several targets.
package net.minecraft.world.level.pathfinder;
import java.util.*;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;
public class PathFinder {
    private final Node[] neighbors = new Node[32];
    private final int f_77421_;
    private final NodeEvaluator f_77422_;
    public PathFinder(NodeEvaluator evaluator, int maxVisitedNodes) { f_77422_ = evaluator; f_77421_ = maxVisitedNodes; }
    @Nullable
    public Path m_77427_(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy, float multiplier) {
        f_77422_.m_6028_(region, mob);
        try {
            Node start = f_77422_.m_7171_();
            if (start == null) return null;
            Map<Target, BlockPos> goals = new LinkedHashMap<>();
            for (BlockPos p : targets) goals.put(f_77422_.m_7568_(p.m_123341_(), p.m_123342_(), p.m_123343_()), p);
            return search(start, goals, maxRange, accuracy, multiplier);
        } finally { f_77422_.m_6802_(); }
    }
    private Path search(Node start, Map<Target, BlockPos> goals, float maxRange, int accuracy, float multiplier) {
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
        start.g = 0; start.h = best(start, goals.keySet()); start.f = start.h; start.heapIdx = 0; open.add(start);
        Set<Target> reached = new HashSet<>();
        Node at = null;
        int max = (int) (f_77421_ * multiplier), visited = 0;
        while (!open.isEmpty() && ++visited < max) {
            Node cur = open.poll(); cur.heapIdx = -1; cur.closed = true;
            for (Target t : goals.keySet()) if (cur.m_77304_(t) <= accuracy) { t.m_77507_(); reached.add(t); }
            if (!reached.isEmpty()) { at = cur; break; }
            if (cur.m_77293_(start) >= maxRange) continue;
            int n = f_77422_.m_6065_(neighbors, cur);
            for (int i = 0; i < n; i++) {
                Node nb = neighbors[i];
                float d = cur.m_77293_(nb);
                nb.walkedDistance = cur.walkedDistance + d;
                float g = cur.g + d + nb.f_77281_;
                if (nb.walkedDistance < maxRange && (!nb.m_77303_() || g < nb.g)) {
                    nb.cameFrom = cur; nb.g = g; nb.h = best(nb, goals.keySet()) * 1.5F;
                    if (nb.m_77303_()) open.remove(nb);
                    nb.f = nb.g + nb.h; nb.heapIdx = 0; open.add(nb);
                }
            }
        }
        Path best = null;
        for (Target t : reached.isEmpty() ? goals.keySet() : reached) {
            // For a reached target, the path ends at the node that reached it; vanilla ends it at
            // that target's best-scored node instead.
            Node end = at != null ? at : t.m_77508_();
            if (end == null) continue;
            Path p = path(end, goals.get(t), t.m_77509_());
            // Ties among unreached targets keep the earlier one here; vanilla breaks them by the
            // smaller node count.
            if (best == null || (reached.isEmpty() ? p.m_77407_() < best.m_77407_() : p.m_77398_() < best.m_77398_())) best = p;
        }
        return best;
    }
    private static float best(Node n, Set<Target> goals) {
        float b = Float.MAX_VALUE;
        for (Target t : goals) { float d = n.m_77293_(t); t.m_77503_(d, n); b = Math.min(b, d); }
        return b;
    }
    private static Path path(Node end, BlockPos target, boolean reached) {
        List<Node> list = new ArrayList<>();
        for (Node n = end; n != null; n = n.cameFrom) list.add(0, n);
        return new Path(list, target, reached);
    }
}
