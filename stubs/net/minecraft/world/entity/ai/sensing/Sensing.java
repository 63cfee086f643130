// Stand-in for Minecraft's Sensing: line-of-sight answers cached for one tick.
package net.minecraft.world.entity.ai.sensing;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
public class Sensing {
    private final Mob f_26784_;
    private final IntSet f_26785_ = new IntOpenHashSet(), f_26786_ = new IntOpenHashSet();
    public Sensing(Mob mob) { f_26784_ = mob; }
    public void m_26789_() { f_26785_.clear(); f_26786_.clear(); }
    public boolean m_148306_(Entity e) {
        int id = e.m_19879_();
        if (f_26785_.contains(id)) return true;
        if (f_26786_.contains(id)) return false;
        boolean seen = f_26784_.m_142582_(e);
        (seen ? f_26785_ : f_26786_).add(id);
        return seen;
    }
}
