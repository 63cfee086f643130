package com.zenrovel.reward;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.warrior.WarriorKind;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Rewards for killing captains and breaking nest hearts: experience,
 * a chronicle entry and, if enabled, a chat announcement. The heart
 * rewards sit behind {@link SZConfig#rewards()}.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Rewards {

    /**
     * Marker set on a captain at death, so the experience drop that
     * follows knows to replace its amount.
     */
    public static final String CAPTAIN_DIED = "zenrovel_captain_died";

    private Rewards() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Runs last and only marks the captain; the experience amount is replaced later in
        // onExperience, which fires after death.
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().f_46443_
                || SZConfig.rewardsCaptainXp() <= 0
                || WarriorKind.of(mob) != WarriorKind.CAPTAIN) {
            return;
        }
        mob.getPersistentData().m_128379_(CAPTAIN_DIED, true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExperience(LivingExperienceDropEvent event) {
        int xp = SZConfig.rewardsCaptainXp();
        // Requires an attacking player, so a marked captain killed by no player keeps its normal
        // drop. A setting of 0 or less leaves all drops alone.
        if (xp > 0 && event.getAttackingPlayer() != null && event.getEntity() instanceof Mob mob
                && mob.getPersistentData().m_128471_(CAPTAIN_DIED)) {
            event.setDroppedExperience(xp);
        }
    }


    /** A nest heart broke: grant the advancements, note it in the
     *  chronicle, drop experience for a real breaker and announce it. */
    public static void heartBroken(ServerLevel level, Nest nest, BlockPos at, @Nullable Player by) {
        // A fake or absent breaker becomes null, which both skips advancements and denies the
        // experience drop.
        ServerPlayer breaker = by instanceof ServerPlayer player && NestManager.isRealPlayer(player) ? player : null;
        // Advancements are granted before the rewards check, so they still work with rewards off.
        ModAdvancements.heartBroken(breaker, nest.stage);
        if (!SZConfig.rewards()) {
            return;
        }
        String name = breaker != null ? breaker.m_6302_() : "";
        // The chronicle is written even without a breaker, with an empty name.
        Chronicle.last(level, nest, name);
        int xp = breaker != null ? SZConfig.rewardsHeartXp(nest.stage) : 0;
        if (xp > 0) {
            // The orb spawns at the centre of the heart block.
            ExperienceOrb.m_147082_(level, Vec3.m_82512_(at), xp);
        }
        if (SZConfig.rewardsAnnounce()) {
            announce(level.m_7654_(), level, at, nest.stage, name);
            ZenroVel.LOGGER.info("Nest {} (stage {}) destroyed at {}{}",
                    nest.id, nest.stage, at.m_123344_(),
                    name.isEmpty() ? "" : " by " + name);
        }
    }

    /** Tells every player on the server, each with the side as seen from
     *  where they stand; fake players only when the test setting allows. */
    static void announce(MinecraftServer server, ServerLevel level, BlockPos at, int stage, String name) {
        for (ServerLevel world : server.m_129785_()) {
            for (ServerPlayer reader : world.m_6907_()) {
                if (reader instanceof FakePlayer && !SZConfig.testNestFakePlayers) {
                    continue;
                }
                // Each reader gets the side relative to their own position, so the same event
                // reads differently per player.
                Component side = Sides.of(reader, level.m_46472_(), at);
                MutableComponent line = name.isEmpty()
                        ? Component.m_237110_("zenrovel.nest.destroyed.someone",
                                String.valueOf(stage), side)
                        : Component.m_237110_("zenrovel.nest.destroyed",
                                name, String.valueOf(stage), side);
                reader.m_213846_(line.m_130940_(ChatFormatting.GOLD));
            }
        }
    }
}
