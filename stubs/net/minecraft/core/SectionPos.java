// Stand-in for Minecraft's SectionPos: 16-block section coordinates.
package net.minecraft.core;
public class SectionPos extends Vec3i {
  private SectionPos(int x, int y, int z) { super(x, y, z); }
  public static SectionPos m_123173_(int x, int y, int z) { return new SectionPos(x, y, z); }
  public static SectionPos m_123199_(BlockPos p) { return new SectionPos(m_123171_(p.m_123341_()), m_123171_(p.m_123342_()), m_123171_(p.m_123343_())); }
  public static int m_123171_(int block) { return block >> 4; }
  public static int m_123223_(int section) { return section << 4; }
  public static int m_175554_(double block) { return net.minecraft.util.Mth.m_14107_(block) >> 4; }
  public static long m_123209_(int x, int y, int z) { return ((long)x & 0x3FFFFFL) << 42 | ((long)y & 0xFFFFFL) | ((long)z & 0x3FFFFFL) << 20; }
  public static long m_175568_(BlockPos p) { return m_123209_(m_123171_(p.m_123341_()), m_123171_(p.m_123342_()), m_123171_(p.m_123343_())); }
  public long m_123252_() { return m_123209_(m_123341_(), m_123342_(), m_123343_()); }
  public int m_123170_() { return m_123341_(); }
  public int m_123206_() { return m_123342_(); }
  public int m_123222_() { return m_123343_(); }
  public int m_123229_() { return m_123223_(m_123341_()); }
  public int m_123234_() { return m_123223_(m_123342_()); }
  public int m_123239_() { return m_123223_(m_123343_()); }
  public BlockPos m_123249_() { return new BlockPos(m_123229_(), m_123234_(), m_123239_()); }
  public BlockPos m_123250_() { return m_123249_().m_7918_(8, 8, 8); }
}
