// Stand-in for Minecraft's ArmorItem: armour, toughness and knockback resistance for its slot; worn on use.
package net.minecraft.world.item;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.UUID;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
public class ArmorItem extends Item implements Equipable {
  /**
   * Indexed by Type ordinal, so the first ID goes to HELMET; Minecraft assigns these same IDs by
   * type in reverse order, the first to BOOTS.
   */
  private static final UUID[] IDS = {UUID.fromString("845DB27C-C624-495F-8C9F-6020A9A58B6B"), UUID.fromString("D8499B04-0E66-4726-AB29-64469D734E0D"), UUID.fromString("9F3D476D-C118-4544-8365-64846904B48E"), UUID.fromString("2AD3F246-FEE1-4E67-B886-69FD380BB150")};
  protected final ArmorItem.Type f_265916_; private final int defense; private final float toughness; protected final float f_40360_; protected final ArmorMaterial f_40357_;
  private final Multimap<Attribute, AttributeModifier> mods;
  /**
   * Minecraft's constructor also registers a dispenser behaviour that equips the armour; this one
   * does not.
   */
  public ArmorItem(ArmorMaterial m, ArmorItem.Type t, Properties p) {
    super(p.m_41499_(m.m_266425_(t))); f_40357_ = m; f_265916_ = t; defense = m.m_7366_(t); toughness = m.m_6651_(); f_40360_ = m.m_6649_();
    UUID id = IDS[t.ordinal()];
    ImmutableMultimap.Builder<Attribute, AttributeModifier> b = ImmutableMultimap.builder();
    b.put(Attributes.f_22284_, new AttributeModifier(id, "Armor modifier", defense, AttributeModifier.Operation.ADDITION));
    b.put(Attributes.f_22285_, new AttributeModifier(id, "Armor toughness", toughness, AttributeModifier.Operation.ADDITION));
    if (f_40360_ > 0) b.put(Attributes.f_22278_, new AttributeModifier(id, "Armor knockback resistance", f_40360_, AttributeModifier.Operation.ADDITION));
    mods = b.build();
  }
  public ArmorItem.Type m_266204_() { return f_265916_; }
  public EquipmentSlot m_40402_() { return f_265916_.m_266308_(); }
  public ArmorMaterial m_40401_() { return f_40357_; }
  public int m_40404_() { return defense; }
  public float m_40405_() { return toughness; }
  public int m_6473_() { return f_40357_.m_6646_(); }
  public boolean m_6832_(ItemStack s, ItemStack r) { return f_40357_.m_6230_().test(r) || super.m_6832_(s, r); }
  public InteractionResultHolder<ItemStack> m_7203_(Level level, Player p, InteractionHand hand) { return m_269277_(this, level, p, hand); }
  public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) { return slot == m_40402_() ? mods : super.m_7167_(slot); }
  public enum Type {
    HELMET(EquipmentSlot.HEAD, "helmet"), CHESTPLATE(EquipmentSlot.CHEST, "chestplate"), LEGGINGS(EquipmentSlot.LEGS, "leggings"), BOOTS(EquipmentSlot.FEET, "boots");
    private final EquipmentSlot slot; private final String name;
    Type(EquipmentSlot slot, String name) { this.slot = slot; this.name = name; }
    public EquipmentSlot m_266308_() { return slot; }
    public String m_266355_() { return name; }
  }
}
