// Stand-in for Minecraft's AbstractArrow: flies with drag and gravity, damages by speed × base damage (crit, knockback, piercing), sticks in blocks and can be picked up.
package net.minecraft.world.entity.projectile;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.*;
public abstract class AbstractArrow extends Projectile {
    protected boolean f_36703_;
    protected int f_36704_;
    public Pickup f_36705_ = Pickup.DISALLOWED;
    public int f_36706_;
    private double f_36698_ = 2.0;
    private int f_36699_;
    private byte pierce;
    private boolean crit, crossbow;
    @Nullable private SoundEvent f_36700_;
    @Nullable private IntOpenHashSet f_36701_;
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) { this(type, level); m_6034_(x, y, z); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_(), level);
        m_5602_(shooter);
        if (shooter instanceof Player) f_36705_ = Pickup.ALLOWED;
    }
    public void m_36740_(SoundEvent s) { f_36700_ = s; }
    /**
     * Registers no synched data, unlike Minecraft, which defines the arrow's flags and pierce
     * level here.
     */
    @Override protected void m_8097_() {}
    @Override public void m_8119_() {
        super.m_8119_();
        if (m_213877_()) return;
        if (f_36703_) {
            if (m_9236_().m_8055_(stuck).m_60795_()) f_36703_ = false;
            else { if (!m_9236_().f_46443_ && f_36705_ != Pickup.ALLOWED && ++f_36704_ >= 1200) m_146870_(); return; }
        }
        ++f_36706_;
        Vec3 from = m_20182_();
        HitResult r = ProjectileUtil.m_278158_(this, this::m_5603_);
        if (r.m_6662_() != HitResult.Type.MISS) switch (net.minecraftforge.event.ForgeEventFactory.onProjectileImpactResult(this, r)) {
            case SKIP_ENTITY -> { if (r instanceof EntityHitResult er) ignored.add(er.m_82443_().m_19879_()); else m_6532_(r); }
            case STOP_AT_CURRENT_NO_DAMAGE -> m_146870_();
            case STOP_AT_CURRENT -> { pierce = 0; m_6532_(r); }
            default -> m_6532_(r);
        }
        if (m_213877_() || f_36703_) return;
        Vec3 v = m_20184_();
        m_6034_(from.f_82479_ + v.f_82479_, from.f_82480_ + v.f_82480_, from.f_82481_ + v.f_82481_);
        m_37283_();
        float drag = m_20069_() ? 0.6F : 0.99F;
        m_20256_(v.m_82490_(drag));
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0, -0.05, 0.0));
    }
    private net.minecraft.core.BlockPos stuck = net.minecraft.core.BlockPos.f_121853_;
    private final IntOpenHashSet ignored = new IntOpenHashSet();
    @Override protected boolean m_5603_(Entity e) { return super.m_5603_(e) && (f_36701_ == null || !f_36701_.contains(e.m_19879_())) && !ignored.contains(e.m_19879_()); }
    @Override protected void m_5790_(EntityHitResult r) {
        Entity e = r.m_82443_();
        int dmg = (int) Math.ceil(Math.max(m_20184_().m_82553_() * f_36698_, 0.0));
        if (pierce > 0) { if (f_36701_ == null) f_36701_ = new IntOpenHashSet(5); if (f_36701_.size() >= pierce + 1) { m_146870_(); return; } f_36701_.add(e.m_19879_()); }
        if (crit) dmg = (int) Math.min((long) f_19796_.m_188503_(dmg / 2 + 2) + dmg, Integer.MAX_VALUE);
        Entity owner = m_19749_();
        DamageSource src = m_269291_().m_269418_(this, owner == null ? this : owner);
        if (owner instanceof LivingEntity l) l.m_21335_(e);
        // Unlike Minecraft, a burning arrow does not set the target alight here, and no hit sound
        // plays.
        if (e.m_6469_(src, (float) dmg)) {
            if (e instanceof LivingEntity l) {
                // Knockback ignores the target's knockback resistance here, which Minecraft
                // subtracts.
                if (f_36699_ > 0) { Vec3 k = m_20184_().m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(f_36699_ * 0.6); if (k.m_82556_() > 0.0) l.m_5997_(k.f_82479_, 0.1, k.f_82481_); }
                m_7761_(l);
            }
            if (pierce <= 0) m_146870_();
        } else {
            m_20256_(m_20184_().m_82490_(-0.1));
            m_146922_(m_146908_() + 180.0F);
            if (!m_9236_().f_46443_ && m_20184_().m_82556_() < 1.0E-7) { if (f_36705_ == Pickup.ALLOWED) m_19983_(m_7941_()); m_146870_(); }
        }
    }
    @Override protected void m_8060_(BlockHitResult r) {
        super.m_8060_(r);
        Vec3 d = r.m_82450_().m_82492_(m_20185_(), m_20186_(), m_20189_());
        m_20256_(d);
        Vec3 n = d.m_82541_().m_82490_(0.05);
        m_6034_(m_20185_() - n.f_82479_, m_20186_() - n.f_82480_, m_20189_() - n.f_82481_);
        stuck = r.m_82425_();
        // Unlike Minecraft, no hit sound or shake time is set here, and the crossbow flag is kept.
        f_36703_ = true; crit = false; pierce = 0; f_36701_ = null;
        // Motion is zeroed here, while Minecraft keeps the offset to the hit point as motion.
        m_20256_(Vec3.f_82478_);
    }
    protected void m_7761_(LivingEntity l) {}
    @Override public void m_6123_(Player p) {
        if (m_9236_().f_46443_ || !f_36703_ || f_36706_ <= 0) return;
        boolean ok = f_36705_ == Pickup.ALLOWED && p.m_150109_().m_36054_(m_7941_()) || f_36705_ == Pickup.CREATIVE_ONLY && p.m_150110_().f_35937_;
        if (ok) { p.m_7938_(this, 1); m_146870_(); }
    }
    protected abstract ItemStack m_7941_();
    public void m_36781_(double d) { f_36698_ = d; }
    public double m_36789_() { return f_36698_; }
    public void m_36735_(int k) { f_36699_ = k; }
    public void m_36762_(boolean b) { crit = b; }
    public boolean m_36792_() { return crit; }
    public void m_36767_(byte p) { pierce = p; }
    public byte m_36796_() { return pierce; }
    public void m_36793_(boolean b) { crossbow = b; }
    /**
     * Unlike Minecraft, life, shake time, stuck block state and sound are not saved.
     */
    @Override public void m_7380_(CompoundTag t) { super.m_7380_(t); t.m_128379_("inGround", f_36703_); t.m_128344_("pickup", (byte) f_36705_.ordinal()); t.m_128347_("damage", f_36698_); t.m_128379_("crit", crit); t.m_128344_("PierceLevel", pierce); t.m_128379_("ShotFromCrossbow", crossbow); }
    @Override public void m_7378_(CompoundTag t) { super.m_7378_(t); f_36703_ = t.m_128471_("inGround"); if (t.m_128441_("damage")) f_36698_ = t.m_128459_("damage"); f_36705_ = Pickup.values()[Math.min(2, t.m_128445_("pickup"))]; crit = t.m_128471_("crit"); pierce = t.m_128445_("PierceLevel"); crossbow = t.m_128471_("ShotFromCrossbow"); }
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
