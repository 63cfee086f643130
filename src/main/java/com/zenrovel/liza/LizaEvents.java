/*
 * Watches three Forge events. Right-clicking a live mob with a name tag reading Liza turns that
 * mob into the player's Liza. Attacks on Liza are handed to her own struck reaction on the server.
 * The end of every server tick drives LizaMeet on the overworld. The interaction checks run
 * cheapest first: side, item, name and mob, then the player, then the saved binding. The tag is
 * used up and the click cancelled only after Liza.fromZombie returns a Liza.
 */
package com.zenrovel.liza;

import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.nest.village.Hands;
import com.zenrovel.warrior.WarriorKind;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Liza-specific events: turning a zombie into Liza with a name tag, blows
 * aimed at her, and the meeting clock.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class LizaEvents {
    private LizaEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof Mob mob)) return;
        ItemStack stack = event.getItemStack();
        // Item, custom-name and isName checks come before turnable, so most clicks leave here
        // before any entity or save-data work.
        if (!stack.m_150930_(Items.f_42656_) || !stack.m_41788_()
                || !isName(stack.m_41786_().getString()) || !turnable(mob)) return;
        if (!NestManager.isRealPlayer(player) || player.m_5833_()) return;
        ServerLevel level = player.m_284548_();
        // One living Liza per player.
        if (hasLiza(level, player.m_20148_())) return;
        // Null means the conversion failed: the stack stays whole and the click goes on as normal.
        Liza liza = Liza.fromZombie(level, mob, player, stack.m_41786_().m_6881_());
        if (liza == null) return;
        // One item is taken from the stack only when the player's f_35937_ flag is false.
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    /** A blow aimed at Liza goes to her own reaction. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (event.getTarget() instanceof Liza liza && !event.getEntity().m_9236_().m_5776_()) {
            liza.struck(event.getEntity());
        }
    }

    public static boolean isName(String name) {
        // Trimming and Locale.ROOT lowercasing make "  LIZA " match, while "Liza2" does not.
        String lower = name.trim().toLowerCase(Locale.ROOT);
        return lower.equals("лиза") || lower.equals("liza");
    }

    public static boolean turnable(Mob mob) {
        EntityType<?> type = mob.m_6095_();
        // The mob must be alive and of one of three types, and must not already be a warrior,
        // marked by Hands or a captive.
        return mob.m_6084_()
                && (type == EntityType.f_20501_ || type == EntityType.f_20458_
                || type == EntityType.f_20562_)
                && WarriorKind.of(mob) == null && Hands.marked(mob.getPersistentData()) == null
                && !Captives.isCaptive(mob);
    }

    /**
     * A saved binding alone is not enough. The bound id must be a living Liza in one of the
     * server's levels, so a dead or unloaded one lets the player make another.
     */
    public static boolean hasLiza(ServerLevel level, UUID owner) {
        UUID id = LizaData.get(level).of(owner);
        if (id == null) return false;
        for (ServerLevel loaded : level.m_7654_().m_129785_()) {
            if (loaded.m_8791_(id) instanceof Liza liza && liza.m_6084_()) return true;
        }
        return false;
    }

    /** At the end of every server tick: the meeting clock, on the overworld. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.getServer() == null || event.getServer().m_129783_() == null) return;
        LizaMeet.tick(event.getServer().m_129783_());
    }
}
