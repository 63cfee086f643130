// Stand-in for Minecraft's BannerPattern: a banner layer known by its short hash name ("bo", "sku", ...).
package net.minecraft.world.level.block.entity;
import java.util.*;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
public class BannerPattern {
  private static final Map<String, Holder<BannerPattern>> BY_HASH = new LinkedHashMap<>();
  static { for (String h : "b bl br tl tr bs ts ls rs cs ms drs dls ss cr sc bt tt bts tts ld rd lud rud mc mr vh hh vhr hhb bo cbo gra gru bri sku flo cre moj glb pig".split(" ")) BY_HASH.put(h, Holder.m_205709_(new BannerPattern(h))); }
  private final String hash;
  public BannerPattern(String hash) { this.hash = hash; }
  @Nullable public static Holder<BannerPattern> m_222697_(String hash) { return BY_HASH.get(hash); }
  public String toString() { return "BannerPattern{" + hash + "}"; }
}
