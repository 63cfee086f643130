// Stand-in for Minecraft's Entity: id, UUID, position, rotation, motion, box, NBT, synced data, riding; plain block collision, no physics beyond gravity.
package net.minecraft.world.entity;
import java.util.*; import java.util.concurrent.atomic.AtomicInteger; import java.util.stream.Stream;
import net.minecraft.commands.CommandSource; import net.minecraft.commands.CommandSourceStack; import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos; import net.minecraft.core.Direction; import net.minecraft.nbt.*; import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet; import net.minecraft.network.protocol.game.ClientGamePacketListener; import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.*; import net.minecraft.server.MinecraftServer; import net.minecraft.server.level.ServerLevel; import net.minecraft.sounds.SoundEvent; import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags; import net.minecraft.util.Mth; import net.minecraft.util.RandomSource; import net.minecraft.world.InteractionHand; import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource; import net.minecraft.world.damagesource.DamageSources; import net.minecraft.world.damagesource.DamageTypes; import net.minecraft.tags.DamageTypeTags; import net.minecraft.world.entity.item.ItemEntity; import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack; import net.minecraft.world.level.BlockGetter; import net.minecraft.world.level.Explosion; import net.minecraft.world.level.ItemLike; import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState; import net.minecraft.world.level.entity.EntityInLevelCallback; import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB; import net.minecraft.world.phys.Vec2; import net.minecraft.world.phys.Vec3; import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.Nameable; import net.minecraftforge.common.capabilities.CapabilityProvider;
/**
 * Holds an entity's identity, position, rotation, motion, box and synced flags. It moves the
 * entity against block collision boxes only, ticks fire, fluids and the void, manages riding
 * links, and reads and writes NBT.
 */
