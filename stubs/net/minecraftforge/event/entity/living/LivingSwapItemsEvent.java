// Stand-in for Forge's LivingSwapItemsEvent: a living entity swaps its hands' items.
package net.minecraftforge.event.entity.living;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
public class LivingSwapItemsEvent extends LivingEvent {
    public LivingSwapItemsEvent(LivingEntity entity) { super(entity); }
    @Cancelable
    public static class Hands extends LivingSwapItemsEvent {
        private ItemStack toMainHand, toOffHand;
        public Hands(LivingEntity entity) {
            super(entity);
            toMainHand = entity.m_21120_(InteractionHand.OFF_HAND);
            toOffHand = entity.m_21120_(InteractionHand.MAIN_HAND);
        }
        public ItemStack getItemSwappedToMainHand() { return toMainHand; }
        public ItemStack getItemSwappedToOffHand() { return toOffHand; }
        public void setItemSwappedToMainHand(ItemStack item) { toMainHand = item; }
        public void setItemSwappedToOffHand(ItemStack item) { toOffHand = item; }
    }
}
