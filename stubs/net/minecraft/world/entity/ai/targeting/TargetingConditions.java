// Stand-in for Minecraft's TargetingConditions: range, line of sight, attackability and a selector for picking targets.
package net.minecraft.world.entity.ai.targeting;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
public class TargetingConditions {
    public static final TargetingConditions f_26872_ = m_148352_();
    private final boolean isCombat;
    private double range = -1.0;
    private boolean checkLineOfSight = true, testInvisible = true;
    @Nullable private Predicate<LivingEntity> selector;
    private TargetingConditions(boolean combat) { isCombat = combat; }
    public static TargetingConditions m_148352_() { return new TargetingConditions(true); }
    public static TargetingConditions m_148353_() { return new TargetingConditions(false); }
    public TargetingConditions m_148354_() {
        TargetingConditions c = new TargetingConditions(isCombat);
        c.range = range; c.checkLineOfSight = checkLineOfSight; c.testInvisible = testInvisible; c.selector = selector;
        return c;
    }
    public TargetingConditions m_26883_(double r) { range = r; return this; }
    public TargetingConditions m_148355_() { checkLineOfSight = false; return this; }
    public TargetingConditions m_26893_() { testInvisible = false; return this; }
    public TargetingConditions m_26888_(@Nullable Predicate<LivingEntity> p) { selector = p; return this; }
    public boolean m_26885_(@Nullable LivingEntity tester, LivingEntity target) {
        if (tester == target || !target.m_6084_() || target.m_5833_()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (tester == null) return !isCombat || target.m_142066_() && target.m_9236_().m_46791_() != Difficulty.PEACEFUL;
        if (isCombat && (!tester.m_6779_(target) || tester.m_7307_(target))) return false;
        if (range > 0.0) {
            // Invisible targets here always get a 0.07 range factor; Minecraft uses the target's
            // visibility percent instead, which raises it for armor worn while invisible and also
            // lowers it for sneaking or a matching mob head.
            double mod = testInvisible && target.m_20145_() ? 0.07 : 1.0, max = Math.max(range * mod, 2.0);
            if (tester.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_()) > max * max) return false;
        }
        return !checkLineOfSight || !(tester instanceof Mob mob) || mob.m_21574_().m_148306_(target);
    }
}
