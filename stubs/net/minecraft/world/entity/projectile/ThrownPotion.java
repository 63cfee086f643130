// Stand-in for Minecraft's ThrownPotion: a splash (effects by distance within 4 blocks) or lingering (an effect cloud) potion; water puts out fire.
package net.minecraft.world.entity.projectile;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) { super(type, level); }
    public ThrownPotion(Level level, LivingEntity shooter) { super(EntityType.f_20486_, shooter, level); }
    public ThrownPotion(Level level, double x, double y, double z) { super(EntityType.f_20486_, x, y, z, level); }
    @Override protected Item m_7881_() { return Items.f_42736_; }
    @Override protected float m_7139_() { return 0.05F; }
    @Override protected void m_6532_(HitResult r) {
        super.m_6532_(r);
        if (m_9236_().f_46443_) return;
        ItemStack s = m_7846_();
        List<MobEffectInstance> effects = PotionUtils.m_43547_(s);
        boolean water = PotionUtils.m_43579_(s) == Potions.f_43599_ && effects.isEmpty();
        // Water here puts out fire blocks in the 3×3×3 cube and burning entities in the box;
        // Minecraft also checks a 4-block distance and harms water-sensitive mobs.
        if (water) { for (BlockPos p : BlockPos.m_121940_(m_20183_().m_7918_(-1, -1, -1), m_20183_().m_7918_(1, 1, 1))) if (m_9236_().m_8055_(p).m_204336_(net.minecraft.tags.BlockTags.f_13076_)) m_9236_().m_7471_(p, false); for (LivingEntity l : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82377_(4.0, 2.0, 4.0), LivingEntity::m_6060_)) l.m_20095_(); }
        else if (!effects.isEmpty()) { if (s.m_150930_(Items.f_42739_)) linger(s, effects); else splash(effects, r.m_6662_() == HitResult.Type.ENTITY ? ((net.minecraft.world.phys.EntityHitResult) r).m_82443_() : null); }
        // The event is always 2002 here; Minecraft uses 2007 when the potion has instant effects.
        m_9236_().m_46796_(2002, m_20183_(), PotionUtils.m_43575_(s));
        m_146870_();
    }
    private void splash(List<MobEffectInstance> effects, Entity direct) {
        AABB box = m_20191_().m_82377_(4.0, 2.0, 4.0);
        Entity owner = m_19749_();
        for (LivingEntity l : m_9236_().m_6443_(LivingEntity.class, box, LivingEntity::m_5801_)) {
            double d = m_20280_(l);
            if (d >= 16.0) continue;
            double scale = l == direct ? 1.0 : 1.0 - Math.sqrt(d) / 4.0;
            for (MobEffectInstance e : effects) {
                MobEffect m = e.m_19544_();
                if (m.m_8093_()) m.m_19461_(this, owner, l, e.m_19564_(), scale);
                else { int t = (int) (scale * e.m_19557_() + 0.5); if (t > 20) l.m_147207_(new MobEffectInstance(m, t, e.m_19564_(), e.m_19571_(), e.m_19572_()), owner); }
            }
        }
    }
    private void linger(ItemStack s, List<MobEffectInstance> effects) {
        AreaEffectCloud c = new AreaEffectCloud(m_9236_(), m_20185_(), m_20186_(), m_20189_());
        if (m_19749_() instanceof LivingEntity l) c.m_19718_(l);
        // The radius never shrinks here; Minecraft's cloud loses 0.5 on each use and shrinks over
        // its duration.
        c.m_19712_(3.0F); c.m_19740_(10);
        for (MobEffectInstance e : PotionUtils.m_43571_(s)) c.m_19716_(new MobEffectInstance(e));
        m_9236_().m_7967_(c);
    }
}
