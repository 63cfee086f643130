// Stand-in for Minecraft's SpawnPlacements: where and when each entity type may spawn naturally.
package net.minecraft.world.entity;
import java.util.*; import net.minecraft.core.BlockPos; import net.minecraft.util.RandomSource; import net.minecraft.world.entity.animal.Animal; import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ServerLevelAccessor; import net.minecraft.world.level.levelgen.Heightmap;
public class SpawnPlacements {
  private record Data(Heightmap.Types heightmap, Type placement, SpawnPredicate<?> predicate) {}
  private static final Map<EntityType<?>, Data> DATA_BY_TYPE = new HashMap<>();
  public static <T extends Mob> void m_21754_(EntityType<T> t, Type p, Heightmap.Types h, SpawnPredicate<T> pred) {
    if (DATA_BY_TYPE.put(t, new Data(h, p, pred)) != null) throw new IllegalStateException("Duplicate registration for type " + EntityType.m_20613_(t));
  }
  public static Type m_21752_(EntityType<?> t) { Data d = DATA_BY_TYPE.get(t); return d == null ? Type.NO_RESTRICTIONS : d.placement; }
  @SuppressWarnings("unchecked") public static <T extends Entity> boolean m_217074_(EntityType<T> t, ServerLevelAccessor l, MobSpawnType st, BlockPos p, RandomSource r) {
    Data d = DATA_BY_TYPE.get(t); return d == null || ((SpawnPredicate<T>) d.predicate).m_217080_(t, l, st, p, r);
  }
  static {
    Heightmap.Types h = Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
    // Only these eleven types are registered, far fewer than Minecraft registers; any type left
    // out gets NO_RESTRICTIONS and passes m_217074_ unchecked.
    for (EntityType<? extends Monster> m : List.of(EntityType.f_20501_, EntityType.f_20530_, EntityType.f_20524_, EntityType.f_20558_, EntityType.f_20495_, EntityType.f_20566_)) m_21754_((EntityType<Monster>) m, Type.ON_GROUND, h, Monster::m_219013_);
    for (EntityType<? extends Animal> a : List.of(EntityType.f_20557_, EntityType.f_20510_, EntityType.f_20520_, EntityType.f_20555_, EntityType.f_20457_)) m_21754_((EntityType<Animal>) a, Type.ON_GROUND, h, Animal::m_218104_);
  }
  @FunctionalInterface public interface SpawnPredicate<T extends Entity> { boolean m_217080_(EntityType<T> t, ServerLevelAccessor l, MobSpawnType st, BlockPos p, RandomSource r); }
  public enum Type { ON_GROUND, IN_WATER, NO_RESTRICTIONS, IN_LAVA }
}
