// Stand-in for Minecraft's Drowned: a zombie with a land and a water navigation, switching with the water it stands in.
package net.minecraft.world.entity.monster;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
public class Drowned extends Zombie {
    protected final GroundPathNavigation f_32340_;
    protected final GroundPathNavigation f_32341_;
    public Drowned(EntityType<? extends Drowned> type, Level level) {
        super(type, level);
        f_32341_ = new GroundPathNavigation(this, level);
        // Minecraft uses a water-bound navigation here; the stub uses a ground navigation that can
        // float.
        f_32340_ = new GroundPathNavigation(this, level);
        f_32340_.m_7008_(true);
    }
    @Override protected boolean m_5884_() { return false; }
    @Override public void m_8119_() {
        super.m_8119_();
        PathNavigation want = m_20069_() ? f_32340_ : f_32341_;
        if (f_21344_ != want && (f_21344_ == f_32340_ || f_21344_ == f_32341_ || f_21344_.getClass() == GroundPathNavigation.class)) f_21344_ = want;
    }
}
