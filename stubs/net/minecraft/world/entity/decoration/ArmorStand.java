// Stand-in for Minecraft's ArmorStand: a still living entity wearing equipment in its hand and armour slots; no poses.
package net.minecraft.world.entity.decoration;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
/**
 * Equipment and flags are not written to or read from saved data here, unlike Minecraft's stand.
 */
public class ArmorStand extends LivingEntity {
    private final NonNullList<ItemStack> hands = NonNullList.m_122780_(2, ItemStack.f_41583_), armor = NonNullList.m_122780_(4, ItemStack.f_41583_);
    private boolean marker;
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }
    public ArmorStand(Level level, double x, double y, double z) { this(EntityType.f_20529_, level); m_6034_(x, y, z); }
    @Override public Iterable<ItemStack> m_6167_() { return hands; }
    @Override public Iterable<ItemStack> m_6168_() { return armor; }
    @Override public ItemStack m_6844_(EquipmentSlot s) { return s.m_20743_() == EquipmentSlot.Type.HAND ? hands.get(s.m_20749_()) : armor.get(s.m_20749_()); }
    @Override public void m_8061_(EquipmentSlot s, ItemStack i) { if (s.m_20743_() == EquipmentSlot.Type.HAND) hands.set(s.m_20749_(), i); else armor.set(s.m_20749_(), i); }
    @Override public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    @Override public boolean m_6094_() { return false; }
    public boolean m_31677_() { return marker; }
}
