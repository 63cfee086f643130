// Stand-in for Minecraft's Mob: goal and target selectors, navigation and controls ticked each server step, equipment with drop chances, target, despawn, conversion.
package net.minecraft.world.entity;
import java.util.*; import net.minecraft.core.BlockPos; import net.minecraft.core.NonNullList; import net.minecraft.nbt.*; import net.minecraft.network.syncher.*;
import net.minecraft.server.MinecraftServer; import net.minecraft.server.level.ServerLevel; import net.minecraft.sounds.SoundEvent; import net.minecraft.util.Mth; import net.minecraft.world.Difficulty; import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand; import net.minecraft.world.InteractionResult; import net.minecraft.world.damagesource.DamageSource; import net.minecraft.world.entity.ai.attributes.*; import net.minecraft.world.entity.ai.control.*;
import net.minecraft.world.entity.ai.goal.Goal; import net.minecraft.world.entity.ai.goal.GoalSelector; import net.minecraft.world.entity.ai.navigation.GroundPathNavigation; import net.minecraft.world.entity.ai.navigation.PathNavigation; import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.item.ItemEntity; import net.minecraft.world.entity.player.Player; import net.minecraft.world.item.*; import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules; import net.minecraft.world.level.Level; import net.minecraft.world.level.ServerLevelAccessor; import net.minecraft.world.level.pathfinder.BlockPathTypes; import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks; import net.minecraftforge.event.ForgeEventFactory; import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
public abstract class Mob extends LivingEntity {
  private static final EntityDataAccessor<Byte> DATA_MOB_FLAGS_ID = SynchedEntityData.m_135353_(Mob.class, EntityDataSerializers.f_135027_);
  public int f_21363_; protected int f_21364_; protected LookControl f_21365_; protected MoveControl f_21342_; protected JumpControl f_21343_; private final BodyRotationControl bodyRotationControl;
  protected PathNavigation f_21344_; public final GoalSelector f_21345_, f_21346_; private LivingEntity target; private final Sensing sensing;
  private final NonNullList<ItemStack> handItems = NonNullList.m_122780_(2, ItemStack.f_41583_), armorItems = NonNullList.m_122780_(4, ItemStack.f_41583_);
  protected final float[] f_21347_ = new float[2], f_21348_ = new float[4]; private boolean canPickUpLoot, persistenceRequired;
  private final Map<BlockPathTypes, Float> pathfindingMalus = new EnumMap<>(BlockPathTypes.class); private BlockPos restrictCenter = BlockPos.f_121853_; private float restrictRadius = -1.0F;
  private Entity leashHolder; private MobSpawnType spawnType; private boolean spawnCancelled;
  protected Mob(EntityType<? extends Mob> type, Level level) {
    super(type, level);
    f_21345_ = new GoalSelector(level.m_46658_()); f_21346_ = new GoalSelector(level.m_46658_());
    f_21365_ = new LookControl(this); f_21342_ = new MoveControl(this); f_21343_ = new JumpControl(this); bodyRotationControl = m_7560_(); f_21344_ = m_6037_(level); sensing = new Sensing(this);
    Arrays.fill(f_21348_, 0.085F); Arrays.fill(f_21347_, 0.085F);
    if (!level.m_5776_()) m_8099_();
  }
  protected void m_8099_() {}
  protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(DATA_MOB_FLAGS_ID, (byte) 0); }
  public static AttributeSupplier.Builder m_21552_() { return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0).m_22266_(Attributes.f_22282_); }
  protected PathNavigation m_6037_(Level l) { return new GroundPathNavigation(this, l); }
  protected BodyRotationControl m_7560_() { return new BodyRotationControl(this); }
  // As vanilla, a mob riding the mob it controls steers through that mob's navigation and move control.
  public PathNavigation m_21573_() { return m_20202_() instanceof Mob v && v.m_6688_() == this ? v.m_21573_() : f_21344_; }
  public LookControl m_21563_() { return f_21365_; }
  public MoveControl m_21566_() { return m_20202_() instanceof Mob v && v.m_6688_() == this ? v.m_21566_() : f_21342_; }
  @Override public LivingEntity m_6688_() { return !m_21525_() && m_146895_() instanceof Mob m ? m : null; }
  @Override public void m_8119_() { super.m_8119_(); if (!m_9236_().m_5776_() && f_19797_ % 5 == 0) m_8022_(); }
  protected void m_8022_() {
    boolean free = !(m_6688_() instanceof Mob), boat = !(m_20202_() instanceof net.minecraft.world.entity.vehicle.Boat);
    for (Goal.Flag f : new Goal.Flag[] {Goal.Flag.MOVE, Goal.Flag.JUMP, Goal.Flag.LOOK}) { if (free && (boat || f != Goal.Flag.JUMP)) f_21345_.m_25374_(f); else f_21345_.m_25355_(f); }
  }
  public JumpControl m_21569_() { return f_21343_; }
  public Sensing m_21574_() { return sensing; }
  public float m_21439_(BlockPathTypes t) { Float f = pathfindingMalus.get(t); return f == null ? t.m_77124_() : f; }
  public void m_21441_(BlockPathTypes t, float f) { pathfindingMalus.put(t, f); }
  // target
  public LivingEntity m_5448_() { return target; }
  public void m_6710_(LivingEntity t) {
    LivingChangeTargetEvent ev = ForgeHooks.onLivingChangeTarget(this, t, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
    if (!ev.isCanceled()) target = ev.getNewTarget();
  }
  public boolean m_5886_(ProjectileWeaponItem w) { return false; }
  public boolean m_7327_(Entity e) {
    float dmg = (float) m_21133_(Attributes.f_22281_), kb = (float) m_21133_(Attributes.f_22282_);
    if (e instanceof LivingEntity l) { dmg += EnchantmentHelper.m_44833_(m_21205_(), l.m_6336_()); kb += EnchantmentHelper.m_44894_(this); }
    int fire = EnchantmentHelper.m_44914_(this); if (fire > 0) e.m_20254_(fire * 4);
    boolean hit = e.m_6469_(m_269291_().m_269333_(this), dmg);
    // On a hit this stub only applies knockback and records the last hurt mob, while vanilla Mob
    // also may disable a struck player's shield and applies enchantment post-damage effects.
    if (hit) {
      if (kb > 0 && e instanceof LivingEntity l) { l.m_147240_(kb * 0.5F, Mth.m_14031_(m_146908_() * ((float) Math.PI / 180F)), -Mth.m_14089_(m_146908_() * ((float) Math.PI / 180F))); m_20256_(m_20184_().m_82542_(0.6, 1.0, 0.6)); }
      m_21335_(e);
    }
    return hit;
  }
  public double m_262793_(LivingEntity t) { Entity v = t.m_20202_(); Vec3 ref = v != null ? v.m_20182_() : t.m_20182_(); return Math.max(m_20238_(ref), m_20238_(t.m_20182_())); }
  public static boolean m_217057_(EntityType<? extends Mob> t, net.minecraft.world.level.LevelAccessor l, MobSpawnType st, BlockPos p, net.minecraft.util.RandomSource r) { BlockPos b = p.m_7495_(); return st == MobSpawnType.SPAWNER || l.m_8055_(b).m_60643_(l, b, t); }
  public boolean m_5545_(net.minecraft.world.level.LevelAccessor l, MobSpawnType st) { return true; }
  /**
   * This stub only checks that the level is unobstructed, while vanilla also fails the check when
   * the mob's bounding box contains any liquid.
   */
  public boolean m_6914_(net.minecraft.world.level.LevelReader l) { return l.m_45784_(this); }
  public boolean m_21444_(BlockPos p) { return restrictRadius == -1.0F || restrictCenter.m_123331_(p) < restrictRadius * restrictRadius; }
  public boolean m_21533_() { return m_21444_(m_20183_()); }
  public void m_21446_(BlockPos p, int r) { restrictCenter = p; restrictRadius = r; }
  public BlockPos m_21534_() { return restrictCenter; }
  public void m_147271_() { restrictRadius = -1.0F; }
  public void m_147272_() { m_262441_(g -> true); }
  public void m_262441_(java.util.function.Predicate<net.minecraft.world.entity.ai.goal.Goal> p) { f_21345_.m_262460_(p); }
  public float m_21535_() { return restrictRadius; }
  public boolean m_21536_() { return restrictRadius != -1.0F; }
  // flags
  public void m_21557_(boolean v) { flag(1, v); }
  public boolean m_21515_() { return super.m_21515_() && !m_21525_(); }
  public boolean m_21525_() { return (f_19804_.m_135370_(DATA_MOB_FLAGS_ID) & 1) != 0; }
  public void m_21559_(boolean v) { flag(2, v); }
  public boolean m_21526_() { return (f_19804_.m_135370_(DATA_MOB_FLAGS_ID) & 2) != 0; }
  public void m_21561_(boolean v) { flag(4, v); }
  public boolean m_5912_() { return (f_19804_.m_135370_(DATA_MOB_FLAGS_ID) & 4) != 0; }
  private void flag(int f, boolean v) { byte b = f_19804_.m_135370_(DATA_MOB_FLAGS_ID); f_19804_.m_135381_(DATA_MOB_FLAGS_ID, (byte) (v ? b | f : b & ~f)); }
  public void m_6863_(boolean b) {}
  public HumanoidArm m_5737_() { return m_21526_() ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }
  public int m_6056_() { if (m_5448_() == null) return 3; int i = (int) (m_21223_() - m_21233_() * 0.33F) - (3 - m_9236_().m_46791_().m_19028_()) * 4; return Math.max(i, 0) + 3; }
  public int m_8132_() { return 40; }
  private static float rotlerp(float a, float b, float max) { float d = Mth.m_14177_(b - a); return a + Mth.m_14036_(d, -max, max); }
  public void m_21564_(float v) { f_20902_ = v; }
  public void m_21570_(float v) { f_20900_ = v; }
  public void m_7910_(float s) { super.m_7910_(s); m_21564_(s); }
  // ticking
  public void m_8107_() {
    super.m_8107_();
    if (!m_9236_().m_5776_() && m_21531_() && m_6084_() && !f_20890_ && ForgeEventFactory.getMobGriefingEvent(m_9236_(), this)) {
      for (ItemEntity it : m_9236_().m_45976_(ItemEntity.class, m_20191_().m_82377_(1, 0, 1)))
        if (!it.m_213877_() && !it.m_32055_().m_41619_() && !it.m_32063_() && m_7243_(it.m_32055_())) m_7581_(it);
    }
  }
  protected final void m_6140_() {
    ++f_20891_;
    sensing.m_26789_();
    // When there is no server, this stub falls back to the mob's own tick count, while vanilla
    // reads the server tick count directly.
    MinecraftServer s = m_9236_().m_7654_(); int i = (s != null ? s.m_129921_() : f_19797_) + m_19879_();
    if (i % 2 != 0 && f_19797_ > 1) { f_21346_.m_186081_(false); f_21345_.m_186081_(false); } else { f_21346_.m_25373_(); f_21345_.m_25373_(); }
    f_21344_.m_7638_(); m_8024_(); f_21342_.m_8126_(); f_21365_.m_8128_(); f_21343_.m_8124_();
  }
  protected void m_8024_() {}
  protected float m_5632_(float body, float amt) { bodyRotationControl.m_8121_(); return amt; }
  public void m_6075_() {
    super.m_6075_();
    if (m_6084_() && f_19796_.m_188503_(1000) < f_21363_++) { f_21363_ = -m_8100_(); m_8032_(); }
    // Despawn checking runs here on every server base tick, while in vanilla the server level
    // calls it from its entity tick loop.
    if (!m_9236_().m_5776_()) m_6043_();
  }
  public int m_8100_() { return 80; }
  public void m_8032_() { SoundEvent s = m_7515_(); if (s != null) m_5496_(s, m_6121_(), m_6100_()); }
  protected SoundEvent m_7515_() { return null; }
  protected boolean m_21527_() {
    // This stub uses a fixed 1.2 threshold with no light-level check and ignores powder snow,
    // while vanilla scales the chance by the light-dependent brightness.
    if (m_9236_().m_46461_() && !m_9236_().m_5776_()) { BlockPos p = BlockPos.m_274561_(m_20185_(), m_20188_(), m_20189_()); return !m_20071_() && f_19796_.m_188501_() * 30.0F < 1.2F && m_9236_().m_45527_(p); }
    return false;
  }
  // despawn and persistence
  public void m_6043_() {
    if (m_9236_().m_46791_() == Difficulty.PEACEFUL && m_8028_()) { m_146870_(); return; }
    if (m_21532_() || m_8023_()) { f_20891_ = 0; return; }
    Player p = m_9236_().m_45930_(this, -1.0); if (p == null) return;
    if (!ForgeEventFactory.canEntityDespawn(this, (ServerLevelAccessor) m_9236_())) { f_20891_ = 0; return; }
    double d = p.m_20280_(this); int far = m_6095_().m_20674_().m_21611_(), near = m_6095_().m_20674_().m_21612_();
    if (d > far * far && m_6785_(d)) { m_146870_(); return; }
    if (f_20891_ > 600 && f_19796_.m_188503_(800) == 0 && d > near * near && m_6785_(d)) m_146870_(); else if (d < near * near) f_20891_ = 0;
  }
  public boolean m_6785_(double d) { return true; }
  protected boolean m_8028_() { return false; }
  public boolean m_8023_() { return m_20159_(); }
  public void m_21530_() { persistenceRequired = true; }
  public boolean m_21532_() { return persistenceRequired; }
  // equipment
  public Iterable<ItemStack> m_6167_() { return handItems; }
  public Iterable<ItemStack> m_6168_() { return armorItems; }
  public ItemStack m_6844_(EquipmentSlot s) { return s.m_20743_() == EquipmentSlot.Type.HAND ? handItems.get(s.m_20749_()) : armorItems.get(s.m_20749_()); }
  public void m_8061_(EquipmentSlot s, ItemStack i) { ItemStack old = m_6844_(s); if (s.m_20743_() == EquipmentSlot.Type.HAND) handItems.set(s.m_20749_(), i); else armorItems.set(s.m_20749_(), i); m_238392_(s, old, i); }
  public void m_21409_(EquipmentSlot s, float c) { if (s.m_20743_() == EquipmentSlot.Type.HAND) f_21347_[s.m_20749_()] = c; else f_21348_[s.m_20749_()] = c; }
  protected float m_21519_(EquipmentSlot s) { return s.m_20743_() == EquipmentSlot.Type.HAND ? f_21347_[s.m_20749_()] : f_21348_[s.m_20749_()]; }
  public void m_21553_(boolean v) { canPickUpLoot = v; }
  public void m_21508_(EquipmentSlot s) { m_21409_(s, 2.0F); }
  public boolean m_21531_() { return canPickUpLoot; }
  public boolean m_7243_(ItemStack s) { return m_7252_(s); }
  public boolean m_7252_(ItemStack s) { return true; }
  protected void m_7581_(ItemEntity it) { ItemStack got = m_255207_(it.m_32055_().m_41777_()); if (!got.m_41619_()) { m_21053_(it); m_7938_(it, got.m_41613_()); it.m_32055_().m_41774_(got.m_41613_()); if (it.m_32055_().m_41619_()) it.m_146870_(); } }
  protected void m_21053_(ItemEntity it) {}
  /**
   * This body is empty, while vanilla LivingEntity broadcasts the item-take animation packet from
   * the server.
   */
  public void m_7938_(Entity e, int n) {}
  public ItemStack m_255207_(ItemStack s) {
    EquipmentSlot slot = m_147233_(s); ItemStack cur = m_6844_(slot);
    if (m_7808_(s, cur) && m_7252_(s)) {
      double c = m_21519_(slot); if (!cur.m_41619_() && Math.max(f_19796_.m_188501_() - 0.1F, 0.0F) < c) m_19983_(cur);
      // This stub always equips a single copied item, while vanilla puts the whole stack into hand
      // slots and splits off one item only for armor.
      ItemStack put = s.m_255036_(1); m_8061_(slot, put); m_21409_(slot, 2.0F); m_21530_(); return put;
    }
    return ItemStack.f_41583_;
  }
  protected boolean m_7808_(ItemStack n, ItemStack c) {
    if (c.m_41619_()) return true;
    if (n.m_41720_() instanceof SwordItem ns) { if (!(c.m_41720_() instanceof SwordItem cs)) return true; return ns.m_43299_() != cs.m_43299_() ? ns.m_43299_() > cs.m_43299_() : n.m_41773_() < c.m_41773_(); }
    if (n.m_41720_() instanceof ArmorItem na && c.m_41720_() instanceof ArmorItem ca) return na.m_40404_() != ca.m_40404_() ? na.m_40404_() > ca.m_40404_() : n.m_41773_() < c.m_41773_();
    // Here an item that is neither a sword nor armor never replaces a filled slot, while vanilla
    // also ranks bows, crossbows and digging tools and weighs armor toughness and the binding
    // curse.
    return false;
  }
  protected void m_7472_(DamageSource s, int looting, boolean recent) {
    for (EquipmentSlot slot : EquipmentSlot.values()) {
      ItemStack i = m_6844_(slot); float c = m_21519_(slot); boolean keep = c > 1.0F;
      if (!i.m_41619_() && !EnchantmentHelper.m_44924_(i) && (recent || keep) && Math.max(f_19796_.m_188501_() - looting * 0.01F, 0.0F) < c) {
        if (!keep && i.m_41763_()) i.m_41721_(i.m_41776_() - f_19796_.m_188503_(1 + f_19796_.m_188503_(Math.max(i.m_41776_() - 3, 1))));
        m_19983_(i); m_8061_(slot, ItemStack.f_41583_);
      }
    }
  }
  public int m_213860_() { return f_21364_; }
  protected void m_213945_(net.minecraft.util.RandomSource r, DifficultyInstance d) {}
  public SpawnGroupData m_6518_(ServerLevelAccessor l, DifficultyInstance d, MobSpawnType t, SpawnGroupData g, CompoundTag tag) {
    AttributeInstance fr = m_21051_(Attributes.f_22277_); if (fr != null) fr.m_22125_(new AttributeModifier("Random spawn bonus", f_19796_.m_216328_(0.0, 0.11485), AttributeModifier.Operation.MULTIPLY_BASE));
    m_21559_(f_19796_.m_188501_() < 0.05F); spawnType = t; return g;
  }
  public final MobSpawnType getSpawnType() { return spawnType; }
  public final boolean isSpawnCancelled() { return spawnCancelled; }
  public final void setSpawnCancelled(boolean c) { spawnCancelled = c; }
  public static EquipmentSlot m_147233_(ItemStack s) { return LivingEntity.m_147233_(s); }
  // riding, leash, interaction, conversion
  public boolean m_6573_(Player p) { return !m_21523_() && !(this instanceof net.minecraft.world.entity.monster.Enemy); }
  public boolean m_21523_() { return leashHolder != null; }
  public Entity m_21524_() { return leashHolder; }
  /**
   * The packet flag is ignored here and in the leash drop below, while vanilla broadcasts an
   * entity link packet when it is set.
   */
  public void m_21463_(Entity e, boolean packet) { leashHolder = e; if (m_20159_()) m_8127_(); }
  public void m_21455_(boolean packet, boolean drop) { if (leashHolder != null) { leashHolder = null; if (!m_9236_().m_5776_() && drop) m_19998_(Items.f_42655_); } }
  public final InteractionResult m_6096_(Player p, InteractionHand h) {
    if (!m_6084_()) return InteractionResult.PASS;
    if (m_21524_() == p) { m_21455_(true, !p.m_150110_().f_35937_); return InteractionResult.m_19078_(m_9236_().m_5776_()); }
    ItemStack s = p.m_21120_(h);
    if (s.m_150930_(Items.f_42655_) && m_6573_(p)) { m_21463_(p, true); s.m_41774_(1); return InteractionResult.m_19078_(m_9236_().m_5776_()); }
    InteractionResult r = m_6071_(p, h); if (r.m_19077_()) return r;
    // Spawn eggs and name tags have no effect in this stub, while in vanilla a name tag can name
    // the mob and a spawn egg can spawn offspring from it.
    if (s.m_41720_() instanceof SpawnEggItem) return InteractionResult.PASS;
    return InteractionResult.PASS;
  }
  protected InteractionResult m_6071_(Player p, InteractionHand h) { return InteractionResult.PASS; }
  public <T extends Mob> T m_21406_(EntityType<T> type, boolean keep) {
    if (m_213877_()) return null; T t = type.m_20615_(m_9236_()); if (t == null) return null;
    t.m_20359_(this); t.m_6863_(m_6162_()); t.m_21557_(m_21525_());
    if (m_8077_()) { t.m_6593_(m_7770_()); t.m_20340_(m_20151_()); }
    if (m_21532_()) t.m_21530_(); t.m_20331_(m_20147_());
    if (keep) { t.m_21553_(m_21531_()); for (EquipmentSlot s : EquipmentSlot.values()) { ItemStack i = m_6844_(s); if (!i.m_41619_()) { t.m_8061_(s, i.m_278832_()); t.m_21409_(s, m_21519_(s)); } } }
    m_9236_().m_7967_(t);
    if (m_20159_()) { Entity v = m_20202_(); m_8127_(); t.m_7998_(v, true); }
    m_146870_(); return t;
  }
  public double m_6049_() { return -0.6; }
  // NBT
  public void m_7380_(CompoundTag t) {
    super.m_7380_(t); t.m_128379_("CanPickUpLoot", canPickUpLoot); t.m_128379_("PersistenceRequired", persistenceRequired);
    // This stub does not write the leash holder or the death loot table, while vanilla saves both.
    t.m_128365_("ArmorItems", items(armorItems)); t.m_128365_("HandItems", items(handItems));
    t.m_128365_("ArmorDropChances", floats(f_21348_)); t.m_128365_("HandDropChances", floats(f_21347_));
    t.m_128379_("LeftHanded", m_21526_()); if (spawnType != null) t.m_128359_("forge:spawn_type", spawnType.name()); if (m_21525_()) t.m_128379_("NoAI", true);
    if (m_21536_()) { t.m_128365_("RestrictCenter", NbtUtils.m_129224_(restrictCenter)); t.m_128350_("RestrictRadius", restrictRadius); }
  }
  private static ListTag items(List<ItemStack> l) { ListTag t = new ListTag(); for (ItemStack s : l) { CompoundTag c = new CompoundTag(); if (!s.m_41619_()) s.m_41739_(c); t.add(c); } return t; }
  private static ListTag floats(float[] fs) { ListTag t = new ListTag(); for (float f : fs) t.add(FloatTag.m_128566_(f)); return t; }
  public void m_7378_(CompoundTag t) {
    super.m_7378_(t);
    if (t.m_128425_("CanPickUpLoot", 1)) m_21553_(t.m_128471_("CanPickUpLoot")); persistenceRequired = t.m_128471_("PersistenceRequired");
    // With a shorter list, slots past its end keep their old stacks here, while vanilla reads an
    // empty compound for them and clears them.
    if (t.m_128425_("ArmorItems", 9)) { ListTag l = t.m_128437_("ArmorItems", 10); for (int i = 0; i < armorItems.size() && i < l.size(); i++) armorItems.set(i, ItemStack.m_41712_(l.m_128728_(i))); }
    if (t.m_128425_("HandItems", 9)) { ListTag l = t.m_128437_("HandItems", 10); for (int i = 0; i < handItems.size() && i < l.size(); i++) handItems.set(i, ItemStack.m_41712_(l.m_128728_(i))); }
    if (t.m_128425_("ArmorDropChances", 9)) { ListTag l = t.m_128437_("ArmorDropChances", 5); for (int i = 0; i < l.size() && i < 4; i++) f_21348_[i] = l.m_128775_(i); }
    if (t.m_128425_("HandDropChances", 9)) { ListTag l = t.m_128437_("HandDropChances", 5); for (int i = 0; i < l.size() && i < 2; i++) f_21347_[i] = l.m_128775_(i); }
    if (t.m_128441_("forge:spawn_type")) try { spawnType = MobSpawnType.valueOf(t.m_128461_("forge:spawn_type")); } catch (IllegalArgumentException e) { }
    m_21559_(t.m_128471_("LeftHanded")); m_21557_(t.m_128471_("NoAI"));
    if (t.m_128425_("RestrictCenter", 10)) m_21446_(NbtUtils.m_129239_(t.m_128469_("RestrictCenter")), (int) t.m_128457_("RestrictRadius"));
  }
}
