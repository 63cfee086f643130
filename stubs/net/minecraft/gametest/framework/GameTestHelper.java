// Stand-in for Minecraft's GameTestHelper: a game test's view of its level, relative to the test's origin (tests are registered, never run here).
package net.minecraft.gametest.framework;
import com.mojang.authlib.GameProfile;
import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
public class GameTestHelper {
    private final GameTestInfo testInfo;
    public GameTestHelper(GameTestInfo testInfo) { this.testInfo = testInfo; }
    public ServerLevel m_177100_() { return testInfo.level; }
    /**
     * Only adds the origin to the position. The game also applies the test's rotation, so a
     * rotated test maps positions differently there.
     */
    public BlockPos m_177449_(BlockPos pos) { return testInfo.origin.m_121955_(pos); }
    public BlockPos m_177452_(BlockPos pos) { return pos.m_121996_(testInfo.origin); }
    public Vec3 m_177227_(Vec3 pos) { return pos.m_82520_(testInfo.origin.m_123341_(), testInfo.origin.m_123342_(), testInfo.origin.m_123343_()); }
    public Vec3 m_247203_(Vec3 pos) { return pos.m_82492_(testInfo.origin.m_123341_(), testInfo.origin.m_123342_(), testInfo.origin.m_123343_()); }
    public BlockState m_177232_(BlockPos pos) { return m_177100_().m_8055_(m_177449_(pos)); }
    @SuppressWarnings("unchecked") public <T extends BlockEntity> T m_177347_(BlockPos pos) { return (T) m_177100_().m_7702_(m_177449_(pos)); }
    public void m_177252_(BlockPos pos, BlockState state) { m_177100_().m_7731_(m_177449_(pos), state, 3); }
    public void m_177245_(BlockPos pos, Block block) { m_177252_(pos, block.m_49966_()); }
    public void m_177107_(int x, int y, int z, Block block) { m_177245_(new BlockPos(x, y, z), block); }
    public void m_177112_(int x, int y, int z, BlockState state) { m_177252_(new BlockPos(x, y, z), state); }
    public void m_177434_(BlockPos pos) { m_177100_().m_46961_(m_177449_(pos), true); }
    /**
     * If there is no button at this position, the stub does nothing. The game fails the test with
     * an assertion instead, and the lever method below differs from the game in the same way.
     */
    public void m_177385_(BlockPos pos) { BlockState s = m_177232_(pos); if (s.m_60734_() instanceof ButtonBlock b) b.m_51116_(s, m_177100_(), m_177449_(pos)); }
    public void m_177421_(BlockPos pos) { BlockState s = m_177232_(pos); if (s.m_60734_() instanceof LeverBlock b) b.m_54676_(s, m_177100_(), m_177449_(pos)); }
    public <E extends Entity> E m_177173_(EntityType<E> type, Vec3 pos) {
        Vec3 at = m_177227_(pos);
        E e = type.m_20615_(m_177100_());
        e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, e.m_146908_(), e.m_146909_());
        m_177100_().m_7967_(e);
        return e;
    }
    public <E extends Entity> E m_177176_(EntityType<E> type, BlockPos pos) { return m_177173_(type, Vec3.m_82539_(pos)); }
    public <E extends Entity> E m_177168_(EntityType<E> type, int x, int y, int z) { return m_177176_(type, new BlockPos(x, y, z)); }
    public <E extends Entity> E m_177321_(EntityType<E> type, int x, int y, int z) {
        E e = m_177168_(type, x, y, z);
        if (e instanceof Mob m) m.m_21557_(true);
        return e;
    }
    public Player m_177368_() {
        return new Player(m_177100_(), BlockPos.f_121853_, 0.0F, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
            @Override public boolean m_5833_() { return false; }
            @Override public boolean m_7500_() { return true; }
        };
    }
    public long m_177436_() { return testInfo.tick; }
    public void m_177127_(long tick, Runnable r) { testInfo.at.computeIfAbsent(tick, k -> new ArrayList<>()).add(r); }
    public void m_177306_(long ticks, Runnable r) { m_177127_(testInfo.tick + ticks, r); }
    public void m_177423_(Runnable r) { testInfo.eachTick.add(r); }
    public void m_177361_(Runnable r) { testInfo.successWhen.add(r); }
    public GameTestSequence m_177425_() { GameTestSequence s = new GameTestSequence(testInfo); testInfo.sequences.add(s); return s; }
    public void m_177412_() { testInfo.succeed(); }
    public void m_177284_(String message) { throw new GameTestAssertException(message); }
    public void m_246336_(boolean condition, String message) { if (!condition) throw new GameTestAssertException(message); }
    public void m_277053_(boolean condition, String message) { if (condition) throw new GameTestAssertException(message); }
    public void m_177208_(Block block, BlockPos pos) {
        BlockState s = m_177232_(pos);
        // The game throws its position-carrying assertion subclass, with the block's display name
        // in the message. This stub throws the plain exception, with the block's string form and
        // the relative position.
        if (!s.m_60713_(block)) throw new GameTestAssertException("Expected " + block + " at " + pos + ", got " + s);
    }
}
