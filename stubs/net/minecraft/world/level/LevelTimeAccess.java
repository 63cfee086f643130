// Stand-in for Minecraft's LevelTimeAccess: time of day and moon phase from the day time.
package net.minecraft.world.level;
public interface LevelTimeAccess extends LevelReader {
 long m_8044_();
 default float m_46942_(float partial){return m_6042_().m_63904_(m_8044_());}
 default int m_46941_(){return m_6042_().m_63936_(m_8044_());}
 default float m_46940_(){return net.minecraft.world.level.dimension.DimensionType.f_63841_[m_46941_()];}
}
