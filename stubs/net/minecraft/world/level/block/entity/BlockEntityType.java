// Stand-in for Minecraft's BlockEntityType: a factory plus the blocks it is valid for; vanilla types registered under their ids.
package net.minecraft.world.level.block.entity;
import com.google.common.collect.ImmutableSet;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.BlockState;
public class BlockEntityType<T extends BlockEntity> {
  /**
   * Only these fourteen types are registered, unlike vanilla, which registers a type for every
   * block entity.
   */
  public static final BlockEntityType<FurnaceBlockEntity> f_58917_ = reg("furnace", Builder.m_155273_(FurnaceBlockEntity::new, Blocks.f_50094_));
  public static final BlockEntityType<ChestBlockEntity> f_58918_ = reg("chest", Builder.m_155273_(ChestBlockEntity::new, Blocks.f_50087_));
  public static final BlockEntityType<DispenserBlockEntity> f_58922_ = reg("dispenser", Builder.m_155273_(DispenserBlockEntity::new, Blocks.f_50061_));
  /**
   * Every SignBlock subclass counts here, so hanging signs are valid for this type, unlike
   * vanilla, which gives hanging signs their own type.
   */
  public static final BlockEntityType<SignBlockEntity> f_58924_ = reg("sign", Builder.m_155273_(SignBlockEntity::new, all(SignBlock.class)));
  public static final BlockEntityType<BrewingStandBlockEntity> f_58927_ = reg("brewing_stand", Builder.m_155273_(BrewingStandBlockEntity::new, Blocks.f_50255_));
  public static final BlockEntityType<HopperBlockEntity> f_58933_ = reg("hopper", Builder.m_155273_(HopperBlockEntity::new, Blocks.f_50332_));
  public static final BlockEntityType<ComparatorBlockEntity> f_58934_ = reg("comparator", Builder.m_155273_(ComparatorBlockEntity::new, Blocks.f_50328_));
  public static final BlockEntityType<BannerBlockEntity> f_58935_ = reg("banner", Builder.m_155273_(BannerBlockEntity::new, all(AbstractBannerBlock.class)));
  public static final BlockEntityType<BedBlockEntity> f_58940_ = reg("bed", Builder.m_155273_(BedBlockEntity::new, all(BedBlock.class)));
  public static final BlockEntityType<BarrelBlockEntity> f_58905_ = reg("barrel", Builder.m_155273_(BarrelBlockEntity::new, Blocks.f_50618_));
  public static final BlockEntityType<SmokerBlockEntity> f_58906_ = reg("smoker", Builder.m_155273_(SmokerBlockEntity::new, Blocks.f_50619_));
  public static final BlockEntityType<BlastFurnaceBlockEntity> f_58907_ = reg("blast_furnace", Builder.m_155273_(BlastFurnaceBlockEntity::new, Blocks.f_50620_));
  public static final BlockEntityType<LecternBlockEntity> f_58908_ = reg("lectern", Builder.m_155273_(LecternBlockEntity::new, Blocks.f_50624_));
  public static final BlockEntityType<BellBlockEntity> f_58909_ = reg("bell", Builder.m_155273_(BellBlockEntity::new, Blocks.f_50680_));
  private final BlockEntitySupplier<? extends T> factory; private final Set<Block> validBlocks;
  private static Block[] all(Class<?> c) { Blocks.f_50016_.m_49966_(); return BuiltInRegistries.f_256975_.m_123024_().filter(c::isInstance).toArray(Block[]::new); }
  private static <T extends BlockEntity> BlockEntityType<T> reg(String id, Builder<T> b) { return Registry.m_122961_(BuiltInRegistries.f_257049_, id, b.m_58966_(null)); }
  public BlockEntityType(BlockEntitySupplier<? extends T> f, Set<Block> blocks, @Nullable com.mojang.datafixers.types.Type<?> type) { factory = f; validBlocks = blocks; }
  @Nullable public static ResourceLocation m_58954_(BlockEntityType<?> t) { return BuiltInRegistries.f_257049_.m_7981_(t); }
  @Nullable public T m_155264_(BlockPos p, BlockState s) { return factory.m_155267_(p, s); }
  public boolean m_155262_(BlockState s) { return validBlocks.contains(s.m_60734_()); }
  public String toString() { return "BlockEntityType{" + m_58954_(this) + "}"; }
  @FunctionalInterface public interface BlockEntitySupplier<T extends BlockEntity> { T m_155267_(BlockPos p, BlockState s); }
  public static final class Builder<T extends BlockEntity> {
    private final BlockEntitySupplier<? extends T> factory; private final Set<Block> validBlocks;
    private Builder(BlockEntitySupplier<? extends T> f, Set<Block> b) { factory = f; validBlocks = b; }
    public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> f, Block... blocks) { return new Builder<>(f, ImmutableSet.copyOf(blocks)); }
    public BlockEntityType<T> m_58966_(@Nullable com.mojang.datafixers.types.Type<?> type) { return new BlockEntityType<>(factory, validBlocks, type); }
  }
}
