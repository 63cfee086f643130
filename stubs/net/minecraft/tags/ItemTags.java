// Stand-in for Minecraft's ItemTags: the vanilla item tags the mod reads, with plain vanilla contents.
package net.minecraft.tags;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import static net.minecraft.tags.TagLoader.*;
public final class ItemTags {
  static TagKey<Item> t(String id, String... e) { return TagLoader.define(Registries.f_256913_, id, e); }
  public static final TagKey<Item> f_13168_ = t("planks", join(each("*_planks", WOODS), new String[]{"bamboo_planks"})),
    f_13182_ = t("logs", join(each("*_log", TREES), each("*_wood", TREES), each("stripped_*_log", TREES), each("stripped_*_wood", TREES), new String[]{"crimson_stem", "warped_stem", "crimson_hyphae", "warped_hyphae", "stripped_crimson_stem", "stripped_warped_stem"})),
    f_13146_ = t("beds", each("*_bed", COLORS)),
    f_13160_ = t("coals", "coal", "charcoal"),
    f_13161_ = t("arrows", "arrow", "tipped_arrow", "spectral_arrow");
}
