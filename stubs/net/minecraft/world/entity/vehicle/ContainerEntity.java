// Stand-in for Minecraft's ContainerEntity: an entity holding a chest's items (saved, taken, set, cleared) and an optional loot table (not rolled in the stand-in).
package net.minecraft.world.entity.vehicle;
import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
public interface ContainerEntity extends Container, MenuProvider {
    Vec3 m_20182_();
    boolean m_213877_();
    Level m_9236_();
    @Nullable ResourceLocation m_214142_();
    void m_214199_(@Nullable ResourceLocation table);
    long m_213803_();
    void m_214065_(long seed);
    NonNullList<ItemStack> m_213659_();
    void m_213775_();
    default boolean m_219956_() { for (ItemStack s : m_213659_()) if (!s.m_41619_()) return false; return true; }
    default boolean m_7983_() { return m_219956_(); }
    default void m_219934_(CompoundTag t) {
        if (m_214142_() != null) { t.m_128359_("LootTable", m_214142_().toString()); if (m_213803_() != 0L) t.m_128356_("LootTableSeed", m_213803_()); }
        else ContainerHelper.m_18973_(t, m_213659_());
    }
    default void m_219943_(CompoundTag t) {
        m_213775_();
        if (t.m_128425_("LootTable", 8)) { m_214199_(new ResourceLocation(t.m_128461_("LootTable"))); m_214065_(t.m_128454_("LootTableSeed")); }
        else ContainerHelper.m_18980_(t, m_213659_());
    }
    /**
     * This stub only clears the table; Minecraft on the server first fills the slots from it, so a
     * container with a table stays empty in this stub.
     */
    default void m_219949_(@Nullable Player p) { m_214199_(null); }
    default void m_219953_() { m_219949_(null); m_213659_().clear(); }
    default ItemStack m_219947_(int i) { m_219949_(null); return m_213659_().get(i); }
    default ItemStack m_219936_(int i, int n) { m_219949_(null); return ContainerHelper.m_18969_(m_213659_(), i, n); }
    default ItemStack m_219945_(int i) {
        m_219949_(null);
        ItemStack s = m_213659_().get(i);
        if (s.m_41619_()) return ItemStack.f_41583_;
        m_213659_().set(i, ItemStack.f_41583_);
        return s;
    }
    default void m_219940_(int i, ItemStack s) { m_219949_(null); m_213659_().set(i, s); if (!s.m_41619_() && s.m_41613_() > m_6893_()) s.m_41764_(m_6893_()); }
    default SlotAccess m_219951_(int i) { return i >= 0 && i < m_6643_() ? SlotAccess.m_147295_(this, i) : SlotAccess.f_147290_; }
    default boolean m_219954_(Player p) { return !m_213877_() && m_20182_().m_82509_(p.m_20182_(), 8.0); }
    /**
     * No container-open game event or piglin anger happens here; Minecraft triggers both on the
     * server.
     */
    default InteractionResult m_268996_(Player p) { p.m_5893_(this); return m_9236_().f_46443_ ? InteractionResult.SUCCESS : InteractionResult.CONSUME; }
}
