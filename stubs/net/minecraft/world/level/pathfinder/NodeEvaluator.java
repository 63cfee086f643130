// Stand-in for Minecraft's NodeEvaluator: hands out nodes for a search over a region, with the mob's door and float settings.
package net.minecraft.world.level.pathfinder;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
public abstract class NodeEvaluator {
    protected PathNavigationRegion f_77312_;
    protected Mob f_77313_;
    protected final Int2ObjectMap<Node> f_77314_ = new Int2ObjectOpenHashMap<>();
    protected int f_77315_, f_77316_, f_77317_;
    protected boolean canPassDoors, canOpenDoors, canFloat, canWalkOverFences;
    public void m_6028_(PathNavigationRegion level, Mob mob) {
        f_77312_ = level; f_77313_ = mob; f_77314_.clear();
        f_77315_ = Mth.m_14143_(mob.m_20205_() + 1.0F); f_77316_ = Mth.m_14143_(mob.m_20206_() + 1.0F); f_77317_ = f_77315_;
    }
    public void m_6802_() { f_77312_ = null; f_77313_ = null; }
    protected Node m_230631_(BlockPos p) { return m_5676_(p.m_123341_(), p.m_123342_(), p.m_123343_()); }
    protected Node m_5676_(int x, int y, int z) { return f_77314_.computeIfAbsent(Node.m_77295_(x, y, z), k -> new Node(x, y, z)); }
    public abstract Node m_7171_();
    public abstract Target m_7568_(double x, double y, double z);
    protected Target m_230615_(double x, double y, double z) { return new Target(m_5676_(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z))); }
    public abstract int m_6065_(Node[] out, Node node);
    public abstract BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob);
    public abstract BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z);
    public void m_77351_(boolean b) { canPassDoors = b; }
    public void m_77355_(boolean b) { canOpenDoors = b; }
    public void m_77358_(boolean b) { canFloat = b; }
    public void setCanWalkOverFences(boolean b) { canWalkOverFences = b; }
    public boolean m_77357_() { return canPassDoors; }
    public boolean m_77360_() { return canOpenDoors; }
    public boolean m_77361_() { return canFloat; }
    public boolean m_255100_() { return canWalkOverFences; }
}
