package com.zenrovel.warrior;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.CartDriver;
import com.zenrovel.entity.CollectorZombie;
import com.zenrovel.entity.GramoteyZombie;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.network.ModNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.Vec3;

/**
 * Captain command core: squad selection and the captain's orders
 * (mark, gesture, flank, walls) plus the squad's reaction when the
 * captain falls.
 */
public final class CaptainOrders {
    /** Radius around the captain in which squadmates are gathered. */
    public static final double SQUAD = 24.0;
    public static final double FOLLOW_BEHIND = 2.5;
    public static final double MOVED = 3.0;
    /** Glowing duration of a marked target, in ticks. */
    public static final int GLOW = 60;
    /** How long a flank order lasts, in ticks. */
    public static final int FLANK_ORDER = 160;
    public static final int GESTURE = 20;

    private CaptainOrders() {}

    /** Whether {@code m} answers the captain. Non-warriors and the
     * logistics specialists stay out of the squad. */
    public static boolean inSquad(Mob captain, @Nullable ZombieMind captainMind, Mob m) {
        // The captain never counts as his own squadmate, and dead mobs are excluded.
        if (m == captain || !m.m_6084_()) return false;
        ZombieMind mm = ZombieMind.get(m);
        if (mm == null) return false;
        if (m instanceof GrieferZombie
            || m instanceof MarauderZombie
            || m instanceof CollectorZombie
            || m instanceof WaterCarrierZombie
            || m instanceof GramoteyZombie
            || m instanceof CartDriver
            || m instanceof MutantZombie) return false;

        // Blood Moon captain: only zombies carrying the Blood Moon flag answer.
        if (captain.getPersistentData().m_128471_("zenrovel_bloodmoon")) {
            // A Blood Moon captain ignores nest membership entirely.
            return m.getPersistentData().m_128471_("zenrovel_bloodmoon");
        }

        // Otherwise: homeless zombies, or those of the captain's own nest.
        return mm.home == null || (captainMind != null && captainMind.home != null
            && mm.home.nestId == captainMind.home.nestId);
    }

    /**
     * This gathers mobs whose bounding box meets the captain's box grown by SQUAD on each side, so
     * the shape is a box and not a sphere.
     */
    public static List<Mob> squad(Mob captain) {
        ZombieMind cm = ZombieMind.get(captain);
        return captain.m_9236_().m_6443_(Mob.class,
            captain.m_20191_().m_82400_(SQUAD), m -> inSquad(captain, cm, m));
    }

    // ── ORDER 0 — MARK ──────────────────────────────────────────────

    /** Distance within which a squadmate takes a marked target outright. */
    public static final double MARK_TARGET = 16.0;

    /** Cumulative Marks applied. */
    public static int marks;

    /** Mark a non-player target: squadmates not already on a player and
     * close enough retarget onto it; idle ones farther away get a
     * LastSeen interest at its position. Scatterers are untouched.
     * Returns the squadmates that took the target. */
    public static List<Mob> mark(ServerLevel level, Mob captain, LivingEntity target,
                                 List<Mob> squad, long now) {
        // A player target goes to the player overload, which treats players differently; marks is
        // counted there, so this branch returns before incrementing it.
        if (target instanceof Player pl) return mark(level, captain, pl, squad, now);
        marks++;
        Vec3 seen = target.m_20182_();
        List<Mob> takers = new ArrayList<>();
        for (Mob m : squad) {
            ZombieMind mm = ZombieMind.get(m);
            LivingEntity held = m.m_5448_();
            // A squadmate already on the target is skipped. It does not count as a taker and gets
            // no interest.
            if (mm == null || !m.m_6084_() || held == target) continue;
            if (mm.scatterFrom != null && now < mm.scatterUntil) continue;
            // A squadmate already on a player keeps that player. Farther or busy squadmates get a
            // LastSeen interest only when they hold no target at all.
            if (!(held instanceof Player) && m.m_20280_(target) <= MARK_TARGET * MARK_TARGET) {
                m.m_6710_(target);
                takers.add(m);
            } else if (held == null) {
                mm.offerInterest(ZombieMind.Interest.LAST_SEEN, seen, 1.0F, false, now);
            }
        }
        if (SZConfig.warriorMarkGlow()) target.m_147207_(
            new MobEffectInstance(MobEffects.f_19619_, GLOW, 0, false, false),
            captain);
        return takers;
    }

