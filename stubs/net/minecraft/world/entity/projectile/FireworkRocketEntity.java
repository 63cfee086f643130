// Stand-in for Minecraft's FireworkRocketEntity: rises for its lifetime and bursts (no explosion damage in the stand-in).
package net.minecraft.world.entity.projectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
public class FireworkRocketEntity extends Projectile implements ItemSupplier {
    /**
     * The lifetime is fixed at 30 ticks here, while Minecraft derives it from flight power plus
     * randomness.
     */
    private int f_37019_, f_37020_ = 30;
    private boolean angled;
    public boolean m_37079_() { return angled; }
    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) { super(type, level); }
    @Override protected void m_8097_() {}
    @Override public void m_8119_() {
        super.m_8119_();
        m_20256_(m_20184_().m_82542_(1.15, 1.0, 1.15).m_82520_(0.0, 0.04, 0.0));
        m_6034_(m_20185_() + m_20184_().f_82479_, m_20186_() + m_20184_().f_82480_, m_20189_() + m_20184_().f_82481_);
        if (!m_9236_().f_46443_ && ++f_37019_ > f_37020_) { m_9236_().m_7605_(this, (byte) 17); m_146870_(); }
    }
    @Override public ItemStack m_7846_() { return new ItemStack(Items.f_42688_); }
}
