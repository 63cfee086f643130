// Stand-in for Minecraft's path Node: a cell with A* costs, its type and malus.
package net.minecraft.world.level.pathfinder;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
public class Node {
    public final int f_77271_, f_77272_, f_77273_;
    private final int hash;
    public int heapIdx = -1;
    public float g, h, f, walkedDistance, f_77281_;
    public Node cameFrom;
    public boolean closed;
    public BlockPathTypes f_77282_ = BlockPathTypes.BLOCKED;
    public Node(int x, int y, int z) { f_77271_ = x; f_77272_ = y; f_77273_ = z; hash = m_77295_(x, y, z); }
    public static int m_77295_(int x, int y, int z) { return y & 255 | (x & 32767) << 8 | (z & 32767) << 24 | (x < 0 ? Integer.MIN_VALUE : 0) | (z < 0 ? 32768 : 0); }
    public float m_77293_(Node o) { float x = o.f_77271_ - f_77271_, y = o.f_77272_ - f_77272_, z = o.f_77273_ - f_77273_; return (float) Math.sqrt(x * x + y * y + z * z); }
    public float m_230613_(BlockPos p) { float x = p.m_123341_() - f_77271_, y = p.m_123342_() - f_77272_, z = p.m_123343_() - f_77273_; return (float) Math.sqrt(x * x + y * y + z * z); }
    public float m_77304_(Node o) { return Math.abs(o.f_77271_ - f_77271_) + Math.abs(o.f_77272_ - f_77272_) + Math.abs(o.f_77273_ - f_77273_); }
    public BlockPos m_77288_() { return new BlockPos(f_77271_, f_77272_, f_77273_); }
    public boolean m_77303_() { return heapIdx >= 0; }
    @Override public boolean equals(Object o) { return o instanceof Node n && hash == n.hash && f_77271_ == n.f_77271_ && f_77272_ == n.f_77272_ && f_77273_ == n.f_77273_; }
    @Override public int hashCode() { return hash; }
    @Override public String toString() { return "Node{x=" + f_77271_ + ", y=" + f_77272_ + ", z=" + f_77273_ + "}"; }
}
