package com.zenrovel.horde;

import com.zenrovel.entity.NewspaperZombie;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Newspaper zombies: the paper soaks up damage while she is reading, and packs may carry one
 * in a slot of their own.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Newspapers {
  private Newspapers() {}

  /**
   * LOWEST priority means the paper soaks the amount left after every other handler has adjusted
   * it.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onDamage(LivingDamageEvent event) {
    // Client-side copies are ignored, and the paper only soaks while the zombie is reading.
    if (!(event.getEntity() instanceof NewspaperZombie zombie)
        || zombie.m_9236_().f_46443_
        || !zombie.reading()) return;
    event.setAmount(zombie.soak(event.getSource(), event.getAmount()));
  }

  /**
   * Whether the paper soaks up this damage: never the excluded damage kinds; otherwise only
   * damage with a causing or direct entity, or of the one extra tagged kind.
   */
  public static boolean soaks(DamageSource source) {
    if (source.m_269533_(DamageTypeTags.f_268738_)
        || source.m_269533_(DamageTypeTags.f_268549_)
        || source.m_269533_(DamageTypeTags.f_268581_))
      return false;
    // Damage of this tagged kind is soaked only when it has a direct entity.
    if (source.m_269533_(DamageTypeTags.f_268745_) && source.m_7640_() == null) return false;
    return source.m_7639_() != null
        || source.m_7640_() != null
        || source.m_269533_(DamageTypeTags.f_268415_);
  }

  /**
   * Which pack slot carries the paper, or -1: a random non-archer slot other than the first,
   * rolled with {@code chance} from {@code firstDay} on.
   */
  public static int packSlot(RandomSource random, boolean[] archers, long day, double chance, int firstDay) {
    // With fewer than two slots there is no slot besides the first, which always stays paperless.
    if (chance <= 0.0 || day < firstDay || archers.length < 2) return -1;
    if (random.m_188500_() >= chance) return -1;
    int free = 0;
    // Only non-archer slots from index 1 onward are counted as free.
    for (int i = 1; i < archers.length; i++) free += archers[i] ? 0 : 1;
    if (free == 0) return -1;
    int pick = random.m_188503_(free);
    for (int i = 1; i < archers.length; i++) {
      // pick counts down through the free slots only. With free slots 2 and 4 and pick 1, slot 4
      // is returned.
      if (!archers[i] && pick-- == 0) return i;
    }
    return -1;
  }

  /**
   * A random page count between {@code min} and {@code max}, plus up to {@code looting} more.
   */
  public static int pageCount(RandomSource random, int looting, int min, int max) {
    // A negative min is clamped to 0, and a max below min collapses to min. With min 2, max 5 and
    // looting 2, the result is 2 to 5 plus 0 to 2, so 2 to 7.
    int lo = Math.max(0, min);
    int hi = Math.max(lo, max);
    return lo + random.m_188503_(hi - lo + 1) + (looting > 0 ? random.m_188503_(looting + 1) : 0);
  }
}
