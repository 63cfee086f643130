package com.zenrovel.defence;

import com.zenrovel.SZConfig;
import com.zenrovel.merc.MercRules;
import com.zenrovel.nest.NestManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Weaponsmith helpers fight back when struck directly by a foe: a marked iron sword is lent
 * for the fight, blows land on the remembered foes within reach, and once no new hit has
 * come for {@link #CALM} ticks the sword goes back and the smith's own hand item returns.
 * A sword without this mod's mark is never touched.
 */
public final class SmithFight {
    /** Ticks without a new hit before a fight ends. */
    public static final long CALM = 200L;
    /** Ticks between sword swings. */
    public static final long BLOW_EVERY = 20;
    /** Ticks from the first hit to the first blow. */
    public static final long FIRST_BLOW = 5;
    /** Most smiths fighting at once. */
    public static final int MAX = 32;
    /** Most foes remembered per fight. */
    public static final int MAX_FOES = 8;
    /** Reach of a blow. */
    public static final double REACH = 2.5;
    /** Knockback strength of a blow. */
    public static final double KNOCKBACK = 0.5;
    /** Marks the stack a sword this mod granted and may therefore take back. */
    public static final String TAG = "SzSmithSword";

    /**
     * Held item saved before arming, foe IDs in first-hit order, last hit tick and next blow tick.
     */
    private static final class Fight {
        final ItemStack hand;
        final Set<UUID> foes = new LinkedHashSet<>();
        long last;
        long next;
        Fight(ItemStack hand) { this.hand = hand; }
    }

    /**
     * Keyed by smith UUID and kept in insertion order. It is capped at MAX and not saved, so
     * fights end on restart.
     */
    static final Map<UUID, Fight> FIGHTS = new LinkedHashMap<>();

    /** Blows thrown this run (diag). */
    public static int blows;

    private SmithFight() {}

    /** A sword bearing this mod's mark — the only weapon this module may take back. */
    public static boolean isSword(ItemStack stack) {
        return stack.m_150930_(Items.f_42383_) && stack.m_41783_() != null
                && stack.m_41783_().m_128471_(TAG);
    }

    /** Whether the villager is in a fight. */
    public static boolean fighting(Villager v) {
        return FIGHTS.containsKey(v.m_20148_());
    }

    // -- the temper ------------------------------------------------------------------

    /**
     * A weaponsmith helper was hit directly by a foe: start or refresh his fight, arm him
     * and remember the foe.
     */
    static void onAttack(ServerLevel level, Villager v, DamageSource source) {
        Entity foe = source.m_7639_();
        // Only direct blows count: the causing entity must be the direct one, so arrows and other
        // projectiles are ignored.
        if (foe == null || foe != source.m_7640_()) return;
        if (!SZConfig.defenceOn() || !SZConfig.defenceWeaponsmithFights()) return;
        if (v.m_7141_().m_35571_() != VillagerProfession.f_35599_
                || !Defence.helper(v)) return;
        // Only the server's main level runs fights.
        if (level != level.m_7654_().m_129783_()) return;
        if (!MercRules.foe(foe)) return;
        Fight f = FIGHTS.get(v.m_20148_());
        if (f == null) {
            // At the cap, new fights are refused, but running fights still refresh.
            if (FIGHTS.size() >= MAX) return;
            // only smiths inside an owned base fight
            if (NestManager.data(level).homes.ownersOf(v.m_20183_()).isEmpty()) return;
            // If the smith already holds a marked sword, nothing of his own is saved, so an empty
            // hand is restored later.
            f = new Fight(isSword(v.m_21205_())
                    ? ItemStack.f_41583_ : v.m_21205_().m_41777_());
            f.next = level.m_46467_() + FIRST_BLOW;
            FIGHTS.put(v.m_20148_(), f);
            arm(v);
        }
        f.last = level.m_46467_();
        // After MAX_FOES, new foes are not remembered, though the hit still extends the fight.
        if (f.foes.size() < MAX_FOES) f.foes.add(foe.m_20148_());
    }

    private static void arm(Villager v) {
        if (!isSword(v.m_21205_())) {
            ItemStack sword = new ItemStack(Items.f_42383_);
            sword.m_41784_().m_128379_(TAG, true);
            v.m_8061_(EquipmentSlot.MAINHAND, sword);
        }
    }

    // -- the blows -------------------------------------------------------------------

    static void tick(ServerLevel level, long now) {
        if (FIGHTS.isEmpty()) return;
        Iterator<Map.Entry<UUID, Fight>> it = FIGHTS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Fight> e = it.next();
            Fight f = e.getValue();
            Villager v = level.m_8791_(e.getKey()) instanceof Villager found && found.m_6084_()
                    ? found : null;
            // Also ends the fight if the clock ran backwards, or if the smith died or unloaded. An
            // unloaded smith keeps the lent sword until tidy().
            boolean calm = v == null || now - f.last > CALM || now < f.last;
            if (calm) {
                it.remove();
                // give back whatever he held before the sword was lent
                if (v != null && isSword(v.m_21205_())) v.m_8061_(EquipmentSlot.MAINHAND, f.hand);
                continue;
            }
            // Re-arms only an empty hand and never swaps out anything else.
            if (v.m_21205_().m_41619_()) arm(v);
            if (now >= f.next) {
                LivingEntity target = target(level, v, f);
                if (target != null) {
                    hit(level, v, target);
                    // With no target in reach, next is not pushed back, so he strikes as soon as
                    // one comes in range.
                    f.next = now + BLOW_EVERY;
                }
            }
        }
    }

    /** Nearest living remembered foe within reach, if any. */
    private static LivingEntity target(ServerLevel level, Villager v, Fight f) {
        LivingEntity best = null;
        // Starts at reach squared, so foes farther than REACH are never chosen. A foe at exactly
        // REACH counts.
        double bestD = REACH * REACH;
        for (UUID id : f.foes) {
            if (!(level.m_8791_(id) instanceof LivingEntity foe) || !foe.m_6084_()
                    || !MercRules.foe(foe)) continue;
            double d = foe.m_20280_(v);
            if (d <= bestD) { bestD = d; best = foe; }
        }
        return best;
    }

    private static void hit(ServerLevel level, Villager v, LivingEntity foe) {
        v.m_21563_().m_148051_(foe);
        v.m_21011_(InteractionHand.MAIN_HAND, true);
        if (foe.m_6469_(level.m_269111_().m_269333_(v),
                (float) SZConfig.defenceWeaponsmithDamage())) {
            // Knockback applies only if the damage landed. The direction points from the smith
            // toward the foe.
            foe.m_147240_(KNOCKBACK, v.m_20185_() - foe.m_20185_(), v.m_20189_() - foe.m_20189_());
        }
        blows++;
        level.m_6263_(null, v.m_20185_(), v.m_20186_(), v.m_20189_(),
                SoundEvents.f_12317_, SoundSource.NEUTRAL, 1F, 1F);
        double dx = foe.m_20185_() - v.m_20185_(), dz = foe.m_20189_() - v.m_20189_();
        // The floor of 0.01 avoids dividing by zero when the foe stands on the smith.
        double d = Math.max(0.01, Math.sqrt(dx * dx + dz * dz));
        level.m_8767_(ParticleTypes.f_123766_,
                v.m_20185_() + dx / d * 0.8, v.m_20227_(0.55), v.m_20189_() + dz / d * 0.8,
                1, 0, 0, 0, 0);
    }

    /** Takes a lent sword from a mob that is not a fighting smith. */
    static void tidy(Mob mob) {
        // Any mob holding a marked sword outside a live fight loses it. Unmarked swords are left
        // alone.
        if (isSword(mob.m_21205_()) && !(mob instanceof Villager v && fighting(v))) {
            mob.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        }
    }

    static void clear() {
        FIGHTS.clear();
        blows = 0;
    }
}
