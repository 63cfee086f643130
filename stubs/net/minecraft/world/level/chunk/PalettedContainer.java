// Stand-in for Minecraft's PalettedContainer: the set of states a section holds.
package net.minecraft.world.level.chunk;
import java.util.Collection;
import java.util.function.Predicate;
public class PalettedContainer<T> {
 private final Collection<T> palette;
 PalettedContainer(Collection<T> palette){this.palette=palette;}
 public boolean m_63109_(Predicate<T> p){for(T t:palette)if(p.test(t))return true;return false;}
}
