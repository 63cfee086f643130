package com.zenrovel.merc.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMerit;
import com.zenrovel.merc.MercRules;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.SafeFooting;
import com.zenrovel.merc.Standards;
import com.zenrovel.registry.ModSounds;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** The healer. Finds the most-hurt player or mercenary nearby and walks over to bandage them, but
 *  whenever a foe comes close the medic drops the heal and runs, sheltering by a man-at-arms or the
 *  owner. Each finished heal earns merit. */
public class MedicGoal extends Goal {

    // ---- Tunables ----
    public static final int     LOOK_EVERY   = 100;         // ticks between patient scans
    public static final int     LOOK_AFTER   = 20;          // scan delay at the start and after a heal
    public static final int     FOE_EVERY    = 10;          // ticks between danger checks
    public static final int     BANDAGE      = 20;          // ticks to apply a bandage
    public static final int     WALK_GIVE_UP = 200;         // ticks walking to a patient before giving up
    public static final int     REPATH       = 10;
    public static final double  RANGE        = 12.0;        // search radius for patients
    public static final double  NEAR         = 2.0;         // arm's reach (heal point)
    public static final double  FOE_NEAR     = 5.0;         // any foe inside this kills the heal
    public static final double  BELOW        = 0.9;         // scan only the hurt (<90% hp)
    public static final double  SHELTER      = 16.0;        // look for a man-at-arms to shelter with
    public static final double  FLEE         = 8.0;
    public static final double  SAFE         = 6.5;         // a shelter must be at least this far from the foe

    /** TEST SEAM: incremented per completed heal. */
    public static int heals;

    private final Mercenary merc;
    @Nullable private LivingEntity patient;
    @Nullable private LivingEntity foe;
    private int look, foeLook, walk, bandage, repath;

    public MedicGoal(Mercenary merc) {
        this.merc = merc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        // The first patient scan comes after LOOK_AFTER: at two ticks per pass, 20 means about 10
        // passes.
        this.look = LOOK_AFTER;
    }

    private boolean active() {
        return merc.kind() == MercKind.MEDIC && merc.canAct() && !merc.m_5803_();
    }

    @Override public boolean m_8036_() {
        if (!active()) return false;
        // Goals are evaluated every other tick.
        look -= 2;
        // Both counters drop by 2 per pass, so the foe check runs every 5 passes and the patient
        // scan every 50.
        foeLook -= 2;
        // A foe near? drop everything and run.
        if (foeLook <= 0) {
            foeLook = FOE_EVERY;
            foe = nearestFoe();
            // The danger check runs before the patient scan, so a foe found in the same pass wins
            // and clears any patient.
            if (foe != null) { patient = null; return true; }
        }
        if (look <= 0) {
            look = LOOK_EVERY;
            patient = mostHurt();
            // look is already reset, so a scan that finds nobody waits the full LOOK_EVERY before
            // trying again.
            return patient != null;
        }
        return false;
    }

    @Override public boolean m_8045_() {
        if (!active()) return false;
        if (foe != null) return foe.m_6084_() && !merc.m_21573_().m_26571_();   // fleeing until clear
        // 256 is 16 squared, so a patient is followed out to 16 blocks, a little past the RANGE of
        // 12 used to pick it.
        return patient != null && patient.m_6084_() && walk < WALK_GIVE_UP && merc.m_20280_(patient) <= 256.0;
    }

    @Override public boolean m_183429_() { return true; }

    @Override public void m_8056_() {
        walk = 0; bandage = 0; repath = 0;
        // foe is set only when the danger branch matched, so the run starts at once.
        if (foe != null) flee(foe);
    }

    @Override public void m_8041_() {
        merc.setFlag(Mercenary.FLAG_BANDAGING, false);
        merc.m_21573_().m_26573_();
        patient = null; foe = null;
    }

    @Override public void m_8037_() {
        // Danger overrides: run until the screen is clear, then resume scanning.
        if (--foeLook <= 0) {
            foeLook = FOE_EVERY;
            LivingEntity near = nearestFoe();
            // Only a first danger starts a flee. While already fleeing, foe stays the first one
            // found, not the nearest.
            if (near != null && foe == null) { patient = null; foe = near; merc.setFlag(Mercenary.FLAG_BANDAGING, false); bandage = 0; flee(near); return; }
        }
        // No walking or bandaging happens while a foe is set.
        if (foe == null && patient != null) {
            merc.m_21563_().m_24960_(patient, 30f, 30f);
            // The merc stands while bandaging, and walk does not count up.
            if (bandage > 0) {
                if (--bandage == 0) finish(patient);     // bandage done: the heal lands
                return;
            }
            // walk counts ticks spent approaching; after WALK_GIVE_UP (200) the goal stops going
            // on.
            walk++;
            // Reach grows with the patient's width: a 0.6-wide player gives 4 + 0.6 = 4.6, about
            // 2.14 blocks.
            if (merc.m_20280_(patient) <= NEAR * NEAR + patient.m_20205_()) {
                merc.m_21573_().m_26573_();
                bandage = BANDAGE;
                // healedAt is stamped when the bandage starts and again when a heal lands.
                merc.healedAt = merc.m_9236_().m_46467_();
                merc.setFlag(Mercenary.FLAG_BANDAGING, true); // marks a bandage in progress
                merc.m_6674_(InteractionHand.MAIN_HAND);
                merc.m_5496_(ModSounds.MERC_BANDAGE.get(), 0.9f, 1.0f);
            } else if (--repath <= 0) {
                // repath is 0 after a start, so the first path is sent on the first tick out of
                // reach, then every REPATH ticks.
                repath = REPATH;
                merc.m_21573_().m_5624_(patient, 0.9);
            }
        }
    }

