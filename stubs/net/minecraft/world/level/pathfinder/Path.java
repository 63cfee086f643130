// Stand-in for Minecraft's Path: a list of nodes, the next one to walk to, its target and whether it reaches it.
package net.minecraft.world.level.pathfinder;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
public class Path {
    private final List<Node> nodes;
    private int next;
    private final BlockPos target;
    private final float distToTarget;
    private final boolean reached;
    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes; this.target = target; this.reached = reached;
        // The distance here is straight-line from the last node to the target; vanilla uses
        // Manhattan distance.
        distToTarget = nodes.isEmpty() ? Float.MAX_VALUE : nodes.get(nodes.size() - 1).m_230613_(target);
    }
    public void m_77374_() { next++; }
    public boolean m_77392_() { return next >= nodes.size(); }
    public Node m_77395_() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }
    public Node m_77375_(int i) { return nodes.get(i); }
    public void m_77388_(int n) { while (nodes.size() > n) nodes.remove(nodes.size() - 1); }
    public int m_77398_() { return nodes.size(); }
    public int m_77399_() { return next; }
    public Vec3 m_77382_(Entity e, int i) { Node n = nodes.get(i); double w = (int) (e.m_20205_() + 1.0F) * 0.5; return new Vec3(n.f_77271_ + w, n.f_77272_, n.f_77273_ + w); }
    public BlockPos m_77396_(int i) { return nodes.get(i).m_77288_(); }
    public Vec3 m_77380_(Entity e) { return m_77382_(e, next); }
    public BlockPos m_77400_() { return nodes.get(next).m_77288_(); }
    public Node m_77401_() { return nodes.get(next); }
    public boolean m_77385_(Path o) {
        if (o == null || o.nodes.size() != nodes.size()) return false;
        for (int i = 0; i < nodes.size(); i++) if (!nodes.get(i).equals(o.nodes.get(i))) return false;
        return true;
    }
    public boolean m_77403_() { return reached; }
    public BlockPos m_77406_() { return target; }
    public float m_77407_() { return distToTarget; }
    @Override public String toString() { return "Path(length=" + nodes.size() + ")"; }
}
