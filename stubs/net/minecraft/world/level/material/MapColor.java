// Stand-in for Minecraft's MapColor: the colour a block paints on maps, packed with a brightness.
package net.minecraft.world.level.material;
public class MapColor {
  private static final MapColor[] ALL = new MapColor[64];
  /**
   * Only some of vanilla's map colours are declared; the other slots of the 64-entry table stay
   * null here.
   */
  public static final MapColor f_283808_ = new MapColor(0, 0), f_283761_ = new MapColor(1, 8368696), f_283816_ = new MapColor(4, 16711680), f_283906_ = new MapColor(6, 10987431),
    f_283915_ = new MapColor(7, 31744), f_283762_ = new MapColor(10, 9923917), f_283927_ = new MapColor(11, 7368816), f_283864_ = new MapColor(12, 4210943), f_283825_ = new MapColor(13, 9402184),
    f_283818_ = new MapColor(22, 10066329), f_283889_ = new MapColor(24, 8339378), f_283774_ = new MapColor(26, 6704179), f_283916_ = new MapColor(28, 10040115);
  public final int f_283871_, f_283805_;
  private MapColor(int id, int col) { f_283805_ = id; f_283871_ = col; ALL[id] = this; }
  public byte m_284523_(Brightness b) { return (byte) (f_283805_ << 2 | b.f_283780_ & 3); }
  public enum Brightness {
    LOW(0, 180), NORMAL(1, 220), HIGH(2, 255), LOWEST(3, 135);
    public final int f_283780_, f_283897_;
    Brightness(int id, int m) { f_283780_ = id; f_283897_ = m; }
  }
}
