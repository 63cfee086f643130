// Stand-in for Minecraft's ThrowableItemProjectile: a thrown projectile that carries and shows an item.
package net.minecraft.world.entity.projectile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
public abstract class ThrowableItemProjectile extends ThrowableProjectile implements ItemSupplier {
    private static final EntityDataAccessor<ItemStack> f_37429_ = SynchedEntityData.m_135353_(ThrowableItemProjectile.class, EntityDataSerializers.f_135033_);
    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) { super(type, level); }
    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, double x, double y, double z, Level level) { super(type, x, y, z, level); }
    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity shooter, Level level) { super(type, shooter, level); }
    public void m_37446_(ItemStack s) { if (!s.m_150930_(m_7881_()) || s.m_41782_()) m_20088_().m_135381_(f_37429_, s.m_255036_(1)); }
    protected abstract Item m_7881_();
    protected ItemStack m_37454_() { return m_20088_().m_135370_(f_37429_); }
    @Override public ItemStack m_7846_() { ItemStack s = m_37454_(); return s.m_41619_() ? new ItemStack(m_7881_()) : s; }
    @Override protected void m_8097_() { m_20088_().m_135372_(f_37429_, ItemStack.f_41583_); }
    @Override protected void m_7380_(CompoundTag t) { super.m_7380_(t); ItemStack s = m_37454_(); if (!s.m_41619_()) t.m_128365_("Item", s.m_41739_(new CompoundTag())); }
    @Override protected void m_7378_(CompoundTag t) { super.m_7378_(t); if (t.m_128441_("Item")) m_37446_(ItemStack.m_41712_(t.m_128469_("Item"))); }
}
