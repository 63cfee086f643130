package com.zenrovel.merc;

import com.zenrovel.book.Handbook;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

/**
 * Secret mercenary kinds: who may come on a hire, the marks of those a player
 * has had, and their lines in chat.
 */
public final class Friends {

    /** One roll in this many when you hire. */
    public static final int ONE_IN = 50;
    public static final String SECOND_WORD = "Ярополк";
    public static final String TAG = "SzFriends";

    public record Heard(UUID player, String key, long at) {}

    /** Forces the roll in tests; null rolls normally. */
    @Nullable
    public static Boolean testRoll;
    /** Collects said lines for tests; null in normal play. */
    @Nullable
    public static List<Heard> heard;

    private Friends() {}

    public static boolean roll(RandomSource random) {
        // A true result comes with chance 1 in ONE_IN, 2% at 50.
        return random.m_188503_(ONE_IN) == 0;
    }

    /** The secret kinds the owner has a merc of that is not stale. */
    public static Set<MercKind> has(ServerLevel level, UUID owner) {
        Set<MercKind> out = EnumSet.noneOf(MercKind.class);
        for (MercRegistry.Record r : MercRegistry.of(level).of(owner)) {
            // Stale registry records do not count, so a kind whose merc is stale can come again.
            if (r.kind.secret() && !MercRegistry.stale(level, r)) {
                out.add(r.kind);
            }
        }
        return out;
    }

    /**
     * Which kind comes. A secret kind asked for and not yet owned comes as asked;
     * otherwise one roll may bring a random secret kind the owner lacks.
     */
    public static MercKind pick(ServerLevel level, ServerPlayer owner, MercKind kind, @Nullable MercKind asked) {
        Set<MercKind> has = has(level, owner.m_20148_());
        // A secret kind that was asked for and is not owned comes without a roll.
        if (asked != null && asked.secret() && !has.contains(asked)) {
            return asked;
        }
        // testRoll, when set, replaces the random roll.
        if (testRoll != null ? testRoll : roll(level.f_46441_)) {
            List<MercKind> lack = new ArrayList<>();
            for (MercKind k : MercKind.values()) {
                if (k.secret() && !has.contains(k)) {
                    lack.add(k);
                }
            }
            // If the owner already has every secret kind, the roll has no effect.
            if (!lack.isEmpty()) {
                return lack.get(level.f_46441_.m_188503_(lack.size()));
            }
        }
        // No secret kind: the kind that was hired.
        return kind;
    }

    /** One bit per secret kind, for the marks of those a player has hired. */
    public static int bit(MercKind kind) {
        // NBHEV is 1 and BLIMEY is 2; any other kind gives 0, so ORing it into the marks leaves
        // them unchanged.
        return kind == MercKind.NBHEV ? 1 : kind == MercKind.BLIMEY ? 2 : 0;
    }

    public static int marks(Player player) {
        // The marks are read from the PlayerPersisted compound, with 0 when the tag is missing.
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128445_(TAG);
    }

    /** Marks the hired kind in the player's persisted data and greets the player. */
    static void hired(ServerPlayer player, Mercenary merc) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.m_128469_("PlayerPersisted");
        // The marks are stored as a byte, so only the bits from bit() fit; they are ORed so
        // earlier marks stay.
        persisted.m_128344_(TAG, (byte) (persisted.m_128445_(TAG) | bit(merc.kind())));
        // The persisted compound is written back explicitly, so the marks are stored even if the
        // compound was new.
        data.m_128365_("PlayerPersisted", persisted);
        say(player, merc.kind(),
                Component.m_237115_("zenrovel.merc." + merc.kind().id() + ".hello")
                        .m_130940_(ChatFormatting.GOLD),
                "zenrovel.merc." + merc.kind().id() + ".hello");
        if (merc.kind() == MercKind.NBHEV) {
            Taekwondo.cry(player.m_284548_(), merc, true);
        }
        Handbook.giveThanks(player);
    }

    /** Sends a line in chat under the kind's nick, and records it for tests. */
    public static void say(ServerPlayer player, MercKind kind, Component text, String key) {
        MutableComponent nick = Component.m_237113_(kind.nick())
                .m_130940_(kind == MercKind.BLIMEY ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.AQUA);
        player.m_213846_(Component.m_237110_("zenrovel.merc.say", nick, text));
        if (heard != null) {
            heard.add(new Heard(player.m_20148_(), key, player.m_9236_().m_46467_()));
        }
    }

    /** Says a line to every non-spectator within range. Returns how many heard it. */
    public static int sayNear(ServerLevel level, Mercenary merc, String key, double range) {
        if (merc.kind() == MercKind.NBHEV) {
            // Records when NBHEV last spoke, before any listener is counted, even if no one is in
            // range.
            merc.taekwondo.lineAt = level.m_46467_();
        }
        int n = 0;
        for (ServerPlayer p : level.m_6907_()) {
            // The range is compared as a square to the squared distance, so 16 blocks means 256.
            if (p.m_20280_(merc) <= range * range && !p.m_5833_()) {
                say(p, merc.kind(), Component.m_237115_(key), key);
                n++;
            }
        }
        return n;
    }
}
