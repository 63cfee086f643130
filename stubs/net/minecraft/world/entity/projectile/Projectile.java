// Stand-in for Minecraft's Projectile: an owned entity that is shot along a direction and reports hits to onHit/onHitEntity/onHitBlock.
package net.minecraft.world.entity.projectile;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.*;
import net.minecraftforge.event.ForgeEventFactory;
public abstract class Projectile extends Entity {
    @Nullable private UUID f_37244_;
    @Nullable private Entity f_37245_;
    private boolean f_37246_, f_150163_;
    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }
    public void m_5602_(@Nullable Entity e) { if (e != null) { f_37244_ = e.m_20148_(); f_37245_ = e; } }
    @Nullable public Entity m_19749_() {
        if (f_37245_ != null && !f_37245_.m_213877_()) return f_37245_;
        if (f_37244_ != null && m_9236_() instanceof ServerLevel s) return f_37245_ = s.m_8791_(f_37244_);
        return null;
    }
    @Override protected void m_7380_(CompoundTag t) { if (f_37244_ != null) t.m_128362_("Owner", f_37244_); if (f_37246_) t.m_128379_("LeftOwner", true); t.m_128379_("HasBeenShot", f_150163_); }
    @Override protected void m_7378_(CompoundTag t) { if (t.m_128403_("Owner")) { f_37244_ = t.m_128342_("Owner"); f_37245_ = null; } f_37246_ = t.m_128471_("LeftOwner"); f_150163_ = t.m_128471_("HasBeenShot"); }
    @Override public void m_8119_() {
        f_150163_ = true;
        if (!f_37246_) f_37246_ = leftOwner();
        // Unlike Minecraft, the first tick emits no projectile-shoot game event.
        super.m_8119_();
    }
    private boolean leftOwner() {
        Entity o = m_19749_();
        if (o == null) return true;
        AABB box = m_20191_().m_82369_(m_20184_()).m_82400_(1.0);
        // Tests only the owner's box grown by 0.3, while Minecraft tests the owner's whole vehicle
        // stack.
        return o.m_20191_().m_82400_(0.3).m_82381_(box) == false;
    }
    public void m_6686_(double x, double y, double z, float v, float inacc) {
        Vec3 d = new Vec3(x, y, z).m_82541_().m_82520_(f_19796_.m_216328_(0.0, 0.0172275 * inacc), f_19796_.m_216328_(0.0, 0.0172275 * inacc), f_19796_.m_216328_(0.0, 0.0172275 * inacc)).m_82490_(v);
        m_20256_(d);
        double h = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        m_146922_((float) (Math.atan2(d.f_82479_, d.f_82481_) * 180.0 / Math.PI));
        m_146926_((float) (Math.atan2(d.f_82480_, h) * 180.0 / Math.PI));
        f_19859_ = m_146908_(); f_19860_ = m_146909_();
    }
    public void m_37251_(Entity shooter, float xRot, float yRot, float roll, float v, float inacc) {
        float r = (float) (Math.PI / 180.0);
        float x = -(float) Math.sin(yRot * r) * (float) Math.cos(xRot * r), y = -(float) Math.sin((xRot + roll) * r), z = (float) Math.cos(yRot * r) * (float) Math.cos(xRot * r);
        m_6686_(x, y, z, v, inacc);
        Vec3 s = shooter.m_20184_();
        m_20256_(m_20184_().m_82520_(s.f_82479_, shooter.m_20096_() ? 0.0 : s.f_82480_, s.f_82481_));
    }
    protected void m_6532_(HitResult r) {
        // Unlike Minecraft, no projectile-land game event is emitted after a hit.
        if (r.m_6662_() == HitResult.Type.ENTITY) m_5790_((EntityHitResult) r);
        else if (r.m_6662_() == HitResult.Type.BLOCK) m_8060_((BlockHitResult) r);
    }
    protected void m_5790_(EntityHitResult r) {}
    protected void m_8060_(BlockHitResult r) { BlockState s = m_9236_().m_8055_(r.m_82425_()); s.m_60734_().m_5581_(m_9236_(), s, r, this); }
    protected boolean m_5603_(Entity e) {
        if (!e.m_6087_() || e.m_5833_() || !e.m_6084_()) return false;
        Entity o = m_19749_();
        return o == null || f_37246_ || !o.m_20365_(e);
    }
    protected void hit(HitResult r) { if (r.m_6662_() != HitResult.Type.MISS && !ForgeEventFactory.onProjectileImpact(this, r)) m_6532_(r); }
    protected void m_37283_() {
        Vec3 d = m_20184_();
        double h = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        m_146926_(m_37273_(f_19860_, (float) (Math.atan2(d.f_82480_, h) * 180.0 / Math.PI)));
        m_146922_(m_37273_(f_19859_, (float) (Math.atan2(d.f_82479_, d.f_82481_) * 180.0 / Math.PI)));
    }
    public boolean m_6783_(double d) { double s = m_20191_().m_82309_() * 4D; if (Double.isNaN(s)) s = 4D; s *= 64D; return d < s * s; }
    protected static float m_37273_(float o, float n) { while (n - o < -180.0F) o -= 360.0F; while (n - o >= 180.0F) o += 360.0F; return o + (n - o) * 0.2F; }
}
