// Stand-in for Minecraft's GameTestInfo: one test's level, origin, tick count and pending work; the stand-in registers tests but never runs them.
package net.minecraft.gametest.framework;
import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
public class GameTestInfo {
    final ServerLevel level;
    final BlockPos origin;
    final long timeout;
    long tick;
    boolean done;
    Throwable error;
    final Map<Long, List<Runnable>> at = new TreeMap<>();
    final List<Runnable> eachTick = new ArrayList<>(), successWhen = new ArrayList<>();
    final List<GameTestSequence> sequences = new ArrayList<>();
    /**
     * The game's constructor takes a test function, a rotation and a level. This one takes a
     * level, an origin and a timeout, and keeps no rotation.
     */
    public GameTestInfo(ServerLevel level, BlockPos origin, long timeout) { this.level = level; this.origin = origin; this.timeout = timeout; }
    public boolean isDone() { return done; }
    public Throwable getError() { return error; }
    public void fail(Throwable t) { if (!done) { done = true; error = t; } }
    public void succeed() { done = true; }
    public void tick() {
        if (done) return;
        tick++;
        try {
            List<Runnable> now = at.remove(tick);
            if (now != null) now.forEach(Runnable::run);
            eachTick.forEach(Runnable::run);
            for (Runnable r : successWhen) try { r.run(); succeed(); return; } catch (GameTestAssertException e) { if (tick >= timeout) throw e; }
            for (GameTestSequence s : new ArrayList<>(sequences)) s.tick(tick);
            if (!done && tick >= timeout) fail(new GameTestAssertException("Timed out after " + timeout + " ticks"));
        } catch (RuntimeException e) { fail(e); }
    }
}
