// Stand-in for Minecraft's BlockBehaviour: properties, overridable block callbacks, BlockStateBase routing state calls to them; no loot tables ship: a block drops the item of the block its loot table is named after.
package net.minecraft.world.level.block.state;
import com.google.common.collect.ImmutableMap;
import java.util.*;
import java.util.function.*;
import javax.annotation.Nullable;
import net.minecraft.core.*;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.*;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.*;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.*;
import net.minecraft.world.phys.shapes.*;
public abstract class BlockBehaviour {
  protected final Properties f_60439_;
  protected final boolean f_60443_; protected final float f_60444_; protected final boolean f_60445_; protected final SoundType f_60446_;
  protected final float f_60447_, f_60448_, f_60449_;
  public BlockBehaviour(Properties p) { f_60439_ = p; f_60443_ = p.hasCollision; f_60444_ = p.explosionResistance; f_60445_ = p.isRandomlyTicking; f_60446_ = p.soundType; f_60447_ = p.friction; f_60448_ = p.speedFactor; f_60449_ = p.jumpFactor; }
  public abstract Item m_5456_();
  protected abstract Block m_7374_();
  public float m_7325_() { return f_60444_; }
  public ResourceLocation m_60589_() {
    if (f_60439_.drops == null) { ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(m_7374_()); f_60439_.drops = f_60439_.noLoot || id == null ? new ResourceLocation("minecraft", "empty") : new ResourceLocation(id.m_135827_(), "blocks/" + id.m_135815_()); }
    return f_60439_.drops;
  }
  // ---- callbacks the blocks override ----
  public void m_6807_(BlockState s, Level l, BlockPos p, BlockState old, boolean moved) {}
  public void m_6810_(BlockState s, Level l, BlockPos p, BlockState now, boolean moved) { if (s.m_155947_() && !s.m_60713_(now.m_60734_())) l.m_46747_(p); }
  public void m_6861_(BlockState s, Level l, BlockPos p, Block from, BlockPos fromPos, boolean moved) {}
  public BlockState m_7417_(BlockState s, Direction d, BlockState other, LevelAccessor l, BlockPos p, BlockPos otherPos) { return s; }
  public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player pl, InteractionHand h, BlockHitResult hit) { return InteractionResult.PASS; }
  public void m_6256_(BlockState s, Level l, BlockPos p, Player pl) {}
  public void m_7892_(BlockState s, Level l, BlockPos p, Entity e) {}
  public void m_213897_(BlockState s, ServerLevel l, BlockPos p, RandomSource r) {}
  public void m_213898_(BlockState s, ServerLevel l, BlockPos p, RandomSource r) { m_213897_(s, l, p, r); }
  public boolean m_8133_(BlockState s, Level l, BlockPos p, int id, int param) { return false; }
  public void m_5581_(Level l, BlockState s, BlockHitResult hit, Projectile pr) {}
  public RenderShape m_7514_(BlockState s) { return RenderShape.MODEL; }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Shapes.m_83144_(); }
  public VoxelShape m_5939_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return f_60443_ ? s.m_60651_(l, p, c) : Shapes.m_83040_(); }
  public VoxelShape m_5909_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return m_5939_(s, l, p, c); }
  public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) { return true; }
  public boolean m_7357_(BlockState s, BlockGetter l, BlockPos p, PathComputationType t) {
    return switch (t) { case LAND -> !s.m_60838_(l, p); case WATER -> l.m_6425_(p).m_205070_(net.minecraft.tags.FluidTags.f_13131_); case AIR -> !s.m_60838_(l, p); };
  }
  /**
   * Ignores the LootParams builder, so the tool, enchantments and explosions never change the
   * drops, unlike a Minecraft loot table. The 7 is the length of "blocks/", so a table named
   * "minecraft:blocks/stone" gives one stack of the stone block's item. The result is an empty
   * list when noLoot is set or when the resolved item equals Items.f_41852_.
   */
  public List<ItemStack> m_49635_(BlockState s, LootParams.Builder b) {
    ResourceLocation t = m_60589_(); Block like = t.m_135815_().startsWith("blocks/") ? BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(t.m_135827_(), t.m_135815_().substring(7))) : null;
    Item i = (like != null ? like : m_7374_()).m_5456_(); return f_60439_.noLoot || i == Items.f_41852_ ? new ArrayList<>() : new ArrayList<>(List.of(new ItemStack(i)));
  }
  public boolean m_5946_(BlockState s, Fluid f) { return s.m_247087_() || !s.m_280296_(); }
  public boolean m_6864_(BlockState s, BlockPlaceContext c) { return s.m_247087_() && (c.m_43722_().m_41619_() || !c.m_43722_().m_150930_(m_5456_())); }
  /**
   * Reads the waterlogged property and gives a still water source when it is true; Minecraft's
   * base method always returns the empty fluid and leaves waterlogging to the block classes that
   * override it.
   */
  public FluidState m_5888_(BlockState s) { return s.m_61138_(BlockStateProperties.f_61362_) && s.m_61143_(BlockStateProperties.f_61362_) ? Fluids.f_76193_.m_76068_(false) : Fluids.f_76191_.m_76145_(); }
  public BlockState m_6843_(BlockState s, Rotation r) { return s; }
  public BlockState m_6943_(BlockState s, Mirror m) { return s; }
  public boolean m_7278_(BlockState s) { return false; }
  public int m_6782_(BlockState s, Level l, BlockPos p) { return 0; }
  public boolean m_7899_(BlockState s) { return false; }
  public int m_6378_(BlockState s, BlockGetter l, BlockPos p, Direction d) { return 0; }
  public int m_6376_(BlockState s, BlockGetter l, BlockPos p, Direction d) { return 0; }
  @Nullable public MenuProvider m_7246_(BlockState s, Level l, BlockPos p) { return null; }
  public void m_213646_(BlockState s, ServerLevel l, BlockPos p, ItemStack tool, boolean xp) {}
  public boolean m_7420_(BlockState s, BlockGetter l, BlockPos p) { return !Block.m_49916_(s.m_60808_(l, p)) && s.m_60819_().m_76178_(); }
  public int m_7753_(BlockState s, BlockGetter l, BlockPos p) { return s.m_60804_(l, p) ? 15 : s.m_60631_(l, p) ? 0 : 1; }
  // ---- Forge block extensions ----
  public boolean canEntityDestroy(BlockState s, BlockGetter l, BlockPos p, Entity e) { return true; }
  public boolean onDestroyedByPlayer(BlockState s, Level l, BlockPos p, Player pl, boolean harvest, FluidState f) {
    ((Block) this).m_5707_(l, p, s, pl); return l.m_7731_(p, f.m_76188_(), l.f_46443_ ? 11 : 3);
  }
  public boolean canDropFromExplosion(BlockState s, BlockGetter l, BlockPos p, Explosion e) { return true; }
  public void onBlockExploded(BlockState s, Level l, BlockPos p, Explosion e) { l.m_7731_(p, Blocks.f_50016_.m_49966_(), 3); ((Block) this).m_7592_(l, p, e); }
  public float getExplosionResistance(BlockState s, BlockGetter l, BlockPos p, Explosion e) { return m_7325_(); }
  public int getLightEmission(BlockState s, BlockGetter l, BlockPos p) { return s.m_60791_(); }
  public SoundType getSoundType(BlockState s, LevelReader l, BlockPos p, @Nullable Entity e) { return ((Block) this).m_49962_(s); }
  public boolean isBed(BlockState s, BlockGetter l, BlockPos p, @Nullable LivingEntity e) { return this instanceof BedBlock; }
  public Direction getBedDirection(BlockState s, LevelReader l, BlockPos p) { return s.m_61143_(HorizontalDirectionalBlock.f_54117_); }
  public boolean isPortalFrame(BlockState s, BlockGetter l, BlockPos p) { return s.m_60713_(Blocks.f_50080_); }
  @Nullable public net.minecraft.world.level.pathfinder.BlockPathTypes getBlockPathType(BlockState s, BlockGetter l, BlockPos p, @Nullable Mob m) { return null; }
  public int getFlammability(BlockState s, BlockGetter l, BlockPos p, Direction d) { return ((FireBlock) Blocks.f_50083_).m_221164_(s); }
  public int getFireSpreadSpeed(BlockState s, BlockGetter l, BlockPos p, Direction d) { return ((FireBlock) Blocks.f_50083_).m_221166_(s); }
  public boolean isFlammable(BlockState s, BlockGetter l, BlockPos p, Direction d) { return getFlammability(s, l, p, d) > 0; }
  public void onCaughtFire(BlockState s, Level l, BlockPos p, @Nullable Direction d, @Nullable LivingEntity by) {}
  public boolean shouldCheckWeakPower(BlockState s, SignalGetter l, BlockPos p, Direction d) { return s.m_60796_(l, p); }
  public boolean canHarvestBlock(BlockState s, BlockGetter l, BlockPos p, Player pl) { return !s.m_60834_() || pl.m_36298_(s); }
  public interface StatePredicate { boolean m_61035_(BlockState s, BlockGetter l, BlockPos p); }
  public interface StateArgumentPredicate<A> { boolean m_61030_(BlockState s, BlockGetter l, BlockPos p, A a); }
  public static class Properties {
    MapColor mapColor = MapColor.f_283808_; boolean hasCollision = true, isRandomlyTicking, requiresCorrectToolForDrops, canOcclude = true, isAir, replaceable, liquid, noLoot, forceSolidOn, forceSolidOff, ignitedByLava;
    SoundType soundType = SoundType.f_56742_; ToIntFunction<BlockState> lightEmission = s -> 0; float explosionResistance, destroyTime, friction = 0.6F, speedFactor = 1, jumpFactor = 1;
    ResourceLocation drops; PushReaction pushReaction = PushReaction.NORMAL;
    StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, l, p, e) -> s.m_60783_(l, p, Direction.UP) && s.m_60791_() < 14;
    /**
     * The default view-blocking test calls whatever isSuffocating holds at the time it runs, so
     * replacing the suffocation predicate with m_60960_ also changes view blocking; in Minecraft,
     * a later suffocation predicate leaves view blocking unchanged.
     */
    StatePredicate isRedstoneConductor = (s, l, p) -> s.m_60838_(l, p), isSuffocating = (s, l, p) -> s.m_280555_() && s.m_60838_(l, p), isViewBlocking = (s, l, p) -> isSuffocating.m_61035_(s, l, p);
    private Properties() {}
    public static Properties m_284310_() { return new Properties(); }
    public static Properties m_60926_(BlockBehaviour b) { Properties o = b.f_60439_, p = new Properties();
      p.mapColor = o.mapColor; p.hasCollision = o.hasCollision; p.isRandomlyTicking = o.isRandomlyTicking; p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops; p.canOcclude = o.canOcclude; p.isAir = o.isAir; p.replaceable = o.replaceable; p.liquid = o.liquid;
      p.soundType = o.soundType; p.lightEmission = o.lightEmission; p.explosionResistance = o.explosionResistance; p.destroyTime = o.destroyTime; p.friction = o.friction; p.speedFactor = o.speedFactor; p.jumpFactor = o.jumpFactor;
      p.pushReaction = o.pushReaction; p.isValidSpawn = o.isValidSpawn; p.isRedstoneConductor = o.isRedstoneConductor; p.isSuffocating = o.isSuffocating; p.isViewBlocking = o.isViewBlocking; p.forceSolidOn = o.forceSolidOn; p.forceSolidOff = o.forceSolidOff; p.ignitedByLava = o.ignitedByLava;
      return p; }
    public Properties m_284180_(MapColor c) { mapColor = c; return this; }
    public Properties m_60910_() { hasCollision = false; canOcclude = false; return this; }
    public Properties m_60955_() { canOcclude = false; return this; }
    public Properties m_60911_(float f) { friction = f; return this; }
    public Properties m_60956_(float f) { speedFactor = f; return this; }
    public Properties m_60918_(SoundType s) { soundType = s; return this; }
    public Properties m_60953_(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
    public Properties m_60913_(float d, float r) { destroyTime = d; explosionResistance = Math.max(0, r); return this; }
    public Properties m_60978_(float f) { return m_60913_(f, f); }
    public Properties m_60966_() { return m_60978_(0); }
    public Properties m_60977_() { isRandomlyTicking = true; return this; }
    public Properties m_222994_() { noLoot = true; return this; }
    public Properties m_60916_(Block b) { drops = b.m_60589_(); return this; }
    public Properties m_60996_() { isAir = true; return this; }
    public Properties m_280170_() { replaceable = true; return this; }
    public Properties m_278788_() { liquid = true; return this; }
    public Properties m_278183_() { ignitedByLava = true; return this; }
    public Properties m_60922_(StateArgumentPredicate<EntityType<?>> p) { isValidSpawn = p; return this; }
    public Properties m_60924_(StatePredicate p) { isRedstoneConductor = p; return this; }
    public Properties m_60960_(StatePredicate p) { isSuffocating = p; return this; }
    public Properties m_60971_(StatePredicate p) { isViewBlocking = p; return this; }
    public Properties m_60999_() { requiresCorrectToolForDrops = true; return this; }
    public Properties m_278166_(PushReaction r) { pushReaction = r; return this; }
  }
  public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
    protected BlockStateBase(Block b, ImmutableMap<Property<?>, Comparable<?>> v) { super(b, v); }
    protected abstract BlockState m_7160_();
    private Properties props() { return f_61112_.f_60439_; }
    public Block m_60734_() { return f_61112_; }
    public Holder<Block> m_204297_() { return f_61112_.m_204297_(); }
    public boolean m_60713_(Block b) { return f_61112_ == b; }
    public boolean m_204336_(TagKey<Block> t) { return f_61112_.m_204297_().m_203656_(t); }
    public boolean m_60795_() { return props().isAir; }
    public boolean m_247087_() { return props().replaceable; }
    public boolean m_60834_() { return props().requiresCorrectToolForDrops; }
    public boolean m_60629_(BlockPlaceContext c) { return f_61112_.m_6864_(m_7160_(), c); }
    public boolean m_278721_() { return props().liquid; }
    public FluidState m_60819_() { return f_61112_.m_5888_(m_7160_()); }
    public boolean m_60823_() { return f_61112_.m_6724_(m_7160_()); }
    public boolean m_155947_() { return f_61112_ instanceof EntityBlock; }
    public float m_60800_(BlockGetter l, BlockPos p) { return props().destroyTime; }
    public int m_60791_() { return props().lightEmission.applyAsInt(m_7160_()); }
    public SoundType m_60827_() { return f_61112_.m_49962_(m_7160_()); }
    public RenderShape m_60799_() { return f_61112_.m_7514_(m_7160_()); }
    public boolean m_60815_() { return props().canOcclude; }
    public boolean m_60804_(BlockGetter l, BlockPos p) { return m_60815_() && Block.m_49916_(m_60808_(l, p)); }
    public boolean m_60838_(BlockGetter l, BlockPos p) { return Block.m_49916_(m_60812_(l, p)); }
    public boolean m_60796_(BlockGetter l, BlockPos p) { return props().isRedstoneConductor.m_61035_(m_7160_(), l, p); }
    public boolean m_60828_(BlockGetter l, BlockPos p) { return props().isSuffocating.m_61035_(m_7160_(), l, p); }
    public boolean m_60643_(BlockGetter l, BlockPos p, EntityType<?> t) { return props().isValidSpawn.m_61030_(m_7160_(), l, p, t); }
    public boolean m_60631_(BlockGetter l, BlockPos p) { return f_61112_.m_7420_(m_7160_(), l, p); }
    public int m_60739_(BlockGetter l, BlockPos p) { return f_61112_.m_7753_(m_7160_(), l, p); }
    public boolean m_280296_() {
      if (props().forceSolidOn) return true; if (props().forceSolidOff || !f_61112_.f_60443_) return false;
      VoxelShape s = m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_); if (s.m_83281_()) return false;
      AABB b = s.m_83215_(); return b.m_82309_() >= 0.7291666666666666 || b.m_82376_() >= 1.0;
    }
    public boolean m_280555_() { return f_61112_ != Blocks.f_50033_ && m_280296_(); }
    public boolean m_60779_() { if (!f_61112_.f_60443_) return false; AABB b = m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).m_83215_(); return b.f_82288_ < 0 || b.f_82289_ < 0 || b.f_82290_ < 0 || b.f_82291_ > 1 || b.f_82292_ > 1 || b.f_82293_ > 1; }
    public VoxelShape m_60808_(BlockGetter l, BlockPos p) { return m_60651_(l, p, CollisionContext.m_82749_()); }
    public VoxelShape m_60651_(BlockGetter l, BlockPos p, CollisionContext c) { return f_61112_.m_5940_(m_7160_(), l, p, c); }
    public VoxelShape m_60812_(BlockGetter l, BlockPos p) { return m_60742_(l, p, CollisionContext.m_82749_()); }
    public VoxelShape m_60742_(BlockGetter l, BlockPos p, CollisionContext c) { return f_61112_.m_5939_(m_7160_(), l, p, c); }
    public VoxelShape m_60771_(BlockGetter l, BlockPos p, CollisionContext c) { return f_61112_.m_5909_(m_7160_(), l, p, c); }
    public VoxelShape m_60816_(BlockGetter l, BlockPos p) { return m_60812_(l, p); }
    /**
     * Counts a face as sturdy only when one single box of the support shape covers the whole face
     * and reaches its edge. Minecraft tests the face of the combined shape, so a face that several
     * boxes cover only together is sturdy there but not here.
     */
    public boolean m_60783_(BlockGetter l, BlockPos p, Direction d) {
      VoxelShape s = m_60816_(l, p); if (s.m_83281_()) return false; if (Block.m_49916_(s)) return true;
      for (AABB b : s.m_83299_()) {
        boolean cover = switch (d.m_122434_()) { case X -> b.f_82289_ <= 0 && b.f_82292_ >= 1 && b.f_82290_ <= 0 && b.f_82293_ >= 1; case Y -> b.f_82288_ <= 0 && b.f_82291_ >= 1 && b.f_82290_ <= 0 && b.f_82293_ >= 1; case Z -> b.f_82288_ <= 0 && b.f_82291_ >= 1 && b.f_82289_ <= 0 && b.f_82292_ >= 1; };
        double edge = switch (d) { case DOWN -> b.f_82289_; case UP -> 1 - b.f_82292_; case NORTH -> b.f_82290_; case SOUTH -> 1 - b.f_82293_; case WEST -> b.f_82288_; case EAST -> 1 - b.f_82291_; };
        if (cover && edge <= 0) return true;
      }
      return false;
    }
    public boolean m_60710_(LevelReader l, BlockPos p) { return f_61112_.m_7898_(m_7160_(), l, p); }
    public boolean m_60647_(BlockGetter l, BlockPos p, PathComputationType t) { return f_61112_.m_7357_(m_7160_(), l, p, t); }
    public BlockState m_60717_(Rotation r) { return f_61112_.m_6843_(m_7160_(), r); }
    @Nullable public MenuProvider m_60750_(Level l, BlockPos p) { return f_61112_.m_7246_(m_7160_(), l, p); }
    public boolean m_60807_() { return f_61112_.m_7278_(m_7160_()); }
    public int m_60674_(Level l, BlockPos p) { return f_61112_.m_6782_(m_7160_(), l, p); }
    public boolean m_60803_() { return f_61112_.m_7899_(m_7160_()); }
    public int m_60746_(BlockGetter l, BlockPos p, Direction d) { return f_61112_.m_6378_(m_7160_(), l, p, d); }
    public int m_60775_(BlockGetter l, BlockPos p, Direction d) { return f_61112_.m_6376_(m_7160_(), l, p, d); }
    public InteractionResult m_60664_(Level l, Player pl, InteractionHand h, BlockHitResult hit) { return f_61112_.m_6227_(m_7160_(), l, hit.m_82425_(), pl, h, hit); }
    public void m_60686_(Level l, BlockPos p, Player pl) { f_61112_.m_6256_(m_7160_(), l, p, pl); }
    public void m_60682_(Level l, BlockPos p, Entity e) { f_61112_.m_7892_(m_7160_(), l, p, e); }
    public void m_60696_(Level l, BlockPos p, BlockState old, boolean moved) { f_61112_.m_6807_(m_7160_(), l, p, old, moved); }
    public void m_60753_(Level l, BlockPos p, BlockState now, boolean moved) { f_61112_.m_6810_(m_7160_(), l, p, now, moved); }
    public void m_60690_(Level l, BlockPos p, Block from, BlockPos fromPos, boolean moved) { f_61112_.m_6861_(m_7160_(), l, p, from, fromPos, moved); }
    public BlockState m_60728_(Direction d, BlockState other, LevelAccessor l, BlockPos p, BlockPos otherPos) { return f_61112_.m_7417_(m_7160_(), d, other, l, p, otherPos); }
    public void m_60701_(LevelAccessor l, BlockPos p, int flags) { m_60705_(l, p, flags, 512); }
    public void m_60705_(LevelAccessor l, BlockPos p, int flags, int depth) {
      // Visits neighbours in Direction.values() order (down, up, north, south, west, east), while
      // Minecraft uses west, east, north, south, down, up, so chained shape updates can run in a
      // different order here.
      for (Direction d : Direction.values()) { BlockPos o = p.m_121945_(d); BlockState was = l.m_8055_(o), now = was.m_60728_(d.m_122424_(), m_7160_(), l, o, p); Block.m_49908_(was, now, l, o, flags, depth); }
    }
    /**
     * Does nothing and never calls the block, so a block's own indirect-neighbour update is
     * skipped; Minecraft passes this call on to the block.
     */
    public void m_60762_(LevelAccessor l, BlockPos p, int flags, int depth) {}
    public void m_222963_(ServerLevel l, BlockPos p, RandomSource r) { f_61112_.m_213897_(m_7160_(), l, p, r); }
    public void m_222972_(ServerLevel l, BlockPos p, RandomSource r) { f_61112_.m_213898_(m_7160_(), l, p, r); }
    public boolean m_60677_(Level l, BlockPos p, int id, int param) { return f_61112_.m_8133_(m_7160_(), l, p, id, param); }
    public List<ItemStack> m_287290_(LootParams.Builder b) { return f_61112_.m_49635_(m_7160_(), b); }
    public void m_222967_(ServerLevel l, BlockPos p, ItemStack tool, boolean xp) { f_61112_.m_213646_(m_7160_(), l, p, tool, xp); }
    // ---- Forge block-state extensions ----
    public boolean canEntityDestroy(BlockGetter l, BlockPos p, Entity e) { return f_61112_.canEntityDestroy(m_7160_(), l, p, e); }
    public boolean onDestroyedByPlayer(Level l, BlockPos p, Player pl, boolean harvest, FluidState f) { return f_61112_.onDestroyedByPlayer(m_7160_(), l, p, pl, harvest, f); }
    public boolean canDropFromExplosion(BlockGetter l, BlockPos p, Explosion e) { return f_61112_.canDropFromExplosion(m_7160_(), l, p, e); }
    public void onBlockExploded(Level l, BlockPos p, Explosion e) { f_61112_.onBlockExploded(m_7160_(), l, p, e); }
    public float getExplosionResistance(BlockGetter l, BlockPos p, Explosion e) { return f_61112_.getExplosionResistance(m_7160_(), l, p, e); }
    public int getLightEmission(BlockGetter l, BlockPos p) { return f_61112_.getLightEmission(m_7160_(), l, p); }
    public SoundType getSoundType(LevelReader l, BlockPos p, @Nullable Entity e) { return f_61112_.getSoundType(m_7160_(), l, p, e); }
    public boolean isBed(BlockGetter l, BlockPos p, @Nullable LivingEntity e) { return f_61112_.isBed(m_7160_(), l, p, e); }
    public Direction getBedDirection(LevelReader l, BlockPos p) { return f_61112_.getBedDirection(m_7160_(), l, p); }
    public boolean isPortalFrame(BlockGetter l, BlockPos p) { return f_61112_.isPortalFrame(m_7160_(), l, p); }
    @Nullable public net.minecraft.world.level.pathfinder.BlockPathTypes getBlockPathType(BlockGetter l, BlockPos p, @Nullable Mob m) { return f_61112_.getBlockPathType(m_7160_(), l, p, m); }
    public boolean isFlammable(BlockGetter l, BlockPos p, Direction d) { return f_61112_.isFlammable(m_7160_(), l, p, d); }
    public int getFlammability(BlockGetter l, BlockPos p, Direction d) { return f_61112_.getFlammability(m_7160_(), l, p, d); }
    public int getFireSpreadSpeed(BlockGetter l, BlockPos p, Direction d) { return f_61112_.getFireSpreadSpeed(m_7160_(), l, p, d); }
    public void onCaughtFire(Level l, BlockPos p, @Nullable Direction d, @Nullable LivingEntity by) { f_61112_.onCaughtFire(m_7160_(), l, p, d, by); }
    public boolean shouldCheckWeakPower(SignalGetter l, BlockPos p, Direction d) { return f_61112_.shouldCheckWeakPower(m_7160_(), l, p, d); }
    public boolean canHarvestBlock(BlockGetter l, BlockPos p, Player pl) { return f_61112_.canHarvestBlock(m_7160_(), l, p, pl); }
  }
}
