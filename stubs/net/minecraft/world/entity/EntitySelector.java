// Stand-in for Minecraft's EntitySelector: common entity predicates.
package net.minecraft.world.entity;
import java.util.function.Predicate; import net.minecraft.world.Container; import net.minecraft.world.entity.player.Player;
public final class EntitySelector {
  public static final Predicate<Entity> f_20403_ = e -> e.m_6084_() && e instanceof LivingEntity;
  public static final Predicate<Entity> f_20406_ = e -> !(e instanceof Player p) || !p.m_5833_() && !p.m_7500_();
  public static final Predicate<Entity> f_20408_ = e -> !e.m_5833_();
  private EntitySelector() {}
}
