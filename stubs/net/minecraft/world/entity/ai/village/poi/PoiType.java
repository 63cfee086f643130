// Stand-in for Minecraft's PoiType: which block states make a point of interest and how many mobs may claim it.
package net.minecraft.world.entity.ai.village.poi;
import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;
public record PoiType(Predicate<BlockState> states, int f_27325_, int f_27326_) {
    public boolean m_148692_(BlockState s) { return states.test(s); }
}
