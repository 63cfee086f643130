// Stand-in for Minecraft's SoundType: volume, pitch and the break/step/place/hit/fall sounds of a block.
package net.minecraft.world.level.block;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
public class SoundType {
  static { net.minecraft.sounds.SoundEvents.f_11699_.m_11660_(); }
  public static final SoundType f_56736_ = of("wood"), f_56739_ = of("gravel"), f_56740_ = of("grass"), f_56742_ = of("stone"), f_56743_ = of("metal"),
    f_56744_ = of("glass"), f_56745_ = of("wool"), f_56746_ = of("sand"), f_56747_ = of("snow"), f_56748_ = of("ladder"), f_56749_ = new SoundType(0.3F, 1, "anvil"),
    f_56756_ = of("scaffolding"), f_56757_ = of("sweet_berry_bush"), f_56758_ = of("crop"), f_56760_ = of("vine"), f_56762_ = of("lantern"), f_56763_ = of("stem"),
    f_56724_ = of("bone_block"), f_56728_ = of("chain"), f_154653_ = of("candle"), f_154654_ = of("amethyst_block"), f_154659_ = of("tuff"), f_154662_ = of("pointed_dripstone"), f_154663_ = of("copper"),
    f_154672_ = of("rooted_dirt"), f_154675_ = of("sculk_sensor"), f_154677_ = of("deepslate"), f_154678_ = of("deepslate_bricks"), f_154679_ = of("deepslate_tiles"), f_154680_ = of("polished_deepslate"),
    f_222469_ = of("mangrove_roots"), f_243772_ = of("bamboo_wood"), f_244244_ = of("nether_wood"), f_271497_ = of("cherry_wood");
  public final float f_56731_, f_56732_; private final SoundEvent breakSound, stepSound, placeSound, hitSound, fallSound;
  private static SoundType of(String n) { return new SoundType(1, 1, n); }
  private static SoundEvent ev(String n, String k) { ResourceLocation l = new ResourceLocation("block." + n + "." + k); SoundEvent e = net.minecraft.core.registries.BuiltInRegistries.f_256894_.m_7745_(l); return e != null ? e : SoundEvent.m_262824_(l); }
  private SoundType(float v, float p, String n) { this(v, p, ev(n, "break"), ev(n, "step"), ev(n, "place"), ev(n, "hit"), ev(n, "fall")); }
  public SoundType(float v, float p, SoundEvent b, SoundEvent s, SoundEvent pl, SoundEvent h, SoundEvent f) { f_56731_ = v; f_56732_ = p; breakSound = b; stepSound = s; placeSound = pl; hitSound = h; fallSound = f; }
  public float m_56773_() { return f_56731_; }
  public float m_56774_() { return f_56732_; }
  /**
   * Only the break, place and hit sounds have getters here, while the real SoundType also returns
   * its step and fall sounds, which this stub stores but never hands out.
   */
  public SoundEvent m_56775_() { return breakSound; }
  public SoundEvent m_56777_() { return placeSound; }
  public SoundEvent m_56778_() { return hitSound; }
}
