package com.zenrovel.nest;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.command.ChatUi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tells operators why no nest can appear, and logs the cause once.
 *
 * <p>One message per cause, per person, per session.</p>
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class NestNotice {
    private NestNotice() {
    }

    /** Why no nest can appear; {@code null} while one still can. */
    @Nullable
    public static String reason(ServerLevel level) {
        // The config is checked first, so DISABLED is reported even when mobGriefing is also off.
        if (!SZConfig.NEST_ENABLED.get()) {
            return DISABLED;
        }
        // Any cause string returned here is also used as a message key suffix and a log key.
        return NestManager.griefingOff(level) ? MOB_GRIEFING : null;
    }

    public static void tick(ServerLevel level) {
        String why = reason(level);
        if (why != null) {
            tell(level, why);
        }
    }

    /** Logs the cause once, tells each operator not yet told, and returns how many were told. */
    public static int tell(ServerLevel level, String why) {
        // add returns true only the first time a cause is seen, so each cause is logged once until
        // the server stops.
        if (LOGGED.add(why)) {
            ZenroVel.LOGGER.warn("Smart Zombies: no nest can appear: {}",
                DISABLED.equals(why) ? "nests are turned off in the config ([nest] enabled = false)"
                    : "the mobGriefing game rule is off");
        }
        int told = 0;
        // Every loaded level is walked, so operators are told whichever dimension they are in.
        for (ServerLevel l : level.m_7654_().m_129785_()) {
            for (ServerPlayer p : l.m_6907_()) {
                // add returns false when this player already had this cause, so nobody gets the
                // same message twice.
                if (operator(p) && TOLD.computeIfAbsent(p.m_20148_(), k -> new HashSet<>()).add(why)) {
                    p.m_213846_(message(why));
                    told++;
                }
            }
        }
        return told;
    }

    /** Players with operator permission; fake players count only when the test setting allows it. */
    public static boolean operator(ServerPlayer player) {
        // OPERATOR is the permission level required here.
        return (!(player instanceof FakePlayer) || SZConfig.testNestFakePlayers)
            && player.m_20310_(OPERATOR);
    }

    public static MutableComponent message(String why) {
        MutableComponent line = Component.m_237115_("message.zenrovel.nest.notice." + why)
            .m_130940_(ChatFormatting.GOLD);
        if (MOB_GRIEFING.equals(why)) {
            // Only the mobGriefing cause gets a clickable suggestion of the command that turns the
            // rule back on.
            line.m_130946_(" ").m_7220_(ChatUi.suggest("message.zenrovel.nest.notice.fix",
                "/gamerule mobGriefing true", "message.zenrovel.nest.notice.fix.hover"));
        }
        return line;
    }

    public static final String DISABLED = "disabled";
    public static final String MOB_GRIEFING = "mob_griefing";

    public static final int OPERATOR = 2;
    private static final Map<UUID, Set<String>> TOLD = new HashMap<>();
    private static final Set<String> LOGGED = new HashSet<>();

    public static void forget(UUID player) {
        // Dropping the entry means the player is told again after logging back in.
        TOLD.remove(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout clears this player's record, so each login is a fresh session.
        forget(event.getEntity().m_20148_());
    }

    /** The static state outlives the server, so the next world starts with a clean slate. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        TOLD.clear();
        LOGGED.clear();
    }
}
