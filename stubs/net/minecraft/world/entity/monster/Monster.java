// Stand-in for Minecraft's Monster: a hostile pathfinding mob that despawns in peaceful and spawns in the dark.
package net.minecraft.world.entity.monster;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
public abstract class Monster extends PathfinderMob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) { super(type, level); f_21364_ = 5; }
    @Override public boolean m_6785_(double d) { return true; }
    @Override public void m_8107_() { m_21203_(); super.m_8107_(); }
    public boolean m_6935_(net.minecraft.world.entity.player.Player p) { return true; }
    @Override protected boolean m_8028_() { return true; }
    public static AttributeSupplier.Builder m_33035_() { return Mob.m_21552_().m_22266_(Attributes.f_22281_); }
    public static boolean m_219009_(ServerLevelAccessor level, BlockPos pos, RandomSource r) {
        // Simplified: Minecraft also rejects spawns by sky light rolled against 32, a dimension
        // block light cap and thunder, and takes this limit from the dimension.
        return !(level.m_46803_(pos) > r.m_188503_(8));
    }
    public static boolean m_219013_(EntityType<? extends Monster> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource r) {
        return level.m_46791_() != Difficulty.PEACEFUL && m_219009_(level, pos, r) && Mob.m_217057_(type, level, reason, pos, r);
    }
}
