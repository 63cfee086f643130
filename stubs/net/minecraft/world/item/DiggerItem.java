// Stand-in for Minecraft's DiggerItem: a tool fast on the blocks of its tag, with attack modifiers.
package net.minecraft.world.item;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.*;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
public class DiggerItem extends TieredItem {
  private final TagKey<Block> blocks; protected final float f_40980_; private final float attackDamage; private final Multimap<Attribute, AttributeModifier> mods;
  public DiggerItem(float damage, float speed, Tier tier, TagKey<Block> blocks, Properties p) {
    super(tier, p); this.blocks = blocks; f_40980_ = tier.m_6624_(); attackDamage = damage + tier.m_6631_();
    mods = ImmutableMultimap.of(Attributes.f_22281_, new AttributeModifier(f_41374_, "Tool modifier", attackDamage, AttributeModifier.Operation.ADDITION),
        Attributes.f_22283_, new AttributeModifier(f_41375_, "Tool modifier", speed, AttributeModifier.Operation.ADDITION));
  }
  public float m_8102_(ItemStack s, BlockState st) { return st.m_204336_(blocks) ? f_40980_ : 1.0F; }
  public boolean m_7579_(ItemStack s, LivingEntity target, LivingEntity attacker) { s.m_41622_(2, attacker, e -> e.m_21166_(EquipmentSlot.MAINHAND)); return true; }
  public boolean m_6813_(ItemStack s, Level level, BlockState st, BlockPos pos, LivingEntity e) { if (!level.f_46443_ && st.m_60800_(level, pos) != 0.0F) s.m_41622_(1, e, x -> x.m_21166_(EquipmentSlot.MAINHAND)); return true; }
  public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) { return slot == EquipmentSlot.MAINHAND ? mods : super.m_7167_(slot); }
  public float m_41008_() { return attackDamage; }
  /**
   * Unlike Forge's DiggerItem, this never consults the tier sorting registry. Only the tier level,
   * checked against the three block tags below, and then this tool's tag decide.
   */
  public boolean m_8096_(BlockState st) {
    int i = m_43314_().m_6604_();
    if (i < 3 && st.m_204336_(net.minecraft.tags.BlockTags.f_144284_) || i < 2 && st.m_204336_(net.minecraft.tags.BlockTags.f_144285_) || i < 1 && st.m_204336_(net.minecraft.tags.BlockTags.f_144286_)) return false;
    return st.m_204336_(blocks);
  }
}
