// Stand-in for Minecraft's AgeableMob: a mob that grows from baby to adult over ticks.
package net.minecraft.world.entity;
import net.minecraft.nbt.CompoundTag; import net.minecraft.network.syncher.*; import net.minecraft.server.level.ServerLevel; import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.Level; import net.minecraft.world.level.ServerLevelAccessor;
/**
 * Ages mobs by tick count, where a negative count means baby, and syncs only the baby flag to
 * clients.
 */
public abstract class AgeableMob extends PathfinderMob {
  private static final EntityDataAccessor<Boolean> DATA_BABY_ID = SynchedEntityData.m_135353_(AgeableMob.class, EntityDataSerializers.f_135035_);
  protected int f_146733_, f_146734_, f_146735_;
  protected AgeableMob(EntityType<? extends AgeableMob> t, Level l) { super(t, l); }
  public SpawnGroupData m_6518_(ServerLevelAccessor l, DifficultyInstance d, MobSpawnType t, SpawnGroupData g, CompoundTag tag) {
    if (g == null) g = new AgeableMobGroupData(true); AgeableMobGroupData a = (AgeableMobGroupData) g;
    if (a.m_146780_() && a.m_146777_() > 0 && f_19796_.m_188501_() <= a.m_146778_()) m_146762_(-24000);
    a.m_146781_(); return super.m_6518_(l, d, t, g, tag);
  }
  public abstract AgeableMob m_142606_(ServerLevel l, AgeableMob other);
  protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(DATA_BABY_ID, false); }
  public int m_146764_() { return m_9236_().m_5776_() ? (f_19804_.m_135370_(DATA_BABY_ID) ? -1 : 1) : f_146733_; }
  public void m_146740_(int amount, boolean forced) {
    int old = m_146764_(), age = old + amount * 20; if (age > 0) age = 0; int gained = age - old; m_146762_(age);
    if (forced) { f_146734_ += gained; if (f_146735_ == 0) f_146735_ = 40; } if (m_146764_() == 0) m_146762_(f_146734_);
  }
  public void m_146762_(int age) { int old = f_146733_; f_146733_ = age; if (old < 0 && age >= 0 || old >= 0 && age < 0) { f_19804_.m_135381_(DATA_BABY_ID, age < 0); m_30232_(); } }
  public void m_7380_(CompoundTag t) { super.m_7380_(t); t.m_128405_("Age", m_146764_()); t.m_128405_("ForcedAge", f_146734_); }
  public void m_7378_(CompoundTag t) { super.m_7378_(t); m_146762_(t.m_128451_("Age")); f_146734_ = t.m_128451_("ForcedAge"); }
  public void m_7350_(EntityDataAccessor<?> k) { if (DATA_BABY_ID.equals(k)) m_6210_(); super.m_7350_(k); }
  /**
   * Counts the forced-age timer down on both sides without particles, whereas Minecraft counts it
   * only on the client and shows happy-villager particles.
   */
  public void m_8107_() {
    super.m_8107_();
    if (!m_9236_().m_5776_() && m_6084_()) { int a = m_146764_(); if (a < 0) m_146762_(a + 1); else if (a > 0) m_146762_(a - 1); }
    if (f_146735_ > 0) --f_146735_;
  }
  /**
   * Empty here, whereas Minecraft dismounts a grown mob from a boat that lacks room for it.
   */
  protected void m_30232_() {}
  public boolean m_6162_() { return m_146764_() < 0; }
  public void m_6863_(boolean b) { m_146762_(b ? -24000 : 0); }
  public static class AgeableMobGroupData implements SpawnGroupData {
    private int groupSize; private final boolean shouldSpawnBaby; private final float babySpawnChance;
    private AgeableMobGroupData(boolean baby, float chance) { shouldSpawnBaby = baby; babySpawnChance = chance; }
    public AgeableMobGroupData(boolean baby) { this(baby, 0.05F); }
    public AgeableMobGroupData(float chance) { this(true, chance); }
    public int m_146777_() { return groupSize; }
    public void m_146781_() { ++groupSize; }
    public boolean m_146780_() { return shouldSpawnBaby; }
    public float m_146778_() { return babySpawnChance; }
  }
}
