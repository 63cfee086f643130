package com.zenrovel.horde;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.WitchDoctorZombie;
import com.zenrovel.nest.village.Hands;
import com.zenrovel.registry.ModTags;
import com.zenrovel.warrior.WarriorKind;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Zombies that fall instead of dying.
 *
 * <p>When a raisable zombie would die near a witch doctor that can raise, the death is cancelled and
 * the zombie lies down unconscious, held by that doctor. The doctor may raise it back at half health.
 * Otherwise it dies for real when its time runs out, when its doctor dies, or when it is purified,
 * and the kill is credited to whoever struck it down.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Fallen {

    private Fallen() {}

    public static final String FALLEN = "SzFallen";
    public static final String DOCTOR = "SzFallenBy";
    public static final String KILLER = "SzFallenKiller";

    /** Whether the mob already had no AI when it fell; restored when it is raised. */
    public static final String WAS_STILL = "SzFallenStill";

    /** Tag set on mobs that fell and were raised back. */
    public static final String RAISED = "SzRaised";

    /**
     * One body lying on the ground, waiting.
     *
     * @param mob      the fallen mob
     * @param doctor   whose hand holds it
     * @param killerId who struck it down (credit flows here if it is not raised in time), or
     *                 {@code null}
     * @param killer   the same, held weakly
     * @param until    when, without intervention, it is finally finished
     * @param since    when it fell
     */
    private record Body(Mob mob, UUID doctor, @Nullable UUID killerId, WeakReference<Entity> killer, long until, long since) {
    }

    /**
     * Keyed by the mob's UUID and kept in insertion order, so iteration yields bodies in the order
     * they fell; raiseAround relies on that order when charges run short.
     */
    private static final Map<UUID, Body> BODIES = new LinkedHashMap<>();
    /**
     * Count of active holy effects. While positive, nothing is laid down and any lying body that is
     * attacked gets purified.
     */
    private static int holy;

    /** Test counters: bodies laid, raised, purified, and finished. */
    public static int testLaid, testRaised, testPurified, testDied;

    // -- public surface -------------------------------------------------------------------------------

    /** Forgets all tracked bodies and resets the counters. */
    public static void clear() {
        BODIES.clear();
        holy = 0;
        testLaid = testRaised = testPurified = testDied = 0;
    }

    /** True while this mob is lying fallen. */
    public static boolean lying(@Nullable Entity e) {
        // A tag alone is not enough: a mob that still carries the tag but is no longer alive does
        // not count as lying.
        return e instanceof Mob m && m.getPersistentData().m_128441_(FALLEN) && m.m_6084_();
    }

    /** True if this mob fell once and was raised back. */
    public static boolean raised(@Nullable Entity e) {
        return e != null && e.getPersistentData().m_128471_(RAISED);
    }

    /**
     * Counts a holy effect starting or ending; the count never drops below zero.
     */
    public static void holy(boolean isHoly) {
        // Clamped at zero so an end without a matching start cannot leave the count negative and
        // block later starts from taking effect.
        holy = Math.max(0, holy + (isHoly ? 1 : -1));
    }

    /**
     * Whether this death may become a fall: a zombie-kind mob that is not a mutant, a witch doctor, a
     * rot wolf or a captain; not already raised, fallen, mowed or marked; not a zombie villager being
     * cured; with no holy effect active and a damage source outside the two excluded tags.
     */
    public static boolean raisable(Mob m, DamageSource src) {
        if (!m.m_6095_().m_204039_(ModTags.ZOMBIE_KIND)
                || m instanceof MutantZombie || m instanceof WitchDoctorZombie
                || "rot_wolf".equals(EntityType.m_20613_(m.m_6095_()).m_135815_())
                || WarriorKind.of(m) == WarriorKind.CAPTAIN) return false;
        CompoundTag d = m.getPersistentData();
        // A mob falls at most once: a raised mob, one already fallen, a mowed one or a marked one
        // always dies normally.
        if (d.m_128471_(RAISED) || d.m_128441_(FALLEN) || d.m_128471_("SzMowed")
                || Hands.marked(d) != null) return false;
        if (m instanceof ZombieVillager v && v.m_34408_()) return false;
		// Damage in either of the two excluded tags, or any active holy effect, lets the death go
		// through.
		if (holy == 0
                && !src.m_269533_(DamageTypeTags.f_268745_)
                && !src.m_269533_(DamageTypeTags.f_268738_)) return true;
		else return false;
    }

    // -- death and damage -----------------------------------------------------------------------------

    /**
     * The nearest witch doctor within raise range that can raise now and is not lying itself.
     */
    @Nullable
    static WitchDoctorZombie doctorFor(ServerLevel level, Mob m) {
        double range = SZConfig.witchDoctorRaiseRange();
        AABB box = m.m_20191_().m_82400_(range);
        long now = level.m_46467_();
        WitchDoctorZombie best = null;
        // Starting at range squared keeps out doctors in the corners of the box, whose squared
        // distance exceeds it even though they are inside the box.
        double bestD = range * range;
        for (WitchDoctorZombie dr : level.m_6443_(WitchDoctorZombie.class, box, d -> d.canRaise(now))) {
            double d = dr.m_20280_(m);
            // Ties go to the later doctor in the list because of the <=; a doctor that is itself
            // lying cannot take a body.
            if (d <= bestD && !lying(dr)) {
                best = dr;
                bestD = d;
            }
        }
        return best;
    }

	/**
	 * Lays a raisable zombie down instead of letting it die when a witch doctor can raise it.
	 * @param event the death event
	 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Mob m)) return;
        if (!(m.m_9236_() instanceof ServerLevel level) || m.m_213877_()) return;
        if (raisable(m, event.getSource())) {
            WitchDoctorZombie doc = doctorFor(level, m);
            if (doc != null) {
                // Cancelling alone leaves the mob dead at zero health; lie() sets health back to
                // one.
                event.setCanceled(true);
				lie(level, m, doc, event.getSource());
            }
        }
    }

	/**
	 * When the witch doctor dies, the bodies it holds die too.
	 * @param event is the death event
	 */
    @SubscribeEvent
    public static void onDoctorDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof WitchDoctorZombie doc)) return;
        if (!(doc.m_9236_() instanceof ServerLevel)) return;
        // Copied first because finish() removes entries from BODIES while this loop runs.
        for (Body b : new ArrayList<>(BODIES.values())) {
            // Bodies already dead are skipped; finish() would return early for them anyway.
            if (b.doctor().equals(doc.m_20148_()) && b.mob().m_6084_()) finish(b.mob());
        }
    }

	/**
	 * Lying bodies ignore attacks, unless the source is in the bypassing tag or the body was mowed.
	 * Damage of the purifying tag, or any attack while a holy effect is active, purifies the body.
	 * @param event the attack event
	 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_() || !lying(victim)) return;

        DamageSource src = event.getSource();
        // The bypassing tag and mowed bodies let the attack through, so the body takes damage as
        // normal.
        if (src.m_269533_(DamageTypeTags.f_268738_)
                || victim.getPersistentData().m_128471_("SzMowed")) return;
        event.setCanceled(true);
        // The cast is safe because lying() only accepts a Mob.
        if (src.m_269533_(DamageTypeTags.f_268745_) || holy > 0) purify((Mob) victim);
    }

	/**
	 * Finishes a lying body for good.
	 * @param e the body to purify
	 * @return whether it was lying and got purified
	 */
    public static boolean purify(@Nullable Entity e) {
        // Returns false for null, for a body that is not lying, and on the client side.
        if (!lying(e) || !(e.m_9236_() instanceof ServerLevel level)) return false;

        level.m_8767_(ParticleTypes.f_123746_, e.m_20185_(), e.m_20186_() + 0.2, e.m_20189_(), 8, 0.4, 0.1, 0.4, 0.02);
        testPurified++;
        finish((Mob) e);
        return true;
    }

    // -- the fall -------------------------------------------------------------------------------------

    static void lie(ServerLevel level, Mob m, WitchDoctorZombie doc, DamageSource src) {
        long now = level.m_46467_();
        // The deadline is an absolute game time, so it carries over a save through the FALLEN tag.
        long until = now + SZConfig.witchDoctorBodyTicks();
        Entity killer = src.m_7639_();
        CompoundTag d = m.getPersistentData();
        d.m_128356_(FALLEN, until);
        d.m_128362_(DOCTOR, doc.m_20148_());
        // With no causing entity the KILLER tag is left unset, and finish() falls back to generic
        // damage.
        if (killer != null) d.m_128362_(KILLER, killer.m_20148_());
        // Remember whether it already had no AI, so raising it restores that.
        boolean still = m.m_21525_();
        d.m_128379_(WAS_STILL, still);
        // Health one undoes the death so the cancelled death leaves a living mob.
        m.m_21153_(1.0F);
        m.m_8127_();
        m.m_20153_();
        m.m_6710_(null);
        m.m_21573_().m_26573_();
        m.m_21557_(true);
        m.m_20124_(Pose.SLEEPING);
        m.m_20256_(Vec3.f_82478_);
        // A second fall of the same mob would replace its entry, but raisable() already refuses
        // mobs tagged FALLEN.
        BODIES.put(m.m_20148_(), new Body(m, doc.m_20148_(),
                killer != null ? killer.m_20148_() : null, new WeakReference<>(killer), until, now));
        level.m_8767_(ParticleTypes.f_123771_, m.m_20185_(), m.m_20186_() + 0.3, m.m_20189_(), 6, 0.4, 0.1, 0.4, 0.0);
        testLaid++;
    }

    // -- the raise ------------------------------------------------------------------------------------

    /** The nearest body held by this doctor within range. */
    @Nullable
    public static Mob nearestBody(WitchDoctorZombie doc, double range) {
        Mob best = null;
        double bestD = range * range;
        for (Body b : BODIES.values()) {
            Mob m = b.mob();
            // Bodies in other levels, bodies held by other doctors and bodies no longer lying are
            // skipped.
            if (m.m_9236_() != doc.m_9236_() || !b.doctor().equals(doc.m_20148_()) || !lying(m)) continue;
            double d = m.m_20280_(doc);
            if (d <= bestD) {
                best = m;
                bestD = d;
            }
        }
        return best;
    }

    /**
     * Raises the bodies this doctor holds within reach, in the order they fell, up to its charges,
     * and spends one charge per body raised.
     * @param doc the doctor raising
     * @param range how far it reaches
     * @return how many stood up
     */
    public static int raiseAround(WitchDoctorZombie doc, double range) {
        if (!(doc.m_9236_() instanceof ServerLevel level)) return 0;
        List<Mob> mine = new ArrayList<>();
        for (Body b : BODIES.values()) {
            if (b.mob().m_9236_() == level && b.doctor().equals(doc.m_20148_())
                    && lying(b.mob()) && b.mob().m_20280_(doc) <= range * range) {
                mine.add(b.mob());
            }
        }
        // For example, 2 charges and 5 bodies in reach raise the first 2 that fell; 4 charges and
        // 3 bodies raise all 3.
        int raised = Math.min(doc.charges(), mine.size());  // As many as the charges allow.
        for (int i = 0; i < raised; i++) raise(level, mine.get(i));
        if (raised > 0) {
            doc.spend(raised);
            Component spoken = Component.m_237110_("zenrovel.fallen.raised", raised)
                    .m_130940_(ChatFormatting.DARK_PURPLE);
            for (ServerPlayer p : level.m_6907_()) {
                // The message goes only to players within 32 blocks, compared as squared distance,
                // 1024.
                if (p.m_20280_(doc) <= 32 * 32) p.m_5661_(spoken, true);
            }
        }
        return raised;
    }

    /**
     * What a body stands up with: half its maximum health, never less than one.
     * @param m the raised mob
     * @return the health to give it
     */
    public static float raisedHealth(Mob m) {
        // For example, a max health of 20 gives 10; a max health of 1.5 gives 1, because 0.75 is
        // raised to the floor.
        return Math.max(1.0F, m.m_21233_() * 0.5F);
    }

    private static void raise(ServerLevel level, Mob m) {
        // Removed first, so the tick loop and finish() no longer see this mob as a body.
        BODIES.remove(m.m_20148_());
        CompoundTag d = m.getPersistentData();
        // Restore the AI state it had before it fell.
        boolean still = d.m_128471_(WAS_STILL);
        // All fall tags go, so lying() turns false and a later save does not restore the fall.
        d.m_128473_(FALLEN);
        d.m_128473_(DOCTOR);
        d.m_128473_(KILLER);
        d.m_128473_(WAS_STILL);
        // RAISED makes raisable() refuse this mob from now on, so it cannot fall a second time.
        d.m_128379_(RAISED, true);
        m.m_21557_(still);
        m.m_20124_(Pose.STANDING);
        m.m_21153_(raisedHealth(m));
        m.m_20095_();
        level.m_8767_(ParticleTypes.f_123771_, m.m_20185_(), m.m_20186_() + 1.0, m.m_20189_(), 16, 0.3, 0.6, 0.3, 0.05);
        level.m_8767_(ParticleTypes.f_123746_, m.m_20185_(), m.m_20186_() + 0.3, m.m_20189_(), 6, 0.3, 0.1, 0.3, 0.02);
        testRaised++;
    }

    // -- the end --------------------------------------------------------------------------------------

    /** The body is finished off and the kill's credit flows to whoever dealt it. */
    static void finish(Mob m) {
        // Removed even when the mob turns out dead or client-side, so no stale entry stays behind.
        Body b = BODIES.remove(m.m_20148_());
        if (!m.m_6084_() || !(m.m_9236_() instanceof ServerLevel level)) return;
        Entity killer = b != null ? b.killer().get() : null;
        // With no entry in BODIES, for example after a reload, the UUID is read from the KILLER
        // tag instead.
        UUID id = b != null ? b.killerId() : m.getPersistentData().m_128403_(KILLER) ? m.getPersistentData().m_128342_(KILLER) : null;
        // The weak reference may be cleared or point at a removed entity, so the UUID lookup is
        // tried again.
        if ((killer == null || killer.m_213877_()) && id != null) killer = level.m_8791_(id);
        DamageSource src;
        // Credit a player as last attacker so the kill counts as a player kill; other living
        // killers get mob damage; anything else gets generic damage.
        if (killer instanceof Player p && !killer.m_213877_()) {
            m.m_6598_(p);
            src = level.m_269111_().m_269075_(p);
        } else if (killer instanceof LivingEntity le && !killer.m_213877_()) {
            m.m_6703_(le);
            src = level.m_269111_().m_269333_(le);
        } else src = level.m_269111_().m_269264_();
        // Standing pose is set before death, so the mob does not die in the sleeping pose.
        m.m_20124_(Pose.STANDING);
        m.m_21153_(0);
        // The death event fires again here, but raisable() now refuses the mob, because FALLEN is
        // still set.
        m.m_6667_(src);
        testDied++;
    }

    // -- tick ------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level) || BODIES.isEmpty()) return;
        long now = level.m_46467_();

        List<Mob> expire = null;
        Iterator<Body> it = BODIES.values().iterator();
        while (it.hasNext()) {
            Body b = it.next();
            Mob m = b.mob();
            // Entries whose mob is removed, dead or no longer tagged are dropped quietly, without
            // firing a death.
            if (m.m_213877_() || !m.m_6084_() || !m.getPersistentData().m_128441_(FALLEN)) {
                it.remove();
                continue;
            }
            // The tick event fires once per level, so a body is only handled by its own level's
            // tick.
            if (m.m_9236_() != level) continue;

            if (now >= b.until()) {
                (expire == null ? (expire = new ArrayList<>()) : expire).add(m);
                continue;
            }
            // Keep the body on the ground and lying down.
            if (!m.m_20096_()) m.m_6478_(MoverType.SELF, new Vec3(0, -0.4, 0));
            if (m.m_20089_() != Pose.SLEEPING) m.m_20124_(Pose.SLEEPING);
        }
        // finish() removes each entry, so an expired body is only finished once.
        if (expire != null) for (Mob m : expire) finish(m);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob m)) return;
        // Rebuilds entries after a reload, since BODIES exists only in memory and is not saved;
        // skipped if the mob is already tracked.
        if (!m.getPersistentData().m_128441_(FALLEN) || BODIES.containsKey(m.m_20148_())) return;
        CompoundTag d = m.getPersistentData();
        // With no DOCTOR tag an all-zero UUID is used, so equals() in the doctor checks then
        // compares against that UUID.
        UUID doctor = d.m_128403_(DOCTOR) ? d.m_128342_(DOCTOR) : new UUID(0, 0);
        UUID killer = d.m_128403_(KILLER) ? d.m_128342_(KILLER) : null;
        long until = d.m_128454_(FALLEN);
        m.m_21557_(true);
        m.m_20124_(Pose.SLEEPING);
        // The killer reference starts empty, so finish() looks the killer up by UUID; the fall
        // time is worked out from the current config setting.
        BODIES.put(m.m_20148_(), new Body(m, doctor, killer, new WeakReference<>(null), until,
                until - SZConfig.witchDoctorBodyTicks()));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state would otherwise carry over into the next server started in the same
        // process.
        clear();
    }
}
