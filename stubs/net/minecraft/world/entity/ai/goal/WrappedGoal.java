// Stand-in for Minecraft's WrappedGoal: a goal with its priority and running state inside a GoalSelector.
package net.minecraft.world.entity.ai.goal;
import java.util.EnumSet;
public class WrappedGoal extends Goal {
    private final Goal f_25994_;
    private final int f_25995_;
    private boolean f_25996_;
    public WrappedGoal(int priority, Goal goal) { f_25995_ = priority; f_25994_ = goal; }
    public boolean m_26002_(WrappedGoal other) { return m_6767_() && other.m_26012_() < m_26012_(); }
    @Override public boolean m_8036_() { return f_25994_.m_8036_(); }
    @Override public boolean m_8045_() { return f_25994_.m_8045_(); }
    @Override public boolean m_6767_() { return f_25994_.m_6767_(); }
    @Override public void m_8056_() { if (!f_25996_) { f_25996_ = true; f_25994_.m_8056_(); } }
    @Override public void m_8041_() { if (f_25996_) { f_25996_ = false; f_25994_.m_8041_(); } }
    @Override public boolean m_183429_() { return f_25994_.m_183429_(); }
    @Override protected int m_186073_(int t) { return f_25994_.m_186073_(t); }
    @Override public void m_8037_() { f_25994_.m_8037_(); }
    @Override public void m_7021_(EnumSet<Flag> flags) { f_25994_.m_7021_(flags); }
    @Override public EnumSet<Flag> m_7684_() { return f_25994_.m_7684_(); }
    public boolean m_7620_() { return f_25996_; }
    public int m_26012_() { return f_25995_; }
    public Goal m_26015_() { return f_25994_; }
    @Override public boolean equals(Object o) { return this == o || o instanceof WrappedGoal w && f_25994_.equals(w.f_25994_); }
    @Override public int hashCode() { return f_25994_.hashCode(); }
}
