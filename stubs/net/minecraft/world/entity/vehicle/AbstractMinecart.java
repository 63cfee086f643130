// Stand-in for Minecraft's AbstractMinecart: a cart entity that falls, can be ridden and is broken by hits as vanilla; no rail physics in the stand-in.
package net.minecraft.world.entity.vehicle;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
public abstract class AbstractMinecart extends Entity {
    private int hurtTime, hurtDir = 1; private float damage;
    protected AbstractMinecart(EntityType<?> type, Level level) { super(type, level); }
    protected AbstractMinecart(EntityType<?> type, Level level, double x, double y, double z) { this(type, level); m_6034_(x, y, z); f_19854_ = x; f_19855_ = y; f_19856_ = z; }
    @Override protected void m_8097_() {}
    @Override public boolean m_6087_() { return !m_213877_(); }
    public void m_38109_(float d) { damage = d; }
    public float m_38169_() { return damage; }
    public void m_38154_(int t) { hurtTime = t; }
    public int m_38176_() { return hurtTime; }
    public void m_38160_(int d) { hurtDir = d; }
    public int m_38177_() { return hurtDir; }
    protected abstract Item m_213728_();
    @Override public boolean m_6469_(DamageSource s, float amount) {
        if (m_9236_().m_5776_() || m_213877_()) return true;
        if (m_6673_(s)) return false;
        m_38160_(-m_38177_()); m_38154_(10); m_5834_(); m_38109_(m_38169_() + amount * 10.0F); m_146852_(GameEvent.f_223706_, s.m_7639_());
        boolean creative = s.m_7639_() instanceof Player p && p.m_150110_().f_35937_;
        if (creative || m_38169_() > 40.0F) { m_20153_(); if (creative && !m_8077_()) m_146870_(); else m_7617_(s); }
        return true;
    }
    public void m_7617_(DamageSource s) {
        m_6074_();
        if (m_9236_().m_46469_().m_46207_(GameRules.f_46137_)) { ItemStack st = new ItemStack(m_213728_()); if (m_8077_()) st.m_41714_(m_7770_()); m_19983_(st); }
    }
    @Override public void m_8119_() {
        if (hurtTime > 0) --hurtTime; if (damage > 0.0F) m_38109_(damage - 1.0F);
        super.m_8119_();
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
        m_6478_(MoverType.SELF, m_20184_());
        // Off the ground this keeps 0.98 of the speed per tick; Minecraft's off-rail cart keeps
        // 0.95 and is capped at its maximum speed.
        m_20256_(m_20184_().m_82490_(m_20096_() ? 0.5 : 0.98));
    }
    /**
     * Nothing is saved here; Minecraft stores a custom display block in the cart's tags.
     */
    @Override protected void m_7378_(CompoundTag t) {}
    @Override protected void m_7380_(CompoundTag t) {}
}
