// Stand-in for Minecraft's Player: inventory, abilities, food, experience, attacking and interacting, sleeping; moved by its client (commands), not by physics; sneaking gets off a mount.
package net.minecraft.world.entity.player;
import com.mojang.authlib.GameProfile; import com.mojang.datafixers.util.Either; import java.util.*;
import net.minecraft.core.BlockPos; import net.minecraft.core.Direction; import net.minecraft.core.UUIDUtil; import net.minecraft.nbt.*; import net.minecraft.network.chat.Component; import net.minecraft.network.syncher.*;
import net.minecraft.sounds.SoundEvent; import net.minecraft.sounds.SoundEvents; import net.minecraft.sounds.SoundSource; import net.minecraft.tags.DamageTypeTags; import net.minecraft.util.Mth; import net.minecraft.util.Unit;
import net.minecraft.world.*; import net.minecraft.world.damagesource.DamageSource; import net.minecraft.world.effect.MobEffects; import net.minecraft.world.entity.*; import net.minecraft.world.entity.ai.attributes.*;
import net.minecraft.world.entity.item.ItemEntity; import net.minecraft.world.food.FoodData; import net.minecraft.world.inventory.AbstractContainerMenu; import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.*; import net.minecraft.world.item.enchantment.EnchantmentHelper; import net.minecraft.world.level.GameRules; import net.minecraft.world.level.Level; import net.minecraft.world.phys.AABB; import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks; import net.minecraftforge.event.ForgeEventFactory;
public abstract class Player extends LivingEntity {
  private static final EntityDataAccessor<Byte> DATA_PLAYER_MAIN_HAND = SynchedEntityData.m_135353_(Player.class, EntityDataSerializers.f_135027_);
  private static final EntityDataAccessor<Integer> DATA_SCORE_ID = SynchedEntityData.m_135353_(Player.class, EntityDataSerializers.f_135028_);
  private final Inventory inventory = new Inventory(this); private final Abilities abilities = new Abilities(); protected FoodData f_36097_ = new FoodData();
  public final InventoryMenu f_36095_; public AbstractContainerMenu f_36096_; public int f_36078_, f_36079_, f_36101_; public float f_36080_; protected int f_36110_; private int sleepCounter;
  private final GameProfile gameProfile; private final ItemCooldowns cooldowns = new ItemCooldowns();
  public Player(Level l, BlockPos p, float yRot, GameProfile g) {
    super(EntityType.f_20532_, l); m_20084_(UUIDUtil.m_235875_(g)); gameProfile = g;
    f_36095_ = new InventoryMenu(inventory, !l.m_5776_(), this); f_36096_ = f_36095_;
    m_7678_(p.m_123341_() + 0.5, p.m_123342_() + 1, p.m_123343_() + 0.5, yRot, 0.0F);
  }
  public static AttributeSupplier.Builder m_36340_() { return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1F).m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_).m_22266_(Attributes.f_22282_); }
  protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(DATA_PLAYER_MAIN_HAND, (byte) 1); f_19804_.m_135372_(DATA_SCORE_ID, 0); }
  public abstract boolean m_5833_();
  public abstract boolean m_7500_();
  public boolean m_7578_() { return false; }
  public GameProfile m_36316_() { return gameProfile; }
  public Inventory m_150109_() { return inventory; }
  public Abilities m_150110_() { return abilities; }
  @Override public boolean m_142066_() { return !abilities.f_35934_ && super.m_142066_(); }
  public FoodData m_36324_() { return f_36097_; }
  public ItemCooldowns m_36335_() { return cooldowns; }
  public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }
  public String m_6302_() { return gameProfile.getName(); }
  public Component m_5446_() { return m_7755_(); }
  public void m_5661_(Component c, boolean actionBar) {}
  public boolean m_21515_() { return !m_9236_().m_5776_(); }
  // ticking
  public void m_8119_() {
    f_19794_ = m_5833_(); if (m_5833_()) m_6853_(false);
    if (f_36101_ > 0) --f_36101_;
    if (m_5803_()) { if (sleepCounter < 100) ++sleepCounter; if (!m_9236_().m_5776_() && m_9236_().m_46461_()) m_6145_(false, true); } else if (sleepCounter > 0) if (++sleepCounter >= 110) sleepCounter = 0;
    super.m_8119_();
    if (!m_9236_().m_5776_() && f_36096_ != null && !f_36096_.m_6875_(this)) { m_6915_(); f_36096_ = f_36095_; }
    if (!m_9236_().m_5776_()) f_36097_.m_38710_(this);
    ++f_20922_; cooldowns.m_41518_();
  }
  public void m_6083_() { if (!m_9236_().m_5776_() && m_6144_() && m_20159_()) { m_8127_(); m_20260_(false); } else super.m_6083_(); }
  public void m_8107_() {
    if (m_9236_().m_46791_() == Difficulty.PEACEFUL && m_9236_().m_46469_().m_46207_(GameRules.f_46139_)) {
      if (m_21223_() < m_21233_() && f_19797_ % 20 == 0) m_5634_(1.0F);
      if (f_36097_.m_38721_() && f_19797_ % 10 == 0) f_36097_.m_38705_(f_36097_.m_38702_() + 1);
    }
    inventory.m_36068_(); super.m_8107_(); m_7910_((float) m_21133_(Attributes.f_22279_)); m_21203_();
    if (m_21223_() > 0 && !m_5833_()) { AABB box = m_20159_() && !m_20202_().m_213877_() ? m_20191_().m_82367_(m_20202_().m_20191_()).m_82377_(1, 0, 1) : m_20191_().m_82377_(1, 0.5, 1);
      for (Entity e : m_9236_().m_45933_(this, box)) if (!e.m_213877_()) e.m_6123_(this); }
  }
  protected void m_6140_() { f_20885_ = m_146908_(); }
  public void m_6135_() { super.m_6135_(); m_36399_(m_20142_() ? 0.2F : 0.05F); }
  // hurting and attacking
  public boolean m_6469_(DamageSource s, float amount) {
    if (!ForgeHooks.onPlayerAttack(this, s, amount)) return false;
    if (m_6673_(s)) return false;
    if (abilities.f_35934_ && !s.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268724_) && !s.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_286979_)) return false;
    f_20891_ = 0; if (m_21224_()) return false;
    if (s.m_7986_()) { Difficulty d = m_9236_().m_46791_(); if (d == Difficulty.PEACEFUL) amount = 0; else if (d == Difficulty.EASY) amount = Math.min(amount / 2 + 1, amount); else if (d == Difficulty.HARD) amount = amount * 3 / 2; }
    return amount != 0 && super.m_6469_(s, amount);
  }
  protected void m_6475_(DamageSource s, float a) { super.m_6475_(s, a); m_36399_(s.m_19377_()); }
  protected void m_6472_(DamageSource s, float a) { inventory.m_150072_(s, a, Inventory.f_150068_); }
  protected void m_142642_(DamageSource s, float a) { inventory.m_150072_(s, a, Inventory.f_150069_); }
  protected void m_7909_(float a) {
    if (f_20935_.m_150930_(Items.f_42740_) && a >= 3.0F) { int d = 1 + Mth.m_14143_(a); InteractionHand h = m_7655_(); f_20935_.m_41622_(d, this, p -> p.m_21190_(h));
      if (f_20935_.m_41619_()) { m_8061_(h == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, ItemStack.f_41583_); f_20935_ = ItemStack.f_41583_; } }
  }
  public boolean m_6673_(DamageSource s) {
    if (super.m_6673_(s)) return true; GameRules r = m_9236_().m_46469_();
    if (s.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268641_)) return !r.m_46207_(GameRules.f_46157_);
    if (s.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268671_)) return !r.m_46207_(GameRules.f_46158_);
    if (s.m_269533_(DamageTypeTags.f_268745_)) return !r.m_46207_(GameRules.f_46159_);
    return s.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268444_) && !r.m_46207_(GameRules.f_151485_);
  }
  /**
   * Unlike Minecraft, which refuses harm between players of one team with friendly fire off, this
   * stub lets every player harm every other.
   */
  public boolean m_7099_(Player p) { return true; }
  public void m_6885_() {}
  public float m_36336_() { return (float) m_21133_(Attributes.f_22286_); }
  public void m_36246_(net.minecraft.stats.Stat<?> s) { m_6278_(s, 1); }
  public void m_6278_(net.minecraft.stats.Stat<?> s, int n) {}
  public boolean m_36298_(net.minecraft.world.level.block.state.BlockState s) { return !s.m_60834_() || inventory.m_36056_().m_41735_(s); }
  public float m_36281_(net.minecraft.world.level.block.state.BlockState s) {
    float f = inventory.m_36056_().m_41691_(s);
    if (f > 1.0F) { int e = EnchantmentHelper.m_44926_(this); if (e > 0 && !inventory.m_36056_().m_41619_()) f += e * e + 1; }
    if (m_21023_(MobEffects.f_19598_)) f *= 1.0F + (m_21124_(MobEffects.f_19598_).m_19564_() + 1) * 0.2F;
    if (m_21023_(MobEffects.f_19599_)) f *= switch (m_21124_(MobEffects.f_19599_).m_19564_()) { case 0 -> 0.3F; case 1 -> 0.09F; case 2 -> 0.0027F; default -> 8.1E-4F; };
    // Under water speed is always cut to a fifth here, while Minecraft skips that cut for a player
    // with Aqua Affinity.
    if (m_204029_(net.minecraft.tags.FluidTags.f_13131_)) f /= 5.0F; if (!m_20096_()) f /= 5.0F; return f;
  }
  public ItemStack m_6298_(ItemStack w) {
    if (!(w.m_41720_() instanceof ProjectileWeaponItem pw)) return ItemStack.f_41583_;
    ItemStack held = ProjectileWeaponItem.m_43010_(this, pw.m_6442_()); if (!held.m_41619_()) return held;
    for (int i = 0; i < inventory.m_6643_(); i++) { ItemStack s = inventory.m_8020_(i); if (pw.m_6437_().test(s)) return s; }
    return abilities.f_35937_ ? new ItemStack(Items.f_42412_) : ItemStack.f_41583_;
  }
  public void m_36384_(boolean sprint) { float f = 0.25F + EnchantmentHelper.m_44926_(this) * 0.05F; if (sprint) f += 0.75F;
    if (f_19796_.m_188501_() < f) { cooldowns.m_41524_(Items.f_42740_, 100); m_5810_(); m_9236_().m_7605_(this, (byte) 30); } }
  public void m_6330_(SoundEvent s, SoundSource c, float v, float p) { m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), s, c, v, p); }
  public float m_36403_(float pt) { return Mth.m_14036_((f_20922_ + pt) / m_36333_(), 0.0F, 1.0F); }
  public float m_36333_() { return (float) (1.0 / m_21133_(Attributes.f_22283_) * 20.0); }
  public void m_36334_() { f_20922_ = 0; }
  public void m_5706_(Entity t) {
    if (!ForgeHooks.onPlayerAttackTarget(this, t)) return;
    if (!t.m_6097_() || t.m_7313_(this)) return;
    float dmg = (float) m_21133_(Attributes.f_22281_), bonus = t instanceof LivingEntity l ? EnchantmentHelper.m_44833_(m_21205_(), l.m_6336_()) : EnchantmentHelper.m_44833_(m_21205_(), MobType.f_21640_);
    float scale = m_36403_(0.5F); dmg *= 0.2F + scale * scale * 0.8F; bonus *= scale; m_36334_();
    if (dmg <= 0 && bonus <= 0) return;
    boolean full = scale > 0.9F; float kb = (float) m_21133_(Attributes.f_22282_) + EnchantmentHelper.m_44894_(this); if (m_20142_() && full) ++kb;
    boolean crit = full && f_19789_ > 0 && !m_20096_() && !m_6147_() && !m_20069_() && !m_21023_(MobEffects.f_19610_) && !m_20159_() && t instanceof LivingEntity && !m_20142_();
    if (crit) dmg *= 1.5F; dmg += bonus;
    boolean sweep = full && !crit && !m_20142_() && m_20096_() && m_21205_().m_41720_() instanceof SwordItem;
    float before = t instanceof LivingEntity l ? l.m_21223_() : 0; int fire = EnchantmentHelper.m_44914_(this); if (fire > 0 && !t.m_6060_()) t.m_20254_(1);
    Vec3 tv = t.m_20184_();
    if (!t.m_6469_(m_269291_().m_269075_(this), dmg)) return;
    if (kb > 0) { float r = m_146908_() * ((float) Math.PI / 180F); if (t instanceof LivingEntity l) l.m_147240_(kb * 0.5F, Mth.m_14031_(r), -Mth.m_14089_(r)); else t.m_5997_(-Mth.m_14031_(r) * kb * 0.5F, 0.1, Mth.m_14089_(r) * kb * 0.5F); m_20256_(m_20184_().m_82542_(0.6, 1.0, 0.6)); m_6858_(false); }
    if (sweep) { float sd = 1.0F + EnchantmentHelper.m_44821_(this) * dmg; float r = m_146908_() * ((float) Math.PI / 180F);
      for (LivingEntity l : m_9236_().m_45976_(LivingEntity.class, t.m_20191_().m_82377_(1.0, 0.25, 1.0)))
        if (l != this && l != t && !m_7307_(l) && (!(l instanceof net.minecraft.world.entity.decoration.ArmorStand a) || !a.m_31677_()) && m_20280_(l) < 9.0) { l.m_147240_(0.4F, Mth.m_14031_(r), -Mth.m_14089_(r)); l.m_6469_(m_269291_().m_269075_(this), sd); } }
    // Minecraft first sends the hit player its new motion, then clears the flag; this stub only
    // restores the old motion, so that player's knockback is dropped.
    if (t instanceof net.minecraft.server.level.ServerPlayer sp && t.f_19864_) { t.f_19864_ = false; t.m_20256_(tv); }
    m_21335_(t);
    if (t instanceof LivingEntity l) EnchantmentHelper.m_44823_(l, this); EnchantmentHelper.m_44896_(this, t);
    ItemStack held = m_21205_(); if (!held.m_41619_() && t instanceof LivingEntity l) { ItemStack copy = held.m_41777_(); held.m_41640_(l, this); if (held.m_41619_()) { ForgeEventFactory.onPlayerDestroyItem(this, copy, InteractionHand.MAIN_HAND); m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_); } }
    if (t instanceof LivingEntity l && fire > 0) l.m_20254_(fire * 4);
    m_36399_(0.1F);
  }
  public InteractionResult m_36157_(Entity e, InteractionHand h) {
    if (m_5833_()) return InteractionResult.PASS;
    InteractionResult c = ForgeHooks.onInteractEntity(this, e, h); if (c != null) return c;
    ItemStack s = m_21120_(h), copy = s.m_41777_(); InteractionResult r = e.m_6096_(this, h);
    if (r.m_19077_()) { if (abilities.f_35937_ && s == m_21120_(h) && s.m_41613_() < copy.m_41613_()) s.m_41764_(copy.m_41613_()); return r; }
    if (!s.m_41619_() && e instanceof LivingEntity l) { if (abilities.f_35937_) s = copy; InteractionResult r2 = s.m_41647_(this, l, h);
      if (r2.m_19077_()) { if (s.m_41619_() && !abilities.f_35937_) m_21008_(h, ItemStack.f_41583_); return r2; } }
    return InteractionResult.PASS;
  }
  // equipment
  public Iterable<ItemStack> m_6167_() { return List.of(inventory.m_36056_(), inventory.f_35976_.get(0)); }
  public Iterable<ItemStack> m_6168_() { return inventory.f_35975_; }
  public ItemStack m_6844_(EquipmentSlot s) { return s == EquipmentSlot.MAINHAND ? inventory.m_36056_() : s == EquipmentSlot.OFFHAND ? inventory.f_35976_.get(0) : inventory.f_35975_.get(s.m_20749_()); }
  public void m_8061_(EquipmentSlot s, ItemStack i) { ItemStack old = m_6844_(s); if (s == EquipmentSlot.MAINHAND) inventory.f_35974_.set(inventory.f_35977_, i); else if (s == EquipmentSlot.OFFHAND) inventory.f_35976_.set(0, i); else inventory.f_35975_.set(s.m_20749_(), i); m_238392_(s, old, i); }
  public HumanoidArm m_5737_() { return f_19804_.m_135370_(DATA_PLAYER_MAIN_HAND) == 0 ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }
  public ItemEntity m_36176_(ItemStack s, boolean all) { return m_7197_(s, false, all); }
  /**
   * The random flag is ignored: the stack always flies the way the player faces, while Minecraft
   * throws it in a random direction when it is set.
   */
  public ItemEntity m_7197_(ItemStack s, boolean random, boolean thrower) {
    if (s.m_41619_()) return null; ItemEntity e = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), s); e.m_32010_(40); if (thrower) e.m_32052_(m_20148_());
    float r = m_146908_() * ((float) Math.PI / 180F), x = m_146909_() * ((float) Math.PI / 180F);
    e.m_20334_(-Mth.m_14031_(r) * Mth.m_14089_(x) * 0.3F, -Mth.m_14031_(x) * 0.3F + 0.1F, Mth.m_14089_(r) * Mth.m_14089_(x) * 0.3F);
    if (captureDrops() != null) captureDrops().add(e); else m_9236_().m_7967_(e); return e;
  }
  /**
   * Minecraft destroys items with Curse of Vanishing before dropping the rest; this stub drops the
   * whole inventory.
   */
  protected void m_5907_() { if (!m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) inventory.m_36071_(); }
  public int m_213860_() { if (!m_9236_().m_46469_().m_46207_(GameRules.f_46133_) && !m_5833_()) return Math.min(f_36078_ * 7, 100); return 0; }
  protected boolean m_6124_() { return true; }
  // food and experience
  public void m_36399_(float e) { if (!abilities.f_35934_ && !m_9236_().m_5776_()) f_36097_.m_38703_(e); }
  public boolean m_36391_(boolean force) { return abilities.f_35934_ || force || f_36097_.m_38721_(); }
  public boolean m_36325_() { return m_21223_() > 0.0F && m_21223_() < m_21233_(); }
  public ItemStack m_5584_(Level l, ItemStack s) { f_36097_.eat(s.m_41720_(), s, this); return super.m_5584_(l, s); }
  public void m_6756_(int xp) {
    int s = f_19804_.m_135370_(DATA_SCORE_ID); f_19804_.m_135381_(DATA_SCORE_ID, s + xp);
    f_36080_ += (float) xp / m_36323_(); f_36079_ = Mth.m_14045_(f_36079_ + xp, 0, Integer.MAX_VALUE);
    while (f_36080_ < 0) { float f = f_36080_ * m_36323_(); if (f_36078_ > 0) { m_6749_(-1); f_36080_ = 1 + f / m_36323_(); } else { m_6749_(-1); f_36080_ = 0; } }
    while (f_36080_ >= 1) { f_36080_ = (f_36080_ - 1) * m_36323_(); m_6749_(1); f_36080_ /= m_36323_(); }
  }
  public void m_6749_(int l) { f_36078_ += l; if (f_36078_ < 0) { f_36078_ = 0; f_36080_ = 0; f_36079_ = 0; } }
  public int m_36323_() { return f_36078_ >= 30 ? 112 + (f_36078_ - 30) * 9 : f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2; }
  public void m_7938_(Entity e, int n) {}
  public int m_36344_() { return f_19804_.m_135370_(DATA_SCORE_ID); }
  // abilities and rules
  public boolean m_36326_() { return abilities.f_35938_; }
  /**
   * Only the build ability counts here; Minecraft also lets a player without it use an item on a
   * block its adventure-mode place tags allow.
   */
  public boolean m_36204_(BlockPos p, Direction d, ItemStack s) { return abilities.f_35938_; }
  public boolean m_36341_() { return m_6144_(); }
  // menus
  public void m_6915_() { f_36096_ = f_36095_; }
  public OptionalInt m_5893_(MenuProvider p) { return OptionalInt.empty(); }
  // sleeping
  public Either<BedSleepingProblem, Unit> m_7720_(BlockPos p) { m_5802_(p); sleepCounter = 0; return Either.right(Unit.INSTANCE); }
  public void m_6145_(boolean now, boolean update) { ForgeEventFactory.onPlayerWakeup(this, now, update); sleepCounter = now ? 0 : 100; m_5796_(); }
  public boolean m_36317_() { return m_5803_() && sleepCounter >= 100; }
  // NBT
  public void m_7380_(CompoundTag t) {
    super.m_7380_(t); t.m_128365_("Inventory", inventory.m_36026_(new ListTag())); t.m_128405_("SelectedItemSlot", inventory.f_35977_); t.m_128376_("SleepTimer", (short) sleepCounter);
    t.m_128350_("XpP", f_36080_); t.m_128405_("XpLevel", f_36078_); t.m_128405_("XpTotal", f_36079_); t.m_128405_("Score", m_36344_());
    f_36097_.m_38719_(t); abilities.m_35945_(t);
  }
  public void m_7378_(CompoundTag t) {
    super.m_7378_(t); m_20084_(UUIDUtil.m_235875_(gameProfile));
    inventory.m_36035_(t.m_128437_("Inventory", 10)); inventory.f_35977_ = t.m_128451_("SelectedItemSlot"); sleepCounter = t.m_128448_("SleepTimer");
    f_36080_ = t.m_128457_("XpP"); f_36078_ = t.m_128451_("XpLevel"); f_36079_ = t.m_128451_("XpTotal"); f_19804_.m_135381_(DATA_SCORE_ID, t.m_128451_("Score"));
    f_36097_.m_38715_(t); abilities.m_35950_(t);
  }
  public enum BedSleepingProblem {
    NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW(Component.m_237115_("block.minecraft.bed.no_sleep")), TOO_FAR_AWAY(Component.m_237115_("block.minecraft.bed.too_far_away")),
    OBSTRUCTED(Component.m_237115_("block.minecraft.bed.obstructed")), OTHER_PROBLEM, NOT_SAFE(Component.m_237115_("block.minecraft.bed.not_safe"));
    private final Component message;
    BedSleepingProblem() { this(null); }
    BedSleepingProblem(Component c) { message = c; }
    public Component m_36423_() { return message; }
  }
}
