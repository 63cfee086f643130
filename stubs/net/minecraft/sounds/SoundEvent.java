// Stand-in for Minecraft's SoundEvent: a sound id with its hearing range.
package net.minecraft.sounds;
import net.minecraft.resources.ResourceLocation;
public class SoundEvent {
  private final ResourceLocation location; private final float range; private final boolean fixed;
  private SoundEvent(ResourceLocation l, float range, boolean fixed) { location = l; this.range = range; this.fixed = fixed; }
  public static SoundEvent m_262824_(ResourceLocation l) { return new SoundEvent(l, 16f, false); }
  public static SoundEvent m_262856_(ResourceLocation l, float range) { return new SoundEvent(l, range, true); }
  public ResourceLocation m_11660_() { return location; }
  public float m_215668_(float volume) { return fixed ? range : volume > 1f ? 16f * volume : 16f; }
  public String toString() { return "SoundEvent[" + location + "]"; }
}
