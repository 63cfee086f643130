// Stand-in for Minecraft's SpawnEggItem: used on a block it spawns its entity type there.
package net.minecraft.world.item;
import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
public class SpawnEggItem extends Item {
  private static final Map<EntityType<? extends Mob>, SpawnEggItem> BY_ID = new IdentityHashMap<>();
  private final int background, highlight; private final EntityType<?> f_43201_;
  public SpawnEggItem(EntityType<? extends Mob> type, int background, int highlight, Properties p) {
    super(p); f_43201_ = type; this.background = background; this.highlight = highlight; if (type != null) BY_ID.put(type, this);
  }
  /**
   * A spawner clicked with the egg keeps its type here and a mob spawns next to it; Minecraft sets
   * the spawner to this type.
   */
  public InteractionResult m_6225_(UseOnContext ctx) {
    Level level = ctx.m_43725_();
    if (!(level instanceof ServerLevel sl)) return InteractionResult.SUCCESS;
    ItemStack s = ctx.m_43722_(); BlockPos pos = ctx.m_8083_(); Direction d = ctx.m_43719_();
    // The clicked block is kept only when it is air; Minecraft keeps any block without collision,
    // such as tall grass.
    BlockPos at = level.m_8055_(pos).m_60795_() ? pos : pos.m_121945_(d);
    EntityType<?> type = m_43228_(s.m_41783_());
    Entity e = type.m_20615_(level);
    if (e == null) return InteractionResult.PASS;
    e.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360.0F, 0.0F);
    if (e instanceof Mob m) m.m_6518_(sl, level.m_6436_(at), MobSpawnType.SPAWN_EGG, null, s.m_41783_() == null ? null : s.m_41783_().m_128469_("EntityTag"));
    if (s.m_41788_()) e.m_6593_(s.m_41786_());
    sl.m_7967_(e);
    s.m_41774_(1);
    return InteractionResult.CONSUME;
  }
  public boolean m_43230_(CompoundTag t, EntityType<?> type) { return Objects.equals(m_43228_(t), type); }
  public int m_43211_(int layer) { return layer == 0 ? background : highlight; }
  public static SpawnEggItem m_43213_(EntityType<?> type) { return BY_ID.get(type); }
  public static Iterable<SpawnEggItem> m_43233_() { return BY_ID.values(); }
  public EntityType<?> m_43228_(CompoundTag t) {
    if (t != null && t.m_128425_("EntityTag", 10) && t.m_128469_("EntityTag").m_128425_("id", 8)) return EntityType.m_20632_(t.m_128469_("EntityTag").m_128461_("id")).orElse(getDefaultType());
    return getDefaultType();
  }
  protected EntityType<?> getDefaultType() { return f_43201_; }
}
