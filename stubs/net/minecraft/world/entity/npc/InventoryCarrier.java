// Stand-in for Minecraft's InventoryCarrier: a mob with a small inventory it saves as "Inventory".
package net.minecraft.world.entity.npc;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
public interface InventoryCarrier {
    static void m_219611_(Mob mob, InventoryCarrier carrier, ItemEntity item) {
        ItemStack s = item.m_32055_();
        if (!mob.m_7243_(s) || !carrier.m_35311_().m_19183_(s)) return;
        int n = s.m_41613_();
        ItemStack rest = carrier.m_35311_().m_19173_(s);
        // Unlike Minecraft, onItemPickup is never called before the item is taken.
        mob.m_7938_(item, n - rest.m_41613_());
        if (rest.m_41619_()) item.m_146870_(); else s.m_41764_(rest.m_41613_());
    }
    SimpleContainer m_35311_();
    default void m_252802_(CompoundTag t) { t.m_128365_("Inventory", m_35311_().m_7927_()); }
    default void m_253224_(CompoundTag t) { if (t.m_128425_("Inventory", 9)) m_35311_().m_7797_(t.m_128437_("Inventory", 10)); }
}
