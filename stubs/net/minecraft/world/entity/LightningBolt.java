// Stand-in for Minecraft's LightningBolt: strikes once, sets fire and hits the entities around it, then fades.
package net.minecraft.world.entity;
import java.util.*; import net.minecraft.core.BlockPos; import net.minecraft.nbt.CompoundTag; import net.minecraft.server.level.ServerLevel; import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty; import net.minecraft.world.level.GameRules; import net.minecraft.world.level.Level; import net.minecraft.world.level.block.BaseFireBlock; import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB; import net.minecraftforge.event.ForgeEventFactory;
public class LightningBolt extends Entity {
  private int life = 2, flashes; private boolean visualOnly; private ServerPlayer cause; private float damage = 5.0F; private final Set<Entity> hit = new HashSet<>();
  public LightningBolt(EntityType<? extends LightningBolt> t, Level l) { super(t, l); f_19811_ = true; flashes = f_19796_.m_188503_(3) + 1; }
  public void setDamage(float d) { damage = d; }
  public float getDamage() { return damage; }
  public void m_8119_() {
    super.m_8119_();
    if (life == 2 && !m_9236_().m_5776_() && !visualOnly) spawnFire();
    if (--life < 0) { if (flashes == 0) { m_146870_(); return; } if (life < -f_19796_.m_188503_(10)) { --flashes; life = 1; } }
    if (life >= 0 && m_9236_() instanceof ServerLevel sl && !visualOnly) {
      for (Entity e : sl.m_6249_(this, new AABB(m_20185_() - 3, m_20186_() - 3, m_20189_() - 3, m_20185_() + 3, m_20186_() + 9, m_20189_() + 3), Entity::m_6084_))
        if (!ForgeEventFactory.onEntityStruckByLightning(e, this)) e.m_8038_(sl, this);
      hit.addAll(sl.m_6249_(this, m_20191_(), Entity::m_6084_));
    }
  }
  /**
   * Only the struck block is lit here, whereas Minecraft also tries several random blocks around
   * it, plays thunder and powers lightning rods.
   */
  private void spawnFire() {
    Level l = m_9236_(); if (!l.m_46469_().m_46207_(GameRules.f_46131_) || l.m_46791_() == Difficulty.PEACEFUL) return;
    BlockPos p = m_20183_(); BlockState fire = BaseFireBlock.m_49245_(l, p); if (l.m_8055_(p).m_60795_() && fire.m_60710_(l, p)) l.m_46597_(p, fire);
  }
  protected void m_8097_() {}
  protected void m_7378_(CompoundTag t) {}
  protected void m_7380_(CompoundTag t) {}
}
