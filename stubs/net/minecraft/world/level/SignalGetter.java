// Stand-in for Minecraft's SignalGetter: redstone power read from the blocks around a position.
package net.minecraft.world.level;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
public interface SignalGetter extends BlockGetter {
 Direction[] DIRECTIONS=Direction.values();
 default int m_277075_(BlockPos p,Direction d){return m_8055_(p).m_60775_(this,p,d);}
 default int m_277086_(BlockPos p){int i=0;for(Direction d:DIRECTIONS){i=Math.max(i,m_277075_(p.m_121945_(d),d));if(i>=15)return i;}return i;}
 default int m_277185_(BlockPos p,Direction d){BlockState s=m_8055_(p);int i=s.m_60746_(this,p,d);return s.shouldCheckWeakPower(this,p,d)?Math.max(i,m_277086_(p)):i;}
 default boolean m_276867_(BlockPos p){for(Direction d:DIRECTIONS)if(m_277185_(p.m_121945_(d),d)>0)return true;return false;}
}
