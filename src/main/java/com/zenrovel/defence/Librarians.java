/*
 * When a raid musters, a not-busy helper librarian with the matching profession, closest to the
 * raid target, is sent to the nearest owner who is at home. It tells the owners which side the
 * raid comes from. raidMustered picks the librarian and starts a Warning errand, which walks
 * toward that owner and speaks on reaching them. If the time runs out first, it still speaks to
 * any owners within SAY_NEAR. Each spoken warning also calls Masons.raidWarned. WARNED remembers
 * recent nest and raid pairs so one raid is not reported twice.
 */
package com.zenrovel.defence;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.secret.Diary;
import com.zenrovel.network.ModNetwork;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Reports a raid muster to the base's owners.
 *  A librarian near the raid's target walks to the nearest owner at home and tells from which side the raid comes. */
public final class Librarians {

    /** Ticks the librarian has to deliver the warning. */
    public static final int WARN = 600;
    /**
     * Radius around the raid target in which a librarian is searched for.
     */
    public static final double NEAR_BASE = 48.0;
    /** Owners within this range hear the warning. */
    public static final double SAY_NEAR = 64.0;
    /**
     * REACH is how close the librarian must get to an owner to speak; HERE is the horizontal
     * radius within which the raid counts as coming from the base itself.
     */
    public static final double REACH = 3.0, HERE = 16.0;
    public static final float SPEED = 0.7F;
    public static final int MAX_WARNED = 64;
    /**
     * Insertion-ordered, so when it is full the oldest key is dropped first.
     */
    private static final Set<Long> WARNED = new LinkedHashSet<>();

    public static int testSigns;
    public static int testWarnings;
    @Nullable public static String testLastSide;

    private Librarians() {}

    /** Warns at most once per raid; the key joins the nest and raid ids. */
    public static void raidMustered(ServerLevel level, Nest nest, Raid raid) {
        // The nest id fills the high 32 bits; the mask keeps a negative raid id from spilling into
        // them.
        long key = (long) nest.id << 32 | (long) raid.id & 0xFFFFFFFFL;
        if (WARNED.contains(key)) return;
        // The key is stored only when a warning actually started, so a muster with no librarian or
        // no owner at home can be reported later.
        if (raidMustered(level, raid.target, raid.from, raid.owners)) {
            if (WARNED.size() >= MAX_WARNED) WARNED.remove(WARNED.iterator().next());
            WARNED.add(key);
        }
    }

    public static boolean raidMustered(ServerLevel level, BlockPos target, BlockPos from,
                                       List<UUID> owners) {
        // Returns false when defence or librarian warnings are off, or when level is not the
        // server's m_129783_ level.
        if (!SZConfig.defenceOn() || !SZConfig.defenceLibrarianWarns()
            || level != level.m_7654_().m_129783_()) return false;
        List<UUID> home = new ArrayList<>(owners.size());
        // Only owners who are at home at this moment are kept, and only they are ever told.
        for (UUID id : owners) if (Defence.atHome(level, level.m_46003_(id))) home.add(id);
        if (home.isEmpty()) return false;
        double maxDistSq = NEAR_BASE * NEAR_BASE;
        Villager librarian = null;
        double best = Double.MAX_VALUE;
        // The box is inflated by 48 and the squared-distance test trims it to a sphere; the
        // closest librarian not busy wins.
        for (Villager v : level.m_6443_(Villager.class,
                new AABB(target).m_82400_(NEAR_BASE),
                candidate -> candidate.m_7141_().m_35571_() == VillagerProfession.f_35594_
                    && Defence.helper(candidate))) {
            double dist = v.m_20238_(Vec3.m_82539_(target));
            if (dist <= maxDistSq && dist < best && !Defence.busy(v)) {
                best = dist;
                librarian = v;
            }
        }
        if (librarian == null) return false;
        Warning w = new Warning(librarian, target, from, home, level.m_46467_() + WARN);
        if (!Defence.start(w)) return false;
        // Sends the warning sign with WARN ticks left, and counts it in testSigns.
        ModNetwork.sendVillagerSign(librarian, ModNetwork.VillagerSignPacket.WARN, WARN);
        testSigns++;
        return true;
    }

