package com.zenrovel.horde;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.RotWolf;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidWolves;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 *   A rot wolf sniffs out a hidden player: it howls, the player glows, and nearby
 *   mobs of the same raid or blood moon are set on the player.
 */
public final class Sniff {
    private Sniff() {
    }

    public static final int EVERY = 20;
    public static final int GLOW = 100;                        //   glowing duration in ticks
    public static final int AGAIN = 400;                       //   per-player cooldown in ticks
    public static final double CALL = 32.0;                    //   radius of mobs answering the howl
    //   Added to the raid extent when picking players around the raid target.
    public static final double BASE_MARGIN = 16.0;
    private static final Map<UUID, Long> NEXT = new HashMap<>();               //   per player, never one global stamp

    //   Counters read by tests.
    public static int testHowls;
    public static int testCalled;

    public static void clear() {
        NEXT.clear();
        testCalled = 0;
        testHowls = 0;
    }

    @Nullable
    public static Player sniff(ServerLevel level, RotWolf wolf) {
        int range = SZConfig.wolvesSniffRange();
        // A range of 0 or below disables sniffing.
        if (range <= 0 || !SZConfig.wolvesOn() || wolf.resting() || !wolf.m_6084_()) return null;
        //   Players the wolf may sniff, and which mobs answer its howl.
        List<Player> suspects = new ArrayList<>(2);
        Raid band = RaidWolves.raidOf(level, wolf);
        Predicate<Mob> pack;
        CompoundTag t = wolf.getPersistentData();
        if (band != null) {
            // A raid wolf's howl calls only mobs linked to the same nest and the same raid id.
            int nest = t.m_128451_("SzWolfNest"), war = band.id;
            double span = band.extent + BASE_MARGIN;
            for (ServerPlayer p : level.m_6907_())     //   raid owners and players near the raid target
                if (band.owners.contains(p.m_20148_()) || HomeRegistry.horizontalSq(p.m_20185_(), p.m_20189_(), band.target) <= span * span)
                    suspects.add(p);
            pack = m -> {
                CompoundTag l = NestLink.tag(m);
                return l != null && l.m_128451_("Nest") == nest && l.m_128451_("Raid") == war;
            };
        } else if (t.m_128471_("zenrovel_bloodmoon") && t.m_128403_("zenrovel_bloodmoon_player")) {
            // A blood moon wolf only sniffs its owner, and only when that player is in this level.
            Player owner = level.m_46003_(t.m_128342_("zenrovel_bloodmoon_player"));
            if (owner != null) suspects.add(owner);
            long day = t.m_128454_("zenrovel_bloodmoon_day");
            // Only blood moon mobs of the same day answer, so waves from different nights never
            // mix.
            pack = m -> m.getPersistentData().m_128471_("zenrovel_bloodmoon")
                    && m.getPersistentData().m_128454_("zenrovel_bloodmoon_day") == day;
        } else {
            return null;   //   neither a raid wolf nor a blood moon wolf
        }
        long now = level.m_46467_();
        for (Player p : suspects) {
            // Dead, spectating and creative players are never sniffed.
            if (!p.m_6084_() || p.m_5833_() || p.m_7500_()) continue;
            if (p.m_20280_(wolf) > (double) range * range) continue;
            if (wolf.m_142582_(p)) continue;           //   only players the wolf cannot see
            // Long.MIN_VALUE as default means a player never sniffed before is always eligible.
            if (now < NEXT.getOrDefault(p.m_20148_(), Long.MIN_VALUE)) continue;   //   per-player cooldown
            // The cooldown is stamped before the howl and per player, so one wolf's howl also
            // silences every other wolf for that player for AGAIN ticks.
            NEXT.put(p.m_20148_(), now + AGAIN);
            howl(level, wolf, p, pack);
            // At most one player per call; the first eligible suspect in list order wins.
            return p;
        }
        return null;
    }

    /** Howls, makes the player glow and tells them, then sets every untargeted mob of
     *  the pack within CALL of the wolf on the player. */
    static void howl(ServerLevel level, RotWolf wolf, Player p, Predicate<Mob> pack) {
        wolf.howl();
        // Ambient false, particles hidden, icon shown.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19619_, GLOW, 0, false, false, true));
        p.m_5661_(Component.m_237110_("zenrovel.rot_wolf.sniffed", wolf.m_5446_())
                .m_130940_(ChatFormatting.DARK_RED), true);
        testHowls++; wolf.testHowls++;
        // The box is only 12 blocks tall; the squared CALL test then trims its corners to a sphere
        // of radius CALL.
        for (Mob m : level.m_6443_(Mob.class, wolf.m_20191_().m_82377_(CALL, 12, CALL),
                m -> m != wolf && m.m_6084_() && m.m_5448_() == null && m.m_20280_(wolf) <= CALL * CALL && pack.test(m))) {
            // Mobs that already have a target are left alone.
            m.m_6710_(p);
            ZombieMind mind = ZombieMind.get(m);
            if (mind != null) mind.offerInterest(ZombieMind.Interest.HORDE_CALL, p.m_20182_(), 100.0f, true, level.m_46467_());
            testCalled++; wolf.testCalled++;
        }
    }
}
