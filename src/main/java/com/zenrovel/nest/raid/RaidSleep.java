package com.zenrovel.nest.raid;

import com.zenrovel.SZConfig;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.village.VillageRaids;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Refuses sleep to players whose own raid is marching, camped or assaulting, and to players near an active village raid.
 * The bed is still set as the spawn point, and the player is told why.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class RaidSleep {

    /** How close a village raid must be to refuse sleep. */
    public static final double VILLAGE_RANGE = 160.0;
    /**
     * Message key used when the player's own raid is marching with a cart still in play.
     */
    public static final String CART = "message.zenrovel.raid.nosleep.cart";
    /**
     * Message key used when the player's own raid is marching without a live cart, camped or
     * assaulting.
     */
    public static final String HOME = "message.zenrovel.raid.nosleep.home";
    /**
     * Message key used when a village raid is within VILLAGE_RANGE of the player.
     */
    public static final String VILLAGE = "message.zenrovel.raid.nosleep.village";

    private RaidSleep() {}

    /**
     * Low priority lets earlier handlers refuse first; the null-status check below then leaves
     * their refusal alone.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onSleep(PlayerSleepInBedEvent event) {
        if (event.getResultStatus() != null) return; // already refused
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Sleep is only judged on the server side.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (level != level.m_7654_().m_129783_()) return; // overworld only
        if (!SZConfig.NEST_ENABLED.get() || !SZConfig.raidsNoSleepWhileRaided()) return;
        String refusal = refusal(level, player);
        if (refusal == null) return; // free to lie down
        // Still set this bed as the spawn point, then refuse and tell the player why.
        event.getOptionalPos().ifPresent(pos -> BloodMoon.setSpawn(player, pos));
        // OTHER_PROBLEM is used so the vanilla reasons do not show their own message over ours.
        event.setResult(Player.BedSleepingProblem.OTHER_PROBLEM);
        // True sends the message to the action bar instead of chat.
        player.m_5661_(Component.m_237115_(refusal).m_130940_(ChatFormatting.RED), true);
    }

    /**
     * The refusal's message key, or null if the player may sleep. The first living, undissolved nest whose raid the player
     * owns and that is marching, camped or assaulting answers; otherwise a village raid within range does.
     */
    @Nullable
    public static String refusal(ServerLevel overworld, ServerPlayer player) {
        UUID id = player.m_20148_();
        // Nests are checked in the order NestManager returns them, and the first matching one
        // decides the key.
        for (Nest n : NestManager.nests(overworld)) {
            // Dead or dissolved nests are skipped before their bank is read, so their leftover
            // raid never blocks sleep.
            Raid r = n.isAlive() && !n.dissolved ? NestManager.bank(overworld, n).raid : null;
            if (r != null && r.owners.contains(id) && (r.stage == RaidStage.MARCH || r.stage == RaidStage.CAMP || r.stage == RaidStage.ASSAULT)) {
                // NONE and LOST both mean no cart travels with the march, so those cases fall
                // through to HOME.
                if (r.stage == RaidStage.MARCH && r.cart.state != Raid.CartState.NONE && r.cart.state != Raid.CartState.LOST) {
                    // A cart still travelling with the march gets its own message.
                    return CART;
                }
                return HOME;
            }
        }
        // Only reached when no owned raid matched; the current game time is passed so the village
        // check judges raids as of now.
        return VillageRaids.raidWithin(overworld, player.m_20182_(), VILLAGE_RANGE, overworld.m_46467_())
                ? VILLAGE : null;
    }

}
