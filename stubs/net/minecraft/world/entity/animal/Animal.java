// Stand-in for Minecraft's Animal: an ageable mob with love mode, food and breeding (BabyEntitySpawnEvent as Forge posts it).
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
import net.minecraft.world.level.GameRules;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Items;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
/**
 * Unlike Minecraft's Animal, this stub does not override the walk-target score, which there favors
 * grass, and taking damage does not end love mode.
 */
public abstract class Animal extends AgeableMob {
    private int f_27554_;
    @Nullable private UUID f_27555_;
    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }
    public static boolean m_218104_(EntityType<? extends Animal> type, LevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource r) {
        // Only a grass block below counts, where Minecraft accepts any block in its
        // animals-spawnable-on tag.
        return level.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50440_) && level.m_46803_(pos) > 8;
    }
    public boolean m_5957_() { return f_27554_ <= 0; }
    public boolean m_27593_() { return f_27554_ > 0; }
    public boolean m_7848_(Animal other) { return other != this && other.getClass() == getClass() && m_27593_() && other.m_27593_(); }
    @Override protected void m_8024_() { if (m_146764_() != 0) f_27554_ = 0; super.m_8024_(); }
    @Override public void m_8107_() { super.m_8107_(); if (m_146764_() != 0) f_27554_ = 0; if (f_27554_ > 0) --f_27554_; }
    @Override public boolean m_6785_(double d) { return false; }
    public boolean m_6898_(ItemStack s) { return s.m_150930_(Items.f_42405_); }
    @Override protected InteractionResult m_6071_(Player p, InteractionHand h) {
        ItemStack s = p.m_21120_(h);
        if (m_6898_(s)) {
            int age = m_146764_();
            if (!m_9236_().m_5776_() && age == 0 && m_5957_()) { m_142075_(p, h, s); m_27595_(p); return InteractionResult.SUCCESS; }
            if (m_6162_()) { m_142075_(p, h, s); m_146740_((int) (-age / 20 * 0.1F), true); return InteractionResult.m_19078_(m_9236_().m_5776_()); }
            if (m_9236_().m_5776_()) return InteractionResult.CONSUME;
        }
        return super.m_6071_(p, h);
    }
    protected void m_142075_(Player p, InteractionHand h, ItemStack s) { if (!p.m_150110_().f_35937_) s.m_41774_(1); }
    public void m_27595_(@Nullable Player p) { f_27554_ = 600; if (p != null) f_27555_ = p.m_20148_(); m_9236_().m_7605_(this, (byte) 18); }
    public void m_27601_(int t) { f_27554_ = t; }
    public int m_27591_() { return f_27554_; }
    @Nullable public ServerPlayer m_27592_() { return f_27555_ != null && m_9236_().m_46003_(f_27555_) instanceof ServerPlayer sp ? sp : null; }
    public void m_27594_() { f_27554_ = 0; }
    public void m_27563_(ServerLevel level, Animal mate) {
        BabyEntitySpawnEvent e = new BabyEntitySpawnEvent(this, mate, m_142606_(level, mate));
        boolean cancelled = MinecraftForge.EVENT_BUS.post(e); AgeableMob child = e.getChild();
        if (!cancelled && child == null) return;
        // Minecraft also gives the love-cause player the animals-bred statistic and advancement
        // trigger here; this stub skips both.
        m_146762_(6000); mate.m_146762_(6000); m_27594_(); mate.m_27594_();
        if (cancelled) return;
        child.m_6863_(true); child.m_7678_(m_20185_(), m_20186_(), m_20189_(), 0.0F, 0.0F);
        level.m_47205_(child); level.m_7605_(this, (byte) 18);
        if (level.m_46469_().m_46207_(GameRules.f_46135_)) level.m_7967_(new ExperienceOrb(level, m_20185_(), m_20186_(), m_20189_(), f_19796_.m_188503_(7) + 1));
    }
    @Override public void m_7380_(CompoundTag t) { super.m_7380_(t); t.m_128405_("InLove", f_27554_); if (f_27555_ != null) t.m_128362_("LoveCause", f_27555_); }
    @Override public void m_7378_(CompoundTag t) { super.m_7378_(t); f_27554_ = t.m_128451_("InLove"); f_27555_ = t.m_128403_("LoveCause") ? t.m_128342_("LoveCause") : null; }
}
