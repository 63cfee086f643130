// Stand-in for Minecraft's SwordItem: attack damage and speed modifiers, cobweb speed, durability per hit.
package net.minecraft.world.item;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.*;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
public class SwordItem extends TieredItem {
  private final float attackDamage; private final Multimap<Attribute, AttributeModifier> mods;
  public SwordItem(Tier tier, int damage, float speed, Properties p) {
    super(tier, p); attackDamage = damage + tier.m_6631_();
    mods = ImmutableMultimap.of(Attributes.f_22281_, new AttributeModifier(f_41374_, "Weapon modifier", attackDamage, AttributeModifier.Operation.ADDITION),
        Attributes.f_22283_, new AttributeModifier(f_41375_, "Weapon modifier", speed, AttributeModifier.Operation.ADDITION));
  }
  public float m_43299_() { return attackDamage; }
  /**
   * Only cobweb gets a bonus here; Minecraft also mines plants, leaves and similar blocks at 1.5.
   */
  public float m_8102_(ItemStack s, BlockState st) { return st.m_60713_(Blocks.f_50033_) ? 15.0F : 1.0F; }
  public boolean m_7579_(ItemStack s, LivingEntity target, LivingEntity attacker) { s.m_41622_(1, attacker, e -> e.m_21166_(EquipmentSlot.MAINHAND)); return true; }
  public boolean m_6813_(ItemStack s, Level level, BlockState st, BlockPos pos, LivingEntity e) { if (st.m_60800_(level, pos) != 0.0F) s.m_41622_(2, e, x -> x.m_21166_(EquipmentSlot.MAINHAND)); return true; }
  public boolean m_8096_(BlockState st) { return st.m_60713_(Blocks.f_50033_); }
  public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) { return slot == EquipmentSlot.MAINHAND ? mods : super.m_7167_(slot); }
  public boolean canPerformAction(ItemStack s, net.minecraftforge.common.ToolAction a) { return net.minecraftforge.common.ToolActions.DEFAULT_SWORD_ACTIONS.contains(a); }
}
