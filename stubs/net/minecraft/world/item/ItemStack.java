// Stand-in for Minecraft's ItemStack: item, count and NBT tag (damage, name, enchantments), saved and loaded as NBT.
package net.minecraft.world.item;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import java.util.*;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
public final class ItemStack {
  public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);
  private final Item item; private int count; private CompoundTag tag; private int popTime;
  public ItemStack(ItemLike item) { this(item, 1); }
  public ItemStack(ItemLike item, int count) { this.item = item == null ? null : item.m_5456_(); this.count = count; }
  /**
   * Forge uses the last argument to set up the stack's capabilities; this stub ignores it.
   */
  public ItemStack(ItemLike item, int count, CompoundTag caps) { this(item, count); }
  public ItemStack(Holder<Item> item) { this(item.m_203334_(), 1); }
  private ItemStack(CompoundTag t) {
    item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(t.m_128461_("id")));
    count = t.m_128445_("Count");
    if (t.m_128425_("tag", 10)) tag = t.m_128469_("tag").m_6426_();
  }
  public static ItemStack m_41712_(CompoundTag t) { try { return new ItemStack(t); } catch (RuntimeException e) { return f_41583_; } }
  public CompoundTag m_41739_(CompoundTag t) {
    t.m_128359_("id", BuiltInRegistries.f_257033_.m_7981_(m_41720_()).toString());
    t.m_128344_("Count", (byte) count);
    if (tag != null) t.m_128365_("tag", tag.m_6426_());
    return t;
  }
  public boolean m_41619_() { return item == null || item == Items.f_41852_ || count <= 0; }
  public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
  public Holder<Item> m_220173_() { return BuiltInRegistries.f_257033_.m_263177_(m_41720_()); }
  public boolean m_150930_(Item i) { return m_41720_() == i; }
  public boolean m_204117_(TagKey<Item> t) { return m_220173_().m_203656_(t); }
  public boolean m_220167_(Predicate<Holder<Item>> p) { return p.test(m_220173_()); }
  public int m_41613_() { return m_41619_() ? 0 : count; }
  public void m_41764_(int n) { count = n; }
  public void m_41769_(int n) { count += n; }
  public void m_41774_(int n) { count -= n; }
  public int m_41741_() { return m_41720_().getMaxStackSize(this); }
  public boolean m_41753_() { return m_41741_() > 1 && (!m_41763_() || !m_41768_()); }
  public ItemStack m_41777_() { if (m_41619_()) return f_41583_; ItemStack s = new ItemStack(item, count); s.popTime = popTime; if (tag != null) s.tag = tag.m_6426_(); return s; }
  public ItemStack m_255036_(int n) { if (m_41619_()) return f_41583_; ItemStack s = m_41777_(); s.count = n; return s; }
  public ItemStack m_278832_() { if (m_41619_()) return f_41583_; ItemStack s = m_41777_(); m_41764_(0); return s; }
  public ItemStack m_41620_(int n) { int k = Math.min(n, m_41613_()); ItemStack s = m_255036_(k); m_41774_(k); return s; }
  public int m_41612_() { return popTime; }
  public void m_41754_(int t) { popTime = t; }
  public CompoundTag m_41783_() { return tag; }
  public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }
  public CompoundTag m_41784_() { if (tag == null) tag = new CompoundTag(); return tag; }
  public void m_41751_(CompoundTag t) { tag = t; if (m_41763_()) m_41721_(m_41773_()); }
  public CompoundTag m_41737_(String k) { return tag != null && tag.m_128425_(k, 10) ? tag.m_128469_(k) : null; }
  public CompoundTag m_41698_(String k) { if (tag != null && tag.m_128425_(k, 10)) return tag.m_128469_(k); CompoundTag c = new CompoundTag(); m_41700_(k, c); return c; }
  public void m_41749_(String k) { if (tag != null && tag.m_128441_(k)) { tag.m_128473_(k); if (tag.m_128456_()) tag = null; } }
  public void m_41700_(String k, Tag t) { m_41784_().m_128365_(k, t); }
  public int m_41776_() { return m_41720_().getMaxDamage(this); }
  public boolean m_41763_() { return !m_41619_() && m_41776_() > 0 && (tag == null || !tag.m_128471_("Unbreakable")); }
  public boolean m_41768_() { return m_41763_() && m_41773_() > 0; }
  /**
   * Forge routes this read and the write below through the item's getDamage and setDamage. Here
   * they touch the Damage tag directly, so item overrides are skipped.
   */
  public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }
  public void m_41721_(int d) { m_41784_().m_128405_("Damage", Math.max(0, d)); }
  /**
   * The player argument goes unused, so unlike the game no durability-changed advancement trigger
   * fires.
   */
  public boolean m_220157_(int amount, RandomSource random, ServerPlayer player) {
    if (!m_41763_()) return false;
    if (amount > 0) {
      int unbreaking = EnchantmentHelper.m_44843_(net.minecraft.world.item.enchantment.Enchantments.f_44986_, this), kept = 0;
      for (int i = 0; unbreaking > 0 && i < amount; i++) if (random.m_188503_(unbreaking + 1) > 0 && !(item instanceof ArmorItem && random.m_188501_() < 0.6F)) kept++;
      amount -= kept;
      if (amount <= 0) return false;
    }
    int d = m_41773_() + amount; m_41721_(d);
    return d >= m_41776_();
  }
  /**
   * Unlike the game with Forge, no damageItem hook adjusts the amount, and no item-broken stat is
   * awarded when the stack breaks.
   */
  public <T extends LivingEntity> void m_41622_(int amount, T e, Consumer<T> broken) {
    if (e.m_9236_().f_46443_ || (e instanceof Player p && p.m_150110_().f_35937_) || !m_41763_()) return;
    if (m_220157_(amount, e.m_217043_(), e instanceof ServerPlayer sp ? sp : null)) { broken.accept(e); m_41774_(1); m_41721_(0); }
  }
  public void m_41663_(Enchantment e, int level) {
    CompoundTag t = m_41784_(); if (!t.m_128425_("Enchantments", 9)) t.m_128365_("Enchantments", new ListTag());
    t.m_128437_("Enchantments", 10).add(EnchantmentHelper.m_182443_(EnchantmentHelper.m_182432_(e), level));
  }
  public boolean m_41793_() { return tag != null && tag.m_128425_("Enchantments", 9) && !tag.m_128437_("Enchantments", 10).isEmpty(); }
  public ListTag m_41785_() { return tag != null ? tag.m_128437_("Enchantments", 10) : new ListTag(); }
  public boolean m_41792_() { return m_41720_().m_8120_(this) && !m_41793_(); }
  public int getEnchantmentLevel(Enchantment e) { return EnchantmentHelper.m_44843_(e, this); }
  public Map<Enchantment, Integer> getAllEnchantments() { return EnchantmentHelper.m_44831_(this); }
  public boolean m_41790_() { return m_41720_().m_5812_(this); }
  public Rarity m_41791_() { return m_41720_().m_41460_(this); }
  public int m_41610_() { return tag != null && tag.m_128425_("RepairCost", 3) ? tag.m_128451_("RepairCost") : 0; }
  public void m_41742_(int c) { if (c > 0) m_41784_().m_128405_("RepairCost", c); else m_41749_("RepairCost"); }
  public String m_41778_() { return m_41720_().m_5671_(this); }
  public Component m_41786_() {
    CompoundTag d = m_41737_("display");
    // A Name that fails to parse is left in the tag here, while the game removes it.
    if (d != null && d.m_128425_("Name", 8)) { try { Component c = Component.Serializer.m_130701_(d.m_128461_("Name")); if (c != null) return c; } catch (Exception ignored) {} }
    return m_41720_().m_7626_(this);
  }
  public ItemStack m_41714_(Component name) {
    CompoundTag d = m_41698_("display");
    if (name != null) d.m_128359_("Name", Component.Serializer.m_130703_(name)); else d.m_128473_("Name");
    return this;
  }
  public void m_41787_() { CompoundTag d = m_41737_("display"); if (d != null) { d.m_128473_("Name"); if (d.m_128456_()) m_41749_("display"); } }
  public boolean m_41788_() { CompoundTag d = m_41737_("display"); return d != null && d.m_128425_("Name", 8); }
  /**
   * Only brackets are added; the game also italicises custom names, applies the rarity colour and
   * attaches an item hover event.
   */
  public Component m_41611_() { return Component.m_237113_("[").m_7220_(m_41786_()).m_130946_("]"); }
  public List<Component> m_41651_(Player p, TooltipFlag flag) {
    List<Component> l = new ArrayList<>(); l.add(m_41786_());
    m_41720_().m_7373_(this, p == null ? null : p.m_9236_(), l, flag);
    EnchantmentHelper.m_44831_(this).forEach((e, lv) -> l.add(e.m_44700_(lv)));
    net.minecraftforge.event.ForgeEventFactory.onItemTooltip(this, p, l, flag);
    return l;
  }
  /**
   * Unlike Forge, the result is not passed through the item attribute modifier event.
   */
  public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
    if (tag != null && tag.m_128425_("AttributeModifiers", 9)) {
      Multimap<Attribute, AttributeModifier> m = HashMultimap.create();
      for (Tag x : tag.m_128437_("AttributeModifiers", 10)) { CompoundTag c = (CompoundTag) x;
        if (c.m_128441_("Slot") && !c.m_128461_("Slot").equals(slot.m_20753_())) continue;
        Attribute a = BuiltInRegistries.f_256951_.m_7745_(ResourceLocation.m_135820_(c.m_128461_("AttributeName")));
        AttributeModifier mod = AttributeModifier.m_22212_(c); if (a != null && mod != null) m.put(a, mod); }
      return m;
    }
    return m_41720_().getAttributeModifiers(slot, this);
  }
  public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot) { return m_41638_(slot); }
  public void m_41643_(Attribute a, AttributeModifier mod, EquipmentSlot slot) {
    CompoundTag t = m_41784_(); if (!t.m_128425_("AttributeModifiers", 9)) t.m_128365_("AttributeModifiers", new ListTag());
    CompoundTag c = mod.m_22219_(); c.m_128359_("AttributeName", BuiltInRegistries.f_256951_.m_7981_(a).toString());
    if (slot != null) c.m_128359_("Slot", slot.m_20753_());
    t.m_128437_("AttributeModifiers", 10).add(c);
  }
  public float m_41691_(BlockState s) { return m_41720_().m_8102_(this, s); }
  public boolean m_41735_(BlockState s) { return m_41720_().m_8096_(s); }
  public boolean m_41614_() { return m_41720_().m_41472_(); }
  public FoodProperties getFoodProperties(LivingEntity e) { return m_41720_().getFoodProperties(this, e); }
  public boolean canPerformAction(net.minecraftforge.common.ToolAction a) { return m_41720_().canPerformAction(this, a); }
  public boolean m_41781_() { return m_150930_(Items.f_42717_); }
  public EquipmentSlot getEquipmentSlot() { return m_41720_().getEquipmentSlot(this); }
  public boolean onBlockStartBreak(BlockPos pos, Player p) { return !m_41619_() && m_41720_().onBlockStartBreak(this, pos, p); }
  public boolean doesSneakBypassUse(net.minecraft.world.level.LevelReader l, BlockPos pos, Player p) { return m_41619_() || m_41720_().doesSneakBypassUse(this, l, pos, p); }
  public net.minecraft.world.phys.AABB getSweepHitBox(Player p, Entity target) { return m_41720_().getSweepHitBox(this, p, target); }
  public boolean canDisableShield(ItemStack shield, LivingEntity e, LivingEntity attacker) { return m_41720_().canDisableShield(this, shield, e, attacker); }
  public boolean isBookEnchantable(ItemStack book) { return m_41720_().isBookEnchantable(this, book); }
  public int m_41779_() { return m_41720_().m_8105_(this); }
  public UseAnim m_41780_() { return m_41720_().m_6164_(this); }
  public InteractionResult m_41661_(UseOnContext ctx) {
    Player p = ctx.m_43723_();
    InteractionResult r = m_41720_().m_6225_(ctx);
    if (p != null && r.m_19077_()) p.m_36246_(net.minecraft.stats.Stats.f_12982_.m_12902_(m_41720_()));
    return r;
  }
  public InteractionResult onItemUseFirst(UseOnContext ctx) { return m_41720_().onItemUseFirst(this, ctx); }
  public InteractionResultHolder<ItemStack> m_41682_(Level level, Player p, InteractionHand hand) { return m_41720_().m_7203_(level, p, hand); }
  public ItemStack m_41671_(Level level, LivingEntity e) { ItemStack s = m_41777_(); ItemStack r = m_41720_().m_5922_(this, level, e); if (e instanceof Player p) p.m_36246_(net.minecraft.stats.Stats.f_12982_.m_12902_(s.m_41720_())); return r; }
  public void m_41674_(Level level, LivingEntity e, int left) { m_41720_().m_5551_(this, level, e, left); }
  public void m_41731_(Level level, LivingEntity e, int left) { m_41720_().m_5929_(level, e, this, left); }
  public InteractionResult m_41647_(Player p, LivingEntity target, InteractionHand hand) { return m_41720_().m_6880_(this, p, target, hand); }
  public void m_41640_(LivingEntity target, Player attacker) { if (m_41720_().m_7579_(this, target, attacker)) attacker.m_36246_(net.minecraft.stats.Stats.f_12982_.m_12902_(m_41720_())); }
  /**
   * The item's return value is ignored, so unlike the game no item-used stat is awarded after a
   * counted block break.
   */
  public void m_41686_(Level level, BlockState s, BlockPos pos, Player p) { m_41720_().m_6813_(this, level, s, pos, p); }
  public void m_41666_(Level level, Entity e, int slot, boolean selected) { if (popTime > 0) popTime--; if (!m_41619_()) m_41720_().m_6883_(this, level, e, slot, selected); }
  /**
   * The count is ignored and, unlike the game, no crafted-item stat is awarded.
   */
  public void m_41678_(Level level, Player p, int n) { m_41720_().m_7836_(this, level, p); }
  public static boolean m_41728_(ItemStack a, ItemStack b) { if (a == b) return true; return a.m_41613_() == b.m_41613_() && m_150942_(a, b); }
  public static boolean m_41656_(ItemStack a, ItemStack b) { return a.m_150930_(b.m_41720_()); }
  public static boolean m_150942_(ItemStack a, ItemStack b) { return a.m_150930_(b.m_41720_()) && (a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag)); }
  public static boolean m_41746_(ItemStack a, ItemStack b) { return Objects.equals(a.tag, b.tag); }
  public String toString() { return m_41613_() + " " + m_41720_(); }
}
