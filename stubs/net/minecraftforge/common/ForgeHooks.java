// Stand-in for Forge's ForgeHooks: the hooks the game calls to post Forge's living, player and interaction events.
package net.minecraftforge.common;
import java.util.*;
import net.minecraft.core.*;
import net.minecraft.world.*;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.phys.*;
import net.minecraftforge.event.entity.living.*;
import net.minecraftforge.event.entity.player.*;
public class ForgeHooks {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> FORGE_ATTRIBUTES = new HashMap<>();
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> getAttributesView() { return Collections.unmodifiableMap(FORGE_ATTRIBUTES); }
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> modifiableAttributes() { return FORGE_ATTRIBUTES; }
    private static boolean post(net.minecraftforge.eventbus.api.Event e) { return MinecraftForge.EVENT_BUS.post(e); }
    /**
     * Forge's hasNoElements also treats a single barrier placeholder stack, which Forge adds for
     * an empty tag, as empty; this stub counts only a zero-length item array as empty.
     */
    public static boolean hasNoElements(Ingredient ingredient) { return ingredient.m_43908_().length == 0; }
    public static LivingSwapItemsEvent.Hands onLivingSwapHandItems(LivingEntity livingEntity) { LivingSwapItemsEvent.Hands e = new LivingSwapItemsEvent.Hands(livingEntity); post(e); return e; }
    public static LivingChangeTargetEvent onLivingChangeTarget(LivingEntity entity, LivingEntity originalTarget, LivingChangeTargetEvent.ILivingTargetType targetType) { LivingChangeTargetEvent e = new LivingChangeTargetEvent(entity, originalTarget, targetType); post(e); return e; }
    public static boolean onLivingTick(LivingEntity entity) { return post(new LivingEvent.LivingTickEvent(entity)); }
    public static void onLivingJump(LivingEntity entity) { post(new LivingEvent.LivingJumpEvent(entity)); }
    public static boolean onLivingAttack(LivingEntity entity, DamageSource src, float amount) { return entity instanceof Player || !post(new LivingAttackEvent(entity, src, amount)); }
    public static boolean onPlayerAttack(LivingEntity entity, DamageSource src, float amount) { return !post(new LivingAttackEvent(entity, src, amount)); }
    public static float onLivingHurt(LivingEntity entity, DamageSource src, float amount) { LivingHurtEvent e = new LivingHurtEvent(entity, src, amount); return post(e) ? 0 : e.getAmount(); }
    public static float onLivingDamage(LivingEntity entity, DamageSource src, float amount) { LivingDamageEvent e = new LivingDamageEvent(entity, src, amount); return post(e) ? 0 : e.getAmount(); }
    public static boolean onLivingDeath(LivingEntity entity, DamageSource src) { return post(new LivingDeathEvent(entity, src)); }
    public static boolean onLivingDrops(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops, int lootingLevel, boolean recentlyHit) { return post(new LivingDropsEvent(entity, source, drops, lootingLevel, recentlyHit)); }
    public static float[] onLivingFall(LivingEntity entity, float distance, float damageMultiplier) { LivingFallEvent e = new LivingFallEvent(entity, distance, damageMultiplier); return post(e) ? null : new float[] { e.getDistance(), e.getDamageMultiplier() }; }
    public static LivingKnockBackEvent onLivingKnockBack(LivingEntity target, float strength, double ratioX, double ratioZ) { LivingKnockBackEvent e = new LivingKnockBackEvent(target, strength, ratioX, ratioZ); post(e); return e; }
    public static boolean onLivingUseTotem(LivingEntity entity, DamageSource damageSource, ItemStack totem, InteractionHand hand) { return !post(new LivingUseTotemEvent(entity, damageSource, totem, hand)); }
    public static ShieldBlockEvent onShieldBlock(LivingEntity blocker, DamageSource source, float blocked) { ShieldBlockEvent e = new ShieldBlockEvent(blocker, source, blocked); post(e); return e; }
    /**
     * Forge's version also returns false when the main-hand item's onLeftClickEntity hook handles
     * the hit; this stub checks only whether AttackEntityEvent was cancelled.
     */
    public static boolean onPlayerAttackTarget(Player player, Entity target) { return !post(new AttackEntityEvent(player, target)); }
    public static InteractionResult onInteractEntityAt(Player player, Entity entity, Vec3 vec3d, InteractionHand hand) {
        PlayerInteractEvent.EntityInteractSpecific e = new PlayerInteractEvent.EntityInteractSpecific(player, hand, entity, vec3d);
        return post(e) ? e.getCancellationResult() : null;
    }
    public static InteractionResult onInteractEntity(Player player, Entity entity, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract e = new PlayerInteractEvent.EntityInteract(player, hand, entity);
        return post(e) ? e.getCancellationResult() : null;
    }
    public static InteractionResult onItemRightClick(Player player, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem e = new PlayerInteractEvent.RightClickItem(player, hand);
        return post(e) ? e.getCancellationResult() : null;
    }
    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
        PlayerInteractEvent.RightClickBlock e = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hitVec); post(e); return e;
    }
}
