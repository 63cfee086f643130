// Stand-in for Minecraft's CreativeModeTab: title, icon and the display items its generator lists when built.
package net.minecraft.world.item;
import java.util.*;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;
public class CreativeModeTab {
  private final Component title; private final Supplier<ItemStack> icon; private final DisplayItemsGenerator gen;
  private Collection<ItemStack> display = new ArrayList<>(), search = new LinkedHashSet<>(); private ItemStack iconStack;
  CreativeModeTab(Component title, Supplier<ItemStack> icon, DisplayItemsGenerator gen) { this.title = title; this.icon = icon; this.gen = gen; }
  public static Builder builder() { return new Builder(); }
  public Component m_40786_() { return title; }
  public ItemStack m_40787_() { if (iconStack == null) iconStack = icon.get(); return iconStack; }
  public void m_269498_(ItemDisplayParameters params) {
    List<ItemStack> d = new ArrayList<>(); Set<ItemStack> s = new LinkedHashSet<>();
    gen.m_257865_(params, new Output() { public void m_246267_(ItemStack st, TabVisibility v) {
      // Minecraft also throws when the same stack reaches the tab twice, skips items not enabled
      // by the feature flags, and lets Forge's tab-contents event add more; this stub does none of
      // these.
      if (st.m_41613_() != 1) throw new IllegalArgumentException("Stack size must be exactly 1");
      if (v != TabVisibility.SEARCH_TAB_ONLY) d.add(st); if (v != TabVisibility.PARENT_TAB_ONLY) s.add(st); } });
    display = d; search = s;
  }
  public Collection<ItemStack> m_260957_() { return display; }
  public Collection<ItemStack> m_261235_() { return search; }
  public boolean m_262452_(ItemStack s) { return search.stream().anyMatch(x -> ItemStack.m_150942_(x, s)); }
  public record ItemDisplayParameters(FeatureFlagSet f_268709_, boolean f_268429_, HolderLookup.Provider f_268485_) {}
  public interface DisplayItemsGenerator { void m_257865_(ItemDisplayParameters params, Output out); }
  public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }
  public interface Output {
    void m_246267_(ItemStack s, TabVisibility v);
    default void m_246342_(ItemStack s) { m_246267_(s, TabVisibility.PARENT_AND_SEARCH_TABS); }
    default void m_246326_(ItemLike i) { m_246342_(new ItemStack(i)); }
    default void m_246601_(Collection<ItemStack> all) { all.forEach(this::m_246342_); }
  }
  public static class Builder {
    private Component title = Component.m_237119_(); private Supplier<ItemStack> icon = () -> ItemStack.f_41583_; private DisplayItemsGenerator gen = (p, o) -> {};
    public Builder m_257941_(Component c) { title = c; return this; }
    public Builder m_257737_(Supplier<ItemStack> i) { icon = i; return this; }
    public Builder m_257501_(DisplayItemsGenerator g) { gen = g; return this; }
    /**
     * The keys are ignored here; Forge records them to order tabs.
     */
    public Builder withTabsBefore(net.minecraft.resources.ResourceKey<?>... keys) { return this; }
    public CreativeModeTab m_257652_() { return new CreativeModeTab(title, icon, gen); }
  }
}
