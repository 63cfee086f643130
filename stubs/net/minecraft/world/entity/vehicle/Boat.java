// Stand-in for Minecraft's Boat: a rideable entity that floats on water and falls elsewhere, broken by hits as vanilla; no paddling in the stand-in.
package net.minecraft.world.entity.vehicle;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
public class Boat extends Entity {
    private int hurtTime, hurtDir = 1; private float damage;
    public Boat(EntityType<? extends Boat> type, Level level) { super(type, level); }
    public Boat(Level level, double x, double y, double z) { this(EntityType.f_20552_, level); m_6034_(x, y, z); f_19854_ = x; f_19855_ = y; f_19856_ = z; }
    @Override protected void m_8097_() {}
    @Override public boolean m_6087_() { return !m_213877_(); }
    public void m_38311_(float d) { damage = d; }
    public float m_38384_() { return damage; }
    public void m_38354_(int t) { hurtTime = t; }
    public int m_38385_() { return hurtTime; }
    public void m_38362_(int d) { hurtDir = d; }
    public int m_38386_() { return hurtDir; }
    /**
     * One fixed item is dropped for every boat here; Minecraft picks the drop by the boat's wood
     * type.
     */
    public Item m_38369_() { return Items.f_42453_; }
    @Override public boolean m_6469_(DamageSource s, float amount) {
        if (m_6673_(s)) return false;
        if (m_9236_().m_5776_() || m_213877_()) return true;
        m_38362_(-m_38386_()); m_38354_(10); m_38311_(m_38384_() + amount * 10.0F); m_5834_(); m_146852_(GameEvent.f_223706_, s.m_7639_());
        boolean creative = s.m_7639_() instanceof Player p && p.m_150110_().f_35937_;
        if (creative || m_38384_() > 40.0F) { if (!creative && m_9236_().m_46469_().m_46207_(GameRules.f_46137_)) m_19998_(m_38369_()); m_146870_(); }
        return true;
    }
    @Override public void m_8119_() {
        if (hurtTime > 0) --hurtTime; if (damage > 0.0F) m_38311_(damage - 1.0F);
        super.m_8119_();
        // Water gives a flat 0.01 lift here; Minecraft computes buoyancy from the boat's water
        // level.
        m_20256_(m_20184_().m_82520_(0.0, m_20069_() ? 0.01 : -0.04, 0.0));
        m_6478_(MoverType.SELF, m_20184_());
        m_20256_(m_20184_().m_82490_(0.9));
    }
    @Override protected void m_7378_(CompoundTag t) {}
    @Override protected void m_7380_(CompoundTag t) {}
}
