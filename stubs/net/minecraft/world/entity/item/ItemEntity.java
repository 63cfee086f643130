// Stand-in for Minecraft's ItemEntity: a dropped stack, named after its item, that falls, ages out after its lifespan and is picked up by players once its delay is over.
package net.minecraft.world.entity.item;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
/**
 * Items here do not merge with nearby stacks, float in water or take damage, unlike Minecraft's
 * item entity.
 */
public class ItemEntity extends Entity {
    private static final EntityDataAccessor<ItemStack> f_31983_ = SynchedEntityData.m_135353_(ItemEntity.class, EntityDataSerializers.f_135033_);
    private int f_31985_, f_31986_;
    @Nullable private UUID f_31988_, f_265881_;
    public int lifespan = 6000;
    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack s) { this(level, x, y, z, s, level.f_46441_.m_188500_() * 0.2 - 0.1, 0.2, level.f_46441_.m_188500_() * 0.2 - 0.1); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack s, double dx, double dy, double dz) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z); m_20334_(dx, dy, dz); m_32045_(s);
    }
    @Override public Component m_7755_() { Component c = m_7770_(); return c != null ? c : Component.m_237115_(m_32055_().m_41778_()); }
    @Override protected void m_8097_() { m_20088_().m_135372_(f_31983_, ItemStack.f_41583_); }
    public ItemStack m_32055_() { return m_20088_().m_135370_(f_31983_); }
    public void m_32045_(ItemStack s) { m_20088_().m_135381_(f_31983_, s); }
    @Override public void m_8119_() {
        if (m_32055_().m_41619_()) { m_146870_(); return; }
        super.m_8119_();
        if (f_31986_ > 0 && f_31986_ != 32767) --f_31986_;
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
        m_6478_(MoverType.SELF, m_20184_());
        // Ground friction is fixed at 0.6 here, while Minecraft takes the friction of the block
        // underneath, so ice and stone slow items alike.
        float f = m_20096_() ? 0.6F * 0.98F : 0.98F;
        m_20256_(m_20184_().m_82542_(f, 0.98, f));
        if (m_20096_() && m_20184_().f_82480_ < 0.0) m_20256_(m_20184_().m_82542_(1.0, -0.5, 1.0));
        if (f_31985_ != -32768) ++f_31985_;
        if (!m_9236_().f_46443_ && f_31985_ >= lifespan) m_146870_();
    }
    /**
     * Unlike Minecraft, a pickup awards no picked-up statistic here.
     */
    @Override public void m_6123_(Player p) {
        if (m_9236_().f_46443_ || f_31986_ > 0 || f_265881_ != null && !f_265881_.equals(p.m_20148_())) return;
        ItemStack s = m_32055_();
        int n = s.m_41613_();
        if (p.m_150109_().m_36054_(s)) { p.m_7938_(this, n); if (s.m_41619_()) m_146870_(); }
    }
    public void m_32052_(@Nullable UUID u) { f_31988_ = u; }
    public void m_32060_() { f_31986_ = 10; }
    public void m_32061_() { f_31986_ = 0; }
    public void m_32062_() { f_31986_ = 32767; }
    public void m_32010_(int d) { f_31986_ = d; }
    public boolean m_32063_() { return f_31986_ > 0; }
    public int m_32059_() { return f_31985_; }
    @Override public boolean m_6097_() { return false; }
    /**
     * No Health tag is written, unlike Minecraft.
     */
    @Override protected void m_7380_(CompoundTag t) {
        t.m_128376_("Age", (short) f_31985_); t.m_128376_("PickupDelay", (short) f_31986_); t.m_128405_("Lifespan", lifespan);
        if (f_31988_ != null) t.m_128362_("Thrower", f_31988_);
        if (f_265881_ != null) t.m_128362_("Owner", f_265881_);
        if (!m_32055_().m_41619_()) t.m_128365_("Item", m_32055_().m_41739_(new CompoundTag()));
    }
    @Override protected void m_7378_(CompoundTag t) {
        f_31985_ = t.m_128448_("Age");
        if (t.m_128441_("PickupDelay")) f_31986_ = t.m_128448_("PickupDelay");
        if (t.m_128441_("Lifespan")) lifespan = t.m_128451_("Lifespan");
        if (t.m_128403_("Thrower")) f_31988_ = t.m_128342_("Thrower");
        if (t.m_128403_("Owner")) f_265881_ = t.m_128342_("Owner");
        m_32045_(ItemStack.m_41712_(t.m_128469_("Item")));
        if (m_32055_().m_41619_()) m_146870_();
    }
}