    /** Mark a player: idle squadmates close enough target the player
     * outright, the rest get a forced LastSeen interest at the player's
     * position. Scatterers are untouched. Returns the takers. */
    public static List<Mob> mark(ServerLevel level, Mob captain, Player player,
                                 List<Mob> squad, long now) {
        marks++;
        Vec3 seen = player.m_20182_();
        List<Mob> takers = new ArrayList<>();
        for (Mob m : squad) {
            ZombieMind mm = ZombieMind.get(m);
            if (mm == null || !m.m_6084_() || m.m_5448_() == player) continue;
            if (mm.scatterFrom != null && now < mm.scatterUntil) continue;
            // Only squadmates holding no target retarget onto a marked player. Those already busy,
            // or too far away, get the forced interest instead.
            if (m.m_5448_() == null && m.m_20280_(player) <= MARK_TARGET * MARK_TARGET) {
                m.m_6710_(player);   // bodies beside: take the mark outright
                takers.add(m);
            } else {
                mm.offerInterest(ZombieMind.Interest.LAST_SEEN, seen, 1.0F, true, now);
            }
        }
        if (SZConfig.warriorMarkGlow()) player.m_147207_(
            new MobEffectInstance(MobEffects.f_19619_, GLOW, 0, false, false),
            captain);
        return takers;
    }

    // ── warhorn gesture ─────────────────────────────────────────────

    public static int gestures;
    public static int lastTakers;
    /** Most takers a single gesture reports. */
    public static final int MAX_TAKERS = 8;
    /** Minimum ticks between two horn calls. */
    public static final int HORN_EVERY = 200;

    public static void gesture(ServerLevel level, Mob captain, Vec3 zone, List<Mob> squad) {
        long now = level.m_46467_();
        ZombieMind cmind = ZombieMind.get(captain);
        if (cmind == null) return;

        // Only the first MAX_TAKERS living squadmates, in list order, are sent as takers; their
        // entity ids are what is sent.
        int[] takers = squad.stream()
            .filter(Entity::m_6084_)
            .limit(MAX_TAKERS)
            .mapToInt(Entity::m_19879_)
            .toArray();

        gestures++;
        lastTakers = takers.length;
        // The command is sent on every gesture. Only the horn sound is limited by HORN_EVERY.
        ModNetwork.sendCommand(captain, zone, takers);
        // the horn has a refractory period
        if (now - cmind.lastHorn >= HORN_EVERY) {
            cmind.lastHorn = now;
            horn(level, captain, 1.4F);
        }
    }

    /** The captain's horn call, shared by the gestures and the captain's fall. */
    public static void horn(ServerLevel level, Mob captain, float pitch) {
        // This takes the sound at index 6 of the vanilla list, so it throws if that list has fewer
        // than seven entries.
        SoundEvent horn = SoundEvents.f_215702_.get(6).m_203334_();
        level.m_5594_(null, captain.m_20183_(), horn, SoundSource.HOSTILE, 2.0F, pitch);
    }

    // ── ORDER 1 — FLANK ─────────────────────────────────────────────

    /** Player holding a bow, crossbow or trident in either hand. */
    public static boolean shoots(Player player) {
        return shooter(player.m_21205_()) || shooter(player.m_21206_());
    }

    private static boolean shooter(ItemStack s) {
        return s.m_41720_() instanceof BowItem
            || s.m_41720_() instanceof CrossbowItem
            || s.m_41720_() instanceof TridentItem;
    }

    /** Flank: squadmates already on the player, minus Shieldbearers, are
     * split into alternating sides (ordered by UUID) for
     * {@link #FLANK_ORDER} ticks. Needs at least three; returns them. */
    public static List<Mob> flank(List<Mob> squad, Player player, long now, int turn) {
        List<Mob> eligible = new ArrayList<>();
        for (Mob m : squad) {
            if (m.m_6084_() && m.m_5448_() == player
                    && WarriorKind.of(m) != WarriorKind.SHIELDBEARER
                    && ZombieMind.get(m) != null) eligible.add(m);
        }
        // two bodies do not circle
        if (eligible.size() < 3) return List.of();

        // Sorting by UUID keeps each zombie's side stable between calls for the same turn.
        // Changing the parity of turn swaps every side.
        eligible.sort(Comparator.comparing(Entity::m_20148_));
        for (int i = 0; i < eligible.size(); i++) {
            ZombieMind mm = ZombieMind.get(eligible.get(i));
            // Sides alternate 1, -1, 1, ... when turn is even, and start at -1 when turn is odd.
            mm.flankSide = (i + turn) % 2 == 0 ? 1 : -1;
            mm.flankOrderUntil = now + FLANK_ORDER;
        }
        return eligible;
    }

    // ── ORDER 2 — WALLS ─────────────────────────────────────────────