public abstract class Entity extends CapabilityProvider<Entity> implements Nameable, CommandSource {
  private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
  private static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = SynchedEntityData.m_135353_(Entity.class, EntityDataSerializers.f_135027_);
  private static final EntityDataAccessor<Integer> DATA_AIR_SUPPLY_ID = SynchedEntityData.m_135353_(Entity.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<Optional<Component>> DATA_CUSTOM_NAME = SynchedEntityData.m_135353_(Entity.class, EntityDataSerializers.f_135032_);
  private static final EntityDataAccessor<Boolean> DATA_CUSTOM_NAME_VISIBLE = SynchedEntityData.m_135353_(Entity.class, EntityDataSerializers.f_135035_);
  private static final EntityDataAccessor<Boolean> DATA_SILENT = SynchedEntityData.m_135353_(Entity.class, EntityDataSerializers.f_135035_);
  private static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY = SynchedEntityData.m_135353_(Entity.class, EntityDataSerializers.f_135035_);
  protected static final EntityDataAccessor<Pose> f_19806_ = SynchedEntityData.m_135353_(Entity.class, EntityDataSerializers.f_135045_);
  private static final EntityDataAccessor<Integer> DATA_TICKS_FROZEN = SynchedEntityData.m_135353_(Entity.class, EntityDataSerializers.f_135028_);
  private final EntityType<?> type; private Level level; private int id = ENTITY_COUNTER.incrementAndGet();
  protected UUID f_19820_ = UUID.randomUUID(); protected String f_19821_ = f_19820_.toString();
  private Vec3 position = Vec3.f_82478_; private BlockPos blockPosition = BlockPos.f_121853_; private Vec3 deltaMovement = Vec3.f_82478_;
  private float yRot, xRot; public float f_19859_, f_19860_; public double f_19790_, f_19791_, f_19792_, f_19854_, f_19855_, f_19856_;
  private AABB bb; private EntityDimensions dimensions; private float eyeHeight; private boolean onGround;
  public boolean f_19862_, f_19863_, f_185931_, f_19864_, f_19812_, f_19794_, f_19850_, f_19811_, f_146808_, f_146809_, f_19803_ = true;
  public int f_19797_, f_19802_; public float f_19789_, f_19787_, f_19788_; private float maxUpStep;
  protected final RandomSource f_19796_ = RandomSource.m_216327_(); protected final SynchedEntityData f_19804_;
  protected boolean f_19798_; private boolean wasInLava; private int remainingFireTicks = -1; private boolean invulnerable;
  private Entity.RemovalReason removalReason; private EntityInLevelCallback levelCallback;
  private final Set<String> tags = new HashSet<>(); private List<Entity> passengers = List.of(); private Entity vehicle; protected int f_19851_;
  private Vec3 stuckSpeedMultiplier = Vec3.f_82478_; private CompoundTag persistentData; private Collection<ItemEntity> captureDrops; private boolean isAddedToWorldFlag;
  public Entity(EntityType<?> type, Level level) {
    super(Entity.class); this.type = type; this.level = level; dimensions = type.m_20680_(); f_19804_ = new SynchedEntityData(this);
    f_19804_.m_135372_(DATA_SHARED_FLAGS_ID, (byte) 0); f_19804_.m_135372_(DATA_AIR_SUPPLY_ID, m_6062_()); f_19804_.m_135372_(DATA_CUSTOM_NAME_VISIBLE, false);
    f_19804_.m_135372_(DATA_CUSTOM_NAME, Optional.empty()); f_19804_.m_135372_(DATA_SILENT, false); f_19804_.m_135372_(DATA_NO_GRAVITY, false);
    f_19804_.m_135372_(f_19806_, Pose.STANDING); f_19804_.m_135372_(DATA_TICKS_FROZEN, 0);
    m_8097_(); m_6034_(0, 0, 0); eyeHeight = m_6431_(Pose.STANDING, dimensions);
  }
  protected abstract void m_8097_();
  protected abstract void m_7378_(CompoundTag tag);
  protected abstract void m_7380_(CompoundTag tag);
  public void m_7350_(EntityDataAccessor<?> key) { if (f_19806_.equals(key)) m_6210_(); }
  public void m_269505_(List<SynchedEntityData.DataValue<?>> values) {}
  public SynchedEntityData m_20088_() { return f_19804_; }
  // identity
  public int m_19879_() { return id; }
  public void m_20234_(int i) { id = i; }
  public UUID m_20148_() { return f_19820_; }
  public void m_20084_(UUID u) { f_19820_ = u; f_19821_ = u.toString(); }
  public String m_20149_() { return f_19821_; }
  public String m_6302_() { return f_19821_; }
  public EntityType<?> m_6095_() { return type; }
  public Level m_9236_() { return level; }
  protected void m_284535_(Level l) { level = l; }
  public MinecraftServer m_20194_() { return level.m_7654_(); }
  public DamageSources m_269291_() { return level.m_269111_(); }
  public RandomSource m_217043_() { return f_19796_; }
  public boolean equals(Object o) { return o instanceof Entity e && e.id == id; }
  public int hashCode() { return id; }
  public String toString() { return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + String.format(Locale.ROOT, "%.2f, y=%.2f, z=%.2f]", m_20185_(), m_20186_(), m_20189_()); }
  // position
  public double m_20185_() { return position.f_82479_; }
  public double m_20186_() { return position.f_82480_; }
  public double m_20189_() { return position.f_82481_; }
  public double m_20165_(double s) { return position.f_82479_ + m_20205_() * s; }
  public double m_20227_(double s) { return position.f_82480_ + m_20206_() * s; }
  public double m_20246_(double s) { return position.f_82481_ + m_20205_() * s; }
  public double m_20188_() { return position.f_82480_ + eyeHeight; }
  public Vec3 m_20182_() { return position; }
  public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); }
  public Vec3 m_20299_(float pt) { return new Vec3(Mth.m_14139_(pt, f_19854_, m_20185_()), Mth.m_14139_(pt, f_19855_, m_20186_()) + eyeHeight, Mth.m_14139_(pt, f_19856_, m_20189_())); }
  public Vec3 m_20318_(float pt) { return new Vec3(Mth.m_14139_(pt, f_19854_, m_20185_()), Mth.m_14139_(pt, f_19855_, m_20186_()), Mth.m_14139_(pt, f_19856_, m_20189_())); }
  public BlockPos m_20183_() { return blockPosition; }
  public int m_146903_() { return blockPosition.m_123341_(); }
  public int m_146904_() { return blockPosition.m_123342_(); }
  public int m_146907_() { return blockPosition.m_123343_(); }
  public BlockPos m_20097_() { return BlockPos.m_274561_(m_20185_(), m_20186_() - 0.2, m_20189_()); }
  protected BlockPos m_20099_() { return BlockPos.m_274561_(m_20185_(), bb.f_82289_ - 0.5000001, m_20189_()); }
  public void m_20343_(double x, double y, double z) {
    if (position.f_82479_ != x || position.f_82480_ != y || position.f_82481_ != z) { position = new Vec3(x, y, z); blockPosition = BlockPos.m_274561_(x, y, z); if (levelCallback != null) levelCallback.m_142044_(); }
  }
  public void m_6034_(double x, double y, double z) { m_20343_(x, y, z); m_20011_(m_142242_()); }
  public void m_146884_(Vec3 v) { m_6034_(v.f_82479_, v.f_82480_, v.f_82481_); }
  protected void m_20090_() { m_6034_(position.f_82479_, position.f_82480_, position.f_82481_); }
  public void m_146867_() { f_19854_ = f_19790_ = m_20185_(); f_19855_ = f_19791_ = m_20186_(); f_19856_ = f_19792_ = m_20189_(); f_19859_ = yRot; f_19860_ = xRot; }
  public void m_7678_(double x, double y, double z, float yr, float xr) { m_20343_(x, y, z); f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z; m_146922_(yr); m_146926_(xr); f_19859_ = yRot; f_19860_ = xRot; m_20090_(); }
  public void m_20219_(Vec3 v) { m_20248_(v.f_82479_, v.f_82480_, v.f_82481_); }
  public void m_20248_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }
  /**
   * Neither clamps x and z to the world limit nor updates the old position fields, both of which
   * Minecraft does here.
   */
  public void m_19890_(double x, double y, double z, float yr, float xr) { m_20343_(x, y, z); m_146922_(yr % 360); m_146926_(Mth.m_14036_(xr, -90, 90) % 360); f_19859_ = yRot; f_19860_ = xRot; m_20090_(); }
  /**
   * Has no server-level check and moves only direct passengers, whereas Minecraft teleports only
   * on a server level and also repositions passengers of passengers.
   */
  public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); for (Entity p : m_20197_()) m_19956_(p, Entity::moveTo3); }
  public void m_6027_(double x, double y, double z) { m_6021_(x, y, z); }
  public void m_142098_(double x, double y, double z) { m_6021_(x, y, z); }
  private void moveTo3(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }
  /**
   * Copies the entity to the same coordinates in the target level, whereas Minecraft works out the
   * arrival point through its portal and teleporter logic.
   */
  public Entity m_5489_(ServerLevel dest) {
    if (!(level instanceof ServerLevel) || m_213877_()) return null;
    Entity e = type.m_20615_(dest); if (e == null) return null;
    e.m_20361_(this); e.m_7678_(m_20185_(), m_20186_(), m_20189_(), yRot, xRot); e.m_20256_(deltaMovement);
    m_142467_(RemovalReason.CHANGED_DIMENSION); dest.m_143334_(e); return e;
  }
  public void m_20361_(Entity o) { CompoundTag t = o.m_20240_(new CompoundTag()); t.m_128473_("Dimension"); m_20258_(t); }
  public void m_20359_(Entity o) { m_7678_(o.m_20185_(), o.m_20186_(), o.m_20189_(), o.yRot, o.xRot); }
  // motion
  public Vec3 m_20184_() { return deltaMovement; }
  public void m_20256_(Vec3 v) { deltaMovement = v; }
  public void m_20334_(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
  public void m_5997_(double x, double y, double z) { deltaMovement = deltaMovement.m_82520_(x, y, z); f_19812_ = true; }
  public void m_7334_(Entity o) {
    if (m_20365_(o) || o.f_19794_ || f_19794_) return;
    double dx = o.m_20185_() - m_20185_(), dz = o.m_20189_() - m_20189_(), d = Math.max(Math.abs(dx), Math.abs(dz));
    if (d < 0.01) return; d = Math.sqrt(d); dx /= d; dz /= d; double f = Math.min(1, 1 / d); dx *= f * 0.05; dz *= f * 0.05;
    if (!m_20160_() && m_6094_()) m_5997_(-dx, 0, -dz); if (!o.m_20160_() && o.m_6094_()) o.m_5997_(dx, 0, dz);
  }
  public void m_6001_(double x, double y, double z) { m_20334_(x, y, z); }
  public void m_6453_(double x, double y, double z, float yr, float xr, int steps, boolean tp) { m_6034_(x, y, z); m_19915_(yr, xr); }
  public void m_19920_(float speed, Vec3 input) { m_20256_(deltaMovement.m_82549_(m_20015_(input, speed, yRot))); }
  private static Vec3 m_20015_(Vec3 in, float speed, float yr) {
    double l = in.m_82556_(); if (l < 1.0E-7) return Vec3.f_82478_;
    Vec3 v = (l > 1 ? in.m_82541_() : in).m_82490_(speed); float s = Mth.m_14031_(yr * ((float) Math.PI / 180F)), c = Mth.m_14089_(yr * ((float) Math.PI / 180F));
    return new Vec3(v.f_82479_ * c - v.f_82481_ * s, v.f_82480_, v.f_82481_ * c + v.f_82479_ * s);
  }
  /**
   * No block speed factor, step sounds or game events are applied here, unlike Minecraft's move,
   * so soul sand and honey do not slow movement.
   */
  public void m_6478_(MoverType mt, Vec3 d) {
    if (f_19794_) { m_6034_(m_20185_() + d.f_82479_, m_20186_() + d.f_82480_, m_20189_() + d.f_82481_); return; }
    if (stuckSpeedMultiplier.m_82556_() > 1.0E-7) { d = d.m_82559_(stuckSpeedMultiplier); stuckSpeedMultiplier = Vec3.f_82478_; m_20256_(Vec3.f_82478_); }
    Vec3 done = collide(d);
    if (done.m_82556_() > 1.0E-7) m_6034_(m_20185_() + done.f_82479_, m_20186_() + done.f_82480_, m_20189_() + done.f_82481_);
    boolean bx = Math.abs(d.f_82479_ - done.f_82479_) > 1.0E-5, bz = Math.abs(d.f_82481_ - done.f_82481_) > 1.0E-5;
    f_19862_ = bx || bz; f_19863_ = d.f_82480_ != done.f_82480_; f_185931_ = false;
    boolean ground = f_19863_ && d.f_82480_ < 0; m_6853_(ground);
    BlockPos on = m_20097_(); BlockState below = level.m_8055_(on); m_7840_(done.f_82480_, ground, below, on);
    if (ground && !m_20161_() && done.m_82556_() > 1.0E-7) below.m_60734_().m_141947_(level, on, below, this);
    m_20101_();
    if (!m_213877_()) {
      if (f_19862_) m_20334_(bx ? 0 : deltaMovement.f_82479_, deltaMovement.f_82480_, bz ? 0 : deltaMovement.f_82481_);
      if (f_19863_) m_20334_(deltaMovement.f_82479_, 0, deltaMovement.f_82481_);
      if (done.m_82556_() > 1.0E-7 && mt == MoverType.SELF && onGround) { f_19787_ += (float) done.m_165924_() * 0.6F; f_19788_ += (float) done.m_82553_() * 0.6F; }
    }
  }
  /**
   * Always clips y, then x, then z, whereas Minecraft clips z before x when the z motion is larger
   * and also collides with the world border and with other entities' shapes.
   */
  protected Vec3 collide(Vec3 d) {
    AABB box = bb; List<AABB> solid = blockBoxes(box.m_82369_(d));
    double dy = clip(box, solid, 1, d.f_82480_); AABB b = box.m_82386_(0, dy, 0);
    double dx = clip(b, solid, 0, d.f_82479_); b = b.m_82386_(dx, 0, 0); double dz = clip(b, solid, 2, d.f_82481_);
    Vec3 r = new Vec3(dx, dy, dz); float step = m_274421_();
    if (step > 0 && (onGround || d.f_82480_ < 0 && dy != d.f_82480_) && (dx != d.f_82479_ || dz != d.f_82481_)) {
      List<AABB> s2 = blockBoxes(box.m_82369_(d).m_82363_(0, step, 0)); double up = clip(box, s2, 1, step); AABB u = box.m_82386_(0, up, 0);
      double sx = clip(u, s2, 0, d.f_82479_); u = u.m_82386_(sx, 0, 0); double sz = clip(u, s2, 2, d.f_82481_); u = u.m_82386_(0, 0, sz);
      double down = clip(u, s2, 1, -up + Math.min(0, d.f_82480_));
      if (sx * sx + sz * sz > dx * dx + dz * dz) r = new Vec3(sx, up + down, sz);
    }
    return r;
  }
  /**
   * Each block contributes one box, the bounds of its collision shape, so stairs collide as a full
   * box, unlike Minecraft.
   */
  private List<AABB> blockBoxes(AABB a) {
    List<AABB> l = new ArrayList<>();
    for (BlockPos p : BlockPos.m_121976_(Mth.m_14107_(a.f_82288_ - 1e-7) - 1, Mth.m_14107_(a.f_82289_ - 1e-7) - 1, Mth.m_14107_(a.f_82290_ - 1e-7) - 1, Mth.m_14107_(a.f_82291_ + 1e-7) + 1, Mth.m_14107_(a.f_82292_ + 1e-7) + 1, Mth.m_14107_(a.f_82293_ + 1e-7) + 1)) {
      if (!level.m_46749_(p)) continue; VoxelShape s = level.m_8055_(p).m_60812_(level, p); if (!s.m_83281_()) l.add(s.m_83215_().m_82338_(p));
    }
    return l;
  }
  private static double clip(AABB m, List<AABB> bs, int ax, double d) {
    if (d == 0) return 0;
    for (AABB b : bs) {
      if (ax != 0 && (b.f_82291_ <= m.f_82288_ + 1e-7 || b.f_82288_ >= m.f_82291_ - 1e-7)) continue;
      if (ax != 1 && (b.f_82292_ <= m.f_82289_ + 1e-7 || b.f_82289_ >= m.f_82292_ - 1e-7)) continue;
      if (ax != 2 && (b.f_82293_ <= m.f_82290_ + 1e-7 || b.f_82290_ >= m.f_82293_ - 1e-7)) continue;
      double bmin = ax == 0 ? b.f_82288_ : ax == 1 ? b.f_82289_ : b.f_82290_, bmax = ax == 0 ? b.f_82291_ : ax == 1 ? b.f_82292_ : b.f_82293_;
      double mmin = ax == 0 ? m.f_82288_ : ax == 1 ? m.f_82289_ : m.f_82290_, mmax = ax == 0 ? m.f_82291_ : ax == 1 ? m.f_82292_ : m.f_82293_;
      if (d > 0 && bmin >= mmax - 1e-7) d = Math.min(d, bmin - mmax); else if (d < 0 && bmax <= mmin + 1e-7) d = Math.max(d, bmax - mmin);
    }
    return d;
  }
  protected void m_20101_() {
    AABB b = bb; BlockPos lo = BlockPos.m_274561_(b.f_82288_ + 1.0E-7, b.f_82289_ + 1.0E-7, b.f_82290_ + 1.0E-7), hi = BlockPos.m_274561_(b.f_82291_ - 1.0E-7, b.f_82292_ - 1.0E-7, b.f_82293_ - 1.0E-7);
    if (!level.m_46749_(lo) || !level.m_46749_(hi)) return;
    for (BlockPos p : BlockPos.m_121976_(lo.m_123341_(), lo.m_123342_(), lo.m_123343_(), hi.m_123341_(), hi.m_123342_(), hi.m_123343_())) { if (m_213877_()) return; level.m_8055_(p).m_60682_(level, p.m_7949_(), this); }
  }
  /**
   * Counts any collision box at eye level, whereas Minecraft also requires the block to be
   * suffocating, so glass does not count there.
   */
  public boolean m_5830_() {
    if (f_19794_) return false; float w = dimensions.f_20377_ * 0.8F; Vec3 e = m_146892_(); AABB a = new AABB(e.f_82479_ - w / 2, e.f_82480_ - 5.0E-7, e.f_82481_ - w / 2, e.f_82479_ + w / 2, e.f_82480_ + 5.0E-7, e.f_82481_ + w / 2);
    for (AABB b : blockBoxes(a)) if (b.m_82381_(a)) return true; return false;
  }
  public boolean m_20096_() { return onGround; }
  public void m_6853_(boolean g) { onGround = g; }
  public float m_274421_() { return maxUpStep; }
  public void m_274367_(float s) { maxUpStep = s; }
  public float getStepHeight() { return m_274421_(); }
  /**
   * Calls the fall damage hook directly, whereas Minecraft goes through the block's fallOn, so
   * hay, slime or beds that change fall damage have no effect here.
   */
  protected void m_7840_(double dy, boolean ground, BlockState state, BlockPos pos) {
    if (ground) { if (f_19789_ > 0) m_142535_(f_19789_, 1.0F, m_269291_().m_268989_()); m_183634_(); }
    else if (dy < 0) f_19789_ -= (float) dy;
  }
  public boolean m_142535_(float dist, float mult, DamageSource src) { if (m_20160_()) for (Entity p : m_20197_()) p.m_142535_(dist, mult, src); return false; }
  public void m_183634_() { f_19789_ = 0; }
  public int m_6056_() { return 3; }
  protected void m_7355_(BlockPos pos, BlockState state) {}
  // rotation
  public float m_146908_() { return yRot; }
  public float m_146909_() { return xRot; }
  public void m_146922_(float r) { if (Float.isFinite(r)) yRot = r; }
  public void m_146926_(float r) { if (Float.isFinite(r)) xRot = r; }
  protected void m_19915_(float yr, float xr) { m_146922_(yr % 360); m_146926_(xr % 360); }
  public float m_6080_() { return 0; }
  public void m_5616_(float r) {}
  public void m_5618_(float r) {}
  public float m_5675_(float pt) { return pt == 1 ? yRot : Mth.m_14179_(pt, f_19859_, yRot); }
  public float m_5686_(float pt) { return pt == 1 ? xRot : Mth.m_14179_(pt, f_19860_, xRot); }
  public Vec3 m_20154_() { return m_20171_(xRot, yRot); }
  public Vec3 m_20252_(float pt) { return m_20171_(m_5686_(pt), m_5675_(pt)); }
  protected final Vec3 m_20171_(float xr, float yr) {
    float f = xr * ((float) Math.PI / 180F), g = -yr * ((float) Math.PI / 180F), h = Mth.m_14089_(g), i = Mth.m_14031_(g), j = Mth.m_14089_(f), k = Mth.m_14031_(f);
    return new Vec3(i * j, -k, h * j);
  }
  public void m_7618_(EntityAnchorArgument.Anchor a, Vec3 t) {
    Vec3 from = a == EntityAnchorArgument.Anchor.EYES ? m_146892_() : position; double dx = t.f_82479_ - from.f_82479_, dy = t.f_82480_ - from.f_82480_, dz = t.f_82481_ - from.f_82481_;
    m_146926_(Mth.m_14177_((float) -(Mth.m_14136_(dy, Math.sqrt(dx * dx + dz * dz)) * 180F / Math.PI))); m_146922_(Mth.m_14177_((float) (Mth.m_14136_(dz, dx) * 180F / Math.PI) - 90F));
    m_5616_(yRot); f_19860_ = xRot; f_19859_ = yRot;
  }
  public Direction m_6350_() { return Direction.m_122364_(yRot); }
  // box and size
  public AABB m_20191_() { return bb; }
  public void m_20011_(AABB b) { bb = b; }
  protected AABB m_142242_() { return dimensions.m_20393_(position); }
  public AABB m_6921_() { return bb; }
  public float m_20205_() { return dimensions.f_20377_; }
  public float m_20206_() { return dimensions.f_20378_; }
  public EntityDimensions m_6972_(Pose p) { return type.m_20680_(); }
  public void m_6210_() {
    EntityDimensions old = dimensions; Pose p = m_20089_(); dimensions = m_6972_(p); eyeHeight = m_6431_(p, dimensions);
    double w = dimensions.f_20377_ / 2.0; m_20011_(new AABB(m_20185_() - w, m_20186_(), m_20189_() - w, m_20185_() + w, m_20186_() + dimensions.f_20378_, m_20189_() + w));
  }
  protected float m_6431_(Pose p, EntityDimensions d) { return d.f_20378_ * 0.85F; }
  public float m_20192_() { return eyeHeight; }
  public final float m_20236_(Pose p) { return m_6431_(p, m_6972_(p)); }
  public boolean m_6000_(double x, double y, double z) { double dx = m_20185_() - x, dy = m_20186_() - y, dz = m_20189_() - z; return m_6783_(dx * dx + dy * dy + dz * dz); }
  public boolean m_6783_(double d) { double s = bb.m_82309_(); if (Double.isNaN(s)) s = 1; s *= 64; return d < s * s; }
  // distances
  public float m_20270_(Entity e) { return (float) Math.sqrt(m_20280_(e)); }
  public double m_20280_(Entity e) { return position.m_82557_(e.position); }
  public double m_20238_(Vec3 v) { return position.m_82557_(v); }
  public double m_20275_(double x, double y, double z) { return position.m_82531_(x, y, z); }
  // names
  public Component m_7755_() { Component c = m_7770_(); return c != null ? c : m_5677_(); }
  protected Component m_5677_() { return type.m_20676_(); }
  public Component m_5446_() { return m_7755_(); }
  public Component m_7770_() { return f_19804_.m_135370_(DATA_CUSTOM_NAME).orElse(null); }
  public boolean m_8077_() { return f_19804_.m_135370_(DATA_CUSTOM_NAME).isPresent(); }
  public void m_6593_(Component c) { f_19804_.m_135381_(DATA_CUSTOM_NAME, Optional.ofNullable(c)); }
  public boolean m_20151_() { return f_19804_.m_135370_(DATA_CUSTOM_NAME_VISIBLE); }
  public void m_20340_(boolean v) { f_19804_.m_135381_(DATA_CUSTOM_NAME_VISIBLE, v); }
  public boolean m_6052_() { return m_20151_() && m_8077_(); }
  // flags
  protected boolean m_20291_(int f) { return (f_19804_.m_135370_(DATA_SHARED_FLAGS_ID) & 1 << f) != 0; }
  protected void m_20115_(int f, boolean v) { byte b = f_19804_.m_135370_(DATA_SHARED_FLAGS_ID); f_19804_.m_135381_(DATA_SHARED_FLAGS_ID, (byte) (v ? b | 1 << f : b & ~(1 << f))); }
  public boolean m_6144_() { return m_20291_(1); }
  public void m_20260_(boolean v) { m_20115_(1, v); }
  public boolean m_6047_() { return m_20089_() == Pose.CROUCHING; }
  public boolean m_20161_() { return m_6144_(); }
  public boolean m_20163_() { return m_6144_(); }
  public boolean m_20164_() { return m_6144_(); }
  public boolean m_20142_() { return m_20291_(3); }
  public void m_6858_(boolean v) { m_20115_(3, v); }
  public boolean m_20145_() { return m_20291_(5); }
  public boolean m_142038_() { return m_20291_(6); }
  public void m_146915_(boolean v) { m_20115_(6, v); }
  /**
   * Ignores spectators and teams, whereas Minecraft shows invisible entities to spectators and to
   * teammates allowed to see friendly invisibles.
   */
  public boolean m_20177_(Player p) { return m_20145_(); }
  public boolean m_20067_() { return f_19804_.m_135370_(DATA_SILENT); }
  public void m_20225_(boolean v) { f_19804_.m_135381_(DATA_SILENT, v); }
  public boolean m_20068_() { return f_19804_.m_135370_(DATA_NO_GRAVITY); }
  public void m_20242_(boolean v) { f_19804_.m_135381_(DATA_NO_GRAVITY, v); }
  public Pose m_20089_() { return f_19804_.m_135370_(f_19806_); }
  public void m_20124_(Pose p) { f_19804_.m_135381_(f_19806_, p); }
  public boolean m_217003_(Pose p) { return m_20089_() == p; }
  public int m_20146_() { return f_19804_.m_135370_(DATA_AIR_SUPPLY_ID); }
  public void m_20301_(int a) { f_19804_.m_135381_(DATA_AIR_SUPPLY_ID, a); }
  public int m_6062_() { return 300; }
  public int m_146888_() { return f_19804_.m_135370_(DATA_TICKS_FROZEN); }
  public void m_146917_(int t) { f_19804_.m_135381_(DATA_TICKS_FROZEN, t); }
  /**
   * Compares with a fixed 140 instead of calling the freeze threshold method, so an override of
   * that method does not change this result, unlike in Minecraft.
   */
  public boolean m_146890_() { return m_146888_() >= 140; }
  /**
   * Always true here, whereas Minecraft returns false for entity types tagged as freeze-immune.
   */
  public boolean m_142079_() { return true; }
  // fire and fluids
  public boolean m_6060_() { return !m_5825_() && (remainingFireTicks > 0 || m_20291_(0)); }
  /**
   * Skips the fire protection reduction that Minecraft applies to living entities.
   */
  public void m_20254_(int s) { int t = s * 20; if (remainingFireTicks < t) m_7311_(t); }
  public void m_7311_(int t) { remainingFireTicks = t; }
  public int m_20094_() { return remainingFireTicks; }
  public void m_20095_() { m_7311_(0); }
  public boolean m_5825_() { return type.m_20672_(); }
  public boolean m_6051_() { return m_6060_(); }
  public void m_20093_() { if (!m_5825_()) { m_20254_(15); m_6469_(m_269291_().m_269233_(), 4.0F); } }
  public boolean m_20069_() { return f_19798_; }
  public boolean m_20077_() { return wasInLava; }
  public boolean m_20071_() { return f_19798_; }
  public boolean m_20072_() { return f_19798_; }
  public boolean m_5842_() { return f_19798_ && level.m_6425_(BlockPos.m_274561_(m_20185_(), m_20188_(), m_20189_())).m_205070_(FluidTags.f_13131_); }
  public boolean m_204029_(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> t) { return t == FluidTags.f_13131_ ? m_5842_() : level.m_6425_(BlockPos.m_274561_(m_20185_(), m_20188_(), m_20189_())).m_205070_(t); }
  public boolean m_6063_() { return true; }
  /**
   * Checks only the fluid at the block position, with no height test and no current pushing,
   * unlike Minecraft, which tests the whole box against fluid height.
   */
  protected void updateFluids() {
    BlockPos p = blockPosition; f_19798_ = level.m_6425_(p).m_205070_(FluidTags.f_13131_); wasInLava = level.m_6425_(p).m_205070_(FluidTags.f_13132_);
    if (f_19798_) { m_183634_(); m_20095_(); }
  }
  // life
  public void m_8119_() { m_6075_(); }
  /**
   * Does not update the previous rotation fields or handle portals as Minecraft does each tick, so
   * interpolated rotation keeps its last set value.
   */
  public void m_6075_() {
    if (m_20159_() && vehicle.m_213877_()) m_8127_(); if (f_19851_ > 0) --f_19851_;
    updateFluids();
    if (!level.m_5776_()) {
      if (remainingFireTicks > 0) { if (m_5825_()) m_7311_(Math.max(0, remainingFireTicks - 4)); else { if (remainingFireTicks % 20 == 0 && !m_20077_()) m_6469_(m_269291_().m_269549_(), 1.0F); m_7311_(remainingFireTicks - 1); } }
      if (m_20186_() < level.m_141937_() - 64) m_6088_();
      if (m_20077_()) { m_20093_(); f_19789_ *= 0.5F; }
      m_20115_(0, remainingFireTicks > 0);
    }
    f_19803_ = false;
  }
  protected void m_6088_() { m_146870_(); }
  public void m_6083_() { m_20256_(Vec3.f_82478_); m_8119_(); if (m_20159_()) vehicle.m_7332_(this); }
  public boolean m_6084_() { return !m_213877_(); }
  public boolean m_213877_() { return removalReason != null; }
  public RemovalReason m_146911_() { return removalReason; }
  public void m_142687_(RemovalReason r) { m_142467_(r); }
  public final void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
  public void m_6074_() { m_142687_(RemovalReason.KILLED); m_146850_(GameEvent.f_223707_); }
  public void m_142467_(RemovalReason r) {
    if (removalReason == null) removalReason = r; if (removalReason.m_146965_()) m_8127_(); m_20197_().forEach(Entity::m_8127_);
    if (levelCallback != null) levelCallback.m_142472_(r); if (r != RemovalReason.UNLOADED_TO_CHUNK && r != RemovalReason.UNLOADED_WITH_PLAYER) invalidateCaps();
  }
  protected void m_146912_() { removalReason = null; }
  public void revive() { m_146912_(); reviveCaps(); }
  public void m_141960_(EntityInLevelCallback c) { levelCallback = c; }
  /**
   * Lacks Minecraft's rule that a vehicle carrying exactly one player is not saved.
   */
  public boolean m_142391_() { return (removalReason == null || removalReason.m_146966_()) && !m_20159_(); }
  public boolean m_20147_() { return invulnerable; }
  public void m_20331_(boolean v) { invulnerable = v; }
  public boolean m_6673_(DamageSource s) { return m_213877_() || invulnerable && !s.m_276093_(DamageTypes.f_268724_) && !s.m_276093_(DamageTypes.f_286979_) && !s.m_269065_() || s.m_269533_(DamageTypeTags.f_268745_) && m_5825_(); }
  public boolean m_6469_(DamageSource s, float amount) { if (m_6673_(s)) return false; m_5834_(); return false; }
  protected void m_5834_() { f_19864_ = true; }
  public boolean m_6087_() { return false; }
  public boolean m_6094_() { return false; }
  public boolean m_5829_() { return false; }
  public boolean m_7337_(Entity e) { return e.m_5829_() && !m_20365_(e); }
  public boolean m_271807_() { return true; }
  public boolean m_6097_() { return true; }
  public boolean m_7313_(Entity e) { return false; }
  public boolean m_5833_() { return false; }
  public boolean m_6072_() { return true; }
  public boolean m_6128_() { return false; }
  public boolean m_7349_(Explosion e, BlockGetter g, BlockPos p, BlockState s, float power) { return true; }
  public float m_7077_(Explosion e, BlockGetter g, BlockPos p, BlockState s, net.minecraft.world.level.material.FluidState f, float res) { return res; }
  public void m_8038_(ServerLevel l, LightningBolt b) {
    m_7311_(remainingFireTicks + 1); if (remainingFireTicks == 0) m_20254_(8); m_6469_(m_269291_().m_269548_(), b.getDamage());
  }
  public void m_7822_(byte b) {}
  public Entity m_150173_() { return this; }
  public boolean m_213854_() { return false; }
  public void m_252836_() { boolean was = m_6060_(); m_20095_(); if (was) m_5496_(SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation("entity.generic.extinguish_fire")), 0.7F, 1.6F + (f_19796_.m_188501_() - f_19796_.m_188501_()) * 0.4F); }
  public boolean m_214076_(ServerLevel l, LivingEntity killed) { return true; }
  public net.minecraft.world.level.ChunkPos m_146902_() { return new net.minecraft.world.level.ChunkPos(blockPosition); }
  public int m_146891_() { return 140; }
  public void m_217006_(double x, double y, double z) {}
  public void m_6330_(SoundEvent s, SoundSource c, float v, float p) {}
  protected ListTag m_20063_(double... ds) { return doubles(ds); }
  public boolean m_6109_() { LivingEntity c = m_6688_(); return c instanceof Player p ? p.m_7578_() : !level.m_5776_(); }
  public net.minecraft.world.phys.HitResult m_19907_(double dist, float pt, boolean fluids) {
    Vec3 a = m_20299_(pt), b = a.m_82549_(m_20252_(pt).m_82490_(dist));
    return level.m_45547_(new net.minecraft.world.level.ClipContext(a, b, net.minecraft.world.level.ClipContext.Block.OUTLINE, fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
  }
  public void m_7601_(BlockState s, Vec3 mult) { m_183634_(); stuckSpeedMultiplier = mult; }
  public void m_6123_(Player p) {}
  public InteractionResult m_6096_(Player p, InteractionHand h) { return InteractionResult.PASS; }
  public InteractionResult m_7111_(Player p, Vec3 v, InteractionHand h) { return InteractionResult.PASS; }
  public boolean m_7307_(Entity e) { return false; }
  public ItemStack m_142340_() { return null; }
  public SlotAccess m_141942_(int slot) { return SlotAccess.f_147290_; }
  public Iterable<ItemStack> m_6167_() { return List.of(); }
  public Iterable<ItemStack> m_6168_() { return List.of(); }
  public Iterable<ItemStack> m_20158_() { List<ItemStack> l = new ArrayList<>(); m_6167_().forEach(l::add); m_6168_().forEach(l::add); return l; }
  public void m_8061_(EquipmentSlot s, ItemStack i) {}
  protected void m_181122_(ItemStack s) {}
  public Packet<ClientGamePacketListener> m_5654_() { return new ClientboundAddEntityPacket(this); }
  // tags and persistent data
  public Set<String> m_19880_() { return tags; }
  public boolean m_20049_(String t) { return tags.size() < 1024 && tags.add(t); }
  public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }
  // sounds, drops and events
  public SoundSource m_5720_() { return SoundSource.NEUTRAL; }
  public void m_5496_(SoundEvent s, float v, float p) { if (!m_20067_()) level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), s, m_5720_(), v, p); }
  public void m_146850_(GameEvent e) { level.m_220400_(this, e, position); }
  public void m_146852_(GameEvent e, Entity src) { level.m_220400_(src, e, position); }
  public ItemEntity m_19998_(ItemLike i) { return m_20000_(i, 0); }
  public ItemEntity m_20000_(ItemLike i, int y) { return m_5552_(new ItemStack(i), y); }
  public ItemEntity m_19983_(ItemStack s) { return m_5552_(s, 0); }
  public ItemEntity m_5552_(ItemStack s, float y) {
    if (s.m_41619_() || level.m_5776_()) return null;
    ItemEntity e = new ItemEntity(level, m_20185_(), m_20186_() + y, m_20189_(), s); e.m_32010_(10);
    if (captureDrops != null) captureDrops.add(e); else level.m_7967_(e); return e;
  }
  public Collection<ItemEntity> captureDrops() { return captureDrops; }
  public Collection<ItemEntity> captureDrops(Collection<ItemEntity> c) { Collection<ItemEntity> o = captureDrops; captureDrops = c; return o; }
  /**
   * Always false here, whereas Minecraft compares the level with the permission level, so level 0
   * is granted there.
   */
  public boolean m_20310_(int lvl) { return false; }
  protected int m_8088_() { return 0; }
  public CommandSourceStack m_20203_() {
    return new CommandSourceStack(this, position, new Vec2(xRot, yRot), level instanceof ServerLevel s ? s : null, m_8088_(), m_7755_().getString(), m_5446_(), level.m_7654_(), this);
  }
  public void m_213846_(Component c) {}
  public boolean m_6999_() { return level.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46144_); }
  public boolean m_7028_() { return true; }
  public boolean m_6102_() { return true; }
  // riding
  public Entity m_20202_() { return vehicle; }
  public Entity m_20201_() { Entity e = this; while (e.m_20159_()) e = e.m_20202_(); return e; }
  public List<Entity> m_20197_() { return passengers; }
  public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); }
  public LivingEntity m_6688_() { return null; }
  public boolean m_20160_() { return !passengers.isEmpty(); }
  public boolean m_20159_() { return vehicle != null; }
  public boolean m_20363_(Entity e) { return passengers.contains(e); }
  public boolean m_20367_(Entity e) { for (Entity p : passengers) if (p.equals(e) || p.m_20367_(e)) return true; return false; }
  public boolean m_20365_(Entity e) { return m_20201_() == e.m_20201_(); }
  private Stream<Entity> indirect() { return passengers.stream().flatMap(p -> Stream.concat(Stream.of(p), p.indirect())); }
  public Iterable<Entity> m_146897_() { return indirect().toList(); }
  public Stream<Entity> m_20199_() { return Stream.concat(Stream.of(this), indirect()); }
  public Stream<Entity> m_142429_() { return Stream.concat(indirect(), Stream.of(this)); }
  public boolean m_20329_(Entity e) { return m_7998_(e, false); }
  public boolean m_7998_(Entity e, boolean force) {
    if (e == vehicle) return false;
    for (Entity v = e; v.vehicle != null; v = v.vehicle) if (v.vehicle == this) return false;
    if (!force && (!m_7341_(e) || !e.m_7310_(this))) return false;
    if (m_20159_()) m_8127_(); m_20124_(Pose.STANDING); vehicle = e; e.m_20348_(this); return true;
  }
  protected boolean m_7341_(Entity e) { return !m_6144_() && f_19851_ <= 0; }
  protected boolean m_7310_(Entity e) { return passengers.isEmpty(); }
  /**
   * Has no check that the passenger's vehicle is already set and no player-first ordering, and
   * positions the rider at once. Minecraft throws IllegalStateException on a mismatch and, on the
   * server, puts a player at the head of the list.
   */
  protected void m_20348_(Entity p) { List<Entity> l = new ArrayList<>(passengers); l.add(p); passengers = List.copyOf(l); m_7332_(p); }
  protected void m_20351_(Entity p) { List<Entity> l = new ArrayList<>(passengers); l.remove(p); passengers = List.copyOf(l); p.f_19851_ = 60; }
  public void m_6038_() { if (vehicle != null) { Entity v = vehicle; vehicle = null; v.m_20351_(this); } }
  public void m_8127_() { m_6038_(); }
  public void m_20153_() { for (int i = passengers.size() - 1; i >= 0; --i) passengers.get(i).m_8127_(); }
  public void m_7332_(Entity p) { m_19956_(p, Entity::m_6034_); }
  protected void m_19956_(Entity p, MoveFunction f) { if (m_20363_(p)) f.m_20372_(p, m_20185_(), m_20186_() + m_6048_() + p.m_6049_(), m_20189_()); }
  public double m_6048_() { return dimensions.f_20378_ * 0.75; }
  public double m_6049_() { return 0; }
  public Vec3 m_7688_(LivingEntity p) { return new Vec3(m_20185_(), bb.f_82292_, m_20189_()); }
  public boolean shouldRiderSit() { return true; }
  // NBT
  public CompoundTag m_20240_(CompoundTag t) {
    t.m_128365_("Pos", doubles(m_20185_(), m_20186_(), m_20189_())); t.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
    ListTag rot = new ListTag(); rot.add(FloatTag.m_128566_(yRot)); rot.add(FloatTag.m_128566_(xRot)); t.m_128365_("Rotation", rot);
    t.m_128350_("FallDistance", f_19789_); t.m_128376_("Fire", (short) remainingFireTicks); t.m_128376_("Air", (short) m_20146_()); t.m_128379_("OnGround", onGround);
    t.m_128379_("Invulnerable", invulnerable); t.m_128362_("UUID", f_19820_);
    Component n = m_7770_(); if (n != null) t.m_128359_("CustomName", Component.Serializer.m_130703_(n));
    if (m_20151_()) t.m_128379_("CustomNameVisible", true); if (m_20067_()) t.m_128379_("Silent", true); if (m_20068_()) t.m_128379_("NoGravity", true);
    if (m_142038_()) t.m_128379_("Glowing", true); if (m_146888_() > 0) t.m_128405_("TicksFrozen", m_146888_());
    if (!tags.isEmpty()) { ListTag l = new ListTag(); for (String s : tags) l.add(StringTag.m_129297_(s)); t.m_128365_("Tags", l); }
    if (persistentData != null) t.m_128365_("ForgeData", persistentData.m_6426_());
    m_7380_(t);
    if (m_20160_()) { ListTag l = new ListTag(); for (Entity p : passengers) { CompoundTag pt = new CompoundTag(); if (p.m_20086_(pt)) l.add(pt); } if (!l.isEmpty()) t.m_128365_("Passengers", l); }
    return t;
  }
  private static ListTag doubles(double... ds) { ListTag l = new ListTag(); for (double d : ds) l.add(DoubleTag.m_128500_(d)); return l; }
  public boolean m_20223_(CompoundTag t) { return !m_20159_() && m_20086_(t); }
  public boolean m_20086_(CompoundTag t) { if (removalReason != null && !removalReason.m_146966_()) return false; String id = m_20078_(); if (id == null) return false; t.m_128359_("id", id); m_20240_(t); return true; }
  public String m_20078_() { return type.m_20584_() && type.m_20654_() ? EntityType.m_20613_(type).toString() : null; }
  /**
   * Does not reject non-finite positions or rotations, which Minecraft reports by throwing
   * IllegalStateException, and does not read Forge capability data.
   */
  public void m_20258_(CompoundTag t) {
    ListTag pos = t.m_128437_("Pos", 6), mo = t.m_128437_("Motion", 6), rot = t.m_128437_("Rotation", 5);
    if (mo.size() == 3) { double x = mo.m_128772_(0), y = mo.m_128772_(1), z = mo.m_128772_(2); m_20334_(Math.abs(x) > 10 ? 0 : x, Math.abs(y) > 10 ? 0 : y, Math.abs(z) > 10 ? 0 : z); }
    if (pos.size() == 3) { m_20343_(Mth.m_14008_(pos.m_128772_(0), -3.0000512E7, 3.0000512E7), Mth.m_14008_(pos.m_128772_(1), -2.0E7, 2.0E7), Mth.m_14008_(pos.m_128772_(2), -3.0000512E7, 3.0000512E7)); f_19854_ = f_19790_ = m_20185_(); f_19855_ = f_19791_ = m_20186_(); f_19856_ = f_19792_ = m_20189_(); }
    if (rot.size() == 2) { m_146922_(rot.m_128775_(0)); m_146926_(rot.m_128775_(1)); f_19859_ = yRot; f_19860_ = xRot; m_5616_(yRot); m_5618_(yRot); }
    f_19789_ = t.m_128457_("FallDistance"); remainingFireTicks = t.m_128448_("Fire"); if (t.m_128441_("Air")) m_20301_(t.m_128448_("Air"));
    onGround = t.m_128471_("OnGround"); invulnerable = t.m_128471_("Invulnerable"); if (t.m_128403_("UUID")) m_20084_(t.m_128342_("UUID"));
    m_20090_();
    if (t.m_128425_("CustomName", 8)) { try { m_6593_(Component.Serializer.m_130701_(t.m_128461_("CustomName"))); } catch (Exception e) { } }
    m_20340_(t.m_128471_("CustomNameVisible")); m_20225_(t.m_128471_("Silent")); m_20242_(t.m_128471_("NoGravity")); m_146915_(t.m_128471_("Glowing")); m_146917_(t.m_128451_("TicksFrozen"));
    if (t.m_128425_("ForgeData", 10)) persistentData = t.m_128469_("ForgeData").m_6426_();
    if (t.m_128425_("Tags", 9)) { tags.clear(); ListTag l = t.m_128437_("Tags", 8); for (int i = 0; i < Math.min(l.size(), 1024); i++) tags.add(l.m_128778_(i)); }
    m_7378_(t);
  }
  // Forge
  public void onAddedToWorld() { isAddedToWorldFlag = true; }
  public void onRemovedFromWorld() { isAddedToWorldFlag = false; }
  public boolean isAddedToWorld() { return isAddedToWorldFlag; }
  public boolean canUpdate() { return true; }
  @FunctionalInterface public interface MoveFunction { void m_20372_(Entity e, double x, double y, double z); }
  public enum RemovalReason {
    KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
    private final boolean destroy, save;
    RemovalReason(boolean d, boolean s) { destroy = d; save = s; }
    public boolean m_146965_() { return destroy; }
    public boolean m_146966_() { return save; }
  }
}
