// Stand-in for Minecraft's AbstractHorse: a tamable, saddleable, rideable animal with an owner and an inventory; plain wandering AI.
package net.minecraft.world.entity.animal.horse;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
public abstract class AbstractHorse extends Animal implements OwnableEntity {
    protected SimpleContainer f_30520_ = new SimpleContainer(2);
    /**
     * These are plain fields, not synched entity data as in Minecraft, so clients are not sent
     * them.
     */
    private boolean tamed, saddled, eating, standing;
    @Nullable private UUID owner;
    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) { super(type, level); }
    @Override protected void m_8099_() {
        f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.7));
        f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 6.0F));
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }
    public static AttributeSupplier.Builder m_30627_() { return Mob.m_21552_().m_22266_(Attributes.f_22288_).m_22268_(Attributes.f_22276_, 53.0).m_22268_(Attributes.f_22279_, 0.225F); }
    public boolean m_30614_() { return tamed; }
    public void m_30651_(boolean b) { tamed = b; }
    public void m_30586_(@Nullable UUID u) { owner = u; }
    @Nullable @Override public UUID m_21805_() { return owner; }
    @Nullable @Override public LivingEntity m_269323_() { return owner == null ? null : m_9236_().m_46003_(owner); }
    public boolean m_30617_() { return eating; }
    public boolean m_30622_() { return standing; }
    public void m_30661_(boolean b) { eating = b; }
    public void m_30665_(boolean b) { standing = b; }
    public void m_7564_() { if (!m_6107_()) { standing = true; } }
    public boolean m_6254_() { return saddled; }
    /**
     * The argument is ignored and no saddle item is put in the inventory, unlike Minecraft, which
     * also plays a sound for a non-null source.
     */
    public void m_5853_(@Nullable net.minecraft.sounds.SoundSource s) { saddled = true; }
    @Nullable @Override public LivingEntity m_6688_() { return m_146895_() instanceof Mob m ? m : m_6254_() && m_146895_() instanceof LivingEntity l ? l : null; }
    @Override public AgeableMob m_142606_(ServerLevel level, AgeableMob other) { return (AgeableMob) m_6095_().m_20615_(level); }
    /**
     * Saddle state is a boolean tag here, while Minecraft stores the saddle item itself.
     */
    @Override public void m_7380_(CompoundTag t) { super.m_7380_(t); t.m_128379_("Tame", tamed); t.m_128379_("Saddle", saddled); if (owner != null) t.m_128362_("Owner", owner); }
    @Override public void m_7378_(CompoundTag t) { super.m_7378_(t); tamed = t.m_128471_("Tame"); saddled = t.m_128471_("Saddle"); owner = t.m_128403_("Owner") ? t.m_128342_("Owner") : null; }
    @Override public boolean m_6898_(net.minecraft.world.item.ItemStack s) { return s.m_150930_(net.minecraft.world.item.Items.f_42677_) || s.m_150930_(net.minecraft.world.item.Items.f_42436_) || s.m_150930_(net.minecraft.world.item.Items.f_42437_); }
    @Override public boolean m_5957_() { return super.m_5957_() && m_30614_(); }
}
