// Stand-in for Minecraft's Animal: an ageable mob with love mode and food; breeding is left to the caller.
package net.minecraft.world.entity.animal;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
public abstract class Animal extends AgeableMob {
    private int f_27554_;
    @Nullable private UUID f_27555_;
    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }
    public static boolean m_218104_(EntityType<? extends Animal> type, LevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource r) {
        return level.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50440_) && level.m_46803_(pos) > 8;
    }
    public boolean m_5957_() { return f_27554_ <= 0; }
    public boolean m_27593_() { return f_27554_ > 0; }
    public boolean m_7848_(Animal other) { return other != this && other.getClass() == getClass() && m_27593_() && other.m_27593_(); }
    @Override protected void m_8024_() { if (m_146764_() != 0) f_27554_ = 0; super.m_8024_(); }
    @Override public void m_8107_() { super.m_8107_(); if (m_146764_() != 0) f_27554_ = 0; if (f_27554_ > 0) --f_27554_; }
    @Override public boolean m_6785_(double d) { return false; }
    @Override public void m_7380_(CompoundTag t) { super.m_7380_(t); t.m_128405_("InLove", f_27554_); if (f_27555_ != null) t.m_128362_("LoveCause", f_27555_); }
    @Override public void m_7378_(CompoundTag t) { super.m_7378_(t); f_27554_ = t.m_128451_("InLove"); f_27555_ = t.m_128403_("LoveCause") ? t.m_128342_("LoveCause") : null; }
}