    /**
     * For example, a raid from 40 blocks east gives 1600, at least 256, so the key is built from
     * Diary.direction; 10 blocks away gives the "here" key.
     */
    public static String side(BlockPos base, BlockPos from) {
        double dx = from.m_123341_() - base.m_123341_(), dz = from.m_123343_() - base.m_123343_();
        if (dx * dx + dz * dz < HERE * HERE) return "zenrovel.side.from.here";
        return "zenrovel.side.from." + Diary.direction(dx, dz);
    }

    /** A librarian walking to the nearest owner at home to warn of a raid; if time runs out,
     *  owners in earshot still hear the warning. */
    static final class Warning extends Defence.Errand {
        final BlockPos target, from;
        final String side;
        final List<UUID> owners;
        final long started;

        Warning(Villager v, BlockPos target, BlockPos from,
                List<UUID> owners, long until) {
            super(v, until);
            this.target = target.m_7949_();
            this.from = from.m_7949_();
            this.side = side(this.target, this.from);
            this.owners = owners;
            // until is always start + WARN, so this gives back the tick the errand began.
            started = until - WARN;
        }

        /**
         * Returning true ends the errand: either no owner is at home any more, or the warning was
         * spoken within REACH.
         */
        @Override boolean step(ServerLevel level, Villager v, long now) {
            // Particles appear every 10 ticks, counted from the start.
            if ((now - started) % 10 == 0L) {
                level.m_8767_(ParticleTypes.f_123809_, v.m_20185_(),
                    v.m_20186_() + v.m_20206_() + 0.7, v.m_20189_(), 6, 0.3, 0.25, 0.3, 0.6);
            }
            ServerPlayer owner = nearestOwner(level, v);
            if (owner == null) return true;
            if (v.m_20280_(owner) <= REACH * REACH) {
                say(level, v);
                return true;
            }
            Defence.walk(v, owner, SPEED, 2);
            return false;
        }

        @Override void timeUp(ServerLevel level, Villager v, long now) {
            ServerPlayer owner = nearestOwner(level, v);
            if (owner != null && v.m_20280_(owner) <= SAY_NEAR * SAY_NEAR) say(level, v);
        }

        @Override void end(ServerLevel level, @Nullable Villager v) {
            super.end(level, v);
            // A count of 0 takes the sign down.
            if (v != null) ModNetwork.sendVillagerSign(v, ModNetwork.VillagerSignPacket.WARN, 0);
        }

        @Override void seen(ServerPlayer player, Villager v) {
            // A player who comes into view mid-errand is sent the ticks still left, and nothing
            // once time is up.
            int left = (int) Math.max(0L, until - player.m_284548_().m_46467_());
            if (left > 0) ModNetwork.sendVillagerSign(player, v, ModNetwork.VillagerSignPacket.WARN, left);
        }

        /**
         * Only owners online as server players and at home count; on equal distances the first in
         * the list is kept.
         */
        @Nullable private ServerPlayer nearestOwner(ServerLevel level, Villager v) {
            ServerPlayer best = null;
            double bestD = Double.MAX_VALUE;
            for (UUID id : owners) {
                if (!(level.m_46003_(id) instanceof ServerPlayer p)
                    || !Defence.atHome(level, p) || v.m_20280_(p) >= bestD) continue;
                bestD = v.m_20280_(p);
                best = p;
            }
            return best;
        }

        private void say(ServerLevel level, Villager v) {
            Component text = Component
                .m_237110_("zenrovel.defence.warn", Component.m_237115_(side))
                .m_130940_(ChatFormatting.GOLD);
            // Each owner at home within SAY_NEAR gets the message, not just the one walked to.
            for (UUID id : owners) {
                if (level.m_46003_(id) instanceof ServerPlayer p && Defence.atHome(level, p)
                    && v.m_20280_(p) <= SAY_NEAR * SAY_NEAR) p.m_213846_(text);
            }
            v.m_5496_(SoundEvents.f_12509_, 1.0F, 1.0F);
            level.m_5594_(null, v.m_20183_(), SoundEvents.f_11713_, SoundSource.NEUTRAL,
                1.0F, 1.0F);
            testWarnings++;
            testLastSide = side;
            Masons.raidWarned(level, target, from, owners);
        }
    }

    static void clear() {
        WARNED.clear();
        testSigns = 0;
        testWarnings = 0;
        testLastSide = null;
    }
}
