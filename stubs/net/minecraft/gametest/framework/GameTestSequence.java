// Stand-in for Minecraft's GameTestSequence: timed steps of a game test, advanced once per tick.
package net.minecraft.gametest.framework;
import java.util.*;
public class GameTestSequence {
    private record Step(int kind, long ticks, Runnable run) {}
    private final GameTestInfo info;
    private final List<Step> steps = new ArrayList<>();
    private int index;
    private long started = -1;
    GameTestSequence(GameTestInfo info) { this.info = info; }
    private GameTestSequence add(int kind, long ticks, Runnable run) { steps.add(new Step(kind, ticks, run)); return this; }
    public GameTestSequence m_177544_(int ticks) { return add(0, ticks, () -> {}); }
    public GameTestSequence m_177562_(Runnable r) { return add(0, 0, r); }
    public GameTestSequence m_177546_(int ticks, Runnable r) { return add(0, ticks, r); }
    public GameTestSequence m_177552_(Runnable r) { return add(1, 0, r); }
    public GameTestSequence m_177559_(int ticks, Runnable r) { return add(2, ticks, r); }
    public void m_177543_() { add(0, 0, info::succeed); }
    void tick(long now) {
        while (index < steps.size() && !info.done) {
            Step s = steps.get(index);
            if (started < 0) started = now;
            long waited = now - started;
            if (s.kind() == 1) { try { s.run().run(); } catch (GameTestAssertException e) { return; } }
            else if (s.kind() == 2) { if (waited < s.ticks()) { s.run().run(); return; } }
            else { if (waited < s.ticks()) return; s.run().run(); }
            index++;
            started = -1;
        }
    }
}
