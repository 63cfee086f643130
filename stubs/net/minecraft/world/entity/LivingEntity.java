// Stand-in for Minecraft's LivingEntity: health from attributes, equipment, effects, hurt/death with Forge's events, plain walking and gravity.
package net.minecraft.world.entity;
import com.mojang.serialization.Dynamic; import java.util.*; import java.util.function.Predicate;
import net.minecraft.core.BlockPos; import net.minecraft.nbt.*; import net.minecraft.network.syncher.*; import net.minecraft.server.level.ServerLevel; import net.minecraft.sounds.SoundEvent; import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags; import net.minecraft.util.Mth; import net.minecraft.world.InteractionHand; import net.minecraft.world.damagesource.*; import net.minecraft.world.effect.*;
import net.minecraft.world.entity.ai.Brain; import net.minecraft.world.entity.ai.attributes.*; import net.minecraft.world.entity.item.ItemEntity; import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow; import net.minecraft.world.item.*; import net.minecraft.world.item.enchantment.EnchantmentHelper; import net.minecraft.world.level.GameRules; import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock; import net.minecraft.world.level.storage.loot.LootParams; import net.minecraft.world.level.storage.loot.parameters.*; import net.minecraft.world.level.block.state.BlockState; import net.minecraft.world.level.gameevent.GameEvent; import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks; import net.minecraftforge.common.MinecraftForge; import net.minecraftforge.event.ForgeEventFactory; import net.minecraftforge.event.entity.living.*;
public abstract class LivingEntity extends Entity {
  private static final EntityDataAccessor<Byte> f_20909_ = SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135027_);
  private static final EntityDataAccessor<Float> f_20961_ = SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135029_);
  private static final EntityDataAccessor<Integer> f_20940_ = SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<Optional<BlockPos>> f_20941_ = SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135039_);
  private final AttributeMap attributes; private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
  private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
  public boolean f_20911_, f_20890_, f_20899_; public InteractionHand f_20912_ = InteractionHand.MAIN_HAND; public int f_20913_, f_20916_, f_20917_, f_20919_, f_20891_, f_20922_, f_20889_;
  public final WalkAnimationState f_267362_ = new WalkAnimationState(); public float f_20883_, f_20884_, f_20885_, f_20886_, f_20900_, f_20901_, f_20902_, f_20921_, f_20920_; protected float f_20898_;
  protected Player f_20888_; private LivingEntity lastHurtByMob, lastHurtMob; private int lastHurtByMobTimestamp, lastHurtMobTimestamp, noJumpDelay; private float speed, absorption;
  protected ItemStack f_20935_ = ItemStack.f_41583_; protected int f_20936_; protected Brain<?> f_20939_; private DamageSource lastDamageSource; private long lastDamageStamp; private boolean experienceConsumed; private final CombatTracker combatTracker = new CombatTracker(this);
  protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
    super(type, level); AttributeSupplier sup = DefaultAttributes.m_22297_(type);
    if (sup == null) throw new IllegalStateException("No attributes for entity type " + EntityType.m_20613_(type) + " (none given in EntityAttributeCreationEvent)");
    attributes = new AttributeMap(sup); m_21153_(m_21233_()); f_19850_ = true;
    m_146922_((float) (Math.random() * 360)); f_20885_ = m_146908_(); m_274367_(0.6F);
    f_20939_ = m_8075_(new Dynamic<>(NbtOps.f_128958_, new CompoundTag()));
  }
  protected void m_8097_() { f_19804_.m_135372_(f_20909_, (byte) 0); f_19804_.m_135372_(f_20961_, 1.0F); f_19804_.m_135372_(f_20940_, 0); f_19804_.m_135372_(f_20941_, Optional.empty()); }
  /**
   * Forge's own version also registers its nametag-distance, entity-gravity and step-height
   * attributes, but only swim speed is added here.
   */
  public static AttributeSupplier.Builder m_21183_() { return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_).m_22266_(net.minecraftforge.common.ForgeMod.SWIM_SPEED.get()); }
  public Brain<?> m_6274_() { return f_20939_; }
  protected Brain.Provider<?> m_5490_() { return Brain.m_21923_(List.of(), List.of()); }
  protected Brain<?> m_8075_(Dynamic<?> d) { return m_5490_().m_22073_(d); }
  // health and attributes
  public float m_21223_() { return f_19804_.m_135370_(f_20961_); }
  public void m_21153_(float h) { f_19804_.m_135381_(f_20961_, Mth.m_14036_(h, 0.0F, m_21233_())); }
  public final float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
  public boolean m_21224_() { return m_21223_() <= 0.0F; }
  public boolean m_6084_() { return !m_213877_() && m_21223_() > 0.0F; }
  /**
   * With Forge, Minecraft first posts a heal event that can change or cancel the amount, but none
   * is posted here.
   */
  public void m_5634_(float a) { if (m_21223_() > 0.0F && a > 0) m_21153_(m_21223_() + a); }
  public float m_6103_() { return absorption; }
  public void m_7911_(float a) { absorption = Math.max(0, a); }
  public AttributeInstance m_21051_(Attribute a) { return attributes.m_22146_(a); }
  public double m_21133_(Attribute a) { return attributes.m_22181_(a); }
  public int m_21230_() { return Mth.m_14107_(m_21133_(Attributes.f_22284_)); }
  public float m_6113_() { return speed; }
  public void m_7910_(float s) { speed = s; }
  public MobType m_6336_() { return MobType.f_21640_; }
  public boolean m_21222_() { return m_6336_() == MobType.f_21641_; }
  public boolean m_6162_() { return false; }
  public float m_6134_() { return m_6162_() ? 0.5F : 1.0F; }
  public EntityDimensions m_6972_(Pose p) { return p == Pose.SLEEPING ? EntityDimensions.m_20395_(0.2F, 0.2F) : super.m_6972_(p).m_20388_(m_6134_()); }
  protected float m_6431_(Pose p, EntityDimensions d) { return d.f_20378_ * 0.85F; }
  public void m_7350_(EntityDataAccessor<?> k) { super.m_7350_(k); }
  // equipment
  public abstract Iterable<ItemStack> m_6168_();
  public abstract ItemStack m_6844_(EquipmentSlot s);
  public abstract void m_8061_(EquipmentSlot s, ItemStack i);
  public abstract HumanoidArm m_5737_();
  public Iterable<ItemStack> m_6167_() { return List.of(m_21205_(), m_21206_()); }
  public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
  public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
  public ItemStack m_21120_(InteractionHand h) { return m_6844_(h == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
  public void m_21008_(InteractionHand h, ItemStack s) { m_8061_(h == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, s); }
  public boolean m_21093_(Predicate<ItemStack> p) { return p.test(m_21205_()) || p.test(m_21206_()); }
  public static EquipmentSlot m_147233_(ItemStack s) { EquipmentSlot e = s.getEquipmentSlot(); if (e != null) return e; return s.m_41720_() instanceof Equipable q ? q.m_40402_() : EquipmentSlot.MAINHAND; }
  protected void m_238392_(EquipmentSlot slot, ItemStack old, ItemStack now) { if (!ItemStack.m_150942_(old, now) && !f_19803_ && !now.m_41619_() && !m_20067_() && now.m_41720_() instanceof Equipable q) m_5496_(q.m_150681_(), 1.0F, 1.0F); }
  /**
   * Minecraft also sends changed equipment to tracking clients at this point, whereas this stub
   * only posts the Forge event and swaps attribute modifiers.
   */
  private void detectEquipmentUpdates() {
    for (EquipmentSlot s : EquipmentSlot.values()) {
      ItemStack old = lastEquipment.getOrDefault(s, ItemStack.f_41583_), now = m_6844_(s);
      if (ItemStack.m_41728_(now, old)) continue;
      MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, s, old, now));
      if (!old.m_41619_()) attributes.m_22178_(old.m_41638_(s));
      if (!now.m_41619_()) attributes.m_22161_(now.m_41638_(s));
      lastEquipment.put(s, now.m_41777_());
    }
  }
  /**
   * Event bytes here follow enum order, so feet gets 49 and head gets 52, whereas Minecraft maps
   * head to 49, chest to 50, legs to 51 and feet to 52.
   */
  public void m_21166_(EquipmentSlot s) { m_9236_().m_7605_(this, (byte) (47 + s.ordinal())); }
  public void m_21190_(InteractionHand h) { m_21166_(h == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
  /**
   * Minecraft measures the swing against a duration that haste and mining-fatigue effects change,
   * and it broadcasts the swing to clients, whereas here the duration is fixed at 6 and nothing is
   * sent.
   */
  public void m_21011_(InteractionHand h, boolean upd) { if (!f_20911_ || f_20913_ >= 3 || f_20913_ < 0) { f_20913_ = -1; f_20911_ = true; f_20912_ = h; } }
  public void m_6674_(InteractionHand h) { m_21011_(h, false); }
  protected void m_21203_() { if (f_20911_) { if (++f_20913_ >= 6) { f_20913_ = 0; f_20911_ = false; } } else f_20913_ = 0; f_20921_ = f_20913_ / 6.0F; }
  public void m_5616_(float r) { f_20885_ = r; }
  public float m_6080_() { return f_20885_; }
  public void m_5618_(float r) { f_20883_ = r; }
  // effects
  public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }
  public boolean m_21023_(MobEffect e) { return activeEffects.containsKey(e); }
  public MobEffectInstance m_21124_(MobEffect e) { return activeEffects.get(e); }
  public final boolean m_7292_(MobEffectInstance i) { return m_147207_(i, null); }
  /**
   * None of Forge's effect events (applicable, added, remove, expired) are posted anywhere in this
   * stub, and no effect colour or ambience is synced.
   */
  public boolean m_147207_(MobEffectInstance i, Entity src) {
    if (!m_7301_(i)) return false; MobEffectInstance old = activeEffects.get(i.m_19544_());
    if (old == null) { activeEffects.put(i.m_19544_(), i); m_142540_(i, src); return true; }
    if (old.m_19558_(i)) { m_141973_(old, true, src); return true; } return false;
  }
  public boolean m_7301_(MobEffectInstance i) {
    if (m_6336_() == MobType.f_21641_) { MobEffect e = i.m_19544_(); if (e == MobEffects.f_19605_ || e == MobEffects.f_19614_) return false; }
    return true;
  }
  public boolean m_5801_() { return true; }
  public MobEffectInstance m_6234_(MobEffect e) { return activeEffects.remove(e); }
  public boolean m_21195_(MobEffect e) { MobEffectInstance i = m_6234_(e); if (i == null) return false; m_7285_(i); return true; }
  public boolean m_21219_() { if (m_9236_().m_5776_()) return false; boolean any = false; for (MobEffectInstance i : new ArrayList<>(activeEffects.values())) { activeEffects.remove(i.m_19544_()); m_7285_(i); any = true; } return any; }
  protected void m_142540_(MobEffectInstance i, Entity src) { if (!m_9236_().m_5776_()) i.m_19544_().m_6385_(this, attributes, i.m_19564_()); }
  protected void m_141973_(MobEffectInstance i, boolean re, Entity src) { if (re && !m_9236_().m_5776_()) { MobEffect e = i.m_19544_(); e.m_6386_(this, attributes, i.m_19564_()); e.m_6385_(this, attributes, i.m_19564_()); } }
  protected void m_7285_(MobEffectInstance i) { if (!m_9236_().m_5776_()) { i.m_19544_().m_6386_(this, attributes, i.m_19564_()); if (m_21223_() > m_21233_()) m_21153_(m_21233_()); } }
  protected void m_21217_() {
    for (MobEffectInstance i : new ArrayList<>(activeEffects.values())) {
      if (activeEffects.get(i.m_19544_()) != i) continue;
      if (!i.m_19552_(this, () -> m_141973_(i, true, null))) { if (!m_9236_().m_5776_()) { activeEffects.remove(i.m_19544_()); m_7285_(i); } }
    }
  }
  // ticking and movement
  public void m_8119_() {
    if (ForgeHooks.onLivingTick(this)) return;
    super.m_8119_(); updatingUsingItem();
    if (!m_9236_().m_5776_()) { detectEquipmentUpdates(); if (m_5803_() && !bedExists()) m_5796_(); }
    if (!m_213877_()) m_8107_();
    double dx = m_20185_() - f_19854_, dz = m_20189_() - f_19856_; float body = f_20883_;
    if (dx * dx + dz * dz > 0.0025) body = (float) Mth.m_14136_(dz, dx) * (180F / (float) Math.PI) - 90.0F;
    if (f_20921_ > 0) body = m_146908_();
    m_5632_(body, 0);
    if (m_5803_()) m_146926_(0.0F);
  }
  protected float m_5632_(float body, float amt) { float d = Mth.m_14177_(body - f_20883_); f_20883_ += d * 0.3F; float h = Mth.m_14177_(m_146908_() - f_20883_); if (Math.abs(h) > 50) f_20883_ += h - Math.signum(h) * 50; return amt; }
  public void m_6075_() {
    f_20920_ = f_20921_;
    super.m_6075_();
    if (m_6084_() && !m_9236_().m_5776_()) {
      if (m_5830_()) m_6469_(m_269291_().m_269318_(), 1.0F);
      // Air drops by one every tick here, whereas Minecraft may skip the drop for Respiration and
      // also spawns bubbles when air reaches -20.
      if (m_204029_(net.minecraft.tags.FluidTags.f_13131_) && !m_6040_() && !m_21023_(MobEffects.f_19608_)) { m_20301_(m_20146_() - 1); if (m_20146_() == -20) { m_20301_(0); m_6469_(m_269291_().m_269063_(), 2.0F); } }
      else if (m_20146_() < m_6062_()) m_20301_(Math.min(m_20146_() + 4, m_6062_()));
      if (m_6126_() && m_20071_()) m_6469_(m_269291_().m_269063_(), 1.0F);
    }
    if (f_20916_ > 0) --f_20916_; if (f_19802_ > 0 && !(this instanceof net.minecraft.server.level.ServerPlayer)) --f_19802_;
    if (m_21224_()) m_6153_();
    if (f_20889_ > 0) --f_20889_; else f_20888_ = null;
    if (lastHurtMob != null && !lastHurtMob.m_6084_()) lastHurtMob = null;
    if (lastHurtByMob != null && (!lastHurtByMob.m_6084_() || f_19797_ - lastHurtByMobTimestamp > 100)) m_6703_(null);
    m_21217_(); f_20886_ = f_20885_; f_20884_ = f_20883_; f_19859_ = m_146908_(); f_19860_ = m_146909_();
  }
  /**
   * Minecraft returns true for undead mobs, so undead drown here like any other mob.
   */
  public boolean m_6040_() { return false; }
  public boolean m_21255_() { return m_20291_(7); }
  public void m_6598_(Player p) { f_20888_ = p; f_20889_ = f_19797_; }
  public ItemStack m_6298_(ItemStack weapon) { return ItemStack.f_41583_; }
  public SoundEvent m_7866_(ItemStack s) { return SoundEvents.f_11912_; }
  public ItemStack m_5584_(Level l, ItemStack s) {
    if (s.m_41614_()) { l.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), m_7866_(s), net.minecraft.sounds.SoundSource.NEUTRAL, 1.0F, 1.0F + (l.f_46441_.m_188501_() - l.f_46441_.m_188501_()) * 0.4F);
      net.minecraft.world.food.FoodProperties fp = s.getFoodProperties(this);
      if (fp != null) for (com.mojang.datafixers.util.Pair<MobEffectInstance, Float> e : fp.m_38749_()) if (!l.m_5776_() && e.getFirst() != null && l.f_46441_.m_188501_() < e.getSecond()) m_7292_(new MobEffectInstance(e.getFirst()));
      if (!(this instanceof Player p && p.m_150110_().f_35937_)) s.m_41774_(1); }
    return s;
  }
  public void m_217045_() { experienceConsumed = true; }
  public List<Pose> m_7431_() { return List.of(Pose.STANDING); }
  public net.minecraft.world.phys.AABB m_21270_(Pose p) { return m_6972_(p).m_20384_(0, 0, 0); }
  public net.minecraft.core.Direction m_21259_() { BlockPos p = m_21257_().orElse(null); return p != null ? BedBlock.m_49485_(m_9236_(), p) : null; }
  public CombatTracker m_21231_() { return combatTracker; }
  public boolean m_6126_() { return false; }
  /**
   * Forge's ladder check also counts an open trapdoor above a ladder and blocks that declare
   * themselves ladders, but this stub checks only the climbable tag.
   */
  public boolean m_6147_() { return !m_5833_() && m_9236_().m_8055_(m_20183_()).m_204336_(net.minecraft.tags.BlockTags.f_13082_); }
  protected boolean m_6107_() { return m_21224_(); }
  public boolean m_21515_() { return !m_9236_().m_5776_(); }
  protected void m_6140_() {}
  public void m_6862_(boolean j) { f_20899_ = j; }
  /**
   * Minecraft's step also handles powder-snow freezing and its damage, as well as elytra flight,
   * and none of that happens here.
   */
  public void m_8107_() {
    if (noJumpDelay > 0) --noJumpDelay;
    Vec3 v = m_20184_(); m_20334_(Math.abs(v.f_82479_) < 0.003 ? 0 : v.f_82479_, Math.abs(v.f_82480_) < 0.003 ? 0 : v.f_82480_, Math.abs(v.f_82481_) < 0.003 ? 0 : v.f_82481_);
    if (m_6107_()) { f_20899_ = false; f_20900_ = 0; f_20902_ = 0; } else if (m_21515_()) m_6140_();
    if (f_20899_) { if (m_20069_() || m_20077_()) m_20256_(m_20184_().m_82520_(0, 0.04, 0)); else if (m_20096_() && noJumpDelay == 0) { m_6135_(); noJumpDelay = 10; } } else noJumpDelay = 0;
    f_20900_ *= 0.98F; f_20902_ *= 0.98F;
    m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
    if (!m_9236_().m_5776_()) m_6138_();
  }
  protected float m_6118_() { return 0.42F * m_20098_(); }
  /**
   * This is always 1 here, so blocks such as honey never shorten a jump, whereas Minecraft takes
   * the factor from the block at or below the feet.
   */
  protected float m_20098_() { return 1.0F; }
  public double m_285755_() { return m_21023_(MobEffects.f_19603_) ? 0.1 * (m_21124_(MobEffects.f_19603_).m_19564_() + 1) : 0; }
  protected void m_6135_() {
    Vec3 v = m_20184_(); m_20334_(v.f_82479_, m_6118_() + m_285755_(), v.f_82481_);
    if (m_20142_()) { float r = m_146908_() * ((float) Math.PI / 180F); m_20256_(m_20184_().m_82520_(-Mth.m_14031_(r) * 0.2F, 0, Mth.m_14089_(r) * 0.2F)); }
    f_19812_ = true; ForgeHooks.onLivingJump(this);
  }
  protected float m_245547_(Player p) { return 0.02F; }
  protected float flyingSpeed() { return this instanceof Player p ? m_245547_(p) : 0.02F; }
  public void m_7023_(Vec3 in) {
    if (!m_21515_()) return;
    // Gravity is a fixed 0.08 (or 0.01) here, whereas with Forge it comes from the entity-gravity
    // attribute, and elytra flight and Forge fluid types have no branch here.
    double g = m_20184_().f_82480_ <= 0 && m_21023_(MobEffects.f_19591_) ? 0.01 : 0.08;
    // In water every axis is scaled by 0.8, whereas Minecraft's horizontal drag changes with
    // sprinting, Depth Strider and Dolphin's Grace, and it lifts the entity out only when the
    // space ahead is free.
    if (m_20069_() || m_20077_()) { boolean w = m_20069_(); AttributeInstance sw = w ? attributes.m_22146_(net.minecraftforge.common.ForgeMod.SWIM_SPEED.get()) : null; m_19920_(0.02F * (sw != null ? (float) sw.m_22135_() : 1.0F), in); m_6478_(MoverType.SELF, m_20184_()); m_20256_(m_20184_().m_82490_(w ? 0.8 : 0.5)); if (!m_20068_()) m_20256_(m_20184_().m_82520_(0, -g / (w ? 16 : 4), 0)); if (f_19862_ && f_20899_) m_20334_(m_20184_().f_82479_, 0.3, m_20184_().f_82481_); return; }
    BlockPos below = m_20099_(); float fr = m_20096_() ? m_9236_().m_8055_(below).m_60734_().m_49958_() : 1.0F, f = m_20096_() ? fr * 0.91F : 0.91F;
    m_19920_(m_20096_() ? m_6113_() * (0.21600002F / (fr * fr * fr)) : flyingSpeed(), in);
    if (m_6147_()) { m_183634_(); Vec3 v = m_20184_(); m_20334_(Mth.m_14008_(v.f_82479_, -0.15, 0.15), Math.max(v.f_82480_, -0.15), Mth.m_14008_(v.f_82481_, -0.15, 0.15)); }
    m_6478_(MoverType.SELF, m_20184_());
    Vec3 v = m_20184_(); if ((f_19862_ || f_20899_) && m_6147_()) v = new Vec3(v.f_82479_, 0.2, v.f_82481_);
    double y = v.f_82480_; MobEffectInstance lev = m_21124_(MobEffects.f_19620_);
    if (lev != null) y += (0.05 * (lev.m_19564_() + 1) - y) * 0.2; else if (!m_20068_()) y -= g;
    m_20334_(v.f_82479_ * f, y * 0.98F, v.f_82481_ * f); m_267689_(false);
  }
  public void m_267689_(boolean h) { double dx = m_20185_() - f_19854_, dy = h ? m_20186_() - f_19855_ : 0, dz = m_20189_() - f_19856_; f_267362_.m_267566_(Math.min((float) Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0F, 1.0F), 0.4F); }
  public float m_21324_(float pt) { return 0.0F; }
  /**
   * Minecraft also hurts an entity squeezed among more than maxEntityCramming others, but no
   * cramming damage exists in this stub.
   */
  protected void m_6138_() {
    for (Entity e : m_9236_().m_6249_(this, m_20191_(), x -> x.m_6094_() && !x.m_20365_(this))) m_7324_(e);
  }
  protected void m_7324_(Entity e) { e.m_7334_(this); }
  public boolean m_6094_() { return m_6084_() && !m_5833_() && !m_6147_(); }
  public boolean m_6087_() { return !m_213877_(); }
  // damage and death
  public boolean m_6469_(DamageSource s, float amount) {
    if (!ForgeHooks.onLivingAttack(this, s, amount)) return false;
    if (m_6673_(s) || m_9236_().m_5776_() || m_21224_()) return false;
    if (s.m_269533_(DamageTypeTags.f_268745_) && m_21023_(MobEffects.f_19607_)) return false;
    if (m_5803_()) m_5796_(); f_20891_ = 0;
    boolean blocked = false;
    if (amount > 0 && m_21275_(s)) {
      ShieldBlockEvent ev = ForgeHooks.onShieldBlock(this, s, amount);
      if (!ev.isCanceled()) { if (ev.shieldTakesDamage()) m_7909_(amount); amount -= ev.getBlockedDamage(); if (!s.m_269533_(DamageTypeTags.f_268524_) && s.m_7640_() instanceof LivingEntity l) m_6728_(l); blocked = amount <= 0; }
    }
    boolean full = true;
    // Minecraft lets damage tagged bypasses_cooldown skip this invulnerability window and
    // multiplies freezing damage by 5 for some entity types, but neither happens here.
    if (f_19802_ > 10) { if (amount <= f_20898_) return false; m_6475_(s, amount - f_20898_); f_20898_ = amount; full = false; }
    else { f_20898_ = amount; f_19802_ = 20; m_6475_(s, amount); f_20917_ = 10; f_20916_ = f_20917_; }
    // Helmet damage comes after health is reduced here, and the amount is not cut to 75% as it is
    // in Minecraft.
    if ((s.m_276093_(DamageTypes.f_268591_) || s.m_276093_(DamageTypes.f_268714_) || s.m_276093_(DamageTypes.f_268481_)) && !m_6844_(EquipmentSlot.HEAD).m_41619_()) m_142642_(s, amount);
    Entity att = s.m_7639_();
    if (att != null) {
      if (att instanceof LivingEntity l) m_6703_(l);
      if (att instanceof Player p) { f_20889_ = 100; f_20888_ = p; }
      else if (att instanceof TamableAnimal t && t.m_21824_() && t.m_269323_() instanceof Player p) { f_20889_ = 100; f_20888_ = p; }
    }
    if (full) {
      m_9236_().m_7605_(this, blocked ? (byte) 29 : (byte) 2);
      if (!blocked || amount > 0) m_5834_();
      if (att != null && !s.m_269533_(DamageTypeTags.f_268415_)) {
        double dx = att.m_20185_() - m_20185_(), dz; for (dz = att.m_20189_() - m_20189_(); dx * dx + dz * dz < 1.0E-4; dz = (Math.random() - Math.random()) * 0.01) dx = (Math.random() - Math.random()) * 0.01;
        m_147240_(0.4, dx, dz);
      }
    }
    if (m_21224_()) { if (!m_21262_(s)) { SoundEvent d = m_5592_(); if (full && d != null) m_5496_(d, m_6121_(), m_6100_()); m_6667_(s); } }
    else if (full) m_6677_(s);
    boolean ok = !blocked || amount > 0; if (ok) { lastDamageSource = s; lastDamageStamp = m_9236_().m_46467_(); }
    return ok;
  }
  protected void m_6475_(DamageSource s, float amount) {
    if (m_6673_(s)) return;
    amount = ForgeHooks.onLivingHurt(this, s, amount); if (amount <= 0) return;
    amount = m_21161_(s, amount); amount = m_6515_(s, amount);
    float left = Math.max(amount - m_6103_(), 0.0F); m_7911_(m_6103_() - (amount - left));
    left = ForgeHooks.onLivingDamage(this, s, left);
    if (left != 0) { combatTracker.m_289194_(s, left); m_21153_(m_21223_() - left); m_146850_(GameEvent.f_223706_); }
  }
  protected float m_21161_(DamageSource s, float a) { if (!s.m_269533_(DamageTypeTags.f_268738_)) { m_6472_(s, a); a = CombatRules.m_19272_(a, m_21230_(), (float) m_21133_(Attributes.f_22285_)); } return a; }
  /**
   * Minecraft keys each skip to the bypasses_effects, bypasses_resistance and
   * bypasses_enchantments tags, whereas this stub tests single damage types and never skips the
   * protection step.
   */
  protected float m_6515_(DamageSource s, float a) {
    if (s.m_276093_(DamageTypes.f_268513_)) return a;
    if (m_21023_(MobEffects.f_19606_) && !s.m_276093_(DamageTypes.f_268724_) && !s.m_276093_(DamageTypes.f_286979_)) { int i = (m_21124_(MobEffects.f_19606_).m_19564_() + 1) * 5; a = Math.max(a * (25 - i) / 25.0F, 0.0F); }
    if (a <= 0) return 0; int k = EnchantmentHelper.m_44856_(m_6168_(), s); return k > 0 ? CombatRules.m_19269_(a, k) : a;
  }
  protected void m_6472_(DamageSource s, float a) {}
  protected void m_142642_(DamageSource s, float a) {}
  protected void m_7909_(float a) {}
  protected void m_6728_(LivingEntity l) { l.m_147240_(0.5, l.m_20185_() - m_20185_(), l.m_20189_() - m_20189_()); }
  public boolean m_21275_(DamageSource s) {
    boolean pierce = s.m_7640_() instanceof AbstractArrow a && a.m_36796_() > 0;
    if (!s.m_269533_(DamageTypeTags.f_276146_) && m_21254_() && !pierce) { Vec3 p = s.m_7270_(); if (p != null) { Vec3 d = p.m_82505_(m_20182_()).m_82541_(); return new Vec3(d.f_82479_, 0, d.f_82481_).m_82526_(m_20252_(1.0F)) < 0; } }
    return false;
  }
  public boolean m_21254_() { if (!m_6117_() || f_20935_.m_41619_()) return false; return f_20935_.m_41720_().m_6164_(f_20935_) == UseAnim.BLOCK && f_20935_.m_41779_() - f_20936_ >= 5; }
  public void m_147240_(double str, double x, double z) {
    LivingKnockBackEvent ev = ForgeHooks.onLivingKnockBack(this, (float) str, x, z); if (ev.isCanceled()) return;
    str = ev.getStrength() * (1.0 - m_21133_(Attributes.f_22278_)); x = ev.getRatioX(); z = ev.getRatioZ();
    if (str > 0) { f_19812_ = true; Vec3 v = m_20184_(), d = new Vec3(x, 0, z).m_82541_().m_82490_(str); m_20334_(v.f_82479_ / 2 - d.f_82479_, m_20096_() ? Math.min(0.4, v.f_82480_ / 2 + str) : v.f_82480_, v.f_82481_ / 2 - d.f_82481_); }
  }
  public boolean m_142535_(float dist, float mult, DamageSource s) {
    float[] ev = ForgeHooks.onLivingFall(this, dist, mult); if (ev == null) return false;
    // Minecraft gives no fall damage to entity types in its fall_damage_immune tag and plays a
    // landing-block sound, but neither happens here.
    int d = Mth.m_14167_((ev[0] - 3.0F - (float) m_285755_() * 10) * ev[1]);
    if (d > 0) { m_5496_(d > 4 ? SoundEvents.f_11908_ : SoundEvents.f_11916_, 1.0F, 1.0F); m_6469_(s, d); return true; }
    return false;
  }
  private boolean m_21262_(DamageSource s) {
    if (s.m_276093_(DamageTypes.f_268724_) || s.m_276093_(DamageTypes.f_286979_)) return false;
    for (InteractionHand h : InteractionHand.values()) {
      ItemStack st = m_21120_(h);
      if (st.m_150930_(Items.f_42747_) && ForgeHooks.onLivingUseTotem(this, s, st, h)) {
        st.m_41774_(1); m_21153_(1.0F); m_21219_(); m_7292_(new MobEffectInstance(MobEffects.f_19605_, 900, 1)); m_7292_(new MobEffectInstance(MobEffects.f_19617_, 100, 1)); m_7292_(new MobEffectInstance(MobEffects.f_19607_, 800, 0));
        m_9236_().m_7605_(this, (byte) 35); return true;
      }
    }
    return false;
  }
  public DamageSource m_21225_() { if (m_9236_().m_46467_() - lastDamageStamp > 40) lastDamageSource = null; return lastDamageSource; }
  public void m_6667_(DamageSource s) {
    if (ForgeHooks.onLivingDeath(this, s)) return;
    if (m_213877_() || f_20890_) return;
    Entity k = s.m_7639_(); LivingEntity credit = m_21232_(); if (credit != null) credit.m_5993_(this, 0, s);
    if (m_5803_()) m_5796_(); f_20890_ = true;
    if (m_9236_() instanceof ServerLevel sl) { if (k == null || k.m_214076_(sl, this)) { m_146850_(GameEvent.f_223707_); m_6668_(s); } m_9236_().m_7605_(this, (byte) 3); }
    m_20124_(Pose.DYING);
  }
  public void m_5993_(Entity killed, int score, DamageSource s) {}
  public LivingEntity m_21232_() { if (f_20888_ != null) return f_20888_; return lastHurtByMob; }
  protected void m_6668_(DamageSource s) {
    // Looting comes straight from the killer's enchantments here, whereas Forge posts a
    // looting-level event that can change it.
    Entity k = s.m_7639_(); int looting = k instanceof LivingEntity l ? EnchantmentHelper.m_44930_(l) : 0;
    captureDrops(new ArrayList<>()); boolean recent = f_20889_ > 0;
    if (m_6125_() && m_9236_().m_46469_().m_46207_(GameRules.f_46135_)) { m_7625_(s, recent); m_7472_(s, looting, recent); }
    m_5907_(); m_21226_();
    Collection<ItemEntity> drops = captureDrops(null);
    if (!ForgeHooks.onLivingDrops(this, s, drops, looting, recent)) drops.forEach(m_9236_()::m_7967_);
  }
  public net.minecraft.resources.ResourceLocation m_5743_() { return m_6095_().m_20677_(); }
  protected void m_7625_(DamageSource s, boolean recent) {
    if (!(m_9236_() instanceof ServerLevel sl) || sl.m_7654_() == null) return;
    LootParams.Builder b = new LootParams.Builder(sl).m_287286_(LootContextParams.f_81455_, this).m_287286_(LootContextParams.f_81460_, m_20182_()).m_287286_(LootContextParams.f_81457_, s)
      .m_287289_(LootContextParams.f_81458_, s.m_7639_()).m_287289_(LootContextParams.f_81459_, s.m_7640_());
    if (recent && f_20888_ != null) b = b.m_287286_(LootContextParams.f_81456_, f_20888_).m_287239_(f_20888_.m_36336_());
    sl.m_7654_().m_278653_().m_278676_(m_5743_()).m_287195_(b.m_287235_(LootContextParamSets.f_81415_)).forEach(i -> m_19983_(i));
  }
  protected void m_7472_(DamageSource s, int looting, boolean recent) {}
  protected void m_5907_() {}
  protected void m_21226_() {
    // The doMobLoot rule gates both branches here, whereas in Minecraft an entity that always
    // drops experience ignores that rule.
    if (m_9236_() instanceof ServerLevel sl && !experienceConsumed && (m_6149_() && f_20889_ > 0 || m_6124_()) && m_9236_().m_46469_().m_46207_(GameRules.f_46135_)) {
      int xp = ForgeEventFactory.getExperienceDrop(this, f_20888_, m_213860_()); if (xp > 0) ExperienceOrb.m_147082_(sl, m_20182_(), xp);
    }
  }
  public int m_213860_() { return 0; }
  protected boolean m_6149_() { return !m_6162_(); }
  protected boolean m_6124_() { return false; }
  protected boolean m_6125_() { return !m_6162_(); }
  protected void m_6153_() { ++f_20919_; if (f_20919_ >= 20 && !m_9236_().m_5776_() && !m_213877_()) { m_9236_().m_7605_(this, (byte) 60); m_142687_(RemovalReason.KILLED); } }
  protected void m_6088_() { m_6469_(m_269291_().m_269341_(), 4.0F); }
  public void m_6074_() { m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE); }
  protected void m_6677_(DamageSource s) { SoundEvent e = m_7975_(s); if (e != null) m_5496_(e, m_6121_(), m_6100_()); }
  private static final SoundEvent HURT = SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation("entity.generic.hurt")), DEATH = SoundEvent.m_262824_(new net.minecraft.resources.ResourceLocation("entity.generic.death"));
  protected SoundEvent m_7975_(DamageSource s) { return HURT; }
  protected SoundEvent m_5592_() { return DEATH; }
  protected float m_6121_() { return 1.0F; }
  public float m_6100_() { return m_6162_() ? (f_19796_.m_188501_() - f_19796_.m_188501_()) * 0.2F + 1.5F : (f_19796_.m_188501_() - f_19796_.m_188501_()) * 0.2F + 1.0F; }
  public LivingEntity m_21188_() { return lastHurtByMob; }
  public int m_21213_() { return lastHurtByMobTimestamp; }
  public void m_6703_(LivingEntity e) { lastHurtByMob = e; lastHurtByMobTimestamp = f_19797_; }
  public LivingEntity m_21214_() { return lastHurtMob; }
  public int m_21215_() { return lastHurtMobTimestamp; }
  public void m_21335_(Entity e) { lastHurtMob = e instanceof LivingEntity l ? l : null; lastHurtMobTimestamp = f_19797_; }
  public boolean m_6779_(LivingEntity t) { return !(t instanceof Player p && m_9236_().m_46791_() == net.minecraft.world.Difficulty.PEACEFUL) && t.m_142066_() && t.m_5789_(); }
  public boolean m_5789_() { return !m_5833_(); }
  public boolean m_142066_() { return !m_5833_() && m_6084_(); }
  public boolean m_142582_(Entity e) {
    if (e.m_9236_() != m_9236_()) return false;
    Vec3 a = new Vec3(m_20185_(), m_20188_(), m_20189_()), b = new Vec3(e.m_20185_(), e.m_20188_(), e.m_20189_());
    if (b.m_82554_(a) > 128) return false;
    return m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(a, b, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
  }
  public boolean m_7327_(Entity e) { m_21335_(e); return false; }
  // using items
  public boolean m_6117_() { return (f_19804_.m_135370_(f_20909_) & 1) != 0; }
  protected void m_21155_(int f, boolean v) { byte b = f_19804_.m_135370_(f_20909_); f_19804_.m_135381_(f_20909_, (byte) (v ? b | f : b & ~f)); }
  public InteractionHand m_7655_() { return (f_19804_.m_135370_(f_20909_) & 2) != 0 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND; }
  public ItemStack m_21211_() { return f_20935_; }
  public int m_21252_() { return m_6117_() ? f_20935_.m_41779_() - f_20936_ : 0; }
  public void m_6672_(InteractionHand h) {
    ItemStack s = m_21120_(h); if (s.m_41619_() || m_6117_()) return;
    int dur = ForgeEventFactory.onItemUseStart(this, s, s.m_41779_()); if (dur <= 0) return;
    f_20935_ = s; f_20936_ = dur; if (!m_9236_().m_5776_()) { m_21155_(1, true); m_21155_(2, h == InteractionHand.OFF_HAND); }
  }
  private void updatingUsingItem() {
    if (!m_6117_()) return;
    if (ItemStack.m_41656_(m_21120_(m_7655_()), f_20935_)) { f_20935_ = m_21120_(m_7655_()); m_142106_(f_20935_); } else m_5810_();
  }
  /**
   * Minecraft also makes item-use particles and sounds during use, such as while eating, but none
   * are made here.
   */
  protected void m_142106_(ItemStack s) {
    if (!s.m_41619_()) f_20936_ = ForgeEventFactory.onItemUseTick(this, s, f_20936_);
    if (f_20936_ > 0) s.m_41731_(m_9236_(), this, f_20936_);
    if (--f_20936_ <= 0 && !m_9236_().m_5776_() && !s.m_41781_()) m_8095_();
  }
  protected void m_8095_() {
    if (m_9236_().m_5776_() && !m_6117_()) return; InteractionHand h = m_7655_();
    // Minecraft releases the item at this point so that it can act on release, whereas this stub
    // just stops using it.
    if (!f_20935_.equals(m_21120_(h))) { m_5810_(); return; }
    if (!f_20935_.m_41619_() && m_6117_()) {
      ItemStack copy = f_20935_.m_41777_(), res = f_20935_.m_41671_(m_9236_(), this);
      res = ForgeEventFactory.onItemUseFinish(this, copy, f_20936_, res);
      if (res != f_20935_) m_21008_(h, res); m_5810_();
    }
  }
  public void m_5810_() { if (!m_9236_().m_5776_()) m_21155_(1, false); f_20935_ = ItemStack.f_41583_; f_20936_ = 0; }
  public void m_21253_() {
    if (!f_20935_.m_41619_() && !ForgeEventFactory.onUseItemStop(this, f_20935_, f_20936_)) f_20935_.m_41674_(m_9236_(), this, f_20936_);
    m_5810_();
  }
  // sleeping
  public Optional<BlockPos> m_21257_() { return f_19804_.m_135370_(f_20941_); }
  public void m_21250_(BlockPos p) { f_19804_.m_135381_(f_20941_, Optional.of(p)); }
  public void m_21251_() { f_19804_.m_135381_(f_20941_, Optional.empty()); }
  public boolean m_5803_() { return m_21257_().isPresent(); }
  private boolean bedExists() { return m_21257_().map(p -> ForgeEventFactory.fireSleepingLocationCheck(this, p)).orElse(false); }
  public void m_5802_(BlockPos p) {
    if (m_20159_()) m_8127_(); BlockState s = m_9236_().m_8055_(p);
    if (s.m_60734_() instanceof BedBlock) m_9236_().m_7731_(p, s.m_61124_(BedBlock.f_49441_, true), 3);
    m_20124_(Pose.SLEEPING); m_6034_(p.m_123341_() + 0.5, p.m_123342_() + 0.6875, p.m_123343_() + 0.5); m_21250_(p); m_20256_(Vec3.f_82478_); f_19812_ = true;
  }
  public void m_5796_() {
    m_21257_().filter(m_9236_()::m_46805_).ifPresent(p -> { BlockState s = m_9236_().m_8055_(p);
      if (s.m_60734_() instanceof BedBlock) m_9236_().m_7731_(p, s.m_61124_(BedBlock.f_49441_, false), 3);
      // Minecraft stands the entity at a free spot beside the bed and turns it toward the bed,
      // whereas here it is placed above the bed block.
      m_6034_(p.m_123341_() + 0.5, p.m_123342_() + 0.5625, p.m_123343_() + 0.5); });
    m_20124_(Pose.STANDING); m_21251_();
  }
  public int m_21234_() { return f_19804_.m_135370_(f_20940_); }
  // NBT
  public void m_7380_(CompoundTag t) {
    t.m_128350_("Health", m_21223_()); t.m_128376_("HurtTime", (short) f_20916_); t.m_128405_("HurtByTimestamp", lastHurtByMobTimestamp); t.m_128376_("DeathTime", (short) f_20919_);
    t.m_128350_("AbsorptionAmount", absorption); t.m_128365_("Attributes", attributes.m_22180_());
    if (!activeEffects.isEmpty()) { ListTag l = new ListTag(); for (MobEffectInstance i : activeEffects.values()) l.add(i.m_19555_(new CompoundTag())); t.m_128365_("ActiveEffects", l); }
    m_21257_().ifPresent(p -> { t.m_128405_("SleepingX", p.m_123341_()); t.m_128405_("SleepingY", p.m_123342_()); t.m_128405_("SleepingZ", p.m_123343_()); });
    f_20939_.m_21914_(NbtOps.f_128958_).result().ifPresent(b -> t.m_128365_("Brain", b));
  }
  public void m_7378_(CompoundTag t) {
    m_7911_(t.m_128457_("AbsorptionAmount"));
    if (t.m_128425_("Attributes", 9) && m_9236_() != null && !m_9236_().m_5776_()) attributes.m_22168_(t.m_128437_("Attributes", 10));
    if (t.m_128425_("ActiveEffects", 9)) { ListTag l = t.m_128437_("ActiveEffects", 10); for (int i = 0; i < l.size(); i++) { MobEffectInstance e = MobEffectInstance.m_19560_(l.m_128728_(i)); if (e != null) activeEffects.put(e.m_19544_(), e); } }
    if (t.m_128425_("Health", 99)) m_21153_(t.m_128457_("Health"));
    // Minecraft also rejoins the saved scoreboard team and restores elytra flight from this tag,
    // but neither is read here.
    f_20916_ = t.m_128448_("HurtTime"); f_20919_ = t.m_128448_("DeathTime"); lastHurtByMobTimestamp = t.m_128451_("HurtByTimestamp");
    if (t.m_128425_("SleepingX", 99)) { BlockPos p = new BlockPos(t.m_128451_("SleepingX"), t.m_128451_("SleepingY"), t.m_128451_("SleepingZ")); m_21250_(p); f_19804_.m_135381_(f_19806_, Pose.SLEEPING); }
    if (t.m_128425_("Brain", 10)) f_20939_ = m_8075_(new Dynamic<>(NbtOps.f_128958_, t.m_128423_("Brain")));
  }
}
