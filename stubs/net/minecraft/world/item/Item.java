// Stand-in for Minecraft's Item: properties, registry id, and the use hooks the player's hands call.
package net.minecraft.world.item;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.*;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
public class Item implements ItemLike {
  public static final Map<Block, Item> f_41373_ = new HashMap<>();
  protected static final UUID f_41374_ = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
  protected static final UUID f_41375_ = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
  private final int maxStack, maxDamage; private Rarity f_41369_; private final FoodProperties food;
  private final Item remainder; private final boolean fireResistant; protected final boolean canRepair;
  private String descriptionId;
  /**
   * Unlike Forge's Item, the constructor never calls initializeClient, so overrides of it do not
   * run here.
   */
  public Item(Properties p) { maxStack = p.maxStack; maxDamage = p.maxDamage; f_41369_ = p.rarity; food = p.food; remainder = p.remainder; fireResistant = p.fireResistant; canRepair = p.canRepair; }
  public static Item m_41439_(Block b) { return f_41373_.getOrDefault(b, Items.f_41852_); }
  public Item m_5456_() { return this; }
  /**
   * Looks the holder up on each call and throws for an unregistered item, whereas the game keeps
   * one holder created when the item is built.
   */
  public Holder.Reference<Item> m_204114_() { return BuiltInRegistries.f_257033_.m_246971_(BuiltInRegistries.f_257033_.m_7854_(this).orElseThrow()); }
  public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
    ItemStack s = player.m_21120_(hand);
    if (m_41472_()) { FoodProperties f = m_41473_(); if (player.m_36391_(f.m_38747_())) { player.m_6672_(hand); return InteractionResultHolder.m_19096_(s); } return InteractionResultHolder.m_19100_(s); }
    return InteractionResultHolder.m_19098_(s);
  }
  public InteractionResult m_6225_(UseOnContext ctx) { return InteractionResult.PASS; }
  public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity e) { return m_41472_() ? e.m_5584_(level, stack) : stack; }
  public void m_5551_(ItemStack stack, Level level, LivingEntity e, int timeLeft) {}
  public void m_5929_(Level level, LivingEntity e, ItemStack stack, int remaining) {}
  public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }
  public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }
  public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity e) { return false; }
  public void m_6883_(ItemStack stack, Level level, Entity e, int slot, boolean selected) {}
  public void m_7836_(ItemStack stack, Level level, Player player) {}
  public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {}
  public int m_8105_(ItemStack stack) { return m_41472_() ? (m_41473_().m_38748_() ? 16 : 32) : 0; }
  public UseAnim m_6164_(ItemStack stack) { return m_41472_() ? UseAnim.EAT : UseAnim.NONE; }
  public boolean m_5812_(ItemStack stack) { return stack.m_41793_(); }
  public boolean m_8120_(ItemStack stack) { return m_41459_() == 1 && m_41465_(); }
  public int m_6473_() { return 0; }
  public boolean m_6832_(ItemStack stack, ItemStack repair) { return false; }
  public boolean m_8096_(BlockState state) { return false; }
  public float m_8102_(ItemStack stack, BlockState state) { return 1.0F; }
  public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) { return ImmutableMultimap.of(); }
  public ItemStack m_7968_() { return new ItemStack(this); }
  public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5671_(stack)); }
  public Component m_41466_() { return Component.m_237115_(m_5524_()); }
  protected String m_41467_() {
    if (descriptionId == null) { ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this); descriptionId = "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.'); }
    return descriptionId;
  }
  public String m_5524_() { return m_41467_(); }
  public String m_5671_(ItemStack stack) { return m_5524_(); }
  public Rarity m_41460_(ItemStack stack) {
    Rarity r = f_41369_; if (!stack.m_41793_()) return r;
    return r == Rarity.COMMON || r == Rarity.UNCOMMON ? Rarity.RARE : r == Rarity.RARE ? Rarity.EPIC : r;
  }
  public final int m_41459_() { return maxStack; }
  public final int m_41462_() { return maxDamage; }
  public boolean m_41465_() { return maxDamage > 0; }
  public boolean m_41472_() { return food != null; }
  public FoodProperties m_41473_() { return food; }
  public boolean m_41475_() { return fireResistant; }
  public final Item m_41469_() { return remainder; }
  public boolean m_41470_() { return remainder != null; }
  public String toString() { ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this); return id == null ? super.toString() : id.m_135815_(); }
  // Forge's additions (IForgeItem and patched members)
  public void initializeClient(Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {}
  public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext ctx) { return InteractionResult.PASS; }
  public boolean isBookEnchantable(ItemStack stack, ItemStack book) { return true; }
  public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment e) { return e.f_44672_.m_7454_(stack.m_41720_()); }
  public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) { return !oldStack.equals(newStack); }
  public int getMaxDamage(ItemStack stack) { return maxDamage; }
  /**
   * Unlike Forge, which gives 0 for a stack without a tag, this adds an empty tag to such a stack
   * before reading.
   */
  public int getDamage(ItemStack stack) { return stack.m_41784_().m_128451_("Damage"); }
  public void setDamage(ItemStack stack, int d) { stack.m_41784_().m_128405_("Damage", Math.max(0, d)); }
  public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) { return m_7167_(slot); }
  public EquipmentSlot getEquipmentSlot(ItemStack stack) { return null; }
  public boolean onBlockStartBreak(ItemStack stack, BlockPos pos, Player p) { return false; }
  public boolean doesSneakBypassUse(ItemStack stack, net.minecraft.world.level.LevelReader l, BlockPos pos, Player p) { return false; }
  public net.minecraft.world.phys.AABB getSweepHitBox(ItemStack stack, Player p, Entity target) { return target.m_20191_().m_82377_(1.0, 0.25, 1.0); }
  /**
   * Forge asks canPerformAction for the shield-disabling axe action instead; here only AxeItem
   * subclasses qualify, whatever their tool actions.
   */
  public boolean canDisableShield(ItemStack stack, ItemStack shield, LivingEntity e, LivingEntity attacker) { return this instanceof AxeItem; }
  public int getMaxStackSize(ItemStack stack) { return maxStack; }
  public FoodProperties getFoodProperties(ItemStack stack, LivingEntity e) { return food; }
  public boolean canPerformAction(ItemStack stack, net.minecraftforge.common.ToolAction action) { return false; }
  public boolean isDamageable(ItemStack stack) { return m_41465_(); }
  public boolean hasCraftingRemainingItem(ItemStack stack) { return m_41470_(); }
  public ItemStack getCraftingRemainingItem(ItemStack stack) { return m_41470_() ? new ItemStack(remainder) : ItemStack.f_41583_; }
  public boolean onEntitySwing(ItemStack stack, LivingEntity e) { return false; }
  public boolean isRepairable(ItemStack stack) { return canRepair && isDamageable(stack); }
  public static class Properties {
    int maxStack = 64, maxDamage; Rarity rarity = Rarity.COMMON; FoodProperties food; Item remainder; boolean fireResistant, canRepair = true;
    public Properties m_41489_(FoodProperties f) { food = f; return this; }
    public Properties m_41487_(int n) { if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack."); maxStack = n; return this; }
    public Properties m_41499_(int d) { return maxDamage == 0 ? m_41503_(d) : this; }
    public Properties m_41503_(int d) { maxDamage = d; maxStack = 1; return this; }
    public Properties m_41495_(Item i) { remainder = i; return this; }
    public Properties m_41497_(Rarity r) { rarity = r; return this; }
    public Properties m_41486_() { fireResistant = true; return this; }
    public Properties setNoRepair() { canRepair = false; return this; }
  }
}
