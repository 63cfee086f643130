// Stand-in for Minecraft's path Target: a goal cell that remembers the nearest node reached.
package net.minecraft.world.level.pathfinder;
public class Target extends Node {
    private float bestH = Float.MAX_VALUE;
    private Node bestNode;
    private boolean reached;
    public Target(Node n) { super(n.f_77271_, n.f_77272_, n.f_77273_); }
    public Target(int x, int y, int z) { super(x, y, z); }
    public void m_77503_(float h, Node n) { if (h < bestH) { bestH = h; bestNode = n; } }
    public Node m_77508_() { return bestNode; }
    public void m_77507_() { reached = true; }
    public boolean m_77509_() { return reached; }
}