    public static final double WALL_NEAR = 16.0;
    public static final double WALL_FAR = 10.0;
    /** Sideways spacing between wall slots. */
    public static final double WALL_GAP = 1.6;
    public static final int WALL_ORDER = 200;
    public static final double CHARGE = 6.0;

    /** Shieldbearers near the captain that are free to form a wall. */
    public static List<Mob> wallMembers(Mob captain, List<Mob> squad, long now) {
        List<Mob> members = new ArrayList<>();
        for (Mob m : squad) {
            ZombieMind mm = ZombieMind.get(m);
            // The distance is compared squared, against 16 * 16 = 256, which avoids a square root.
            if (!m.m_6084_() || m.m_20280_(captain) > WALL_NEAR * WALL_NEAR) continue;
            if (WarriorKind.of(m) != WarriorKind.SHIELDBEARER) continue;
            if (ShieldBash.shieldDown(m, now) || Berserk.is(m) || mm == null) continue;
            // wallFreeUntil holds a Shieldbearer out of new walls until that tick.
            if (now < mm.wallFreeUntil) continue;
            members.add(m);
        }
        return members;
    }

    /** {@code n} slots on a line {@code ahead} blocks from {@code from}
     * toward {@code to}, centred and spaced {@link #WALL_GAP} apart
     * across the direction of travel. */
    public static List<Vec3> slots(Vec3 from, Vec3 to, double ahead, int n) {
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        // The floor of 0.001 avoids dividing by zero when both points share x and z; the direction
        // is then whatever the tiny difference gives.
        double length = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        double ux = dx / length;
        double uz = dz / length;
        // The sideways axis is the travel direction turned a quarter turn in the horizontal plane.
        // Slots keep the height of the starting point.
        double px = -uz;
        double pz = ux;
        List<Vec3> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Offsets are centred on the line: with n = 3 they are -1.6, 0 and 1.6 blocks; with n
            // = 2 they are -0.8 and 0.8.
            double side = (i - (n - 1) / 2.0) * WALL_GAP;
            out.add(new Vec3(from.f_82479_ + ux * ahead + px * side, from.f_82480_,
                from.f_82481_ + uz * ahead + pz * side));
        }
        return out;
    }

    /** Clears every standing order on a squadmate. */
    public static void dismiss(ZombieMind mind) {
        // Zero and null mean no order here; every order is checked against the current tick.
        mind.flankOrderUntil = 0L;
        mind.wallUntil = 0L;
        mind.wallSlot = null;
        mind.wallFace = null;
        mind.followUntil = 0L;
        mind.followSpot = null;
    }

    /** The captain died: orders are dropped, non-berserk squadmates
     * falter and scatter away from him, the horn sounds low and the
     * nest's chronicle records the death. */
    public static void fallen(ServerLevel level, Mob captain, DamageSource source) {
        long now = level.m_46467_();
        int ticks = SZConfig.warriorFalterTicks();
        for (Mob m : squad(captain)) {
            ZombieMind mm = ZombieMind.get(m);
            // Runs before the berserk check, so berserk squadmates also lose every standing order
            // even though they keep their target.
            dismiss(mm);
            // A falter length of zero or less still drops orders but leaves everyone on their
            // target and interest.
            if (ticks > 0 && !Berserk.is(m)) {
                // Only a squadmate not already scattering takes the dead captain's position as its
                // scatter origin and is marked faltering; one mid-scatter keeps its earlier
                // origin.
                if (mm.scatterFrom == null || now >= mm.scatterUntil) {
                    mm.scatterFrom = captain.m_20182_();
                    mm.faltering = true;
                }
                // Takes the later of the two end ticks, so a second fallen captain can extend a
                // scatter but never shorten it.
                mm.scatterUntil = Math.max(mm.scatterUntil, now + ticks);
                m.m_6710_(null);
                mm.clearInterest();
                m.m_21573_().m_26573_();
            }
        }
        horn(level, captain, 0.6F);
        // Dropping the chest slot is tied to the captain's death.
        captain.m_21508_(EquipmentSlot.CHEST);
        ZombieMind cm = ZombieMind.get(captain);
        Nest n = cm != null && cm.home != null ? NestManager.byId(level, cm.home.nestId) : null;
        if (n != null) {
            // The warband's death day is set before the save data is marked dirty, so the change
            // gets persisted.
            n.warband.died = Chronicle.day(level);
            NestManager.data(level).m_77762_();
            Player killer = source.m_7639_() instanceof Player p ? p : null;
            // If there is no player killer, the note carries an empty name.
            Chronicle.note(level, n, "captain_slain", 0, 0,
                killer != null ? Chronicle.name(level.m_7654_(), killer.m_20148_()) : "");
        }
    }
}
