// Stand-in for Minecraft's DisplayInfo: title, description, icon, frame and announcement flags of an advancement.
package net.minecraft.advancements;
import com.google.gson.JsonObject;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.ShapedRecipe;
public class DisplayInfo {
  private final Component title, description; private final ItemStack icon; private final ResourceLocation background; private final FrameType frame; private final boolean toast, chat, hidden;
  public DisplayInfo(ItemStack icon, Component title, Component description, ResourceLocation background, FrameType frame, boolean toast, boolean chat, boolean hidden) { this.icon = icon; this.title = title; this.description = description; this.background = background; this.frame = frame; this.toast = toast; this.chat = chat; this.hidden = hidden; }
  public Component m_14977_() { return title; }
  public Component m_14985_() { return description; }
  public ItemStack m_14990_() { return icon; }
  public ResourceLocation m_14991_() { return background; }
  public FrameType m_14992_() { return frame; }
  public boolean m_14995_() { return toast; }
  public boolean m_14996_() { return chat; }
  public boolean m_14997_() { return hidden; }
  public static DisplayInfo m_14981_(JsonObject j) {
    Component t = Component.Serializer.m_130691_(j.get("title")), d = Component.Serializer.m_130691_(j.get("description"));
    if (t == null || d == null) throw new com.google.gson.JsonSyntaxException("Both title and description must be set");
    // Without an item key the icon becomes an empty stack here; the game throws a
    // JsonSyntaxException, since only item icons are supported.
    JsonObject ic = GsonHelper.m_13930_(j, "icon"); ItemStack icon = ic.has("item") ? ShapedRecipe.m_151274_(ic) : ItemStack.f_41583_;
    ResourceLocation bg = j.has("background") ? new ResourceLocation(GsonHelper.m_13906_(j, "background")) : null;
    FrameType f = j.has("frame") ? FrameType.m_15549_(GsonHelper.m_13906_(j, "frame")) : FrameType.TASK;
    return new DisplayInfo(icon, t, d, bg, f, GsonHelper.m_13855_(j, "show_toast", true), GsonHelper.m_13855_(j, "announce_to_chat", true), GsonHelper.m_13855_(j, "hidden", false));
  }
}