    private void finish(LivingEntity who) {
        merc.setFlag(Mercenary.FLAG_BANDAGING, false);
        // A patient who died or is already at full health gets no heal, no count and no merit.
        if (who.m_6084_() && who.m_21223_() < who.m_21233_()) {
            who.m_5634_(heal(merc));
            if (merc.m_9236_() instanceof ServerLevel sl) {
                sl.m_8767_(ParticleTypes.f_123748_, who.m_20185_(), who.m_20186_() + who.m_20206_() * 0.6,
                        who.m_20189_(), 10, 0.35, 0.4, 0.35, 0.02);
            }
            heals++;
            merc.healedAt = merc.m_9236_().m_46467_();
            MercMerit.add(merc, 1);
        }
        patient = null;
        // The patient is cleared whether or not the heal landed.
        look = LOOK_AFTER;
    }

    /** Tiered heal from the live config (base + the medic's rank step). */
    public static float heal(Mercenary merc) { return (float) (SZConfig.mercsMedicHeal() + merc.rank().ordinal()); }

    @Nullable private LivingEntity mostHurt() {
        List<LivingEntity> near = merc.m_9236_().m_6443_(LivingEntity.class,
                merc.m_20191_().m_82400_(RANGE),
                e -> e != merc && e.m_6084_() && patientKind(e)
                        && e.m_21223_() < e.m_21233_() * BELOW && merc.m_20280_(e) <= RANGE * RANGE);
        // Most-hurt = lowest health fraction.
        LivingEntity best = null; double worst = 2.0;
        // worst starts at 2.0, above any share the filter lets through (under 0.9), so the first
        // candidate always wins. A tie keeps the earlier one.
        for (LivingEntity e : near) {
            // e.g. 6 of 20 health gives a share of 0.3, which beats 12 of 20 (0.6).
            double share = e.m_21223_() / e.m_21233_();
            if (share < worst) { worst = share; best = e; }
        }
        return best;
    }

    /** Who the medic treats: players outside creative and spectator mode, and mercenaries that are not
     *  leaving. */
    private static boolean patientKind(LivingEntity e) {
        if (e instanceof Player p) return !p.m_7500_() && !p.m_5833_();
        if (e instanceof Mercenary m) return !m.leaving();
        return false;
    }

    @Nullable private LivingEntity nearestFoe() {
        // A medic told to stay never runs.
        if (Standards.medicStays(merc)) return null;
        List<LivingEntity> near = merc.m_9236_().m_6443_(LivingEntity.class,
                merc.m_20191_().m_82400_(FOE_NEAR), e -> MercRules.foe(e)
                        && merc.m_20280_(e) <= FOE_NEAR * FOE_NEAR);
        LivingEntity best = null; double d = Double.MAX_VALUE;
        for (LivingEntity e : near) { double de = merc.m_20280_(e); if (de < d) { d = de; best = e; } }
        return best;
    }

    private void flee(LivingEntity from) {
        Vec3 to = shelter(from);
        // With no shelter and no random spot, to stays null and the merc does not move.
        if (to == null) to = DefaultRandomPos.m_148407_(merc, (int) FLEE, 3, from.m_20182_());
        // With safe footing on, path through SafeFooting, kept inside the base if the merc keeps inside.
        if (to != null && SafeFooting.on()) {
            Path p = SafeFooting.walk(merc,
                    merc.keepsInside() ? merc.base() : null, to);
            // With no SafeFooting path the merc does not move at all.
            if (p != null) merc.m_21573_().m_26536_(p, 1.1);
        } else if (to != null)
            merc.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, 1.1);
    }

    /** The nearest man-at-arms farther from the foe than the medic is, else the owner. */
    @Nullable private Vec3 shelter(LivingEntity from) {
        double here = merc.m_20280_(from);
        Vec3 best = null; double bestD = SHELTER * SHELTER;
        for (Mercenary m : merc.m_9236_().m_6443_(Mercenary.class, merc.m_20191_().m_82400_(SHELTER),
                o -> o != merc && o.kind() == MercKind.MAN_AT_ARMS && o.m_6084_())) {
            double d = merc.m_20280_(m);
            // Both sides are squared. A shelter must be farther from the foe than the medic is and
            // than SAFE (6.5 squared is 42.25).
            if (d < bestD && m.m_20280_(from) > Math.max(here, SAFE * SAFE)) { bestD = d; best = m.m_20182_(); }
        }
        ServerPlayer owner = merc.owner();
        // The owner counts only if no man-at-arms qualified, in the same level, within SHELTER,
        // and past the same foe distance rule.
        if (best == null && owner != null && owner.m_9236_() == merc.m_9236_() && merc.m_20280_(owner) < SHELTER * SHELTER
                && owner.m_20280_(from) > Math.max(here, SAFE * SAFE)) best = owner.m_20182_();
        return best;
    }
}
