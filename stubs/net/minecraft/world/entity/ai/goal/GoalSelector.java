// Stand-in for Minecraft's GoalSelector: starts, ticks and stops goals by priority and control flags.
package net.minecraft.world.entity.ai.goal;
import java.util.*;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.util.profiling.ProfilerFiller;
public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() { @Override public boolean m_8036_() { return false; } });
    private final Map<Goal.Flag, WrappedGoal> locked = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> goals = new LinkedHashSet<>();
    private final EnumSet<Goal.Flag> disabled = EnumSet.noneOf(Goal.Flag.class);
    /**
     * The profiler supplier is ignored; Minecraft's selector records its tick phases with it.
     */
    public GoalSelector(Supplier<ProfilerFiller> profiler) {}
    public void m_25352_(int priority, Goal goal) { goals.add(new WrappedGoal(priority, goal)); }
    public void m_262460_(Predicate<Goal> filter) { goals.removeIf(w -> { if (filter.test(w.m_26015_())) { w.m_8041_(); return true; } return false; }); }
    public void m_25363_(Goal goal) {
        goals.stream().filter(w -> w.m_26015_() == goal && w.m_7620_()).forEach(WrappedGoal::m_8041_);
        goals.removeIf(w -> w.m_26015_() == goal);
    }
    private static boolean blocked(WrappedGoal w, EnumSet<Goal.Flag> flags) { for (Goal.Flag f : w.m_7684_()) if (flags.contains(f)) return true; return false; }
    private boolean replaceable(WrappedGoal w) { for (Goal.Flag f : w.m_7684_()) if (!locked.getOrDefault(f, NO_GOAL).m_26002_(w)) return false; return true; }
    public void m_25373_() {
        for (WrappedGoal w : new ArrayList<>(goals)) if (w.m_7620_() && (blocked(w, disabled) || !w.m_8045_())) w.m_8041_();
        locked.entrySet().removeIf(e -> !e.getValue().m_7620_());
        for (WrappedGoal w : new ArrayList<>(goals)) {
            if (!w.m_7620_() && !blocked(w, disabled) && replaceable(w) && w.m_8036_()) {
                for (Goal.Flag f : w.m_7684_()) { locked.getOrDefault(f, NO_GOAL).m_8041_(); locked.put(f, w); }
                w.m_8056_();
            }
        }
        m_186081_(true);
    }
    public void m_186081_(boolean all) {
        for (WrappedGoal w : new ArrayList<>(goals)) if (w.m_7620_() && (all || w.m_183429_())) w.m_8037_();
    }
    public Set<WrappedGoal> m_148105_() { return goals; }
    public Stream<WrappedGoal> m_25386_() { return goals.stream().filter(WrappedGoal::m_7620_); }
    public void m_25355_(Goal.Flag f) { disabled.add(f); }
    public void m_25374_(Goal.Flag f) { disabled.remove(f); }
}
