// Stand-in for Minecraft's EntityType: factory, category and size of each kind of entity (vanilla ones registered under their ids), creating, spawning and loading entities.
package net.minecraft.world.entity;
import com.google.common.collect.ImmutableSet; import java.util.*; import java.util.function.Consumer; import java.util.function.Function;
import net.minecraft.Util; import net.minecraft.core.*; import net.minecraft.core.registries.*; import net.minecraft.resources.ResourceKey; import net.minecraft.nbt.CompoundTag; import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component; import net.minecraft.resources.ResourceLocation; import net.minecraft.server.level.ServerLevel; import net.minecraft.tags.TagKey; import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.*; import net.minecraft.world.entity.animal.camel.Camel; import net.minecraft.world.entity.animal.horse.*; import net.minecraft.world.entity.decoration.*;
import net.minecraft.world.entity.item.*; import net.minecraft.world.entity.monster.*; import net.minecraft.world.entity.monster.warden.Warden; import net.minecraft.world.entity.npc.*;
import net.minecraft.world.entity.player.Player; import net.minecraft.world.entity.projectile.*; import net.minecraft.world.entity.vehicle.*; import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level; import net.minecraft.world.level.block.Block; import net.minecraft.world.level.block.state.BlockState; import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB; import net.minecraft.world.phys.shapes.VoxelShape; import net.minecraftforge.event.ForgeEventFactory;
public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
  public static final EntityType<AreaEffectCloud> f_20476_ = reg("area_effect_cloud", Builder.<AreaEffectCloud>m_20704_(AreaEffectCloud::new, MobCategory.MISC).m_20719_().m_20699_(6.0F, 0.5F).m_20702_(10).m_20717_(Integer.MAX_VALUE));
  public static final EntityType<ArmorStand> f_20529_ = reg("armor_stand", Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC).m_20699_(0.5F, 1.975F).m_20702_(10));
  public static final EntityType<Arrow> f_20548_ = reg("arrow", Builder.<Arrow>m_20704_(Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(4).m_20717_(20));
  public static final EntityType<Boat> f_20552_ = reg("boat", Builder.<Boat>m_20704_(Boat::new, MobCategory.MISC).m_20699_(1.375F, 0.5625F).m_20702_(10));
  public static final EntityType<Camel> f_243976_ = reg("camel", Builder.<Camel>m_20704_(Camel::new, MobCategory.CREATURE).m_20699_(1.7F, 2.375F).m_20702_(10));
  public static final EntityType<Cat> f_20553_ = reg("cat", Builder.<Cat>m_20704_(Cat::new, MobCategory.CREATURE).m_20699_(0.6F, 0.7F).m_20702_(8));
  public static final EntityType<Chicken> f_20555_ = reg("chicken", Builder.<Chicken>m_20704_(Chicken::new, MobCategory.CREATURE).m_20699_(0.4F, 0.7F).m_20702_(10));
  public static final EntityType<Cow> f_20557_ = reg("cow", Builder.<Cow>m_20704_(Cow::new, MobCategory.CREATURE).m_20699_(0.9F, 1.4F).m_20702_(10));
  public static final EntityType<Creeper> f_20558_ = reg("creeper", Builder.<Creeper>m_20704_(Creeper::new, MobCategory.MONSTER).m_20699_(0.6F, 1.7F).m_20702_(8));
  public static final EntityType<Drowned> f_20562_ = reg("drowned", Builder.<Drowned>m_20704_(Drowned::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20702_(8));
  public static final EntityType<EnderMan> f_20566_ = reg("enderman", Builder.<EnderMan>m_20704_(EnderMan::new, MobCategory.MONSTER).m_20699_(0.6F, 2.9F).m_20702_(8));
  public static final EntityType<ExperienceOrb> f_20570_ = reg("experience_orb", Builder.<ExperienceOrb>m_20704_(ExperienceOrb::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(6).m_20717_(20));
  public static final EntityType<FallingBlockEntity> f_20450_ = reg("falling_block", Builder.<FallingBlockEntity>m_20704_(FallingBlockEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F).m_20702_(10).m_20717_(20));
  public static final EntityType<Horse> f_20457_ = reg("horse", Builder.<Horse>m_20704_(Horse::new, MobCategory.CREATURE).m_20699_(1.3964844F, 1.6F).m_20702_(10));
  public static final EntityType<Husk> f_20458_ = reg("husk", Builder.<Husk>m_20704_(Husk::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20702_(8));
  public static final EntityType<IronGolem> f_20460_ = reg("iron_golem", Builder.<IronGolem>m_20704_(IronGolem::new, MobCategory.MISC).m_20699_(1.4F, 2.7F).m_20702_(10));
  public static final EntityType<ItemEntity> f_20461_ = reg("item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(20));
  public static final EntityType<ItemFrame> f_20462_ = reg("item_frame", Builder.<ItemFrame>m_20704_(ItemFrame::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(10).m_20717_(Integer.MAX_VALUE));
  public static final EntityType<LightningBolt> f_20465_ = reg("lightning_bolt", Builder.<LightningBolt>m_20704_(LightningBolt::new, MobCategory.MISC).m_20716_().m_20699_(0.0F, 0.0F).m_20702_(16).m_20717_(Integer.MAX_VALUE));
  public static final EntityType<Llama> f_20466_ = reg("llama", Builder.<Llama>m_20704_(Llama::new, MobCategory.CREATURE).m_20699_(0.9F, 1.87F).m_20702_(10));
  public static final EntityType<Minecart> f_20469_ = reg("minecart", Builder.<Minecart>m_20704_(Minecart::new, MobCategory.MISC).m_20699_(0.98F, 0.7F).m_20702_(8));
  public static final EntityType<Mule> f_20503_ = reg("mule", Builder.<Mule>m_20704_(Mule::new, MobCategory.CREATURE).m_20699_(1.3964844F, 1.6F).m_20702_(8));
  public static final EntityType<Pig> f_20510_ = reg("pig", Builder.<Pig>m_20704_(Pig::new, MobCategory.CREATURE).m_20699_(0.9F, 0.9F).m_20702_(10));
  public static final EntityType<PolarBear> f_20514_ = reg("polar_bear", Builder.<PolarBear>m_20704_(PolarBear::new, MobCategory.CREATURE).m_20699_(1.4F, 1.4F).m_20702_(10));
  public static final EntityType<PrimedTnt> f_20515_ = reg("tnt", Builder.<PrimedTnt>m_20704_(PrimedTnt::new, MobCategory.MISC).m_20719_().m_20699_(0.98F, 0.98F).m_20702_(10).m_20717_(10));
  public static final EntityType<Sheep> f_20520_ = reg("sheep", Builder.<Sheep>m_20704_(Sheep::new, MobCategory.CREATURE).m_20699_(0.9F, 1.3F).m_20702_(10));
  public static final EntityType<Skeleton> f_20524_ = reg("skeleton", Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.99F).m_20702_(8));
  public static final EntityType<SmallFireball> f_20527_ = reg("small_fireball", Builder.<SmallFireball>m_20704_(SmallFireball::new, MobCategory.MISC).m_20699_(0.3125F, 0.3125F).m_20702_(4).m_20717_(10));
  public static final EntityType<SnowGolem> f_20528_ = reg("snow_golem", Builder.<SnowGolem>m_20704_(SnowGolem::new, MobCategory.MISC).m_20699_(0.7F, 1.9F).m_20702_(8));
  public static final EntityType<SpectralArrow> f_20478_ = reg("spectral_arrow", Builder.<SpectralArrow>m_20704_(SpectralArrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(4).m_20717_(20));
  public static final EntityType<Snowball> f_20477_ = reg("snowball", Builder.<Snowball>m_20704_(Snowball::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10));
  public static final EntityType<ThrownEnderpearl> f_20484_ = reg("ender_pearl", Builder.<ThrownEnderpearl>m_20704_(ThrownEnderpearl::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10));
  public static final EntityType<ThrownExperienceBottle> f_20485_ = reg("experience_bottle", Builder.<ThrownExperienceBottle>m_20704_(ThrownExperienceBottle::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10));
  public static final EntityType<ThrownPotion> f_20486_ = reg("potion", Builder.<ThrownPotion>m_20704_(ThrownPotion::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10));
  public static final EntityType<ThrownTrident> f_20487_ = reg("trident", Builder.<ThrownTrident>m_20704_(ThrownTrident::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(4).m_20717_(20));
  public static final EntityType<TraderLlama> f_20488_ = reg("trader_llama", Builder.<TraderLlama>m_20704_(TraderLlama::new, MobCategory.CREATURE).m_20699_(0.9F, 1.87F).m_20702_(10));
  public static final EntityType<Villager> f_20492_ = reg("villager", Builder.<Villager>m_20704_(Villager::new, MobCategory.MISC).m_20699_(0.6F, 1.95F).m_20702_(10));
  public static final EntityType<WanderingTrader> f_20494_ = reg("wandering_trader", Builder.<WanderingTrader>m_20704_(WanderingTrader::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F).m_20702_(10));
  public static final EntityType<Witch> f_20495_ = reg("witch", Builder.<Witch>m_20704_(Witch::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20702_(8));
  public static final EntityType<Wolf> f_20499_ = reg("wolf", Builder.<Wolf>m_20704_(Wolf::new, MobCategory.CREATURE).m_20699_(0.6F, 0.85F).m_20702_(10));
  public static final EntityType<Zombie> f_20501_ = reg("zombie", Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20702_(8));
  public static final EntityType<ZombieHorse> f_20502_ = reg("zombie_horse", Builder.<ZombieHorse>m_20704_(ZombieHorse::new, MobCategory.CREATURE).m_20699_(1.3964844F, 1.6F).m_20702_(10));
  public static final EntityType<ZombieVillager> f_20530_ = reg("zombie_villager", Builder.<ZombieVillager>m_20704_(ZombieVillager::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20702_(8));
  public static final EntityType<ZombifiedPiglin> f_20531_ = reg("zombified_piglin", Builder.<ZombifiedPiglin>m_20704_(ZombifiedPiglin::new, MobCategory.MONSTER).m_20719_().m_20699_(0.6F, 1.95F).m_20702_(8));
  public static final EntityType<Player> f_20532_ = reg("player", Builder.<Player>m_20710_(MobCategory.MISC).m_20716_().m_20698_().m_20699_(0.6F, 1.8F).m_20702_(32).m_20717_(2));
  public static final EntityType<FishingHook> f_20533_ = reg("fishing_bobber", Builder.<FishingHook>m_20710_(MobCategory.MISC).m_20716_().m_20698_().m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(5));
  @SuppressWarnings("unchecked") private static <T extends Entity> EntityType<T> reg(String id, Builder<T> b) { EntityType<T> t = b.m_20712_(id); Registry.m_263174_((Registry<EntityType<?>>) BuiltInRegistries.f_256780_, ResourceKey.m_135785_(Registries.f_256939_, new ResourceLocation(id)), t); return t; }
  private final EntityFactory<T> factory; private final MobCategory category; private final ImmutableSet<Block> immuneTo; private final boolean serialize, summon, fireImmune, canSpawnFar;
  private final int trackingRange, updateInterval; private final EntityDimensions dimensions; private String descriptionId; private Component description;
  public EntityType(EntityFactory<T> f, MobCategory c, boolean save, boolean summon, boolean fire, boolean far, ImmutableSet<Block> immune, EntityDimensions d, int range, int upd) {
    factory = f; category = c; serialize = save; this.summon = summon; fireImmune = fire; canSpawnFar = far; immuneTo = immune; dimensions = d; trackingRange = range; updateInterval = upd;
  }
  public static ResourceLocation m_20613_(EntityType<?> t) { return BuiltInRegistries.f_256780_.m_7981_(t); }
  public static Optional<EntityType<?>> m_20632_(String id) { ResourceLocation l = ResourceLocation.m_135820_(id); return l == null || !BuiltInRegistries.f_256780_.m_7804_(l) ? Optional.empty() : Optional.of(BuiltInRegistries.f_256780_.m_7745_(l)); }
  public static Optional<EntityType<?>> m_20637_(CompoundTag t) { return m_20632_(t.m_128461_("id")); }
  public static Optional<Entity> m_20642_(CompoundTag t, Level l) {
    // A tag whose id names no registered type gives an empty result silently here, whereas
    // Minecraft logs a warning about skipping that entity.
    Optional<EntityType<?>> ty = m_20637_(t); Entity e = ty.isPresent() ? ty.get().m_20615_(l) : null; if (e == null) return Optional.empty();
    // Here a load failure is caught and printed to standard error. Minecraft's create lets the
    // exception propagate, and only its recursive loader catches it and logs it through the game's
    // logger.
    try { e.m_20258_(t); } catch (RuntimeException ex) { System.err.println("Failed to load entity " + t.m_128461_("id") + ": " + ex); return Optional.empty(); } return Optional.of(e);
  }
  public static Entity m_20645_(CompoundTag t, Level l, Function<Entity, Entity> f) {
    return m_20642_(t, l).map(f).map(e -> {
      if (t.m_128425_("Passengers", 9)) { ListTag ps = t.m_128437_("Passengers", 10); for (int i = 0; i < ps.size(); i++) { Entity p = m_20645_(ps.m_128728_(i), l, f); if (p != null) p.m_7998_(e, true); } }
      return e; }).orElse(null);
  }
  /**
   * The factory is called with no feature-flag check. Minecraft's create first returns null when
   * the type is not enabled in the level's features.
   */
  public T m_20615_(Level l) { return factory.m_20721_(this, l); }
  public T m_262451_(ServerLevel l, CompoundTag tag, Consumer<T> cfg, BlockPos p, MobSpawnType st, boolean offY, boolean offMore) {
    T e = m_20615_(l); if (e == null) return null;
    // This stub takes the offset from the collision shape of the one block at the position, or the
    // block below it, and clamps it at zero. Minecraft instead sweeps the entity's own bounding
    // box down against the nearby collision shapes, and it can give a negative offset when the
    // lower block is used.
    double d = 0; if (offY) { BlockState s = l.m_8055_(offMore ? p.m_7495_() : p); VoxelShape sh = s.m_60812_(l, offMore ? p.m_7495_() : p); d = sh.m_83281_() ? (offMore ? -1 : 0) : sh.m_83215_().f_82292_ - (offMore ? 1 : 0); d = Math.max(d, 0); }
    e.m_7678_(p.m_123341_() + 0.5, p.m_123342_() + d, p.m_123343_() + 0.5, Mth.m_14177_(l.f_46441_.m_188501_() * 360.0F), 0.0F);
    // This stub merges the tag's EntityTag into the entity's saved data here, keeping its UUID.
    // Minecraft's create does not read EntityTag itself; it applies that data only through the
    // config consumer built from the item stack.
    if (tag != null && tag.m_128425_("EntityTag", 10)) { CompoundTag et = e.m_20240_(new CompoundTag()); UUID u = e.m_20148_(); et.m_128391_(tag.m_128469_("EntityTag")); e.m_20084_(u); e.m_20258_(et); }
    if (e instanceof Mob m) { m.f_20885_ = m.m_146908_(); m.f_20883_ = m.m_146908_(); ForgeEventFactory.onFinalizeSpawn(m, l, l.m_6436_(m.m_20183_()), st, null, tag); m.m_8032_(); }
    if (cfg != null) cfg.accept(e); return e;
  }
  public T m_262496_(ServerLevel l, BlockPos p, MobSpawnType st) { T e = m_262451_(l, null, null, p, st, false, false); if (e != null) l.m_47205_(e); return e; }
  /**
   * This stub applies only the stack's custom name and ignores the level and player arguments.
   * Minecraft's default stack config also copies the stack's EntityTag onto the entity, with a
   * permission check for types only operators may set.
   */
  public static <T extends Entity> Consumer<T> m_263562_(ServerLevel l, ItemStack s, Player p) { return e -> { if (s.m_41788_()) e.m_6593_(s.m_41786_()); }; }
  public MobCategory m_20674_() { return category; }
  public EntityDimensions m_20680_() { return dimensions; }
  public float m_20678_() { return dimensions.f_20377_; }
  public float m_20679_() { return dimensions.f_20378_; }
  public boolean m_20584_() { return serialize; }
  public boolean m_20654_() { return summon; }
  public boolean m_20672_() { return fireImmune; }
  public int m_20681_() { return trackingRange; }
  public boolean m_204039_(TagKey<EntityType<?>> t) { return BuiltInRegistries.f_256780_.m_263177_(this).m_203656_(t); }
  public String m_20675_() { if (descriptionId == null) descriptionId = Util.m_137492_("entity", m_20613_(this)); return descriptionId; }
  public Component m_20676_() { if (description == null) description = Component.m_237115_(m_20675_()); return description; }
  public String m_147048_() { return m_20613_(this).m_135815_(); }
  public ResourceLocation m_20677_() { ResourceLocation k = m_20613_(this); return new ResourceLocation(k.m_135827_(), "entities/" + k.m_135815_()); }
  public String toString() { return m_20675_(); }
  @SuppressWarnings("unchecked") public T m_141992_(Entity e) { return e.m_6095_() == this ? (T) e : null; }
  public Class<? extends Entity> m_142225_() { return Entity.class; }
  public AABB m_20585_(double x, double y, double z) { return dimensions.m_20384_(x, y, z); }
  @FunctionalInterface public interface EntityFactory<T extends Entity> { T m_20721_(EntityType<T> t, Level l); }
  public static class Builder<T extends Entity> {
    private final EntityFactory<T> factory; private final MobCategory category; private ImmutableSet<Block> immuneTo = ImmutableSet.of(); private boolean serialize = true, summon = true, fireImmune, canSpawnFar;
    private int trackingRange = 5, updateInterval = 3; private EntityDimensions dimensions = EntityDimensions.m_20398_(0.6F, 1.8F);
    private Builder(EntityFactory<T> f, MobCategory c) { factory = f; category = c; canSpawnFar = c == MobCategory.CREATURE || c == MobCategory.MISC; }
    public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> f, MobCategory c) { return new Builder<>(f, c); }
    public static <T extends Entity> Builder<T> m_20710_(MobCategory c) { return new Builder<>((t, l) -> null, c); }
    public Builder<T> m_20699_(float w, float h) { dimensions = EntityDimensions.m_20398_(w, h); return this; }
    public Builder<T> m_20698_() { summon = false; return this; }
    public Builder<T> m_20716_() { serialize = false; return this; }
    public Builder<T> m_20719_() { fireImmune = true; return this; }
    public Builder<T> m_20702_(int r) { trackingRange = r; return this; }
    public Builder<T> m_20717_(int i) { updateInterval = i; return this; }
    /**
     * The id argument is ignored. Minecraft's build uses it, for a type that is saved, to look up
     * the entity's data-fixer type, and this stub does no such lookup.
     */
    public EntityType<T> m_20712_(String id) { return new EntityType<>(factory, category, serialize, summon, fireImmune, canSpawnFar, immuneTo, dimensions, trackingRange, updateInterval); }
  }
}
