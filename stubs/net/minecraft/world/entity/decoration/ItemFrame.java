// Stand-in for Minecraft's ItemFrame: a hanging frame holding one item and its rotation.
package net.minecraft.world.entity.decoration;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
public class ItemFrame extends HangingEntity {
    private static final EntityDataAccessor<ItemStack> f_31754_ = SynchedEntityData.m_135353_(ItemFrame.class, EntityDataSerializers.f_135033_);
    /**
     * A plain field rather than synched data as in Minecraft, so clients do not see the rotation.
     */
    private int rotation;
    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) { super(type, level); }
    public ItemFrame(Level level, BlockPos pos, Direction d) { super(EntityType.f_20462_, level, pos); m_6022_(d); }
    @Override protected void m_8097_() { m_20088_().m_135372_(f_31754_, ItemStack.f_41583_); }
    public ItemStack m_31822_() { return m_20088_().m_135370_(f_31754_); }
    public void m_31805_(ItemStack s) { m_31789_(s, true); }
    /**
     * The update flag is ignored; Minecraft uses it to notify neighbouring blocks of the changed
     * comparator signal.
     */
    public void m_31789_(ItemStack s, boolean update) { s = s.m_41777_(); if (!s.m_41619_()) s.m_41764_(1); m_20088_().m_135381_(f_31754_, s); }
    @Override public void m_7380_(CompoundTag t) { super.m_7380_(t); if (!m_31822_().m_41619_()) t.m_128365_("Item", m_31822_().m_41739_(new CompoundTag())); t.m_128344_("ItemRotation", (byte) rotation); }
    @Override public void m_7378_(CompoundTag t) { super.m_7378_(t); if (t.m_128441_("Item")) m_31789_(ItemStack.m_41712_(t.m_128469_("Item")), false); rotation = t.m_128445_("ItemRotation"); }
}
