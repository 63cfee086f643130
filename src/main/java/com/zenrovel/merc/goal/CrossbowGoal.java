package com.zenrovel.merc.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.fort.DecoyDummy;
import com.zenrovel.hunter.RapidCrossbow;
import com.zenrovel.merc.BaseInside;
import com.zenrovel.merc.MercGear;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.MercRules;
import com.zenrovel.merc.MercWear;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.SafeFooting;
import com.zenrovel.merc.Standards;
import com.zenrovel.registry.ModSounds;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The crossbowman: advances on a foe she can't see or who is far off, then
 * stands, charges the crossbow, and looses a bolt once the aim holds. Rapid
 * Crossbows fire a burst per charge. A foe who slips inside arm's length gets
 * bashed with the stock instead. Ammunition comes from her quiver if it has
 * any, else a plain arrow is used.
 *
 * <p>Shots are led on the target's velocity, lifted for gravity drop, and held
 * while a friend stands near the line of fire ({@link #friendOnLine}).
 */
public class CrossbowGoal extends Goal {
    private final Mercenary merc;
    /**
     * charged and burstLeft survive stop and restart, so a wound bolt stays ready across target
     * changes.
     */
    private int charge, aim, burstLeft, bashCooldown, repath;
    private boolean charged;

    // Bolts fly at 3.15 blocks/tick; drop is taken as 0.025·t².
    public static final float POWER = 3.15f, INACCURACY = 1f;
    public static final int CHARGE = 25, PER_RANK = 5, MIN_CHARGE = 5, AIM = 5, BURST = 3, BURST_GAP = 5;
    /**
     * Shared static counter across all mercenaries; not reset anywhere in this class.
     */
    public static int shots; // bolts fired, total
    public static final int BASH_EVERY = 20, REPATH = 10;
    public static final double CLOSE = 4, BACK_OFF = 6, RANGE = 28, APPROACH = 18;
    // Inflation of a friend's hitbox when testing it against the line of fire.
    public static final double LINE_CLEARANCE = 1.0;
    // Distance in front of the eye where the line-of-fire test starts.
    public static final double LINE_FROM = 1.5;
    public static final float BASH = 2f;

    public CrossbowGoal(Mercenary m) { merc = m; m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

    @Override public boolean m_8036_() {
        return merc.kind() == MercKind.CROSSBOWMAN && merc.fights() && live(merc.m_5448_());
    }
    /**
     * Continues on the same test as start, so losing the target or the crossbowman role stops it
     * at once.
     */
    @Override public boolean m_8045_() { return m_8036_(); }
    private static boolean live(LivingEntity t) { return t != null && t.m_6084_() && !t.m_213877_(); }
    @Override public boolean m_183429_() { return true; }

    @Override public void m_8056_() { aim = 0; repath = 0; }

    @Override public void m_8041_() { endCharge(); merc.m_21573_().m_26573_(); }

    @Override public void m_8037_() {
        LivingEntity t = merc.m_5448_();
        if (!live(t)) return;
        merc.m_21563_().m_24960_(t, 30, 30);
        double dist = Math.sqrt(merc.m_20280_(t));
        boolean sees = merc.m_21574_().m_148306_(t);

        if (bashCooldown > 0) bashCooldown--;
        // Inside 4 blocks she drops any charge and bashes; no shooting happens at that range.
        if (dist < CLOSE) { closeQuarters(t); return; }

        boolean holds = merc.mode() == MercMode.STAND;
        if (--repath <= 0) {
            repath = REPATH;
            // In STAND mode she never advances, but can still stop a path already running.
            if (!holds && (!sees || dist > APPROACH)) approach(t);
            else if (sees && merc.m_21573_().m_26572_() && dist <= APPROACH) {
                merc.m_21573_().m_26573_(); // in range and seen — stop
            }
        }

        // Winding happens even when the target is unseen, so she is ready when it reappears.
        if (!charged) { tickCharge(); return; }
        // Charged: hold the sights until they're on and clean.
        if (!sees || dist > RANGE || friendOnLine(merc, t)) { aim = 0; return; }
        if (++aim < AIM) return;
        shoot(merc, t);
        // A Rapid Crossbow fires up to BURST (3) bolts per charge with a fresh aim hold between
        // them.
        if (rapid(merc) && --burstLeft > 0) aim = 0; // held the draw — next bolt follows
        else { charged = false; aim = 0; }
    }

    /** Close in on the target along safe footing when that is enabled. */
    private void approach(LivingEntity t) {
        // Without safe footing, plain entity chasing is used with no path checks.
        if (!SafeFooting.on()) { merc.m_21573_().m_5624_(t, 0.9); return; }
        Path way = SafeFooting.chase(merc, t);
        Node end = way != null ? way.m_77395_() : null;
        // Mercs kept inside only take paths that end inside the base.
        if (way == null || end == null || !SafeFooting.safe(way)
                || (merc.keepsInside() && merc.m_9236_() instanceof ServerLevel bl
                    && !BaseInside.ours(bl, merc.base(), end.m_77288_())))
            merc.m_21573_().m_26573_(); // no usable path — hold what she's got
        else
            merc.m_21573_().m_26536_(way, 0.9);
    }

    /** Take the charging pose and wind the crossbow. */
    private void tickCharge() {
        if (charge == 0) {
            merc.m_6136_(true); // crossbow charging pose
            ItemStack bow = merc.m_21205_();
            if (bow.m_41720_() instanceof CrossbowItem && !merc.m_6117_())
                merc.m_6672_(InteractionHand.MAIN_HAND); // begin the pull
        }
        // chargeTicks is read every tick, so a rank or enchantment change mid-wind applies at
        // once.
        if (++charge >= chargeTicks(merc)) {
            endCharge();
            charged = true;
            burstLeft = rapid(merc) ? BURST : 1;
            merc.m_5496_(SoundEvents.f_11841_, 0.8f, 1f);
        }
    }

    private void endCharge() {
        charge = 0;
        merc.m_6136_(false);
        // Releases the item only when it is the main-hand use, leaving other uses alone.
        if (merc.m_6117_() && merc.m_7655_() == InteractionHand.MAIN_HAND) merc.m_5810_();
    }

    /** A foe inside arm's length: back off if free to move, and bash with the stock. */
    private void closeQuarters(LivingEntity t) {
        if (charge > 0) endCharge();
        if (merc.mode() != MercMode.STAND && merc.m_21573_().m_26571_() && !Standards.holds(merc)) {
            Vec3 away = DefaultRandomPos.m_148407_(merc, (int) BACK_OFF, 2, t.m_20182_());
            // Rejects back-off spots more than 2 blocks below her, so she avoids stepping off
            // drops.
            if (away != null && away.f_82480_ >= merc.m_20186_() - 2)
                if (SafeFooting.on()) {
                    Path way = SafeFooting.walk(merc, merc.keepsInside() ? merc.base() : null, away);
                    if (way != null) merc.m_21573_().m_26536_(way, 1.1);
                } else merc.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.1);
        }
        double reach = merc.m_20205_() * 2.0;
        // Bash range is twice her width squared, plus the target's width and 1. For a width of
        // 0.6, that is 1.44 + 0.6 + 1 ≈ 3.04, about 1.74 blocks.
        if (bashCooldown <= 0 && merc.m_20280_(t) <= reach * reach + t.m_20205_() + 1.0 && merc.m_21574_().m_148306_(t)) {
            bashCooldown = BASH_EVERY;
            merc.m_6674_(InteractionHand.MAIN_HAND);
            // Knockback is applied only when the damage landed; the direction points from her
            // toward the target.
            if (t.m_6469_(merc.m_269291_().m_269333_(merc), BASH))
                t.m_147240_(0.4, merc.m_20185_() - t.m_20185_(), merc.m_20189_() - t.m_20189_());
        }
    }

    /** Charge time in ticks: rank and Quick Charge shorten it, floored at MIN_CHARGE. */
    public static int chargeTicks(Mercenary m) {
        int quick = EnchantmentHelper.m_44843_(Enchantments.f_44960_, m.m_21205_());
        // Each rank step and each Quick Charge level cut 5 ticks. Rank ordinal 2 with Quick Charge
        // II gives 25 - 10 - 10 = 5, and lower results are floored at 5.
        return Math.max(MIN_CHARGE, CHARGE - PER_RANK * m.rank().ordinal() - PER_RANK * quick);
    }

    /** Rapid Crossbow in the main hand. */
    private static boolean rapid(Mercenary m) { return m.m_21205_().m_41720_() instanceof RapidCrossbow; }

    /** True when a friendly living entity (not a decoy) has its hitbox, grown by
     *  {@link #LINE_CLEARANCE}, on the line from just in front of the eye to the
     *  aim point. */
    public static boolean friendOnLine(Mercenary m, LivingEntity target) {
        Vec3 from = m.m_146892_();
        Vec3 to = aimPoint(m, target, from); // where the bolt is GOING, not where the target stands
        Vec3 dir = to.m_82546_(from);
        double len = dir.m_82553_();
        // Under 2 blocks the line-of-fire check is skipped, and the shot is allowed.
        if (len < 2.0) return false; // point-blank: nothing to miss her
        // The test starts 1.5 blocks along the line so her own front and anything at her eye are
        // not counted.
        from = from.m_82549_(dir.m_82490_(LINE_FROM / len));
        // The entity search box is grown by 2. This is wider than LINE_CLEARANCE, so friends whose
        // grown hitbox reaches the line are not missed.
        AABB corridor = new AABB(from, to).m_82400_(2.0);
        for (Entity e : m.m_9236_().m_6249_(m, corridor, other -> other != target && other instanceof LivingEntity
                && MercRules.friend(other) && !(other instanceof DecoyDummy))) {
            AABB body = e.m_20191_().m_82400_(LINE_CLEARANCE);
            // A friend already overlapping the start point counts even if the segment clip misses.
            if (body.m_82390_(from) || body.m_82371_(from, to).isPresent()) return true;
        }
        return false;
    }

    /** Lead the target by its velocity over the bolt's flight time; flying
     *  targets (crows, no-gravity mobs) are led vertically too. */
    private static Vec3 aimPoint(Mercenary m, LivingEntity t, Vec3 from) {
        Vec3 aim = new Vec3(t.m_20185_(), t.m_20227_(0.6), t.m_20189_());
        // Flight time is distance over bolt speed, taken as straight-line. For 21 blocks it is
        // 6.67 ticks.
        double flight = from.m_82554_(aim) / POWER;
        Vec3 v = t.m_20184_();
        boolean airborne = t instanceof CrowEntity || t.m_20068_();
        // Ground targets are led only horizontally; their vertical velocity, such as jump bobbing,
        // is ignored.
        return aim.m_82520_(v.f_82479_ * flight, airborne ? v.f_82480_ * flight : 0, v.f_82481_ * flight);
    }

    /** Loose a bolt at the foe — from her quiver if it can supply one, else a plain arrow. */
    public static void shoot(Mercenary m, LivingEntity t) {
        if (!(m.m_9236_() instanceof ServerLevel level)) return;
        ItemStack bow = m.m_21205_();
        ItemStack quiver = m.quiver();
        boolean fromQuiver = !quiver.m_41619_() && MercGear.quiverTakes(quiver);
        // Quiver ammo is a single-item copy; the quiver itself is shrunk only after the bolt is
        // launched.
        ItemStack ammo = fromQuiver ? quiver.m_255036_(1) : new ItemStack(Items.f_42412_);

        AbstractArrow bolt;
        if (bow.m_41720_() instanceof RapidCrossbow) {
            bolt = RapidCrossbow.bolt(level, m, ammo);
        } else {
            // Non-arrow quiver contents fall back to the plain arrow item to build the bolt.
            ArrowItem shaft = ammo.m_41720_() instanceof ArrowItem a ? a : (ArrowItem) Items.f_42412_;
            bolt = shaft.m_6394_(level, ammo, m);
            bolt.m_36793_(true);
            bolt.m_36740_(SoundEvents.f_11840_);
            int pierce = EnchantmentHelper.m_44843_(Enchantments.f_44961_, bow);
            if (pierce > 0) bolt.m_36767_((byte) Math.max(bolt.m_36796_(), pierce));
        }
        // Base damage shifted by the configured crossbow damage, floored at 0.5.
        bolt.m_36781_(Math.max(0.5, bolt.m_36789_() - 2.0 + SZConfig.mercsCrossbowDamage()));
        // Bolts made from plain arrows cannot be picked up, so the generated ammo does not become
        // loot.
        bolt.f_36705_ = fromQuiver ? AbstractArrow.Pickup.ALLOWED : AbstractArrow.Pickup.DISALLOWED;
        if (EnchantmentHelper.m_44843_(Enchantments.f_44990_, bow) > 0) bolt.m_20254_(100);

        // Hand-built gravity arc: lead the target and lift the aim by the
        // bolt's drop over the flight.
        Vec3 from = bolt.m_20182_();
        Vec3 aim = aimPoint(m, t, from);
        double dx = aim.f_82479_ - from.f_82479_, dz = aim.f_82481_ - from.f_82481_;
        double flight = from.m_82554_(aim) / (double) POWER;
        // Lift is 0.025·t². At 6.67 ticks, that is about 1.1 blocks added to the aim height.
        double dy = aim.f_82480_ - from.f_82480_ + 0.025 * flight * flight; // level over the flight time
        bolt.m_6686_(dx, dy, dz, POWER, INACCURACY);
        level.m_7967_(bolt);
        m.m_5496_(ModSounds.MERC_SHOT.get(), 1f, 1f / (m.m_217043_().m_188501_() * 0.4f + 1.2f) + 0.5f);
        m.m_6674_(InteractionHand.MAIN_HAND); // arm swing
        MercWear.shot(m, bow);

        if (fromQuiver) {
            quiver.m_41774_(1);
            // An emptied quiver slot is set to the empty stack explicitly.
            if (quiver.m_41619_()) m.setQuiver(ItemStack.f_41583_);
        }
        m.m_5847_();
        shots++;
    }
}
