// Stand-in for Minecraft's EntityDataSerializers: the kinds of synced entity values.
package net.minecraft.network.syncher;
import java.util.*; import net.minecraft.core.BlockPos; import net.minecraft.core.Direction; import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Pose; import net.minecraft.world.item.ItemStack; import net.minecraft.world.level.block.state.BlockState; import org.joml.Vector3f;
public class EntityDataSerializers {
  /**
   * Serializers here have no network read or write methods, unlike Minecraft's, which encode
   * values into the packet buffer.
   */
  private static <T> EntityDataSerializer<T> reg() { return new EntityDataSerializer<T>() {}; }
  public static final EntityDataSerializer<Byte> f_135027_ = reg();
  public static final EntityDataSerializer<Integer> f_135028_ = reg();
  public static final EntityDataSerializer<Long> f_244073_ = reg();
  public static final EntityDataSerializer<Float> f_135029_ = reg();
  public static final EntityDataSerializer<Optional<Component>> f_135032_ = reg();
  public static final EntityDataSerializer<ItemStack> f_135033_ = new EntityDataSerializer<>() { public ItemStack m_7020_(ItemStack v) { return v.m_41777_(); } };
  public static final EntityDataSerializer<BlockState> f_135034_ = reg();
  public static final EntityDataSerializer<Optional<BlockState>> f_268618_ = reg();
  public static final EntityDataSerializer<Boolean> f_135035_ = reg();
  public static final EntityDataSerializer<BlockPos> f_135038_ = reg();
  public static final EntityDataSerializer<Optional<BlockPos>> f_135039_ = reg();
  public static final EntityDataSerializer<Direction> f_135040_ = reg();
  public static final EntityDataSerializer<Optional<UUID>> f_135041_ = reg();
  public static final EntityDataSerializer<Pose> f_135045_ = reg();
  public static final EntityDataSerializer<Vector3f> f_268676_ = reg();
}
